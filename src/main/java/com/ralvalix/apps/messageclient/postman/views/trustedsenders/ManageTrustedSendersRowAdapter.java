/*
 * Backs a ListView with a list of TrustedSender objects and shows each sender's name in a row
 * inflated from one layout. The list reference is kept until notifyDataSetChanged(List) swaps in a
 * new one and tells the attached list to redraw. Rows handed back by the list for reuse are
 * refilled rather than inflated again.
 */
package com.ralvalix.apps.messageclient.postman.views.trustedsenders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvalix.apps.messageclient.R;

import java.util.List;

public class ManageTrustedSendersRowAdapter extends BaseAdapter {

    private final Context context;

    private List<TrustedSender> trustedSenders;

    public ManageTrustedSendersRowAdapter(Context context,
                                          List<TrustedSender> trustedSenders) {
        this.context = context;
        this.trustedSenders = trustedSenders;
    }

    @Override
    public int getCount() {
        return trustedSenders.size();
    }

    @Override
    public TrustedSender getItem(int position) {
        return trustedSenders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so an id points at a sender only until the list is
        // replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrustedSender trustedSender = trustedSenders.get(position);

        View row = convertView;
        // A new row is inflated only when the list has no recycled row to hand back; a reused row
        // keeps its views and only its text is replaced below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.manage_trusted_senders_row, null);
        }

        TextView senderName = (TextView) row.findViewById(R.id.whitelist_sender_name);
        senderName.setText(trustedSender.getSendersName());
        return row;
    }

    /**
     * The backing list is replaced before the base notification, so that getCount and getView read
     * the new list on the redraw.
     */
    public void notifyDataSetChanged(List<TrustedSender> trustedSenders) {
        this.trustedSenders = trustedSenders;
        super.notifyDataSetChanged();
    }

}
