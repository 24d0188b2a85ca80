/*
 * Base fragment for the inbox screens: it builds the breadcrumb bar for the selected client,
 * location and project, wires pull-to-refresh and the sync, version-conflict and submit-all
 * banners, and hands those views to the hosting MainActivity. It registers itself as the
 * activity's inboxFragment, then chooses the empty-state message from profile and sync state.
 * Survey buttons tagged with a Survey are routed to MainActivity actions, and startSurveyFlow
 * decides whether a survey may be started or only gets a warning. The host activity must be a
 * MainActivity, since many methods cast getActivity() to it.
 */
package app.inbox;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;


import app.dialogs.MessageDialog;
import localization.LocalizedStrings;
import navigation.MainFragment;
import survey.StartSurveyDialog;
import sync.SyncManager;
import com.gigspot.R;
import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.MainActivity;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileManager;

public abstract class InboxFragment extends MainFragment implements View.OnClickListener {

    /**
     * Starts at 0 and changes only through setSelectedPosition.
     */
    private int selectedPosition = 0;

    private String getMyString(String key) {
        return LocalizedStrings.getInstance().getString(key);
    }

    /**
     * Gives the dialog both the survey and this fragment so the dialog can call back into the
     * inbox.
     */
    private void showStartSurveyDialog(Survey survey) {
        StartSurveyDialog d = new StartSurveyDialog();
        d.setSurvey(survey);
        d.setInboxFragment(this);
        d.show(getActivity().getSupportFragmentManager(), "START_SURVEY_DIALOG");
    }

