/*
 * Holds manifest names in a TreeSet, kept sorted and unique; the no-arg constructor starts it
 * empty.
 */
package org.jalrenor.repomd.docker.model;

import com.google.common.collect.Sets;

import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class CatalogIndex {
    @Getter
    private TreeSet<String> manifests = Sets.newTreeSet();
}
