/*
 * Checks the PIN request HsmMessages builds from the HSMConfig singleton, and the part of the
 * HSM's reply it keeps. Every test starts from the settings configure puts in place, because tests
 * change pintype and pik on the shared instance.
 */
package com.renribex.framework.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renribex.framework.security.SecurityNormalException;

import org.junit.Before;
import org.junit.Test;

/** The PIN request HsmMessages builds from HSMConfig, and the cut of the HSM's reply. */
public class HsmMessagesTest {

	private static final String PIK = "0123456789ABCDEF";

	/**
	 * Runs before each test because the config is one shared instance: values an earlier test left
	 * behind, such as pintype 1 or an empty pik, are overwritten here.
	 */
	@Before
	public void configure() {
		HSMConfig config = HSMConfig.getInstance();
		config.setHSMProperty("cmd", "PE");
		config.setHSMProperty("pintype", "3");
		config.setHSMProperty("bmkindex", "001");
		config.setHSMProperty("keyflag", "1");
		config.setHSMProperty("pik", PIK);
		config.setHSMProperty("beginindex", "4");
		config.setHSMProperty("endindex", "20");
	}

	@Test
	public void pintypes3And7AppendThePanOthersDoNot() {
		// PIN block 06 + PIN + F padding; PAN: the 12 digits before the last of the account, 0-padded
		String block = "06123456FFFFFFFF";
		// The header is PE, then pintype 3, bmkindex 001 and keyflag 1, giving PE30011. The
		// 19-digit account without its last digit ends in 123456789012, which is padded to
		// 0000123456789012.
		assertEquals("PE30011" + PIK + block + "0000123456789012",
				new HsmMessages().encapMessages("123456", "6222021234567890123"));
		HSMConfig.getInstance().setHSMProperty("pintype", "7");
		assertEquals("PE70011" + PIK + block + "0000000000001234",
				new HsmMessages().encapMessages("123456", "12345"));
		HSMConfig.getInstance().setHSMProperty("pintype", "1");
		assertEquals("PE10011" + PIK + block, new HsmMessages().encapMessages("123456", ""));
	}

	@Test
	public void badPinEmptyAccountAndMissingPikAreRefused() {
		assertRefused("12345", "6222021234567890123", "Pin 格式不合法");
		assertRefused("12345a", "6222021234567890123", "Pin 格式不合法");
		// pintype is 3 here, set by configure, so an empty account is refused, while the pintype 1
		// case in the test above accepts one.
		assertRefused("123456", "", "Pan 输入空");
		HSMConfig.getInstance().setHSMProperty("pik", "");
		assertRefused("123456", "6222021234567890123", "Pik 为空,需要在配置文件中配置该字段");
	}

	private static void assertRefused(String pin, String account, String error) {
		try {
			new HsmMessages().encapMessages(pin, account);
			fail("accepted " + pin + " / " + account);
		} catch (SecurityNormalException e) {
			assertEquals(error, e.errCode());
		}
	}

	@Test
	public void theReplyIsCutAtTheConfiguredOffsets() {
		// With beginindex 4 and endindex 20, characters 4 to 19 are kept: PF00 is dropped and the
		// 16 characters after it are returned.
		assertEquals("89ABCDEF01234567", new HsmMessages().splitMessages("PF0089ABCDEF01234567".getBytes()));
	}
}
