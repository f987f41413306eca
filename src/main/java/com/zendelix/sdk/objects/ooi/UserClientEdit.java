/*
 * Holds a user edit limited to a country id, which JSON nests under contact.address.country.
 * Deserializer reads the whole value as a tree and hands it to fromData, and Serializer writes the
 * tree that createData builds, so both directions use the same key path. Builder takes either a
 * raw id or an IdObject whose id is used, and isValid asks only that an id is set.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

import java.io.IOException;

/**
 * Partial user updates.
 */
@JsonDeserialize(using = UserClientEdit.Deserializer.class)
@JsonSerialize(using = UserClientEdit.Serializer.class)
public class UserClientEdit implements Validatable {

    /**
     * Null means no country change; createData then writes an empty object and isValid returns
     * false.
     */
    private final String mCountryId;

    private UserClientEdit(Builder builder) {
        mCountryId = builder.mCountryId;
    }

    private ObjectNode createData() {
        ObjectNode data = ObjectMappers.getSharedMapper().createObjectNode();

        if (mCountryId != null) {
            // putObject creates each nesting level, so an id "X" yields
            // {"contact":{"address":{"country":"X"}}}.
            data.putObject("contact")
                    .putObject("address")
                    .put("country", mCountryId);
        }

        return data;
    }

    private static UserClientEdit fromData(JsonNode data) {
        // A root that is not an object, such as an array or a number, makes fromData return null
        // rather than an instance.
        if (data.isObject()) {
            Builder builder = builder();

            // path never returns null: an absent level yields a missing node, so a body without
            // contact or address still produces an instance, just with no country.
            JsonNode countryIdNode = data.path("contact")
                    .path("address")
                    .path("country");
            // Only text is accepted; a numeric country such as 5 is skipped, leaving countryId
            // null and isValid false.
            if (!countryIdNode.isMissingNode() && countryIdNode.isTextual()) {
                builder.countryId(countryIdNode.textValue());
            }

            return builder.build();
        }

        return null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean isValid() {
        return mCountryId != null;
    }

    static class Deserializer extends StdDeserializer<UserClientEdit> {

        public Deserializer() {
            super(UserClientEdit.class);
        }

        @Override
        public UserClientEdit deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException {
            // readTree consumes the complete value at the parser's position before fromData
            // inspects it.
            JsonNode data = jsonParser.getCodec().readTree(jsonParser);
            return fromData(data);
        }

    }

    static class Serializer extends StdSerializer<UserClientEdit> {

        public Serializer() {
            super(UserClientEdit.class);
        }

        @Override
        public void serialize(UserClientEdit value, JsonGenerator generator, SerializerProvider provider)
            throws IOException {
            generator.writeObject(value.createData());
        }

    }

    public static final class Builder {

        private String mCountryId;

        public Builder() {
        }

        public Builder(UserClientEdit value) {
            mCountryId = value.mCountryId;
        }

        public Builder countryId(String countryId) {
            mCountryId = countryId;
            return this;
        }

        public Builder country(IdObject country) {
            // A null IdObject clears the id instead of failing, the same as calling
            // countryId(null).
            mCountryId = (country != null ? country.getId() : null);
            return this;
        }

        public UserClientEdit build() {
            return new UserClientEdit(this);
        }

    }

}
