/*
 * Describes one OCI manifest for metrics, built through the Lombok builder or constructors.
 */
package org.jalrenor.repomd.docker.model;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OciSummeryBackofficeMetricsInfo {
    private String packageType;
    private String repoType;
    private String mediaType;
    private String configMediaType;
    private boolean hasSubject = false;
    @Nullable
    private String artifactType;
    @Nullable
    private String userAgent;
    /**
     * Lombok names the accessors isListOfListManifest and setListOfListManifest; builder-made
     * objects leave it false unless set.
     */
    private boolean isListOfListManifest = false;
}
