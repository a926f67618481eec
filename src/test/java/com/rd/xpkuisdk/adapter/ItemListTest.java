package com.rd.xpkuisdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.rd.kx.R;
import com.rd.xpkuisdk.model.BaseTransitionItem;
import com.rd.xpkuisdk.model.ClipItem;
import com.rd.xpkuisdk.model.LabelInfo;
import com.rd.xpkuisdk.model.LabelItemView;
import com.rd.xpkuisdk.model.TransitionController;
import com.rd.xpkuisdk.model.TransitionItemView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemListTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ArrayList<Integer> told = new ArrayList<Integer>();

	private int shade(BaseTransitionItem item) {
		return ((ColorDrawable) item.getView().findViewById(R.id.label_text).getBackground()).getColor();
	}

	/** The theme and filter lists: a tapped tile becomes the current one, the one before is released. */
	@Test
	public void tappedItemBecomesCurrent() {
		BaseTransitionItem.OnItemSelectListener listener = new BaseTransitionItem.OnItemSelectListener() {
			@Override
			public void onItemSelected(int newIndex, BaseTransitionItem item) {
				told.add(newIndex);
			}
		};
		ItemList list = new ItemList();
		for (int i = 0; i < 3; i++) {
			list.add(new LabelItemView(context, listener, new LabelInfo(R.drawable.theme_check, "主题" + i, 0), i + 5));
		}
		int current = context.getResources().getColor(R.color.theme_selected);
		int normal = context.getResources().getColor(R.color.theme_normal);
		list.refresh();
		list.selectIndex(6);
		assertEquals(current, shade(list.get(1)));

		list.get(2).getView().performClick();
		assertEquals(Arrays.asList(7), told);
		assertEquals(7, list.getSelectedIndex());
		assertEquals(current, shade(list.get(2)));
		assertEquals(normal, shade(list.get(1)));

		list.selectIndex(42);
		assertNull(list.getSelectedItem());
		assertEquals(normal, shade(list.get(2)));
	}

	/**
	 * The transition page: slots sit between the clips, a tapped slot is handed to the page, and
	 * the types' list shows the type it is given.
	 */
	@Test
	public void transitionSlotsAndTypes() {
		ItemList types = new ItemList();
		TransitionItemView.Listener typeListener = new TransitionItemView.Listener() {
			@Override
			public void onTransitionSelected(int index) {
				told.add(100 + index);
			}
		};
		for (int type = 0; type < 3; type++) {
			types.add(new TransitionItemView(context, new LabelInfo(R.drawable.transition_icon, "转场" + type, 0), type, typeListener));
		}
		ItemList clips = new ItemList();
		clips.setOnSelectListener(new ItemList.OnSelectListener() {
			@Override
			public void onSelected(int index) {
				told.add(index);
			}
		});
		clips.add(new ClipItem(context, false, "/none.png", 0, 0, 2000));
		clips.add(new LabelItemView(context, null, new LabelInfo(0, "无", 0), 1));
		clips.add(new ClipItem(context, false, "/none.png", 0, 1, 3000));
		clips.add(new LabelItemView(context, null, new LabelInfo(0, "无", 0), 2));
		clips.add(new ClipItem(context, false, "/none.png", 0, 2, 1000));
		TransitionController.getInstance().setClipList(clips);
		TransitionController.getInstance().setTransitionList(types);

		ArrayList<BaseTransitionItem> slots = TransitionController.getInstance().getItems();
		assertEquals(2, slots.size());
		assertSame(clips.get(1), slots.get(0));
		assertSame(clips.get(3), slots.get(1));

		clips.selectIndex(1);
		slots.get(1).getView().performClick();
		assertEquals(Arrays.asList(1, 2), told);
		assertSame(clips.get(3), clips.getSelectedItem());

		TransitionController.getInstance().getListener().selectIndex(2);
		assertEquals(2, types.getSelectedIndex());
		types.get(1).getView().performClick();
		assertEquals(Arrays.asList(1, 2, 101), told);
		assertEquals(1, types.getSelectedIndex());
	}
}
