// Stand-in for the host program that loads this module: the host's usage analytics.
package org.jalrenor.repomd;

import jakarta.ws.rs.core.Response;

public interface AnalyticsProvider {

    void onPackageUpload(String packageName, String version);

    void onPackageDownload(String packageName, String version);

    void trackPackageConsumption(Response response, String httpMethod);
}
