package com.rd.kx.util;

import android.content.Context;
import android.text.TextUtils;

import com.rd.kx.modal.WordFilterItem;

/**
 * The caption styles (word filters) a caption can take: the plain style, -1, with no picture
 * behind the text, and styles 0 to 16, each with its bubble picture (drawable word_filter_N) and
 * the text a new caption of that style starts with.
 */
public final class WordStore {
	/** How many styles there are besides the plain one. */
	private static final int FILTER_COUNT = 17;
	private static final String[] DEFAULT_TEXTS = {"点击输入字幕", "今天天气真好", "开心每一天", "我在这里"};
	private static WordStore instance;

	private final WordFilterItem plain;
	private final WordFilterItem[] filters = new WordFilterItem[FILTER_COUNT];

	private WordStore(Context context) {
		plain = new WordFilterItem(-1, 0, 0f, 0f, 1f, 1f, DEFAULT_TEXTS[0]);
		for (int i = 0; i < FILTER_COUNT; i++) {
			// A style whose picture the app lacks is drawn without one.
			int background = context.getResources().getIdentifier("word_filter_" + i, "drawable",
					context.getPackageName());
			// The text fills the middle of the bubble, clear of its edge and tail.
			filters[i] = new WordFilterItem(i, background, 0.15f, 0.15f, 0.85f, 0.75f,
					DEFAULT_TEXTS[i % DEFAULT_TEXTS.length]);
		}
	}

	public static synchronized WordStore getInstance(Context context) {
		if (instance == null) {
			instance = new WordStore(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The style with this index; the plain style for -1 or any index without a style.
	 */
	public WordFilterItem getFilter(int index) {
		return index >= 0 && index < FILTER_COUNT ? filters[index] : plain;
	}

	/**
	 * Whether the text is empty or is a style's starting text, that is, not written by the user.
	 */
	public boolean isDefaultText(String text) {
		if (TextUtils.isEmpty(text)) {
			return true;
		}
		for (String defaultText : DEFAULT_TEXTS) {
			if (defaultText.equals(text)) {
				return true;
			}
		}
		return false;
	}
}
