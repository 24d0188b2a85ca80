/*
 * Keeps a single list of the surveys gathered from the inboxes of active profiles, for an adapter
 * that reads it through SurveyList. save writes every loaded inbox through InboxManager, then
 * gathers surveys in the order of ProfileManager's active profiles and notifies the one listener.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Client;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Location;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

import sync.SyncManager;

/**
 * The surveys of all active profiles' inboxes, as one list for the inbox screen. The list is
 * rebuilt on save, so it stays the same between two notifications of the listener.
 */
public class InboxModel implements SurveyList {

    public interface SelectionListener {
        void onSelectionChanged();
    }

    /**
     * Created on first use by the synchronized getInstance, so one instance serves the whole
     * process.
     */
    private static InboxModel instance;
    private ArrayList<Survey> surveys = new ArrayList<Survey>();
    private SelectionListener listener;

    public static synchronized InboxModel getInstance() {
        if (instance == null) {
            instance = new InboxModel();
        }
        return instance;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setAdapter(SelectionListener listener) {
        this.listener = listener;
    }

    public ArrayList<Survey> getSurveys() {
        return surveys;
    }

    @Override
    public Survey getSurvey(int position) {
        return surveys.get(position);
    }

    @Override
    public int getCount() {
        return surveys.size();
    }

    /**
     * Writes every loaded inbox to its file, rebuilds the list and tells the listener.
     */
    public void save() {
        InboxManager inboxManager = InboxManager.getInstance();
        // Iterates a copy of the keys so that saveInbox may change the inboxes map without a
        // ConcurrentModificationException.
        for (String profileId : new ArrayList<String>(inboxManager.inboxes.keySet())) {
            inboxManager.saveInbox(profileId);
        }
        ArrayList<Survey> list = new ArrayList<Survey>();
        for (Profile profile : ProfileManager.getInstance().getActiveProfiles()) {
            Inbox inbox = inboxManager.getInbox(profile.getId());
            // A profile whose inbox is not loaded adds nothing instead of failing.
            if (inbox != null) {
                list.addAll(inbox.getSurveys());
            }
        }
        // A new list replaces the old one, so a list fetched earlier through getSurveys keeps its
        // old content.
        surveys = list;
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    public void sync() {
        SyncManager.getInstance().sync();
    }

    /**
     * Nothing selects a client, location or project yet, so the breadcrumbs stay hidden.
     */
    public Client getSelectedClient() {
        return null;
    }

    public Location getSelectedLocation() {
        return null;
    }

    public Project getSelectedProject() {
        return null;
    }
}
