/*
 * Calls FluxCtrInterceptor.invoke directly with hand-built MethodInvocations and counts how often
 * their target ran. Each invocation carries a CompositeData with ROOT/APP_HEAD/service_id, from
 * which the interceptor takes the service whose flux.properties limit applies. The target is a
 * Callable, so a test can make it return a value, return null, throw, or release its own slot.
 * Slots live in the static ResourceManager, so a later successful call of FluxOne (limit 1) proves
 * that an earlier call gave its slot back.
 */
package com.renribex.framework.controller.dispatcher.aop.fluxdispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.framework.controller.dispatcher.aop.invokedispatcher.AppDispatchInterceptor;
import com.renribex.framework.flux.exception.FluxException;
import com.renribex.framework.flux.resource.ResourceManager;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.aopalliance.intercept.MethodInvocation;
import org.junit.Test;

/**
 * The branches of the flow control interceptor, with the limits of the test flux.properties
 * (FluxRefused=0, FluxOne=1, FluxBadLimit=x).
 */
public class FluxCtrInterceptorTest {

	/**
	 * JUnit creates a new instance for each test, so proceeded starts at 0 in every test.
	 */
	private final FluxCtrInterceptor interceptor = new FluxCtrInterceptor();

	private int proceeded;

	/** A call of a target with {ROOT:{APP_HEAD:{service_id}}} whose body is target. */
	private MethodInvocation call(String serviceId, final Callable<Object> target) {
		// The field length equals the id's length, which is 0 for "".
		Field id = new Field(new FieldAttr(FieldType.FIELD_STRING, serviceId.length()));
		id.setValue(serviceId);
		CompositeData head = new CompositeData();
		head.addField("service_id", id);
		CompositeData root = new CompositeData();
		root.addStruct("APP_HEAD", head);
		final CompositeData in = new CompositeData();
		in.addStruct("ROOT", root);
		// Only proceed and getArguments are used by these calls; the other accessors return null.
		return new MethodInvocation() {
			public Object proceed() throws Throwable {
				proceeded++;
				return target.call();
			}

			public Object[] getArguments() {
				return new Object[] { in };
			}

			public Method getMethod() {
				return null;
			}

			public Object getThis() {
				return null;
			}

			public AccessibleObject getStaticPart() {
				return null;
			}
		};
	}

	/**
	 * Only a FluxException is caught, and its errCode must match; any other exception leaves the
	 * test as a failure.
	 */
	private void assertFails(String code, MethodInvocation invocation) throws Throwable {
		try {
			interceptor.invoke(invocation);
			fail("expected " + code);
		} catch (FluxException e) {
			assertEquals(code, e.errCode());
		}
	}

	@Test
	public void refusedOrApplyFailingNeverRunsTheTarget() throws Throwable {
		// FluxRefused (limit 0) gives ERROR_7000, and FluxBadLimit, whose limit "x" is not a
		// number, gives ERROR_7001.
		assertFails("ERROR_7000", call("FluxRefused", () -> "reply"));
		assertFails("ERROR_7001", call("FluxBadLimit", () -> "reply"));
		assertEquals(0, proceeded);
	}

	@Test
	public void releaseFindingNoSlotFailsAfterTheTargetRan() throws Throwable {
		// the target frees the slot itself, so the interceptor's release has nothing to free
		assertFails("ERROR_7002", call("FluxOne", () -> ResourceManager.release("FluxOne", null)));
		// The target ran once, so the failure came from the release afterwards.
		assertEquals(1, proceeded);
		// Applying succeeds, which shows the slot is free; the release leaves it free for other
		// tests.
		assertTrue(ResourceManager.apply("FluxOne", null));
		ResourceManager.release("FluxOne", null);
	}

	@Test
	public void aThrowingTargetGivesTheSlotBack() throws Throwable {
		// assertSame checks that the interceptor rethrows the target's own exception object rather
		// than wrapping it.
		final IllegalStateException thrown = new IllegalStateException("target failed");
		try {
			interceptor.invoke(call("FluxOne", () -> {
				throw thrown;
			}));
			fail("the target's exception was not passed on");
		} catch (IllegalStateException e) {
			assertSame(thrown, e);
		}
		// This call succeeds only if the throwing call released FluxOne's single slot.
		assertEquals("reply", interceptor.invoke(call("FluxOne", () -> "reply")));
	}

	/** The aop loggers are at DEBUG in log4j.properties: their lines take a null result too. */
	@Test
	public void aNullResultIsPassedOnAndItsSlotGivenBack() throws Throwable {
		assertNull(interceptor.invoke(call("FluxOne", () -> null)));
		assertEquals("reply", interceptor.invoke(call("FluxOne", () -> "reply")));
		// An empty service id skips flow control, so this exercises only the dispatch
		// interceptor's handling of a null result.
		assertNull(new AppDispatchInterceptor().invoke(call("", () -> null)));
	}

	@Test
	public void anEmptyServiceIdRunsWithoutFlowControl() throws Throwable {
		assertEquals("reply", interceptor.invoke(call("", () -> "reply")));
		assertEquals(1, proceeded);
		// release returns false because no slot was ever taken for "".
		assertFalse("a slot was taken for \"\"", ResourceManager.release("", null));
	}
}
