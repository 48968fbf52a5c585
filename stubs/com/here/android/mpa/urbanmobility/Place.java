// Stand-in for the HERE SDK's urban mobility Place: where a section starts or ends. No engine.
package com.here.android.mpa.urbanmobility;

public class Place {
    private final Address address;

    public Place(Address address) {
        this.address = address;
    }

    public Address getAddress() {
        return address;
    }
}
