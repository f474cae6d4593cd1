/*
 * Starts one central node and posts dcfs messages with different type headers and URL suffixes:
 * onlyPage and page go to .do, and template requests go to .templet or .transave. The shipped
 * pages, transactions and template filter answer them. onlyPage returns a page definition with its
 * init service output, page returns a transaction's pages in order, and templet saves, filters and
 * replays step lists. Helpers build ROOT from FRAME_HEAD and APP_HEAD structs followed by body
 * fields. Each post uses a new HttpClient without a cookie handler, so no reply is replayed from
 * an earlier request.
 */
package com.renribex.framework.controller.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.eai.data.CompositeData;
import com.dc.eai.server.NodeServer;
import com.dc.frame.server.WebHost;
import com.renribex.framework.controller.exception.DispatcherException;
import com.renribex.framework.security.NodeTestSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Page (onlyPage), rule and template requests to the web host of a central node, answered from the
 * pages, transactions and template filter shipped in home/central/components/web-host.
 */
public class PageRuleTempletTest {

	private static NodeServer node;
	private static int port;

	@BeforeClass
	public static void startCentral() throws Exception {
		node = NodeTestSupport.startNode("central", NodeTestSupport.freePort(), NodeTestSupport.newDatabase());
		port = ((WebHost) node.getManager().getComponent("web-host")).getPort();
	}

	@AfterClass
	public static void stopCentral() {
		node.stop();
	}

	/** Posts to the web host in a session of its own. */
	private static String post(String path, String type, String root) throws Exception {
		// Only the content of ROOT is passed in, and the caller builds both heads.
		String body = "<dcfs><page><piece><data><![CDATA[<CompositeData name=\"ROOT\">" + root
				+ "</CompositeData>]]></data></piece></page></dcfs>";
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
		// A new client with no cookie handler on each call keeps no session cookie between posts.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	private static String field(String name, String value) {
		return "<Field name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	private static String struct(String name, String members) {
		return "<CompositeData name=\"" + name + "\">" + members + "</CompositeData>";
	}

	private static String heads(String frameHead, String appService, String appHead) {
		// FRAME_HEAD takes frameHead as given; APP_HEAD takes service_id appService followed by
		// the raw appHead fields.
		return struct("FRAME_HEAD", frameHead) + struct("APP_HEAD", field("service_id", appService) + appHead);
	}

	/** A request to the TranSave service of the given tranSaveType. */
	private static String tranSave(String tranSaveType, String transCode) {
		// FRAME_HEAD service_id is empty, so the TranSave service named in APP_HEAD handles the
		// request.
		return heads(field("service_id", ""), "TranSave", field("tranSaveType", tranSaveType)
				+ field("transCode", transCode));
	}

	/** The seven FRAME_HEAD names of a rule request (or of a template step). */
	private static String tran(String module, String name, String busName) {
		// Only module, name and busName vary; the rest are fixed as bm, ta, nta and nsa, which is
		// why "nsa" shows up in replies and in nowrule.
		return field("busRuleModuleName", "bm") + field("tranModuleName", module) + field("busName", busName)
				+ field("tranActionName", "ta") + field("nextTranActionName", "nta") + field("tranName", name)
				+ field("nextServiceActionName", "nsa");
	}

	private static String page(String module, String name) throws Exception {
		// The page is chosen by pageModuleName and pageName in FRAME_HEAD, and orgid 0004 after
		// the heads feeds the page's init service.
		return post("/q.do", "onlyPage", heads(field("pageModuleName", module) + field("pageName", name), "", "")
				+ field("orgid", "0004"));
	}

	private static String rule(String module, String name, String busName) throws Exception {
		// Type page with the seven names in FRAME_HEAD and no body fields.
		return post("/q.do", "page", heads(tran(module, name, busName), "", ""));
	}

	/** tranSaveType 0 of the template filter run by the service of FRAME_HEAD. */
	private static String saveTemplet(String service, String transCode, String fields) throws Exception {
		// FRAME_HEAD's service_id chooses the service run by the template filter; APP_HEAD carries
		// an empty service_id with tranSaveType 0 and transCode.
		return post("/q.templet", "data", heads(field("service_id", service), "",
				field("tranSaveType", "0") + field("transCode", transCode)) + fields);
	}

	private static String envelope(String code) {
		return "<dcfs><page><piece><body><![CDATA[]]></body><data><![CDATA[]]></data><js></js><event></event>"
				+ "<status></status><errormsg><![CDATA[ ]]></errormsg></piece></page><respid code=\"" + code
				+ "\" /></dcfs>";
	}

	/**
	 * Differs from envelope: no errormsg element, and the code is in single quotes.
	 */
	private static String returnCode(String code) {
		return "<dcfs><page><piece><body><![CDATA[]]></body><data><![CDATA[]]></data><js></js><event></event>"
				+ "<status></status></piece></page><respid code='" + code + "' /></dcfs>";
	}

