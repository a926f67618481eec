/*
 * Builds the filter picker for the video editor and reports the user's choice to the host
 * activity. onAttach keeps the activity as the EditorController, and onCreateView fills a
 * horizontal list with a default label followed by seven FilterItemView groups, each holding a
 * list of ConItem options. It then selects the entry matching the editor's current filter. When an
 * item is picked, onItemSelected remaps the index, stores it in the static filterType, passes it
 * to the editor and releases the previously selected item.
 */
package com.rd.xpkuisdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rd.xpkuisdk.EditorController;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.adapter.ItemList;
import com.rd.xpkuisdk.model.BaseTransitionItem;
import com.rd.xpkuisdk.model.ConItem;
import com.rd.xpkuisdk.model.FilterItemView;
import com.rd.xpkuisdk.model.ImageCache;
import com.rd.xpkuisdk.model.LabelInfo;
import com.rd.xpkuisdk.model.LabelItemView;
import com.rd.xpkuisdk.ui.HorizontalListViewEx;
import com.rd.xpkuisdk.util.SizeConfig;

import java.util.ArrayList;

/**
 * Receives selection callbacks from every item it builds, since each LabelItemView and
 * FilterItemView is given this fragment as its listener.
 */
public class FilterFragment extends BaseFragment implements
		BaseTransitionItem.OnItemSelectListener {

	/**
	 * Holds the default label and the seven filter groups in the order they are shown; it is
	 * created anew on each onCreateView.
	 */
	private ItemList adapter;
	private Context context;

	/**
	 * The host activity, which must implement EditorController; it supplies the starting filter
	 * and receives each new one.
	 */
	private EditorController listener;

	/**
	 * Public and static, so the last value sent to setFilter outlives this fragment and can be
	 * read elsewhere; it starts at 0 and holds the remapped index, so 1 or 2 rather than 40 or 41.
	 */
	public static int filterType = 0;

	private HorizontalListViewEx listView;
	private LinearLayout tabContainer;

	/**
	 * The item last reported as selected, kept so it can be released when another one is chosen.
	 */
	private BaseTransitionItem selectedItem;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		// The cast throws ClassCastException during attach if the host activity does not implement
		// EditorController, so any activity hosting this fragment must implement it.
		listener = (EditorController) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// pageTitle is set here from the string resource rather than in onCreateView, so the title
		// is available before any view exists.
		pageTitle = getString(ResourceIds.StringIds.fragment_filter_title);
	};

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout parameters from the XML are not
		// applied against the container; the lint suppression above is for this.
		View rootView = inflater.inflate(
				ResourceIds.LayoutIds.fragment_filter, null);
		// ImageCache is set up with the activity before the thumbnail default size is applied; the
		// returned instance is not kept.
		ImageCache.getInstance(getActivity());
		ImageCache.setDefaultSize(SizeConfig.thumbnailSize, SizeConfig.thumbnailSize);
		tabContainer = (LinearLayout) rootView.findViewById(ResourceIds.Ids.tab_container);
		listView = (HorizontalListViewEx) rootView
				.findViewById(ResourceIds.Ids.filter_list);
		// The list is told about the tab container before any items are added.
		listView.setParentContainer(tabContainer);
		adapter = new ItemList();
		// This local shadows the context field with the same value, so the item constructors below
		// all receive the attached activity.
		Context context = this.context;
		// 素材列表
		adapter.add(new LabelItemView(context, this,
				new LabelInfo(ResourceIds.DrawableIds.filter_default, context
						.getString(ResourceIds.StringIds.filter_default),
						ResourceIds.DrawableIds.filter_item_badge), 0, false));

		// Entries are numbered 5 to 41 with no gaps across the groups, and the default label uses
		// 0. Entry 40 (black and white) and entry 41 (years) are the two values that
		// onItemSelected remaps.
		ArrayList<ConItem> p = new ArrayList<ConItem>();
		ConItem title, res;
		// Although named title, this entry is added to the list the same way as the others.
		title = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_warm_breeze, "暖风飘",
				ResourceIds.DrawableIds.filter_item_badge), 5);
		p.add(title);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_abao, "阿宝",
				ResourceIds.DrawableIds.filter_item_badge), 6);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_dream, "梦里",
				ResourceIds.DrawableIds.filter_item_badge), 7);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_latte, "拿铁",
				ResourceIds.DrawableIds.filter_item_badge), 8);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_vitality, "活力",
				ResourceIds.DrawableIds.filter_item_badge), 9);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_elegant, "优雅",
				ResourceIds.DrawableIds.filter_item_badge), 10);
		p.add(res);
		// The drawable is the group's own image, and the number passed after it increases by one
		// per group, from 5 here to 11 for the last group.
		BaseTransitionItem txDvPuzzleView = new FilterItemView(context,
				ResourceIds.DrawableIds.filter_group_warm_breeze, 5, this, p);
		adapter.add(txDvPuzzleView);

		// A new list is made for each group instead of clearing p, so a group that keeps a
		// reference to its list is not changed by the next group's entries.
		p = new ArrayList<ConItem>();
		title = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_rampage, "暴走",
				ResourceIds.DrawableIds.filter_item_badge), 11);
		p.add(title);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_street_snap, "街拍",
				ResourceIds.DrawableIds.filter_item_badge), 12);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_europe, "欧洲站",
				ResourceIds.DrawableIds.filter_item_badge), 13);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_rio, "里约",
				ResourceIds.DrawableIds.filter_item_badge), 14);
		p.add(res);
		BaseTransitionItem txDvMotionView = new FilterItemView(context,
				ResourceIds.DrawableIds.filter_group_rampage, 6, this, p);

		adapter.add(txDvMotionView);

		p = new ArrayList<ConItem>();
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_fleeting_years, "流年",
				ResourceIds.DrawableIds.filter_item_badge), 15);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_spotlight, "聚光",
				ResourceIds.DrawableIds.filter_item_badge), 16);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_migrant_bird, "候鸟",
				ResourceIds.DrawableIds.filter_item_badge), 17);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_cloud, "云端",
				ResourceIds.DrawableIds.filter_item_badge), 18);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_rainbow_falls, "彩虹瀑",
				ResourceIds.DrawableIds.filter_item_badge), 19);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_subtle, "淡雅",
				ResourceIds.DrawableIds.filter_item_badge), 20);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_yogurt, "优格",
				ResourceIds.DrawableIds.filter_item_badge), 21);
		p.add(res);
		BaseTransitionItem txDvLocalView = new FilterItemView(context,
				ResourceIds.DrawableIds.filter_group_fleeting_years, 7, this, p);
		adapter.add(txDvLocalView);

		p = new ArrayList<ConItem>();
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_youth, "青春",
				ResourceIds.DrawableIds.filter_item_badge), 22);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_rouge, "胭脂",
				ResourceIds.DrawableIds.filter_item_badge), 23);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_elf, "精灵",
				ResourceIds.DrawableIds.filter_item_badge), 24);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_reverie, "遐想",
				ResourceIds.DrawableIds.filter_item_badge), 25);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_icy_cool, "冰冰凉",
				ResourceIds.DrawableIds.filter_item_badge), 26);
		p.add(res);
		BaseTransitionItem txDvParty1View = new FilterItemView(context,
				ResourceIds.DrawableIds.filter_group_youth, 8, this, p);
		adapter.add(txDvParty1View);

		p = new ArrayList<ConItem>();
		title = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_milk, "牛奶",
				ResourceIds.DrawableIds.filter_item_badge), 27);
		p.add(title);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_seine, "塞纳河畔",
				ResourceIds.DrawableIds.filter_item_badge), 28);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_morning, "清晨",
				ResourceIds.DrawableIds.filter_item_badge), 29);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_izu, "伊豆",
				ResourceIds.DrawableIds.filter_item_badge), 30);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_capriccio, "随想",
				ResourceIds.DrawableIds.filter_item_badge), 31);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_window, "窗扉",
				ResourceIds.DrawableIds.filter_item_badge), 32);
		p.add(res);
		BaseTransitionItem filmDvClassicView = new FilterItemView(context,
				ResourceIds.DrawableIds.filter_group_milk, 9, this, p);
		adapter.add(filmDvClassicView);

		p = new ArrayList<ConItem>();
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_dusk, "近黄昏",
				ResourceIds.DrawableIds.filter_item_badge), 33);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_overcast, "阴天",
				ResourceIds.DrawableIds.filter_item_badge), 34);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_honolulu, "檀岛",
				ResourceIds.DrawableIds.filter_item_badge), 35);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_solar_term, "节气",
				ResourceIds.DrawableIds.filter_item_badge), 36);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_sunset_glow, "晚霞",
				ResourceIds.DrawableIds.filter_item_badge), 37);
		p.add(res);
		BaseTransitionItem txDvPuzzle1View = new FilterItemView(context,
				ResourceIds.DrawableIds.filter_group_dusk, 10, this, p);
		adapter.add(txDvPuzzle1View);

		p = new ArrayList<ConItem>();
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_hazy, "朦胧",
				ResourceIds.DrawableIds.filter_item_badge), 38);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_memory, "记忆",
				ResourceIds.DrawableIds.filter_item_badge), 39);
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_black_white, "黑白",
				ResourceIds.DrawableIds.filter_item_badge), 40);// 选中后黑白索引为1
		p.add(res);
		res = new ConItem(new LabelInfo(ResourceIds.DrawableIds.filter_years, "岁月",
				ResourceIds.DrawableIds.filter_item_badge), 41);// 选中后岁月索引为2
		p.add(res);
		BaseTransitionItem txtbhbItemView = new FilterItemView(context,
				ResourceIds.DrawableIds.filter_group_hazy, 11, this, p);
		adapter.add(txtbhbItemView);

		// Items are refreshed and the editor's current filter is selected before the list is
		// handed to the view, so the first layout already shows the existing selection.
		adapter.refresh();
		adapter.selectIndex(listener.getFilter());
		listView.setItemList(adapter);

		// The first item is the default label, so the first call to onItemSelected releases that
		// label rather than nothing.
		selectedItem = adapter.get(0);

		return rootView;
	}

	@Override
	public void onResume() {
		// The lifecycle overrides below only delegate to the superclass and keep no state of their
		// own.
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onItemSelected(int index, BaseTransitionItem item) {

		// Options 40 and 41 are shown with those list indices, but the editor expects 1 and 2 for
		// them. Every other index is passed through unchanged, so 0 and 5 to 39 reach setFilter as
		// they are.
		if (index == 40) {
			index = 1;// 黑白滤镜索引为1
		} else if (index == 41) {
			index = 2;// 岁月滤镜索引为2
		}
		// The static field is updated before the editor is told, so a read of filterType during
		// setFilter already sees the new value.
		filterType = index;
		listener.setFilter(filterType);

		// The null check covers a selection reported before onCreateView has assigned
		// selectedItem.
		if (selectedItem != null) {
			selectedItem.release();
		}

		// The new item is kept only after the old one is released, so at most one item is held
		// here at a time.
		selectedItem = item;
	}
}
