/*
 * Signs XML bytes with an enveloped signature appended under the node an XPath selects, and
 * returns the reserialised document. SignedInfo holds two references, both with the same digest:
 * the whole document, with the signature itself removed by the enveloped transform, and a
 * SignatureProperty holding a SigningTime element inside an Object in the signature.
 * setDateSinging must be called first, since that text is what gets signed as the time. The
 * algorithm string picks SHA-1 or SHA-256.
 */
package com.zalnelin.common.signature;

import static java.util.Collections.singletonList;

import java.io.*;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.*;
import javax.xml.crypto.dsig.spec.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.*;

import org.w3c.dom.*;

/**
 * Ký số tệp XML bằng chữ ký XML dạng enveloped
 */
public class XMLSigner {
	private String dateSinging;

	public void setDateSinging(String dateSinging) {
		this.dateSinging = dateSinging;
	}

	/**
	 * Ký cả tài liệu và thời gian ký, đặt chữ ký vào phần tử mà xpath chọn
	 */
	public byte[] signXMLFileXPath(String signatureAlgorithm, byte[] xml, PrivateKey privateKey,
			Certificate[] certificateChain, String xpath) throws Exception {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// The XML signature DOM API expects a namespace-aware tree.
		builderFactory.setNamespaceAware(true);
		Document document = builderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		// Returns the first matching node in document order, or null when nothing matches.
		Node signNode = (Node) XPathFactory.newInstance().newXPath()
				.evaluate(xpath, document, XPathConstants.NODE);
		if (signNode == null) {
			throw new SignatureException("Không tìm thấy vị trí ký " + xpath);
		}
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// Exact, case-sensitive match: anything else, for example "sha1WithRSA" or
		// "SHA256withRSA", yields SHA-256 digests with RSA-SHA256.
		boolean sha1 = "SHA1withRSA".equals(signatureAlgorithm);
		DigestMethod digest = factory.newDigestMethod(sha1 ? DigestMethod.SHA1 : DigestMethod.SHA256, null);
		Transform enveloped = factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
		// URI "" covers the whole document. "#SigningTime" resolves to the SignatureProperty whose
		// Id is SigningTime, built below, and takes no transforms.
		SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), factory.newSignatureMethod(
				sha1 ? SignatureMethod.RSA_SHA1 : SignatureMethod.RSA_SHA256, null), Arrays.asList(factory
				.newReference("", digest, singletonList(enveloped), null, null), factory.newReference(
				"#SigningTime", digest)));

		Element signingTime = document.createElementNS(null, "SigningTime");
		signingTime.setTextContent(dateSinging);
		// The property's target "#Signature" matches the Id given to the signature itself on sign.
		XMLObject object = factory.newXMLObject(singletonList(factory.newSignatureProperties(singletonList(
				factory.newSignatureProperty(singletonList(new DOMStructure(signingTime)), "#Signature",
				"SigningTime")), null)), null, null, null);
		KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
		// Every certificate of the chain goes into one X509Data, in chain order.
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(singletonList(keyInfoFactory.newX509Data(Arrays
				.asList(certificateChain))));

		// With this constructor the Signature element is appended as the last child of signNode.
		DOMSignContext signContext = new DOMSignContext(privateKey, signNode);
		// Signature elements are written with the ds: prefix.
		signContext.setDefaultNamespacePrefix("ds");
		factory.newXMLSignature(signedInfo, keyInfo, singletonList(object), "Signature", null).sign(signContext);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The default identity transformer serialises the signed DOM as UTF-8 with an XML
		// declaration.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
				new StreamResult(out));
		return out.toByteArray();
	}
}
