/*
 * Serializable wrapper for a Gson JsonObject; the object travels as its JSON text rather than
 * through default serialization.
 */
package com.zendelix.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JsonHolder implements Serializable {
    private transient JsonObject json;

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // serialize the non-transient data
        oos.defaultWriteObject();
        // writeUTF rejects text whose modified UTF-8 form exceeds 65535 bytes.
        oos.writeUTF(json.toString());
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        // perform default deserialization
        ois.defaultReadObject();
        String s = ois.readUTF();
        // If parsing fails, json is left null and no exception is raised.
        try {
            json = (JsonObject)(new JsonParser()).parse(s);
        } catch (Exception e) {
            // could not reconstruct from string
        }
    }

    @Override
    public String toString() { return json.toString(); }
}
