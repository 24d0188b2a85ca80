/*
 * Renders each survey of a SurveyList as one inbox list row and updates that row when the
 * selection changes. getView inflates a row only when Android passes no recycled view, caches its
 * child views in an InboxItemHolder stored as the row's tag, and fills the survey-independent
 * labels once per inflated row. It then runs bindSurvey on every call to set texts, colors and
 * visibilities for the current survey. Action buttons get the survey as their tag and the
 * JobsFragment as their click listener. bindLabels also sets overdueLabel, which bindSurvey reads,
 * so a row must be labelled before its first bind.
 */
package app.inbox;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import localization.LocalizedStrings;
import util.Storage;
import util.UrlUtils;
import com.gigspot.R;
import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyList;

import java.util.Date;
import java.util.List;

import jobs.JobsFragment;

public class InboxAdapter extends BaseAdapter implements InboxModel.SelectionListener {
    /**
     * Localized overdue suffix shared by all rows; bindLabels sets it and bindSurvey appends it to
     * past start dates, so it stays null until the first row is inflated.
     */
    private String overdueLabel;

    /**
     * Caches a row's child views so a recycled row can be rebound without repeated findViewById
     * lookups; getView creates one per inflated row and keeps it in the row's tag.
     */
    static class InboxItemHolder {
        TextView title;
        TextView location;
        TextView startDateText;
        TextView profile;

        ImageView attachmentsIcon;
        ImageView savedIcon;
        ImageView syncedIcon;
        ImageView unsyncedIcon;
        ImageView logo;
        View logoSeparator;

        Button openButton;
        Button submitButton;
        Button createNewButton;

        View warningsIcon;

        View submittingProgress;

        View actionsSeparator;

        TextView returnedText;
        View returnedContainer;

        TextView certificationText;
        View certificationContainer;

        View acceptanceContainer;
        TextView acceptanceText;
        View completedContainer;
        TextView completedText;
        TextView customProperties;

        ImageButton contextMenuButton;
        ImageButton locationButton;
        ImageButton rescheduleButton;

        Button acceptButton;

        LinearLayout startDateBackground;
        View statusIconsSeparator;
    }

    protected LayoutInflater inflater;
    private SurveyList surveyList;
    protected JobsFragment listener;

    /**
     * Set by checkProfiles when more than one profile is active; bindSurvey shows the per-row
     * profile label only while it is true.
     */
    protected boolean multipleProfiles = false;

    /**
     * Colors are read once in the constructor and reused on every bind; overdueColor is an ARGB
     * int given directly instead of coming from resources.
     */
    protected int titleColor;
    protected int overdueColor;
    protected int errorColor;

    /**
     * checkProfiles runs before the first row is bound, so the profile label is correct from the
     * start; the listener must be able to supply resources when the adapter is built.
     */
    public InboxAdapter(LayoutInflater inflater, SurveyList surveyList, JobsFragment listener) {
        this.inflater = inflater;
        this.surveyList = surveyList;
        this.listener = listener;
        checkProfiles();
        titleColor = listener.getResources().getColor(R.color.inbox_title);
        overdueColor = 0xFFF64A56;
        errorColor = listener.getResources().getColor(R.color.color_maj_error_bg);
    }

    private String label(String key) {
        return LocalizedStrings.getInstance().getString(key);
    }


    /**
     * Builds the cached logo file path and returns the bitmap, or null when no readable file
     * exists. An absolute http or https URL is turned into a file name as is; any other value is
     * first appended to the profile URL, so the profile must be non-null in that case.
     * locationLogoUrl must be non-null because startsWith is called on it.
     */
    public static Bitmap loadLogo(Profile p, String locationLogoUrl) {
        String name;
        if (locationLogoUrl.startsWith("http://") || locationLogoUrl.startsWith("https://")) {
            name = UrlUtils.toFileName(locationLogoUrl);
        } else {
            name = UrlUtils.toFileName(p.getUrl() + locationLogoUrl);
        }
        String savePath = App.getDataFolder() + "inboxLogos/";

        String imagePath = Storage.getRootDir().getAbsolutePath() + "/" + savePath + name;

        // The in-memory cache is keyed by the full file path; a decoded bitmap is cached only when
        // decoding succeeded, so a missing file is retried on every call.
        Bitmap bm = App.bitmapCache.getBitmap(imagePath);
        if (bm == null) {
            bm = BitmapFactory.decodeFile(imagePath);
            if (bm != null) {
                App.bitmapCache.put(imagePath, bm);
            }
        }
        return bm;
    }

