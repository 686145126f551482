package app.geocode;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.entity.MyLocation;

import java.io.IOException;
import java.util.List;

import app.logs.StringrLogger;
import concurrency.AppExecutors;

/**
 * Resolves what the user typed (a ZIP code) to a location with Android's Geocoder, off the main
 * thread, while the progress listener shows its dialog. The listener gets the first match, or
 * null when nothing matched or the geocoder failed.
 */
public class GeocodeTask {

    public interface GeocodeListener {
        void onGeocoded(MyLocation location);
    }

    private final Activity activity;
    private final AsyncListener progress;
    private final GeocodeListener listener;
    private final String address;

    public GeocodeTask(Activity activity, AsyncListener progress, GeocodeListener listener, String address) {
        this.activity = activity;
        this.progress = progress;
        this.listener = listener;
        this.address = address;
    }

    public void execute() {
        progress.onPreExecute();
        AppExecutors.INSTANCE.background().execute(() -> {
            MyLocation location = resolve();
            AppExecutors.INSTANCE.mainThread().execute(() -> deliver(location));
        });
    }

    private void deliver(MyLocation location) {
        progress.always();
        listener.onGeocoded(location);
    }

    private MyLocation resolve() {
        try {
            List<Address> found = new Geocoder(activity).getFromLocationName(address, 1);
            if (found != null && !found.isEmpty()) {
                return new MyLocation(found.get(0).getLatitude(), found.get(0).getLongitude());
            }
        } catch (IOException | IllegalArgumentException e) {
            StringrLogger.error("GeocodeTask: " + e.getMessage());
        }
        return null;
    }
}
