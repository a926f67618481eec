package com.rd.xpkuisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.xpkuisdk.ui.HorizontalListViewCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the camera's effect strip: one per name that the recorder lists (the camera's
 * colour effects, or the preview's filter numbers). Tapping an item selects it.
 */
final class CameraListAdapter {
    private final Context context;
    private final ArrayList<String> items = new ArrayList<String>();

    CameraListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the strip's items by the list's; a null list leaves the strip empty.
     */
    void bind(final HorizontalListViewCamera listView, List<String> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        ColorStateList colors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{context.getResources().getColor(ResourceIds.ColorIds.colorHighlight), 0xFFFFFFFF});
        int padding = context.getResources().getDimensionPixelSize(ResourceIds.DimenIds.auto_view_spacing);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < items.size(); i++) {
            TextView item = new TextView(context);
            item.setText(items.get(i));
            item.setTextColor(colors);
            item.setPadding(padding, padding, padding, padding);
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.select(index);
                }
            });
            row.addView(item);
        }
        listView.removeAllViews();
        listView.addView(row);
    }

    /**
     * The name to apply for the item at index.
     */
    String getItemPath(int index) {
        return items.get(index);
    }
}
