/*
 * Builds one expandable filter entry: a title row, a state icon and a horizontal list of
 * LabelItemView children made from ConItem data. The constructor uses styleItem and listView right
 * after super(...), so they have to be created by initView during the base constructor. Tapping
 * the title reports this entry's index to valueListener; setCurrentIndex then expands the list and
 * syncs the child selection with the static FilterFragment.filterType, while release collapses it.
 * The title's x position, sampled once after layout, is reused to scroll the enclosing
 * HorizontalListViewEx back to this entry.
 */
package com.rd.xpkuisdk.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rd.xpkuisdk.ResourceIds.DrawableIds;
import com.rd.xpkuisdk.ResourceIds.Ids;
import com.rd.xpkuisdk.ResourceIds.LayoutIds;
import com.rd.xpkuisdk.fragment.FilterFragment;
import com.rd.xpkuisdk.adapter.ItemList;
import com.rd.xpkuisdk.ui.ExtListItemView;
import com.rd.xpkuisdk.ui.HorizontalListViewEx;

import java.util.ArrayList;

/**
 * 特效-过滤器项
 */
public final class FilterItemView extends BaseTransitionItem
{
    private LinearLayout container;
    private ExtListItemView styleItem;
    private HorizontalListViewEx listView;
    private ItemList items;
    private ImageView iconView;
    private int scrollX;

    /**
     * 界面初始化
     */
    @Override
    public final void initView()
    {
        view = inflater.inflate(LayoutIds.filter_item, null);
        styleItem = (ExtListItemView) view.findViewById(Ids.filter_title);// 主标题
        container = (LinearLayout) view.findViewById(Ids.filter_list_container);// 媒体特效列表父容器
        listView = (HorizontalListViewEx) view.findViewById(Ids.filter_list);// 媒体特效列表
        listView.setParentContainer(container);
        iconView = (ImageView) view.findViewById(Ids.filter_state_icon);
        styleItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (valueListener != null)
                    valueListener.onValueChanged(index);
            }
        });
        if (listView != null)
        {
            // Samples the title's x once, about a second later, so it is read after layout has
            // placed the row; before layout getX() is 0 and setCurrentIndex would scroll to the
            // start.
            styleItem.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollX = (int) styleItem.getX();
                }
            }, 1050);

        }
    }

    @Override
    public final void setCurrentIndex(int trsType)
    {
        // Every entry is a LabelItemView added by the constructor, so the cast holds; each child
        // whose index differs from FilterFragment.filterType is released, leaving at most the
        // matching one active.
        int size = items.getItems().size();
        LabelItemView item = null;
        for (int i = 0; i < size; i++)
        {
            item = (LabelItemView) items.get(i);
            if (FilterFragment.filterType != item.getIndex())//主列表和子列表，不一样时，子列表都取消
            {
                item.release();
            }
        }
        items.selectIndex(FilterFragment.filterType);
        // Runs 100 ms later; the list's grandparent is scrolled back to scrollX only when it is a
        // HorizontalListViewEx, otherwise the list just expands.
        listView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                listView.setVisibility(View.VISIBLE);
                iconView.setImageResource(DrawableIds.filter_expanded);
                ViewParent parent = (listView).getParent().getParent();
                if (parent instanceof HorizontalListViewEx)
                {
                    ((View) parent).scrollTo(scrollX, 0);
                }
            }
        }, 100);
    }

    /**
     * 竖列表控件释放时执行
     */
    @Override
    public final void release()
    {
        // Collapses only the visuals; the children's selection state is left as it is.
        listView.setVisibility(View.GONE);
        iconView.setImageResource(DrawableIds.filter_collapsed);
    }

    public FilterItemView(Context context, int icon, int index, OnItemSelectListener itemListener,
            ArrayList<ConItem> arrayList)
    {
        super(context, index);
        styleItem.setThumbnail(BitmapFactory.decodeResource(context.getResources(), icon));
        items = new ItemList();
        int size = arrayList.size();
        ConItem item = null;
        for (int i = 0; i < size; i++)
        {
            item = arrayList.get(i);
            // Each ConItem becomes one LabelItemView sharing itemListener, so child order follows
            // arrayList; an empty list gives an expanded area with no items.
            items.add(new LabelItemView(context, itemListener, item.getItem(), item.getIndex(), true));
        }
        listView.setItemList(items);
        items.refresh();
    }
}
