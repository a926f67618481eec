/*
 * Lets the user pick a transition for each join between consecutive editor images and previews it.
 * Two horizontal lists work together: transitionAdapter holds one entry per type in
 * transitionTypes, and clipAdapter alternates clips with transition holders, so transition k
 * (joining images k-1 and k) sits at position 2k-1. Choosing a holder or a type goes through
 * onTransitionSelected, which records the type in indexToType, builds the Transition into
 * transitionsByIndex and sends a trimmed two-clip preview to the EditorController. Type 0 opens
 * MoreTransitionActivity, whose result rebuilds the type list and remaps every holder, and
 * getTransitions later collects the built transitions.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.lib.storage.AppInfo;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.transition.TransitionApng;
import com.rd.xpk.editor.transition.TransitionBlinkBlack;
import com.rd.xpk.editor.transition.TransitionBlinkWhite;
import com.rd.xpk.editor.transition.TransitionDown;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpk.editor.transition.TransitionOverlap;
import com.rd.xpk.editor.transition.TransitionRight;
import com.rd.xpk.editor.transition.TransitionUp;
import com.rd.xpkuisdk.EditorController;
import com.rd.xpkuisdk.MoreTransitionActivity;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.adapter.ItemList;
import com.rd.xpkuisdk.manager.TransitionManager;
import com.rd.xpkuisdk.model.BaseTransitionItem;
import com.rd.xpkuisdk.model.ClipItem;
import com.rd.xpkuisdk.model.ImageCache;
import com.rd.xpkuisdk.model.TransitionController;
import com.rd.xpkuisdk.model.TransitionDownloadInfo;
import com.rd.xpkuisdk.model.TransitionHolder;
import com.rd.xpkuisdk.model.TransitionItem;
import com.rd.xpkuisdk.model.TransitionItemView;
import com.rd.xpkuisdk.ui.HorizontalListViewEx;
import com.rd.xpkuisdk.ui.PopupHelper;
import com.rd.xpkuisdk.util.EditorState;
import com.rd.xpkuisdk.util.ErrorLog;

import java.util.ArrayList;

public class TransitionFragment extends BaseFragment implements  TransitionItemView.Listener
{
    /**
     * Static, so it is shared by every instance; keyed by type number, filled by initTypes and
     * cleared before each refill. initTypes numbers the entries 0 through 8 and then 9 upward, and
     * code below passes a type number both to valueAt and as a transitionAdapter position, which
     * lines up only while these keys have no gaps.
     */
    private static final SparseArray<TransitionItem>    transitionTypes    = new SparseArray<TransitionItem>();
    private HorizontalListViewEx                   transitionListView;

    private HorizontalListViewEx                   clipListView;


    /**
     * The host activity, cast in onAttach; it supplies the images and receives the preview media
     * list and playback commands.
     */
    private EditorController                 callback;

    /**
     * One TransitionItemView per entry of transitionTypes, added in ascending key order, so a list
     * position equals the type number.
     */
    ItemList             transitionAdapter  = null;

    /**
     * Position 0 is the first clip; each later image adds a TransitionHolder and then its
     * ClipItem, so n images give 2n-1 entries with holders at the odd positions.
     */
    ItemList             clipAdapter   = null;
    private TextView                               countText, randomizeButton;
    /**
     * Reused by getTransitions, which clears and refills it on each call, so callers always get
     * the same list object back.
     */
    private ArrayList<MediaObject> resultTransitions = new ArrayList<MediaObject>();
    /**
     * Selection of clipAdapter saved in onPause and restored in onResume; -1 until the first
     * pause.
     */
    private int                                    selectedIndex        = -1;

    /**
     * Maps transition number k (joining images k-1 and k) to the Transition built on the original
     * images, as read by getTransitions; a type that builds nothing removes the entry.
     */
    private SparseArray<Transition>                transitionsByIndex   = new SparseArray<Transition>();
    /**
     * Maps transition number to chosen type number; an entry here makes a clip selection reuse
     * that type instead of the type currently highlighted in the type list.
     */
    SparseArray<Integer>                           indexToType          = null;


    /**
     * Set false on attach and true once a preview is sent; onDestroy stops the player only when it
     * is true.
     */
    private boolean ownsPlayer = true;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        callback = (EditorController) activity;

        ownsPlayer = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Thumbnail edge for ImageCache: 50 dp converted to pixels, used for both width and
        // height.
        int iconSize = AppInfo.dpToPx(50.0F);
        ImageCache.getInstance(getActivity());

        final int imageSize = iconSize;
        ImageCache.setDefaultSize(imageSize, imageSize);
        pageTitle = getString(ResourceIds.StringIds.transitionTitle);

        // Created only when absent, so types already chosen are not wiped here.
        if (indexToType == null)
        {
            indexToType = new SparseArray<Integer>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(ResourceIds.LayoutIds.fragmentTransition, null);
        // The static map may still hold entries from an earlier view or instance, so it is emptied
        // before initTypes refills it.
        transitionTypes.clear();
        initTypes();

        LinearLayout headerView = (LinearLayout) rootView.findViewById(ResourceIds.Ids.transitionHeader);

        transitionListView = (HorizontalListViewEx) rootView.findViewById(ResourceIds.Ids.transitionList);
        transitionListView.setParentContainer(headerView);

        transitionAdapter = new ItemList();

        for (int index = 0; index < transitionTypes.size(); index++)
        {
            TransitionItem item = transitionTypes.valueAt(index);

            TransitionItemView itemView = new TransitionItemView(getActivity(), item.getConfig(), item.getType(),this);
            transitionAdapter.add(itemView);
        }
        

        // 用于源数据变更后刷新
        transitionAdapter.refresh();

        // Position 1 is the default type, whose buildTransition returns null.
        transitionAdapter.selectIndex(1);
        TransitionController.getInstance().setTransitionList(transitionAdapter);
        transitionListView.setItemList(transitionAdapter);

        countText = (TextView) rootView.findViewById(ResourceIds.Ids.clipCount);
        randomizeButton = (TextView) rootView.findViewById(ResourceIds.Ids.randomTransition);

        clipListView = (HorizontalListViewEx) rootView.findViewById(ResourceIds.Ids.clipList);
        headerView = (LinearLayout) rootView.findViewById(ResourceIds.Ids.clipHeader);

        clipListView.setParentContainer(headerView);

        clipAdapter = new ItemList();
        int groupIndex = 0;

        // Assumes at least one image; the first clip gets group index 0 and has no holder before
        // it.
        ImageObject item = (ImageObject) callback.getImages().get(0);
        clipAdapter.add(new ClipItem(getActivity(), (item instanceof VideoObject), item.getPath(), item.getClipStart(), 0, item.getRemainingDuration()));
        final int endIndex = callback.getImages().size();
        // For image k (k >= 1), holder k is added before ClipItem k, so the holder lands at
        // position 2k-1 and the clip at 2k. Example: three images give clip0, holder1, clip1,
        // holder2, clip2.
        for (int index = 1; index < endIndex; index++)
        {
            groupIndex++;
            clipAdapter.add(new TransitionHolder(getActivity(), ResourceIds.DrawableIds.transitionHolder, index, ResourceIds.StringIds.transitionDefault));

            item = (ImageObject) callback.getImages().get(index);
            long clipStart = item.getClipStart();
            clipAdapter.add(new ClipItem(getActivity(), (item instanceof VideoObject), item.getPath(), clipStart, groupIndex, item
                    .getRemainingDuration()));
        }
        clipAdapter.refresh();

        // On first run a guide popup appears one second later, anchored to position 1, the first
        // holder; tapping it marks the guide as shown.
        if (EditorState.isFirstRun())
        {

            clipListView.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    PopupHelper.show(((BaseTransitionItem) clipAdapter.get(1)).getView(), false, true, 50, true, -0.5,
                            new PopupHelper.OnPopupClickListener()
                            {
                                @Override
                                public void onClick()
                                {
                                    EditorState.markGuideShown();
                                }
                            }, ResourceIds.StringIds.transitionGuideTip, 0.5);
                }
            }, 1000);
        }

        clipAdapter.setOnSelectListener(new ItemList.OnSelectListener()
        {
            @Override
            public void onSelected(int index)
            {
                // A negative index means nothing is selected and is ignored; otherwise the index
                // is a transition number k whose holder is at 2k-1.
                if (index >= 0)
                {
                    int transitionIndex = 0;
                    // A type already chosen for this transition wins; otherwise the type
                    // highlighted in the type list is assigned, shown on the holder and recorded.
                    // Example: selecting transition 2 with no record while type 6 is highlighted
                    // labels position 3 and stores 2 to 6.
                    Integer beforeType = indexToType.get(index);
                    if (beforeType != null)
                    {
                        transitionIndex = beforeType;
                    }
                    else
                    {
                        try
                        {
                            TransitionItemView itemView = (TransitionItemView) transitionAdapter.getSelectedItem();

                            transitionIndex = itemView.getIndex();
                            TransitionHolder holder = (TransitionHolder) clipAdapter.get(index * 2 - 1);

                            holder.setTargetIndex(transitionIndex);
                            holder.setDescription(itemView.getConfig().getText());
                            indexToType.put(index, transitionIndex);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            ErrorLog.log(e.getMessage());
                        }

                    }
                    // Builds the preview for the chosen type, or opens the more-transitions screen
                    // for type 0.
                    onTransitionSelected(transitionIndex);
                }
            }
        });

        // Selects transition 1, the holder between the first two images.
        clipAdapter.selectIndex(1);

        TransitionController.getInstance().setClipList(clipAdapter);
        clipListView.setItemList(clipAdapter);
        // The label is 共, then the count, then 个片段; the spans paint the first character in the
        // normal color, the count highlighted at 18 dp, and the rest normal. Example: 12 images
        // put 个 at index 3, so characters 1 to 3 hold the highlighted 12.
        String label = "共" + endIndex + "个片段";
        SpannableStringBuilder style = new SpannableStringBuilder(label);
        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(getResources().getColor(ResourceIds.ColorIds.countNormal));
        ForegroundColorSpan orangeSpan = new ForegroundColorSpan(getResources().getColor(ResourceIds.ColorIds.countHighlight));

        style.setSpan(whiteSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int pos = label.indexOf("个");
        style.setSpan(orangeSpan, 1, pos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(18, true), 1, pos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(ResourceIds.ColorIds.countNormal)), pos, label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        countText.setText(style);


        randomizeButton.setOnClickListener(randomizeClickListener);
        return rootView;
    }

    /**
     * Gives every transition a random type and stores its Transition without sending a preview,
     * then shows the first transition's type.
     */
    private View.OnClickListener randomizeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Earlier choices are dropped, and each holder then gets a fresh entry.
            indexToType.clear();
            ArrayList<BaseTransitionItem> transitionList = clipAdapter.getItems();
            final int size = transitionList.size();
            // Transition number: 1 for the first holder, incremented once per holder.
            int transIndex = 1;
            int arraylistSize = transitionAdapter.size() - 1;
            for (int index = 1; index < size; index++)
            {
                // 奇数位置为转场项
                if (index % 2 == 1)
                {
                    TransitionHolder holder = (TransitionHolder) transitionList.get(index);
                    // Picks a position from 2 to transitionAdapter.size()-1, skipping position 0
                    // (more) and 1 (default). Example: 9 types give arraylistSize 8; random times
                    // 7 truncates to 0..6, the first +1 gives 1..7, and the skip gives 2..8.
                    int selectIndex = (int) (Math.random() * (arraylistSize - 1)) + 1;
                    selectIndex += 1;// 跳过第一个
                    TransitionItemView itemView = (TransitionItemView) transitionAdapter.get(selectIndex);
                    holder.setTargetIndex(itemView.getIndex());
                    holder.setDescription(itemView.getConfig().getText());
                    indexToType.put(transIndex, itemView.getIndex());
                    // Relabels holder 2k-1 and stores or removes the built Transition; valueAt
                    // matches the type because the type numbers are also the key positions.
                    applyTransition(transIndex, transitionTypes.valueAt(itemView.getIndex()));
                    transIndex++;
                }
            }

            // Highlights and scrolls to the type of transition 1, then scrolls the clip list back
            // to its start.
            int selectedType = indexToType.get(1);
            transitionAdapter.scrollTo(selectedType);
            transitionAdapter.selectItem(transitionAdapter.get(selectedType));
            clipAdapter.scrollTo(1);
        }
    };

    /**
     * Set by onActivityResult so the next onResume skips restoring, because the result handler has
     * already rebuilt both lists.
     */
    private boolean returnedFromActivity = false;// 从扩展素材返回

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is consumed once: it is copied into skipRestore and reset before the check.
        boolean skipRestore = returnedFromActivity;
        returnedFromActivity = false;
        if (selectedIndex != -1&&!skipRestore)
        {
            returnedFromActivity = false;
            clipAdapter.selectIndex(selectedIndex);
            // Each controller item with a recorded type gets its target index and description
            // back; the item matching the saved selection also re-highlights its type, and the
            // others are released.
            for (BaseTransitionItem item : TransitionController.getInstance().getItems())
            {
                if (indexToType.get(item.getIndex()) != null)
                {
                    item.setTargetIndex(indexToType.get(item.getIndex()));
                    TransitionHolder holder = (TransitionHolder) item;
                    int transitionIndex = indexToType.get(item.getIndex());
                    if (holder != null)
                    {
                        holder.setDescription(transitionTypes.valueAt(transitionIndex).getConfig().getText());
                    }

                    if (item.getIndex() == selectedIndex)
                    {
                        transitionAdapter.selectIndex(transitionIndex);
                    }else
                    {
                        holder.release();
                    }
                }
            }
        }
    }

    /**
     * Drops every built transition, so getTransitions returns an empty list until types are
     * applied again; indexToType and the holder labels are kept.
     */
    public final void clearTransitions()
    {
        transitionsByIndex.clear();
    }



    @Override
    public void onPause()
    {
        super.onPause();
        // Saved so that onResume can reselect it after returning to this screen.
        selectedIndex = clipAdapter.getSelectedIndex();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops playback only if this fragment has sent a preview since attaching; the transition
        // manager is released either way.
        if (ownsPlayer)
        {
            callback.setPlaybackEnabled(false);
            callback.stop();
        }

        TransitionManager.getInstance().release();
    }

    /**
     * Walks the controller's items in their order and adds the stored Transition for each item
     * index that has one; joins whose type built nothing have no entry and are skipped.
     */
    public final ArrayList<MediaObject> getTransitions()
    {
        resultTransitions.clear();
        if (transitionsByIndex.size() != 0)
        {
            Transition result;
            for (BaseTransitionItem item : TransitionController.getInstance().getItems())
            {
                result = transitionsByIndex.get(item.getIndex());
                if (result != null)
                    resultTransitions.add(result);
            }
        }
        return resultTransitions;
    }

    /**
     * Returns the type whose label equals desc, skipping types with an empty label; the first
     * match in ascending key order wins, and 1, the default type, is returned when nothing
     * matches.
     */
    private static int findTypeIndex(String desc)
    {
        int result = 1;
        int size = transitionTypes.size();
        for (int index = 0; index < size; index++)
        {
            int key = transitionTypes.keyAt(index);

            TransitionItem itemObject = transitionTypes.get(key);
            String label = itemObject.getConfig().getText();
            if (TextUtils.isEmpty(label))
                continue;
            if (TextUtils.equals(desc, label))
            {
                result = itemObject.getType();
                break;
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        returnedFromActivity = true;
        // 255 is the request code used when type 0 opens MoreTransitionActivity; the flag is set
        // for any result so that the next onResume leaves the lists alone.
        if (requestCode == 255)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Description of the type picked on that screen; it may be empty.
                String selectedDes = data.getStringExtra("checkTransDes");
                // List position to label for each rebuilt type, used to find where each holder's
                // old label now sits.
                SparseArray<String> matDesArray = new SparseArray<String>();

                // The types and the type list are rebuilt from scratch, so downloaded entries are
                // re-read from the transition manager.
                transitionTypes.clear();
                initTypes();
                transitionAdapter.clear();
                TransitionItemView transitionItemView;
                for (int index = 0; index < transitionTypes.size(); index++)
                {
                    TransitionItem item = transitionTypes.valueAt(index);
                    transitionItemView = new TransitionItemView(getActivity(), item.getConfig(), item.getType(), this);
                    transitionAdapter.add(transitionItemView);
                    matDesArray.put(index, item.getConfig().getText());
                }

                transitionAdapter.refresh();
                TransitionController.getInstance().setTransitionList(transitionAdapter);

                transitionListView.setItemList(transitionAdapter);
                final int matSize = matDesArray.size();
                int index = 1;
                while (index < clipAdapter.size())
                {
                    // 奇数位置为转场项
                    if ((index & 1) == 0)
                    {
                        index++;
                        continue;
                    }

                    // Converts a holder position to its transition number with (index-1)/2+1; for
                    // example, position 5 gives 3.
                    int clipIndex = (index - 1) / 2;
                    clipIndex += 1;
                    TransitionHolder holder = (TransitionHolder) clipAdapter.get(index);
                    // The holder's current name is matched against the rebuilt labels so that it
                    // keeps its type.
                    String desc = holder.getName();
                    // Local, shadows the field; it stays -1 when the old label is no longer
                    // present.
                    int selectedIndex = -1;
                    int newIndex = 0;
                    while (newIndex < matSize)
                    {
                        String savedDes = matDesArray.get(newIndex);
                        if (savedDes.equals(desc))
                        {
                            selectedIndex = newIndex;
                            break;
                        }
                        newIndex++;
                    }

                    // No match: falls back to position 1, the default type, and updates the label
                    // and the stored transition.
                    if (selectedIndex < 0)
                    {
                        int type = transitionAdapter.get(1).getIndex();
                        holder.setTargetIndex(type);
                        indexToType.put(clipIndex, type);
                        holder.setDescription(matDesArray.get(1));
                        applyTransition(clipIndex, transitionTypes.valueAt(type));
                    }
                    else
                    {
                        // Match: only the type number is updated, and the stored Transition is
                        // left as it was.
                        int selectedType = transitionAdapter.get(selectedIndex).getIndex();
                        holder.setTargetIndex(selectedType);
                        indexToType.put(clipIndex, selectedType);
                    }

                    index++;
                }

                clipAdapter.refresh();
               
                TransitionController.getInstance().setClipList(clipAdapter);
                clipListView.setItemList(clipAdapter);

                // Type 5 is used when the result carries no description; otherwise findTypeIndex
                // maps the description, giving 1 if nothing matches.
                int finalTransitionType = 5;
                if (!TextUtils.isEmpty(selectedDes))
                {
                    finalTransitionType = findTypeIndex(selectedDes);
                }
                // The clip selection is a transition number k; 2k-1 gives its holder position,
                // which takes the final type that drives the preview below.
                int remainIndex = clipAdapter.getSelectedIndex();
                remainIndex = remainIndex * 2 - 1;
                BaseTransitionItem holder = clipAdapter.get(remainIndex);
                holder.setTargetIndex(finalTransitionType);
                transitionAdapter.selectIndex(finalTransitionType);
                transitionAdapter.scrollTo(finalTransitionType);

                onTransitionSelected(finalTransitionType);
            }
        }
    }

    /**
     * Type 0 opens the more-transitions screen. Any other type goes to the selected transition k:
     * it is recorded in indexToType, built from images k-1 and k, shown on holder 2k-1 and
     * previewed.
     */
    @Override
    public final void onTransitionSelected(int index)
    {
        if (index == 0)
        {
            // Started from the activity with request code 255, which onActivityResult handles,
            // passing type 1 as an extra.
            Intent intent = new Intent(getActivity(), MoreTransitionActivity.class);
            intent.putExtra("type", 1);
            getActivity().startActivityForResult(intent, 255);
            getActivity().overridePendingTransition(ResourceIds.AnimIds.activityEnter, ResourceIds.AnimIds.activityExit);
        }
        else
        {
            // Needs a transition selected (k >= 1) so that k-1 indexes the earlier image.
            indexToType.put(clipAdapter.getSelectedIndex(), index);
            ImageObject image1 = (ImageObject) callback.getImages().get(clipAdapter.getSelectedIndex() - 1);
            ImageObject image2 = (ImageObject) callback.getImages().get(clipAdapter.getSelectedIndex());

            TransitionItem item = transitionTypes.get(index);
            BaseTransitionItem selectedItem = clipAdapter.getSelectedItem();
            if (selectedItem != null && selectedItem instanceof TransitionHolder)
            {
                TransitionHolder holder = (TransitionHolder) selectedItem;
                if (holder != null)
                {
                    // A type with no string resource shows its raw text; otherwise the resource id
                    // is handed to the holder.
                    if (item.getConfig().getTextResId() == 0)
                    {
                        holder.setLabel(item.getConfig().getText());
                    }
                    else
                        holder.setCurrentIndex(item.getConfig().getTextResId());
                }
            }

            Transition transition = null;
            if (item != null)
            {
                getActivity().getAssets();
                // Built on the original images, and this instance is the one stored for
                // getTransitions; it may be null, in which case the join's entry is removed.
                transition = item.createTransition(image1, image2);
            }

            ownsPlayer = true;

            if (ownsPlayer)
            {
                // The preview uses copies, so the editor's own images keep their clip ranges.
                ArrayList<MediaObject> mediaList = new ArrayList<MediaObject>();
                ImageObject image1Clone = (ImageObject) image1.copy();
                ImageObject image2Clone = (ImageObject) image2.copy();
                mediaList.add(image1Clone);
                mediaList.add(image2Clone);
                // Preview length around the join: the transition's remaining duration plus 300, or
                // 2000 with no transition. Example: 1000 gives 1300, so a first clip ending at
                // 5000 keeps 3700 to 5000, and one ending at 1000 keeps 0 to 1000 because the
                // start is clamped at 0.
                final int duration = transition != null ? transition.getRemainingDuration() + 300 : 2000;
                image1Clone.setClipRange(Math.max(0, image1Clone.getClipEnd() - duration), image1Clone.getClipEnd());
                // Keeps the first `duration` of the second clip. For example, start 0, duration
                // 1300 and second-clip end 5000 give 0–1300.
                image2Clone.setClipRange(image2Clone.getClipStart(), Math.min(image2Clone.getClipEnd(), image2Clone.getClipStart() + duration));
                if (transition != null)
                {
                    transitionsByIndex.put(clipAdapter.getSelectedIndex(), transition);
                    // A second transition, built on the trimmed copies, follows the two clips in
                    // the preview list.
                    mediaList.add(transition.createTransition(image1Clone, image2Clone));
                }
                else
                    transitionsByIndex.remove(clipAdapter.getSelectedIndex());

                // The editor receives the three-item preview list, and playback is stopped after
                // the list is set.
                callback.setMediaList(mediaList);
            }
            else
            {
                if (transition != null)
                {
                    transitionsByIndex.put(clipAdapter.getSelectedIndex(), transition);
                }
                else
                    transitionsByIndex.remove(clipAdapter.getSelectedIndex());

                callback.setPlaybackEnabled(false);
            }

            callback.stop();

        }
    }

    /**
     * Works like the non-zero branch of onTransitionSelected for transition number index, with no
     * preview and no player calls: it relabels holder 2*index-1 and stores or removes the built
     * Transition. The randomize button and the result handler's fallback use it.
     */
    private void applyTransition(int index, TransitionItem titem)
    {

        ImageObject image1 = (ImageObject) callback.getImages().get(index - 1);
        ImageObject image2 = (ImageObject) callback.getImages().get(index);

        BaseTransitionItem selectedItem = clipAdapter.get(index * 2 - 1);
        if (selectedItem != null)
        {
            TransitionHolder holder = (TransitionHolder) selectedItem;
            if (holder != null)
            {
                if (titem.getConfig().getTextResId() == 0)
                    holder.setLabel(titem.getConfig().getText());
                else
                    holder.setCurrentIndex(titem.getConfig().getTextResId());
            }
        }

        Transition transition = null;

        getActivity().getAssets();

        transition = titem.createTransition(image1, image2);

        ImageObject image1Clone = (ImageObject) image1.copy();
        ImageObject image2Clone = (ImageObject) image2.copy();

        final int duration = transition != null ? transition.getRemainingDuration() + 300 : 2000;
        image1Clone.setClipRange(Math.max(0, image1Clone.getClipEnd() - duration), image1Clone.getClipEnd());
        image2Clone.setClipRange(image2Clone.getClipStart(), Math.min(image1Clone.getClipEnd(), image2Clone.getClipStart() + duration));
        if (transition != null)
        {
            transitionsByIndex.put(index, transition);
        }
        else
            transitionsByIndex.remove(index);
    }

    /**
     * Fills transitionTypes: type 0 is the more entry, 1 the default, 2 to 8 the built-in effects,
     * then one entry per downloaded transition numbered from 9; each entry overrides
     * buildTransition, and types 0 and 1 return null.
     */
    private void initTypes()
    {
        TransitionItem item = new TransitionItem(0, ResourceIds.DrawableIds.transitionMore,
                ResourceIds.StringIds.transitionMore)
        {
            @Override
            protected Transition buildTransition(ImageObject v1, ImageObject v2)
            {
                return null;
            }
        };
        transitionTypes.put(item.getType(), item);

        item = new TransitionItem(1, ResourceIds.DrawableIds.transitionDefault,
                ResourceIds.StringIds.transitionDefault)
        {
            @Override
            protected Transition buildTransition(ImageObject v1, ImageObject v2)
            {
                return null;
            }
        };
        transitionTypes.put(item.getType(), item);
        item = new TransitionItem(2, ResourceIds.DrawableIds.transitionOverlap,
                ResourceIds.StringIds.transitionOverlap)
        {
            @Override
            protected Transition buildTransition(ImageObject v1, ImageObject v2)
            {
                return new TransitionOverlap(v1, v2, 0);
            }
        };
        transitionTypes.put(item.getType(), item);
        item = new TransitionItem(3,
                ResourceIds.DrawableIds.transitionBlinkWhite, ResourceIds.StringIds.transitionBlinkWhite)
        {
            @Override
            protected Transition buildTransition(ImageObject v1, ImageObject v2)
            {
                return new TransitionBlinkWhite(v1, v2, 0);
            }
        };
        transitionTypes.put(item.getType(), item);
        item = new TransitionItem(4,
                ResourceIds.DrawableIds.transitionBlinkBlack, ResourceIds.StringIds.transitionBlinkBlack)
        {
            @Override
            protected Transition buildTransition(ImageObject v1, ImageObject v2)
            {
                return new TransitionBlinkBlack(v1, v2, 0);
            }
        };
        transitionTypes.put(item.getType(), item);
        item = new TransitionItem(5, ResourceIds.DrawableIds.transitionLeft,
                ResourceIds.StringIds.transitionLeft)
        {
            @Override
            public Transition buildTransition(ImageObject v1, ImageObject v2)
            {
                return new TransitionLeft(v1, v2, 0);
            }
        };
        transitionTypes.put(item.getType(), item);
        item = new TransitionItem(6,  ResourceIds.DrawableIds.transitionRight,
                ResourceIds.StringIds.transitionRight)
        {
            @Override
            protected Transition buildTransition(ImageObject v1, ImageObject v2)
            {
                return new TransitionRight(v1, v2, 0);
            }
        };
        transitionTypes.put(item.getType(), item);
        item = new TransitionItem(7, ResourceIds.DrawableIds.transitionUp,
                ResourceIds.StringIds.transitionUp)
        {
            @Override
            protected Transition buildTransition(ImageObject v1, ImageObject v2)
            {
                return new TransitionUp(v1, v2, 0);
            }
        };
        transitionTypes.put(item.getType(), item);
        item = new TransitionItem(8, ResourceIds.DrawableIds.transitionDown,
                ResourceIds.StringIds.transitionDown)
        {
            @Override
            protected Transition buildTransition(ImageObject v1, ImageObject v2)
            {
                return new TransitionDown(v1, v2, 0);
            }
        };
        transitionTypes.put(item.getType(), item);
        int index = 9;

        // The manager is initialised before its download list is read.
        TransitionManager.getInstance().init(getActivity());
        ArrayList<TransitionDownloadInfo> infoList = TransitionManager.getInstance().getDownloadList();
        final int size = infoList.size();

        TransitionDownloadInfo info;
        for (int i = 0; i < size; i++)
        {
            info = infoList.get(i);
            final String name = info.getName();
            final String description = info.getDescription();
            final String path = info.getPath();
            // Numbering continues from 9 so the keys stay contiguous; each downloaded item
            // captures its own path through a final local.
            TransitionItem timeEffectItem = new TransitionItem(index++, name, description)
            {
                @Override
                protected Transition buildTransition(ImageObject v1, ImageObject v2)
                {
                    // An empty path builds nothing, as the default type does.
                    if (TextUtils.isEmpty(path))
                        return null;
                    return new TransitionApng(v1, v2, path, 0);
                }
            };

            transitionTypes.put(timeEffectItem.getType(), timeEffectItem);
        }
    }
}
