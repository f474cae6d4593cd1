package com.renribex.framework.security.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The key rules that the services and the key exchange between nodes rest on. */
public class DESKeyTest {

	@Test
	public void aNewKeyRoundTripsUnderTheFirstEightBytesOfTheKeyString() throws Exception {
		String key = new DESKey().creatDES();
		assertTrue(key, key.matches("[0-9A-F]{16}"));
		String cipher = DESKey.desEncrypt(key, DESKey.MK_PROTECT_KEY);
		assertEquals(48, cipher.length());
		assertEquals(key, DESKey.desDecrypt(cipher, DESKey.MK_PROTECT_KEY.substring(0, 8) + "anything"));
		// SendKey encrypts a basic key under 16 zeros, RequestKey decrypts it with 48 zeros
		assertEquals(key, DESKey.desDecrypt(DESKey.desEncrypt(key, "0000000000000000"),
				"000000000000000000000000000000000000000000000000"));
	}

	@Test
	public void theCheckValueDiffersPerKeyAndIsStableForOneKey() throws Exception {
		String zeros = "0000000000000000";
		String a = "0123456789ABCDEF", b = "FEDCBA9876543210";
		String cvA = DESKey.desEncryptData(a, zeros);
		assertEquals(cvA, DESKey.desEncryptData(a, zeros));
		assertNotEquals(cvA.substring(cvA.length() - 4), DESKey.desEncryptData(b, zeros).substring(cvA.length() - 4));
	}
}
