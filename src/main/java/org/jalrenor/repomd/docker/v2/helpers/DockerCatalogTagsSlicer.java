package org.jalrenor.repomd.docker.v2.helpers;

import com.google.common.collect.Sets;

import java.util.TreeSet;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Cuts one page out of the sorted names of a catalog or tags answer.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DockerCatalogTagsSlicer {

    /**
     * Drops the names that sort at or before lastEntry (with lastEntryAsInt, lastEntry is the
     * count of names to skip), then keeps the first maxEntries when more remain and marks the
     * holder as having more. maxEntries 0 or less keeps them all.
     */
    public static void sliceCatalog(DockerPaginationElementsHolder<String> elementsHolder, int maxEntries,
                                    String lastEntry, boolean lastEntryAsInt) {
        TreeSet<String> elements = elementsHolder.getElements();
        if (StringUtils.isNotBlank(lastEntry)) {
            if (lastEntryAsInt) {
                elements = Sets.newTreeSet(elements.stream().skip(Long.parseLong(lastEntry)).toList());
            } else {
                elements = Sets.newTreeSet(elements.tailSet(lastEntry, false));
            }
        }
        if (maxEntries > 0 && elements.size() > maxEntries) {
            elements = Sets.newTreeSet(elements.stream().limit(maxEntries).toList());
            elementsHolder.hasMoreElements(true);
        }
        elementsHolder.setElements(elements);
    }
}
