package com.telnedor.businesscrypto.sender;

/**
 * The e-notification service answered with an error; the message is its description.
 */
public class EnotifException extends Exception {

	public EnotifException(String message) {
		super(message);
	}
}
