/*
 * Pairs a name with its sorted, unique tags, either empty by default or taken from a pagination
 * holder.
 */
package org.jalrenor.repomd.docker.v2.rest.response;

import com.google.common.collect.Sets;

import java.util.TreeSet;

import org.jalrenor.repomd.docker.v2.helpers.DockerPaginationElementsHolder;

public class TagsResponse {

    public String name;
    public TreeSet<String> tags = Sets.newTreeSet();

    public TagsResponse(DockerPaginationElementsHolder elementsHolder, String name) {
        this.name = name;
        // Replaces the initial empty set instead of adding to it.
        this.tags = elementsHolder.getElements();
    }

    public TagsResponse() {
    }
}
