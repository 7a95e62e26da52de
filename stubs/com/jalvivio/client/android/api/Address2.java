/*
 * Stand-in for the loyalty service's client library (named in README.md): a billing address.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Settable billing-address fields with no checks; JalvivioAPI.recharge refuses each blank one as
 * null_field.
 */
public class Address2 implements Serializable {
	private static final long serialVersionUID = 1L;

	private String street;
	private String city;
	private String state;
	private String postalCode;
	private String country;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
