/*
 * Exercises the password cipher: a round trip of non-ASCII text, repeated encryption giving the
 * same output, and the IOException raised on a wrong key or on input that is not Base64.
 */
package com.evleren.panel.lib.xmpp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.evleren.panel.lib.xmpp.XMPPConstants;

import java.io.IOException;

import org.junit.Test;

public class UtilitiesTest {

	@Test
	public void storedPasswordDecryptsAndSamePasswordEncryptsAlike() throws IOException {
		// The ü checks that text goes through UTF-8 both ways.
		String encrypted = Utilities.encryptString("s3cret ü", XMPPConstants.PASSWORD_KEY);
		assertNotEquals("s3cret ü", encrypted);
		// The REST provider tells an unchanged password by encrypting the stored one again.
		assertEquals(encrypted, Utilities.encryptString("s3cret ü", XMPPConstants.PASSWORD_KEY));
		assertEquals("s3cret ü", Utilities.decryptString(encrypted, XMPPConstants.PASSWORD_KEY));
	}

	@Test(expected = IOException.class)
	public void otherKeyDoesNotDecrypt() throws IOException {
		String encrypted = Utilities.encryptString("password", XMPPConstants.PASSWORD_KEY);
		Utilities.decryptString(encrypted, "another key");
	}

	@Test(expected = IOException.class)
	public void textThatIsNotBase64FailsWithIOException() throws IOException {
		// Spaces and ! are outside the Base64 alphabet, so the decoder's IllegalArgumentException
		// comes back wrapped as an IOException.
		Utilities.decryptString("not base64 !", XMPPConstants.PASSWORD_KEY);
	}
}
