package com.rd.xpkuisdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rd.gallery.GalleryMedia;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.fragment.PhotoSelectFragment;
import com.rd.xpkuisdk.fragment.VideoSelectFragment;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.util.DialogUtil;

import java.util.ArrayList;

/**
 * 选择媒体: photos and videos on two tabs. Opened by SdkManager it opens the storyboard with the
 * picked media; opened by the storyboard to append ("追加资源") it hands them back. Cell 0 of both
 * grids opens the text card (ExtPhotoActivity), whose picture is handed on the same way.
 */
public class SelectMediaActivity extends BaseActivity implements PhotoSelectFragment.PhotoSelectListener {

    /**
     * True while the storyboard waits for the media to append; the storyboard clears it when it
     * closes.
     */
    public static boolean isAppendMode = false;

    /**
     * Cell 0 of the photo and video grids is the entry of the text card.
     */
    public static boolean showExtPhotoEntry = true;

    private final int extPhotoRequestCode = 105;

    private PhotoSelectFragment photoFragment;
    private VideoSelectFragment videoFragment;
    /**
     * The picked media's hashes, in the order they were picked: the order of the storyboard.
     */
    private ArrayList<Integer> picked = new ArrayList<Integer>();
    private TextView nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.pagename_select_media);
        setContentView(R.layout.activity_select_media);
        isAppendMode = getIntent().getBooleanExtra("追加资源", false);

        photoFragment = new PhotoSelectFragment();
        videoFragment = new VideoSelectFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.select_media_content, photoFragment)
                .add(R.id.select_media_content, videoFragment).hide(videoFragment).commit();

        ((RadioGroup) findViewById(R.id.select_media_tabs)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean photos = checkedId == R.id.select_media_photo;
                getSupportFragmentManager().beginTransaction().show(photos ? photoFragment : videoFragment)
                        .hide(photos ? videoFragment : photoFragment).commit();
            }
        });
        findViewById(R.id.select_media_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nextButton = (TextView) findViewById(R.id.select_media_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
    }

    @Override
    public void onPhotoSelected(int id) {
        picked.add(id);
        nextButton.setText(getString(R.string.select_media_next_count, picked.size()));
    }

    @Override
    public void onPhotoDeselected(int id) {
        picked.remove(Integer.valueOf(id));
        nextButton.setText(getString(R.string.select_media_next_count, picked.size()));
    }

    /**
     * The picked photos and videos, in the order they were picked, as media objects.
     */
    private void onNext() {
        ArrayList<MediaObject> medias = new ArrayList<MediaObject>();
        for (int id : picked) {
            GalleryMedia media = photoFragment.getSelectedMedia().get(id);
            if (media == null) {
                media = videoFragment.getSelectedThumbs().get(id);
            }
            medias.add(EnhanceVideoEditor.createMediaObject(media.getPath()));
        }
        if (medias.isEmpty()) {
            DialogUtil.showToast(this, null, getString(R.string.select_media_none), 0);
            return;
        }
        recordEvent("enterMeidaCount", "选择媒体数量方式一");
        handOn(medias, 0, null);
    }

    /**
     * Appending, the media go back to the storyboard (track 1 with its info for a text card);
     * otherwise the storyboard opens with them.
     */
    private void handOn(ArrayList<MediaObject> medias, int trackIndex, ExtPicInfo extPicInfo) {
        if (isAppendMode) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra("extra_media_objects", medias);
            data.putExtra("extra_media_objects_ext_isextpic", trackIndex);
            data.putExtra("extra_ext_pic_info", extPicInfo);
            setResult(RESULT_OK, data);
        } else {
            Intent intent = new Intent(this, EditPreviewActivity.class);
            intent.putParcelableArrayListExtra("extra_media_objects", medias);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == extPhotoRequestCode && resultCode == RESULT_OK) {
            ArrayList<MediaObject> medias = data.getParcelableArrayListExtra("extra_media_objects");
            handOn(medias, 1, (ExtPicInfo) data.getParcelableExtra("extra_ext_pic_info"));
        }
    }
}
