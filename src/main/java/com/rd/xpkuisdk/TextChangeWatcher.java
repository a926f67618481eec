/*
 * While the panel's suppressTextSync flag is true, each text change in the subtitle input is
 * mirrored into the panel's sticker and its current word, each only if non-null. showEditor sets
 * that flag and the confirm handler clears it. The before and after callbacks do nothing.
 */
package com.rd.xpkuisdk;

import android.text.Editable;
import android.text.TextWatcher;

final class TextChangeWatcher implements TextWatcher
{
    final SubtitleEditPanel panel;

    TextChangeWatcher(SubtitleEditPanel panel)
    {
        super();
        this.panel=panel;
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        if(panel.suppressTextSync) {
            if(panel.wordView!=null) {
                panel.wordView.setText(charsequence.toString());
            }
            if(panel.currentWord!=null){
                panel.currentWord.setText(charsequence.toString());
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
    }
}
