// Stand-in for the Wayz location SDK, which no registry serves: one fix and its address.
package com.wayz.location;

public class WzLocation {
    double longitude, latitude;
    String city, address, addressDescription;

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressDescription() {
        return addressDescription;
    }
}
