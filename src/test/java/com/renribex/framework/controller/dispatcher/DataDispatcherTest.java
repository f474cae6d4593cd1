/*
 * Starts one central node per class on a new database and posts dcfs request messages to its web
 * host's *.do mapping, comparing the reply envelopes. Each HttpClient keeps its own CookieManager
 * and so holds its own session. The tests use this to show that an identical request repeated in a
 * session gets the earlier reply back, except on ins.do. Other tests swap struct processor
 * components for recording wrappers, register actions in the ActionConfig singleton at run time,
 * and run ActionServlet on a Jetty server of their own. TranSaveTempletDispatcherTest reuses
 * webPort, client, post, field, message and RecordingAction.
 */
package com.renribex.framework.controller.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.data.CompositeData;
import com.dc.eai.server.NodeServer;
import com.dc.frame.server.WebHost;
import com.dc.frame.servlet.Action;
import com.dc.frame.servlet.ActionConfig;
import com.dc.frame.servlet.ActionServlet;
import com.dc.frame.servlet.Forward;
import com.renribex.framework.controller.action.ActionProcess;
import com.renribex.framework.controller.exception.DispatcherException;
import com.renribex.framework.controller.util.UnPackXMLImp;
import com.renribex.framework.dataconversion.DataStructProcessorInterface;
import com.renribex.framework.security.NodeTestSupport;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Web requests to the web host of a central node started from home/central (*.do: DataDispatcher). */
public class DataDispatcherTest {

	/**
	 * Set once in startCentral and shared by every test; db is the JDBC URL that sql uses to
	 * change node_info while the node runs.
	 */
	private static NodeServer node;
	private static String db;
	private static int port;

	@BeforeClass
	public static void startCentral() throws Exception {
		db = NodeTestSupport.newDatabase();
		node = NodeTestSupport.startNode("central", NodeTestSupport.freePort(), db);
		port = webPort(node);
	}

	@AfterClass
	public static void stopCentral() {
		node.stop();
	}

	/**
	 * The port is read from the running "web-host" component, so the test follows whatever port
	 * the node's web host listens on.
	 */
	static int webPort(NodeServer node) {
		return ((WebHost) node.getManager().getComponent("web-host")).getPort();
	}

