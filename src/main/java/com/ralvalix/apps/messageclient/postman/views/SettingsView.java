/*
 * Builds the app's settings screen from an XML preference layout backed by the app's private
 * shared-preferences file, and keeps each entry's summary text in step with the stored value.
 * onCreate first rewrites the notification-duration value as a string, then points the
 * PreferenceManager at that file, inflates the layout and wires each entry. The tone entries open
 * the system ringtone picker (the spam tone only when premium is installed), and the
 * default-SMS-app entry opens the system change dialog. onActivityResult matches request codes 5,
 * 10 and 6718 from those calls to store the choice and refresh the summary. The back key opens the
 * spam folder.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.KeyEvent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.ActivityHelper;
import com.ralvalix.apps.messageclient.postman.AndroidVersionDetector;
import com.ralvalix.apps.messageclient.postman.CustomDialog;
import com.ralvalix.apps.messageclient.postman.CustomDialogEvent;
import com.ralvalix.apps.messageclient.postman.DefaultSMSApp;
import com.ralvalix.apps.messageclient.postman.NotificationTone;
import com.ralvalix.apps.messageclient.postman.PostmanApplication;
import com.ralvalix.apps.messageclient.postman.PostmanPremium;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;
import com.ralvalix.apps.messageclient.postman.SafeNotificationTone;
import com.ralvalix.apps.messageclient.postman.StorageSettings;
import com.ralvalix.apps.messageclient.postman.alarms.PostmanAlarmManager;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.notifications.SmartNotifications;
import com.ralvalix.apps.messageclient.postman.service.PostmanService;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

/**
 * Serves as the click listener for the spam-filter-level entry and both tone entries; the
 * default-SMS-app entry gets its own anonymous listener instead.
 */
