/*
 * Unlike the Places screen, which shows suggestions while the user types, this one does nothing
 * until Search is pressed, and its place carries no id or name.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Places autocomplete screen: a search field (android.R.id.edit, filled with the
 * initial query) and a Search button (android.R.id.button1). Search asks Android's Geocoder for
 * the typed text and returns the first address found as the place (RESULT_OK), or RESULT_ERROR
 * with a message when none is found.
 */
public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private EditText queryField;
    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        queryField = new EditText(this);
        queryField.setId(android.R.id.edit);
        queryField.setText(getIntent().getStringExtra(Autocomplete.EXTRA_QUERY));
        Button search = new Button(this);
        search.setId(android.R.id.button1);
        search.setText("Search");
        search.setOnClickListener(view -> search(queryField.getText().toString()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(queryField);
        layout.addView(search);
        setContentView(layout);
    }

    private void search(String query) {
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    runOnUiThread(() -> finishWith(query, addresses));
                }

                @Override
                public void onError(String message) {
                    runOnUiThread(() -> fail(message));
                }
            });
        } else {
            try {
                finishWith(query, geocoder.getFromLocationName(query, 1));
            } catch (IOException e) {
                fail(e.getMessage());
            }
        }
    }

    private void finishWith(String query, List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            fail("No place found for \"" + query + "\"");
            return;
        }
        Address address = addresses.get(0);
        Bundle place = new Bundle();
        // The address is the Geocoder's first address line, or the typed text when it gave no
        // lines.
        place.putString("address", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : query);
        place.putDouble("latitude", address.getLatitude());
        place.putDouble("longitude", address.getLongitude());
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        // Only these five components are reported, each with a single type; Places returns every
        // component with all of its types.
        String[][] parts = {
                {address.getCountryName(), "country"},
                {address.getPostalCode(), "postal_code"},
                {address.getAdminArea(), "administrative_area_level_1"},
                {address.getSubAdminArea(), "administrative_area_level_2"},
                {address.getLocality(), "locality"}};
        for (String[] part : parts) {
            if (part[0] != null) {
                names.add(part[0]);
                types.add(part[1]);
            }
        }
        place.putStringArrayList("names", names);
        place.putStringArrayList("types", types);
        setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place));
        finish();
    }

    private void fail(String message) {
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_ERROR, message));
        finish();
    }
}
