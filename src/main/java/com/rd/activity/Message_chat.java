/*
 * Shows one chat conversation and lets the account add text messages to it. The partner comes from
 * the intent extra in onCreate or, when that resolves empty, from the partner box on the first
 * send, and is never changed once set. showMessages copies the conversation's messages into the
 * list the adapter reads, and each row is aligned and coloured by whether its sender equals
 * self().
 */
package com.rd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.rd.account.UserSession;
import com.rd.common.ShareUtils;
import com.rd.im.chat.UserIdResolver;
import com.rd.kx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat with one user (extra "userId": the partner's chat user name): the conversation's
 * messages, the partner's on the left and the account's own on the right, and a box to send a new
 * one. Opened without a partner, the screen asks for the partner's name first.
 */
public class Message_chat extends Activity {

	/**
	 * Empty until a partner is known; every read of the conversation is keyed on it, so
	 * showMessages and send check it first.
	 */
	private String partner;
	private EditText partnerEdit;
	private EditText inputEdit;
	private TextView titleView;
	/**
	 * Refilled whole by showMessages; the adapter reads only this list, never the conversation
	 * itself.
	 */
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private MessageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_chat);
		UserSession.init(this);
		titleView = (TextView) findViewById(R.id.chat_title);
		partnerEdit = (EditText) findViewById(R.id.chat_partner);
		inputEdit = (EditText) findViewById(R.id.chat_input);
		adapter = new MessageAdapter();
		((ListView) findViewById(R.id.chat_list)).setAdapter(adapter);
		findViewById(R.id.chat_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		// An empty result leaves the partner box visible so send() can take the name from it
		// instead.
		partner = UserIdResolver.resolve(getIntent().getStringExtra("userId"));
		if (TextUtils.isEmpty(partner)) {
			partnerEdit.setVisibility(View.VISIBLE);
		} else {
			titleView.setText(partner);
		}
		// With no partner yet this only clears the list.
		showMessages();
	}

	/** The account's own user name on the chat server. */
	private static String self() {
		return UserIdResolver.resolve(UserSession.getUserId());
	}

	final void showMessages() {
		messages.clear();
		if (!TextUtils.isEmpty(partner)) {
			messages.addAll(EMChatManager.getInstance().getConversation(partner).getAllMessages());
		}
		adapter.notifyDataSetChanged();
	}

	final void send() {
		if (TextUtils.isEmpty(partner)) {
			// The first send with no partner fixes it from the box; the box is then hidden and
			// later sends skip this branch.
			partner = UserIdResolver.resolve(partnerEdit.getText().toString());
			if (TextUtils.isEmpty(partner)) {
				ShareUtils.showMessage(this, R.string.chat_no_partner);
				return;
			}
			partnerEdit.setVisibility(View.GONE);
			titleView.setText(partner);
		}
		// Trimmed first, so text of only spaces counts as empty and is refused.
		String text = inputEdit.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			ShareUtils.showMessage(this, R.string.chat_empty);
			return;
		}
		// The message is stamped with the account as sender and the current time, then
		// showMessages reloads the whole list so the new one appears.
		EMChatManager.getInstance().getConversation(partner)
				.addMessage(new EMMessage(self(), text, System.currentTimeMillis()));
		inputEdit.setText("");
		showMessages();
	}

	private final class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.message_chat_item, parent, false);
			}
			EMMessage message = messages.get(position);
			TextView timeView = (TextView) convertView.findViewById(R.id.chat_time);
			TextView contentView = (TextView) convertView.findViewById(R.id.chat_content);
			boolean own = TextUtils.equals(message.getFrom(), self());
			// Fresh params on each bind, so a recycled row keeps no alignment rule from a message
			// of the other side.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, R.id.chat_time);
			params.addRule(own ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
			contentView.setLayoutParams(params);
			contentView.setBackgroundResource(own ? R.drawable.chatto_bg : R.drawable.chatfrom_bg);
			contentView.setText(message.getText());
			timeView.setText(DateFormat.format("yyyy-MM-dd kk:mm", message.getMsgTime()));
			return convertView;
		}
	}
}
