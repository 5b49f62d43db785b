/*
 * Opens a PKCS#11 token with a PIN and picks the key to sign with. Callers set the string fields
 * through the setters, call initSign, and read the algorithm, key and chain from the getters only
 * after it returns true, since they are null until then. initSign tries each configured library
 * until one loads and registers that provider. It then loads the key store with the PIN and takes
 * the first key entry that passes the optional serial filter. Finally it checks that certificate's
 * validity at the signing time and, when asked, the MST: value in its subject.
 */
package com.zalnelin.applet.infor.signature.signing;

import com.zalnelin.common.signature.SignatureException;

import java.security.*;
import java.security.cert.*;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Mở thiết bị Chứng thư số (USB token) bằng mã PIN và chọn khóa để ký
 */
public class InitSigning {
	private String activeCertSerialNumber;
	private String checkCertSerialNumber;
	private String pkcs11LibraryNameList;
	private String dateSinging;
	private String timezoneSinging;
	private String checkTin;
	private String tinValid;
	private String signatureAlgorithm;
	private PrivateKey privateKey;
	private Certificate[] certificateChain;

	public void setActiveCertSerialNumber(String activeCertSerialNumber) {
		this.activeCertSerialNumber = activeCertSerialNumber;
	}
	public void setCheckCertSerialNumber(String checkCertSerialNumber) {
		this.checkCertSerialNumber = checkCertSerialNumber;
	}
	public void setPkcs11LibraryNameList(String pkcs11LibraryNameList) {
		this.pkcs11LibraryNameList = pkcs11LibraryNameList;
	}
	public void setDateSinging(String dateSinging) {
		this.dateSinging = dateSinging;
	}
	public void setTimezoneSinging(String timezoneSinging) {
		this.timezoneSinging = timezoneSinging;
	}
	public void setCheckTin(String checkTin) {
		this.checkTin = checkTin;
	}
	public void setTinValid(String tinValid) {
		this.tinValid = tinValid;
	}
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	public PrivateKey getPrivateKey() {
		return privateKey;
	}
	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	/**
	 * Mở thiết bị qua thư viện PKCS#11 đầu tiên nạp được, chọn khóa và kiểm tra Chứng thư số
	 */
	public boolean initSign(String pin) throws Exception {
		// Entries are comma-separated and trimmed; a null list throws NullPointerException here.
		String[] libraries = pkcs11LibraryNameList.split(",");
		Provider provider = null;
		// Loops until a provider is configured. A ProviderException is swallowed except on the
		// last entry, so with "a,b" where both fail, the error from b propagates.
		for (int i = 0; provider == null; i++) {
			try {
				// SunPKCS11 names the configured provider "SunPKCS11-" plus the name given, so
				// every call yields "SunPKCS11-Token".
				provider = Security.getProvider("SunPKCS11").configure(
						"--name=Token\nlibrary=" + libraries[i].trim());
			} catch (ProviderException ex) {
				if (i == libraries.length - 1) {
					throw ex;
				}
			}
		}
		// để chữ ký XML tìm được provider của khóa
		Security.removeProvider(provider.getName());
		// Security.addProvider does nothing when a provider of that name is already installed, so
		// the removal above lets this fresh instance replace one left by an earlier call.
		Security.addProvider(provider);
		// để mã PIN luôn được kiểm tra
		((AuthProvider) provider).logout();
		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		// For a PKCS#11 store, load with a null stream logs in with the PIN; a wrong PIN makes
		// load throw.
		keyStore.load(null, pin.toCharArray());

		X509Certificate cert = null;
		for (String alias : Collections.list(keyStore.aliases())) {
			X509Certificate aliasCert = (X509Certificate) keyStore.getCertificate(alias);
			// Unless checkCertSerialNumber is exactly "true", any key entry matches. Otherwise the
			// serial is compared as lowercase hex without leading zeros, ignoring case: serial
			// 0x0A1B prints "a1b", so "0A1B" would not match.
			if (keyStore.isKeyEntry(alias) && (!"true".equals(checkCertSerialNumber) || aliasCert
					.getSerialNumber().toString(16).equalsIgnoreCase(activeCertSerialNumber))) {
				cert = aliasCert;
				// No key password is passed; access rests on the token login above.
				privateKey = (PrivateKey) keyStore.getKey(alias, null);
				certificateChain = keyStore.getCertificateChain(alias);
				break;
			}
		}
		if (cert == null) {
			throw new SignatureException("Không tìm thấy Chứng thư số phù hợp");
		}

		// thời gian ký không đọc được thì lấy thời gian hiện tại
		Date signingTime = new Date();
		try {
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			// An unknown zone ID silently becomes GMT, while a null zone or date throws and is
			// caught, leaving the current time.
			format.setTimeZone(TimeZone.getTimeZone(timezoneSinging));
			// The format is lenient by default, so out-of-range fields roll over, and parse reads
			// only a leading match and ignores trailing text.
			signingTime = format.parse(dateSinging);
		} catch (Exception ex) {
		}
		try {
			// Expired and not-yet-valid both subclass CertificateException, so both become the
			// same user message.
			cert.checkValidity(signingTime);
		} catch (CertificateException ex) {
			throw new SignatureException("Chứng thư số không có hiệu lực");
		}
		if ("true".equals(checkTin)
				&& !cert.getSubjectX500Principal().getName().contains("MST:" + tinValid)) {
			throw new SignatureException("Chứng thư số sai mã số thuế");
		}
		// The algorithm the issuer used to sign the certificate, such as SHA256withRSA; XMLSigner
		// uses SHA-1 only for exactly SHA1withRSA.
		signatureAlgorithm = cert.getSigAlgName();
		return true;
	}
}
