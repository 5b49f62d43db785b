/*
 * Shared string constants: a dialog title and a hash-type label.
 */
package com.zalnelin.common.signature;

public class SignatureConstant {
	public static  final String DIALOG_TITLE = "NTDT";
	public static  final String TYPE_SHA = "SHA1-SHA256";
}
