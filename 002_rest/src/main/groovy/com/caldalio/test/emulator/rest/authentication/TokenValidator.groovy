/*
 * Decides whether a request is authenticated, and who the caller is, from its headers. When
 * enabled, a test logon header settles the outcome at once. Otherwise the authorization header
 * counts as OAuth if it starts with "Bearer" and as JWT if not, and the token text goes to the
 * matching decoder. OAuth tokens are base64-decoded, decrypted with a password-based text
 * encryptor, parsed from JSON and built into an OAuthToken, while JWTs are split into three parts
 * and the first two are decoded and parsed. getAuthenticationStatus and getUserId apply the same
 * checks, and serializeAuthToken runs the OAuth path in reverse with the same password.
 */
package com.caldalio.test.emulator.rest.authentication

import groovy.json.JsonException
import groovy.json.JsonGenerator
import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j
import org.jasypt.exceptions.EncryptionOperationNotPossibleException
import org.jasypt.util.text.BasicTextEncryptor
import org.jasypt.util.text.TextEncryptor
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

/**
 * Spring fills the fields below from configuration properties under the authentication prefix.
 */
@Slf4j
@ConfigurationProperties(prefix="authentication")
@Component
class TokenValidator {

    /**
     * Status words returned by getAuthenticationStatus, one per outcome.
     */
    final static String SUCCESS_STATUS = 'valid'
    final static String AUTHENTICATION_FAILURE_STATUS = 'invalid'
    final static String MISSING_AUTHENTICATION_TOKEN_STATUS = 'missing'
    final static String EXPIRED_AUTHENTICATION_TOKEN_STATUS = 'expired'
    /**
     * Header names are matched against request header keys ignoring case.
     */
    final static String TEST_WEB_LOGON_TOKEN_HDR = 'testweblogontoken'
    final static String AUTH_TOKEN_HDR = 'authorization'
    final static String OAUTH_TOKEN_HDR_PREFIX = 'Bearer'

    /**
     * Used both to encrypt and to decrypt OAuth tokens, so tokens only round-trip under the same
     * password.
     */
    String tokenDecryptPassword
    boolean allowTestWebLogonToken
    boolean allowOAuth
    boolean allowJWT
    /**
     * Field names the JWT header and claims must contain, handed to JwtToken.isValidToken.
     */
    List<String> mandatoryJWTHeaderFields
    List<String> mandatoryJWTClaimsFields

    /**
     * Wraps a single header in a map keyed "authorization" so it takes the same path as a full
     * header map, and the test logon header can never apply here.
     */
    String getAuthenticationStatus(String authorizationHeader) {
        getAuthenticationStatus((AUTH_TOKEN_HDR): authorizationHeader)
    }

    String getAuthenticationStatus(Map headers) {
        // find returns the first entry whose key matches, and the value is null when no key does.
        String testWebLogonTokenHeader = headers.find{ it ->
            it.key.toString().equalsIgnoreCase(TEST_WEB_LOGON_TOKEN_HDR)}?.value
        // The test header only has to be non-empty; its content is not examined.
        if (allowTestWebLogonToken && testWebLogonTokenHeader) {
           return SUCCESS_STATUS
        }
        String authorizationHeader = headers.find{ it ->
            it.key.toString().equalsIgnoreCase(AUTH_TOKEN_HDR)}?.value
        // The prefix check is case-sensitive, so "bearer abc" is routed as a JWT.
        String authMethod = authorizationHeader
                ?.startsWith(OAUTH_TOKEN_HDR_PREFIX) ? 'OAuth' : 'JWT'
        String token = getTokenStringFromAuthHeader(authorizationHeader)
        // An absent header and a whitespace-only token both report "missing".
        if (isBlank(token)) {
            return MISSING_AUTHENTICATION_TOKEN_STATUS
        }
        // If the detected method is disabled, neither branch runs and the result is "invalid".
        if (allowOAuth && authMethod == 'OAuth') {
            OAuthToken oauthToken = deserializeAuthToken(token)
            if (!oauthToken) {
                return AUTHENTICATION_FAILURE_STATUS
            }
            if (oauthToken.expired) {
                return EXPIRED_AUTHENTICATION_TOKEN_STATUS
            }
            return SUCCESS_STATUS
        } else if (allowJWT && authMethod == 'JWT') {
            JwtToken jwt = deserializeJwt(token)
            if (!jwt) {
                return AUTHENTICATION_FAILURE_STATUS
            }
            // Structure is checked before expiry, so a malformed token reports "invalid" rather
            // than "expired".
            if (!jwt.isValidToken(mandatoryJWTHeaderFields, mandatoryJWTClaimsFields)) {
                log.warn("Mandatory attribute missing in header or claims or time fields not numeric")
                return AUTHENTICATION_FAILURE_STATUS
            }
            if (jwt.expired) {
                return EXPIRED_AUTHENTICATION_TOKEN_STATUS
            }
            if (!jwt.issuedWithinHoursOfExpiry(8)) {
                log.warn("Token not issued within hours of expiry: 8")
                return AUTHENTICATION_FAILURE_STATUS
            }
            return SUCCESS_STATUS
        }
        return AUTHENTICATION_FAILURE_STATUS
    }

