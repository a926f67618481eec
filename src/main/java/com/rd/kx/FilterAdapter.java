package com.rd.kx;

import android.content.Context;

import com.rd.kx.ui.HorizontalListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fills the camera's filter row: one item per camera color effect, its position as its id, titled
 * with the effect's Chinese name where the app has one.
 */
final class FilterAdapter {
	private final List<String> effects;
	private final String[] titles;
	private final List<String> names = new ArrayList<String>();

	FilterAdapter(Context context) {
		effects = Arrays.asList(context.getResources().getStringArray(R.array.camera_filter_effects));
		titles = context.getResources().getStringArray(R.array.camera_filter_titles);
	}

	/** Shows these effect names (none when null) in the list, nothing selected. */
	final void bind(HorizontalListView list, List<String> filterNames) {
		names.clear();
		if (filterNames != null) {
			names.addAll(filterNames);
		}
		list.clearItems();
		for (int i = 0; i < names.size(); i++) {
			int known = effects.indexOf(names.get(i));
			list.addItem(i, 0, known >= 0 ? titles[known] : names.get(i));
		}
	}

	/** The effect name at this position, which the camera view applies. */
	final String getItemPath(int position) {
		return names.get(position);
	}
}
