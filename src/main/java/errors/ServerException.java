/*
 * Checked exception; status 500 gives the message "HTTP 500".
 */
package errors;

/**
 * The server answered with an HTTP error status.
 */
public class ServerException extends Exception {

	public ServerException(int status) {
		super("HTTP " + status);
	}
}
