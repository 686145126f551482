package app.location;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.MyLocation;
import com.eldaza.android.stringr.model.entity.Request;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.geo.PolygonUtils;
import app.persistence.PersistenceManagerProvider;

/**
 * The place of one request as the screens show it: the distance from the user's saved location
 * (in miles), the regional polygons as map points, and the map link for directions.
 */
public class AddressFormatter {
    private static final double METERS_PER_MILE = 1609.344;

    private final Request request;
    private List<List<LatLng>> polygons;

    public AddressFormatter(Request request) {
        this.request = request;
    }

    /**
     * Turns the request's regional rings into map points; until then getRegionalPolygons is null.
     */
    public void initialize(Context context) {
        if (request.getRegionalLocation() == null) {
            return;
        }
        polygons = new ArrayList<>();
        for (List<MyLocation> ring : request.getRegionalLocation()) {
            List<LatLng> points = new ArrayList<>();
            for (MyLocation point : ring) {
                points.add(new LatLng(point.getLat(), point.getLng()));
            }
            polygons.add(points);
        }
    }

    public List<List<LatLng>> getRegionalPolygons() {
        return polygons;
    }

    public boolean hasRegionalPolygons() {
        return request.getRegionalLocation() != null && !request.getRegionalLocation().isEmpty();
    }

    /**
     * A list row's place: "Anywhere", or the distance and the address, or the address alone while
     * the user's location is unknown.
     */
    public String formatAddress(Context context, String address) {
        if (request.isAnywhere()) {
            return context.getString(R.string.request_anywhere);
        }
        Float meters = distanceTo(context, request.getLatitude(), request.getLongitude());
        return meters == null ? address : context.getString(R.string.request_distance_address, meters / METERS_PER_MILE, address);
    }

    /**
     * The details' distance: "Anywhere", "in the area" when the user stands in a drawn region, else
     * the distance to the request (a regional one: to its nearest corner); the placeholder while
     * the user's location or the region is unknown.
     */
    public String getDisplayAddress(Context context, String placeholder) {
        if (request.isAnywhere()) {
            return context.getString(R.string.request_anywhere);
        }
        Float meters;
        if (request.isRegional()) {
            MyLocation user = PersistenceManagerProvider.getManager().getLocation(context);
            if (polygons == null || user == null) {
                return placeholder;
            }
            meters = null;
            for (List<LatLng> polygon : polygons) {
                if (PolygonUtils.containsPoint(new LatLng(user.getLat(), user.getLng()), polygon, false)) {
                    return context.getString(R.string.request_in_region);
                }
                for (LatLng point : polygon) {
                    Float toPoint = distanceTo(context, point.latitude, point.longitude);
                    meters = meters == null || toPoint < meters ? toPoint : meters;
                }
            }
        } else {
            meters = distanceTo(context, request.getLatitude(), request.getLongitude());
        }
        return meters == null ? placeholder : context.getString(R.string.request_distance, meters / METERS_PER_MILE);
    }

    /**
     * A geo: link to the request's point, labelled with its address, for a maps app.
     */
    public String getMapUri(Context context) {
        String point = request.getLatitude() + "," + request.getLongitude();
        return "geo:" + point + "?q=" + point + "(" + Uri.encode(request.getAddressLocalized(context)) + ")";
    }

    private static Float distanceTo(Context context, double latitude, double longitude) {
        MyLocation user = PersistenceManagerProvider.getManager().getLocation(context);
        if (user == null) {
            return null;
        }
        float[] meters = new float[1];
        Location.distanceBetween(user.getLat(), user.getLng(), latitude, longitude, meters);
        return meters[0];
    }
}
