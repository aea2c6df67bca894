/*
 * Sets up process-wide state when the application starts: the image loader gets its default
 * configuration, then library objects are created from this context.
 */
package com.evlalix.sync;

import android.app.Application;

import b.a.a.a.a_2;

import com.google.android.gms.b.e;
import com.google.android.gms.b.k;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AnalyticsApplication extends Application {

    private a_2 analytics;
    private k tracker;

    private e analyticsClient;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        analytics = a_2.a(this);
        analyticsClient = e.a(this);
        // Must come after analyticsClient is assigned, because configureTracker calls a method on
        // it and would throw NullPointerException while it is still null.
        configureTracker();
    }

	private void configureTracker() {
		tracker = analyticsClient.a(R.xml.global_tracker);
		tracker.a(true);
		tracker.f("com.evlalix.sync");
		tracker.h("1.9.4");
		tracker.g(getString(R.string.product_name));
	}
}
