/*
 * Holds a place type's name and image URL, set only in the constructor.
 */
package com.priverex.android.maps;

public class PlaceType {

	private String name;
	private String imageUrl;

	public PlaceType(String name, String imageUrl) {
		this.name = name;
		this.imageUrl = imageUrl;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
