/*
 * Binds a list of PostmanMessage values to message_thread_row views. Each row shows "sender: full
 * body" and a "Received: " line built from the message's display time. The backing list can be
 * swapped through notifyDataSetChanged(List).
 */
package com.ralvalix.apps.messageclient.postman.views.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;

import java.util.List;

public class MessageThreadRowAdapter extends BaseAdapter {

	private List<PostmanMessage> postmanMessages;
	private Context context;

	public MessageThreadRowAdapter(List<PostmanMessage> postmanMessages,
			Context context) {
		this.postmanMessages = postmanMessages;
		this.context = context;
	}

	@Override
	public int getCount() {
		return postmanMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return postmanMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an id refers to a message only until the list is
		// replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PostmanMessage postmanMessage = postmanMessages.get(position);
		// Inflates a new row only when there is no recycled view to reuse.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.message_thread_row, null);

		}

		TextView messageContents = (TextView) convertView
				.findViewById(R.id.message_thread_contents);

		// The text is the sender, a colon and a space, then the whole message body.
		messageContents.setText(postmanMessage.getSender() + ": "
				+ postmanMessage.getEntireMessageBody());

		TextView messageDate = (TextView) convertView
				.findViewById(R.id.message_thread_date);

		messageDate.setText("Received: "
				+ postmanMessage.getDisplayReceivedTime());

		return convertView;
	}

	/**
	 * Swaps in the new list and then calls the inherited no-argument notifyDataSetChanged, so the
	 * ListView redraws from the new list.
	 */
	public void notifyDataSetChanged(List<PostmanMessage> newPostmanMessages) {
		this.postmanMessages = newPostmanMessages;
		this.notifyDataSetChanged();
	}

}
