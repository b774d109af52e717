/*
 * Shows a two-option radio group for the spam filter level, preselects the level stored in
 * PostmanDatastore and saves each new selection straight back to it. The settings screen reads
 * that saved level for its summary, and back leaves by starting that screen again.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.ActivityHelper;
import com.ralvalix.apps.messageclient.postman.PostmanApplication;
import com.ralvalix.apps.messageclient.postman.SpamFilterLevel;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;

public class SpamFilterLevelView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PostmanApplication application = (PostmanApplication) getApplication();
        application.getTracker(PostmanApplication.TrackerName.APP_TRACKER);

        setContentView(R.layout.spam_filter_level_view);
        initializeView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop for analytics.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private void initializeView() {
        setTitle("Postman > Spam Filter Level");
        final PostmanDatastore mPostmanDatastore = PostmanDatastore.getInstance(this);

        RadioGroup filterLevelRadioGroup = (RadioGroup) findViewById(R.id.filter_level);
        initializeFilterLevelSettingsWithUserDefinedValues(filterLevelRadioGroup, mPostmanDatastore);
        // The listener is attached after the initial check, so the preselection does not trigger a
        // save.
        setOnCheckedChangeListenerForFilterLevelRadioGroup(filterLevelRadioGroup, mPostmanDatastore);
    }

    private void initializeFilterLevelSettingsWithUserDefinedValues(RadioGroup filterLevelRadioGroup, PostmanDatastore mPostmanDatastore) {
        final SpamFilterLevel spamFilterLevel = mPostmanDatastore.getSpamFilterLevelSetting();
        // Any stored level other than LOW checks the high button.
        if(spamFilterLevel.equals(SpamFilterLevel.LOW)) {
            filterLevelRadioGroup.check(R.id.filter_level_low);
        }else {
            filterLevelRadioGroup.check(R.id.filter_level_high);
        }
    }

    private void setOnCheckedChangeListenerForFilterLevelRadioGroup(RadioGroup filterLevelRadioGroup, final PostmanDatastore mPostmanDatastore) {
        filterLevelRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SpamFilterLevel spamFilterLevel;
                // Any checked id other than the low button maps to HIGH; each change is saved at
                // once, with no confirm step.
                if(checkedId == R.id.filter_level_low) {
                    spamFilterLevel = SpamFilterLevel.LOW;
                }else {
                    spamFilterLevel = SpamFilterLevel.HIGH;
                }
                mPostmanDatastore.saveSpamFilterLevelSetting(spamFilterLevel);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean isEventHandled = false;
        // Back starts a new settings screen, whose onCreate rebuilds the summary from the level
        // just saved; other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityHelper.startActivity(new Intent(this, SettingsView.class), this);
            isEventHandled = true;
        }
        return isEventHandled;
    }
}
