/*
 * Carries a numeric error code with the message, so toJSONString can turn the exception into an
 * error response built by DelfinoSC from that code and message.
 */
package com.bradezo.delfino.html5;

public class DelfinoSCException extends Exception {
	private static final long serialVersionUID = 6093722167396145851L;

	private int code;

	public DelfinoSCException(int code) {
		this(code, getDefaultMessage(code));
	}

	public DelfinoSCException(int code, String message) {
		super(message);
		this.code = code;
	}

	public DelfinoSCException(int code, Throwable cause) {
		super(cause.getMessage(), cause);
		this.code = code;
	}

	/**
	 * Codes not listed here, such as 2, fall back to the generic "error" text.
	 */
	private static String getDefaultMessage(int code) {
		switch (code) {
		case 1:
			return "processing failed";
		case 3:
			return "missing argument";
		case 4:
			return "invalid cmd";
		case 11:
			return "not inited";
		case 12:
			return "mismatch sid";
		default:
			return "error";
		}
	}

	public String toJSONString() {
		return DelfinoSC.toErrorResponse(code, getMessage());
	}
}
