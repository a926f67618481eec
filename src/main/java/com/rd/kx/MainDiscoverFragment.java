/*
 * Shows a three-page swipeable pager whose pages are square (0), hot (1) and near (2), kept in
 * step with three radio buttons. A radio tap moves the pager, and a page change checks the
 * matching radio. The adapter builds all three page fragments once and keeps a reference to the
 * near page. MainActivity uses that reference to decide back handling and to forward activity
 * results to the page on screen. On detach, the support Fragment's child manager field is cleared
 * by reflection.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.rd.kx.res.ResIds;
import com.rd.ui.ExtWebViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 发现页面
 * 
 */
@SuppressLint("InflateParams")
public class MainDiscoverFragment extends Fragment {
	private RadioButton radioHot, radioSquare, radioNear;
	private ExtWebViewPager viewPager;
	private DiscoverPagerAdapter pagerAdapter;
	private FragmentManager childFragmentManager;
	private DiscoverNearFragment nearFragment;

	/**
	 * The tap order differs from the page order: hot opens page 1, square opens page 0 and near
	 * opens page 2.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == ResIds.ViewIds.radioHot) {
				viewPager.setCurrentItem(1, true);
			} else if (viewId == ResIds.ViewIds.radioSquare) {
				viewPager.setCurrentItem(0, true);
			} else if (viewId == ResIds.ViewIds.radioNear) {
				viewPager.setCurrentItem(2, true);
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters come only from the layout's own root.
		View rootView = inflater.inflate(ResIds.LayoutIds.discover, null);

		// 导航条
		radioHot = (RadioButton) rootView.findViewById(ResIds.ViewIds.radioHot);
		radioSquare = (RadioButton) rootView.findViewById(ResIds.ViewIds.radioSquare);
		radioNear = (RadioButton) rootView.findViewById(ResIds.ViewIds.radioNear);
		// 内容区域
		viewPager = (ExtWebViewPager) rootView.findViewById(ResIds.ViewIds.viewPager);
		 // A limit of 2 keeps every page alive with three pages, whichever one is current.
		 viewPager.setOffscreenPageLimit(2);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the radio buttons in step when the user swipes instead of tapping.
				selectTab(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		childFragmentManager = this.getChildFragmentManager();
		pagerAdapter = new DiscoverPagerAdapter(childFragmentManager);
		viewPager.setAdapter(pagerAdapter);
		// 选择事件
		radioHot.setOnClickListener(tabClickListener);
		radioSquare.setOnClickListener(tabClickListener);
		radioNear.setOnClickListener(tabClickListener);
		// 默认选择
		selectTab(0);
		viewPager.setCurrentItem(0, true);

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// getItem returns the kept instance from the list rather than a new one. The result
			// therefore goes to the fragment object on screen, and any exception is printed and
			// ignored.
			pagerAdapter.getItem(viewPager.getCurrentItem())
					.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 系统回退键处理
	 * 
	 * @return true，已经处理；false，没有处理
	 */
	public boolean handleBackPressed() {
		// The press is consumed only on page 2, and only when nearFragment.isLoggedIn() returns
		// true. Every other page returns false.
		if (viewPager.getCurrentItem() == 2) {
			if (pagerAdapter.getItem(viewPager.getCurrentItem()) == nearFragment) {
				if (nearFragment != null) {
					return nearFragment.isLoggedIn();
				}
			}
		}
		return false;
	}

	/**
	 * Checks exactly one radio for indexes 0 to 2. Any other index leaves the radios unchanged.
	 */
	void selectTab(int index) {
		switch (index) {
		case 0:
			radioSquare.setChecked(true);
			radioHot.setChecked(false);
			radioNear.setChecked(false);
			break;
		case 1:
			radioSquare.setChecked(false);
			radioHot.setChecked(true);
			radioNear.setChecked(false);

			break;
		case 2:
			radioSquare.setChecked(false);
			radioHot.setChecked(false);
			radioNear.setChecked(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Sets the private mChildFragmentManager field of the support Fragment to null. If the
			// field lookup or the write fails, the exception is printed and detaching carries on.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final class DiscoverPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		/**
		 * As a side effect, sets the outer nearFragment. Page order in the list fixes the indexes
		 * used by the radio taps and by handleBackPressed.
		 */
		public DiscoverPagerAdapter(FragmentManager fm) {
			super(fm);
			nearFragment = new DiscoverNearFragment();
			fragments.add(new DiscoverSquareeFragment());
			fragments.add(new DiscoverHotFragment());
			fragments.add(nearFragment);

		}

		@Override
		public int getCount() {
			// Fixed at 3 to match the three fragments added in the constructor.
			return 3;
		}

		@Override
		public Fragment getItem(int position) {

			return fragments.get(position);
		}
	}
}
