package com.alronia.challenge.common;

import java.io.IOException;

/**
 * IOException subtype that carries only a message, so callers can catch it by type.
 */
public class GeneralException extends IOException {
	private static final long serialVersionUID = -128576859403657832L;
	
	/**
	 * Construct a new exception
	 * @param message Error message describing the exception.
	 */
	public GeneralException(String message) {
		super(message);
	}
}
