/*
 * IOException subclass with no added state, built with or without a message.
 */
package unnamed;

import java.io.IOException;

public class NetworkException extends IOException {

	private static final long serialVersionUID = 1L;

	public NetworkException() {
	}

	public NetworkException(final String message) {
		super(message);
	}

}
