/*
 * Deletes a profile's folder, named by its id directly under the root dir, together with
 * everything in it.
 */
package util;

/**
 * The folder of a profile's own files under the root dir.
 */
public class ProfileFiles {

	public static void delete(String profileId) {
		Storage.deleteDirectory(Storage.getRootDir() + "/" + profileId);
	}
}