    /**
     * drop skips the prefix plus one separator character, e.g. "Bearer abc" gives "abc", and a
     * bare "Bearer" gives an empty string that callers treat as missing.
     */
    static String getTokenStringFromAuthHeader(String authorizationHeader) {
        if (!authorizationHeader) {
            return null
        }
        authorizationHeader.startsWith(OAUTH_TOKEN_HDR_PREFIX)
                ? authorizationHeader.drop(OAUTH_TOKEN_HDR_PREFIX.length() + 1)
                : authorizationHeader
    }

    OAuthToken deserializeAuthToken(String token) {
        String encryptedString = base64DecodeString(token)
        String jsonString = null
        try {
             jsonString = decryptor.decrypt(encryptedString)
            log.debug("Token json: {}", jsonString)
        } catch (EncryptionOperationNotPossibleException eonpe) {
            log.warn("Failed to decrypt token: $eonpe")
            return null
        }
        Map jsonAsMap = mapFromJsonString(jsonString)
        OAuthToken authToken = getAuthTokenFromMap(jsonAsMap)
        // The token is returned only if its own isValidToken passes; otherwise null.
        if (authToken && authToken.isValidToken()) {
            return authToken
        }
        null
    }

    JwtToken deserializeJwt(String tokenString) {
        // Java split discards trailing empty parts, so "a.b." yields two parts and is rejected.
        List splitToken = tokenString.split(/\./)
        if (splitToken.size() != 3) {
            log.warn("Malformed JWT - expecting header, claims and signature separated by periods")
            return null
        }
        Map jwtHeader = mapFromJsonString(base64DecodeString(splitToken[0]))
        Map jwtClaims = mapFromJsonString(base64DecodeString(splitToken[1]))
        // Groovy truth treats an empty map as false, so a JWT whose header or claims is {} is
        // rejected as well.
        if (!jwtHeader || !jwtClaims) {
            log.warn("Cannot base64 decode JWT header and claims")
            return null
        }
        return new JwtToken(jwtHeader, jwtClaims)
    }

    static String base64DecodeString(String base64String) {
        try {
            // Decoded bytes become a string in the platform default charset.
            return new String(base64String.decodeBase64())
        } catch(IllegalArgumentException iae) {
            log.warn("Token is not base64 encoded: $iae")
        }
        null
    }

    static OAuthToken getAuthTokenFromMap(Map map) {
        if (!map) {
            log.warn("Token map is not provided")
            return null
        }
        OAuthToken token = null
        try {
            token = new OAuthToken(map)
        } catch(Exception e) {
            log.warn("Failed to convert map to Token: {}", e.message)
        }
        token
    }

    static Map mapFromJsonString(String jsonString) {
        def jsonMap = null
        try {
            jsonMap = new JsonSlurper().parseText(jsonString)
        } catch(JsonException jsonException) {
            log.warn("Unable to parse JSON: $jsonException")
            return null
        }
        // JSON that parses to an array or scalar is rejected, because callers need named fields.
        if (!(jsonMap instanceof Map)) {
            log.warn("Failed to parse JSON into Map")
            return null
        }
        jsonMap
    }

    /**
     * Follows the same decision path as getAuthenticationStatus, but returns the test header's
     * value itself or the token's userId, and null wherever the status would not be "valid".
     */
    String getUserId (Map headers) {
        String testWebLogonTokenHeader = headers.find{ it ->
            it.key.toString().equalsIgnoreCase(TEST_WEB_LOGON_TOKEN_HDR)}?.value
        if (allowTestWebLogonToken && testWebLogonTokenHeader) {
            return testWebLogonTokenHeader
        }
        String authorizationHeader = headers.find{ it ->
            it.key.toString().equalsIgnoreCase(AUTH_TOKEN_HDR)}?.value
        String authMethod = authorizationHeader
                ?.startsWith(OAUTH_TOKEN_HDR_PREFIX) ? 'OAuth' : 'JWT'
        String tokenString = getTokenStringFromAuthHeader(authorizationHeader)
        if (isBlank(tokenString)) {
            return null
        }
        if (allowOAuth && authMethod == 'OAuth') {
            OAuthToken token = deserializeAuthToken(tokenString)
            if (!token || token.expired) {
                return null
            }
            return token.userId
        } else if (allowJWT && authMethod == 'JWT') {
            JwtToken token = deserializeJwt(tokenString)
            if (!token || !token.isValidToken(mandatoryJWTHeaderFields, mandatoryJWTClaimsFields) ||
                token.expired ||
                !token.issuedWithinHoursOfExpiry(8)) {
                return null
            }
            return token.userId
        }
        return null
    }

    String serializeAuthToken(OAuthToken token) {
        // Null values and Boolean-typed fields are left out of the generated JSON.
        JsonGenerator generator = new JsonGenerator.Options()
                .excludeNulls()
                .excludeFieldsByType(Boolean)
                .build()
        String jsonText = generator.toJson(token)
        log.debug("Token json: {}", jsonText)
        // Encrypts the JSON and then base64-encodes the result, the exact inverse of the
        // decode-then-decrypt order in deserializeAuthToken.
        return decryptor.encrypt(jsonText).bytes.encodeBase64().toString()
    }

    private static boolean isBlank(String value) {
        // Groovy truth catches null and "", and isBlank catches strings of whitespace only.
        return (!value || value.isBlank())
    }

    /**
     * A new encryptor is built on each access, always keyed with the current tokenDecryptPassword.
     */
    private TextEncryptor getDecryptor() {
        BasicTextEncryptor textDecryptor = new BasicTextEncryptor()
        textDecryptor.setPassword(tokenDecryptPassword)
        textDecryptor
    }
}
