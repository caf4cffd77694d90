/*
 * Static helpers that set process-wide HTTPS defaults, send a form-encoded POST or a query-string
 * GET through Apache HttpClient and return the body as one string, then read fields from such a
 * string as JSON. The defaults set by AllowSSLOverride apply to HttpsURLConnection, not to the
 * DefaultHttpClient the request methods create. The JSON readers return false or null instead of
 * throwing when the text is null, won't parse or lacks the key.
 */
package com.obleren.library;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/** This is a class that contains static functions serving things often
 * needed for android communication by HTTP and parsing JSON object.
 *
 */

public final class B2HTTPRequest {

	/**
	 * Replaces the defaults for every later HttpsURLConnection: the hostname verifier becomes the
	 * logging delegate below, and the socket factory comes from a freshly built TLS context.
	 */
	final static public void AllowSSLOverride() {
		HttpsURLConnection.setDefaultHostnameVerifier(new NullHostNameVerifier());

		SSLContext sc = null;

		try {
			// Default TLS context with the platform's trust managers
			sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
		} catch (Exception e) 
		{
			Log.e("B2HTTPRequest", "ssl overide: " + e.toString());
			e.printStackTrace();
		}

		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

	}

	public static class NullHostNameVerifier implements HostnameVerifier {

		/**
		 * Captured when the nested class is first initialized. In AllowSSLOverride that happens
		 * while the instance is built, before it is installed, so it holds the earlier default
		 * rather than itself.
		 */
		private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

		@Override
		public boolean verify(String hostname, SSLSession session) {
			Log.i("RestUtilImpl", "Verifying certificate for " + hostname);
			return PLATFORM_VERIFIER.verify(hostname, session);
		}

	}

	final static public String HttpPostRequest(String URL, List<NameValuePair> nameValuePairs) throws ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(URL);

		if (nameValuePairs != null)
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpclient.execute(httppost);
		InputStream response_stream = response.getEntity().getContent();
		StringBuilder response_string = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(response_stream));

		// readLine strips line endings, so lines are joined with nothing between them: a body of
		// "a", newline, "b" returns "ab".
		String line = reader.readLine();
		while (line != null) {
			response_string.append(line);
			line = reader.readLine();
		}

		return response_string.toString();
	}

	final static public String HttpGetRequest(String URL, List<NameValuePair> nameValuePairs) throws ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		// The pairs go in the query string; with null pairs the URL is requested as it is.
		if (nameValuePairs != null)
			URL = URL + "?" + URLEncodedUtils.format(nameValuePairs, "UTF-8");
		HttpGet httpget = new HttpGet(URL);

		HttpResponse response = httpclient.execute(httpget);
		InputStream response_stream = response.getEntity().getContent();
		StringBuilder response_string = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(response_stream));

		String line = reader.readLine();
		while (line != null) {
			response_string.append(line);
			line = reader.readLine();
		}

		return response_string.toString();
	}

	/**
	 * Returns the "success" value. A missing key makes get throw JSONException, which is caught,
	 * so the result is false, as it is for null or unparseable text.
	 */
	final static public boolean wasSuccessful(String response) {

		if (response != null) 
			try {
				JSONObject jsonObj = new JSONObject(response);
				return (Boolean) jsonObj.get("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			return false;
	}

	final static public Object getValue(String response, String value) {

		if (response != null)
			try {
				JSONObject jsonObj = new JSONObject(response);
				return jsonObj.get(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			return null;
	}


	/**
	 * Same as getValue for the "message" key, but it logs a short error instead of printing the
	 * stack trace.
	 */
	final static public String getMessage(String response) {

		if (response != null) 
			try {
				JSONObject jsonObj = new JSONObject(response);
				return (String) jsonObj.get("message");
			} catch (JSONException e) {
				Log.e("B2HTTPRequest", "Error getting message");
			}				
			return null;
	}

	/**
	 * Returns the nested object under the given key, or null when the key is missing or its value
	 * isn't a JSON object.
	 */
	final static public JSONObject getObject(String response, String Object) {
		JSONObject jsonObject=null;
		try {
			JSONObject jsonObj = new JSONObject(response);
			jsonObject = jsonObj.getJSONObject(Object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;


	}

}