	/** A client with its own cookies, hence its own session. */
	static HttpClient client() {
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager())
				.build();
	}

	/**
	 * Sends header type=data, the kind of request this class tests, and decodes the reply as UTF-8
	 * so the Chinese keymsg values compare exactly.
	 */
	static String post(HttpClient client, int port, String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.header("type", "data").POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
				.build();
		return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	static String field(String name, String value) {
		return "<Field name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	/** The dcfs request message: ROOT with FRAME_HEAD, APP_HEAD and the fields of the body. */
	static String message(String frameService, String appHead, String fields) {
		// frameService fills FRAME_HEAD's service_id, appHead is raw APP_HEAD content, and fields
		// follow both heads inside ROOT, all in CDATA; selectNode("0009") gives an empty
		// FRAME_HEAD service_id, APP_HEAD service_id SecuritySelectNode, and orgid 0009.
		return "<dcfs><page><piece><data><![CDATA[<CompositeData name=\"ROOT\">"
				+ "<CompositeData name=\"FRAME_HEAD\">" + field("service_id", frameService) + "</CompositeData>"
				+ "<CompositeData name=\"APP_HEAD\">" + appHead + "</CompositeData>" + fields
				+ "</CompositeData>]]></data></piece></page></dcfs>";
	}

	private static String selectNode(String orgid) {
		return message("", field("service_id", "SecuritySelectNode"), field("orgid", orgid));
	}

	/**
	 * Opens a new connection for each statement as sa with an empty password; JDBC connections
	 * auto-commit by default, so the node sees the change at once.
	 */
	private static void sql(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection(db, "sa", "")) {
			c.createStatement().executeUpdate(statement);
		}
	}

	/**
	 * The reply to a failure: empty body and data, a single space in errormsg, and the error code
	 * in respid.
	 */
	private static String envelope(String code) {
		return "<dcfs><page><piece><body><![CDATA[]]></body><data><![CDATA[]]></data><js></js><event></event>"
				+ "<status></status><errormsg><![CDATA[ ]]></errormsg></piece></page><respid code=\"" + code
				+ "\" /></dcfs>";
	}

	@Test
	public void dataRequestAnswersTheServiceOutputUnderRoot() throws Exception {
		String reply = post(client(), port, "/q.do", selectNode("0009"));
		// On success errormsg comes before data and holds an Array, unlike the order in the
		// failure envelope.
		assertTrue(reply, reply.startsWith("<dcfs><page><piece><body><![CDATA[]]></body><errormsg><![CDATA[<Array"));
		assertTrue(reply, reply.contains("<data><![CDATA[<CompositeData  name = \"ROOT\">"));
		// The fresh database has no node_info row for 0009, so SecuritySelectNode answers a keymsg
		// instead of node data.
		assertTrue(reply, reply.contains("<Field name=\"keymsg\" value=\"数据库中没有相应的节点信息\"></Field>"));
		assertTrue(reply, reply.endsWith("]]></data></piece></page><respid code=\"000000\" /></dcfs>"));
	}

	@Test
	public void sameRequestInTheSessionIsReplayedExceptForIns() throws Exception {
		HttpClient a = client();
		String first = post(a, port, "/q.do", selectNode("0004"));
		assertTrue(first, first.contains("数据库中没有相应的节点信息"));
		sql("INSERT INTO node_info (NodeID, OrgID, NodeIP, NodePort, NodeAttr, Remark, status)"
				+ " VALUES ('000000004', '0004', '127.0.0.4', '7901', '0', 'web', '0')");
		// The row now exists, but session a repeats its last request and gets the stored first
		// reply back unchanged.
		assertEquals(first, post(a, port, "/q.do", selectNode("0004")));
		HttpClient b = client();
		String fresh = post(b, port, "/q.do", selectNode("0004"));
		assertTrue(fresh, fresh.contains("value=\"127.0.0.4\""));
		// another request in between: the last request is no longer the same
		post(a, port, "/q.do", selectNode("0005"));
		assertEquals(fresh, post(a, port, "/q.do", selectNode("0004")));

		HttpClient c = client();
		// ins.do in a new session c gives the same reply as a fresh q.do; after the update, the
		// repeated ins.do runs again and shows 127.0.0.44.
		assertEquals(fresh, post(c, port, "/ins.do", selectNode("0004")));
		sql("UPDATE node_info SET NodeIP = '127.0.0.44' WHERE NodeID = '000000004'");
		assertTrue(post(c, port, "/ins.do", selectNode("0004")).contains("value=\"127.0.0.44\""));
		// Session b's last request was the same one, so it still gets its stored reply without the
		// new IP.
		assertEquals(fresh, post(b, port, "/q.do", selectNode("0004")));
	}

	@Test
	public void failuresAnswerTheErrorEnvelope() throws Exception {
		HttpClient a = client();
		// A body that is not a dcfs message fails while it is being unpacked.
		assertEquals(envelope("UnPackXML.ERROR_6000"), post(a, port, "/q.do", "orgid=0004"));
		// validity.properties: an org id has 4 characters
		assertEquals(envelope("ERROR_3014"), post(a, port, "/q.do", selectNode("00045")));
		// An APP_HEAD service that does not exist answers ERROR_3017.
		assertEquals(envelope("ERROR_3017"), post(a, port, "/q.do",
				message("", field("service_id", "SecurityNoSuchService"), field("orgid", "0004"))));
		// no action "nosuch" in actions.xml: not a BaseException
		assertEquals(envelope("ERROR_3019"), post(a, port, "/nosuch.do", selectNode("0004")));
	}

	@Test
	public void aStructProcessorThatIsNotRegisteredFailsTheRequest() {
		DispatcherImpl dispatcher = new DispatcherImpl();
		// Points appStructProcessor at a component name the node lacks; execute is called directly
		// with null request and response and type data.
		dispatcher.setConfig(Collections.singletonMap("appStructProcessor", "web-no-such-struct-processor"));
		try {
			dispatcher.execute(new UnPackXMLImp().getStringToCo(selectNode("0001")), null, null, "data");
			fail("answered without a processor");
		} catch (DispatcherException e) {
			assertEquals("ERROR_4006", e.errCode());
		}
	}

	@Test
	public void frameHeadServiceGoesToThePlatformLevelProcessor() throws Exception {
		ComponentManager manager = node.getManager();
		List<String> calls = new ArrayList<String>();
		// Each processor is wrapped under its own name; the wrapper records name, service id and
		// whether the data holds FRAME_HEAD, then calls the original; finally puts the originals
		// back so later tests on the shared node see them.
		String[] names = { "web-app-struct-processor", "web-sys-struct-processor" };
		Object[] real = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			DataStructProcessorInterface processor = (DataStructProcessorInterface) manager.getComponent(name);
			real[i] = processor;
			manager.addComponent(name, (DataStructProcessorInterface) (id, data) -> {
				calls.add(name + " " + id + " FRAME_HEAD " + data.contains("FRAME_HEAD"));
				return processor.doService(id, data);
			});
		}
		try {
			HttpClient a = client();
			// FRAME_HEAD names SecuritySelectNode while APP_HEAD names a service that does not
			// exist; the reply is still 000000, and the first recorded call shows it went to the
			// sys processor with FRAME_HEAD in its data.
			String reply = post(a, port, "/q.do", message("SecuritySelectNode",
					field("service_id", "SecurityNoSuchService"), field("orgid", "0006")));
			assertTrue(reply, reply.contains("<respid code=\"000000\" />"));
			// With an empty FRAME_HEAD service the app processor gets the call, and its data has
			// no FRAME_HEAD.
			post(a, port, "/q.do", selectNode("0006"));
			assertEquals("[web-sys-struct-processor SecuritySelectNode FRAME_HEAD true,"
					+ " web-app-struct-processor SecuritySelectNode FRAME_HEAD false]", calls.toString());
		} finally {
			for (int i = 0; i < names.length; i++) {
				manager.addComponent(names[i], real[i]);
			}
		}
	}

	/** An action class of the calling application: keeps the orgid it got, forwards where field "to" says. */
	public static class RecordingAction implements ActionProcess {
		/**
		 * Static and shared across test classes, so each test clears it before it posts.
		 */
		static final List<String> seen = new ArrayList<String>();

		public Forward execute(ActionConfig config, Action action, CompositeData data,
				HttpServletRequest request, HttpServletResponse response) {
			// DataDispatcher passes {ROOT:...}, TranSaveTempletDispatcher the content of ROOT
			CompositeData root = data.contains("ROOT") ? data.getStruct("ROOT") : data;
			seen.add(action.getName() + " " + root.getField("orgid").getValue());
			// With a "to" field the action returns the forward of that name from ActionConfig;
			// without one it returns null.
			return root.contains("to") ? config.getForward(root.getField("to").strValue()) : null;
		}
	}

	/**
	 * ActionConfig.getInstance() is process-wide, so the action stays registered for later tests.
	 */
	private static void addAction(String name) {
		Action action = new Action();
		action.setName(name);
		action.setClassName(RecordingAction.class.getName());
		ActionConfig.getInstance().addAction(action);
	}

	@Test
	public void actionWithAClassRunsItAndAnswersTheFixedEnvelope() throws Exception {
		addAction("act");
		RecordingAction.seen.clear();
		HttpClient a = client();
		// The action reply has respid code "00000" and no space before "/>", so it is built by
		// editing the standard envelope.
		String fixed = envelope("00000").replace("\" />", "\"/>");
		assertEquals(fixed, post(a, port, "/act.do", selectNode("0007")));
		// never stored: the same request runs the action again
		assertEquals(fixed, post(a, port, "/act.do", selectNode("0007")));
		assertEquals("[act 0007, act 0007]", RecordingAction.seen.toString());
	}

	/**
	 * The servlet stand-in on a Jetty of the test, with a config map of its own: a component it
	 * names that the node lacks, and an action whose Forward has a path.
	 */
	@Test
	public void servletWithItsOwnConfigMap() throws Exception {
		// Port 0 lets Jetty pick a free port, read back from the first connector once started.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = new ServletHolder(ActionServlet.class);
		holder.setInitParameter(ActionServlet.DISPATCHER, DataDispatcher.class.getName());
		holder.setInitParameter("UnPackXML", "web-unpack-xml");
		holder.setInitParameter("DispatcherProcess", "web-no-such-dispatcher-process");
		holder.setInitParameter("ActionProcess", "web-action-process");
		holder.setInitParameter("ForwardProcess", "web-forward-process");
		holder.setInitParameter("PackXML", "web-pack-xml");
		context.addServlet(holder, "*.do");
		// The target servlet writes the forward's servlet_path request attribute, so its reply
		// shows which *.do request forwarded to it.
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				resp.getWriter().write("target of " + req.getAttribute("javax.servlet.forward.servlet_path"));
			}
		}), "/target");
		server.setHandler(context);
		server.start();
		try {
			int local = ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpClient a = client();
			// With the dispatcher process component missing, the data request answers ERROR_3017.
			assertEquals(envelope("ERROR_3017"), post(a, local, "/q.do", selectNode("0008")));

			addAction("fwd");
			Forward target = new Forward();
			target.setName("target");
			target.setPath("/target");
			ActionConfig.getInstance().addForward(target);
			// The field "to"=target is put just before ROOT closes, so RecordingAction returns the
			// forward whose path is /target.
			assertEquals("target of /fwd.do",
					post(a, local, "/fwd.do", selectNode("0008").replace("</CompositeData>]]>",
							field("to", "target") + "</CompositeData>]]>")));
		} finally {
			server.stop();
		}
	}
}
