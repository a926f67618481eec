/*
 * Syncs the size ruler to the current sticker: it finds the picker position for wordView's scale,
 * scrolls the ruler there and labels it with values[1] to one decimal. panel.wordView must be set
 * when it runs.
 */
package com.rd.xpkuisdk;

final class SizeAdjustTask implements Runnable
{
    final SubtitleEditPanel panel;
    SizeAdjustTask(SubtitleEditPanel panel)
    {
        super();
        this.panel=panel;
    }

    @Override
    public final void run()
    {
        int i = panel.sizePicker.findPosition(panel.wordView.getScale());
        panel.timeRuler.scrollToX(i);
        double ad[] = panel.sizePicker.getValues(i);
        panel.timeRuler.setLabel(String.format("%.1f", Double.valueOf(ad[1])));
    }
}
