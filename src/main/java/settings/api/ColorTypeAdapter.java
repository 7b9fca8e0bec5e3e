/*
 * Converts java.awt.Color to and from JSON text for Gson. Writing always gives eight hex digits
 * with alpha first, while reading picks its parse first by token type, then by digit count.
 */
package settings.api;

import java.awt.Color;
import java.io.IOException;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Writes a Color as "#AARRGGBB". Reads "#RRGGBB" (opaque) or "#AARRGGBB", with or without the
 * '#', or a plain number holding the ARGB value.
 */
public final class ColorTypeAdapter extends TypeAdapter<Color> {

    @Override
    public void write(JsonWriter out, Color value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        // getRGB packs alpha into the top byte and %08X keeps leading zeros, so opaque red gives
        // "#FFFF0000".
        out.value(String.format("#%08X", value.getRGB()));
    }

    @Override
    public Color read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token == JsonToken.NUMBER) {
            // Casting keeps the low 32 bits, so 4294901760 reads as opaque red.
            return new Color((int) in.nextLong(), true);
        }
        String text = in.nextString();
        String hex = text.startsWith("#") ? text.substring(1) : text;
        try {
            if (hex.length() == 6) {
                return new Color(Integer.parseInt(hex, 16));
            }
            if (hex.length() == 8) {
                // Long.parseLong is needed because "FF000000" and above overflow Integer.parseInt;
                // the cast restores the sign bit.
                return new Color((int) Long.parseLong(hex, 16), true);
            }
        } catch (NumberFormatException e) {
            throw new JsonParseException("Not a colour: " + text, e);
        }
        // Reached for any other length, such as "#FFF".
        throw new JsonParseException("Not a colour: " + text);
    }
}
