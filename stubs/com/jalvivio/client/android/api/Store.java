/*
 * Stand-in for the loyalty service's client library (named in README.md): a store and its position.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

public class Store implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String code;
	private final String name;
	private final double latitude;
	private final double longitude;

	Store(String code, String name, double latitude, double longitude) {
		this.code = code;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/** Great-circle distance in metres from this store to the given position. */
	double distanceTo(double lat, double lon) {
		double dLat = Math.toRadians(lat - latitude);
		double dLon = Math.toRadians(lon - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
