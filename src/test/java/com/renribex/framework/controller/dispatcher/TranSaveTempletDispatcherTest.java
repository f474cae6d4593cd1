/*
 * Starts its own central node and posts TranSave messages to *.transave, reusing
 * DataDispatcherTest's client, post, field and message helpers. Within one session, tranSaveType 0
 * saves the request, 2 returns the saved request text unchanged, and 1 answers a packed data reply
 * that carries errorCode 000000. A second test registers RecordingAction as the "save" action and
 * checks that a *.transave request runs it with the content of ROOT.
 */
package com.renribex.framework.controller.dispatcher;

import static com.renribex.framework.controller.dispatcher.DataDispatcherTest.field;
import static com.renribex.framework.controller.dispatcher.DataDispatcherTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.server.NodeServer;
import com.dc.frame.servlet.Action;
import com.dc.frame.servlet.ActionConfig;
import com.renribex.framework.security.NodeTestSupport;

import java.net.http.HttpClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** *.transave requests (TranSaveTempletDispatcher) to the web host of a central node, run by the TranSave service. */
public class TranSaveTempletDispatcherTest {

	private static NodeServer node;
	private static int port;

	@BeforeClass
	public static void startCentral() throws Exception {
		node = NodeTestSupport.startNode("central", NodeTestSupport.freePort(), NodeTestSupport.newDatabase());
		port = DataDispatcherTest.webPort(node);
	}

	@AfterClass
	public static void stopCentral() {
		node.stop();
	}

	private static String tranSave(String type, String fields) {
		// transCode is fixed at T01, so all requests in a test address the same saved template;
		// the given fields follow both heads.
		return DataDispatcherTest.message("", field("service_id", "TranSave") + field("transCode", "T01")
				+ field("tranSaveType", type), fields);
	}

	@Test
	public void saveThenFetchThenPack() throws Exception {
		HttpClient client = DataDispatcherTest.client();
		String saved = tranSave("0", field("acct", "6222001"));
		assertEquals("<dcfs><page><piece><body><![CDATA[]]></body><data><![CDATA[]]></data><js></js><event></event>"
				+ "<status></status></piece></page><respid code='000000' /></dcfs>", post(client, port, "/q.transave", saved));
		// The fetch answers exactly the text of the message posted with type 0, not a rebuilt form
		// of it.
		assertEquals(saved, post(client, port, "/q.transave", tranSave("2", "")));
		String packed = post(client, port, "/q.transave", tranSave("1", ""));
		assertTrue(packed, packed.contains("<data><![CDATA[<CompositeData  name = \"ROOT\">"));
		assertTrue(packed, packed.contains("<Field name=\"errorCode\" value=\"000000\"></Field>"));
		assertTrue(packed, packed.endsWith("<respid code=\"000000\" /></dcfs>"));
	}

	@Test
	public void actionWithAClassRunsIt() throws Exception {
		Action action = new Action();
		action.setName("save");
		action.setClassName(DataDispatcherTest.RecordingAction.class.getName());
		ActionConfig.getInstance().addAction(action);
		DataDispatcherTest.RecordingAction.seen.clear();
		// No "to" field is sent, so the action returns no forward and the reply body is empty.
		assertEquals("", post(DataDispatcherTest.client(), port, "/save.transave", tranSave("1", field("orgid", "0001"))));
		assertEquals("[save 0001]", DataDispatcherTest.RecordingAction.seen.toString());
	}
}
