package com.lanvebex.lifecycle.services.attachToFolder;

import java.util.Optional;

/**
 * Carries a technical message and, separately, a localized error text.
 */
public class AttachToFolderException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The localized message of the cause; may be null.
	 */
	private final String localizedError;

	public AttachToFolderException(String message, String localizedError, Throwable cause) {
		super(message, cause);
		this.localizedError = localizedError;
	}

	/**
	 * @return the error to show to the user, when there is one
	 */
	public Optional<String> getLocalizedError() {
		return Optional.ofNullable(localizedError);
	}
}
