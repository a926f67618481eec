/*
 * Shows a feedback conversation in a list, sends typed feedback through feedbackAgent, and uploads
 * the log file named for today in the background after each send. feedbackHelper supplies
 * feedbackAgent in onCreate, and the inner FeedbackAdapter reads its rows from feedbackAgent.a()
 * on every getCount call. loadMessages passes feedbackAgent a listener that refreshes the adapter.
 * It runs at start, after each send, and whenever scrolling stops at the last row. Only one load
 * listener is pending at a time, so calls made while one is outstanding are dropped.
 */
package com.rd.kx;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.common.AppCacheDir;
import com.rd.common.Logger;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.kx.res.ResIds;
import com.rd.lib.ui.ExtButton;
import com.rd.lib.storage.AppInfo;
import com.rd.net.HttpUploader;
import com.rd.net.JsonResponse;
import com.umeng.fb.AUx.com2;
import com.umeng.fb.AUx.com4;
import com.umeng.fb.AUx.com5;
import com.umeng.fb.aux_2;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class FreeBackActivity extends Activity{
    private TextView titleView;
    private ExtButton backButton;
    private EditText contentEdit;
    private ExtButton historyButton;
    private ListView listView;
    /**
     * Set in onCreate before the adapter is created; FeedbackAdapter calls it on every getCount
     * and getItem, so it must be assigned before the list is shown.
     */
    private com2 feedbackAgent;
    private aux_2 feedbackHelper;
    private FeedbackAdapter feedbackAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResIds.LayoutIds.feedbackActivity);
        titleView = (TextView) findViewById(ResIds.ViewIds.titleText);
        titleView.setText("设置");
        contentEdit = (EditText) findViewById(ResIds.ViewIds.feedbackInput);
        historyButton = (ExtButton) findViewById(ResIds.ViewIds.rightButton);
        historyButton.setVisibility(View.GONE);
        backButton = (ExtButton) findViewById(ResIds.ViewIds.leftButton);
        backButton.setStyle(0);
        backButton.setBackgroundResource(ResIds.DrawableIds.backButton);
        backButton.setText("");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setText("意见反馈");
        listView=(ListView)findViewById(ResIds.ViewIds.feedbackList);
        feedbackHelper=new aux_2(this);
        feedbackAgent=feedbackHelper.a();
        // Any exception while building the helper, agent or adapter, or during the first load,
        // closes the activity; the stack trace is only printed.
        try {
            feedbackHelper=new aux_2(this);
            feedbackAgent=feedbackHelper.a();
            feedbackAdapter=new FeedbackAdapter(this);
            listView.setAdapter(feedbackAdapter);
            loadMessages();
        }catch(Exception e) {
            e.printStackTrace();
            finish();
        }
        listView.setOnScrollListener(new OnScrollListener(){
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reloads only when scrolling has come to rest with the last row visible, so
                // reaching the bottom triggers one load per stop rather than one per scroll frame.
                if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    if(listView.getLastVisiblePosition() == view.getCount() - 1) {
                        loadMessages();
                    }
                }
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        feedbackHelper.b();
        contentEdit.requestFocus();
    }




    /**
     * Takes a View so it can serve as a click handler; nothing happens when the field is empty.
     * The emptiness check uses the untrimmed text, so whitespace-only input still goes through, as
     * an empty string after trim.
     */
    public void send(View view) {
        if(!TextUtils.isEmpty(contentEdit.getText())) {
            String content=contentEdit.getEditableText().toString().trim();
            // The text is already copied into content, so the field can be cleared before the
            // hand-off and the user can type again at once.
            contentEdit.getEditableText().clear();
            feedbackAgent.a(content);
            loadMessages();
            contentEdit.requestFocus();
            // Upload today's log file in the background
            BackgroundTask.execute(new Runnable() {
                @Override
                public void run() {
                    // listFiles returns null when the log directory is missing or unreadable,
                    // hence the null check; the filter keeps only visible regular files ending in
                    // .log.
                    File[] logs=new File(AppCacheDir.getLogDir()).listFiles(logFileFilter);
                    if(logs!=null) {
                        Date date=new Date();
                        // Today's date in yyyy-MM-dd form decides which log matches: the name
                        // without its last extension must equal it. A file named with today's date
                        // plus .log is uploaded, while a name such as app.log, which becomes app,
                        // is skipped.
                        String datestr= new SimpleDateFormat("yyyy-MM-dd").format(date);
                        for(int i=0;i<logs.length;i++) {
                            String filename=logs[i].getName();
                            int dotIndex = filename.lastIndexOf(".");
                            if (dotIndex != -1) {
                                filename = filename.substring(0, filename.lastIndexOf("."));
                            }
                            if(logs[i].exists() && filename.equals(datestr)) {
                                uploadLogFile(logs[i].getAbsolutePath());
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * Adapter over the list from feedbackAgent.a(). Rows that are com4 are drawn as left-aligned
     * bubbles, and all other rows as right-aligned bubbles.
     */
    final class FeedbackAdapter extends BaseAdapter {
        List<com5> feedbacks;
        LayoutInflater inflater;
        Context context;

        public FeedbackAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // Re-reads the list on every count and caches it in feedbacks, which getView then
            // indexes, so getView only works after getCount has run.
            feedbacks = feedbackAgent.a();
            // A null list counts as empty, giving zero rows.
            return feedbacks == null ? 0 : feedbacks.size();
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A ViewHolder is inflated and tagged only for a new row; recycled rows reuse their
            // holder, so both views are looked up once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(ResIds.LayoutIds.feedbackItem, null);
                holder = new ViewHolder();
                holder.timeView = (TextView) convertView.findViewById(ResIds.ViewIds.feedbackTime);
                holder.contentView = (TextView) convertView.findViewById(ResIds.ViewIds.feedbackContent);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            com5 feedback = feedbacks.get(position);
            if (feedback != null) {
                // Fresh params are built each time because a recycled row may still carry the
                // other side's alignment rule; reusing the old params would leave both rules set.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (feedback instanceof com4) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    holder.contentView.setLayoutParams(params);
                    holder.contentView.setBackgroundResource(ResIds.DrawableIds.leftBubble);

                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    holder.contentView.setLayoutParams(params);
                    holder.contentView.setBackgroundResource(ResIds.DrawableIds.rightBubble);
                }

                // The time uses the default locale's date-time format.
                holder.timeView.setText(SimpleDateFormat.getDateTimeInstance().format(feedback.c()));
                holder.contentView.setText(feedback.b());
            }
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Reads feedbackAgent.a() directly instead of the cached feedbacks list.
            return feedbackAgent.a().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so an id follows the position rather than the
            // message across reloads.
            return position;
        }

        final class ViewHolder {
            TextView timeView;
            TextView contentView;
        }
    }
    /**
     * Non-null while a load is outstanding; loadMessages uses it as the busy flag.
     */
    com2.nul loadListener;

    /**
     * Starts a load only when none is pending, passing a new listener to feedbackAgent.a. Either
     * callback clears the field, so the next call can load again.
     */
    final void loadMessages() {
        if (loadListener == null) {
            loadListener = new com2.nul() {

                @Override
                public void a() {
                    // Refreshing the adapter makes ListView call getCount again, which re-reads
                    // the rows.
                    feedbackAdapter.refresh();
                    loadListener = null;
                }

                @Override
                public void a(List<com4> list) {
                        // This callback only clears the busy flag; its list is not shown.
                        loadListener = null;
                }
            };
            feedbackAgent.a(loadListener);
        }
    }
    /**
     * Accepts visible regular files whose path ends in .log; folders and hidden files are left
     * out.
     */
    FileFilter logFileFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return !f.isHidden() && f.isFile()
                    && f.getAbsolutePath().endsWith(".log");
        }
    };
    /**
     * Posts one log file with device and user details. Returns true only when the JSON response
     * has result equal to 1; an empty response or unparsable JSON gives false. The call waits on
     * the network, so send runs it from a background task.
     */
    final boolean uploadLogFile(String fileName) {
        String mobilebrand = android.os.Build.BRAND;
        String mobilenumber = android.os.Build.MODEL;
        List<NameValuePair> files = new ArrayList<NameValuePair>();
        // The file path goes into the upload list under the field name photo.
        files.add(new BasicNameValuePair("photo", fileName));
        // init is called first so the session is set up before its user id is read for guid.
        UserSession.init();
        NameValuePair[] params = new NameValuePair[] {
                new BasicNameValuePair("guid", UserSession.getUserId()),
                new BasicNameValuePair("mobilebrand", mobilebrand),
                new BasicNameValuePair("mobilenumber", mobilenumber),
                new BasicNameValuePair("product", String.valueOf(2)),
                new BasicNameValuePair("version",
                        AppInfo.getVersionName(this)) };

        String response = HttpUploader.upload(
                "http://api.example/openapi/user/feedback", files, params);
        boolean result = false;
        if (!TextUtils.isEmpty(response)) {
            try {
                JsonResponse res = new JsonResponse(response);
                if(res.getInt("result") != 1) {
                    Logger.log("FreeBackActivity", "uploadLogFile success！");
                }
                else {
                    Logger.log("FreeBackActivity", "uploadLogFile failure！");
                    result = true;
                }

            } catch (JSONException e) {
                Log.w("FreeBackActivity", "uploadLogFile exception:"
                        + e.getMessage());
            }
        }
        return result;
    }
}
