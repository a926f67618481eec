/*
 * Lists the phone numbers in the device's contacts and, on a tap, opens the messaging app
 * addressed to that number with the invitation text filled in. On Android 6 and later the contacts
 * are read only after the READ_CONTACTS permission is granted; if it is refused, the list stays
 * empty and its empty view shows.
 */
package com.rd.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rd.kx.R;

import java.util.ArrayList;

/**
 * Invites friends from the phone's contacts: the contacts with a phone number are listed, and a
 * tap opens a text message with the invitation to the one chosen.
 */
public class InviteContactActivity extends Activity {

	/**
	 * names and numbers are parallel lists: at each list position, names holds the label shown and
	 * numbers the number texted, so both must be changed together.
	 */
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String> numbers = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_contact);
		findViewById(R.id.invite_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ListView listView = (ListView) findViewById(R.id.invite_list);
		listView.setEmptyView(findViewById(R.id.invite_empty));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				invite(numbers.get(position));
			}
		});
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 1);
		} else {
			loadContacts();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is not checked; only the first result, for the single permission asked
		// for, decides.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadContacts();
		}
	}

	final void loadContacts() {
		names.clear();
		numbers.clear();
		// Returns one row per phone number, sorted by name, so a contact with two numbers appears
		// twice. Columns 0 and 1 follow the projection's order.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String number = cursor.getString(1);
				names.add(cursor.getString(0) + "  " + number);
				numbers.add(number);
			}
			cursor.close();
		}
		// The adapter wraps the names list itself, so this call is what makes the new rows show.
		adapter.notifyDataSetChanged();
	}

	final void invite(String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", getString(R.string.invite_text));
		startActivity(intent);
	}
}
