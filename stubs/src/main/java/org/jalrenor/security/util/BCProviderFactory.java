// Stand-in for the host program that loads this module: hands on Bouncy Castle's provider.
package org.jalrenor.security.util;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class BCProviderFactory {
    private static final Provider PROVIDER = new BouncyCastleProvider();

    public static Provider getProvider() {
        return PROVIDER;
    }
}
