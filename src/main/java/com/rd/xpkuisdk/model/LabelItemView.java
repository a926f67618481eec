package com.rd.xpkuisdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.xpkuisdk.ResourceIds;

/**
 * A tile of a horizontal item list showing a label: its icon (the label's kind, a drawable), its
 * text and, where asked, its badge (the label's order, a drawable) on the icon. The filters, the
 * fixed theme entries and the transition types are such tiles.
 */
public class LabelItemView extends BaseTransitionItem {

    // Assigned by initView during the base constructor: no initializers here.
    private ImageView iconView, badgeView;
    private TextView textView;
    private final LabelInfo config;
    private final OnItemSelectListener listener;

    public LabelItemView(Context context, OnItemSelectListener listener, LabelInfo config, int index) {
        this(context, listener, config, index, false);
    }

    /**
     * @param badge whether the label's badge shows on the icon
     */
    public LabelItemView(Context context, OnItemSelectListener listener, LabelInfo config, int index,
                         boolean badge) {
        super(context, index);
        this.config = config;
        this.listener = listener;
        // Downloaded labels have no icon of their own (kind 0).
        if (config.getKind() != 0) {
            ImageCache.getInstance(context).loadResource(config.getKind(), iconView);
        }
        textView.setText(config.resolveText(context));
        if (badge) {
            badgeView.setImageResource(config.getOrder());
            badgeView.setVisibility(View.VISIBLE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners get the item's own index, the list first.
                if (valueListener != null) {
                    valueListener.onValueChanged(LabelItemView.this.index);
                }
                if (LabelItemView.this.listener != null) {
                    LabelItemView.this.listener.onItemSelected(LabelItemView.this.index, LabelItemView.this);
                }
            }
        });
    }

    @Override
    @SuppressLint("InflateParams")
    public final void initView() {
        view = inflater.inflate(ResourceIds.LayoutIds.label_item, null);
        iconView = (ImageView) view.findViewById(ResourceIds.Ids.label_icon);
        badgeView = (ImageView) view.findViewById(ResourceIds.Ids.label_badge);
        textView = (TextView) view.findViewById(ResourceIds.Ids.label_text);
    }

    public final LabelInfo getConfig() {
        return config;
    }

    /**
     * The index argument is not used: this marks the tile as the current one. release undoes it.
     */
    @Override
    public final void setCurrentIndex(int currentIndex) {
        textView.setBackgroundColor(context.getResources().getColor(ResourceIds.ColorIds.theme_selected));
    }

    @Override
    public final void release() {
        textView.setBackgroundColor(context.getResources().getColor(ResourceIds.ColorIds.theme_normal));
    }
}
