/*
 * Starts one central node with a fresh database for the whole class, then sends data requests to
 * its web host over HTTP and checks the replies. One test records the log lines of the aop package
 * to learn the order in which the interceptors ran. Another holds a flow-control slot through the
 * static ResourceManager so that the node refuses a request. A third drives a DataDispatcher
 * directly with a proxied request. The node and its web port are static, shared by every test, and
 * the node is stopped once after the last test.
 */
package com.renribex.framework.controller.dispatcher.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.server.NodeServer;
import com.dc.frame.server.WebHost;
import com.renribex.framework.controller.dispatcher.DataDispatcher;
import com.renribex.framework.flux.resource.ResourceManager;
import com.renribex.framework.security.NodeTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web data requests of a central node, whose web-dispatcher-process runs behind the before
 * advice, the dispatch and flow control interceptors and the after advice (limits of the test
 * flux.properties: FluxRefused=0, SecuritySelectNode=1).
 */
public class DispatcherAopNodeTest {

	private static NodeServer node;
	private static int webPort;

	@BeforeClass
	public static void startCentral() throws Exception {
		node = NodeTestSupport.startNode("central", NodeTestSupport.freePort(), NodeTestSupport.newDatabase());
		// The web port is read back from the running web-host component rather than chosen here.
		webPort = ((WebHost) node.getManager().getComponent("web-host")).getPort();
	}

	@AfterClass
	public static void stopCentral() {
		node.stop();
	}

	private static String post(String serviceId) throws Exception {
		// The inner CompositeData sits in a CDATA section inside dcfs/page/piece/data. APP_HEAD
		// carries the service id that picks the service and its flux limit, and FRAME_HEAD's
		// service_id is left empty.
		String body = "<dcfs><page><piece><data><![CDATA[<CompositeData name=\"ROOT\">"
				+ "<CompositeData name=\"FRAME_HEAD\"><Field name=\"service_id\" value=\"\"/></CompositeData>"
				+ "<CompositeData name=\"APP_HEAD\"><Field name=\"service_id\" value=\"" + serviceId
				+ "\"/></CompositeData><Field name=\"orgid\" value=\"0004\"/></CompositeData>]]></data></piece></page></dcfs>";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/q.do").openConnection();
		c.setDoOutput(true);
		// The dispatcher reads this header through getHeader to choose data handling, which is why
		// the proxied request in the last test answers getHeader with "data".
		c.setRequestProperty("type", "data");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// HttpURLConnection throws on an HTTP error status here, so a failing node fails the test
		// instead of returning error text.
		try (InputStream in = c.getInputStream()) {
			in.transferTo(reply);
		}
		return reply.toString("UTF-8");
	}

	@Test
	public void aDataRequestPassesTheFourInOrderAndAnswersAsBefore() throws Exception {
		// The list is synchronized because the appender runs on the node's request thread while
		// the assertions read it on the test thread.
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		Logger aop = Logger.getLogger("com.renribex.framework.controller.dispatcher.aop");
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				String name = event.getLoggerName();
				// Only the simple class name of each logger is kept, so
				// com.renribex.framework.controller.dispatcher.aop.fluxdispatcher.FluxCtrInterceptor
				// becomes FluxCtrInterceptor.
				lines.add(name.substring(name.lastIndexOf('.') + 1));
			}

			public boolean requiresLayout() {
				return false;
			}

			public void close() {
			}
		};
		// The previous level, which may be null when it is inherited, is restored in the finally
		// block so that other tests log as before.
		Level level = aop.getLevel();
		aop.setLevel(Level.DEBUG);
		aop.addAppender(appender);
		String reply;
		try {
			reply = post("SecuritySelectNode");
		} finally {
			aop.removeAppender(appender);
			aop.setLevel(level);
		}
		// Code 000000 with the service's own keymsg shows that the dispatch inside the
		// interceptors still produced the service's normal reply.
		assertTrue(reply, reply.contains("<respid code=\"000000\" />"));
		assertTrue(reply, reply.contains("<Field name=\"keymsg\" value=\"数据库中没有相应的节点信息\">"));
		// Runs of the same name are collapsed because one interceptor may log several lines; for
		// example Before, Before, Dispatch, Flux, Flux, Dispatch, After becomes five entries.
		List<String> order = new ArrayList<String>();
		for (String line : lines) {
			if (order.isEmpty() || !order.get(order.size() - 1).equals(line)) {
				order.add(line);
			}
		}
		// AppDispatchInterceptor appears both before and after FluxCtrInterceptor, so flow control
		// runs nested inside the dispatch interceptor.
		assertEquals("[AppDispatchBeforeInterceptor, AppDispatchInterceptor, FluxCtrInterceptor,"
				+ " AppDispatchInterceptor, AppDispatchAfterInterceptor]", order.toString());
	}

	@Test
	public void aServiceAtItsLimitIsRefusedUntilASlotIsFree() throws Exception {
		// FluxRefused has a limit of 0, so even a first request is refused with ERROR_7000.
		assertTrue(post("FluxRefused").contains("<respid code=\"ERROR_7000\" />"));
		// a first request of SecuritySelectNode still running
		assertTrue(ResourceManager.apply("SecuritySelectNode", null));
		// With the only slot of SecuritySelectNode (limit 1) taken by hand, the posted request
		// finds none. The finally block frees the slot even if the assertion fails, because the
		// other tests reuse this service.
		try {
			assertTrue(post("SecuritySelectNode").contains("<respid code=\"ERROR_7000\" />"));
		} finally {
			ResourceManager.release("SecuritySelectNode", null);
		}
		// Once the slot is back, the same request passes.
		assertTrue(post("SecuritySelectNode").contains("<respid code=\"000000\" />"));
	}

	@Test
	public void aDispatcherConfigWithoutAComponentNameAnswersError3017() {
		DataDispatcher dispatcher = new DataDispatcher();
		// An empty config names no component, which is the case that should produce ERROR_3017.
		dispatcher.setConfig(new HashMap());
		// The proxy answers getHeader with "data" and every other method with null. The reply is
		// checked as returned text, so the null response and the third argument are never needed.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getHeader") ? "data" : null);
		assertTrue(dispatcher.execute(request, null, null).contains("<respid code=\"ERROR_3017\" />"));
	}
}
