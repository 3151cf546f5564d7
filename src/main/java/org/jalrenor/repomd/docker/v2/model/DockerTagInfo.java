/*
 * Mutable holder for a tag's title, digest, total size, ports, volumes and labels. Labels keep
 * several distinct values per key.
 */
package org.jalrenor.repomd.docker.v2.model;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Set;

public class DockerTagInfo {
    public String title;

    public DockerDigest digest;
    public long totalSize;

    public Set<String> ports = Sets.newHashSet();
    public Set<String> volumes = Sets.newHashSet();
    public Multimap<String, String> labels = HashMultimap.create();
}
