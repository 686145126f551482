package com.google.android.libraries.places.api.model;

import java.util.List;

/**
 * Stand-in for a Places address component: one part of an address and its types, e.g. "country".
 */
public class AddressComponent {
    private final String name;
    private final List<String> types;

    public AddressComponent(String name, List<String> types) {
        this.name = name;
        this.types = types;
    }

    public String getName() {
        return name;
    }

    public List<String> getTypes() {
        return types;
    }
}
