/*
 * Spring MVC interceptor that sets a fixed set of response headers on every request it sees. The
 * headers cover connection handling, caching, server identity and browser protections. It never
 * blocks a request.
 */
package com.caldalio.test.emulator.rest.web

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import groovy.util.logging.Slf4j
import org.springframework.http.HttpHeaders
import org.springframework.stereotype.Component
import org.springframework.web.servlet.HandlerInterceptor

@Component
@Slf4j
class AddSecurityHeadersInterceptor implements HandlerInterceptor {


    /**
     * The headers are set before the handler runs, so they are in place before any body is written
     * and the response is committed.
     */
    @Override
    boolean preHandle(HttpServletRequest request, HttpServletResponse response, def handler) throws Exception {

        response.setHeader(HttpHeaders.CONNECTION, "Keep-Alive")
        response.setHeader(HttpHeaders.CONTENT_LANGUAGE, "en")
        response.setHeader(HttpHeaders.PRAGMA, "no-cache")
        response.setHeader(HttpHeaders.CACHE_CONTROL, "no-cache, no-store")
        response.setHeader(HttpHeaders.SERVER, "GWS-Mock-Service")
        // This works with the Connection header above: idle connections are held for 5 seconds.
        response.setHeader("Keep-Alive", "timeout=5, max=97")
        response.setHeader("X-Powered-By", "Servlet/2.5 JSP/2.1")
        response.setHeader("X-XSS-Protection", "1; mode=block")
        response.setHeader("Strict-Transport-Security", "max-age=86400; includeSubDomains")
        response.setHeader("X-Content-Security-Policy", "default-src 'self'")
        response.setHeader("X-WebKit-CSP", "default-src 'self'")
        response.setHeader("X-Content-Type-Options", "nosniff")

        // Returning true lets the chain go on to the handler. Returning false would end the
        // request here.
        return true
    }

}
