/*
 * Lets the user type a short block of text, style it with a downloaded font, a text color and a
 * background color, and save the rendered text view as a PNG image returned to the caller.
 * onCreate wires the mode tabs, the color pickers and the font list to the ExtEditPic. After short
 * delays, it restores any ExtPicInfo passed in the intent and sizes the pickers once layout
 * exists. Every text change re-fits the font size so the longest line fits the view's width and
 * one sixth of its height. Saving snapshots the view's drawing cache to a temp file and returns
 * both the image object and the updated ExtPicInfo.
 */
package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rd.lib.storage.AppInfo;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpkuisdk.manager.ClipRegistry;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.ui.ColorPicker;
import com.rd.xpkuisdk.ui.ExtEditPic;
import com.rd.xpkuisdk.util.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

// 文本编辑
public class ExtPhotoActivity extends BaseActivity {

	/**
	 * Released in onDestroy; font choices from it arrive through fontSelectListener.
	 */
	private MaterialListPanel fontLoader;// 下载好的字体列表

	ColorPicker textColorPicker;
	ColorPicker backgroundColorPicker;

	private ExtPicInfo picInfo;
	DisplayMetrics displayMetrics;

	/**
	 * Reused buffer that receives the picker container's visible area once layout has happened.
	 */
	Rect visibleRect = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = "编辑文本";

		visibleRect = new Rect();

		setContentView(R.layout.activity_editpic);

		// Paired with ClipRegistry release at the end of onDestroy.
		ClipRegistry.getInstance().init(this);

		picInfo = getIntent().getParcelableExtra(
				ExtPhotoActivity.EXTRA_Ext_PIC_INFO);

		backgroundColorPicker = (ColorPicker) findViewById(R.id.backgroundColorPicker);
		backgroundColorPicker.setOnColorChangedListener(backgroundColorListener);
		fontListView = (ListView) findViewById(R.id.listView_font);
		findViewById(R.id.btn_save).setOnClickListener(saveClickListener);
		modeGroup = (RadioGroup) findViewById(R.id.modeGroup);
		modeGroup.setOnCheckedChangeListener(modeChangeListener);
		textColorPicker = (ColorPicker) findViewById(R.id.textColorPicker);
		textColorPicker.setOnColorChangedListener(textColorListener);

		findViewById(R.id.btn_back).setOnClickListener(backClickListener);
		TextView tv = (TextView) findViewById(R.id.topTitle);
		tv.setText(pageName);
		View publishButton = findViewById(R.id.btn_publish);
		publishButton.setVisibility(View.VISIBLE);
		publishButton.setOnClickListener(saveClickListener);

