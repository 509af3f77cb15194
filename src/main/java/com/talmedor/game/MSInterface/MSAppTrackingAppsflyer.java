/*
 * Keeps an analytics tracking object whose every track method and static init have empty bodies,
 * so each call returns without any effect. The constructor publishes the newest instance through a
 * static field for callers that need one shared object. The private helper maps a null user id to
 * a placeholder string.
 */
package com.talmedor.game.MSInterface;

import android.app.Activity;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MSAppTrackingAppsflyer {

	/**
	 * Null until the first constructor call; each new instance overwrites it, so it always refers
	 * to the most recently created object.
	 */
	public static MSAppTrackingAppsflyer currentInstance = null;
	/**
	 * Resolved when the instance is created, so a Cocos2dxActivity context must already exist; if
	 * the context is some other type, the cast throws ClassCastException.
	 */
	private Cocos2dxActivity mAct = (Cocos2dxActivity) Cocos2dxActivity.getContext();

	//helper function
	private String getUserId(String userId) {
		// Only null is replaced with "anonymous"; any other value, including an empty string, is
		// returned unchanged.
		if (userId == null) {
			userId = "anonymous";
		}
		return userId;
	}

	public MSAppTrackingAppsflyer() {
		currentInstance = this;
	}

	public static void init(Activity activity, String key) {

	}

	//-- Stores
	public void trackGainGem(String source, String gemAmount, int gemlevel, int totalGem_user, int userLevel) {

	}

	public void trackSpentGem(String source, String gemAmount, int gemlevel, int totalGem_user, int userLevel) {

	}

	public void trackGainCoin(String source, String coinAmount, int coinlevel, int totalCoin_user, int userLevel) {

	}

	public void trackSpentCoin(String source, String coinAmount, int coinlevel, int totalCoin_user, int userLevel) {

	}

	public void trackConsumeLife(String source, int lifeAmount_user, int lifelevel, int totallife_user) {

	}

	public void trackIncreaseLife(String source, String itemAmount, int itemlevel, int totallife_user, int userLevel) {

	}

	public void trackGainItem(String source, String itemType, String itemAmount, int itemlevel, int userLevel) {

	}

	public void trackUseItem(String itemType, String itemAmount, int itemlevel, int userLevel) {

	}

	//-- Games
	public void trackLevelComplete(String level, int diffLevel, int userLevel) {

	}

	public void trackUnlockBarrier(String variance, String userId) {

	}

	//-- Social connects
	public void trackShare(String userId) {

	}

	public void trackRate(String userId) {

	}

	public void trackInvite(String userId) {

	}

	//-- Account

	public void trackLogin(String userId) {

	}

	public void trackGiftAsk(String friendId, String userId) {

	}

	public void trackGiftSent(String id, String giftId, String userId, int giftLevel) {

	}

	public void trackGiftReceived(String id, String giftId, String userId, int giftLevel, int totalGift_user) {

	}

	/**
	 * Like the other track methods, its arguments are accepted and discarded.
	 */
	public void trackPayment(String orderID, String sku, String currency, String userId, float priceAmount, int giftAmount) {

	}

}
