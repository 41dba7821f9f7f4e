/*
 * IOException subclass with no added state, built with or without a message.
 */
package unnamed;

import java.io.IOException;

public class ServerException extends IOException {

	private static final long serialVersionUID = -8229742633848759378L;

	public ServerException() {
	}

	public ServerException(final String message) {
		super(message);
	}

}
