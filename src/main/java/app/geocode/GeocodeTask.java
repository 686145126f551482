package app.geocode;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.entity.MyLocation;

import java.io.IOException;
import java.util.List;

import app.logs.StringrLogger;
import concurrency.AppExecutors;

/**
 * Resolves what the user typed (a ZIP code) to a location with Android's Geocoder (its
 * asynchronous form where the platform has it, else on a background thread), while the progress
 * listener shows its dialog. The listener gets the first match, or null when nothing matched or
 * the geocoder failed.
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
        Geocoder geocoder = new Geocoder(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(address, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> found) {
                    deliver(first(found));
                }

                @Override
                public void onError(String message) {
                    StringrLogger.error("GeocodeTask: " + message);
                    deliver(null);
                }
            });
        } else {
            AppExecutors.INSTANCE.background().execute(() -> deliver(resolve(geocoder)));
        }
    }

    /**
     * The answer may come on any thread; the listener hears it on the main thread.
     */
    private void deliver(MyLocation location) {
        AppExecutors.INSTANCE.mainThread().execute(() -> {
            progress.always();
            listener.onGeocoded(location);
        });
    }

    private static MyLocation first(List<Address> found) {
        if (found == null || found.isEmpty()) {
            return null;
        }
        return new MyLocation(found.get(0).getLatitude(), found.get(0).getLongitude());
    }

    private MyLocation resolve(Geocoder geocoder) {
        try {
            return first(geocoder.getFromLocationName(address, 1));
        } catch (IOException | IllegalArgumentException e) {
            StringrLogger.error("GeocodeTask: " + e.getMessage());
            return null;
        }
    }
}
