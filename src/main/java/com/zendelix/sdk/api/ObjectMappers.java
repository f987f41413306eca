package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.objects.Validatable;

import java.io.IOException;

/**
 * Utility class for setting up object mappers.
 */
public class ObjectMappers {

	// The default and shared object mapper
	private static ObjectMapper sSharedMapper;

	// The default and shared object mapper that will automatically validate deserialized objects
	private static ObjectMapper sSharedValidatingMapper;

	/**
	 * Guards lazy creation of both shared mappers, so each is built only once across threads.
	 */
	private static final Object sLock = new Object();

	/**
	 * Returns a shared object mapper.
	 *
	 * @return a shared object mapper
	 */
	public static ObjectMapper getSharedMapper() {
		synchronized (sLock) {
			if (sSharedMapper == null) {
				sSharedMapper = createDefault();
			}
		}

		// Read outside the lock. After the first initialization the field is never reassigned.
		return sSharedMapper;
	}

	/**
	 * Returns a shared object mapper, that will automatically be validated by
	 * deserializing objects that implement the Validatable interface.
	 *
	 * @return a shared and validating object mapper
	 */
	public static ObjectMapper getSharedValidatingMapper() {
		synchronized (sLock) {
			if (sSharedValidatingMapper == null) {
				// The modifier wraps every bean deserializer, so validation also applies to nested
				// objects.
				sSharedValidatingMapper = createDefault()
					.registerModule(new SimpleModule().setDeserializerModifier(new BeanDeserializerModifier() {
						@Override
						public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
							JsonDeserializer<?> deserializer) {
							// The wrapper returns null for any Validatable that fails isValid.
							return new ValidatingDeserializer(deserializer);
						}
					}));
			}
		}

		return sSharedValidatingMapper;
	}

	/**
	 * Each call builds a new mapper. The two shared mappers therefore never share configuration
	 * instances.
	 */
	private static ObjectMapper createDefault() {
		// Setup default conversion options for all object mappers

		// Create a clean object mapper
		ObjectMapper objectMapper = new ObjectMapper();

		// Do not include properties and objects that have null as a value while serializing
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		// Do not fail while deserializing if a property cannot be set
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		// Use the null value for any unknown enum value while deserializing
		objectMapper.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);

		// Use only "protected" and "public" constructors as creators
		objectMapper.setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.PROTECTED_AND_PUBLIC);

		// Use null for any empty string while deserializing enums
		objectMapper.coercionConfigFor(LogicalType.Enum)
			.setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsNull);

		return objectMapper;
	}

	private static class ValidatingDeserializer extends DelegatingDeserializer {

		public ValidatingDeserializer(JsonDeserializer<?> delegatee) {
			super(delegatee);
		}

		@Override
		protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
			// Wraps the new delegatee when Jackson rebuilds the delegating instance, so validation
			// carries over to that new instance.
			return new ValidatingDeserializer(newDelegatee);
		}

		@Override
		public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			Object object = getDelegatee().deserialize(p, ctxt);
			if (object != null && object instanceof Validatable) {
				if (((Validatable) object).isValid()) {
					return object;
				} else if (OABase.LOG_VALIDATION_FAILURES) {
					System.err.println("-- Validation error for object: " + object.getClass().getName());
					try {
						// Logs with the non-validating mapper so that logging cannot itself
						// recurse into validation.
						System.err.println("-- Object: " + ObjectMappers.getSharedMapper().writeValueAsString(object));
					} catch (IOException e) {
						System.err.println("-- Object: Exception while logging invalid object: " + e.getMessage());
					}
				}

				// Return null if it is not valid
				object = null;
			}

			return object;
		}
	}

}
