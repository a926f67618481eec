/*
 * Posted by stateListener.onReady 200 ms after the timeline layout. It turns each word into a
 * SubInfo labelled with its text, passes them to thumbNailLine as segments, hides the loading view
 * and moves everything to time 0. A timeline hint popup appears while EditorState reports it
 * pending.
 */
package com.rd.xpkuisdk;

import android.view.View;

import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.ui.PopupHelper;
import com.rd.xpkuisdk.ui.SubInfo;
import com.rd.xpkuisdk.util.EditorState;

import java.util.ArrayList;

final class ThumbnailBuildTask implements Runnable
{

    final SubtitleEditPanel panel;

    ThumbnailBuildTask(SubtitleEditPanel panelCurrent)
    {
        super();
        panel=panelCurrent;
    }

    @Override
    public final void run()
    {
        ArrayList<SubInfo> arraylist = new ArrayList<SubInfo>();
        int i = 0;
        for (int j = panel.words.size(); i < j; i++) {
            WordInfo wordinfo = panel.words.get(i);
            SubInfo subinfo = new SubInfo(wordinfo);
            subinfo.setText(wordinfo.getText());
            arraylist.add(subinfo);
        }
        panel.thumbNailLine.setSegments(arraylist);
        panel.contentView.setVisibility(View.GONE);
        // onTimeChanged(0) creates the stickers for time 0, and selectWordAt(0) sets the buttons
        // for any word there.
        panel.onTimeChanged(0);
        panel.selectWordAt(0);
        panel.thumbNailLine.updateViewport(panel.timeline.getScrollX());
        if (EditorState.isTimelineHintPending()) {
            // The popup is placed at the touch-slop x offset, and tapping it marks the hint shown.
            PopupHelper.showAt(panel.thumbNailLine, 120, panel.thumbNailLine.getTouchSlop(),
                    new PopupHelper.OnPopupClickListener() {
                        @Override
                        public final void onClick() {
                            EditorState.markTimelineHintShown();
                        }
                    }, ResourceIds.StringIds.hint_timeline);
        }
    }
}
