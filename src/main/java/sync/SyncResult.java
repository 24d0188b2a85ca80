/*
 * Holds one profile's sync outcome; SyncManager makes it with a null error when the inbox file was
 * written.
 */
package sync;

/**
 * The outcome of syncing one profile; the error is null on success.
 */
public class SyncResult {
	private final Throwable error;

	public SyncResult(Throwable error) {
		this.error = error;
	}

	public Throwable getError() {
		return error;
	}
}
