/*
 * Checks loading a PKCS#12 file with the right and a wrong password, and that XMLSigner emits
 * SHA-1 algorithm URIs when given SHA1withRSA.
 */
package com.zalnelin.common.signature;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class SignatureTest {
	@Test
	public void loadsTheKeyFromAFileButNotWithAWrongPassword() throws Exception {
		String file = "src/test/resources/signer.p12";
		KeyStoreBean keyStore = KeyStoreBean.getKeyStoreFromLocal(file, "12345678");
		assertNotNull(keyStore.getPrivateKey());
		// KeyStore.load reports a wrong PKCS#12 password as IOException, which this expects to
		// pass through unchanged.
		assertThrows(IOException.class, () -> KeyStoreBean.getKeyStoreFromLocal(file, "sai"));
	}

	@Test
	public void signsWithSha1OnlyForSha1Certificates() throws Exception {
		// Unlike the file path above, getKeyStore takes a resource-style path.
		KeyStoreBean keyStore = KeyStoreBean.getKeyStore("/signer.p12", "12345678");
		String signed = new String(new XMLSigner().signXMLFileXPath("SHA1withRSA", "<a/>".getBytes(),
				keyStore.getPrivateKey(), keyStore.getCertChain(), "/a"), "UTF-8");
		// The closing quote anchors each URI fragment, so a longer name sharing the prefix would
		// not count.
		assertTrue(signed.contains("#rsa-sha1\"") && signed.contains("#sha1\""));
	}
}
