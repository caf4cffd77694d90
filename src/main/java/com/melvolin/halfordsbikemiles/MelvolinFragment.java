/*
 * Tab fragment that loads the site named by R.string.webURL into a WebView and sends a Google
 * Analytics appview hit whenever it starts. The tracker is built once in onCreate, which always
 * runs before onStart uses it.
 */
package com.melvolin.halfordsbikemiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;

/**
 * Melvolin tab: shows the web site at webURL.
 */
public class MelvolinFragment extends SherlockFragment
{
	private Tracker mGaTracker;
	private GoogleAnalytics mGaInstance;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mGaInstance = GoogleAnalytics.getInstance(getActivity());
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");
	}

	@Override
	public void onStart() {
		super.onStart();
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		// The hit is built from raw parameter keys: &t sets the hit type and &cd the screen name.
		// onStart runs on every start of the fragment, not only the first, so one hit goes out per
		// start.
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd", "Melvolin Screen");
		mGaTracker.send(hitParameters);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.melvolin, container, false);
		WebView webView = (WebView)view.findViewById(R.id.webview);
		// Links open inside the tab rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getString(R.string.webURL));
		return view;
	}
}
