package org.jalrenor.repomd.docker;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the README's start for the tests of a class, over a storage folder of their own.
 */
abstract class RegistryTestBase {
    @TempDir
    static Path storage;
    static RegistryClient registry;

    @BeforeAll
    static void startRegistry() {
        registry = new RegistryClient(storage);
    }

    @AfterAll
    static void stopRegistry() {
        registry.close();
    }
}
