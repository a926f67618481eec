package com.rd.xpkuisdk.model;

import com.rd.xpkuisdk.adapter.ItemList;

import java.util.ArrayList;

/**
 * Joins the transition page's two lists: the row of clips with a transition slot between each two
 * (clips at the even positions, slots at the odd ones), and the list of transition types.
 */
public final class TransitionController {

    private static TransitionController instance;
    private ItemList clipList;
    private ItemList transitionList;

    private TransitionController() {
    }

    public static synchronized TransitionController getInstance() {
        if (instance == null) {
            instance = new TransitionController();
        }
        return instance;
    }

    public final void setClipList(ItemList list) {
        clipList = list;
    }

    public final void setTransitionList(ItemList list) {
        transitionList = list;
    }

    /**
     * The transition slots of the row of clips, in order; empty before the row is set.
     */
    public final ArrayList<BaseTransitionItem> getItems() {
        ArrayList<BaseTransitionItem> slots = new ArrayList<BaseTransitionItem>();
        if (clipList != null) {
            ArrayList<BaseTransitionItem> items = clipList.getItems();
            for (int i = 1; i < items.size(); i += 2) {
                slots.add(items.get(i));
            }
        }
        return slots;
    }

    /**
     * The list of transition types: a tapped slot shows its type there.
     */
    public final ItemList getListener() {
        return transitionList;
    }
}
