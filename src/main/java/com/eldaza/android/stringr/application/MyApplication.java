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
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static MyApplication instance;

    /**
     * Each beginRequest needs a matching endRequest, or isBusy stays true, or turns false while a
     * request is still running.
     */
    int pendingRequests = 0;

    public static MyApplication getInstance() {
        return instance;
    }

    private void initDependencies() {
        StringrLogger.enable(this);
    }

    public boolean isBusy() {
        return pendingRequests > 0;
    }

    public void beginRequest() {
        pendingRequests++;
    }

    public void endRequest() {
        pendingRequests--;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        StringrLogger.setListener(CrashReporter.getInstance());
        // Logging is enabled through the disk IO executor, not directly in onCreate.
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
