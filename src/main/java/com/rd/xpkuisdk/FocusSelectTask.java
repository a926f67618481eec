/*
 * Selects all text in the subtitle input and sets select-all-on-focus, so later focus also selects
 * everything.
 */
package com.rd.xpkuisdk;

final class FocusSelectTask implements Runnable
{
    final SubtitleEditPanel panel;

    FocusSelectTask(final SubtitleEditPanel panel1)
    {
        super();
        panel=panel1;
    }

    @Override
    public final void run()
    {
        panel.textInput.selectAll();
        panel.textInput.setSelectAllOnFocus(true);
    }
}
