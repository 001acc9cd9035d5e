/*
 * Serves the income list POST endpoint, with or without a trailing slash. Each RequestHandler bean
 * receives the raw body and headers in turn. The first non-null ResponseMessage sets the HTTP
 * status and body of the reply. Handler order is fixed once at startup by sorting on priority.
 * Before the handlers run, request attributes are set for EmulatorLoggingFilter.
 */
package com.caldalio.test.emulator.incomeprofile

import com.caldalio.test.emulator.rest.web.EmulatorLoggingFilter

import groovy.util.logging.Slf4j

import javax.annotation.PostConstruct
import javax.servlet.http.HttpServletRequest

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.ComponentScan
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RestController

@Slf4j
@ComponentScan(basePackages = "com.caldalio.test")
@RestController
class IncomeProfileController {

    @Autowired(required = false)
    List<RequestHandler> requestHandlers

    // handlers are consulted in ascending priority order
    @PostConstruct
    void sortRequestHandlersByPriority() {
        // Sorts the injected list in place, so every request walks handlers in this order; a
        // priority 0 handler runs before a priority 10 one.
        requestHandlers.sort { it.priority }
    }

    @PostMapping(path = ["/secure/gateway/income/list/", "/secure/gateway/income/list"], produces = "application/json")
    ResponseEntity post(@RequestHeader Map requestHeaders, @RequestBody String requestBody, HttpServletRequest request) {
        // These attributes are set before any handler runs, so the logging filter sees them even
        // when a handler rejects the request.
        setLoggingAttributes(request)
        request.setAttribute(EmulatorLoggingFilter.LOG_OPERATION_ATTR, "List")

        for (RequestHandler handler : requestHandlers) {
            ResponseMessage statusMessage = handler.handleRequest(requestBody, requestHeaders)
            // The loop stops at the first handler that answers; handlers after it never see the
            // request.
            if(statusMessage) {
                return ResponseEntity
                        .status(statusMessage.httpStatus)
                        .body(statusMessage.responseBody)
            }
        }

        // This is reached only when every handler returned null.
        return ResponseEntity.status(500).body("Internal Server Error")
    }

    /**
     * Tags the request with service type IPR, operation List and gateway status 0 for
     * EmulatorLoggingFilter to read.
     */
    private static void setLoggingAttributes(HttpServletRequest request) {
        request.setAttribute(EmulatorLoggingFilter.LOG_SERVICE_TYPE_ATTR, "IPR")
        request.setAttribute(EmulatorLoggingFilter.LOG_OPERATION_ATTR, "List")
        request.setAttribute(EmulatorLoggingFilter.LOG_GWS_STATUS_ATTR, 0)
    }

}