public class SettingsView extends PreferenceActivity implements
        Preference.OnPreferenceClickListener {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned tracker is not kept here.
        PostmanApplication application = (PostmanApplication) getApplication();
        application.getTracker(PostmanApplication.TrackerName.APP_TRACKER);

        // Must run before addPreferencesFromResource: the manager's file name and mode decide
        // which SharedPreferences the inflated entries read and write, so inflating first would
        // bind them to the default file.
        setSharedPreferenceForThisScreen();
        addPreferencesFromResource(R.layout.settings_view);
        initializeView();
    }

    private void setSharedPreferenceForThisScreen() {
        // Runs before the manager is pointed at the file, so the duration entry already finds a
        // string value when the layout is inflated.
        migrationForOldNotificationSettingPref();

        PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName(PostmanSharedPreference.POSTMAN_PREF_FILE);
        preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
        // With readAgain false, the layout's default values are applied only once, so values the
        // user already chose are not overwritten.
        PreferenceManager.setDefaultValues(this, PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE,
                R.layout.settings_view, false);
    }

    /**
     * Reads the current duration through SmartNotifications and writes its number back under the
     * duration key as a string, the type a ListPreference stores; commit writes synchronously, so
     * the value is saved before the screen is built. Runs on every onCreate.
     */
    private void migrationForOldNotificationSettingPref() {
        SharedPreferences sharedPref = getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE);
        sharedPref.edit()
                .putString(
                        PostmanSharedPreference.SMART_NOTIFICATION_DURATION_PREF,
                        String.valueOf(SmartNotifications.getUserPref(this).getValue())
                ).commit();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Starts true; only the final else, for keys not listed here, clears it, so the framework
        // falls back to its own handling for those entries.
        boolean isPrefClickHandled = true;

        // These key strings must match the keys declared in the settings layout.
        if ("spam_filter_level_pref_key".equals(preference.getKey())) {
            ActivityHelper.startActivity(new Intent(this, SpamFilterLevelView.class), this);
        } else if ("smart_notification_tone_pref_key".equals(preference.getKey())) {
            // Without premium the tone cannot be picked; an upgrade dialog is shown instead.
            if (PostmanPremium.isInstalled(this)) {
                PostmanApplication.sendScreenViewToAnalytics(
                        this,
                        "SetNotificationTone-PremiumClick"
                );
                // Opens the system ringtone picker preselected on the stored spam tone and
                // offering a Default entry; request code 5 routes the answer to the spam-tone
                // branch of onActivityResult.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Spam Tone");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, NotificationTone.getToneURIPref(this));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                );
                startActivityForResult(intent, 5);
            } else {
                PostmanApplication.sendScreenViewToAnalytics(
                        this,
                        "SetNotificationTone-Click"
                );
                showUpgradeToPremiumScreenToSetNotificationTone();
            }
        } else if ("safe_sms_notification_tone_pref_key".equals(preference.getKey())) {
            PostmanApplication.sendScreenViewToAnalytics(
                    this,
                    "SetSafeNotificationTone-Click"
            );
            // Same picker for the safe-SMS tone, available without premium; request code 10 routes
            // the answer to the safe-tone branch of onActivityResult.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Safe SMS Tone");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, SafeNotificationTone.getToneURIPref(this));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            );
            startActivityForResult(intent, 10);
        } else {
            isPrefClickHandled = false;
        }

        return isPrefClickHandled;
    }

    /**
     * Upgrade Now logs an analytics event and opens the premium listing through PostmanPremium;
     * Cancel runs an empty handler.
     */
    private void showUpgradeToPremiumScreenToSetNotificationTone() {
        // Captured because inside the anonymous listener this refers to the listener, not the
        // activity.
        final Activity me = this;
        CustomDialog.showDialogWithTwoButtons(
                this,
                "Spam Notification Tone",
                "Instead of a silent notification, set your own tone to notify you that " +
                        "new messages have been " + "sent to SPAM. This is a premium feature.",
                "Upgrade Now",
                "Cancel",
                new CustomDialogEvent() {
                    @Override
                    public void click() {
                        PostmanApplication.sendScreenViewToAnalytics(
                                getActivity(),
                                "SetNotificationTone-UpgradePremiumClick"
                        );
                        PostmanPremium.openOnGooglePlay(me);
                    }
                },
                new CustomDialogEvent() {
                    @Override
                    public void click() {
                    }
                },
                null
        );
    }

    /**
     * Lets anonymous inner classes reach the enclosing activity without a qualified this.
     */
    private Activity getActivity() {
        return this;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK answers change anything; a cancelled picker or dialog leaves the stored
        // tones and summaries as they were.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                NotificationTone.setToneURIPref(this, uri.toString());
            } else {
                // "None" was picked: store the no-tone marker
                NotificationTone.setToneURIPref(this, NotificationTone.SILENT_URI);
            }
            // The summary is rebuilt from the stored preference, so it shows the name of the tone
            // just saved.
            setSummaryNotificationTone(findPreference("smart_notification_tone_pref_key"));
        } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                SafeNotificationTone.setToneURIPref(this, uri.toString());
            } else {
                // "None" was picked: store the silent marker
                SafeNotificationTone.setToneURIPref(this, SafeNotificationTone.SILENT_URI);
            }
            setSummarySafeNotificationTone(findPreference("safe_sms_notification_tone_pref_key"));
        } else if (resultCode == RESULT_OK && requestCode == 6718){
            // The summary is rebuilt through DefaultSMSApp rather than from the result code, so it
            // shows the state reported after the dialog closes.
            setSummaryForCurrentDefaultSMSAppPref(findPreference("current_default_sms_app_pref_key"));
        }
    }

    private void initializeView() {
        setTitle("Postman > Settings");
        initializeSpamFilterLevelPref();
        initializeSmartNotificationsDurationPref();
        initializeNotificationTonePref();
        initializeSafeNotificationTonePref();
        // The duration is read straight from the same shared-preferences file the screen is bound
        // to.
        initializeMessageDurationLimitPref(
                StorageSettings.getMessageDurationUserPref(
                        getSharedPreferences(
                                PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE
                        )
                )
        );
        // Below KitKat the safe-tone and default-SMS-app categories are removed, so the
        // default-SMS-app entry is never wired; from KitKat on it is set up instead. The safe-tone
        // entry is wired above on every version.
        if (!AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()) {
            // removePrefCategory already catches its own exceptions, so this outer catch only logs
            // anything that escapes.
            try {
                removePrefCategory("safe_notification_category");
                removePrefCategory("default_sms_app_category");
            }catch (Exception ignore){
                ignore.printStackTrace();
            }
        }else{
            initializeDefaultSMSAppPref();
        }
    }

    /**
     * Removes a category from the root screen keyed settings_screen; if a lookup fails or returns
     * the wrong type, the exception is logged and the screen is left as it was.
     */
    private void removePrefCategory(String category) {
        try {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(
                "settings_screen"
            );
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(category);
            preferenceScreen.removePreference(preferenceCategory);
        }catch (Exception ignore){
            ignore.printStackTrace();
        }
    }

    private void initializeDefaultSMSAppPref() {
        initializeCurrentDefaultAppPref();
    }

    private void initializeCurrentDefaultAppPref() {
        Preference currentDefaultAppPref = findPreference("current_default_sms_app_pref_key");
        setSummaryForCurrentDefaultSMSAppPref(currentDefaultAppPref);
        // Tapping the entry hands control to toggleDefaultApp and always reports the click as
        // handled.
        currentDefaultAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference) {
                toggleDefaultApp();
                return true;
            }
        });
    }

    private void initializeSafeNotificationTonePref() {
        final Preference notificationTonePref = findPreference(
                "safe_sms_notification_tone_pref_key"
        );
        // Registering the activity routes taps to the safe-tone branch of onPreferenceClick.
        notificationTonePref.setOnPreferenceClickListener(this);
        setSummarySafeNotificationTone(notificationTonePref);
    }

    private void setSummarySafeNotificationTone(Preference notificationTonePref) {
        // Example: a stored tone named Chime shows as "Chime. Tap to change".
        notificationTonePref.setSummary(SafeNotificationTone.getPrefToneName(this) + ". Tap to change");
    }

    private void initializeNotificationTonePref() {
        final Preference notificationTonePref = findPreference(
                "smart_notification_tone_pref_key"
        );
        // Registering the activity routes taps to the spam-tone branch, where the premium check
        // happens.
        notificationTonePref.setOnPreferenceClickListener(this);
        setSummaryNotificationTone(notificationTonePref);
    }

    private void setSummaryNotificationTone(Preference notificationTonePref) {
        notificationTonePref.setSummary(NotificationTone.getPrefToneName(this) + ". Tap to change");
    }

    private void initializeSmartNotificationsDurationPref() {
        final SmartNotifications smartNotification = SmartNotifications.getUserPref(this);
        setSummaryForSmartNotificationsDurationPref(smartNotification);
    }

    /**
     * Picks the summary for the given setting and registers the change listener again on each
     * call. ALWAYS and NEVER are matched first by equality; after that a value of 1 gives "once
     * every hour", and a value of 6 gives "once every 6 hours".
     */
    private void setSummaryForSmartNotificationsDurationPref(SmartNotifications smartNotification) {
        final ListPreference smartNotificationDurationPref = (ListPreference) findPreference(
                PostmanSharedPreference.SMART_NOTIFICATION_DURATION_PREF
        );
        if (smartNotification.equals(SmartNotifications.ALWAYS)) {
            smartNotificationDurationPref.setSummary("Notify me instantly. Tap to change");
        } else if (smartNotification.equals(SmartNotifications.NEVER)) {
            smartNotificationDurationPref.setSummary("Never notify me. Tap to change");
        } else if (smartNotification.getValue() == 1) {
            smartNotificationDurationPref.setSummary("Notify me once every hour. Tap to change");
        } else {
            String duration = String.valueOf(smartNotification.getValue());
            smartNotificationDurationPref.setSummary(
                "Notify me once every " + duration + " hours. Tap to change"
            );
        }
        // The listener works from newValue because the stored value is updated only after this
        // callback returns true.
        smartNotificationDurationPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is the selected entry value as a string; a non-numeric value
                        // would make Integer.valueOf throw NumberFormatException.
                        SmartNotifications newSmartNotification = SmartNotifications.get(Integer
                                .valueOf(String.valueOf(newValue)));
                        setSummaryForSmartNotificationsDurationPref(newSmartNotification);
                        // The notification alarm is rescheduled at once for the new interval.
                        PostmanAlarmManager.resetPostmanNotificationAlarm(
                                getApplicationContext(), newSmartNotification
                        );
                        // Returning true lets the ListPreference persist the new value.
                        return true;
                    }
                }
        );
    }

    private void initializeMessageDurationLimitPref(int messageDurationUserPrefValue) {
        final Preference messageDurationPref = findPreference(
                PostmanSharedPreference.MESSAGE_DURATION_PREF
        );
        setSummaryForMessageDurationPref(messageDurationUserPrefValue, messageDurationPref);
        messageDurationPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Example: choosing "30" gives "Messages that have been in spam for more
                        // than 30 days will be deleted."
                        Integer newDuration = Integer.valueOf(String.valueOf(newValue));
                        setSummaryForMessageDurationPref(newDuration, messageDurationPref);
                        // Returning true lets the entry persist the value; the summary was already
                        // updated from newValue.
                        return true;
                    }
                }
        );
    }

    private void setSummaryForMessageDurationPref(
            int messageDurationUserPrefValue, Preference messageDurationPref
    ) {
        messageDurationPref.setSummary("Messages that have been in spam for more than " +
                messageDurationUserPrefValue
                + " days will be deleted.");
    }

    private void setSummaryForCurrentDefaultSMSAppPref(Preference preference) {
        // Builds a new DefaultSMSApp on each call instead of caching one, then picks one of two
        // fixed summaries.
        DefaultSMSApp defaultSMSApp = new DefaultSMSApp(this);
        if (defaultSMSApp.isPostman()) {
            preference.setSummary("Postman is the Default SMS App. Tap to change");
        } else {
            preference.setSummary("Postman is not the Default SMS App. Tap to change");
        }
    }

    private void initializeSpamFilterLevelPref() {
        Preference spamFilterLevelPref = this
                .findPreference("spam_filter_level_pref_key");
        spamFilterLevelPref.setOnPreferenceClickListener(this);
        // Set only during onCreate, so the level text is refreshed when this activity is started
        // again, as SpamFilterLevelView does on back.
        spamFilterLevelPref.setSummary(
                "Currently the level is " + PostmanDatastore.getInstance(this)
                        .getSpamFilterLevelSetting().getDisplayText()
        );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean isEventHandled = false;
        // Back opens the spam folder through ActivityHelper instead of finishing; any other key
        // returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityHelper.startActivity(new Intent(this, SpamFolderView.class), this);
            isEventHandled = true;
        }
        return isEventHandled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so analytics sees each visible period of this
        // screen.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


    /**
     * When this app is the default, asks the system to switch SMS to the package name
     * PostmanService returns; otherwise asks to make this package the default. Request code 6718
     * brings the outcome back to onActivityResult.
     */
    private void toggleDefaultApp() {
        String previousDefaultSMSAppPackage;
        DefaultSMSApp defaultSMSApp = new DefaultSMSApp(this);
        if(defaultSMSApp.isPostman()){
            previousDefaultSMSAppPackage = PostmanService.getRealDefaultSMSAppPackageName();
        }else{
            previousDefaultSMSAppPackage = getPackageName();
        }
        // With an empty package name there is nothing to pass to the change dialog, so the
        // wireless settings screen opens instead and no result comes back.
        if(!"".equals(previousDefaultSMSAppPackage)){
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previousDefaultSMSAppPackage);
            startActivityForResult(intent, 6718);
        }else{
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
        }
    }
}
