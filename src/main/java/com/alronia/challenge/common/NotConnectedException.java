/*
 * Message-only IOException subclass that callers can tell apart from other I/O failures only by
 * its type.
 */
package com.alronia.challenge.common;

import java.io.IOException;

public class NotConnectedException extends IOException {
	private static final long serialVersionUID = -2345768596034586712L;
	
	public NotConnectedException(String message) {
		super(message);
	}
}
