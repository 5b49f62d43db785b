package com.zalnelin.common.signature;

/**
 * Lỗi khi ký số, kèm thông báo cho người dùng
 */
public class SignatureException extends Exception {
	/**
	 * Tests compare this text exactly as shown in the dialog, so keep the wording stable.
	 */
	public SignatureException(String message) {
		super(message);
	}
}
