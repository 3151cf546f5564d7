// Stand-in for the host program that loads this module: its analytics, which only log here.
package org.jalrenor.repomd.host;

import jakarta.ws.rs.core.Response;

import org.jalrenor.repomd.AnalyticsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingAnalyticsProvider implements AnalyticsProvider {
    private static final Logger log = LoggerFactory.getLogger(LoggingAnalyticsProvider.class);

    @Override
    public void onPackageUpload(String packageName, String version) {
        log.info("Package uploaded: {}:{}", packageName, version);
    }

    @Override
    public void onPackageDownload(String packageName, String version) {
        log.info("Package downloaded: {}:{}", packageName, version);
    }

    @Override
    public void trackPackageConsumption(Response response, String httpMethod) {
        log.debug("Package consumption: {} answered {}", httpMethod, response.getStatus());
    }
}
