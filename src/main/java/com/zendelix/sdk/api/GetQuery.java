package com.zendelix.sdk.api;

import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * Immutable parameter bag for a GET request. Values are stored as strings in insertion order, and
 * multi-value parameters are comma-joined in one entry.
 */
public abstract class GetQuery {

	private final Map<String, String> mParameters;
	private final Set<String> mRemovedParameters;

	public GetQuery(GetQueryBuilder<?, ? extends GetQuery> getQueryBuilder) {
		// Copies the builder's collections, so later changes to the builder do not leak into this
		// query.
		mParameters = getQueryBuilder.mParameters != null ? new LinkedHashMap<>(getQueryBuilder.mParameters) : new LinkedHashMap<String, String>();
		mRemovedParameters = getQueryBuilder.mRemovedParameters != null ? new LinkedHashSet<>(getQueryBuilder.mRemovedParameters) : new LinkedHashSet<String>();
	}

	/**
	 * The regular expression used to split combined values that should be used in a
	 * multi-value parameter.
	 */
	public static final String REGEX_SPLIT_MULTI_VALUE_PARAM = ",(?![^(\\[]*[])])";


	// Get

	public String getStringValue(String key) {
		return mParameters.get(key);
	}

	/**
	 * Returns -1 when the key is absent or unparsable, so -1 cannot be told apart from a stored
	 * "-1".
	 */
	public int getIntValue(String key) {
		return getIntValue(key, -1);
	}

	public int getIntValue(String key, int defaultValue) {
		Integer intValue = createIntParser().parse(getStringValue(key));
		return intValue != null ? intValue : defaultValue;
	}

	/**
	 * Returns NaN when the key is absent or unparsable. Test it with Double.isNaN, not with ==.
	 */
	public double getDoubleValue(String key) {
		return getDoubleValue(key, Double.NaN);
	}

	public double getDoubleValue(String key, double defaultValue) {
		Double doubleValue = createDoubleParser().parse(getStringValue(key));
		return doubleValue != null ? doubleValue : defaultValue;
	}

