package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

/**
 * A base POJO with an ID and a generic getter for additional fields.
 */
@JsonDeserialize(builder = IdObject.Builder.class)
public class IdObject implements Identifiable, Validatable {

	/**
	 * READ_ONLY means Jackson writes "id" out but does not set this field; incoming "id" is
	 * handled by the builder's id() setter.
	 */
	@JsonProperty(value = "id", access = JsonProperty.Access.READ_ONLY)
	private final String mId;

	private final Map<String, Object> mAdditionalFields;

	/**
	 * {@inheritDoc}
	 */
	@Override
	@JsonIgnore
	public String getId() {
		// A string "localId" in the additional fields takes priority over the server id. A
		// non-string localId is ignored.
		Object localId = get("localId");
		if (localId instanceof String) {
			return (String) localId;
		}
		return mId;
	}

	/**
	 * Adds a generic getter for all fields that have no explicit getter.
	 *
	 * @param field The field's name
	 * @return The field's value or null
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String field) {
		if (field != null && field.equals("id")) {
			return (T) mId;
		}
		return (T) getAdditionalFields().get(field);
	}

	/**
	 * Get extra fields which couldn't be mapped to other fields.
	 *
	 * @return The extra fields
	 */
	@JsonAnyGetter
	protected Map<String, Object> getAdditionalFields() {
		// A null map stands for no extra fields. A new empty map is returned, so writes to it are
		// lost.
		return mAdditionalFields == null ? new HashMap<>() : mAdditionalFields;
	}

	/**
	 * Checks if the object is valid by having an ID.
	 *
	 * @return true if the ID is not null; false if it is null
	 */
	@Override
	public boolean isValid() {
		return getId() != null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		IdObject idObject = (IdObject) o;

		String id = getId();
		String otherId = idObject.getId();

		// Objects match on either the effective id (local id if set) or the server id
		if (id == null) {
			return otherId == null;
		}
		else if (id.equals(mId)) {
			return id.equals(otherId) || id.equals(idObject.mId);
		}
		else {
			return id.equals(otherId) || (mId != null && mId.equals(otherId));
		}
	}

	@Override
	public int hashCode() {
		// equals() can match two objects on the local id or on the server id, so hashing either id
		// would split equal objects; all instances of a class share one hash.
		return getClass().hashCode();
	}

	protected IdObject(BaseBuilder<?, ? extends IdObject> builder) {
		this.mId = builder.mId;

		// An empty or null map is stored as null to save memory. getAdditionalFields() turns it
		// back into an empty map.
		this.mAdditionalFields = builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty() ? null : new HashMap<>(builder.mAdditionalFields);
	}

	public static BaseBuilder<?, ? extends IdObject> builder() {
		return new Builder();
	}

	/**
	 * Returns a pre-initialised {@link com.zendelix.sdk.objects.IdObject.BaseBuilder}
	 * instance with the values of this object. This is useful for creating a new
	 * object based on an existing one.
	 *
	 * @return a {@link com.zendelix.sdk.objects.IdObject.BaseBuilder} object
	 */
	public BaseBuilder<?, ? extends IdObject> newBuilder() {
		return new Builder(this);
	}

	public static abstract class BaseBuilder<T extends BaseBuilder<T, V>, V> {

		protected String mId;

		protected Map<String, Object> mAdditionalFields;

		protected abstract T self();

		public BaseBuilder() {
		}

		public BaseBuilder(IdObject idObject) {
			this.mId = idObject.mId;
			this.mAdditionalFields = idObject.mAdditionalFields == null || idObject.mAdditionalFields.isEmpty() ? null : new HashMap<>(idObject.mAdditionalFields);
		}

		@JsonProperty("id")
		public T id(String id) {
			this.mId = id;
			return self();
		}

		@JsonAnySetter
		public T set(String field, Object value) {
			if (mAdditionalFields == null) {
				mAdditionalFields = new HashMap<>();
			}

			if (value == null) {
				mAdditionalFields.remove(field);
			}
			else {
				mAdditionalFields.put(field, value);
			}
			return self();
		}

		public abstract V build();

	}

	public static class Builder extends BaseBuilder<Builder, IdObject> {

		public Builder() {
		}

		public Builder(IdObject idObject) {
			super(idObject);
		}

		@Override
		protected Builder self() {
			return this;
		}

		@Override
		public IdObject build() {
			return new IdObject(this);
		}

	}

}
