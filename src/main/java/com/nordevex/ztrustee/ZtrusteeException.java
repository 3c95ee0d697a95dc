package com.nordevex.ztrustee;

/**
 * This class encapsulates all Exceptions that can be thrown during ZTFS
 * Trustee execution.
 */
public class ZtrusteeException extends Exception {
	
	/**
	 * Required for serializable classes. 
	 */
	private static final long serialVersionUID = 7209400806778246772L;

	/**
	 * Parse an existing Exception into the ZtrusteeException.
	 * @param e Throw the existing Exception.
	 */
	public ZtrusteeException(final Throwable e) {
		// Reuses the cause's message, which may be null.
		super(e.getMessage(), e);
	}
	
	/**
	 * Extend the message of an Exception.
	 * @param message The new message. This is prepended to the old message.
	 * @param e The found exception.
	 */
	public ZtrusteeException(final String message, final Throwable e) {
		// The cause's message follows on a new line, e.g. "Failed to read keyring file(s):\n" plus
		// the cause's text.
		super(message + ":\n" + e.getMessage(), e);
	}
	
	/**
	 * The common case of throwing an informative message.
	 * @param message The message.
	 */
	public ZtrusteeException(final String message) {
		super(message);
	}
	
}
