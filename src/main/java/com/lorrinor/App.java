/*
 * Application subclass that sets up process-wide state before any activity runs. It creates the
 * shared ConfigClient, starts the Mobile Ads SDK, and gives BitmapLoadTask the application context
 * and a cache directory. It also builds one Analytics tracker on first request.
 */
package com.lorrinor;

import android.os.Environment;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lorrinor.util.Utility;

import io.flutter.app.FlutterApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Objects;

import app.config.BitmapLoadTask;
import app.config.ConfigClient;

public class App extends FlutterApplication {
    public Tracker tracker;

    /** The app's one Google Analytics tracker, made on first use. */
    public synchronized Tracker getTracker() {
        // The method is synchronized, so two threads asking at the same moment cannot each build a
        // tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is assigned first because activities such as Main read ConfigClient.instance in
        // their own onCreate, which runs after this method.
        ConfigClient.instance = new ConfigClient(this);
        MobileAds.initialize(this);
        BitmapLoadTask.appContext = this;
        SimpleDateFormat dateFormat = Utility.utcDateFormat; // loads Utility's static state
        File cacheDir;
        // Uses the external cache only when external storage reports mounted, and the internal
        // cache otherwise.
        if (Environment.getExternalStorageState().equals("mounted")) {
            cacheDir = getExternalCacheDir();
        } else {
            cacheDir = getCacheDir();
        }
        BitmapLoadTask.cacheDirectory = cacheDir;
        Objects.toString(cacheDir);
    }

    static { System.loadLibrary("Iknow99"); }
}
