/*
 * Application subclass that stores itself in a static field at creation, routes logger events to
 * the crash reporter, and sets up the app component and captcha manager. Logging is enabled on the
 * disk executor, so it runs after onCreate has queued it rather than inline. A plain counter
 * records started activities, so other code can ask whether any activity is currently started.
 */
package com.eldaza.android.stringr.application;

import android.app.Application;

import app.core.AppDelegate;
import app.core.CrashReporter;
import app.logs.StringrLogger;

import captcha.CaptchaManager;

import app.base.AppComponent;

import concurrency.AppExecutors;

public class MyApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null until the application has been created.
     */
    private static MyApplication instance;

    /**
     * Each activityStarted needs a matching activityStopped, or hasStartedActivity stays true, or
     * turns false while an activity is still started.
     */
    int startedActivities = 0;

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Runs on the disk executor thread, not the main thread.
     */
    private void initDependencies() {
        StringrLogger.enable(this);
    }

    public boolean hasStartedActivity() {
        return startedActivities > 0;
    }

    public void activityStarted() {
        startedActivities++;
    }

    public void activityStopped() {
        startedActivities--;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        StringrLogger.setListener(CrashReporter.getInstance());
        // Queued rather than called, so the info log at the end of onCreate may run before logging
        // is enabled.
        AppExecutors.INSTANCE.diskIO().execute(this::initDependencies);
        CrashReporter.getInstance().reportBuildConfig();
        AppComponent.init(new AppDelegate());
        CaptchaManager.init(this);

        StringrLogger.info("MyApplication.onCreate");

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        StringrLogger.info("MyApplication.onTerminate");
    }

}
