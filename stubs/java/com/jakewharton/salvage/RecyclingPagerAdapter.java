/*
 * Stand-in, not the real library (no registry serves it): a ViewPager adapter that recycles the
 * pages' views. A subclass builds a page in a(position, convertView) (obfuscated name kept), given a
 * view of a page that left the pager, or null.
 */
package com.jakewharton.salvage;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;

public abstract class RecyclingPagerAdapter extends PagerAdapter {

	private final ArrayDeque<View> scrap = new ArrayDeque<View>();

	public abstract View a(int position, View convertView);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = a(position, scrap.poll());
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		scrap.push(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void notifyDataSetChanged() {
		scrap.clear();
		super.notifyDataSetChanged();
	}
}
