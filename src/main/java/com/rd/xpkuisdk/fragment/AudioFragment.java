package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.EditorController;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.TimelineStore;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.StoragePaths;
import com.rd.xpkuisdk.util.TimeFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * 配音: records the microphone while the video plays, one piece per press of the record button,
 * laid on the timeline where the recording began. The pieces are kept in TimelineStore only on
 * save.
 */
public class AudioFragment extends BaseFragment {

    private EditorController host;
    private TextView recordButton;
    private TextView timeText;
    private View deleteButton;
    /**
     * The pieces being edited; the host plays these instead of the stored ones while dubbing.
     */
    private ArrayList<AudioInfo2> audios = new ArrayList<AudioInfo2>();
    private MediaRecorder recorder;
    private AudioInfo2 recording;
    private int recordStart;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (EditorController) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = getString(R.string.tab_label_audio);
        audios.clear();
        audios.addAll(TimelineStore.getInstance().getFilteredFragments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio, null);
        recordButton = (TextView) view.findViewById(R.id.btn_record);
        timeText = (TextView) view.findViewById(R.id.tv_audio_time);
        deleteButton = view.findViewById(R.id.btn_delete_audio);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the piece under the playhead.
                int position = host.getPosition();
                for (int i = audios.size() - 1; i >= 0; i--) {
                    AudioInfo2 info = audios.get(i);
                    if (info.getStartRecordTime() <= position && position <= info.getEndRecordTime()) {
                        audios.remove(i);
                        break;
                    }
                }
                host.setPlaybackEnabled(true);
            }
        });
        host.addListener(progressListener);
        // The host's audio becomes this page's pieces.
        host.setPlaybackEnabled(true);
        timeText.setText(TimeFormat.format(host.getPosition()));
        return view;
    }

    @Override
    public void onDestroyView() {
        host.removeListener(progressListener);
        super.onDestroyView();
    }

    private EditorController.StateListener progressListener = new EditorController.StateListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onProgress(int progress) {
            timeText.setText(TimeFormat.format(progress));
        }

        @Override
        public void onComplete() {
            if (recording != null) {
                stopRecording();
            }
        }
    };

    private void startRecording() {
        recordStart = host.getPosition();
        // At least half a second must be left to record.
        if (recordStart > host.getDuration() - 500) {
            ExitHelper.showToast(getActivity(), R.string.audio_no_time);
            return;
        }
        int id = (int) System.currentTimeMillis();
        // One file per piece: the temporary path is made from the piece's id.
        String path = StoragePaths.getTempPath("audio" + id, "m4a");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            ExitHelper.showToast(getActivity(), R.string.audio_record_failed);
            return;
        }
        recording = new AudioInfo2(id, path);
        recording.setStartRecordTime(recordStart);
        recordButton.setText(R.string.audio_stop);
        // stop() plays the video (see EditorController).
        host.stop();
    }

    private void stopRecording() {
        host.prepare();
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // nothing was recorded
        }
        recorder.release();
        recorder = null;
        int end = host.getPosition();
        if (end <= recordStart) {
            end = host.getDuration();
        }
        recording.setEndRecordTime(end);
        audios.add(recording);
        recording = null;
        recordButton.setText(R.string.audio_record);
        host.setPlaybackEnabled(true);
    }

    /**
     * The audio objects of the pieces, for the host's preview.
     */
    public final List<MediaObject> getAudioObjects() {
        List<MediaObject> list = new ArrayList<MediaObject>();
        for (AudioInfo2 info : audios) {
            list.add(info.getAudioObject());
        }
        return list;
    }

    public final boolean hasUnsaved() {
        return !audios.equals(TimelineStore.getInstance().getFilteredFragments());
    }

    /**
     * Drops the pieces recorded since the last save.
     */
    public final void discard() {
        exit();
        audios.clear();
        audios.addAll(TimelineStore.getInstance().getFilteredFragments());
    }

    public final void save() {
        exit();
        TimelineStore.getInstance().setFragments(audios);
        host.setPlaybackEnabled(true);
    }

    /**
     * Leaves the page: a recording under way ends and playback stops.
     */
    public final void exit() {
        if (recording != null) {
            stopRecording();
        }
        host.prepare();
    }
}
