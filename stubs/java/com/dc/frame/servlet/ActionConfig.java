// Stand-in for the platform's action configuration: the actions and forwards of the actions file the web host read.
package com.dc.frame.servlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Built by commons-digester from the actions file:
 * <pre>
 * &lt;actions&gt;
 *   &lt;action name="q" className=""/&gt;
 *   &lt;forward name="sys_frame_remote" path=""/&gt;
 * &lt;/actions&gt;
 * </pre>
 * The web host makes the one it loaded the instance.
 */
public class ActionConfig {

	private static volatile ActionConfig instance = new ActionConfig();

	private final Map<String, Action> actions = new ConcurrentHashMap<String, Action>();

	private final Map<String, Forward> forwards = new ConcurrentHashMap<String, Forward>();

	public static ActionConfig getInstance() {
		return instance;
	}

	public static void setInstance(ActionConfig config) {
		instance = config;
	}

	public void addAction(Action action) {
		actions.put(action.getName(), action);
	}

	/**
	 * Null when no action has that name.
	 */
	public Action getAction(String name) {
		return actions.get(name);
	}

	public void addForward(Forward forward) {
		forwards.put(forward.getName(), forward);
	}

	/**
	 * Null when no forward has that name.
	 */
	public Forward getForward(String name) {
		return forwards.get(name);
	}
}
