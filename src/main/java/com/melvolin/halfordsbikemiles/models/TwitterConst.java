/*
 * Groups the string keys used by the Twitter login flow: OAuth intent extras, the callback URI,
 * and the SharedPreferences file and its entries. PREF_KEY_TOKEN and IEXTRA_OAUTH_TOKEN share the
 * value "oauth_token".
 */
package com.melvolin.halfordsbikemiles.models;

public class TwitterConst {

	public static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
	public static final String IEXTRA_OAUTH_TOKEN = "oauth_token";
	public static final String IEXTRA_AUTH_URL = "auth_url";
 
	public static String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
 
	public static final String CALLBACK_URL = "app://halfordsbikemiles";
 
	public static final String PREF_KEY_TOKEN = "oauth_token";
	public static final String PREF_KEY_SECRET = "oauth_token_secret";
	public static final String PREF_VERIFIER = "verifier";
	public static String PREFERENCE_NAME = "twitter_oauth";
}
