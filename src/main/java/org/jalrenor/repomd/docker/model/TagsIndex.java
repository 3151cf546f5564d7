/*
 * Keeps tag names sorted and unique in a TreeSet, starting empty with the no-arg constructor.
 */
package org.jalrenor.repomd.docker.model;

import com.google.common.collect.Sets;

import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class TagsIndex {
    @Getter
    private TreeSet<String> tags = Sets.newTreeSet();
}
