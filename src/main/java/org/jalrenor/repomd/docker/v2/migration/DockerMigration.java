/*
 * Migration request: a blank tag migrates a whole repository, and blanking both migrates
 * everything.
 */
package org.jalrenor.repomd.docker.v2.migration;

public class DockerMigration {

    public String targetRepo;
    public String dockerRepository;
    public String tag;

}