    /**
     * Shows the logo and its separator only when the URL is non-blank and the file decodes; in
     * every other case both views are hidden so a recycled row does not keep a previous survey's
     * logo.
     */
    private void bindLogo(ImageView logoView, View sep, Profile p, String locationLogoUrl) {
        if (locationLogoUrl != null && !locationLogoUrl.trim().equals("")) {
            logoView.setVisibility(View.VISIBLE);
            sep.setVisibility(View.VISIBLE);
            // load from cache
            Bitmap bm = loadLogo(p, locationLogoUrl);
            if (bm != null) {
                BitmapDrawable drawable = new BitmapDrawable(
                        App.getContext().getResources(), bm);
                logoView.setImageDrawable(drawable);
                logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                hideLogo(logoView, sep, p, locationLogoUrl);
            }
        } else {
            hideLogo(logoView, sep, p, locationLogoUrl);
        }
    }

    private void hideLogo(ImageView logoView, View sep, Profile p, String locationLogoUrl) {
        logoView.setVisibility(View.GONE);
        sep.setVisibility(View.GONE);
    }

    /**
     * Sets the texts that do not depend on the survey; getView calls it only for newly inflated
     * rows. bindSurvey later overwrites the certification text with the count filled in.
     */
    private void bindLabels(InboxItemHolder holder, View v) {
        holder.returnedText.setText(label("ma_maj_message_returned_to_shoopper"));

        holder.certificationText.setText(label("ma_maj_certifications_required"));
        holder.acceptanceText.setText(label("ma_maj_message_accept_required"));
        holder.submitButton.setText(label("R.string.button_submit"));
        holder.acceptButton.setText(label("R.string.button_accept"));
        ((Button) v.findViewById(R.id.surveySubmitting)).setText(label("R.string.button_submit"));

        ((android.widget.TextView) v.findViewById(R.id.label_start_date)).setText(
                label("ma_label_start_date").toUpperCase());
        ((TextView) v.findViewById(R.id.label_company_offering)).setText(
                label("ma_label_company_offering").toUpperCase());
        ((TextView) v.findViewById(R.id.lableAddress)).setText(label("ma_maj_label_address").toUpperCase());
        holder.openButton.setText(label("ma_maj_button_survey_open"));

        holder.createNewButton.setText(label("ma_maj_create_new_survey"));

        holder.completedText.setText(android.text.Html.fromHtml(label("ma_maj_message_completed")));

        overdueLabel = label("ma_maj_overdue");
    }

