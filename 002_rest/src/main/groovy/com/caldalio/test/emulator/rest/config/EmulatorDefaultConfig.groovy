/*
 * Binds the `emulator.*` properties into a Spring bean that holds the service name, path, location
 * and two URLs. Its path getter adds a leading slash when one is missing.
 */
package com.caldalio.test.emulator.rest.config

import groovy.util.logging.Slf4j
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.stereotype.Component

@EnableConfigurationProperties
@ConfigurationProperties(prefix = "emulator")
@Component
@Slf4j
class EmulatorDefaultConfig {

    String serviceName

    String servicePath

    String serviceLocation

    String oauthServiceUrl

    String githubUrl

    /**
     * A value like "gateway" comes back as "/gateway", while "/gateway" is unchanged. A null or
     * empty value is returned as is.
     */
    String getServicePath() {
        if (servicePath && !servicePath.startsWith("/")) {
            return "/" + servicePath
        }

        return servicePath
    }
}
