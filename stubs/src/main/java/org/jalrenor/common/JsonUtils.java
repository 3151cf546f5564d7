// Stand-in for the host program that loads this module: the host's shared JSON reader.
package org.jalrenor.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class JsonUtils {
    private static final JsonUtils INSTANCE = new JsonUtils();
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Fails unchecked when the stream cannot be read or parsed.
     */
    public <T> T readValue(InputStream stream, Class<T> valueType) {
        try {
            return mapper.readValue(stream, valueType);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
