package com.norvabex.interfaces;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** Implemented by classes that require custom JSON serialization logic. */
public interface IJsonState {

    /**
     * Writes this object's state; fromJson is the reading counterpart.
     */
    void toJson(JsonWriter out) throws IOException;

    void fromJson(JsonReader reader) throws IOException;
}
