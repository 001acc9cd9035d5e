/*
 * Turns the token validator's verdict on the request headers into an error response for the income
 * profile emulator. Missing, failed and expired tokens each map to a ResponseMessage. Any other
 * status yields null, so the controller passes the request on to the next handler. On a failed
 * token it also checks whether the only fault is a JWT without a sub claim.
 */
package com.caldalio.test.emulator.incomeprofile

import com.caldalio.test.emulator.rest.authentication.JwtToken
import com.caldalio.test.emulator.rest.authentication.TokenValidator

import groovy.util.logging.Slf4j

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Slf4j
@Component
@ConfigurationProperties(prefix = "authentication")
class AuthenticationValidator extends RequestHandler{

    /**
     * The controller sorts handlers by this value in ascending order, so 0 places this check
     * before handlers with a higher priority.
     */
    int priority = 0
    static final String AUTH_TOKEN_HDR = 'authorization'
    static final String OAUTH_TOKEN_HDR_PREFIX = 'Bearer'

    /**
     * Spring fills this from properties under the authentication prefix; this class gives it no
     * default.
     */
    List<String> mandatoryJWTHeaderFields

    /**
     * Leaves out 'sub' so that a token valid in every other respect can be told apart from one
     * that is simply malformed.
     */
    List<String> mandatoryJWTClaimsFieldsWithoutSub = ['iss','iat','exp']

    @Autowired
    TokenValidator tokenValidator


    ResponseMessage handleRequest(String requestBody, Map headers = [:]){
        String status = tokenValidator.getAuthenticationStatus(headers)
        log.info( "token status: " + status )
        switch(status){
            case tokenValidator.MISSING_AUTHENTICATION_TOKEN_STATUS:
                return ResponseMessage.MISSING_TOKEN_EV1021

            case tokenValidator.AUTHENTICATION_FAILURE_STATUS:
                // Header names are matched without regard to case; the result is null when no
                // authorization header is sent.
                String authorizationHeader = headers.find { it.key.toString().equalsIgnoreCase(AUTH_TOKEN_HDR) }?.value
                String authMethod

                // The prefix match is case-sensitive, so a value that does not start with
                // 'Bearer', including a null header, is handled as a JWT.
                if(authorizationHeader?.startsWith(OAUTH_TOKEN_HDR_PREFIX)) {
                    authMethod = 'OAuth'
                }else {
                    authMethod = 'JWT'
                }

                if(authMethod == 'JWT') {
                    JwtToken jwtToken = tokenValidator.deserializeJwt(authorizationHeader)
                    // A JWT that passes every header and claim check but lacks 'sub' is reported
                    // as EV1021 rather than EV1020.
                    if(jwtToken?.isValidToken( mandatoryJWTHeaderFields, mandatoryJWTClaimsFieldsWithoutSub ) &&
                            jwtToken.subMissing) {
                        log.warn("IPR - Mandatory sub missing in claims")
                        return ResponseMessage.MISSING_TOKEN_EV1021
                    }
                }
                return ResponseMessage.INVALID_TOKEN_EV1020

            case tokenValidator.EXPIRED_AUTHENTICATION_TOKEN_STATUS:
                return ResponseMessage.INVALID_TOKEN_EV1020
        }
        // Null tells the controller this handler has no objection, and the next handler is
        // consulted.
        return null
    }
}
