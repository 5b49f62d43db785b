/*
 * Runs the SignOnline applet end to end through host.Page. Each test loads stubs/page.properties,
 * overrides one property, opens the page on the Swing thread and checks the dialog messages, field
 * values and which form was submitted. A class-wide timer confirms each dialog and records its
 * message for those checks. The success test also validates the returned XML signature with the
 * public key from signer.p12.
 */
package com.zalnelin.applet.infor.signature.signing.online;

import static org.junit.Assert.*;

import com.zalnelin.common.signature.KeyStoreBean;

import host.Page;

import java.awt.Window;
import java.io.*;
import java.time.*;
import java.util.*;

import javax.swing.*;
import javax.swing.Timer;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.*;
import org.w3c.dom.Node;

public class SignOnlineTest {
	/**
	 * A Vector, since the timer adds from the event thread while test threads read and clear it.
	 */
	private static final List<Object> messages = new Vector<>();

	@BeforeClass
	public static void clickOkInEachDialog() {
		// Fires every 100 ms on the event thread for the rest of the run. It assumes each showing
		// JDialog holds a JOptionPane as its first component, as any other dialog would throw
		// ClassCastException.
		new Timer(100, event -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog) {
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					messages.add(pane.getMessage());
					// Setting the value closes the option pane's dialog as if OK were clicked.
					pane.setValue(JOptionPane.OK_OPTION);
				}
			}
		}).start();
	}

	private static Page open(String name, String value) throws Exception {
		Properties properties = new Properties();
		properties.load(new FileInputStream("stubs/page.properties"));
		properties.setProperty(name, value);
		// Cleared first so the list holds only this page's dialogs.
		messages.clear();
		Page[] page = { null };
		// Blocks until init and start finish; modal dialogs opened there still get answered,
		// because the timer fires inside their event loop. The one-slot array lets the lambda hand
		// back its result.
		SwingUtilities.invokeAndWait(() -> page[0] = Page.open(properties));
		return page[0];
	}

	@Test
	public void signsWithTheFirstLibraryThatLoads() throws Exception {
		// The first path is expected not to load, so signing must go through the SoftHSM library.
		Page page = open("pkcs11LibraryNameList", "/usr/lib/none.so,/usr/lib/softhsm/libsofthsm2.so");
		assertEquals("[Ký điện tử thành công]", messages.toString());
		assertEquals("true", page.value("notSign"));
		assertEquals("finishSignFrom ok", page.submitted);
		// The time is compact digits, day first, so characters 8 to 10 are the hour.
		assertEquals("12122026143000", page.applet.getSigTime());
		// An empty dateSinging should fall back to the current time in Asia/Ho_Chi_Minh; only the
		// hour is compared.
		assertEquals(String.format("%tH", ZonedDateTime.now(ZoneId.of("Asia/Ho_Chi_Minh"))),
				open("dateSinging", "").applet.getSigTime().substring(8, 10));

		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);
		// The signature field holds Base64 XML whose CKyDTu element has the Signature as its first
		// child.
		Node signature = builderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64
				.getDecoder().decode(page.value("signature")))).getElementsByTagName("CKyDTu").item(0)
				.getFirstChild();
		// Validates against the first certificate of the test key store, so a signature made with
		// any other key fails.
		DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(KeyStoreBean
				.getKeyStore("/signer.p12", "12345678").getCertChain()[0].getPublicKey()), signature);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
	}

	@Test
	public void refusalsShowTheirMessageAndSubmitTheFirstForm() throws Exception {
		// Each row: the property to override, its value, and the single dialog message expected.
		String[][] refusals = {
				{ "tinValid", "0109999999", "Chứng thư số sai mã số thuế" },
				{ "certSerialNumber", "C8BC80BE08BDC19E", "Không tìm thấy Chứng thư số phù hợp" },
				// a second too early
				{ "dateSinging", "01/01/2026 06:59:59", "Chứng thư số không có hiệu lực" },
				{ "signPath", "/HSoThueDTu/CKy", "Không tìm thấy vị trí ký /HSoThueDTu/CKy" },
				// after the right PIN
				{ "pincode", "000000", "Sai số PIN hoặc không tìm thấy thiết bị Chứng thư số" } };
		// Every refusal must leave notSign "false", submit forms[0] and leave the signature empty.
		for (String[] refusal : refusals) {
			Page page = open(refusal[0], refusal[1]);
			assertEquals("[" + refusal[2] + "]", messages.toString());
			assertEquals("false", page.value("notSign"));
			assertEquals("forms[0]", page.submitted);
			assertEquals("", page.value("signature"));
		}
	}
}
