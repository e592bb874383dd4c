// Stand-in for Google Analytics' GoogleAnalyticsTracker: the analytics service is not rebuilt, so
// this keeps and logs what it is given and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects page views and custom variables for the current session. dispatch() logs and drops
 * the pending page views instead of sending them. Logging happens only in debug mode.
 */
public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private boolean debug;
	private String accountId;
	private final Map<Integer, String> customVars = new HashMap<Integer, String>();
	private final List<String> pendingPageViews = new ArrayList<String>();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Starts a session for the account; custom variables and pending page views of an earlier
	 * session are dropped.
	 */
	public synchronized void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
		customVars.clear();
		pendingPageViews.clear();
		log("session started for " + accountId);
	}

	/**
	 * Keeps a custom variable in the given slot, replacing the slot's earlier value.
	 */
	public synchronized void setCustomVar(int index, String name, String value) {
		customVars.put(index, name + "=" + value);
	}

	/**
	 * Keeps the page view until the next dispatch.
	 */
	public synchronized void trackPageView(String pageUrl) {
		pendingPageViews.add(pageUrl);
		log("page view " + pageUrl);
	}

	/**
	 * Drops the pending page views; nothing is sent.
	 */
	public synchronized void dispatch() {
		log("not sent: " + pendingPageViews + " " + customVars + " (" + accountId + ")");
		pendingPageViews.clear();
	}

	public synchronized void stopSession() {
		log("session stopped");
		accountId = null;
	}

	private void log(String message) {
		if (debug) {
			Log.d(TAG, message);
		}
	}
}