	/**
	 * Any present value other than "true" (ignoring case) parses to false, so the default only
	 * applies when the key is absent.
	 */
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Boolean booleanValue = createBooleanParser().parse(getStringValue(key));
		return booleanValue != null ? booleanValue : defaultValue;
	}

	/**
	 * Returns null only when the key is absent. String.split drops trailing empty parts, so "a,,"
	 * gives ["a"].
	 */
	public List<String> getStringValues(String key) {
		String values = mParameters.get(key);
		if (values != null) {
			List<String> result = new ArrayList<>();
			result.addAll(Arrays.asList(values.split(REGEX_SPLIT_MULTI_VALUE_PARAM)));
			return result;
		}

		return null;
	}

	public Set<String> getStringValuesSet(String key) {
		final List<String> values = getStringValues(key);
		return values != null ? new HashSet<>(values) : null;
	}

	public List<Integer> getIntValues(String key) {
		return getTypedValues(key, createIntParser());
	}

	public Set<Integer> getIntValuesSet(String key) {
		return getTypedValuesSet(key, createIntParser());
	}

	public List<Double> getDoubleValues(String key) {
		return getTypedValues(key, createDoubleParser());
	}

	public Set<Double> getDoubleValuesSet(String key) {
		return getTypedValuesSet(key, createDoubleParser());
	}

	/**
	 * Entries the parser rejects are silently dropped, so the list can be shorter than the raw
	 * entries, or empty but non-null.
	 */
	public <V> List<V> getTypedValues(String key, StringParser<V> stringParser) {
		String values = mParameters.get(key);
		if (values != null) {
			List<V> result = new ArrayList<>();
			for (String value : values.split(REGEX_SPLIT_MULTI_VALUE_PARAM)) {
				V parsed = stringParser.parse(value);
				if (parsed != null) {
					result.add(parsed);
				}
			}
			return result;
		}

		return null;
	}

	public <V> Set<V> getTypedValuesSet(String key, StringParser<V> stringParser) {
		final List<V> values = getTypedValues(key, stringParser);
		return values != null ? new HashSet<>(values) : null;
	}

	public interface StringParser<T> {
		T parse(String string);
	}

	/**
	 * Get a string range (min..max).
	 * <p>
	 * If the range contains just min or max then they are stored to the pairs first/second.
	 */
	public Pair<String, String> getStringRange(String key) {
		String value = mParameters.get(key);
		if (value != null && value.contains("..")) {
			String[] parts = value.split("\\.\\.");
			if (parts.length == 2) {
				return new Pair<>(parts[0], parts[1]);
			} else if (parts.length == 1) {
				return new Pair<>(parts[0], "");
			}
		}
		return null;
	}

	// To URI

	public UriBuilder appendAsParams(UriBuilder uriBuilder) {
		// Parameters are appended in insertion order. Removed parameters are not written.
		for (Map.Entry<String, String> entry : mParameters.entrySet()) {
			uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return uriBuilder;
	}

	public String asQueryString() {
		return appendAsParams(new UriBuilder()).createQuery();
	}

	// Getters

	public Map<String, String> getParameters() {
		// Returns a defensive copy. Mutating it does not change this query.
		return new LinkedHashMap<>(mParameters);
	}

	public Set<String> getRemovedParameters() {
		return new LinkedHashSet<>(mRemovedParameters);
	}

	public abstract GetQueryBuilder<?, ? extends GetQuery> newBuilder();

	// Parsers

	private StringParser<Integer> createIntParser() {
		return new StringParser<Integer>() {
			@Override
			public Integer parse(String string) {
				Integer result = null;
				if (string != null) {
					try {
						// Unparsable input yields null after printing the stack trace. Callers
						// then fall back to the default or drop the entry.
						result = Integer.parseInt(string);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				return result;
			}
		};
	}

	private StringParser<Double> createDoubleParser() {
		return new StringParser<Double>() {
			@Override
			public Double parse(String string) {
				Double result = null;
				if (string != null) {
					try {
						result = Double.parseDouble(string);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				return result;
			}
		};
	}

	private StringParser<Boolean> createBooleanParser() {
		return new StringParser<Boolean>() {
			@Override
			public Boolean parse(String string) {
				Boolean result = null;
				if (string != null) {
					try {
						// Boolean.parseBoolean never throws, so this catch never fires and a
						// non-null input always gives a Boolean.
						result = Boolean.parseBoolean(string);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				return result;
			}
		};
	}

	// Base builder

	public static abstract class GetQueryBuilder<T extends GetQueryBuilder<T, V>, V> {

		protected Map<String, String> mParameters;
		protected Set<String> mRemovedParameters;

		protected GetQueryBuilder() {
			mParameters = new LinkedHashMap<>();
			mRemovedParameters = new LinkedHashSet<>();
		}

		protected GetQueryBuilder(GetQuery initializer) {
			// Reads the query's fields directly rather than through getters, copying them so the
			// two objects never share collections.
			mParameters = initializer.mParameters != null ? new LinkedHashMap<>(initializer.mParameters) : new LinkedHashMap<String, String>();
			mRemovedParameters = initializer.mRemovedParameters != null ? new LinkedHashSet<>(initializer.mRemovedParameters) : new LinkedHashSet<String>();
		}

		public boolean has(String key) {
			return mParameters.containsKey(key);
		}

		public String get(String key) {
			return mParameters.get(key);
		}

		/**
		 * Fill the builder with the given parameter map.
		 * The removed parameter set will not be altered.
		 *
		 * @param parameters the parameters
		 *
		 * @return the updated builder
		 */
		public T fillFrom(Map<String, String> parameters) {
			// Existing keys are overwritten. Keys not present in the map are kept.
			if (parameters != null) {
				mParameters.putAll(parameters);
			}

			return self();
		}

		public T fillFrom(GetQuery getQuery) {
			Map<String, String> parameterMap = getQuery != null ? getQuery.getParameters() : null;
			// Unlike the map overload, this replaces the removed set, and a null query resets it
			// to empty.
			mRemovedParameters = getQuery != null ? new LinkedHashSet<>(getQuery.mRemovedParameters) : new LinkedHashSet<String>();
			return fillFrom(parameterMap);
		}

		public T fillFrom(String queryString) {
			return fillFrom(UriBuilder.parseQuery(queryString));
		}

		/**
		 * @param removedParameters the set of removed parameter names
		 */
		public T removedParameters(Set<String> removedParameters) {
			// Stores the caller's set without copying it, so later remove() calls add to that set.
			// A null here makes remove() throw.
			mRemovedParameters = removedParameters;
			return self();
		}

		protected abstract T self();

		// Set/add methods

		/**
		 * Sets the given key to the given value.
		 * If the value is null or empty, then it is handled equally to remove().
		 *
		 * @param key the parameter key
		 * @param value the parameter value
		 */
		public T set(String key, String value) {
			// Empty strings are treated as removal, unlike the Integer, Double and Boolean
			// overloads, which only treat null that way.
			return (value == null || value.isEmpty()) ? remove(key) : add(key, value);
		}

		/**
		 * Sets the given key to the given value.
		 * If the value is null, then it is handled equally to remove().
		 *
		 * @param key the parameter key
		 * @param value the parameter value
		 */
		public T set(String key, Integer value) {
			return value == null ? remove(key) : add(key, value);
		}

		/**
		 * Sets the given key to the given value.
		 * If the value is null, then it is handled equally to remove().
		 *
		 * @param key the parameter key
		 * @param value the parameter value
		 */
		public T set(String key, Double value) {
			return value == null ? remove(key) : add(key, value);
		}

		/**
		 * Sets the given key to the given value.
		 * If the value is null, then it is handled equally to remove().
		 *
		 * @param key the parameter key
		 * @param value the parameter value
		 */
		public T set(String key, Boolean value) {
			return value == null ? remove(key) : add(key, Boolean.toString(value));
		}

		/**
		 * Sets the given key to the given values.
		 * If the values are null or empty, then it is handled equally to remove().
		 *
		 * @param key the parameter key
		 * @param values the parameter values
		 */
		public T set(String key, Collection<String> values) {
			return values == null || values.isEmpty() ? remove(key) : add(key, values);
		}

		/**
		 * Sets the given key to the given values.
		 * If the values are null or empty, then it is handled equally to remove().
		 *
		 * @param key the parameter key
		 * @param values the parameter values
		 * @param converter the string converter for the values
		 */
		protected <K> T set(String key, Collection<K> values, UriBuilder.StringConverter<K> converter) {
			return values == null || values.isEmpty() ? remove(key) : add(key, values, converter);
		}

		/**
		 * Sets the given key to the given min/max range.
		 * If the min and max are null, then it is handled equally to remove().
		 *
		 * @param key the parameter key
		 * @param min the parameter value for min
		 * @param max the parameter value for max
		 */
		public T set(String key, String min, String max) {
			if (min == null && max == null) {
				return remove(key);
			}
			// Either bound may be omitted. Example: min=3 with max=null gives "3..", the format
			// getStringRange reads back.
			return add(key, String.format(Locale.ENGLISH, "%s..%s", min == null ? "" : min, max == null ? "" : max));
		}

		/**
		 * Sets the given key to the given min/max range.
		 * If the min and max are null, then it is handled equally to remove().
		 *
		 * @param key the parameter key
		 * @param min the parameter value for min
		 * @param max the parameter value for max
		 */
		public T set(String key, Integer min, Integer max) {
			return set(key, min != null ? Integer.toString(min) : null, max != null ? Integer.toString(max) : null);
		}

		/**
		 * Sets the given key to the given min/max range.
		 * If the min and max are null, then it is handled equally to remove().
		 *
		 * @param key the parameter key
		 * @param min the parameter value for min
		 * @param max the parameter value for max
		 */
		public T set(String key, Double min, Double max) {
			return set(key, min != null ? Double.toString(min) : null, max != null ? Double.toString(max) : null);
		}

		/* Methods for multi-value parameters below */

		public T addMultiValueParameterValue(String key, String value) {
			if (value == null) {
				return self();
			}

			// Merges the values into the existing entry, keeping order and dropping duplicates.
			// The entry is rewritten only if something new was added.
			if (has(key)) {
				String[] oldValues = get(key).split(GetQuery.REGEX_SPLIT_MULTI_VALUE_PARAM);
				Set<String> newValues = new LinkedHashSet<>(Arrays.asList(oldValues));

				String[] valuesToAdd = value.split(GetQuery.REGEX_SPLIT_MULTI_VALUE_PARAM);
				if (valuesToAdd.length > 0 && newValues.addAll(Arrays.asList(valuesToAdd))) {
					set(key, newValues);
				}
			} else {
				set(key, value);
			}

			return self();
		}

		public T addMultiValueParameterValue(String key, Integer value) {
			return addMultiValueParameterValue(key, value != null ? Integer.toString(value) : null);
		}

		public T addMultiValueParameterValue(String key, Double value) {
			return addMultiValueParameterValue(key, value != null ? Double.toString(value) : null);
		}

		public T removeMultiValueParameterValue(String key, String value) {
			if (value == null) {
				return self();
			}

			// If removing empties the set, set() with an empty collection removes the key and
			// records it as removed.
			if (has(key)) {
				String[] oldValues = get(key).split(GetQuery.REGEX_SPLIT_MULTI_VALUE_PARAM);
				Set<String> newValues = new LinkedHashSet<>(Arrays.asList(oldValues));

				String[] valuesToRemove = value.split(GetQuery.REGEX_SPLIT_MULTI_VALUE_PARAM);
				if (valuesToRemove.length > 0 && newValues.removeAll(Arrays.asList(valuesToRemove))) {
					set(key, newValues);
				}
			}

			return self();
		}

		public T removeMultiValueParameterValue(String key, Integer value) {
			return removeMultiValueParameterValue(key, value != null ? Integer.toString(value) : null);
		}

		public T removeMultiValueParameterValue(String key, Double value) {
			return removeMultiValueParameterValue(key, value != null ? Double.toString(value) : null);
		}

		/* Internal/private methods below */

		private T add(String key, String value) {
			// A null value is ignored here. Removal is decided in set().
			if (value != null) {
				mParameters.put(key, value);
			}

			return self();
		}

		private T add(String key, Integer value) {
			return add(key, Integer.toString(value));
		}

		private T add(String key, Double value) {
			return add(key, Double.toString(value));
		}

		private T add(String key, Collection<String> values) {
			return values == null || values.isEmpty() ? self() : add(key, UriBuilder.joinTokens(",", values));
		}

		private <K> T add(String key, Collection<K> values, UriBuilder.StringConverter<K> converter) {
			return values == null || values.isEmpty() ? self() : add(key, UriBuilder.joinTokens(",", values, converter));
		}

		/**
		 * Remove a parameter from the builder.
		 *
		 * @param key the parameter key
		 *
		 * @return the updated builder
		 */
		public T remove(String key) {
			// Records the key even if it was never present, so the removed set also tracks
			// explicit clears.
			mParameters.remove(key);

			// Add key to the removed parameters
			mRemovedParameters.add(key);

			return self();
		}

		/**
		 * Remove a enumeration of keys.
		 *
		 * @param keys the set of keys, comparable to {@link #remove(String)}
		 *
		 * @return the updated builder
		 */
		protected T removeAll(Set<String> keys) {
			for (String key : keys) {
				remove(key);
			}

			return self();
		}

		/**
		 * Remove all keys except the given.
		 *
		 * @param keys the set of keys to keep
		 *
		 * @return the updated builder
		 */
		protected T removeExcept(Set<String> keys) {
			// Copies the keys first via the subtraction, since iterating the live keySet while
			// removing from it would fail.
			return removeAll(CollectionUtils.subtraction(mParameters.keySet(), keys));
		}

		// Build

		public abstract V build();

	}
}
