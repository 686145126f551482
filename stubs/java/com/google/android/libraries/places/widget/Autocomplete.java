package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Places autocomplete entry points: the intent that opens the search screen
 * (AutocompleteActivity) and the reading of the place or the error it returns.
 */
public final class Autocomplete {
    static final String EXTRA_QUERY = "initialQuery";
    static final String EXTRA_PLACE = "place";
    static final String EXTRA_ERROR = "error";

    private Autocomplete() {
    }

    public static class IntentBuilder {
        private String initialQuery;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setInitialQuery(String query) {
            this.initialQuery = query;
            return this;
        }

        public IntentBuilder setTypeFilter(TypeFilter filter) {
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class).putExtra(EXTRA_QUERY, initialQuery);
        }
    }

    /**
     * The place comes as a bundle: "address", "latitude", "longitude", and per address component
     * its name in "names" and its type in "types".
     */
    public static Place getPlaceFromIntent(Intent intent) {
        Bundle place = intent.getBundleExtra(EXTRA_PLACE);
        List<AddressComponent> components = new ArrayList<>();
        List<String> names = place.getStringArrayList("names");
        List<String> types = place.getStringArrayList("types");
        for (int i = 0; i < names.size(); i++) {
            components.add(new AddressComponent(names.get(i), Arrays.asList(types.get(i))));
        }
        return new Place(place.getString("address"),
                new LatLng(place.getDouble("latitude"), place.getDouble("longitude")),
                new AddressComponents(components));
    }

    public static Status getStatusFromIntent(Intent intent) {
        // Always an ERROR status carrying the screen's message, whereas Places reads back the
        // status the screen stored.
        return new Status(CommonStatusCodes.ERROR, intent.getStringExtra(EXTRA_ERROR));
    }
}