    /**
     * Every branch sets a view's visibility in both directions because rows are recycled: a view
     * left untouched would keep the state of whichever survey last used the row. Two flags collect
     * whether any action button or any status icon is shown, and they decide the matching
     * separators at the end.
     */
    @SuppressLint("NewApi")
    private void bindSurvey(View v, InboxItemHolder holder, Survey s) {
        // A null survey returns before anything is set, so the row keeps whatever it showed
        // before.
        if (s == null)
            return;
        holder.title.setText(Html.fromHtml(s.getEscapedName()));
        bindLogo(holder.logo, holder.logoSeparator, s.getProfile(), s.getLocationLogoUnescaped());
        boolean actionsVisible = false;
        boolean statusIconsVisible = false;

        if (s.isReturnedToShopper()) {
            holder.returnedText.setVisibility(View.VISIBLE);
            holder.returnedContainer.setVisibility(View.VISIBLE);
        } else {
            holder.returnedText.setVisibility(View.GONE);
            holder.returnedContainer.setVisibility(View.GONE);
        }

        if (s.isCertificationRequired()) {
            holder.certificationContainer.setVisibility(View.VISIBLE);
            // Replaces the %count% placeholder, e.g. a count of 3 turns "%count% certifications
            // required" into "3 certifications required".
            holder.certificationText.setText(label("ma_maj_certifications_required")
                    .replace("%count%", "" + s.getCertIDsCount()));
        } else {
            holder.certificationContainer.setVisibility(View.GONE);
        }

        // Certification takes precedence: a survey that needs both certification and acceptance
        // shows only the certification notice and no accept button.
        if (!s.isCertificationRequired() && s.isAcceptanceRequired()) {
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setOnClickListener(listener);
            holder.acceptButton.setTag(s);
            holder.acceptanceContainer.setVisibility(View.VISIBLE);
            actionsVisible = true;
        } else {
            holder.acceptButton.setVisibility(View.GONE);
            holder.acceptanceContainer.setVisibility(View.GONE);
        }

        // The profile label tells profiles apart, so it shows only when more than one is active.
        if (multipleProfiles && s.getProfile() != null) {
            holder.profile.setVisibility(View.VISIBLE);
            holder.profile.setText(s.getProfile().getProfileStringInbox());

        } else {
            holder.profile.setVisibility(View.GONE);
        }
        // Null and zero both mean no warnings; the comparison with 0 unboxes the Integer only
        // after the null check.
        Integer cnt = s.getWarnings();
        if (cnt != null && cnt != 0) {
            holder.warningsIcon.setVisibility(View.VISIBLE);
            statusIconsVisible = true;
        } else {
            holder.warningsIcon.setVisibility(View.GONE);
        }
        Date plannedDate = s.getPlannedDate();
        // A planned date earlier than now gets the overdue suffix and error colors; a null date
        // counts as not overdue.
        if (plannedDate != null && plannedDate.before(new Date())) {
            holder.startDateText.setText(s.getPlannedForInbox() + " " + overdueLabel);
            holder.startDateText.setTextColor(overdueColor);
            holder.startDateBackground.setBackgroundColor(errorColor);
        } else {
            holder.startDateText.setText(s.getPlannedForInbox());
            holder.startDateText.setTextColor(titleColor);
            // Color 0 clears the background, undoing the error background a recycled row may still
            // carry.
            holder.startDateBackground.setBackgroundColor(0);
        }
        if (s.isHasAttachments()) {
            holder.attachmentsIcon.setVisibility(View.VISIBLE);
            statusIconsVisible = true;
        } else {
            holder.attachmentsIcon.setVisibility(View.GONE);
        }
        if (!s.getSaved()) {
            holder.savedIcon.setVisibility(View.GONE);
        } else {
            holder.savedIcon.setVisibility(View.VISIBLE);
            statusIconsVisible = true;
        }
        if (!s.getSync()) {
            holder.syncedIcon.setVisibility(View.GONE);
        } else {
            holder.syncedIcon.setVisibility(View.VISIBLE);
            statusIconsVisible = true;
        }
        // A grayed survey has its whole row dimmed through blinkAnimation and disabled;
        // clearAnimation in the other branch undoes the dimming on recycled rows.
        if (!s.getGrayed()) {
            holder.unsyncedIcon.setVisibility(View.GONE);
            v.clearAnimation();
            v.setEnabled(true);
        } else {
            holder.unsyncedIcon.setVisibility(View.VISIBLE);
            statusIconsVisible = true;
            v.startAnimation(blinkAnimation);
            v.setEnabled(false);
        }

        // Submit shows when the status is "complete", or when incomplete sending is allowed ("1")
        // and the status is non-empty, and the survey is not already submitting. Examples: status
        // "started" with "1" shows it; status "" with "1" hides it; "complete" while submitting
        // hides it.
        if ((s.getStat() != null) && (s.getStat().equals("complete") || ("1".equals(s.getAllowSendIncomplete()) && !""
                .equals(s.getStat()))) && !s.submitting) {
            holder.submitButton.setVisibility(View.VISIBLE);
            holder.submitButton.setOnClickListener(listener);
            holder.submitButton.setTag(s);
            holder.completedContainer.setVisibility(View.VISIBLE);
            actionsVisible = true;
        } else {
            holder.submitButton.setVisibility(View.GONE);
            holder.completedContainer.setVisibility(View.GONE);
        }

        // These three buttons always carry the survey and the listener, whatever its state, so the
        // listener can tell which row was tapped.
        holder.contextMenuButton.setOnClickListener(listener);
        holder.contextMenuButton.setTag(s);

        holder.locationButton.setOnClickListener(listener);
        holder.locationButton.setTag(s);

        holder.rescheduleButton.setOnClickListener(listener);
        holder.rescheduleButton.setTag(s);

        if (s.submitting) {
            holder.submittingProgress.setVisibility(View.VISIBLE);
        } else {
            holder.submittingProgress.setVisibility(View.GONE);
        }

        List<CustomProperty> cps = s.getCustomProperties();
        if (cps != null && cps.size() > 0) {
            String htmlString = s.getCustomPropertiesString();
            if (htmlString != null) {
                holder.customProperties.setVisibility(View.VISIBLE);
                holder.customProperties.setText(Html.fromHtml(htmlString));
            } else {
                holder.customProperties.setVisibility(View.GONE);
            }
        } else {
            holder.customProperties.setVisibility(View.GONE);
        }

        if (s.isTemplate()) {
            holder.createNewButton.setVisibility(View.VISIBLE);
            holder.createNewButton.setOnClickListener(listener);
            holder.createNewButton.setTag(s);
            actionsVisible = true;
        } else {
            holder.createNewButton.setVisibility(View.GONE);
        }

        // The open button is hidden for every survey.
        holder.openButton.setVisibility(View.GONE);
        // The actions separator depends on the accept, submit and create-new buttons; the status
        // separator depends on the warning, attachment, saved, synced and unsynced icons.
        if (actionsVisible) {
            holder.actionsSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.actionsSeparator.setVisibility(View.GONE);
        }
        if (statusIconsVisible) {
            holder.statusIconsSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.statusIconsSeparator.setVisibility(View.GONE);
        }

        // The location is bound last through an overridable method so subclasses can change how it
        // is shown.
        bindLocation(v, holder, s);
    }

