/*
 * An applet that signs a hash supplied by its host page and writes the result back into that page.
 * start() reads the base64 hash and PIN from page fields and the signing options from applet
 * parameters, then turns the signing time into sigTime. It hands those options to InitSigning,
 * which unlocks the key with the PIN, and passes the decoded hash, key, chain and signPath to
 * XMLSigner. On success the base64 signature goes to the 'signature' field, 'notSign' becomes
 * "true" and finishSignFrom is submitted. On any failure it shows a dialog, sets 'notSign' to
 * "false" and submits the first form.
 */
package com.zalnelin.applet.infor.signature.signing.online;

import com.zalnelin.applet.infor.signature.signing.InitSigning;
import com.zalnelin.common.signature.Base64Utils;
import com.zalnelin.common.signature.SignUtils;
import com.zalnelin.common.signature.SignatureException;
import com.zalnelin.common.signature.XMLSigner;

import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

/**
 * Hỗ trợ ký số chữ ký màn online
 */
public class SignOnline extends JApplet {
	private static final long serialVersionUID = 1L;
	protected static final String ERROR_DIALOG_TITLE = "Thông báo lỗi";
	protected static final String DIALOG_TITLE = "Nộp thuế điện tử";
	/**
	 * Holds the signing time passed to XMLSigner; both branches of the time parsing in start()
	 * overwrite it, and getSigTime returns "" before start() has run.
	 */
	private String sigTime = "";
	/**
	 * Xử lý ký số tờ khai hoặc chứng từ
	 */
	public void start() {
		// Reads the hash and PIN from the hosting page, so the fields 'hashValue' and 'pincode'
		// must exist before start() runs; a missing element makes eval return null and getMember
		// throws before any error handling.
		JSObject browserWindow = JSObject.getWindow(this);

		/* Lấy giá trị hash và mã PIN từ trang */
		JSObject hashObj = (JSObject) browserWindow
				.eval("document.getElementById('hashValue')");
		String hashValue = (String) hashObj.getMember("value");
		JSObject pinObj = (JSObject) browserWindow
				.eval("document.getElementById('pincode')");
		String pincode = (String) pinObj.getMember("value");

		/*
		 * Get Parameter: checkCertSerialNumber kiểm chứng, tinValid tin hợp lệ, signPath path cần ký
		 * pkcs11LibraryNameList danh sách thư viện PKCS#11
		 */
		String checkCertSerialNumber = getParameter("checkCertSerialNumber");
		// getParameter returns null for any parameter the applet tag lacks, and these nulls reach
		// the setters below unchanged.
		String activeCertSerialNumber = getParameter("certSerialNumber");
		String pkcs11LibraryNameList = getParameter("pkcs11LibraryNameList");
		String dateSinging = getParameter("dateSinging");
		String timezoneSinging = getParameter("timezoneSinging");
		String checkTin = getParameter("checkTin");
		String tinValid = getParameter("tinValid");
		String signPath = getParameter("signPath");

		try {
			// Reformats the page's signing time into the compact form the XML signer takes; the
			// current time stands in when it can't be read.
			Calendar calendarTime = SignUtils.convertStringToDate(dateSinging,
					"DD/MM/YYYY HH:MI:SS");
			sigTime = SignUtils.convertDateToString(calendarTime,
					"DDMMYYYYHH24MISS");
		} catch (Exception ex) {
			// The fallback takes the current time in the timezoneSinging zone, or in the JVM
			// default zone when that parameter is absent; TimeZone.getTimeZone gives GMT for an ID
			// it does not recognise.
			sigTime = SignUtils.convertDateToString(Calendar.getInstance(timezoneSinging == null
					? TimeZone.getDefault() : TimeZone.getTimeZone(timezoneSinging)), "DDMMYYYYHH24MISS");
		}
		

		InitSigning signer = new InitSigning();
		XMLSigner xmlSigner = new XMLSigner();


		signer.setActiveCertSerialNumber(activeCertSerialNumber);
		signer.setCheckCertSerialNumber(checkCertSerialNumber);
		signer.setPkcs11LibraryNameList(pkcs11LibraryNameList);
		signer.setDateSinging(dateSinging);
		signer.setTimezoneSinging(timezoneSinging);
		signer.setCheckTin(checkTin);
		signer.setTinValid(tinValid);
		// XMLSigner gets the reformatted sigTime, while InitSigning above gets the raw dateSinging
		// string from the page.
		xmlSigner.setDateSinging(sigTime);

		// initSign must succeed before the signing block reads the algorithm, private key and
		// chain from signer; each failure branch returns, so signing never runs with an unopened
		// key.
		try {
			signer.initSign(pincode);
		} catch (SignatureException ex) {
			// A SignatureException shows its own message, while any other exception shows a fixed
			// message about the PIN or a missing certificate device.
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, ex.getMessage(),
					ERROR_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
			// The failure report needs a 'notSign' element and at least one form on the page;
			// without them eval returns null and setMember throws from inside the catch.
			JSObject notSignObj = (JSObject) browserWindow
					.eval("document.getElementById('notSign')");
			notSignObj.setMember("value", "false");
			browserWindow.eval("document.forms[0].submit()");
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane
					.showMessageDialog(
							this,
							"Sai số PIN hoặc không tìm thấy thiết bị Chứng thư số",
							ERROR_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
			JSObject notSignObj = (JSObject) browserWindow
					.eval("document.getElementById('notSign')");
			notSignObj.setMember("value", "false");
			browserWindow.eval("document.forms[0].submit()");
			return;

		}

		try {

			JSObject id_ctuObj = (JSObject) browserWindow.eval("document.getElementById('id_ctu')");
			String id_ctu = (String) id_ctuObj.getMember("value");

			// hashValue arrives as base64 and only its decoded bytes are signed at signPath; the
			// returned signature bytes are base64-encoded again before being written to the page.
			byte[] fileData = Base64Utils.base64Decode(hashValue);
			String signature = Base64Utils.base64Encode(xmlSigner
					.signXMLFileXPath(signer.getSignatureAlgorithm(), fileData,
							signer.getPrivateKey(), signer.getCertificateChain(), signPath));

			JSObject signatureObj = (JSObject) browserWindow
					.eval("document.getElementById('signature')");

			signatureObj.setMember("value", signature);
			JSObject notSignObj = (JSObject) browserWindow
					.eval("document.getElementById('notSign')");

			// The success steps run in order: the signature is stored, the flag is set, and the
			// modal dialog blocks until it is dismissed. Only then is finishSignFrom submitted
			// through the page's $ function with dse_nextEventName set to 'ok'.
			notSignObj.setMember("value", "true");
			JOptionPane.showMessageDialog(this, "Ký điện tử thành công",
					DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);

			browserWindow
					.eval("document.finishSignFrom.dse_nextEventName.value='ok';$('#finishSignFrom').submit();");

		} catch (SignatureException ex) {
			// Signing failures are reported the same way as key-opening failures, with the
			// exception's own message for a SignatureException and a fixed message otherwise.
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, ex.getMessage(),
					ERROR_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
			JSObject notSignObj = (JSObject) browserWindow
					.eval("document.getElementById('notSign')");
			notSignObj.setMember("value", "false");
			browserWindow.eval("document.forms[0].submit()");
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this,
					"Không thể ký được tệp tờ khai hoặc chứng từ",
					ERROR_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
			JSObject notSignObj = (JSObject) browserWindow
					.eval("document.getElementById('notSign')");
			notSignObj.setMember("value", "false");
			browserWindow.eval("document.forms[0].submit()");
		}
	}
	/**
	 * Returns the value computed by the last call to start(), or whatever setSigTime stored after
	 * it.
	 */
	public String getSigTime() {
		return sigTime;
	}
	public void setSigTime(String sigTime) {
		this.sigTime = sigTime;
	}
}
