/*
 * Placeholder JUnit tests for test, and each of the three methods fails unconditionally.
 */
package com.dc.eai.data;

import org.junit.Assert;
import org.junit.Test;

public class testTest {

	@Test
	public void testTestinit() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testTestField() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testTestArray() {
		Assert.fail("Not yet implemented");
	}

}
