// Stand-in for the platform's before advice: called before a method of a wrapped component runs.
package com.dc.eai.aop;

import java.lang.reflect.Method;

public interface MethodBeforeAdvice {

	public void before(Method method, Object[] args, Object target) throws Throwable;
}
