/*
 * Runs location work asynchronously: onStartJob flags the LocationManager singleton's repeating
 * job as started and fires a location request, and the job stays open until that request's always
 * callback calls jobFinished; onStopJob halts location updates instead.
 */
package com.eldaza.android.stringr.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.eldaza.android.stringr.model.async.framework.NoOpAsyncListener;

import app.logs.StringrLogger;

import location.LocationManager;

/**
 * Job service that requests location data with repeating location turned on
 * and finishes the job once the request completes.
 */
public class LocationJobService extends JobService {

    @Override
    public void onDestroy() {
        super.onDestroy();
        StringrLogger.info("LocationJobService onDestroy ");
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        StringrLogger.info("LocationJobService start ");
        LocationManager locationManager = LocationManager.getInstance(this);
        locationManager.setRepeatingJobStarted(true);

        locationManager.requestLocationWithCallback(null, false, null, new NoOpAsyncListener(){
            @Override
            public void always() {
                try {
                    StringrLogger.info("LocationJobService finished");
                    // Passing false tells the system not to reschedule this run.
                    jobFinished(params, false);
                } catch (Exception e) {
                    final String msg = "LocationJobService always with exception: " + e.getMessage();
                    StringrLogger.errorWithCause(msg, e);
                }
            }
        });
        // Returning true tells the system the job is still running after this method returns, so
        // it waits for jobFinished.
        return true;

    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        StringrLogger.info("LocationJobService onStopJob ");
        LocationManager locationManager = LocationManager.getInstance(this);
        locationManager.stopLocationUpdates();
        // Returning true asks the system to reschedule the job after it was stopped early.
        return true;
    }

}