	private static int count(String text, String part) {
		// Limit -1 keeps trailing empty strings, so a match at the end still counts:
		// "abab".split("ab", -1) has 3 parts, giving 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void onlyPageAnswersThePageWithItsInitServiceData() throws Exception {
		String reply = page("node", "nodeQuery");
		assertTrue(reply, reply.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dcfs><page id=\" \" desc=\" \""
				+ " layout=\"\"><piece id=\"nodeQuery\"><body><![CDATA[<form id=\"nodeQuery\">"));
		assertTrue(reply, reply.contains("]]></body><js><url value=\"js/common.js\"/><url value=\"js/node.js\"/></js>"
				+ "<status><ctrl id=\"orgid\"><sta name=\"readonly\" value=\"false\"/></ctrl><ctrl id=\"btnQuery\">"
				+ "<sta name=\"enabled\" value=\"true\"/></ctrl></status><event><ctrl id=\"btnQuery\">"
				+ "<evt type=\"click\" action=\"nodeQuery\"/></ctrl></event><errormsg>"));
		// SecuritySelectNode ran on the request's orgid; the request's FRAME_HEAD comes back beside its output
		assertTrue(reply, reply.contains("<Field name=\"keymsg\" value=\"数据库中没有相应的节点信息\"></Field>"));
		assertTrue(reply, reply.contains("<Field name=\"pageName\" value=\"nodeQuery\"></Field>"));
		// An onlyPage reply ends with an empty respid code, not 000000.
		assertTrue(reply, reply.endsWith("]]></data></piece></page><respid code=\"\" /></dcfs>"));
		// nodeList in module node answers ERROR_3001.
		assertEquals(envelope("ERROR_3001"), page("node", "nodeList"));
	}

	@Test
	public void ruleRequestAnswersTheTransactionPagesInOrder() throws Exception {
		String reply = rule("node", "nodeMaint", "bus");
		// one entry per data copy, and the rule's part after "~" up to "^"
		assertTrue(reply, reply.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dcfs>"
				+ "<page id=\"nodeMaint\" desc=\"节点维护\" layout=\"2col\">"
				+ "<datacopy source=\"nodeInfo\"><item source=\"orgid\" target=\"orgid\"/>"
				+ "<item source=\"nodeid\" target=\"nodeid\"/></datacopy>"
				+ "<datacopy source=\"keyInfo\"><item source=\"keytype\" target=\"keytype\"/></datacopy>"
				+ "<rule name=\"nodeMaint\" nowrule=\"nodeMaintnsa\"/><piece id=\"nodeInfo\"><body>"));
		// Position of the second piece; the panelname checks below it show that the first piece
		// carries "节点信息" and the second "密钥信息".
		int second = reply.indexOf("<piece id=\"keyInfo\"><body><![CDATA[<form id=\"keyInfo\">");
		assertTrue(reply, second > 0);
		// each piece's data carries the FRAME_HEAD of the next request and its page's panel name
		assertEquals(2, count(reply, "<Field name=\"tranName\" value=\"nodeMaint\"></Field>"));
		assertEquals(2, count(reply, "<Field name=\"nextServiceActionName\" value=\"nsa\"></Field>"));
		assertTrue(reply, reply.indexOf("<Field name=\"panelname\" value=\"节点信息\">") < second);
		assertTrue(reply, reply.indexOf("<Field name=\"panelname\" value=\"密钥信息\">") > second);
		// keyAudit and keyLost in module key fail with different codes, 3003 and 5001.
		assertEquals(envelope("ERROR_3003"), rule("key", "keyAudit", ""));
		assertEquals(envelope("ERROR_5001"), rule("key", "keyLost", ""));
	}

	@Test
	public void aRuleRequestWithoutFrameHeadFails() {
		CompositeData in = new CompositeData();
		// ROOT holds nothing, so there is no FRAME_HEAD to read the rule names from.
		in.addStruct("ROOT", new CompositeData(false));
		try {
			new DispatcherImpl().execute(in, null, null, "page");
			fail("the request was answered as the reply");
		} catch (DispatcherException e) {
			assertEquals("ERROR_6003", e.errCode());
		}
	}

	@Test
	public void pageKeyPartsOfATransactionWithoutLayoutOrBusName() throws Exception {
		// With an empty busName, nowrule is only "nsa" and layout is empty, whereas nodeMaint
		// asked with busName "bus" gets "nodeMaintnsa" and layout 2col.
		assertTrue(rule("key", "keyView", "").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dcfs>"
				+ "<page id=\"keyView\" desc=\"密钥查看\" layout=\"\"><rule name=\"keyView\" nowrule=\"nsa\"/>"
				+ "<piece id=\"keyInfo\">"));
	}

	@Test
	public void statusAndEventMergeByControlId() throws Exception {
		// nodeMaint keeps orgid's status, replaces btnSave's and adds btnSend to what the page sets
		assertTrue(page("node", "nodeInfo").contains("<status><ctrl id=\"orgid\"><sta name=\"readonly\" value=\"false\"/>"
				+ "</ctrl><ctrl id=\"btnSave\"><sta name=\"enabled\" value=\"true\"/></ctrl></status><event>"
				+ "<ctrl id=\"btnSave\"><evt type=\"click\" action=\"nodeSave\"/></ctrl></event>"));
		assertTrue(rule("node", "nodeMaint", "").contains("<status><ctrl id=\"orgid\"><sta name=\"readonly\""
				+ " value=\"false\"/></ctrl><ctrl id=\"btnSave\"><sta name=\"enabled\" value=\"false\"/></ctrl>"
				+ "<ctrl id=\"btnSend\"><sta name=\"visible\" value=\"true\"/></ctrl></status><event>"
				+ "<ctrl id=\"btnSave\"><evt type=\"click\" action=\"nodeSave\"/></ctrl><ctrl id=\"btnSend\">"
				+ "<evt type=\"click\" action=\"nodeSend\"/></ctrl></event>"));
	}

	@Test
	public void templetSavesFiltersAndReplaysTheSteps() throws Exception {
		// Step 0 names keyView in module key and step 1 names nodeMaint in module node, each with
		// the seven rule names.
		String steps = struct("templetStep", struct("0", tran("key", "keyView", "")) + struct("1", tran("node", "nodeMaint", "")));
		assertEquals(returnCode("000000"), saveTemplet("TranSave", "T1", steps + field("orgid", "0004")
				+ field("nodeid", "000000007") + field("nodeip", "127.0.0.1")));
		// Saving through FRAME_HEAD service SecuritySelectNode fails with ERROR_6003, in the
		// single-quoted return-code form.
		assertEquals(returnCode("ERROR_6003"), saveTemplet("SecuritySelectNode", "T1", field("orgid", "0004")));
		// tranSaveType 1 on .templet answers an empty body.
		assertEquals("", post("/q.templet", "data", tranSave("1", "T1")));

		// Type templet with tranSaveType 2 replays T1: the keyView page of step 0 comes first, and
		// the nodeMaint page of step 1 comes later.
		String reply = post("/q.templet", "templet", tranSave("2", "T1"));
		int last = reply.indexOf("<page id=\"nodeMaint\" desc=\"节点维护\" layout=\"2col\">");
		assertTrue(reply, reply.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dcfs>"
				+ "<page id=\"keyView\" desc=\"密钥查看\" layout=\"\">") && last > 0 && reply.endsWith("</dcfs>"));
		// the steps lead every piece's ROOT of the last page only
		String step = "<CompositeData  name = \"ROOT\"><CompositeData name=\"templetStep\"><CompositeData name=\"0\">";
		// Two matches because nodeMaint has two pieces, nodeInfo and keyInfo.
		assertEquals(2, count(reply, step));
		assertTrue(reply, reply.indexOf(step) > last);
		// Step fields come back in the typed form; length 7 is the length of "keyView".
		assertTrue(reply, reply.contains("<Field name=\"tranName\" value=\"keyView\" type=\"string\" length=\"7\""
				+ " scale=\"0\" />"));
		// the saved fields fill one piece of the last page, without the filtered nodeid
		assertTrue(reply, reply.indexOf("<Field name=\"nodeip\" value=\"127.0.0.1\"></Field>") > last);
		assertEquals(1, count(reply, "<Field name=\"orgid\" value=\"0004\"></Field>"));
		assertFalse(reply, reply.contains("000000007"));

		// the shared packer forgets the steps once the templet reply is out
		String data = post("/q.do", "data", heads(field("service_id", ""), "SecuritySelectNode", "")
				+ field("orgid", "0004"));
		assertTrue(data, data.contains("<Field name=\"keymsg\""));
		assertFalse(data, data.contains("templetStep"));
	}

	@Test
	public void filterRemovesFieldsInStructsAndArrays() throws Exception {
		// Hides nodeid and checkvalue in a struct, in each row of an array, and in an array of
		// that name, beside the fields that are kept.
		saveTemplet("TranSave", "T2", struct("extra", field("checkvalue", "ABCD") + field("keytype", "1"))
				+ "<Array name=\"rows\">" + struct("rows", field("nodeid", "000000001") + field("nodemark", "a&amp;b"))
				+ struct("rows", field("nodeid", "000000002") + field("nodemark", "c")) + "</Array>"
				+ "<Array name=\"checkvalue\">" + field("checkvalue", "x") + "</Array>"
				+ "<Array name=\"ips\">" + field("ips", "127.0.0.11") + "</Array>");
		// TranSave answers the saved template to a *.transave fetch
		String saved = post("/q.transave", "data", tranSave("2", "T2"));
		// checkvalue is gone from the struct, and keytype stays.
		assertTrue(saved, saved.contains(struct("extra", field("keytype", "1"))));
		// nodeid is removed from each row, and "a&amp;b" is written back as it was sent.
		assertTrue(saved, saved.contains("<Array name=\"rows\">" + struct("rows", field("nodemark", "a&amp;b"))
				+ struct("rows", field("nodemark", "c")) + "</Array>"));
		// The array named checkvalue is kept but loses its checkvalue field; ips is left whole.
		assertTrue(saved, saved.contains("<Array name=\"checkvalue\"></Array>"));
		assertTrue(saved, saved.contains("<Array name=\"ips\">" + field("ips", "127.0.0.11") + "</Array>"));
	}
}