		editText = (ExtEditPic) findViewById(R.id.editText);
		editText.addTextChangedListener(textWatcher);
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consuming ENTER once the editor already shows six or more lines blocks further
				// line breaks; all other keys pass through. This matches the one-sixth-height
				// limit used when fitting the text size.
				return keyCode == KeyEvent.KEYCODE_ENTER
						&& editText.getLineCount() >= 6; // 监听回车键
			}
		});
		fontLoader = new MaterialListPanel(fontListView, fontSelectListener);

		PreviewFrameLayout previewFrame = (PreviewFrameLayout) findViewById(R.id.previewFrame);
		// Width-to-height ratio of about 1.78 for the preview area.
		previewFrame.setAspectRatio(1.7777777910232544);
		// Runs after 100 ms rather than immediately. If the stored font cannot be loaded, the
		// editor falls back to the default typeface and clears its path, so the bad path is not
		// saved back. The caret is moved to the end after a further 100 ms.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (picInfo != null) {
					editText.setText(picInfo.getText());
					editText.setBgColor(picInfo.getBgColor());
					String path = picInfo.getTtfPath();
					try {
						editText.setTtfPath(path);
						if (!TextUtils.isEmpty(path))
							editText.setTypeface(Typeface.createFromFile(path));
					} catch (Exception e) {
						editText.setTypeface(null);
						editText.setTtfPath("");
					}

					editText.setTextColor(picInfo.getTextColor());
					editText.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.isEmpty(picInfo.getText()))
								editText.setSelection(picInfo.getText().length());
						}
					}, 100);
				}
			}
		}, 100);
		displayMetrics = AppInfo.getDisplayMetrics();

		// fontReceiver applies each font announced by a "TTF_downLoaded" broadcast; it is
		// unregistered in onDestroy.
		downloadFilter = new IntentFilter("TTF_downLoaded");
		registerReceiver(fontReceiver, downloadFilter);

		// After 200 ms the picker container has a measurable visible rect, so both pickers are
		// given full screen width and that visible height. After another 200 ms the soft keyboard
		// is toggled and the editor takes focus.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				View v = findViewById(R.id.container_picker);
				v.getLocalVisibleRect(visibleRect);
				int[] location = new int[2];
				v.getLocationInWindow(location);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						displayMetrics.widthPixels, visibleRect.height());
				textColorPicker.setLayoutParams(lp);
				backgroundColorPicker.setLayoutParams(lp);
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
						editText.requestFocus();
						editText.setFocusable(true);
						editText.setFocusableInTouchMode(true);
					}
				}, 200);
			}
		}, 200);
	}

	@Override
	protected void onDestroy() {
		// Must match the registerReceiver call in onCreate.
		unregisterReceiver(fontReceiver);
		fontLoader.release();
		super.onDestroy();
		ClipRegistry.getInstance().release();
	}

	/**
	 * Renders the editor through its drawing cache, writes it as PNG at quality 100 to saveFile,
	 * and returns {width, height} of that bitmap. Write errors are only printed, so the sizes are
	 * returned even when the file was not written.
	 */
	private int[] save(String saveFile) {

		int[] wh = new int[2];
		editText.setDrawingCacheEnabled(true);// 开启绘图缓存，以取得文本的图片

		Bitmap b = editText.getDrawingCache();

		File file = new File(saveFile);
		if (file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Sizes are read before the bitmap is recycled below.
		wh[0] = b.getWidth();
		wh[1] = b.getHeight();
        FileOutputStream out = null;
		try {
            out = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The cache is switched off and the bitmap recycled only after the PNG has been written; b
		// must not be used after this.
		editText.setDrawingCacheEnabled(false);// 用完后关闭绘图缓存
		b.recycle();

		return wh;
	}

	ExtEditPic editText;

	private RadioGroup modeGroup;

	private ListView fontListView;
	private static final String EXTRA_Ext_PIC_INFO = "extra_ext_pic_info";

	/**
	 * Reads the font path from the "ttf" extra. An empty path is stored but leaves the typeface
	 * unchanged; a font that fails to load resets to the default typeface and an empty path.
	 */
	private BroadcastReceiver fontReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String ttfPath = intent.getStringExtra("ttf");

			try {
				editText.setTtfPath(ttfPath);
				if (!TextUtils.isEmpty(ttfPath))
					editText.setTypeface(Typeface.createFromFile(ttfPath));
			} catch (Exception e) {
				editText.setTypeface(null);
				editText.setTtfPath("");
			}
		}
	};
	private IntentFilter downloadFilter;
	/**
	 * Hides the keyboard, then shows exactly one of the three panels for a known id; any other id
	 * leaves visibility unchanged.
	 */
	private RadioGroup.OnCheckedChangeListener modeChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			if (checkedId == R.id.modeFont) {
				fontListView.setVisibility(View.VISIBLE);
				textColorPicker.setVisibility(View.GONE);
				backgroundColorPicker.setVisibility(View.GONE);
			} else if (checkedId == R.id.modeTextColor) {
				textColorPicker.setVisibility(View.VISIBLE);
				backgroundColorPicker.setVisibility(View.GONE);
				fontListView.setVisibility(View.GONE);
			} else if (checkedId == R.id.modeBackgroundColor) {
				backgroundColorPicker.setVisibility(View.VISIBLE);
				textColorPicker.setVisibility(View.GONE);
				fontListView.setVisibility(View.GONE);
			}
		}
	};

	private ColorPicker.OnColorChangedListener textColorListener = new ColorPicker.OnColorChangedListener() {

		@Override
		public void onColorChanged(int color) {
			editText.setTextColor(color);
		}
	};
	private ColorPicker.OnColorChangedListener backgroundColorListener = new ColorPicker.OnColorChangedListener() {

		@Override
		public void onColorChanged(int color) {
			editText.setBgColor(color);
		}
	};
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	/**
	 * Unlike the receiver, this listener has no empty-path check; any load failure resets the
	 * editor to the default typeface and an empty path.
	 */
	private MaterialListPanel.MaterialSelectListener fontSelectListener = new MaterialListPanel.MaterialSelectListener() {

		@Override
		public void onMaterialSelected(String path) {
			try {
				editText.setTtfPath(path);
				editText.setTypeface(Typeface.createFromFile(path));
			} catch (Exception e) {
				editText.setTypeface(null);
				editText.setTtfPath("");
			}
		}
	};
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Because the text is trimmed first, trailing blank lines do not count. The font size
		// starts at 100 px and drops by 2 until the longest line's measured width fits the view
		// width and leading+ascent+descent fits one sixth of the view height. For example, a 300
		// px tall view allows 50 px per line.
		@Override
		public void afterTextChanged(Editable s) {
			String string = editText.getText().toString().trim();
			String[] strings = string.split("\n");
			String str = "";
			ArrayList<String> list = new ArrayList<>();
			for (int i = 0; i < strings.length; i++) {
				String tmp = strings[i];
				// Every line except the last goes to setTextLines. For example, "ab\ncde" gives
				// list ["ab"] and longest line "cde".
				if (i < strings.length - 1)
					list.add(tmp);
				if (str.length() < tmp.length()) {
					str = tmp;
				}
			}
			editText.setTextLines(list);
			String str1 = str;

			int maxLength = editText.getWidth();
			int maxHeight = editText.getHeight() / 6;

			float textSize = 100;

			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			while (true) {
				textPaint.setTextSize(textSize);
				if (textPaint.measureText(str1) > maxLength)// 长度不够
				{
					textSize -= 2;
					continue;
				}

				Paint.FontMetrics fm = textPaint.getFontMetrics(); // 高度
				if (Math.abs(fm.leading) + Math.abs(fm.ascent) + Math.abs(fm.descent) > maxHeight)// 高度不够
				{
					textSize -= 2;
					continue;
				}
				break;
			}
			// textSize stays an even whole number (100, 98, ...), so the int cast loses nothing.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) textSize);
		}
	};
	/**
	 * Shared by the save and publish buttons. An existing ExtPicInfo is updated in place and the
	 * result carries a single ImageObject under "extra_media_objects"; new text creates an
	 * ExtPicInfo and sends a one-element list instead. Both cases attach the ExtPicInfo and finish
	 * with RESULT_OK.
	 */
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String randomSvae = StoragePaths.getTempPath("Temp_bmp_", "png");
			int[] wh = save(randomSvae);
			ImageObject ex = new ImageObject(randomSvae,
					3000, wh[0], wh[1]);
			Intent data = new Intent();
			if (picInfo != null) {
				picInfo.setText(editText.getText().toString());
				picInfo.setTextColor(editText.getTextColorValue());
				picInfo.setBgColor(editText.getBgColor());
				picInfo.setTtfPath(editText.getTtfPath());
				data.putExtra("extra_media_objects", ex);
			} else {
				picInfo = new ExtPicInfo(editText.getTextColorValue(),
						editText.getBgColor(), editText.getText()
								.toString(), editText.getTtfPath());
				ArrayList<Parcelable> insertList = new ArrayList<>();
				insertList.add(ex);
				data.putParcelableArrayListExtra("extra_media_objects",
						insertList);
			}
			recordEvent("onEditPic", "编辑图片");

			data.putExtra(EXTRA_Ext_PIC_INFO, picInfo);
			setResult(RESULT_OK, data);
			finish();
		}
	};
}
