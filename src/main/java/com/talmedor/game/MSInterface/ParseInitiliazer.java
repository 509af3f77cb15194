/*
 * Sets up the Parse client once: it reads the app id, client key and server URL from resources,
 * initializes Parse and its Facebook helper, enables revocable sessions and installs a default
 * ACL. A static flag makes later calls return early after a successful setup. Any exception is
 * printed and leaves the flag false, so a later call tries the whole setup again. The private
 * helper reads a stored boolean that defaults to true.
 */
package com.talmedor.game.MSInterface;

import android.content.Context;
import android.content.SharedPreferences;

import com.talmedor.game.RisingStarChef.R;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseUser;
import com.parse.facebook.ParseFacebookUtils;

public class ParseInitiliazer {

	private static boolean isInit = false;

	private static final String KEY_USE_SELF_HOSTED = "SelfHostedServer";
	private static final String PARSE_SERVER_PREFERENCES = "ParseServer";

	public static void initParse(Context ctx) {
		if (isInit) return;

		try {
			String url = ctx.getString(R.string.parse_server_url);
			Parse.Configuration.Builder builder = new Parse.Configuration.Builder(ctx);
			builder.applicationId(ctx.getString(R.string.parse_app_id));
			builder.clientKey(ctx.getString(R.string.parse_client_id));
			// "/parse/" is appended here, so the resource holds only the base server URL.
			builder.server(url + "/parse/");
			Parse.initialize(builder.build());
			ParseFacebookUtils.initialize(ctx);

			ParseUser.enableRevocableSessionInBackground();
			ParseACL defaultACL = new ParseACL();
			// Starts from an empty ACL; the true argument gives the current user read and write
			// access on objects created afterwards.
			ParseACL.setDefaultACL(defaultACL, true);
			// Set last, so an exception from any earlier step leaves the flag false.
			isInit = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when nothing is stored, and also when the stored value is not a boolean, since
	 * the ClassCastException is caught and the default kept.
	 */
	private static boolean isSelfHostedParseServer(Context ctx) {
		SharedPreferences serverPrefers = ctx.getSharedPreferences(PARSE_SERVER_PREFERENCES, Context.MODE_PRIVATE);
		boolean result = true;
		if (serverPrefers != null) {
			try {
				result = serverPrefers.getBoolean(KEY_USE_SELF_HOSTED, true);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
