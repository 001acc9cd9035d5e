/*
 * Serves the emulator's landing page and a plain-text error response. The index handler loads an
 * HTML template from the classpath under response/ and fills its placeholders from the injected
 * config. When no service location is configured, it uses the scheme, host and port of the
 * incoming request instead. The error handler reports the status code that the servlet container
 * stored on the request.
 */
package com.caldalio.test.emulator.rest

import com.caldalio.test.emulator.rest.config.EmulatorDefaultConfig

import javax.servlet.RequestDispatcher
import javax.servlet.http.HttpServletRequest

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.web.servlet.error.ErrorController
import org.springframework.context.annotation.ComponentScan
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.util.StringUtils
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@ComponentScan(basePackages = ["com.caldalio.test"])
@RestController
class DefaultController  implements ErrorController{
    private static final transient Logger log = LoggerFactory.getLogger(DefaultController)

    @Autowired
    EmulatorDefaultConfig config

    @Override
    String getErrorPath() {
        return "/error"
    }

    @RequestMapping("/error")
    static ResponseEntity error(final HttpServletRequest request) {
        final Object status = request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE)
        // The status attribute is converted through toString before parsing. When it is absent the
        // code falls back to 500, so a 404 forward yields "Error - HTTP status: 404" and a missing
        // attribute yields 500.
        final int statusCode = status ? Integer.valueOf(status.toString()) : 500
        return ResponseEntity.status(statusCode)
                .contentType(MediaType.TEXT_PLAIN)
                .body("Error - HTTP status: $statusCode")
    }

    @RequestMapping("/index.html")
    ResponseEntity handleIndexPage(final HttpServletRequest request) {
        String location = config.serviceLocation
        if (!location || location.isBlank()) {
            // Fall back to scheme, host and port of the request URL
            String urlString = request.requestURL.toString()
            location = urlString.substring(0, urlString.indexOf('/', urlString.indexOf('//') + 2))
        }

        // A missing template comes back as an empty string, which Groovy treats as false, so the
        // fallback text is used.
        String response = getResponseContent("index.html") ?: "No content found at response/index.html"
        // Each call replaces every occurrence of its placeholder.
        response = StringUtils.replace(response, "{{serviceLocation}}", location)
        response = StringUtils.replace(response, "{{servicePath}}", config.servicePath)
        response = StringUtils.replace(response, "{{oauth-location}}", config.oauthServiceUrl)
        response = StringUtils.replace(response, "{{githubUrl}}", config.githubUrl)
        return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(response)
    }

    String getResponseContent(final String fileName) {

        // The path is resolved from the classpath root; the URL is null when no such resource
        // exists.
        final def url = getClass().getClassLoader().getResource("response/" + fileName)
        log.debug("response url for fileName {} : {}", fileName, url)
        return url ? url.text : ''
    }
}
