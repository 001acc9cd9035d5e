/*
 * Base type for request checks: a subclass reads the raw body and optional headers and returns a
 * ResponseMessage to reject it; the subclasses shown return null to pass. Each subclass sets its
 * own priority.
 */
package com.caldalio.test.emulator.incomeprofile

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.test.context.ConfigFileApplicationContextInitializer
import org.springframework.test.context.ContextConfiguration

@ConfigurationProperties(prefix = "test")
@ContextConfiguration(initializers = ConfigFileApplicationContextInitializer.class)
abstract class RequestHandler {

    int priority

    abstract ResponseMessage handleRequest(String requestBody, Map headers = [:])

}
