/*
 * Shadows Geocoder so that lookups answer from the static ADDRESSES list, which tests fill and
 * Phone.setUp clears. Reverse lookups return every listed address whatever the coordinates. Name
 * lookups keep the localities equal to the name, ignoring case, so a name that is not listed
 * yields an empty list.
 */
package com.pelrodex.seawolf;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's geocoder under Robolectric: it answers what the test gives it, for any Geocoder the app makes
 */
@Implements(Geocoder.class)
public class GeocoderAnswers {

    static final List<Address> ADDRESSES = new ArrayList<>();

    static Address address(String locality, double lat, double lng) {
        Address address = new Address(java.util.Locale.ITALY);
        address.setLocality(locality);
        address.setSubAdminArea(locality);
        address.setCountryName("Italy");
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // A fresh copy on each call, so the app can change its result without altering ADDRESSES;
        // maxResults is ignored.
        return new ArrayList<>(ADDRESSES);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address address : ADDRESSES)
            if (address.getLocality().equalsIgnoreCase(locationName)) found.add(address);
        return found;
    }
}
