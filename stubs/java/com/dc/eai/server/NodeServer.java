// Stand-in for the platform's node server: the host that loads, registers and starts the components of a node home.
package com.dc.eai.server;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.adapter.Connector;
import com.dc.eai.aop.AfterReturningAdvice;
import com.dc.eai.aop.MethodBeforeAdvice;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.component.LifeCycle;
import com.dc.eai.component.Loader;
import com.dc.eai.config.AdapterConfig;
import com.renribex.framework.security.impl.HSMConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the node whose home is the system property EAI_HOME. The home's components.xml lists
 * the components in start order:
 * <pre>
 * &lt;components&gt;
 *   &lt;component name="security-channel" folder="../common/security-channel"
 *       loader="com.renribex.framework.security.loader.SecurityChannelLoader"/&gt;
 *   &lt;component name="security-tcp-adapter" class="com.renribex.framework.security.adapter.SecurityAdapter"&gt;
 *     &lt;attribute name="mode" value="0"/&gt;
 *   &lt;/component&gt;
 * &lt;/components&gt;
 * </pre>
 * A component with a loader is built by its Loader, called with a class loader whose root is the
 * component's folder (relative to the home; it holds the component's urn-conf.xml) as the thread
 * context class loader. A component with a class is an Adapter built from its attributes. Each is
 * registered under its name, then started when it is a LifeCycle and run in its own thread when
 * it is a Runnable.
 * <p>
 * A component may name, in the attributes before, interceptors (comma-separated, outermost first)
 * and after, components listed before it: a MethodBeforeAdvice, MethodInterceptors and an
 * AfterReturningAdvice. It is then registered behind a proxy that runs them around each call
 * (ComponentManager.addComponent):
 * <pre>
 *   &lt;component name="web-dispatcher-process" ... before="web-dispatch-before"
 *       interceptors="web-dispatch-interceptor,web-flux-interceptor" after="web-dispatch-after"/&gt;
 * </pre>
 * <p>
 * A system property component.&lt;name&gt;.&lt;attribute&gt; overrides an attribute of an adapter's
 * or a connector's configuration (tests use it to choose ports).
 */
public class NodeServer {

	private static Log log = LogFactory.getLog(NodeServer.class);

	private final ComponentManager manager = new ComponentManager();

	/**
	 * The started LifeCycles and Runnables, in start order.
	 */
	private final List<Object> started = new ArrayList<Object>();

	private final List<Thread> threads = new ArrayList<Thread>();

	private final List<URLClassLoader> loaders = new ArrayList<URLClassLoader>();

	public static void main(String[] args) {
		try {
			start(new File(System.getProperty("EAI_HOME")));
		} catch (Exception e) {
			log.fatal("node " + System.getProperty("EAI_HOME") + " failed to start", e);
			System.exit(1);
		}
	}

