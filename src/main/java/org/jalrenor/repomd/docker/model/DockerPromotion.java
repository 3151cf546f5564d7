/*
 * Promotion request whose mutable values are read and written directly through public fields.
 */
package org.jalrenor.repomd.docker.model;

public class DockerPromotion {
    public String targetRepo;
    public String dockerRepository;
    public String targetDockerRepository;
    public String tag;
    public String targetTag;
    public boolean copy;
}
