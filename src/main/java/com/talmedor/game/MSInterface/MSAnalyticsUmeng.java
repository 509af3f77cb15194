/*
 * Keeps the analytics calls the game makes but records nothing. Every method, including the static
 * lifecycle hooks, has an empty body, so calls have no effect and no state is kept.
 */
package com.talmedor.game.MSInterface;

import android.app.Activity;

/**
 * A no-op implementation of MSAnalyticsUmeng.
 * */

public class MSAnalyticsUmeng {

	public void payForItem(double paid,String item,int nb,double price,int pay_source) {

	}
	
	public void use(String item,int nb,double price){

	}
	
	public void bonus(String item,int nb,double price,int source){


	}  
	
	public void buy(String item,int nb,double price){

	}

	
	public void startLevel(int level){

	}
	
	public void finishLevel(int level){

	}
	
	public void failLevel(int level){

	}


	public void setUserLevel(int level) {

	}

	public void setUserInfo(String _uid,int _userType,int _age,String _gender) {

	}

	/**
	 * The static hooks need no instance and no setup, so activity lifecycle code can call them at
	 * any time.
	 */
	public static void initAnalytics(Activity a) {

	}

	public static void onResume(Activity a){

	}

	public static void onPause(Activity a){

	}
}
