/*
 * Checks how DockerCatalogTagsSlicer.sliceCatalog cuts a page from a holder of names using a limit
 * and a last marker, and whether the holder then reports more names.
 */
package org.jalrenor.repomd.docker.v2.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DockerCatalogTagsSlicerTest {

    @Test
    void lastAsACountSkipsThatManyNames() {
        DockerPaginationElementsHolder<String> holder = holder("a", "b", "c", "d");

        // With the flag true, "2" counts names to skip: a and b are skipped, a limit of 1 takes c,
        // and d remains, so there are more.
        DockerCatalogTagsSlicer.sliceCatalog(holder, 1, "2", true);

        assertEquals(List.of("c"), List.copyOf(holder.getElements()));
        assertTrue(holder.hasMoreElements());
    }

    @Test
    void pageHoldingAllThatRemainsHasNoMore() {
        DockerPaginationElementsHolder<String> exact = holder("a", "b", "c");
        // Here "a" is a name: the page starts after it and takes b and c, and nothing remains.
        DockerCatalogTagsSlicer.sliceCatalog(exact, 2, "a", false);
        assertEquals(List.of("b", "c"), List.copyOf(exact.getElements()));
        assertFalse(exact.hasMoreElements());

        DockerPaginationElementsHolder<String> unlimited = holder("a", "b", "c");
        // A limit of 0 and a null last return the whole list with nothing more.
        DockerCatalogTagsSlicer.sliceCatalog(unlimited, 0, null, false);
        assertEquals(List.of("a", "b", "c"), List.copyOf(unlimited.getElements()));
        assertFalse(unlimited.hasMoreElements());
    }

    private static DockerPaginationElementsHolder<String> holder(String... names) {
        DockerPaginationElementsHolder<String> holder = new DockerPaginationElementsHolder<>();
        holder.addElements(List.of(names));
        return holder;
    }
}
