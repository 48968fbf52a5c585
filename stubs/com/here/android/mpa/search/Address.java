// Stand-in for the HERE SDK's search Address: the parts of a postal address (empty without geocoding data). No engine: nothing is drawn.
package com.here.android.mpa.search;

public class Address {
    private final String street;
    private final String houseNumber;
    private final String postalCode;
    private final String city;
    private final String countryName;
    private final String countryCode;

    public Address(String street, String houseNumber, String postalCode, String city, String countryName, String countryCode) {
        this.street = street;
        this.houseNumber = houseNumber;
        this.postalCode = postalCode;
        this.city = city;
        this.countryName = countryName;
        this.countryCode = countryCode;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
