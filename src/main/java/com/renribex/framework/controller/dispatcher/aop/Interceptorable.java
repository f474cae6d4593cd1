package com.renribex.framework.controller.dispatcher.aop;

import org.aopalliance.intercept.MethodInvocation;

/**
 * 
 * @see com.renribex.framework.controller.dispatcher.aop
 */
public interface Interceptorable {
	/**
	 * 被拦截方法之前执行
	 * 
	 * @param invocation 被拦截方法
	 */
	public void before(MethodInvocation invocation) throws Throwable;

	/**
	 * 被拦截方法之前后执行
	 * 
	 * @param invocation 被拦截方法
	 */
	public void invoke(MethodInvocation invocation) throws Throwable;

	/**
	 * 被拦截方法之后执行
	 * 
	 * @param invocation 被拦截方法
	 */
	public void after(MethodInvocation invocation) throws Throwable;

	/**
	 * Hands back a Throwable instead of throwing one, so whether to rethrow it is left to the
	 * caller.
	 */
	public Throwable throwError(MethodInvocation invocation);
}
