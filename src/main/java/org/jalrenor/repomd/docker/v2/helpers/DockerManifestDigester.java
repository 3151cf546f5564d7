package org.jalrenor.repomd.docker.v2.helpers;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Arrays;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jalrenor.repomd.docker.util.JsonUtil;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;

/**
 * The digest of a manifest: sha256 of its bytes, or, for a schema 1 manifest carrying JWS
 * signatures, of the signed payload (the first formatLength bytes followed by the decoded
 * formatTail of the first signature's protected header).
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DockerManifestDigester {

    public static DockerDigest calc(byte[] manifestBytes) throws IOException {
        JsonNode signatures = JsonUtil.readTree(manifestBytes).path("signatures");
        byte[] payload = manifestBytes;
        if (signatures.isArray() && !signatures.isEmpty()) {
            byte[] protectedHeader = Base64.decodeBase64(signatures.get(0).path("protected").asText());
            JsonNode format = JsonUtil.readTree(protectedHeader);
            int formatLength = format.path("formatLength").asInt();
            byte[] formatTail = Base64.decodeBase64(format.path("formatTail").asText());
            payload = ArrayUtils.addAll(Arrays.copyOf(manifestBytes, formatLength), formatTail);
        }
        return DockerDigest.fromSha2(DigestUtils.sha256Hex(payload));
    }
}
