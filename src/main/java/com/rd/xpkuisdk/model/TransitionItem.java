/*
 * Abstract transition choice with a type and a LabelInfo. createTransition delegates to the
 * subclass's buildTransition to make a Transition between two ImageObjects.
 */
package com.rd.xpkuisdk.model;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpkuisdk.ResourceIds;

public abstract class TransitionItem {
    private int type;
    private LabelInfo config;

    public final LabelInfo getConfig() {
        return config;
    }

    public final int getType() {
        return type;
    }

    /**
     * Uses literal text and hint, with kind and string id 0.
     */
    public TransitionItem(int type, String text, String hint) {
        this(type, 0, 0, ResourceIds.DrawableIds.transitionIcon, text, hint);
    }

    /**
     * Uses a string resource id with empty text and hint. Both public constructors pass the
     * transition icon's drawable id as the LabelInfo's order argument.
     */
    public TransitionItem(int type, int kind, int strId) {
        this(type, kind, strId, ResourceIds.DrawableIds.transitionIcon, "", "");
    }

    private TransitionItem(int type, int kind, int strId, int order, String text, String hint) {
        this.type = type;
        config = new LabelInfo(kind, strId, order, text, hint);
    }

    public final Transition createTransition(ImageObject obj0, ImageObject obj1) {
        return buildTransition(obj0, obj1);
    }

    protected abstract Transition buildTransition(ImageObject obj0, ImageObject obj1);

}
