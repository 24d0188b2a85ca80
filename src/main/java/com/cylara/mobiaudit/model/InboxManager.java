/*
 * Holds each active profile's Inbox and its geolocation lists in memory, keyed by profile id,
 * loaded from the per-profile inbox file through FileStorage. attach starts a one-time background
 * load that reports back to the attached MainActivity; loadOnce does the same load synchronously,
 * and the shared synced flag lets only the first of the two load. Loading restores each survey's
 * profile reference and migrates resources, and saveInbox writes one profile's inbox and
 * geolocations back as JSON. The maps are plain HashMaps filled on a pool thread during async
 * loads and read elsewhere without locking.
 */
package com.cylara.mobiaudit.model;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.cylara.mobiaudit.MainActivity;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import json.DateAdapter;

import sync.SyncManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class InboxManager {

    /**
     * reset drops the singleton so the next getInstance starts with empty maps and synced false.
     */
    private static InboxManager instance = null;
    MainActivity listener;
    public HashMap<String, Inbox> inboxes = new HashMap<>();
    public HashMap<String, HashMap<String, ArrayList<GeoLocation>>> geoLocations = new HashMap<>();
    /**
     * True from the start of an async load until onPostExecute runs on the main thread; synced
     * only says a load was started.
     */
    public boolean loading = false;

    @SuppressWarnings("unused")
    private static final String TAG = "com.cylara.mobiaudit.model.InboxManager";
    public boolean synced = false;

    private InboxManager() {
    }

    public static void reset() {
        instance = null;
    }

    public static InboxManager getInstance() {
        if (instance == null) {
            instance = new InboxManager();
        }
        return instance;
    }

    @SuppressLint("NewApi")
    private void loadAllAsync() {
        // Both maps are emptied before the task starts, so until it finishes callers see no
        // inboxes rather than stale ones.
        inboxes.clear();
        geoLocations.clear();
        loading = true;
        AsyncTask<Void, Void, Void> queryAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
                for (Iterator<Profile> iterator = profiles.iterator(); iterator.hasNext();) {
                    Profile profile = iterator.next();
                    loadInbox(profile);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                loading = false;
                InboxModel.getInstance().save();
                if (listener != null) {
                    listener.onInboxesLoaded();
                    // A pending start-survey command with runSync false leaves the refresh
                    // indicator and views unchanged; onInboxesLoaded is called either way.
                    StartSurveyCommand surveyCommand = SyncManager.getInstance().getStartSurveyCommand();
                    boolean runSync = true;
                    if (surveyCommand != null) {
                        runSync = surveyCommand.isRunSync();
                    }

                    if (runSync) {
                        listener.setRefreshing(false);
                        listener.refreshViews();
                    }
                }
            }

        };
        queryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null when both the main and the tmp inbox file are missing or empty; read failures
     * become the unchecked InboxManagerFileReadException, which propagates out of loadInbox and
     * its callers' loops.
     */
    private InboxFile loadInboxFile(String profileId) {
        String dataString = null;
        try {
            dataString = FileStorage.readInboxFile(profileId);
        } catch (Exception e) {
            throw new InboxManagerFileReadException(e);
        }

        if((dataString == null) || (dataString.equals(""))) {
            AppLogger.log(profileId, "0", "LOAD PROFILE", "checking for tmp file");

            try {
                dataString = FileStorage.readTmpInboxFile(profileId);
            } catch (Exception e) {
                throw new InboxManagerFileReadException(e);
            }

            if((dataString == null) || (dataString.equals(""))) {
                AppLogger.log(profileId, "0", "LOAD PROFILE", "tmp not found");
                return null;
            }

            AppLogger.log(profileId, "0", "LOAD PROFILE", "tmp restored");

        }

        GsonBuilder builder = new GsonBuilder();
        // DateAdapter controls how Date fields in the stored JSON are parsed.
        builder.registerTypeAdapter(Date.class, new DateAdapter());
        InboxFile inboxFile = builder.create().fromJson(dataString, InboxFile.class);
        return inboxFile;
    }

    private void loadInbox(Profile profile) {
        String profileId = profile.getId();
        InboxFile inboxFile = loadInboxFile(profileId);

        // A profile with no file still gets an empty Inbox, so getInbox is non-null for every
        // loaded active profile.
        if(inboxFile == null) {
            AppLogger.log(profileId, "0", "LOAD PROFILE", "no data file 1");
            this.inboxes.put(profileId, new Inbox());
            return;
        }

        Inbox inbox = inboxFile.getInboxJSONLocal();
        List surveys = inbox.getSurveys();
        Iterator sit = surveys.iterator();

        while (sit.hasNext()) {
            Survey survey = (Survey) sit.next();
            // The profile reference is set from the profile being loaded; removeSurveys relies on
            // it to find the right inbox.
            survey.setProfile(profile);
        }

        List resources = inbox.getResources();
        Iterator resourceIterator = resources.iterator();

        while (resourceIterator.hasNext()) {
            Resource rs = (Resource) resourceIterator.next();
            rs.migrate();
        }

        this.inboxes.put(profileId, inbox);
        if (inboxFile.getGeoLocations() != null) {
            // Without stored geolocations the profile has no entry here; getGeoLocations creates
            // an empty one on first access.
            geoLocations.put(profileId, inboxFile.getGeoLocations());
        }
    }

    private void loadAllSync() {
        ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
        for (Iterator<Profile> iterator = profiles.iterator(); iterator.hasNext();) {
            Profile profile = iterator.next();
            loadInbox(profile);
        }
        InboxModel.getInstance().save();
    }

    public void addInbox(Profile profile) {
        // Replaces any inbox already held for this id with an empty one.
        inboxes.put(profile.getId(), new Inbox());
    }

    public void removeGeoLocation(String profileId, String geoIso5) {
        getGeoLocations(profileId).remove(geoIso5);
    }

    public String getDbPassResources(String profileId) {
        Inbox inbox = getInbox(profileId);
        if(inbox == null){
            // Not cached: an inbox not in memory is read from file on every call. With no file
            // there is no password.
            InboxFile inboxFile = loadInboxFile(profileId);
            if (inboxFile == null) {
                return null;
            }
            inbox = inboxFile.getInboxJSONLocal();
        }
        return inbox.getDbPassResources();
    }

    public HashMap<String, ArrayList<GeoLocation>> getGeoLocations(String profileId) {
        HashMap<String, ArrayList<GeoLocation>> geoLocs = geoLocations.get(profileId);
        // Creating and storing the empty map here is why removeGeoLocation and putGeoLocations can
        // call methods on the result directly.
        if (geoLocs == null) {
            geoLocs = new HashMap<>();
            geoLocations.put(profileId, geoLocs);
        }
        return geoLocs;
    }

    public ArrayList<GeoLocation> getGeoLocationList(String profileId, String geoLoc) {
        ArrayList<GeoLocation> locs = getGeoLocations(profileId).get(geoLoc);
        // The fallback list is not stored, so adding to it changes nothing in the model;
        // putGeoLocations keeps a list.
        if (locs == null) {
            locs = new ArrayList<GeoLocation>();
        }
        return locs;
    }

    public Inbox getInbox(String profileId) {
        return inboxes.get(profileId);
    }

    public void attach(MainActivity mainActivity) {
        listener = mainActivity;
        // The listener is replaced on every call, but only the first call since startup or reset
        // starts a load; synced turns true at once, before the load finishes.
        if (!synced) {
            loadAllAsync();
            synced = true;
        }
    }

    public void loadOnce() {
        if (!synced) {
            loadAllSync();
            synced = true;
        }
    }

    @SuppressLint("NewApi")
    public void refreshInbox(final Profile profile) {
        // Requires a listener set by attach. The reloaded inbox replaces the cached one for this
        // profile; other profiles stay as they are.
        listener.showLoading();
        AsyncTask<Void, Void, Void> queryAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                loadInbox(profile);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                listener.hideLoading();
                InboxModel.getInstance().save();
                listener.setRefreshing(true);
                super.onPostExecute(result);
            }
        };
        queryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeInbox(Profile profile) {
        inboxes.remove(profile.getId());
        InboxModel.getInstance().save();
    }

    public void removeSurveys(ArrayList<Survey> surveys) {
        for (Survey survey : surveys) {
            // Each survey's inbox is found through its profile id, so surveys must have their
            // profile set, as loadInbox does.
            getInbox(survey.getProfile().getId()).removeSurvey(survey);
        }
    }

    public synchronized void saveInbox(String profileId) {
        // Nothing is written before a load has been started, so a file cannot be overwritten from
        // the empty maps held before loading.
        if (!synced) {
            return;
        }
        Inbox inbox = getInbox(profileId);
        if (inbox == null) {
            return;
        }

        InboxFile inboxFile = new InboxFile();
        inboxFile.setInboxJSONLocal(inbox);
        if (geoLocations != null) {
            // getGeoLocations stores an empty map for a profile without one, so a saved file
            // always carries a geolocation map.
            inboxFile.setGeoLocations(getGeoLocations(profileId));
        }
        FileStorage.writeInboxFile(profileId, new Gson().toJson(inboxFile));
    }

    public void putGeoLocations(String profileId, String geoIso5, ArrayList<GeoLocation> geoLocas) {
        getGeoLocations(profileId).put(geoIso5, geoLocas);
    }
}
