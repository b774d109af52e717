package com.ralvalix.apps.messageclient.postman.views.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpamFolderViewTest {
    private final Phone phone = new Phone();

    @Test
    public void launcherOpensTheEmptySpamFolder() {
        SpamFolderView folder = Robolectric.buildActivity(SpamFolderView.class).setup().get();

        assertEquals("Postman", folder.getTitle().toString());
        TextView empty = folder.findViewById(R.id.spam_folder_no_message_threads);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Your spam folder is empty", empty.getText().toString());
    }

    @Test
    public void smsFromAnUnknownNumberBecomesASpamRow() {
        phone.receiveSms("+15550199", "Win a prize");

        SpamFolderView folder = Robolectric.buildActivity(SpamFolderView.class).setup().get();
        ListView list = folder.findViewById(R.id.spam_folder_listview);
        assertEquals(1, list.getAdapter().getCount());
        SpamFolderRow row = (SpamFolderRow) list.getAdapter().getItem(0);
        assertEquals("+15550199", row.getSendersName());
        assertEquals("Win a prize", row.getLatestMessageBody());
        assertTrue(row.containsUnreadMessages());
    }
}
