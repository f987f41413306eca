package com.zendelix.sdk.objects;

/**
 * An object that has an id.
 */
public interface Identifiable {

	/**
	 * @return the id of this object; may be null
	 */
	String getId();

}
