/*
 * Repository and tag pair; Lombok gives accessors, equality, and empty or full constructors.
 */
package org.jalrenor.repomd.docker.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ManifestParentsPayload {
    private String dockerRepository;
    private String tag;
}
