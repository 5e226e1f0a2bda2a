/*
 * Checks that CryptoUtils.findKey looks through the key stores under user.home and picks the
 * qualified chain whose subject serial number is the requested NIF. It also checks that findKey
 * gives null for a NIF no store holds, and that getPassword hands back the password that opens the
 * found chain.
 */
package com.telnedor.businesscrypto.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnedor.TestSupport;
import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String userHome = System.getProperty("user.home");

	@After
	public void restoreHome() {
		// findKey reads user.home, which the test changes, so the real value is put back after
		// each test for later tests in this JVM.
		System.setProperty("user.home", userHome);
	}

	@Test
	public void findKeyTakesTheQualifiedChainOfTheNif() throws Exception {
		TestSupport.makeStore(new File(tmp.getRoot(), "a.p12"), "12345678Z", false);
		// Three stores: two for the same NIF, where only b.pfx is qualified, and one for another
		// NIF. findKey must choose b.pfx.
		TestSupport.makeStore(new File(tmp.getRoot(), "b.pfx"), "12345678Z", true);
		TestSupport.makeStore(new File(tmp.getRoot(), "c.p12"), "87654321X", false);
		System.setProperty("user.home", tmp.getRoot().getPath());

		PrivateKeyCertificateChain privKey = CryptoUtils.findKey("12345678Z");

		assertTrue(privKey.isQualified());
		assertEquals("12345678Z", privKey.getSubjectSerialNumber());
		assertNull(CryptoUtils.findKey("00000000T"));
		char[] password = "secreto".toCharArray();
		assertArrayEquals(password, CryptoUtils.getPassword(privKey, password));
	}
}
