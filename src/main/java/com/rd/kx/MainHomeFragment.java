/*
 * Home screen with one click listener for all its buttons. The launch button starts an installed
 * companion app at its launcher activity, or otherwise starts UpdateService to fetch it. Record
 * goes through shareVideo, which checks two readiness flags before opening the SDK recorder.
 * Import opens the SDK media selector when storage is writable. Settings opens ConfigActivity, and
 * the empty button does nothing. onCreateView finds these views, attaches the listener, and styles
 * three text buttons with an asset typeface and shadows.
 */
package com.rd.kx;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import com.rd.common.AppInitializer;
import com.rd.common.DialogUtils;
import com.rd.lib.storage.SdCardUtils;
import com.rd.common.ShareUtils;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.res.ResIds;
import com.rd.kx.update.UpdateService;
import com.rd.lib.storage.AppInfo;
import com.rd.kx.modal.AppItem;
import com.rd.xpkuisdk.SdkManager;
import com.rd.xpkuisdk.TitleCallback;

public class MainHomeFragment extends Fragment {

    /**
     * Dispatches on the clicked view's id; a view whose id matches none of the branches is
     * ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == ResIds.ViewIds.launchButton) {
                // launch the companion app if installed, otherwise download it
                AppItem app = AppItem.getkx();
                // AppItem.getkx supplies the package name used both for the install check and for
                // the launch below.
                boolean installed = AppInfo.isInstalled(getActivity(),
                        app.getPackageName());
                try {
                    if (installed) {
                        String targetPkg = app.getPackageName();
                        PackageInfo pinfo = getActivity()
                                .getPackageManager().getPackageInfo(
                                        targetPkg, 0);
                        // A MAIN plus LAUNCHER query limited to the app's package finds the
                        // activity its launcher would open.
                        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        resolveIntent.setPackage(pinfo.packageName);

                        List<ResolveInfo> resolveinfoList = getActivity()
                                .getPackageManager()
                                .queryIntentActivities(resolveIntent, 0);

                        // Only the first matching launcher activity is used.
                        ResolveInfo resolveinfo = resolveinfoList
                                .iterator().next();
                        if (resolveinfo != null) {
                            String pkgName = resolveinfo.activityInfo.packageName;
                            // 这个就是我们要找的该APP的LAUNCHER的Activity[组织形式：packagename.mainActivityname]
                            String className = resolveinfo.activityInfo.name;
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            // NEW_TASK starts the other app in its own task rather than on top of
                            // this one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ComponentName cn = new ComponentName(pkgName,
                                    className);
                            intent.setComponent(cn);
                            startActivity(intent);
                        }

                    } else {
                        // When the app is not installed, the service receives the whole AppItem as
                        // the "appItem" extra.
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), UpdateService.class);
                        intent.putExtra("appItem", app);
                        getActivity().startService(intent);
                    }
                } catch (Exception e) {

                }

            } else if (id == ResIds.ViewIds.shareButton) {

                shareVideo();

            } else if (id == ResIds.ViewIds.importButton) {
                // Import works only when SdCardUtils reports writable storage; otherwise a message
                // dialog appears with a 0 duration argument.
                if (SdCardUtils.canWrite(false)) {
                    SdkManager
                            .openMediaSelector(
                                    getActivity(),
                                    new TitleCallback() {

                                        @Override
                                        public void onTitle(String path) {
                                            // Every returned path is logged at error level.
                                            Log.e(logTag, "getvideopath.." + path);
                                            // A null or empty path starts nothing; any other path
                                            // opens the share screen in MODE_EDIT.
                                            if (!TextUtils.isEmpty(path)) {
                                                VideoShareHelper.startVideoShare(
                                                        getActivity(), path,
                                                        VideoShareActivity.MODE_EDIT);
                                            }
                                        }
                                    });

                } else {
                    DialogUtils.showMessage(getActivity(), "", "当前SD尚未挂载", 0);
                }

            } else if (id == ResIds.ViewIds.settingsButton) {
                Intent intent = new Intent(getActivity(), ConfigActivity.class);
                // Settings is opened with the "new" extra set to false.
                intent.putExtra("new", false);
                getActivity().startActivity(intent);
            } else if (id == ResIds.ViewIds.emptyButton) {
                doNothing();
            }
        }
    };

    /**
     * Tag for the path log in the import callback.
     */
    private final String logTag = "mainHomeFragment";

    private View launchButton;

    private TextView  emptyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(ResIds.LayoutIds.homeFragment, container, false);
        launchButton = view.findViewById(ResIds.ViewIds.launchButton);
        launchButton.setOnClickListener(clickListener);
        launchButton.setVisibility(View.VISIBLE);
        shareButton = (TextView) view.findViewById(ResIds.ViewIds.shareButton);
        shareButton.setOnClickListener(clickListener);
        importButton = (TextView) view.findViewById(ResIds.ViewIds.importButton);
        importButton.setOnClickListener(clickListener);
        emptyButton = (TextView) view.findViewById(ResIds.ViewIds.emptyButton);
        emptyButton.setOnClickListener(clickListener);
        // The typeface is loaded from assets on each onCreateView and shared by the three text
        // buttons.
        Typeface typeFace =Typeface.createFromAsset(getActivity().getAssets(),"main_title_ttf.otf"); 
        importButton.setTypeface(typeFace);
        emptyButton.setTypeface(typeFace);
        shareButton.setTypeface(typeFace);
        // The empty button's shadow drops 5 pixels down, while share and import use 2, each with
        // radius 2 and a 2-pixel horizontal offset.
        emptyButton.setShadowLayer(2, 2, 5, getActivity().getResources().getColor(ResIds.ColorIds.emptyShadow));
        shareButton.setShadowLayer(2, 2, 2, getActivity().getResources().getColor(ResIds.ColorIds.buttonShadow));
        importButton.setShadowLayer(2, 2, 2, getActivity().getResources().getColor(ResIds.ColorIds.buttonShadow));
        
        settingsButton = view.findViewById(ResIds.ViewIds.settingsButton);
        settingsButton.setOnClickListener(clickListener);
        return view;
    }

    /**
     * Target of the empty button, so a click on it has no effect.
     */
    protected static void doNothing() {
    }

    /**
     * Checks run in order. When MainActivity.initialized is false, a short message shows and
     * nothing else happens. When AppInitializer is not ready, a dialog shows with 2000 as its
     * duration argument. Only when both pass does the recorder open. Its path goes to the share
     * screen in MODE_RESUME without the empty-path check that import uses.
     */
    protected final void shareVideo() {
        if (!MainActivity.initialized) {
            ShareUtils.showMessage(getActivity(), ResIds.StringIds.appNotReady);
            return;
        }
        if (!AppInitializer.isReady()) {
            DialogUtils.showMessage(getActivity(), getString(ResIds.StringIds.dialogTitle),
                    getString(ResIds.StringIds.initFailed), 2000);
        } else {
            SdkManager.openRecorder(getActivity(), new TitleCallback() {

                @Override
                public void onTitle(String path) {
                    VideoShareHelper.startVideoShare(getActivity(), path,
                            VideoShareActivity.MODE_RESUME);
                }
            });

        }
    }

    private View settingsButton;
    private TextView shareButton;
    private TextView importButton;
}
