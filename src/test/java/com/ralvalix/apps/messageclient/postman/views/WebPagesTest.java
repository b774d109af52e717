/*
 * Checks screens that load bundled asset pages in a WebView and hand the page an object named
 * JavaScriptInterface. pageCalls invokes that object's methods by reflection, as the page's script
 * would, and the tests pass links to the WebViewClient to see which intents start. follow builds
 * whichever activity the app started last, so menu items, links and Back can be followed screen by
 * screen.
 */
package com.ralvalix.apps.messageclient.postman.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.Phone;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Scanner;

/** The About, Terms, Help, Welcome and upgrade pages. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private final Phone phone = new Phone();

    private <T extends Activity> T openFromFolderMenu(int item) {
        SpamFolderView folder = Robolectric.buildActivity(SpamFolderView.class).setup().get();
        shadowOf(folder).clickMenuItem(item);
        return follow();
    }

    /** Opens the screen the app started last. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T follow() {
        Intent next = shadowOf(phone.app).getNextStartedActivity();
        try {
            // The started component's class name is loaded and narrowed to an Activity, so one
            // helper can build any screen.
            return (T) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class fails the test with the cause attached.
            throw new AssertionError(e);
        }
    }

    private static WebView page(Activity activity) {
        return activity.findViewById(R.id.my_webview_control);
    }

    /** The page calls a method of the interface the screen gave it. */
    private static Object pageCalls(Activity activity, String method) {
        Object javaScriptInterface = shadowOf(page(activity)).getJavascriptInterface("JavaScriptInterface");
        // callInstanceMethod invokes the named method with no arguments and returns its result.
        return ReflectionHelpers.callInstanceMethod(javaScriptInterface, method);
    }

    private String asset(String name) throws Exception {
        try (InputStream in = phone.app.getAssets().open(name)) {
            // The \A delimiter makes the scanner read the whole stream as one token.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    private String startedData() {
        return shadowOf(phone.app).getNextStartedActivity().getDataString();
    }

    @Test
    public void aboutShowsTheVersionThroughItsPageAndFollowsItsLinks() throws Exception {
        phone.returningUser();
        AboutView about = openFromFolderMenu(R.id.spam_folder_menu_about);
        assertEquals("file:///android_asset/postman_about.html", shadowOf(page(about)).getLastLoadedUrl());
        // The asset check confirms the page itself makes this call, so calling it from the test
        // matches what the page does.
        assertTrue(asset("postman_about.html").contains("JavaScriptInterface.setPostmanVersion()"));
        pageCalls(about, "setPostmanVersion");
        // The interface answers by loading a javascript: URL that hands the version string back to
        // the page.
        assertEquals("javascript:setPostmanVersion('Postman v1.0');", shadowOf(page(about)).getLastLoadedUrl());

        // A store link is opened as a market-scheme intent. Other links open as they are, outside
        // the WebView.
        shadowOf(page(about)).getWebViewClient().shouldOverrideUrlLoading(page(about), "http://play.google.com/store/apps/details?id=com.ralvalix.apps.messageclient");
        assertEquals("market://details?id=com.ralvalix.apps.messageclient", startedData());
        shadowOf(page(about)).getWebViewClient().shouldOverrideUrlLoading(page(about), "http://ralvalix.example/postman");
        assertEquals("http://ralvalix.example/postman", startedData());

        // The terms link opens the TermsAndConditions screen instead of loading in place.
        shadowOf(page(about)).getWebViewClient().shouldOverrideUrlLoading(page(about), "file:///android_asset/terms-and-conditions");
        TermsAndConditions terms = follow();
        assertEquals("Terms And Conditions", terms.getTitle().toString());
        // Back from the terms screen starts AboutView rather than only finishing.
        terms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(AboutView.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpAndWelcomeLoadTheHelpPageAndBackGoesToTheFolder() {
        phone.returningUser();
        HelpView help = openFromFolderMenu(R.id.spam_folder_menu_help);
        assertEquals("file:///android_asset/postman_help.html", shadowOf(page(help)).getLastLoadedUrl());
        // Help and Welcome load the same page. The interface tells the page which screen it is in:
        // false here, true for WelcomeScreen.
        assertEquals(false, pageCalls(help, "isWelcomeScreen"));
        help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(SpamFolderView.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());

        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        assertEquals("file:///android_asset/postman_help.html", shadowOf(page(welcome)).getLastLoadedUrl());
        assertEquals(true, pageCalls(welcome, "isWelcomeScreen"));
    }

    @Test
    public void theUpgradeNoticeOffersTheKeyAndLaterReturnsToTheFolder() throws Exception {
        phone.returningUser();
        UpgradeNotice notice = Robolectric.buildActivity(UpgradeNotice.class).setup().get();
        assertEquals("file:///android_asset/postman_upgrade_notice.html", shadowOf(page(notice)).getLastLoadedUrl());
        assertTrue(asset("postman_upgrade_notice.html").contains("JavaScriptInterface.upgradeLaterClick()"));

        // The upgrade link is rewritten to the market scheme for the premium key.
        shadowOf(page(notice)).getWebViewClient().shouldOverrideUrlLoading(page(notice),
                "http://market.android.com/details?id=com.ralvalix.apps.messageclient.postmanpremiumkey");
        assertEquals("market://details?id=com.ralvalix.apps.messageclient.postmanpremiumkey", startedData());
        // The page's later button finishes the notice and returns to the spam folder.
        pageCalls(notice, "upgradeLaterClick");
        assertTrue(notice.isFinishing());
        assertEquals(SpamFolderView.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    }
}
