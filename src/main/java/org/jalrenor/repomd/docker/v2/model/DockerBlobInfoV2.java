/*
 * Holds an immutable blob description: digest string, size, media type, creation time, command
 * texts and URLs. Its customised Lombok builder accepts the digest as a DockerDigest or a string.
 * It can produce either a DockerBlobInfo through build() or this class through buildV2().
 */
package org.jalrenor.repomd.docker.v2.model;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@Builder
public class DockerBlobInfoV2 {
    public static DockerBlobInfoV2Builder builder() {
        return new DockerBlobInfoV2Builder();
    }

    /**
     * Presets only digest, size and created, and leaves the other fields for further builder
     * calls.
     */
    public static DockerBlobInfoV2Builder builder(DockerDigest digest, long size, String created) {
        return new DockerBlobInfoV2Builder()
                .digest(digest)
                .size(size)
                .created(created);
    }

    /**
     * Parses the stored string on each call and throws IllegalArgumentException if it has no colon
     * after a non-empty algorithm.
     */
    public DockerDigest getDockerDigest() {
        return new DockerDigest(this.digest);
    }

    private final String digest;
    private final long size;
    private final String mediaType;
    private final String created;
    private final String command;
    private final String commandText;
    private final List<String> urls;

    public static class DockerBlobInfoV2Builder {
        /**
         * Stores the digest in "alg:hex" form through DockerDigest.toString.
         */
        public DockerBlobInfoV2Builder digest(DockerDigest digest) {
            this.digest = digest.toString();
            return this;
        }
        public DockerBlobInfoV2Builder digest(String digest) {
            this.digest = digest;
            return this;
        }

        /**
         * Returns DockerBlobInfo rather than this class, passing null as the first constructor
         * argument and copying the remaining fields straight onto it.
         */
        public DockerBlobInfo build() {
            DockerBlobInfo blobInfo = new DockerBlobInfo(null, digest, size, created);
            blobInfo.command = this.command;
            blobInfo.commandText = this.commandText;
            blobInfo.mediaType = this.mediaType;
            blobInfo.urls = this.urls;
            return blobInfo;
        }
        public DockerBlobInfoV2 buildV2() {
            return new DockerBlobInfoV2(digest, size, mediaType, created, command, commandText, urls);
        }
    }

}
