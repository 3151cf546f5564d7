/*
 * Splits digest strings of the form "alg:hex" at the first colon into an algorithm and a hex part.
 * toString joins them again, and equality and hashing compare both parts.
 */
package org.jalrenor.repomd.docker.v2.model;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class DockerDigest {

    private final String alg;
    private final String hex;

    /**
     * "sha256:abc" gives alg "sha256" and hex "abc", and any later colons remain in the hex part.
     */
    public DockerDigest(String digest) {
        if (!isValidDigest(digest)) {
            throw new IllegalArgumentException("could not find ':' in digest: " + digest);
        }

        int sepIndex = getSeparatorIndex(digest);

        alg = StringUtils.substring(digest, 0, sepIndex);
        hex = StringUtils.substring(digest, sepIndex + 1);
    }

    public static boolean isValidDigest(String digest) {
        // Requiring an index above 0 rejects a missing colon or null (both give -1) and an empty
        // algorithm (colon at 0).
        return getSeparatorIndex(digest) > 0;
    }

    private static int getSeparatorIndex(String digest) {
        return StringUtils.indexOf(digest, ":");
    }

    /**
     * Adds the "sha256:" prefix only when it is absent, so "abc" and "sha256:abc" give equal
     * digests.
     */
    public static DockerDigest fromSha2(String sha2) {
        String digestString = sha2.startsWith("sha256:") ? sha2 : "sha256:" + sha2;
        return new DockerDigest(digestString);
    }

    /**
     * Replaces the colon with a double underscore, so "sha256:abc" becomes "sha256__abc".
     */
    public String filename() {
        return alg + "__" + hex;
    }

    public String getAlg() {
        return alg;
    }

    public String getHex() {
        return hex;
    }

    public boolean isSha2() {
        return "sha256".equals(getAlg());
    }

    @Override
    public String toString() {
        return alg + ":" + hex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DockerDigest that = (DockerDigest) o;
        return alg.equals(that.alg) && hex.equals(that.hex);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alg, hex);
    }
}
