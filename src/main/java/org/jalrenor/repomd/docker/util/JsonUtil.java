/*
 * Wraps one shared Jackson ObjectMapper for the docker code. It reads bytes into typed objects,
 * trees or ordered maps, and writes objects as strings. Every caller gets the same settings,
 * because nothing changes the mapper after it is configured.
 */
package org.jalrenor.repomd.docker.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Compact JSON reading and writing for manifests and image configs. Unknown properties are
 * ignored, and maps keep the key order of the document.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public abstract class JsonUtil {

    /**
     * Configured once when the class loads. With FAIL_ON_UNKNOWN_PROPERTIES off, extra fields in a
     * manifest or config are skipped instead of failing the read.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T readValue(byte[] json, Class<T> valueType) throws IOException {
        return mapper.readValue(json, valueType);
    }

    public static JsonNode readTree(byte[] json) throws IOException {
        return mapper.readTree(json);
    }

    public static Map<String, Object> readMap(byte[] json) throws IOException {
        // Asking for a LinkedHashMap keeps the top-level keys in document order.
        return mapper.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {
        });
    }

    /**
     * Uses the mapper's default output without indentation, so the string comes out compact.
     */
    public static String writeValue(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }
}
