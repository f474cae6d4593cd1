// Stand-in for the platform's component manager: the components of the running node, by name, some behind a proxy that runs their advice and interceptors.
package com.dc.eai.component;

import com.dc.eai.aop.AfterReturningAdvice;
import com.dc.eai.aop.MethodBeforeAdvice;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class ComponentManager {

	private final Map<String, Object> components = new ConcurrentHashMap<String, Object>();

	/**
	 * False for null (a name missing from a configuration).
	 */
	public boolean containsComponent(String name) {
		return name != null && components.containsKey(name);
	}

	/**
	 * The component, or null when none is registered under name.
	 */
	public Object getComponent(String name) {
		return components.get(name);
	}

	public void addComponent(String name, Object component) {
		components.put(name, component);
	}

	/**
	 * Registers component under name behind a proxy over all its interfaces. A call of an
	 * interface method runs before, then the interceptors in list order (the first is outermost)
	 * as one MethodInvocation that ends in the component's method, then after with the value
	 * returned. before and after may be null. An exception ends the call where it is thrown, so
	 * after runs only when the call returned; the component's own exception is thrown unwrapped.
	 * Methods of Object go to the component without advice.
	 */
	public void addComponent(String name, Object component, MethodBeforeAdvice before,
			List<MethodInterceptor> interceptors, AfterReturningAdvice after) {
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
			interfaces.addAll(Arrays.asList(c.getInterfaces()));
		}
		components.put(name, Proxy.newProxyInstance(component.getClass().getClassLoader(),
				interfaces.toArray(new Class<?>[0]), new Advised(component, before, interceptors, after)));
	}

	private static Object call(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static class Advised implements InvocationHandler {

		private final Object target;

		private final MethodBeforeAdvice before;

		private final List<MethodInterceptor> interceptors;

		private final AfterReturningAdvice after;

		Advised(Object target, MethodBeforeAdvice before, List<MethodInterceptor> interceptors,
				AfterReturningAdvice after) {
			this.target = target;
			this.before = before;
			this.interceptors = interceptors;
			this.after = after;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				return call(method, target, args);
			}
			Object[] arguments = args == null ? new Object[0] : args;
			if (before != null) {
				before.before(method, arguments, target);
			}
			Object value = new Invocation(method, arguments).proceed();
			if (after != null) {
				after.afterReturning(value, method, arguments, target);
			}
			return value;
		}

		/**
		 * One call going down the interceptors: each proceed() runs the next one, the last runs
		 * the component's method.
		 */
		private class Invocation implements MethodInvocation {

			private final Method method;

			private final Object[] arguments;

			private int next;

			Invocation(Method method, Object[] arguments) {
				this.method = method;
				this.arguments = arguments;
			}

			public Object proceed() throws Throwable {
				if (next < interceptors.size()) {
					return interceptors.get(next++).invoke(this);
				}
				return call(method, target, arguments);
			}

			public Method getMethod() {
				return method;
			}

			public Object[] getArguments() {
				return arguments;
			}

			public Object getThis() {
				return target;
			}

			public AccessibleObject getStaticPart() {
				return method;
			}

			public String toString() {
				return method.getDeclaringClass().getName() + "." + method.getName() + " on " + target;
			}
		}
	}
}
