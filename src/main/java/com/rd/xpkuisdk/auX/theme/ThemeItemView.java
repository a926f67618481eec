/*
 * Shows one theme as a selectable tile with its icon, its name and a check mark. initView inflates
 * the layout and finds the three views, and the constructor then fills them, so these views must
 * exist before the constructor body runs. A tap on the icon reports the tile's index, first to
 * valueListener and then to the select listener. setCurrentIndex and release switch the tile
 * between its selected and its normal look.
 */
package com.rd.xpkuisdk.auX.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.model.BaseTransitionItem;
import com.rd.xpkuisdk.model.ImageCache;

public final class ThemeItemView extends BaseTransitionItem
{
    private ImageView thumbView, checkView;
    private TextView titleView;
    private ThemeInfo theme;
    private OnItemSelectListener listener;

    public ThemeItemView(Context context, OnItemSelectListener itemSelectListener, ThemeInfo ti, int index)
    {
        super(context, index);
        this.theme = ti;
        this.listener = itemSelectListener;
        // The icon path comes from ThemeInfo.getIconPath, so the theme's folder must be set
        // beforehand.
        ImageCache.getInstance(this.context).loadFile(this.theme.getIconPath(), new ImageCache.LoadOptions(), thumbView);
        titleView.setText(this.theme.getName());
        this.thumbView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                if (valueListener != null)
                {
                    valueListener.onValueChanged(ThemeItemView.this.index);
                }
                if (listener != null)
                {
                    listener.onItemSelected(ThemeItemView.this.index, ThemeItemView.this);
                }
            }
        });
    }

    @Override
    @SuppressLint("InflateParams")
    public final void initView()
    {
        view = inflater.inflate(ResourceIds.LayoutIds.theme_item, null);
        thumbView = (ImageView) view.findViewById(ResourceIds.Ids.theme_thumb);
        titleView = (TextView) view.findViewById(ResourceIds.Ids.theme_title);
        checkView = (ImageView) view.findViewById(ResourceIds.Ids.theme_check);
    }

    @Override
    public final void setCurrentIndex(int index)
    {
        // Shows the selected look regardless of the index passed; release restores the normal
        // look.
        checkView.setVisibility(View.VISIBLE);
        titleView.setBackgroundColor(context.getResources().getColor(ResourceIds.ColorIds.theme_selected));
    }

    @Override
    public final void release()
    {
        checkView.setVisibility(View.INVISIBLE);
        titleView.setBackgroundColor(context.getResources().getColor(ResourceIds.ColorIds.theme_normal));
    }

}
