/*
 * Lists parent manifest lists, each with its repository, digest and tags; Lombok supplies
 * accessors, equality and only all-args constructors.
 */
package org.jalrenor.repomd.docker.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ManifestParentsModel {

    private List<ParentManifest> parentManifestLists;

    @Data
    @AllArgsConstructor
    public static class ParentManifest {
        private String dockerRepository;
        private String digest;
        private List<String> tags;

    }
}
