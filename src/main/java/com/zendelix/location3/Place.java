/*
 * Abstract base for places; subclasses supply the location and route. The other members return
 * fixed defaults (priority 0, id -1, null title, not hidden), and the name is serialized under
 * "name".
 */
package com.zendelix.location3;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

public  abstract class Place  {
	@SerializedName("name") private String name = null;
	
	public abstract Location getLocation();
	public  abstract Route getRoute();
	public int getPriority() { return 0; }
    public String getLabel() { return "dummy"; }
    public String getNotes() { return "";	 }
    public int getId() { return -1; }

    public String getTitle() { return null; }
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isHidden() {
		return false;
	}
}
