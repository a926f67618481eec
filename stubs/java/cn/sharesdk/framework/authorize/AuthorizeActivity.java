/*
 * Stand-in, not the real library: ShareSDK's authorisation page. A platform opens it (extra
 * "platform": its name) when an action needs an account; the user names the account and confirms,
 * or leaves the page, and the platform hears which. The manifest declares it, with the app's
 * AuthorizeAdapter subclass as meta-data "AuthorizeAdapter".
 */
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.TitleLayout;

/**
 * Asks for an account name in a plain text field and hands it to the platform as the authorisation
 * result, unlike ShareSDK, whose page shows the platform's web sign-in. Leaving without confirming
 * reports null once, from onDestroy, and an unknown or missing platform name closes the page at
 * once with no report.
 */
public class AuthorizeActivity extends Activity {

	private Platform platform;
	private AuthorizeAdapter adapter;
	private boolean answered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("platform");
		platform = name == null ? null : ShareSDK.getPlatform(this, name);
		if (platform == null) {
			answered = true;
			finish();
			return;
		}
		LinearLayout root = new LinearLayout(this) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if (adapter != null) {
					adapter.onResize(w, h, oldw, oldh);
				}
			}
		};
		root.setOrientation(LinearLayout.VERTICAL);
		TitleLayout title = new TitleLayout(this);
		TextView label = new TextView(this);
		label.setText("帐号授权");
		label.setTextColor(Color.WHITE);
		title.addView(label);
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		final EditText account = new EditText(this);
		account.setHint("帐号");
		account.setSingleLine();
		Button confirm = new Button(this);
		confirm.setText("授权");
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String a = account.getText().toString().trim();
				if (TextUtils.isEmpty(a)) {
					account.setError("请输入帐号");
					return;
				}
				answered = true;
				platform.authorizeResult(a);
				finish();
			}
		});
		body.addView(account);
		body.addView(confirm);
		root.addView(title);
		root.addView(body);
		setContentView(root);
		adapter = newAdapter();
		if (adapter != null) {
			adapter.attach(this, title, name, body);
			adapter.onCreate();
		}
	}

	private AuthorizeAdapter newAdapter() {
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			String cls = info.metaData == null ? null : info.metaData.getString("AuthorizeAdapter");
			return cls == null ? null : (AuthorizeAdapter) Class.forName(cls).newInstance();
		} catch (Exception e) {
			Log.w("AuthorizeActivity", "no AuthorizeAdapter", e);
			return null;
		}
	}

	@Override
	public void finish() {
		if (adapter != null && adapter.onFinish()) {
			return;
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (!answered) {
			answered = true;
			platform.authorizeResult(null);
		}
		super.onDestroy();
	}
}
