package org.jalrenor.repomd.docker.v2.rest;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.Set;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.v2.ArtifactSearcher;

/**
 * Docker-specific lookups on top of ArtifactSearcher, answering from layers and manifests stored
 * under a repository folder.
 */
public interface DockerSearcher extends ArtifactSearcher {

    /**
     * Gather layer and manifest information from a given docker repository.
     *
     * @param repoKey             Repository to search in.
     * @param dockerRepo          Relative path to <repo>/<folder>/ with all the layers and manifest files
     * @param withLayerInfo       True if layer information (sha1, sha256, etc.) is required also.
     * @param filterDeletedBlobs  True if returned blobs/manifests files should not contain such of which deleted flag
     *                            is true
     * @return set of Artifact objects
     */
    @Nonnull
    Set<Artifact> getManifests(String repoKey, String dockerRepo, boolean withLayerInfo,
            boolean filterDeletedBlobs);

    /**
     * Tests if a manifest exists at the specified path within a given repository.
     * <p>
     * @param repoKey      The repository key.
     * @param manifestPath The path of the manifest within the specified repository.
     * @return {@link Optional} containing an {@link Artifact} if a manifest file is found
     * at the specified path; {@link Optional#empty()} otherwise.
     */
    @Nonnull
    Optional<Artifact> getManifestByExactPath(String repoKey, String manifestPath);

    /**
     * Find readable children of manifestList.
     *
     * @param repoKey Repository to search in
     * @param path    Path to manifest.json
     * @return children of manifestList
     */
    @Nonnull
    Set<Artifact> findReadableGrandchildren(String repoKey, String path, String tag);

    @Nonnull
    Set<Artifact> findReadableGrandchildrenBySha256(String repoKey, String path, String tag);

    /**
     * Finds artifacts with a readable path within a given repository (by key).
     * <p>
     * A 'readable path' refers to a path that the user can read or access, taking
     * into consideration the user's permissions or visibility. This method will
     * return a list of artifacts located at paths that the user has access to in
     * the specified repository, using a given property key and value combination.
     *
     * @param repoKey       The key of the repository to search for artifacts.
     * @param path          The path where artifacts needs to be located
     * @param propertyName  The name of the property used to filter artifacts.
     * @param propertyValue The value of the property used to filter artifacts.
     * @return A {@link Set} of {@link Artifact} objects that have the specified property key-value pair
     * and are located at a readable path within the specified repository.
     */
    Set<Artifact> findReadableGrandchildrenByProperty(String repoKey, String path, String propertyName,
            String propertyValue);
}