    /**
     * Profile activity may have changed with the selection, so the flag is rechecked before the
     * list redraws; an empty result lets the fragment switch to its empty-state message.
     */
    @Override
    public void onSelectionChanged() {
        checkProfiles();
        notifyDataSetChanged();
        if (getCount() == 0) {
            listener.updateEmptyState();
        }
    }

    @Override
    public int getCount() {
        return surveyList.getCount();
    }

    @Override
    public Object getItem(int position) {
        return surveyList.getSurvey(position);
    }

    /**
     * The id is the position itself, so ids are not stable across data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled row already has its holder in its tag and its labels set; only a new row is
     * inflated, wired into a holder and labelled. Both paths end in bindSurvey.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        InboxItemHolder holder;

        if (convertView != null) {
            v = convertView;
            holder = (InboxItemHolder) convertView.getTag();
        } else {
            // Inflating with a null parent means the layout is not attached here; the list adds
            // the returned view itself.
            v = inflater.inflate(R.layout.gigspot_inbox_list_item, null);
            holder = new InboxItemHolder();

            holder.title = v.findViewById(R.id.surveyTitle);
            holder.location = v.findViewById(R.id.surveyLocation);
            holder.startDateText = v.findViewById(R.id.surveyStartDate);
            holder.profile = v.findViewById(R.id.surveyProfile);
            holder.attachmentsIcon = v.findViewById(R.id.surveyHasAttachments);
            holder.savedIcon = v.findViewById(R.id.surveySaved);
            holder.syncedIcon = v.findViewById(R.id.surveySynced);
            holder.unsyncedIcon = v.findViewById(R.id.surveyUnsynced);
            holder.logo = v.findViewById(R.id.locationLogo);
            holder.logoSeparator = v.findViewById(R.id.locationLogoSep);
            holder.warningsIcon = v.findViewById(R.id.surveyWarningsIcon);

            holder.submitButton = v.findViewById(R.id.surveySubmit);
            holder.locationButton = v.findViewById(R.id.buttonLocation);
            holder.rescheduleButton = v.findViewById(R.id.buttonReschedule);
            holder.acceptButton = v.findViewById(R.id.surveyAccept);
            holder.submittingProgress = v.findViewById(R.id.submittingProgress);
            holder.actionsSeparator = v.findViewById(R.id.actions_separator);

            holder.returnedText = v.findViewById(R.id.surveyReturnedToShopper);
            holder.returnedContainer = v.findViewById(R.id.returnedCont);

            holder.certificationText = v.findViewById(R.id.surveyCertificationRequired);
            holder.certificationContainer = v.findViewById(R.id.surveyCertificationRequiredContainer);

            holder.customProperties = v.findViewById(R.id.customProperties);

            holder.contextMenuButton = v.findViewById(R.id.context_menu);

            holder.acceptanceContainer = v.findViewById(R.id.acceptanceRequiredContainer);
            holder.acceptanceText = v.findViewById(R.id.acceptanceRequired);

            holder.openButton = v.findViewById(R.id.surveyOpen);
            holder.createNewButton = v.findViewById(R.id.surveyCreateNew);
            holder.completedContainer = v.findViewById(R.id.completedMessageContainer);
            holder.completedText = v.findViewById(R.id.completedMessage);

            holder.startDateBackground = v.findViewById(R.id.startDateBackground);

            holder.statusIconsSeparator = v.findViewById(R.id.statusIconsSeparator);

            // Labels are filled before the holder is tagged and before the first bind, which also
            // sets overdueLabel for bindSurvey.
            bindLabels(holder, v);
            v.setTag(holder);
        }
        // The list's survey is cast back from getItem; bindSurvey tolerates a null result.
        Survey item = (Survey) getItem(position);
        bindSurvey(v, holder, item);
        return v;
    }

    /**
     * Starts and ends at 0.5 alpha with zero duration and fillAfter, so it dims a row to half
     * opacity and holds it there until clearAnimation is called.
     */
    protected AlphaAnimation blinkAnimation = new AlphaAnimation(0.5f, 0.5f);

    {
        blinkAnimation.setDuration(0);
        blinkAnimation.setFillAfter(true); // keep ending position
    }

    /**
     * Sets the multi-profile flag when more than one profile is active; the flag is not set back
     * to false here.
     */
    public void checkProfiles() {
        if (ProfileManager.getInstance().getActiveProfiles().size() > 1) {
            multipleProfiles = true;
        }
    }

    /**
     * Default location binding shows the escaped location string rendered as HTML.
     */
    protected void bindLocation(View v, InboxItemHolder holder, Survey s) {
        holder.location.setText(Html.fromHtml(s.getEscapedLocation()));
    }
}
