/*
 * Appends per-profile log lines to a text file or, when blackBoxMode is on, inserts them as rows
 * through a content provider instead. Each file line is a UTC timestamp, the job key, the type and
 * the process id plus message, tab-separated, written through EncryptedStorage or plain Storage
 * depending on the app's encryption setting. A shared lock serialises file writes, deletes and
 * reads, and readers return null when the file does not exist.
 */
package com.cylara.mobiaudit.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.cylara.mobiaudit.App;

import util.EncryptedStorage;
import util.Storage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppLogger extends FileStorage {
    /**
     * One shared formatter; SimpleDateFormat keeps state while formatting, and it is only used
     * inside the synchronized writeLog.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);

    private static final Object lock = new Object();

    public static boolean blackBoxMode = false;

    public static synchronized void log(String profileId, String jobKey, String type, String message) {
        writeLog(profileId, jobKey, type, message, false);
    }

    public static synchronized void writeLog(String profileId, String jobKey, String type, String message, boolean blackbox) {
        // Add date to beginning of message
        if(blackBoxMode && blackbox){
            // A blackbox-flagged entry is dropped in black-box mode; outside black-box mode the
            // flag has no effect.
            return;
        }

        if (blackBoxMode){
            insertToBlackBox(profileId, jobKey, type, message);
        }
        else {

        try {
            StringBuilder sb = new StringBuilder();
            // The zone is set on each call so timestamps are UTC whatever the device zone is.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            sb.append(dateFormat.format(new Date()));
            sb.append("\t");
            sb.append(jobKey);
            sb.append("\t");
            sb.append(type);
            sb.append("\t");
            sb.append(android.os.Process.myPid() + " " + message);
            sb.append("\n");

            synchronized (lock) {
                String path = logPath(profileId);
                if (App.getSettings().isEncrypted()) {
                    EncryptedStorage.writeEncrypted(path, sb.toString());
                } else {
                    Storage.writeText(path, sb.toString(), true);
                }
            }
        } catch(Exception e) {
            // Any exception while formatting or writing is printed and the line is lost; callers
            // never see it.
            e.printStackTrace();
        }
        }
    }

    /**
     * Unlike a file line, the row holds no timestamp or process id.
     */
    private static void insertToBlackBox(String profileId, String jobKey, String type, String message) {
        Context context = App.getContext();
        ContentValues values = new ContentValues();
        values.put("KEY_PROFILE_ID", profileId);
        values.put("KEY_SURVEY_ID", jobKey);
        values.put("KEY_TYPE", type);
        values.put("KEY_MESSAGE", message);
        context.getContentResolver().insert(Uri.parse("content://com.gigspot.blackBox/appent"), values);
    }

    public static void clearLog(String profileId) {
        synchronized (lock) {
            Storage.delete(logPath(profileId));
        }
    }

    public static void clearBackupLog(String profileId) {
        synchronized (lock) {
            Storage.delete(backupLogPath(profileId));
        }
    }

    private static String logPath(String profileId) {
        // The profile id becomes a subdirectory name under App.getBaseDir(), so id p1 gives base
        // plus p1/bbb.txt, with the backup log beside it as bb.txt.
        return App.getBaseDir() + profileId + "/bbb.txt";
    }

    private static String backupLogPath(String profileId) {
        return App.getBaseDir() + profileId + "/bb.txt";
    }

    public static void logEvent(String event, String message) {
    }

    public static String readLog(String profileId) {
        String path = logPath(profileId);
        // A log that was never written or was cleared yields null rather than an empty string.
        if (!Storage.exists(path)) {
            return null;
        }
        synchronized (lock) {
            if(App.getSettings().isEncrypted()) {
                return EncryptedStorage.readEncryptedLog(path);
            } else {
                return readFile(path);
            }
        }
    }

    public static String readBackupLog(String profileId) {
        String path = backupLogPath(profileId);
        if (!Storage.exists(path)) {
            return null;
        }
        synchronized (lock) {
            if(App.getSettings().isEncrypted()) {
                return EncryptedStorage.readEncryptedBackupLog(path);
            } else {
                return readFile(path);
            }
        }
    }
}
