/*
 * Listener attached by SwitchOrLinkHideTask to its slide-up animation. When the animation ends it
 * sets the activity's error message view to GONE, so the hidden text stops taking layout space.
 * Start and repeat events are ignored.
 */
package com.galnotra.sdk;

import android.view.View;
import android.view.animation.Animation;

import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;

/**
 * 用于信息隐藏触发的监听逻辑
 */
class HideAnimationListener2 implements Animation.AnimationListener {
	
	/**
	 * 父对象，调度者
	 */
	final SwitchOrLinkHideTask parent;
	
	HideAnimationListener2(SwitchOrLinkHideTask parent) {
		this.parent = parent;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		UILessSwitchOrLinkActivity.getErrorMsgText(parent.activity).setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
}