    /**
     * Picks the empty-inbox message and buttons. It returns early when the fragment is detached or
     * the empty-state views are not in the activity's layout; click listeners are set again on
     * each call.
     */
    public void updateEmptyState() {
        ProfileManager profileManager = ProfileManager.getInstance();
        final MainActivity a = (MainActivity) getActivity();
        if (a == null) return;

        TextView emptyMessage = a.findViewById(R.id.inbox_empty_message);
        Button addProfileButton;
        Button editProfilesButton;
        Button demoTourButton;

        editProfilesButton = a.findViewById(R.id.button_edit_profiles);
        addProfileButton = a.findViewById(R.id.button_add_profile);
        demoTourButton = a.findViewById(R.id.button_demo_tour);

        // Only the edit button is checked; the other buttons are assumed present whenever it is.
        if (editProfilesButton == null) return;
        editProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.showEditProfiles();
            }
        });
        addProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.showAddProfile();
            }
        });
        demoTourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.startDemoTour();
            }
        });
        // The demo tour button is hidden in every case before the branches run.
        demoTourButton.setVisibility(View.GONE);
        // Order matters: no profiles at all, then profiles but none active, then a sync in
        // progress, then a genuinely empty inbox.
        if (profileManager.getCount() == 0) {
            emptyMessage.setText(getMyString("R.string.message_inbox_no_profile"));
            addProfileButton.setVisibility(View.VISIBLE);
            editProfilesButton.setVisibility(View.GONE);
        } else if (profileManager.getActiveProfiles().size() == 0) {
            emptyMessage.setText(getMyString("R.string.message_active_profile"));
            addProfileButton.setVisibility(View.GONE);
            editProfilesButton.setVisibility(View.VISIBLE);
        } else if (SyncManager.getInstance().syncing) {
            emptyMessage.setText(getMyString("R.string.message_syncronizing"));
            addProfileButton.setVisibility(View.GONE);
            editProfilesButton.setVisibility(View.GONE);
            demoTourButton.setVisibility(View.GONE);
        } else {
            // Collapses runs of spaces and trims the ends, e.g. "Inbox  is   empty " becomes
            // "Inbox is empty".
            emptyMessage.setText(getMyString("R.string.message_inbox_empty_no_tour_mode").replaceAll(" +", " ").trim());
            addProfileButton.setVisibility(View.GONE);
            editProfilesButton.setVisibility(View.GONE);
        }
    }


    /**
     * Only views whose tag is a Survey are handled, and surveys without a profile are ignored; ids
     * other than submit, accept and location fall through with no action here.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Survey) {
            Survey s = (Survey) v.getTag();
            if (s.getProfile() == null) {
                return;
            }
            if (v.getId() == R.id.surveySubmit) {
                ((MainActivity) getActivity()).submitSurvey(s);
            } else if (v.getId() == R.id.surveyAccept) {
                ((MainActivity) getActivity()).acceptSurvey(s);
            } else if(v.getId() == R.id.buttonLocation) {
                ((MainActivity) getActivity()).showSurveyLocation(s);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Redraws the list before the fragment resumes so rows reflect changes made while it was away,
     * such as dates that became overdue.
     */
    @Override
    public void onResume() {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    /**
     * Shows up to three breadcrumbs, counting how many are set so the area and the separators
     * between them can be sized to that count.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        App.getInstance().onInboxShown();

        InboxModel im = InboxModel.getInstance();
        int count = 0;
        TextView breadcrumb1 = view.findViewById(R.id.breadcrumbs_text1);
        if (im.getSelectedClient() != null) {
            breadcrumb1.setText(Html.fromHtml("<b>" + im.getSelectedClient().getNameUnescaped() + "</b>"));
            breadcrumb1.setVisibility(View.VISIBLE);
            count++;
        } else {
            breadcrumb1.setVisibility(View.GONE);
        }

        TextView breadcrumb2 = view.findViewById(R.id.breadcrumbs_text2);
        if (im.getSelectedLocation() != null) {
            breadcrumb2.setText(Html.fromHtml("<b>" + im.getSelectedLocation().getLocID() + "</b> - "
                    + im.getSelectedLocation().getLocationUnescaped()));
            breadcrumb2.setVisibility(View.VISIBLE);
            count++;
        } else {
            breadcrumb2.setVisibility(View.GONE);
        }

        TextView breadcrumb3 = view.findViewById(R.id.breadcrumbs_text3);
        if (im.getSelectedProject() != null) {
            breadcrumb3.setText(Html.fromHtml("<b>" + im.getSelectedProject().getNameUnescaped() + "</b>"));
            breadcrumb3.setVisibility(View.VISIBLE);
            count++;
        } else {
            breadcrumb3.setVisibility(View.GONE);
        }

        View breadcrumbsArea = view.findViewById(R.id.breadcrumbs_area);
        if (count == 0) {
            breadcrumbsArea.setVisibility(View.GONE);
        } else {
            breadcrumbsArea.setVisibility(View.VISIBLE);
        }

        // Separators follow the count, not which crumbs are set: client and project only gives
        // count 2, so the first separator shows and the second stays hidden.
        if (count > 1) {
            view.findViewById(R.id.breadcrumbs_sep1).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.breadcrumbs_sep1).setVisibility(View.GONE);
        }

        if (count > 2) {
            view.findViewById(R.id.breadcrumbs_sep2).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.breadcrumbs_sep2).setVisibility(View.GONE);
        }

        // The activity keeps a reference to this fragment and to the banner views below, so it can
        // update the inbox from outside.
        final MainActivity a = (MainActivity) getActivity();
        a.inboxFragment = this;

        updateEmptyState();

        // INITS REFRESH BEGIN
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = view.findViewById(R.id.swipe_refresh);
        // Refreshing only asks the activity to reload the inbox; the activity receives the layout
        // so it can control the spinner.
        int[] refreshColors = getResources().getIntArray(R.array.inbox_swipe_to_refresh_colors);
        swipe.setColorSchemeColors(refreshColors);
        swipe.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                ((MainActivity) getActivity()).refreshInbox();
            }
        });
        // The banner views are handed over before updateInboxMessages runs, since that call works
        // on these activity fields.
        a.swipeRefreshLayout = swipe;
        a.syncErrorsMessage = view.findViewById(R.id.messageSyncErrors);
        a.versionConflictMessage = view.findViewById(R.id.messageVersionConflict);
        a.submitAllMessage = view.findViewById(R.id.messageSubmitAll);
        a.updateInboxMessages();

        view.findViewById(R.id.messageSyncErrorsButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ((MainActivity) getActivity()).showSyncErrors();
            }
        });
        view.findViewById(R.id.messageSubmitAllButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ((MainActivity) getActivity()).submitAllSurveys();
            }
        });
        view.findViewById(R.id.messageSubmitAllButtonHide).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).hideSubmitAllMessage();
            }
        });
        view.findViewById(R.id.messageVersionConflictButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ((MainActivity) getActivity()).resolveVersionConflict();
            }
        });
        // The base class is called last, after the views and activity references are in place.
        super.onViewCreated(view, savedInstanceState);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Starts a survey only if it is not the one being synced and is still found by id in its
     * profile's inbox; otherwise it returns silently. The survey must have a non-null key and
     * profile. A survey needing both certification and acceptance shows both warnings, and the
     * start dialog opens only when neither is required.
     */
    public void startSurveyFlow(Survey s) {
        if (s.getKey().equals(SyncManager.getInstance().syncingSurveyKey)) {
            return;
        }
        // make sure the survey is still in its profile's inbox
        Inbox inbox = InboxManager.getInstance().getInbox(s.getProfile().getId());
        // No inbox means the profile has no loaded inbox, so there is nothing to start.
        if (inbox == null) {
            return;
        }
        Survey updatedSurvey = inbox.getSurveyById(s.getId());
        if (updatedSurvey == null) {
            return;
        }
        if (s.isCertificationRequired()) {
            MessageDialog d = MessageDialog.newInstance();
            d.setTitle(getMyString("R.string.title_warning"));
            d.setMessage(getMyString("R.string.message_certification_required"));
            d.setButtonText(getMyString("R.string.button_ok"));
            d.show(getActivity().getSupportFragmentManager(), "SURVEY_CERTIFICATION_WARNING");
        }
        if (s.isAcceptanceRequired()) {
            MessageDialog d = MessageDialog.newInstance();
            d.setTitle(getMyString("R.string.title_warning"));
            d.setMessage(getMyString("R.string.message_accept_required"));
            d.setButtonText(getMyString("R.string.button_ok"));
            d.show(getActivity().getSupportFragmentManager(), "SURVEY_ACCEPT_WARNING");
        }
        // The start dialog is reached only when no warning was shown above.
        if (!s.isCertificationRequired() && !s.isAcceptanceRequired()) {
            showStartSurveyDialog(s);
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Fills the labels of the inbox layout.
     */
    protected void setUpView(View view) {
        applyLabels(view);
    }

    /**
     * Sets the static texts of the empty-state and banner views; updateEmptyState later replaces
     * the empty message with one chosen from the current state.
     */
    protected void applyLabels(View messageLayout) {
        ((TextView) messageLayout.findViewById(R.id.inbox_empty_message)).setText(getMyString("message_inbox_empty"));
        ((Button) messageLayout.findViewById(R.id.button_add_profile)).setText(getMyString("title_add_profile"));
        ((Button) messageLayout.findViewById(R.id.button_edit_profiles)).setText(getMyString("title_edit_profiles"));
        ((Button) messageLayout.findViewById(R.id.button_demo_tour)).setText(getMyString("title_take_a_tour"));
        ((TextView) messageLayout.findViewById(R.id.messageVersionConflictText))
                .setText(getMyString("title_version_conflict"));
        ((TextView) messageLayout.findViewById(R.id.messageSyncErrorsText))
                .setText(getMyString("message_sync_error"));
        ((Button) messageLayout.findViewById(R.id.messageVersionConflictButton))
                .setText(getMyString("button_resolve"));
        ((Button) messageLayout.findViewById(R.id.messageSyncErrorsButton))
                .setText(getMyString("button_show"));
        ((Button) messageLayout.findViewById(R.id.messageSubmitAllButtonHide))
                .setText(getMyString("button_hide"));
        ((Button) messageLayout.findViewById(R.id.messageSubmitAllButton))
                .setText(getMyString("button_show"));
    }

    /**
     * Opens without a message, passing null on to openSurveyWithMessage.
     */
    public void openSurvey(Survey s, boolean auto) {
        openSurveyWithMessage(s, auto, null);
    }

    /**
     * Forwards to the activity, always with false as the third argument.
     */
    public void openSurveyWithMessage(Survey s, boolean auto, String message) {
        ((MainActivity) getActivity()).openSurvey(s, auto, false, message);
    }

}
