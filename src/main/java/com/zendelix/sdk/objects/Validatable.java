package com.zendelix.sdk.objects;

/**
 * An object that can tell whether all its required fields are set.
 * <p>
 * The validating object mapper drops objects that are not valid.
 */
public interface Validatable {

	/**
	 * @return true if all required fields of this object are set
	 */
	boolean isValid();

}
