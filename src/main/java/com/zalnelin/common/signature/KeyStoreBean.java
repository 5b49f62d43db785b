/*
 * Opens a PKCS#12 keystore and wraps the first key entry it finds, holding that entry's private
 * key and certificate chain. getKeyStore reads the store as a classpath resource, while
 * getKeyStoreFromLocal reads it from a filesystem path and also records the entry's own
 * certificate. Both use the one password for the store and for the key, and both return null when
 * the store holds no key entry.
 */
package com.zalnelin.common.signature;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

public class KeyStoreBean {
	/**
	 * Only the factory methods or the setters set these fields; cert stays null when the bean
	 * comes from getKeyStore.
	 */
	private PrivateKey privateKey;
	private Certificate[] certChain;
	private Certificate cert;
	public void setCertChain(Certificate[] certChain) {
		this.certChain = certChain;
	}
	public Certificate[] getCertChain() {
		return certChain;
	}
	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}
	public PrivateKey getPrivateKey() {
		return privateKey;
	}
	public Certificate getCert() {
		return cert;
	}
	public void setCert(Certificate cert) {
		this.cert = cert;
	}
	public static KeyStoreBean getKeyStore(String keyStoreFile,String keyStorePwd) throws Exception{
		KeyStoreBean keyStore = null;
		KeyStore ks = KeyStore.getInstance("pkcs12");
		// A missing resource gives a null stream, and KeyStore.load(null, ...) then builds an
		// empty store instead of failing, so the method returns null.
		try (InputStream inputStream = KeyStoreBean.class.getResourceAsStream(keyStoreFile)) {
			// A null keyStorePwd throws NullPointerException here, before any entry is read.
			ks.load(inputStream, keyStorePwd.toCharArray());
		}
		Enumeration aliasesEnum = ks.aliases();
		String alias = null;
		PrivateKey privateKey = null;
		Certificate[] certificateChain = null;
		// Aliases are taken in the keystore's own order; entries that hold only trusted
		// certificates are skipped, and the break keeps the first key entry.
		while (aliasesEnum.hasMoreElements()) {
			alias = (String) aliasesEnum.nextElement();
			if (ks.isKeyEntry(alias)) {
				certificateChain = ks.getCertificateChain(alias);
				privateKey = (PrivateKey) ks.getKey(alias, keyStorePwd.toCharArray());
				keyStore = new KeyStoreBean();
				keyStore.setPrivateKey(privateKey);
				keyStore.setCertChain(certificateChain);
				break;
			}
		}
		return keyStore;
	}
	
	/**
	 * Same as getKeyStore, but reads from a filesystem path and also records the entry's own
	 * certificate.
	 */
	public static KeyStoreBean getKeyStoreFromLocal(String keyStoreFile,String keyStorePwd) throws Exception{
		KeyStoreBean keyStore = null;
		KeyStore ks = KeyStore.getInstance("pkcs12");
		// Unlike the resource variant, a missing path throws FileNotFoundException here.
		try (InputStream inputStream = new FileInputStream(keyStoreFile)) {
			ks.load(inputStream, keyStorePwd.toCharArray());
		}
		Enumeration aliasesEnum = ks.aliases();
		String alias = null;
		PrivateKey privateKey = null;
		Certificate[] certificateChain = null;
		Certificate certificate = null;
		while (aliasesEnum.hasMoreElements()) {
			alias = (String) aliasesEnum.nextElement();
			if (ks.isKeyEntry(alias)) {
				certificateChain = ks.getCertificateChain(alias);
				// For a key entry, getCertificate returns the first element of the chain read just
				// above.
				certificate = ks.getCertificate(alias);
				privateKey = (PrivateKey) ks.getKey(alias, keyStorePwd.toCharArray());
				keyStore = new KeyStoreBean();
				keyStore.setPrivateKey(privateKey);
				keyStore.setCertChain(certificateChain);
				keyStore.setCert(certificate);
				break;
			}
		}
		return keyStore;
	}
}
