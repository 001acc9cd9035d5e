/*
 * Servlet filter that writes one pipe-separated access log line per request, after the rest of the
 * chain has finished. Handlers can pass the service type, operation and gateway status through the
 * request attributes named by the constants. Missing values fall back to the configured service
 * name, "undefined" or "0". Service type and operation are only read for paths containing
 * "/gateway/".
 */
package com.caldalio.test.emulator.rest.web

import com.caldalio.test.emulator.rest.config.EmulatorDefaultConfig

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletException
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class EmulatorLoggingFilter implements Filter {

    @Autowired
    EmulatorDefaultConfig config

    /**
     * These attribute keys are read only after the chain returns, so whatever downstream code
     * stored under them appears in the log.
     */
    static final String LOG_SERVICE_TYPE_ATTR = "emulator.request.logging.service.type"
    static final String LOG_OPERATION_ATTR = "emulator.request.logging.operation"
    static final String LOG_GWS_STATUS_ATTR = "emulator.request.logging.gws.status"
    static final String UNDEFINED = "undefined"

    static Logger log = LoggerFactory.getLogger(EmulatorLoggingFilter)

    @Override
    void init(FilterConfig filterConfig) throws ServletException {
        log.debug("init")
    }

    @Override
    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpReq = request as HttpServletRequest
        HttpServletResponse httpResp = response as HttpServletResponse

        // The chain runs first so the final status and any attributes set by handlers are visible
        // when the line is built.
        chain.doFilter(request, response)

        // The forwarded header wins over the socket address and is logged whole. It may therefore
        // hold several comma-separated addresses.
        String clientIp = httpReq.getHeader("x-forwarded-for") ?: httpReq.remoteAddr
        if (isBlank(clientIp)) {
            clientIp = UNDEFINED
        }
        String httpMethod = httpReq.method

        String resourcePath = httpReq.requestURI

        String serviceType = null
        String operation = null

        String httpStatus = String.valueOf(httpResp.status)

        // For example, 302 gives SUCCESS and 404 gives ERROR.
        String result = httpResp.status < 400 ? "SUCCESS" : "ERROR"

        // Groovy turns the Object attribute into a String here.
        String gwsStatus = request.getAttribute(LOG_GWS_STATUS_ATTR)
        if (isBlank(gwsStatus)) {
            gwsStatus = "0"
        }

        // Matching is case-insensitive, so "/api/Gateway/x" is treated as a gateway call.
        if (resourcePath.toLowerCase().contains("/gateway/")) {
            serviceType = request.getAttribute(LOG_SERVICE_TYPE_ATTR)
            if (isBlank(serviceType)) {
                serviceType = config.serviceName ?:  UNDEFINED
            }

            operation = request.getAttribute(LOG_OPERATION_ATTR)
            if (isBlank(operation)) {
                operation = UNDEFINED
            }
        } else {
            serviceType = UNDEFINED
            operation = UNDEFINED
        }

        String logMsg = "${clientIp} | ${httpMethod} | ${resourcePath} | ${serviceType} | ${operation} | ${httpStatus} | ${result} | ${gwsStatus} | request served"
        // line breaks from client-supplied values must not forge extra log entries
        log.info(logMsg.replaceAll(/[\r\n]/, "_"))

    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isBlank(String value) {
        return !value || value.isBlank()
    }

    @Override
    void destroy() {
        log.debug("destroy")
    }
}
