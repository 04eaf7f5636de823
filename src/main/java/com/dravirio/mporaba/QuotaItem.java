/*
 * QuotaItem holds one usage entry: a display name, a prepaid flag, a unit, and the available and
 * used amounts as strings. It also defines the content URI and directory MIME type through which
 * rows are read, as Preferences does.
 */
package com.dravirio.mporaba;

import android.content.ContentResolver;
import android.net.Uri;

public class QuotaItem 
{
	/**
	 * Preferences queries this URI for the rows that fill its widget content list.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.dravirio.mporaba.contentprovider/poraba");
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dravirio.poraba";

	private String displayName;
	private boolean prepaid;
	private String unit;
	private String available;
	private String used;
    
	/**
	 * This short form leaves unit and available null and sets prepaid to false, so getUnit then
	 * returns the euro sign.
	 */
	public QuotaItem(String nameid, String used)
	{
		this.displayName = nameid;
		this.used = used;
		this.prepaid = false;
	}
	public QuotaItem(String nameid, boolean prepaid, String unit, String available, String used)
	{
		this.displayName = nameid;
		this.prepaid = prepaid;
		this.unit = unit;
		this.available = available;
		this.used = used;
	}
	public String getDisplayName()
	{
		return displayName;
	}
	public boolean isPrepaid() {
		return prepaid;
	}
	public String getUnit() {
		// A null unit reads as "€", so callers never get null here even after setUnit(null).
		return unit == null ? "€" : unit;
	}
	public String getAvailable() {
		return available;
	}
	public String getUsed() {
		return used;
	}
	public void setDisplayName(String nameid) {
		this.displayName = nameid;
	}
	public void setPrepaid(boolean prepaid) {
		this.prepaid = prepaid;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public void setAvailable(String available) {
		this.available = available;
	}
	public void setUsed(String used) {
		this.used = used;
	}
}
