/*
 * Message-only IOException subclass that callers can tell apart from other I/O failures only by
 * its type.
 */
package com.alronia.challenge.common;

import java.io.IOException;

public class UnauthorisedException extends IOException {
	private static final long serialVersionUID = -1234958574638495967L;
	
	public UnauthorisedException(String message) {
		super(message);
	}
}
