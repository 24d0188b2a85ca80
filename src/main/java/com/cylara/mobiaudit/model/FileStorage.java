/*
 * Reads and writes each profile's inbox text through Storage, with file names built from the
 * profile id under App.getBaseDir.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.App;

import java.io.File;

import util.Storage;

/**
 * The inbox files: one per profile in the base dir, written to a ".tmp" file that then replaces
 * the main one, so a broken write leaves one readable file.
 */
public class FileStorage {

    private static String inboxPath(String profileId) {
        // No separator is added, so the base dir must end with one; id "p1" gives the base dir
        // followed by "p1data.txt".
        return App.getBaseDir() + profileId + "data.txt";
    }

    public static String readInboxFile(String profileId) {
        return readFile(inboxPath(profileId));
    }

    public static String readTmpInboxFile(String profileId) {
        return readFile(inboxPath(profileId) + ".tmp");
    }

    /**
     * Synchronized so that two writers never interleave on the one shared ".tmp" file.
     */
    public static synchronized void writeInboxFile(String profileId, String json) {
        String path = inboxPath(profileId);
        Storage.writeText(path + ".tmp", json, false);
        new File(path + ".tmp").renameTo(new File(path));
    }

    /**
     * Null when the file does not exist.
     */
    public static String readFile(String path) {
        return Storage.readText(path);
    }
}
