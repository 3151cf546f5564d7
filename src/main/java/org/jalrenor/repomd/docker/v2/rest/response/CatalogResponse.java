/*
 * Carries repository names for a catalog response, either empty by default or filled from a
 * pagination holder.
 */
package org.jalrenor.repomd.docker.v2.rest.response;

import java.util.TreeSet;

import org.jalrenor.repomd.docker.v2.helpers.DockerPaginationElementsHolder;

public class CatalogResponse {
    /**
     * TreeSet keeps the names sorted and unique.
     */
    public TreeSet<String> repositories = new TreeSet<>();

    public CatalogResponse() {
    }

    public CatalogResponse(DockerPaginationElementsHolder elementsHolder) {
        this.repositories = elementsHolder.getElements();
    }
}
