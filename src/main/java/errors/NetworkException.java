/*
 * Checked exception with only a message, thrown by SurveyApi when no reply came.
 */
package errors;

/**
 * No reply came from the server.
 */
public class NetworkException extends Exception {

	public NetworkException(String message) {
		super(message);
	}
}