	/**
	 * Starts the node of home in this JVM: sets EAI_HOME to it and makes its component manager the
	 * one ComponentManagerGetter gives. When a component fails, the started ones are stopped.
	 */
	public static NodeServer start(File home) throws Exception {
		System.setProperty("EAI_HOME", home.getAbsolutePath());
		NodeServer node = new NodeServer();
		ComponentManagerGetter.setManager(node.manager);
		fillHSMConfig(home);
		NodeList components = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(home, "components.xml")).getDocumentElement()
				.getElementsByTagName("component");
		try {
			for (int i = 0; i < components.getLength(); i++) {
				node.startComponent(home, (Element) components.item(i));
			}
		} catch (Exception e) {
			node.stop();
			throw e;
		}
		log.info("node " + home + " started");
		return node;
	}

	/**
	 * Puts the settings of EAI_HOME/hsm.properties, when there is one, into HSMConfig, which the
	 * HSM path (HsmMessages) reads.
	 */
	private static void fillHSMConfig(File home) throws Exception {
		File file = new File(home, "hsm.properties");
		if (file.isFile()) {
			Properties settings = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
			for (String key : settings.stringPropertyNames()) {
				HSMConfig.getInstance().setHSMProperty(key, settings.getProperty(key));
			}
		}
	}

	public ComponentManager getManager() {
		return manager;
	}

	private void startComponent(File home, Element conf) throws Exception {
		String name = conf.getAttribute("name");
		URL[] root = new URL[0];
		if (conf.hasAttribute("folder")) {
			root = new URL[] { new File(home, conf.getAttribute("folder")).toURI().toURL() };
		}
		URLClassLoader cl = new ComponentClassLoader(root);
		loaders.add(cl);
		Thread current = Thread.currentThread();
		ClassLoader previous = current.getContextClassLoader();
		current.setContextClassLoader(cl);
		try {
			Object component;
			if (conf.hasAttribute("loader")) {
				Loader loader = (Loader) Class.forName(conf.getAttribute("loader"), true, cl)
						.getDeclaredConstructor().newInstance();
				component = loader.load();
				if (component instanceof Connector) {
					override(name, ((Connector) component).getConfig());
				}
			} else {
				AdapterConfig config = new AdapterConfig();
				NodeList attributes = conf.getElementsByTagName("attribute");
				for (int i = 0; i < attributes.getLength(); i++) {
					Element attribute = (Element) attributes.item(i);
					config.setAttribute(attribute.getAttribute("name"), attribute.getAttribute("value"));
				}
				override(name, config);
				component = Class.forName(conf.getAttribute("class"), true, cl)
						.getDeclaredConstructor().newInstance();
				((Adapter) component).setConfig(config);
			}
			register(name, component, conf);
			if (component instanceof LifeCycle) {
				((LifeCycle) component).start();
			}
			if (component instanceof Runnable) {
				Thread thread = new Thread((Runnable) component, name);
				thread.setContextClassLoader(cl);
				thread.start();
				threads.add(thread);
			}
			if (component instanceof LifeCycle || component instanceof Runnable) {
				started.add(component);
			}
			log.info("component " + name + " started");
		} catch (Exception e) {
			log.error("component " + name + " failed to start", e);
			throw e;
		} finally {
			current.setContextClassLoader(previous);
		}
	}

	private void register(String name, Object component, Element conf) {
		if (!conf.hasAttribute("before") && !conf.hasAttribute("interceptors")
				&& !conf.hasAttribute("after")) {
			manager.addComponent(name, component);
			return;
		}
		List<MethodInterceptor> interceptors = new ArrayList<MethodInterceptor>();
		if (conf.hasAttribute("interceptors")) {
			for (String interceptor : conf.getAttribute("interceptors").split(",")) {
				interceptors.add((MethodInterceptor) advice(interceptor.trim()));
			}
		}
		manager.addComponent(name, component, (MethodBeforeAdvice) advice(conf.getAttribute("before")),
				interceptors, (AfterReturningAdvice) advice(conf.getAttribute("after")));
	}

	/**
	 * The component registered under name, or null for "" (an attribute not given).
	 */
	private Object advice(String name) {
		if (name.length() == 0) {
			return null;
		}
		if (!manager.containsComponent(name)) {
			throw new IllegalStateException("component " + name + " must be listed before the one it advises");
		}
		return manager.getComponent(name);
	}

	private static void override(String name, AdapterConfig config) {
		String prefix = "component." + name + ".";
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				config.setAttribute(key.substring(prefix.length()), System.getProperty(key));
			}
		}
	}

	/**
	 * Stops what was started, in reverse order: LifeCycles by stop(); Runnables, which have no stop
	 * in the platform API, by their public stopRunning() where they have one (GetKeyStore) and by
	 * closing the server sockets they hold (the connector's accept loop). Waits a few seconds for
	 * the threads to end.
	 */
	public void stop() {
		for (int i = started.size() - 1; i >= 0; i--) {
			Object component = started.get(i);
			try {
				if (component instanceof LifeCycle) {
					((LifeCycle) component).stop();
				} else {
					stopRunnable(component);
				}
			} catch (Exception e) {
				log.warn("stopping " + component + " failed", e);
			}
		}
		for (Thread thread : threads) {
			thread.interrupt();
			try {
				thread.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		for (URLClassLoader cl : loaders) {
			try {
				cl.close();
			} catch (Exception e) {
				log.warn("closing " + cl + " failed", e);
			}
		}
		log.info("node " + System.getProperty("EAI_HOME") + " stopped");
	}

	private static void stopRunnable(Object runnable) throws Exception {
		try {
			runnable.getClass().getMethod("stopRunning").invoke(runnable);
		} catch (NoSuchMethodException e) {
			// nothing to ask
		}
		for (Field field : runnable.getClass().getDeclaredFields()) {
			if (ServerSocket.class.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				ServerSocket server = (ServerSocket) field.get(runnable);
				if (server != null) {
					server.close();
				}
			}
		}
	}

	/**
	 * Finds resources in the component's folder first, so that each component reads its own
	 * urn-conf.xml whatever the application class path holds; classes come from the parent.
	 */
	static class ComponentClassLoader extends URLClassLoader {

		ComponentClassLoader(URL[] root) {
			super(root, NodeServer.class.getClassLoader());
		}

		public URL getResource(String name) {
			URL url = findResource(name);
			return url != null ? url : super.getResource(name);
		}
	}
}
