/*
 * Opens SettingsView the way a user does, through the spam folder's menu, then builds whatever
 * activity that menu started. The tests check preference summaries and expect the level screen to
 * save through the datastore at once. List choices go through each preference's change listener,
 * as a real pick would. The tone items and the default-app item are expected to start other
 * activities or a dialog, and the tests read those back from the Robolectric shadows.
 */
package com.ralvalix.apps.messageclient.postman.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Telephony;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.Phone;
import com.ralvalix.apps.messageclient.postman.SpamFilterLevel;
import com.ralvalix.apps.messageclient.postman.alarms.PostmanNotificationAlarm;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.service.PostmanService;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The spam filter level and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {
    private final Phone phone = new Phone();

    private SettingsView openSettings() {
        // Building the settings from the intent the menu item started proves the item really leads
        // there.
        SpamFolderView folder = Robolectric.buildActivity(SpamFolderView.class).setup().get();
        shadowOf(folder).clickMenuItem(R.id.spam_folder_menu_filter_settings);
        return (SettingsView) Robolectric.buildActivity(SettingsView.class, shadowOf(phone.app).getNextStartedActivity()).setup().get();
    }

    @SuppressWarnings("deprecation")
    private static String summary(SettingsView settings, String key) {
        // findPreference is deprecated on PreferenceActivity, hence the suppression.
        return settings.findPreference(key).getSummary().toString();
    }

    /** The user picks an entry of a list preference. */
    @SuppressWarnings("deprecation")
    private static void choose(SettingsView settings, String key, String value) {
        ListPreference list = (ListPreference) settings.findPreference(key);
        // This mirrors ListPreference: the listener runs first, and the value is stored only if
        // the listener returns true, so a veto leaves the setting unchanged.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    @Test
    public void theFilterLevelIsSavedAtOnceAndShownInSettings() {
        phone.returningUser();
        SettingsView settings = openSettings();
        assertEquals("Currently the level is High", summary(settings, "spam_filter_level_pref_key"));
        // Clicking the level item starts SpamFilterLevelView, which is then built from that
        // started intent.
        settings.onPreferenceClick(settings.findPreference("spam_filter_level_pref_key"));
        SpamFilterLevelView level = (SpamFilterLevelView) Robolectric
                .buildActivity(SpamFilterLevelView.class, shadowOf(phone.app).getNextStartedActivity()).setup().get();

        // A click saves the level at once, with no confirm step. A newly opened settings screen
        // shows Low.
        level.findViewById(R.id.filter_level_low).performClick();
        assertEquals(SpamFilterLevel.LOW, PostmanDatastore.getInstance(phone.app).getSpamFilterLevelSetting());
        assertEquals("Currently the level is Low", summary(openSettings(), "spam_filter_level_pref_key"));
        level.findViewById(R.id.filter_level_high).performClick();
        assertEquals(SpamFilterLevel.HIGH, PostmanDatastore.getInstance(phone.app).getSpamFilterLevelSetting());
    }

    @Test
    public void durationsShowTheirSummariesAndAPauseResetsTheNotificationAlarm() {
        phone.returningUser();
        SettingsView settings = openSettings();
        assertEquals("Notify me instantly. Tap to change", summary(settings, "smart_notification_duration_pref_key"));
        assertEquals("Messages that have been in spam for more than 45 days will be deleted.", summary(settings, "message_duration_pref_key"));

        // Choosing "6" hours updates the summary and reschedules the notification alarm every
        // 21,600,000 ms.
        choose(settings, "smart_notification_duration_pref_key", "6");
        assertEquals("Notify me once every 6 hours. Tap to change", summary(settings, "smart_notification_duration_pref_key"));
        assertEquals(6 * 60 * 60 * 1000L, phone.alarmFor(PostmanNotificationAlarm.class).interval);
        choose(settings, "smart_notification_duration_pref_key", "1");
        // One hour uses the singular wording, not "every 1 hours".
        assertEquals("Notify me once every hour. Tap to change", summary(settings, "smart_notification_duration_pref_key"));
        choose(settings, "smart_notification_duration_pref_key", "-1");
        assertEquals("Never notify me. Tap to change", summary(settings, "smart_notification_duration_pref_key"));

        // Retention is stored as the string "30", the form the clean-up reads.
        choose(settings, "message_duration_pref_key", "30");
        assertEquals("Messages that have been in spam for more than 30 days will be deleted.", summary(settings, "message_duration_pref_key"));
        assertEquals("30", phone.preferences().getString("message_duration_pref_key", null));
    }

    @Test
    public void theToneItemsPickOrOfferTheUpgradeAndTheDefaultAppItemAsksToChange() {
        phone.returningUser();
        // The field is static, so the test sets the value the default-app item reads.
        PostmanService.realDefaultSMSAppPackageName = "";
        SettingsView settings = openSettings();

        settings.onPreferenceClick(settings.findPreference("safe_sms_notification_tone_pref_key"));
        // The safe tone item starts the ringtone picker for a result. receiveResult hands back a
        // picked URI, which is stored as a string.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), phone.preferences().getString("safe_notification_tone_uri_pref_value", null));

        settings.onPreferenceClick(settings.findPreference("smart_notification_tone_pref_key"));
        // The spam tone item opens a dialog instead of the picker. Its positive button starts the
        // store page for the premium key.
        assertEquals("Spam Notification Tone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.ralvalix.apps.messageclient.postmanpremiumkey",
                shadowOf(phone.app).getNextStartedActivity().getDataString());

        assertEquals("Postman is not the Default SMS App. Tap to change", summary(settings, "current_default_sms_app_pref_key"));
        // This item is handled by its own click listener, which is called directly. It asks the
        // system to make Postman the default SMS app.
        settings.findPreference("current_default_sms_app_pref_key").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("current_default_sms_app_pref_key"));
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        assertEquals(Phone.PACKAGE, request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }
}
