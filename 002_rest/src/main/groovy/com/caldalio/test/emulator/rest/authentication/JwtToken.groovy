/*
 * Models a JWT-style token as header and claims maps plus an opaque signature string. It answers
 * lint-style questions about the token and renders it in dotted three-part form. The validity
 * checks test only for the presence of keys, and that iat and exp are non-empty and coerce to
 * Long. isExpired and issuedWithinHoursOfExpiry read those same claims without guarding them, so
 * callers should run timeFieldsAreNumeric or isValidToken first.
 */
package com.caldalio.test.emulator.rest.authentication

import groovy.json.JsonOutput

import java.time.Instant

/**
 * Utility representation of a JWT-format header or claims set,
 * which includes a very basic lint validity check.
 * This class makes no check on the signature value,
 * neither for presence nor for validity.
 * It treats the signature value as an opaque String literal.
 */
public class JwtToken {
    Map header
    Map claims
    String signature = 'ThisSignatureDoesNotGetVerified'

    /**
     * A null or empty jwtSignature is falsy, so the default placeholder signature is kept in that
     * case.
     */
    JwtToken(Map jwtHeader, Map jwtClaims, String jwtSignature = null) {
        this.header = jwtHeader
        this.claims = jwtClaims
        if (jwtSignature) signature = jwtSignature
    }

    public boolean isValidToken(List<String> expectedHeaderFields, List<String> expectedClaimsFields) {
        boolean hasExpectedHeaderFields = expectedHeaderFields.every({ header.containsKey(it) })
        boolean hasExpectedClaimsFields = expectedClaimsFields.every({ claims.containsKey(it) })
        // A token with every expected key still fails here if iat or exp is absent, falsy or not
        // numeric.
        return hasExpectedHeaderFields && hasExpectedClaimsFields && timeFieldsAreNumeric()
    }

    /**
     * validate ignoring the claims set
     */
    public boolean isValidHeader(List<String> expectedHeaderFields) {
        boolean hasExpectedHeaderFields = expectedHeaderFields.every({ header.containsKey(it) })
        return hasExpectedHeaderFields
    }

    public boolean timeFieldsAreNumeric() {
        // Groovy truth applies here: a missing key, null, an empty string or 0 all fail, so an
        // epoch value of 0 counts as absent.
        if (!(claims.iat && claims.exp)) return false
        try {
            // the coercions throw when a value is not numeric
            Long issued = claims.iat as Long
            Long expiry = claims.exp as Long
            return true
        } catch (Exception e) {
            return false
        }
    }

    boolean isExpired() {
        // If exp is absent, null reaches ofEpochSecond and the unboxing throws.
        Long expiry = claims.exp as Long
        Instant expiryInstant = Instant.ofEpochSecond(expiry)
        return Instant.now().isAfter(expiryInstant)
    }

    boolean issuedWithinHoursOfExpiry(int hours) {
        Long issue = claims.iat as Long
        Long expiry = claims.exp as Long
        // Example: iat 1000 and exp 8200 give 7200 seconds, which passes for hours=2 (limit 7200)
        // but fails for hours=1 (limit 3600).
        return ((expiry - issue) <= (hours * 3600))
    }

    boolean isIatOrExpMissing() {
        return !(claims.iat && claims.exp)
    }

    boolean isSubMissing() {
        return !(claims.sub)
    }

    String getUserId() {
        // The Elvis operator turns any falsy startLogon, such as an empty string, into null.
        return claims.startLogon ?: null // custom claim, may be absent
    }

    /**
     * Serialises the map to JSON and encodes it as Base64
     */
    private static String mapToJsonToBase64(Map theMap) {
        String json = JsonOutput.toJson(theMap)
        return json.bytes.encodeBase64().toString()
    }

    @Override
    public String toString() {
        // Each map is JSON-encoded and then Base64-encoded, and the parts are joined with dots as
        // header.claims.signature.
        return "${mapToJsonToBase64(header)}.${mapToJsonToBase64(claims)}.$signature"
    }
}
