/*
 * Holds one gift category's code, name, notes and icon, plus a gifts vector that both constructors
 * create empty rather than null.
 */
package com.priverex.android.bundle;

import java.io.Serializable;
import java.util.Vector;

public class GiftCategory implements Serializable
{
	public String code;
	public String name;
	public String notes;
	public String icon;
	public Vector<BundleGift.Gift> gifts;
	
	public GiftCategory() {
		super();
		this.code = null;
		this.name = null;
		this.notes = null;
		this.icon = null;
		this.gifts = new Vector<BundleGift.Gift>();
	}
	public GiftCategory(String code, String name, String notes, String icon) {
		super();
		this.code = code;
		this.name = name;
		this.notes = notes;
		this.icon = icon;
		this.gifts = new Vector<BundleGift.Gift>();
	}
	
}
