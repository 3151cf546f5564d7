package org.jalrenor.repomd.docker.v2.helpers;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.TreeSet;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * <p>
 * Holds elements of a paginated API response
 * </p>
 *
 * @param <T> Type of paginated result, e.g. tag, repo name
 */
@Getter
@Setter
public class DockerPaginationElementsHolder<T extends Comparable<T>> {
    /**
     * Fluent accessors: hasMoreElements() reads the flag and hasMoreElements(boolean) sets it.
     */
    @Accessors(fluent = true)
    private boolean hasMoreElements = false;
    /**
     * TreeSet keeps elements in natural order and drops duplicates across added pages.
     */
    private TreeSet<T> elements = Sets.newTreeSet();

    public void addElement(T element) {
        elements.add(element);
    }

    public void addElements(Collection<T> elements) {
        this.elements.addAll(elements);
    }
}
