package com.rd.im.chat;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMConversation;

import java.util.List;

/**
 * The rows of the conversation list: the partner's nickname (its chat user name when none is
 * saved), and the time and number of the messages. It shows the list it is given as that list
 * changes.
 */
public class ConversationAdapter extends BaseAdapter {

	private final Context context;
	private final List<EMConversation> conversations;

	public ConversationAdapter(Context context, List<EMConversation> conversations) {
		this.context = context;
		this.conversations = conversations;
	}

	@Override
	public int getCount() {
		return conversations.size();
	}

	@Override
	public Object getItem(int position) {
		return conversations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Empties the list. */
	public void clear() {
		conversations.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent,
					false);
		}
		EMConversation conversation = conversations.get(position);
		String name = conversation.getUserName();
		User contact = ContactSyncer.getContact(name);
		if (contact != null && !TextUtils.isEmpty(contact.getNick())) {
			name = contact.getNick();
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(name);
		int count = conversation.getAllMessages().size();
		String time = count == 0 ? "" : DateFormat.format("MM-dd kk:mm",
				conversation.getLastMessage().getMsgTime()).toString();
		((TextView) view.findViewById(android.R.id.text2)).setText(time + "  " + count + "条消息");
		return view;
	}
}
