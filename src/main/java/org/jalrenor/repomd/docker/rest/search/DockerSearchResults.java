/*
 * Holds the v1 search answer for Jackson to write, filled one match at a time through addResult.
 */
package org.jalrenor.repomd.docker.rest.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The v1 search answer: {"query", "num_results", "results": [{"name", "description"}]}.
 */
public class DockerSearchResults {
    public String query;
    @JsonProperty("num_results")
    public int numResults;
    /**
     * Starts empty, so an answer with no matches writes an empty array. addResult does not change
     * numResults, which has to be set on its own.
     */
    public List<Result> results = Lists.newArrayList();

    public void addResult(String name, String description) {
        Result result = new Result();
        result.name = name;
        result.description = description;
        results.add(result);
    }

    public static class Result {
        public String name;
        public String description;
    }
}
