/*
 * Stand-in for the analytics library's tracker: it sends nothing anywhere and only keeps what it
 * is given (the account, custom variables, page views and events) while it is started.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private String accountId;

    /** What the tracker was sent, one line each ("var ...", "page ...", "event ..."). */
    public final List<String> sent = new ArrayList<String>();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
    }

    public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
        return keep("var " + index + " " + name + "=" + value);
    }

    public synchronized void trackPageView(String page) {
        keep("page " + page);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        keep("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized void stop() {
        accountId = null;
    }

    private boolean keep(String hit) {
        if (accountId == null) {
            return false;
        }
        sent.add(hit);
        return true;
    }
}
