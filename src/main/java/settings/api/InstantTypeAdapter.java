/*
 * Converts java.time.Instant to and from JSON for Gson, writing a number and reading by the token
 * type peeked first.
 */
package settings.api;

import java.io.IOException;
import java.time.Instant;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Writes an Instant as its epoch milliseconds. Reads either that number or an ISO-8601 string
 * such as "2024-01-31T12:00:00Z".
 */
public final class InstantTypeAdapter extends TypeAdapter<Instant> {

    @Override
    public void write(JsonWriter out, Instant value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        // Only milliseconds are kept, so any finer fraction is dropped and a value read back after
        // a write may differ below one millisecond.
        out.value(value.toEpochMilli());
    }

    @Override
    public Instant read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token == JsonToken.NUMBER) {
            return Instant.ofEpochMilli(in.nextLong());
        }
        String text = in.nextString();
        try {
            return Instant.parse(text);
        } catch (RuntimeException e) {
            // Instant.parse fails with a DateTimeParseException, which is a RuntimeException;
            // wrapping it makes Gson report the bad text as a JSON error.
            throw new JsonParseException("Not an instant: " + text, e);
        }
    }
}
