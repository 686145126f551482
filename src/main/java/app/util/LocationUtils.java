/*
 * Device-location helpers: they schedule the periodic location job, pick the newest last-known fix
 * among enabled providers, store a fix through the shared PersistenceManager, and read where a
 * video was recorded from its metadata. They share only the job id and the compiled ISO 6709
 * pattern.
 */
package app.util;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.eldaza.android.stringr.model.entity.MyLocation;

import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.logs.StringrLogger;
import app.persistence.PersistenceManager;
import app.persistence.PersistenceManagerProvider;

public final class LocationUtils {

    /**
     * A fixed id, so scheduling again replaces the pending job instead of adding another.
     */
    private static final int LOCATION_JOB_ID = 1;
    /**
     * ISO 6709, as videos store it: "+37.4219-122.0840/".
     */
    private static final Pattern ISO_6709 = Pattern.compile("([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)");

    private LocationUtils() {
    }

    /**
     * Runs LocationJobService every 15 minutes, the shortest period JobScheduler allows.
     */
    public static void scheduleLocationJob(Context context) {
        ComponentName service = new ComponentName(context, "com.eldaza.android.stringr.service.LocationJobService");
        // The job also waits for a network of any type; 15 * 60 * 1000 is 900000 ms.
        JobInfo job = new JobInfo.Builder(LOCATION_JOB_ID, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    /**
     * Keeps the location in memory and in the location file, and returns it.
     */
    public static MyLocation saveLocation(Context context, Location location) {
        // The fix's own time is kept, not the time of saving, so the stored age reflects when it
        // was measured.
        MyLocation myLocation = new MyLocation(location.getLatitude(), location.getLongitude(), location.getTime());
        PersistenceManager manager = PersistenceManagerProvider.getManager();
        // Set in memory first, so a failed file write still leaves the new location in use.
        manager.setLocation(myLocation);
        try {
            manager.saveLocation(context);
        } catch (FileNotFoundException e) {
            StringrLogger.errorWithCause("Cannot save the location", e);
        }
        return myLocation;
    }

    /**
     * The newest location any enabled provider knows, or null.
     */
    public static Location getLastKnownLocation(Activity activity) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers; each may still have no last fix.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Strict > keeps the earlier provider on equal times; e.g. fixes at 100 and 250 ms
                // keep the 250 one.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Without permission the loop stops here, and any fix found before is still returned.
            StringrLogger.error("No location permission: " + e.getMessage());
        }
        return best;
    }

    /**
     * The place a video was recorded, from its metadata, or null when it has none.
     */
    public static MyLocation getVideoLocation(Context context, Uri uri, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path wins; the uri is used only when path is null.
            if (path != null) {
                retriever.setDataSource(path);
            } else {
                retriever.setDataSource(context, uri);
            }
            String iso6709 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            Matcher matcher = iso6709 == null ? null : ISO_6709.matcher(iso6709);
            // find, not matches, skips the trailing "/" and any altitude: "+37.4219-122.0840+15/"
            // gives "+37.4219" and "-122.0840", which parseDouble accepts with their signs.
            if (matcher != null && matcher.find()) {
                return new MyLocation(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)));
            }
        } catch (RuntimeException e) {
            StringrLogger.error("Cannot read the video location: " + e.getMessage());
        } finally {
            try {
                // Runs on every path, the return included; its own failure is logged so it cannot
                // replace the returned location.
                retriever.release();
            } catch (Exception e) {
                StringrLogger.error("Cannot release the retriever: " + e.getMessage());
            }
        }
        return null;
    }
}
