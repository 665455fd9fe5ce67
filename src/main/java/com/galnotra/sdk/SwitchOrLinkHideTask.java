/*
 * Slides the activity's error message text upward over 300 ms and hides it through
 * HideAnimationListener2 when the animation ends; any exception while starting the animation is
 * only printed.
 */
package com.galnotra.sdk;

import android.view.animation.TranslateAnimation;

import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;

/**
 * 错误信息的隐藏动画任务
 */
public class SwitchOrLinkHideTask implements Runnable {
	
	/**
	 * 绑定的Object实例
	 */
	final UILessSwitchOrLinkActivity activity;
	
	public SwitchOrLinkHideTask(UILessSwitchOrLinkActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			// Y moves from 0 to -1 relative to the view itself, a full-height shift upward, while
			// X stays fixed.
			TranslateAnimation ta = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -1);
			ta.setDuration(300);
			ta.setAnimationListener(new HideAnimationListener2(this));
			UILessSwitchOrLinkActivity.getErrorMsgText(activity).startAnimation(ta);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
