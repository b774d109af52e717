/*
 * Shows the terms text from a layout with its links made tappable, reports visibility to
 * analytics, and on back opens the about screen instead of finishing.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.ActivityHelper;
import com.ralvalix.apps.messageclient.postman.PostmanApplication;

public class TermsAndConditions extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PostmanApplication application = (PostmanApplication) getApplication();
        application.getTracker(PostmanApplication.TrackerName.APP_TRACKER);

        setContentView(R.layout.termsandconditions);
        TextView termsAndConditions = (TextView) findViewById(R.id.terms_and_conditions_body);
        // The movement method lets link spans in the TextView respond to taps; the null check
        // skips this when the layout has no such view.
        if (termsAndConditions != null) {
            termsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        }
        setTitle("Terms And Conditions");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean isEventHandled = false;
        // Other keys return false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityHelper.startActivity(new Intent(this, AboutView.class), this);
            isEventHandled = true;
        }
        return isEventHandled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
