// Stand-in for the host program that loads this module: the host's work context API.
package org.jalrenor.repomd;

/**
 * The host's per-request context: system mode lifts permission checks for internal work.
 */
public interface WorkContext {

    void setSystem();

    void unsetSystem();

    /**
     * Marks the current request with a feature the host counts.
     */
    void mark(String feature);
}
