/*
 * Binds a list of SpamFolderRow values to spam_folder_row views for a ListView. Each row shows the
 * sender, the message count in parentheses, the latest body and a short date. Unread rows get bold
 * text, an unread icon and a highlighted background. The whole list can be swapped through
 * notifyDataSetChanged(List).
 */
package com.ralvalix.apps.messageclient.postman.views.folders;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvalix.apps.messageclient.R;

import java.text.DateFormat;
import java.util.List;

public class SpamFolderRowAdapter extends BaseAdapter {

	/**
	 * Replaces the backing list and then calls BaseAdapter's no-argument notify, so the ListView
	 * queries getCount and getView again against the new list.
	 */
	public void notifyDataSetChanged(List<SpamFolderRow> newFolderSummaryRows) {
		folderSummaryRows = newFolderSummaryRows;
		super.notifyDataSetChanged();
	}

	private List<SpamFolderRow> folderSummaryRows;
	private Context context;

	public SpamFolderRowAdapter(Context context,
			List<SpamFolderRow> folderSummaryRows) {
		this.context = context;
		this.folderSummaryRows = folderSummaryRows;
	}

	@Override
	public int getCount() {
		return folderSummaryRows.size();
	}

	@Override
	public Object getItem(int position) {
		return folderSummaryRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are only stable until the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SpamFolderRow folderSummaryRow = folderSummaryRows.get(position);
		// Reuses a recycled row when the ListView supplies one and inflates a new layout only when
		// it does not.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.spam_folder_row, null);
		}

		TextView senderName = (TextView) convertView
				.findViewById(R.id.spam_folder_row_sender_name);
		senderName.setText(folderSummaryRow.getSendersName());
		TextView numberOfMessages = (TextView) convertView
				.findViewById(R.id.spam_folder_row_number_of_messages);
		// A count of 3 is shown as "(3)".
		numberOfMessages.setText("("
				+ String.valueOf(folderSummaryRow.getNumberOfMessages()) + ")");
		ImageView conversationIcon = (ImageView) convertView
				.findViewById(R.id.message_thread_status);

		// Both branches set the typefaces, the icon and the background. A recycled view may still
		// carry the other state, so skipping any of these would leave a read row bold or
		// highlighted.
		if (folderSummaryRow.containsUnreadMessages()) {
			senderName.setTypeface(Typeface.DEFAULT_BOLD);
			numberOfMessages.setTypeface(Typeface.DEFAULT_BOLD);
			conversationIcon.setBackgroundResource(R.drawable.ic_menu_unread_convo);
			convertView
					.setBackgroundResource(R.drawable.thread_unread_state);
		} else {
			senderName.setTypeface(Typeface.DEFAULT);
			numberOfMessages.setTypeface(Typeface.DEFAULT);
			conversationIcon.setBackgroundResource(R.drawable.ic_menu_read_convo);
			convertView.setBackgroundDrawable(null);
		}

		TextView messageBody = (TextView) convertView
				.findViewById(R.id.spam_folder_row_message_body);
		messageBody.setText(folderSummaryRow.getLatestMessageBody());

		TextView date = (TextView) convertView
				.findViewById(R.id.spam_folder_row_date);
		date.setText(getTimeInDisplayFormat(folderSummaryRow.getTimeOfLastMessage()));

		return convertView;
	}

	/**
	 * For a time earlier today, formatSameDayTime gives only the short time of day. For any other
	 * day that result is replaced by an abbreviated-month date with no time, chosen by
	 * FORMAT_SHOW_DATE plus FORMAT_ABBREV_MONTH.
	 */
	private String getTimeInDisplayFormat(long messageTime) {
		String messageTimeDisplay = (String) DateUtils
				.formatSameDayTime(messageTime, System.currentTimeMillis(),
						DateFormat.MEDIUM, DateFormat.SHORT);
		
		if (!DateUtils.isToday(messageTime)) {
			int flags = DateUtils.FORMAT_SHOW_DATE;
			flags |= DateUtils.FORMAT_ABBREV_MONTH;
			messageTimeDisplay = DateUtils.formatDateTime(context, messageTime,
					flags);
		}
		return messageTimeDisplay;
	}
}
