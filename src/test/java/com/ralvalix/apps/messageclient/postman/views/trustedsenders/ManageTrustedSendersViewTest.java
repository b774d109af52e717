/*
 * Checks the trusted senders screen reached from the spam folder's menu. Three senders are stored
 * through PostmanDatastore, and the screen is built from the intent the folder starts. Removing
 * one sender needs a positive answer to its dialog. Removing all of them leaves an empty list,
 * shows the empty text and hides the remove-all item.
 */
package com.ralvalix.apps.messageclient.postman.views.trustedsenders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.Phone;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The trusted senders screen. */
@RunWith(RobolectricTestRunner.class)
public class ManageTrustedSendersViewTest {
    private final Phone phone = new Phone();

    @Test
    public void listRemoveOneAfterYesThenRemoveAll() {
        phone.returningUser();
        PostmanDatastore.getInstance(phone.app).addTrustedSenders(Arrays.asList(
                new TrustedSender("VM-BANK"), new TrustedSender("+15550100"), new TrustedSender("VM-SHOP")));
        SpamFolderView folder = Robolectric.buildActivity(SpamFolderView.class).setup().get();
        shadowOf(folder).clickMenuItem(R.id.spam_folder_menu_manage_trusted_senders);
        // The menu click only queues the intent, so the test builds the activity from that intent
        // to open the screen.
        ManageTrustedSendersView view = (ManageTrustedSendersView) Robolectric
                .buildActivity(ManageTrustedSendersView.class, shadowOf(phone.app).getNextStartedActivity()).setup().get();
        ListView list = view.findViewById(R.id.manage_trusted_senders_listview);
        assertEquals(3, list.getAdapter().getCount());
        // The senders were added as VM-BANK, +15550100, VM-SHOP, yet +15550100 comes first, so the
        // list is not kept in insertion order; '+' sorts before 'V' by character code.
        assertEquals("+15550100", ((TrustedSender) list.getAdapter().getItem(0)).getSendersName());

        view.onContextItemSelected(Phone.contextItem(R.id.manage_trusted_senders_context_menu_remove_sender, 0));
        // Negative keeps all three senders; positive removes only position 0 and untrusts it in
        // the datastore as well.
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getAdapter().getCount());
        view.onContextItemSelected(Phone.contextItem(R.id.manage_trusted_senders_context_menu_remove_sender, 0));
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(PostmanDatastore.getInstance(phone.app).isSenderTrusted("+15550100"));

        shadowOf(view).clickMenuItem(R.id.manage_trusted_senders_view_menu_remove_all);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.whitelist_empty_text).getVisibility());
        // The remove-all item is hidden once no sender is left to remove.
        assertFalse(Phone.optionsMenu(view).findItem(R.id.manage_trusted_senders_view_menu_remove_all).isVisible());
    }
}
