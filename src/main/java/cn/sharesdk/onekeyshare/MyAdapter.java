/*
 * Customizes the ShareSDK authorization screen and relays the platform's results to a saved
 * listener. onCreate inserts an inflated title bar at index 0 of the title layout, with a back
 * button that finishes the activity and is labelled in Chinese for Tencent Weibo or Sina Weibo.
 * The PlatformActionListener callbacks first put backListener back on the platform, then forward a
 * result to it when it is non-null. onFinish returns stopFinish; for Douban it also sets a
 * slide-out animation whose end finishes the activity.
 */
package cn.sharesdk.onekeyshare;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.rd.kx.R;
import com.rd.lib.ui.ExtButton;

import java.util.HashMap;

public class MyAdapter extends AuthorizeAdapter implements View.OnClickListener, PlatformActionListener {
	WebView body;
	TitleLayout title;
	private boolean stopFinish;
	private CheckedTextView ctvFollow;
	private ExtButton btn;
	private PlatformActionListener backListener;
	/**
	 * Inserting at index 0 puts the custom bar before any views the title layout already holds;
	 * the label stays as laid out for platforms other than the two named.
	 */
	@Override
	public void onCreate() 
	{		
		title = getTitleLayout();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View titleView = inflater.inflate(R.layout.custom_sharesdk_title, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleView.setLayoutParams(lp);
		btn=(ExtButton) titleView.findViewById(R.id.sharesdkback);
		String name=getPlatformName();
		btn.setTextSize(16);
		if(TencentWeibo.NAME.equals(name)){
			btn.setText("腾讯微博");
		}else if(SinaWeibo.NAME.equals(name)){
			btn.setText("新浪微博");
		}
		// The back button finishes the hosting activity directly instead of going through
		// onFinish.
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		title.addView(titleView, 0);

	}
	
	/**
	 * When action is 1 the error is forwarded as an error; for any other action the listener
	 * receives onComplete with action 1 and null results instead.
	 */
	public void onError(Platform platform, int action, Throwable t) 
	{
		if (action == 1) {
			platform.setPlatformActionListener(backListener);
			if (backListener != null) {
				backListener.onError(platform, action, t);
			}
		}else{
			platform.setPlatformActionListener(backListener);
			if (backListener != null) {
				 backListener.onComplete(platform, 1, null);
			}
		}
	}
	
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) 
	{
		// Action 6 is always reported as completion with action 1; for other actions completion is
		// reported only while the follow box is unchecked, so a checked box holds back the
		// callback.
		if(action == 6){
			platform.setPlatformActionListener(backListener);
			if (backListener != null) {
				backListener.onComplete(platform, 1, null);
			}
		}else if (!ctvFollow.isChecked()) {
			platform.setPlatformActionListener(backListener);
			if (backListener != null) {
				backListener.onComplete(platform, 1, null);
			}
		}
	}
	
	public void onCancel(Platform platform, int action) 
	{
		// The listener is restored before either branch, so later platform actions report to
		// backListener even when it is null.
		platform.setPlatformActionListener(backListener);
		if (action == 1) {
			if (backListener != null) {
				backListener.onCancel(platform, action);
			}
		}else{
			if (backListener != null) {
				backListener.onComplete(platform,  1, null);
			}
		}
		
	}
	
	/**
	 * The clicked view must be a CheckedTextView, or the cast throws; each click flips its checked
	 * state.
	 */
	public void onClick(View v) 
	{
		CheckedTextView ctv = (CheckedTextView) v;
		ctv.setChecked(!ctv.isChecked());
	}
	
	public void onResize(int x, int y, int w, int h) 
	{
		if (ctvFollow != null) {
			// Compares the new bottom edge with the top: with y = 0 and h = 480, 480 - 0 > 100, so
			// the follow box is hidden; with h = 80 it is shown.
			boolean isLanscape = h - y > 100;
			ctvFollow.setVisibility(isLanscape? View.GONE: View.VISIBLE);
		}
	}
	
	public boolean onFinish() 
	{ 	
		// 豆瓣平台认证页面退出页面时的处理
		if ("Douban".equals(getPlatformName())) {
			// The animation is set on the body view's parent, so the whole page container slides
			// rather than just the web content.
			View bodyView = (View) getBodyView().getParent();
			bodyView.clearAnimation();
			// X moves from 0 to 1 times the view's own width while Y stays at 0, sliding the page
			// fully to the right over the 500 ms set below.
			Animation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, 
					Animation.RELATIVE_TO_SELF, 1, 
					Animation.RELATIVE_TO_SELF, 0, 
					Animation.RELATIVE_TO_SELF, 0);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					// Clearing the flag before finish lets any later onFinish call return false
					// once the slide has played.
					stopFinish = false;
					getActivity().finish();
				}
			});
			bodyView.setAnimation(anim);
		}
		
		// The value is returned unchanged by the Douban branch; finishing for Douban is also
		// triggered by the animation's end.
		return stopFinish;
	}

}
