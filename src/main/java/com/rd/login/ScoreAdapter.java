/*
 * Feeds a list view with score records kept in an in-memory list. Callers append records with
 * addItem and empty the list with clearItems. getView fills a reused or newly inflated row with
 * each record's title, signed score and time.
 */
package com.rd.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rd.kx.R;
import com.rd.model.ScoreInfo;

import java.util.ArrayList;

/**
 * The rows of the score record: what earned or spent the points, how many (signed) and when.
 */
public class ScoreAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<ScoreInfo> items = new ArrayList<ScoreInfo>();

    public ScoreAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Does not call notifyDataSetChanged, so after adding records the caller must call it for the
     * list to redraw.
     */
    public void addItem(ScoreInfo item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable once the list is cleared or
        // refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every field is set below, so no text from its earlier
        // record stays visible.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.score_list_item, parent, false);
        }
        ScoreInfo item = items.get(position);
        ((TextView) convertView.findViewById(R.id.score_item_title)).setText(item.getTitle());
        // Only positive scores get a plus sign: 5 shows "+5", -3 shows "-3" and 0 shows "0".
        int score = item.getScore();
        ((TextView) convertView.findViewById(R.id.score_item_value)).setText(score > 0 ? "+" + score : String.valueOf(score));
        ((TextView) convertView.findViewById(R.id.score_item_time)).setText(item.getTime());
        return convertView;
    }
}
