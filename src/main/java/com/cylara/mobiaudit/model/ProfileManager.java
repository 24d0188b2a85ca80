/*
 * Keeps the app's profiles in memory as a list and an id map held in step, and persists the id map
 * as URL-encoded JSON in the private file profiles, encrypted when the app setting says so. load
 * reads the file once per process, falling back to importing a legacy multipleProfiles.txt with
 * new ids, and most mutators end in save, which notifies the registered ProfileListener.
 * Inserting, toggling and removing profiles also update InboxManager, removal deletes the
 * profile's files and databases on a background thread, and the chosen active profile id lives in
 * default shared preferences.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.dao.Profile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import blackbox.BlackBoxDb;

import database.CacheDb;
import database.GeoTrackingDb;
import database.StorageDb;

import io.StreamReader;

import msp.SyncItem;

import util.EncryptedStorage;
import util.ProfileFiles;
import util.Storage;
import util.UrlUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class ProfileManager {

    /**
     * JVM class initialization creates the instance once, on the first getInstance, even with
     * concurrent callers.
     */
    private static class InstanceHolder {
        private static final ProfileManager INSTANCE = new ProfileManager();
    }

    /**
     * List order is insertion order within a run; after load it follows the id map's iteration
     * order, so positions can differ between runs.
     */
    private ArrayList<Profile> profiles = new ArrayList<Profile>();
    public final static String baseDir = App.getBaseDir();
    private HashMap<String, Profile> profilesById = new HashMap<String, Profile>();
    private boolean migrated = false;
    boolean loaded = false;
    // Set when the profiles file exists but could not be read; save then leaves it as it is.
    private boolean loadFailed = false;
    private String activeProfileId = null;

    private ProfileManager() {
        //Prevent from the reflection api.
        if (InstanceHolder.INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    public static ProfileManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private String getActiveProfileId() {
        // The id is read from preferences once and cached; setActiveProfile updates both, and null
        // means none was ever chosen.
        if (this.activeProfileId != null) {
            return activeProfileId;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        activeProfileId = settings.getString("PREF_KEY_VNEXT_ACTIVE_PROFILE", null);
        return activeProfileId;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onProfilesChanged();
        }
    }

    public static interface ProfileListener {
        public void onProfilesChanged();
    }

    ProfileListener listener;

    /**
     * syncProfiles matches profiles to sync items by URL.
     */
    private ArrayList<String> getProfileUrls(ArrayList<Profile> profiles) {
        ArrayList<String> result = new ArrayList<String>();
        for (Profile profile : profiles) {
            result.add(profile.getUrl());
        }
        return result;
    }

    /**
     * Changes the profile in memory only; it reaches the file when something later calls save. An
     * unknown id throws.
     */
    public void setVelocityUuid(String profileId, String velocityUuid) {
        Profile profile = this.profilesById.get(profileId);
        profile.setVelocityUserUuid(velocityUuid);
    }

    public void addDemoProfile() {
        // Each profile's current active state is stashed in wasActive and all are deactivated, so
        // removeTourProfiles can restore them.
        ArrayList<Profile> profileList = getProfileList();
        Profile mProfile;
        for (int i = 0; i < profileList.size(); i++) {
            mProfile = profileList.get(i);
            mProfile.setWasActive(mProfile.getActive());
            if (mProfile.getActive()) {
                mProfile.setActive(false);
            }
        }
        Profile profile = new Profile("demouser", "DEMO_PASSWORD_PLACEHOLDER", "https://demo.example");
        profile.setIsTour(true);
        profile.setId(UUID.randomUUID().toString());
        // Added directly rather than through insertProfile, so no Inbox is created for the tour
        // profile.
        this.profiles.add(profile);
        this.profilesById.put(profile.getId(), profile);
        this.save();
    }

    public synchronized boolean syncProfiles(List<SyncItem> items) {

        // MAJ start
        Profile majProfile = getLoggedInMajProfile();
        ArrayList<Profile> activeProfiles = getActiveProfiles();
        ArrayList<Profile> newProfiles = new ArrayList<>();
        List<String> urls = SyncItem.getUrls(items);
        boolean hasChanges = false;

        // Only active profiles take part. Example: active non-MAJ profiles at URLs A and B with
        // items for A and C remove B, keep A, create a profile for C and return true.
        for (Profile profile : activeProfiles) {
            if (profile.isMAJ()) {
                //skip
            } else {
                if (!urls.contains(profile.getUrl())) {
                    removeProfile(profile.getId());
                    hasChanges = true;
                } else {
                    newProfiles.add(profile);
                }
            }

        }

        ArrayList<String> existingProfileUrls = getProfileUrls(newProfiles);

        for (SyncItem item : items) {
            if (!existingProfileUrls.contains(item.getUrl())) {
                // New profiles reuse the logged-in MAJ profile's username and password, so one
                // must exist whenever an item's URL is new.
                Profile newProfile = new Profile(majProfile.getUsername(), majProfile.getPassword(), item.getUrl());
                newProfile.setMspName(item.getMspName());
                newProfile.setMspEmail(item.getMspEmail());
                newProfile.setMspPhone(item.getMspPhone());
                newProfile.setMspId(item.getMspId());
                newProfile.setId(UUID.randomUUID().toString());
                insertProfile(newProfile);
                hasChanges = true;
            }
        }
        return hasChanges;
        // MAJ end
    }

    public Profile toggleActive(final String profileId) {
        Profile profile = this.profilesById.get(profileId);
        profile.setActive(!profile.getActive());
        // The registration id is cleared on every toggle, in either direction.
        profile.setGCMRegistrationId(null);
        save();
        InboxManager inboxManager = InboxManager.getInstance();
        // Activation reloads the inbox asynchronously, which needs InboxManager to have an
        // attached activity; deactivation drops the inbox and saves the inbox model.
        if (profile.getActive()) {
            inboxManager.refreshInbox(profile);
        } else {
            inboxManager.removeInbox(profile);
        }
        return profile;
    }

    public void setIdentityAlias(String alias) {
        Profile majProfile = this.getLoggedInMajProfile();
        if (majProfile == null || alias == null || alias.equals(majProfile.getIdentityAlias())) {
            return;
        }
        majProfile.setIdentityAlias(alias);
        this.replaceProfile(majProfile.getId(), majProfile);
    }

    public void replaceProfile(String profileId, Profile profile) {
        //keeping original indexes
        int index = this.profiles.indexOf(this.profilesById.get(profileId));
        Profile oldProfile = getProfile(profileId);
        if (oldProfile != null) {
            // These two values are carried over from the stored profile, so callers that build a
            // fresh Profile keep them.
            profile.setEncrytedFileFormatV2(oldProfile.isEncrytedFileFormatV2());
            profile.setStorageDBPassword(oldProfile.getStorageDBPassword());
        }

        this.profiles.set(index, profile);
        this.profilesById.put(profileId, profile);
        save();
    }

    public void updateCredentials(String profileId, String username, String password, String profileUrl) {
        Profile oldProfile = getProfile(profileId);
        // The new Profile keeps the id, active flag and both database passwords; other fields come
        // from the constructor, apart from what replaceProfile copies.
        Profile profile = new Profile(username, password, profileUrl, oldProfile.getActive());
        profile.setId(profileId);
        profile.setStorageDBPassword(oldProfile.getStorageDBPassword());
        profile.setGeoTrackingDBPassword(oldProfile.getGeoTrackingDBPassword());
        replaceProfile(profileId, profile);
    }

    public void logOut() {
        // Requires a logged-in MAJ profile; the same object is marked logged out, loses its
        // cookies and is written back in place.
        Profile profile = this.getLoggedInMajProfile();
        profile.setMAJLogedOut(true);
        profile.setCookieStore(null);
        replaceProfile(profile.getId(), profile);
        save();
    }

    public void logIn(String password) {
        Profile mProfile = this.getLoggedOutMajProfile();
        mProfile.setMAJLogedOut(false);
        mProfile.setCookieStore(null);
        mProfile.setPassword(password);
        replaceProfile(mProfile.getId(), mProfile);
        ArrayList<Profile> majProfiles = this.getProfileList();
        // Every profile, MAJ or not and active or not, gets the new password and empty cookies;
        // each replaceProfile saves, so with n profiles the file is written n + 2 times.
        for (Profile profile : majProfiles) {
            profile.setCookieStore(null);
            profile.setPassword(password);
            replaceProfile(profile.getId(), profile);
        }
        save();
    }

    public String addProfile(String username, String password, String profileUrl) {
        Profile profile = new Profile(username, password, profileUrl);
        String id = UUID.randomUUID().toString();
        profile.setId(id);
        ProfileManager.getInstance().insertProfile(profile);
        return id;
    }

    public void insertProfile(Profile profile) {
        this.profiles.add(profile);
        this.profilesById.put(profile.getId(), profile);
        this.save();
        // The profile is saved before an empty Inbox is added for it.
        InboxManager.getInstance().addInbox(profile);
    }

    public int getCount() {
        return this.profiles.size();
    }

    public void removeAll() {
        // Inactive profiles are kept.
        ArrayList<Profile> activeProfiles = getActiveProfiles();
        for (Iterator<Profile> iterator = activeProfiles.iterator(); iterator.hasNext();) {
            Profile profile = iterator.next();
            removeProfile(profile.getId());
        }
    }

    public void removeProfile(final String profileId) {
        Profile profile = this.profilesById.get(profileId);
        // Memory, the profiles file and the inbox are updated first; on-disk data is deleted later
        // on a separate thread, so the method returns before the files are gone.
        this.profiles.remove(profile);
        this.profilesById.remove(profile.getId());
        this.save();
        InboxManager.getInstance().removeInbox(profile);
        new Thread(new Runnable() {

            @Override
            public void run() {
                Storage.delete(App.getBaseDir() + profileId + "data.txt");
                Storage.deleteDirectory(App.getBaseDir() + profileId);
                ProfileFiles.delete(profileId);
                // Database deletions are grouped apart from the black-box one so a failure in the
                // first group still lets BlackBoxDb.delete run.
                try {
                    GeoTrackingDb.delete(profileId);
                    StorageDb.delete(profileId);
                    CacheDb.delete(profileId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BlackBoxDb.delete(profileId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public ArrayList<Profile> getActiveProfiles() {
        ArrayList<Profile> result = new ArrayList<Profile>();
        Profile profile;
        for (int i = 0; i < profiles.size(); i++) {
            profile = profiles.get(i);
            if (profile.getActive()) {
                result.add(profile);
            }
        }
        return result;
    }

    /**
     * Returns the first active MAJ profile that is logged out, or null; getLoggedInMajProfile is
     * the mirror check.
     */
    public Profile getLoggedOutMajProfile() {
        ArrayList<Profile> activeProfiles = this.getActiveProfiles();
        for (Iterator<Profile> iterator = activeProfiles.iterator(); iterator.hasNext();) {
            Profile profile = iterator.next();
            if (profile.isMAJ()) {
                if (profile.isMAJLogedOut()) {
                    return profile;
                }
            }
        }
        return null;
    }

    public Profile getLoggedInMajProfile() {
        ArrayList<Profile> activeProfiles = this.getActiveProfiles();
        for (Iterator<Profile> iterator = activeProfiles.iterator(); iterator.hasNext();) {
            Profile profile = iterator.next();
            if (profile.isMAJ()) {
                if (!profile.isMAJLogedOut()) {
                    return profile;
                }
            }
        }
        return null;
    }

    public Profile getProfile(String profileId) {
        return profilesById.get(profileId);
    }

    public Profile getProfileAt(int i) {
        return profiles.get(i);
    }

    /**
     * Returns the live list, so callers that change it change the manager's state without a save.
     */
    public ArrayList<Profile> getProfileList() {
        return profiles;
    }

    public Profile getActiveProfile() {
        return getProfile(this.getActiveProfileId());
    }

    public void load() {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so a failed load is never retried in this process.
        loaded = true;
        InputStream is;
        try {
            is = App.getContext().openFileInput("profiles");
            if (App.getSettings().isEncrypted()) {
                is = EncryptedStorage.decryptStream(is);
            }

            // The stored text is URL-encoded JSON; it is decoded before Gson turns it into the id
            // map, and the list is rebuilt from that map.
            String encoded = UrlUtils.bytesToString(StreamReader.readAllBytes(is));

            Gson json = new Gson();
            Type t = new TypeToken<HashMap<String, Profile>>() {
            }.getType();
            this.profilesById = new HashMap<String, Profile>();
            this.profiles = new ArrayList<Profile>();

            this.profilesById = json.fromJson(UrlUtils.decode(encoded), t);
            for (String id : profilesById.keySet()) {
                profiles.add(profilesById.get(id));
            }
            Profile profile;
            // Because of the break, at most one profile flagged by the demo check is removed, and
            // the removal is not saved here.
            for (int i = 0; i < profiles.size(); i++) {
                profile = profiles.get(i);
                if (profile.isMobalyticsDemo()) {
                    this.profiles.remove(profile);
                    this.profilesById.remove(profile.getId());
                    break;
                }
            }

        } catch (FileNotFoundException e) {
            try {
                String inJson = Storage.readText(ProfileManager.baseDir + "multipleProfiles.txt");
                // A missing, empty or {} legacy file leaves both collections empty and migrated
                // false.
                if (inJson == null || inJson.length() == 0 || inJson.equals("{}")) {
                    return;
                }
                String decoded = UrlUtils.decode(inJson);
                Gson json = new Gson();
                Type t = new TypeToken<HashMap<String, Profile>>() {
                }.getType();
                this.profilesById = new HashMap<String, Profile>();
                this.profiles = new ArrayList<Profile>();
                HashMap<String, Profile> imported = json.fromJson(decoded, t);
                for (String id : imported.keySet()) {
                    Profile profile = imported.get(id);
                    // Legacy keys are discarded and each imported profile gets a random id; the
                    // result is saved to the new file at once.
                    profile.setId(UUID.randomUUID().toString());
                    profiles.add(profile);
                    profilesById.put(profile.getId(), profile);
                }
                this.save();
                migrated = true;
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable file leaves the collections as they were and switches save into its
            // no-write mode.
            loadFailed = true;
        }

        AppLogger.logEvent("APP START", "Application Launched");

    }

    public boolean isMigrated() {
        return migrated;
    }

    public void removeTourProfiles() {
        ArrayList<Profile> profiles = this.getProfileList();
        Profile profile;
        for (int i = 0; i < profiles.size(); i++) {
            profile = profiles.get(i);
            if (profile.getIsTour()) {
                this.profiles.remove(profile);
                this.profilesById.remove(profile.getId());
                // Stepping back after a removal keeps the next profile from being skipped: with
                // [tour, A], removing index 0 shifts A there and i returns to 0.
                i--;
            } else {
                // Non-tour profiles get back the active state addDemoProfile stashed.
                profile.setActive(profile.getWasActive());
            }
        }
        this.save();
    }

    /**
     * Serializes profilesById, URL-encodes it and rewrites the whole file. IOException is rethrown
     * unchecked. The listener is notified only after a successful write, or when a file that load
     * could not read is left as it is: changes then stay in memory for this run.
     */
    public synchronized void save() {
        if (loadFailed) {
            notifyListener();
            return;
        }
        Gson json = new Gson();
        String encoded = UrlUtils.encode(json.toJson(profilesById));

        OutputStream os = null;
        OutputStream fileStream = null;
        try {
            os = App.getContext().openFileOutput("profiles", Context.MODE_PRIVATE);

            if (App.getSettings().isEncrypted()) {
                // The raw file stream is kept so it can be closed after the encrypting wrapper.
                fileStream = os;
                os = EncryptedStorage.encryptStream(os);
            }

            os.write(encoded.getBytes());
            os.close();
            if (fileStream != null) {
                fileStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        notifyListener();
    }

    public void setFirstSync(boolean firstSync) {
        Profile profile;
        for (int i = 0; i < profiles.size(); i++) {
            profile = profiles.get(i);
            // Sets the flag in memory on every profile without saving.
            profile.isFirstSync = firstSync;
        }
    }

    public void setOAuthFor(final String profileId, boolean oauth) {
        Profile profile = this.profilesById.get(profileId);
        // Not saved here; it reaches the file only with a later save.
        profile.setOAuth(oauth);
    }

    public void setListener(ProfileListener newListener) {
        this.listener = newListener;
    }

    public void setActiveProfile(String profileId) {
        if (getProfile(profileId) == null) {
            throw new RuntimeException("No such profile!");
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // commit writes the preference synchronously before the cached id is updated.
        settings.edit().putString("PREF_KEY_VNEXT_ACTIVE_PROFILE", profileId).commit();
        activeProfileId = profileId;
    }
}
