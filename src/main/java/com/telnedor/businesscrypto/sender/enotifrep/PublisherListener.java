package com.telnedor.businesscrypto.sender.enotifrep;

import java.util.List;

/**
 * Hands messages to the repositories and learns when one of them cannot be reached.
 */
public interface PublisherListener {

	/**
	 * A repository could not be reached and has stopped.
	 */
	void repositoryNotAvailable();

	/**
	 * Whether some repository is still available.
	 */
	boolean canPublish();

	/**
	 * The synchronized queue of messages to publish, each an Object[] {File for the status,
	 * MimeMessage}.
	 */
	List getMessagesToPublish();
}
