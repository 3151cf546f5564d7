/*
 * Migrates tags from a source repository in the old layout into a destination repository, running
 * one background task per tag. migrate picks the scope from the request. For all repositories, it
 * finds them through the "_index_images.json" files under "repositories"; for one repository,
 * through its "tag.json" files; or it takes a single tag. Each tag becomes a MigrateTagRunnable on
 * a five-thread pool and shares one DockerManifestBuilder. Each task writes manifest.json with its
 * digest and "docker.manifest" attributes, and skips tags that already have one. migrate shuts the
 * pool down in finally without waiting, so an instance serves one migrate call and work can
 * outlive it.
 */
package org.jalrenor.repomd.docker.v2.migration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.v2.helpers.DockerManifestDigester;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will manage migrating Docker 1 repositories to Docker 2 repositories.
 */
public class DockerMigrator {
    private static final Logger log = LoggerFactory.getLogger(DockerMigrator.class);
    private Repo fromRepo;
    private Repo toRepo;
    private ObjectMapper mapper;

    private enum MigrationType {
        ALL, REPO, TAG
    }

    /**
     * Runs at most five tag tasks at once; further submissions wait in the pool's queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(5);

    public DockerMigrator(Repo fromRepo, Repo toRepo) {
        this.fromRepo = fromRepo;
        this.toRepo = toRepo;
        this.mapper = getObjectMapper();
    }

    public void migrate(DockerMigration migration, KeyPair keyPair) {
        // A null key pair ends the call before any task is queued.
        if (keyPair == null) {
            log.warn("Provided keypair is empty");
            return;
        }

        try {
            DockerManifestBuilder manifestBuilder = new DockerManifestBuilder(fromRepo, toRepo, mapper, keyPair);
            // Returns once every task is queued, not when they finish.
            switch (getMigrationType(migration)) {
                case ALL -> migrateAll(manifestBuilder);
                case REPO -> migrateRepo(manifestBuilder, migration.dockerRepository);
                case TAG -> migrateTag(manifestBuilder, migration.dockerRepository, migration.tag);
            }
        } catch (IOException e) {
            log.error("Error during docker migration: '{}'", e.getMessage());
            log.debug("Error during docker migration: '" + e.getMessage(), e);
        } finally {
            // shutdown lets queued tasks finish but stops new submissions, so a later migrate on
            // this instance cannot queue work.
            executorService.shutdown();
        }
    }

    private void migrateAll(DockerManifestBuilder manifestBuilder) throws IOException {
        log.info("Starting docker migration from '{}' to '{}'", fromRepo.getId(), toRepo.getId());

        Iterable<Artifact> artifacts = fromRepo.findArtifacts("repositories", "_index_images.json");
        if (artifacts != null) {
            for (Artifact artifact : artifacts) {

                // The repository name is the index file's parent folder with its leading
                // "repositories/" removed.
                String repoName = PathUtils.getParent(artifact.getPath());
                repoName = StringUtils.removeStart(repoName, "repositories/");

                migrateRepo(manifestBuilder, repoName);
            }
        }
        log.info("Finished docker migration from '{}' to '{}'", fromRepo.getId(), toRepo.getId());
    }

    private void migrateRepo(DockerManifestBuilder manifestBuilder, String repoName) throws IOException {
        log.info("Starting repository migration for '{}' from '{}' to '{}'", repoName, fromRepo.getId(), toRepo.getId());
        Iterable<Artifact> tagArtifacts = fromRepo.findArtifacts(DockerUtils.repositoryPath(repoName), "tag.json");
        if (tagArtifacts != null) {
            for (Artifact tagArtifact : tagArtifacts) {
                // The tag name is the name of the folder holding each tag.json.
                String tagName = PathUtils.getLastPathElement(PathUtils.getParent(tagArtifact.getPath()));
                migrateTag(manifestBuilder, repoName, tagName);
            }
        }
        log.info("Finished repository migration for '{}' from '{}' to '{}'", repoName, fromRepo.getId(), toRepo.getId());
    }

    private void migrateTag(DockerManifestBuilder manifestBuilder, String repoName, String tagName) throws IOException {
        // The returned Future is dropped, so a tag's outcome shows only in the task's own logs.
        executorService.submit(new MigrateTagRunnable(manifestBuilder, repoName, tagName));
    }

    private class MigrateTagRunnable implements Runnable {
        private DockerManifestBuilder manifestBuilder;
        private final String repoName;
        private final String tagName;

        public MigrateTagRunnable(DockerManifestBuilder manifestBuilder, String repoName, String tagName) {
            this.manifestBuilder = manifestBuilder;
            this.repoName = repoName;
            this.tagName = tagName;
        }

        @Override
        public void run() {
            // Paired with unsetSystem in finally, so the source work context is reset even when
            // the tag fails or is skipped.
            fromRepo.getWorkContext().setSystem();
            try {
                String manifestPath = MigrationUtils.formatRepoName(repoName) + "/" + tagName + "/manifest.json";

                // Makes reruns skip tags that were already migrated, leaving their existing
                // manifest untouched.
                if (toRepo.exists(manifestPath)) {
                    log.info("Skipping existing manifest '{}'", manifestPath);
                    return;
                }

                log.info("Starting tag migration for '{}'", manifestPath);
                ObjectNode manifestJson = manifestBuilder.build(repoName, tagName);

                // Write manifest file
                log.debug("Writing manifest '{}'", manifestPath);

                // These exact bytes are both digested and written, so the stored digest attribute
                // matches the stored file, signatures included.
                byte[] manifestBytes = mapper.writeValueAsBytes(manifestJson);
                DockerDigest manifestDigest = DockerManifestDigester.calc(manifestBytes);
                log.debug("Calculated digest for manifest, alg='{}', hex='{}'", manifestDigest.getAlg(),
                        manifestDigest.getHex());

                toRepo.write(manifestPath, new ByteArrayInputStream(manifestBytes));
                // The attribute name is the digest's algorithm, and its value is the hex.
                toRepo.setAttribute(manifestPath, manifestDigest.getAlg(), manifestDigest.getHex());
                toRepo.setAttribute(manifestPath, "docker.manifest", tagName);
                log.info("Finished tag migration for '{}'", manifestPath);
            } catch (Exception e) {
                log.error("Error occurred during migration: '{}'", e.getMessage());
                log.debug("Error occurred during migration: " + e.getMessage(), e);
            } finally {
                fromRepo.getWorkContext().unsetSystem();
            }
        }
    }

    private MigrationType getMigrationType(DockerMigration migration) {
        // Scope is chosen by the tag first: a non-blank tag selects TAG whatever the repository
        // field holds; otherwise a blank repository selects ALL, and a non-blank one selects REPO.
        if (StringUtils.isBlank(migration.tag)) {
            return StringUtils.isBlank(migration.dockerRepository) ? MigrationType.ALL : MigrationType.REPO;
        } else {
            return MigrationType.TAG;
        }
    }

    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are ignored when reading, e.g. ancestry or other layout files.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Indented output shapes the manifest bytes, so it also determines the signed payload and
        // the stored digest.
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        return mapper;
    }
}
