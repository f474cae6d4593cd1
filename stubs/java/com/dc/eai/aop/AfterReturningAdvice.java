// Stand-in for the platform's after-returning advice: called after a method of a wrapped component returned normally.
package com.dc.eai.aop;

import java.lang.reflect.Method;

public interface AfterReturningAdvice {

	public void afterReturning(Object returnValue, Method method, Object[] args, Object target)
			throws Throwable;
}
