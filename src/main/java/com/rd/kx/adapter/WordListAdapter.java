package com.rd.kx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rd.kx.R;
import com.rd.kx.modal.WordInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The list of a video's captions: each row shows a caption's text and time span and can delete
 * it. One caption at a time is edited: selecting it keeps a copy, updateWord writes the edits into
 * the list, confirmEdit keeps them and cancelEdit puts the copy back (a caption that had no text
 * yet is removed instead).
 */
public class WordListAdapter extends BaseAdapter {

	public interface WordListListener {
		/** The caption at the position is now being edited. */
		void onEditItem(int position, WordInfo item);

		/** The caption with this id was removed. */
		void onItemRemoved(int id);

		/** The edits of this caption were kept. */
		void onItemChanged(WordInfo item);
	}

	private final LayoutInflater inflater;
	private final WordListListener listener;
	private final ArrayList<WordInfo> words = new ArrayList<WordInfo>();
	private int editingPosition = -1;
	private WordInfo original;

	public WordListAdapter(Context context, WordListListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	/** Shows these captions (the list is copied, not the captions). */
	public final void setWords(List<WordInfo> list) {
		words.clear();
		if (list != null) {
			words.addAll(list);
		}
		editingPosition = -1;
		original = null;
		notifyDataSetChanged();
	}

	/** The captions, in the list's order; changes to it change the list. */
	public final ArrayList<WordInfo> getWords() {
		return words;
	}

	/** Adds a caption at the end and starts editing it. */
	public final void addWord(WordInfo word) {
		words.add(word);
		selectItem(words.size() - 1);
	}

	/** Starts editing the caption at the position. */
	public final void selectItem(int position) {
		if (position < 0 || position >= words.size()) {
			return;
		}
		editingPosition = position;
		original = new WordInfo(words.get(position));
		notifyDataSetChanged();
		if (listener != null) {
			listener.onEditItem(position, words.get(position));
		}
	}

	/**
	 * Writes an edit into the caption at the index. Positions are fractions of the picture: left
	 * and top of the caption's view, its width and height, and its centre (anchor).
	 */
	public final void updateWord(int index, String text, long start, long end, Double left, Double top,
			int angle, float scale, int color, String fontPath, double widthRatio, double heightRatio,
			int textStyle, float[] anchor, int filterIndex) {
		if (index < 0 || index >= words.size()) {
			return;
		}
		WordInfo word = words.get(index);
		word.setText(text);
		word.setStart(start);
		word.setEnd(end);
		word.setLeft(left);
		word.setTop(top);
		word.setRotateAngle(angle);
		word.setDisf(scale);
		word.setTextColor(color);
		word.setTtfLocalPath(fontPath);
		word.setWidthX(widthRatio);
		word.setHeightY(heightRatio);
		word.setCenterXY(anchor);
		word.setFilterId(filterIndex);
		word.setStyle(textStyle);
		notifyDataSetChanged();
	}

	/** Keeps the edits of the caption at the index. */
	public final void confirmEdit(int index) {
		editingPosition = -1;
		original = null;
		notifyDataSetChanged();
		if (listener != null && index >= 0 && index < words.size()) {
			listener.onItemChanged(words.get(index));
		}
	}

	/**
	 * Drops the edits of the caption at the index; a caption that had no text before is removed.
	 */
	public final void cancelEdit(int index) {
		if (index >= 0 && index < words.size() && original != null && index == editingPosition) {
			if (original.getText() == null || original.getText().length() == 0) {
				remove(index);
			} else {
				words.set(index, original);
			}
		}
		editingPosition = -1;
		original = null;
		notifyDataSetChanged();
	}

	private void remove(int index) {
		WordInfo word = words.remove(index);
		if (editingPosition == index) {
			editingPosition = -1;
			original = null;
		} else if (editingPosition > index) {
			editingPosition--;
		}
		notifyDataSetChanged();
		if (listener != null) {
			listener.onItemRemoved(word.getId());
		}
	}

	@Override
	public int getCount() {
		return words.size();
	}

	@Override
	public Object getItem(int position) {
		return words.get(position);
	}

	@Override
	public long getItemId(int position) {
		return words.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.word_list_item, parent, false);
		}
		WordInfo word = words.get(position);
		TextView text = (TextView) convertView.findViewById(R.id.tvWordItemText);
		text.setText(word.getText());
		TextView time = (TextView) convertView.findViewById(R.id.tvWordItemTime);
		time.setText(formatTime(word.getStart()) + "-" + formatTime(word.getEnd()));
		convertView.setSelected(position == editingPosition);
		convertView.findViewById(R.id.tvWordItemDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (position < words.size()) {
					remove(position);
				}
			}
		});
		return convertView;
	}

	/** Minutes and seconds, as 01:05. */
	private static String formatTime(long ms) {
		long seconds = Math.max(0, ms) / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
