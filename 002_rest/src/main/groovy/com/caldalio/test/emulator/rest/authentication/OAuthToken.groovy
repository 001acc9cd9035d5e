/*
 * Holds an OAuth token's fields, with expires kept as epoch seconds. expiresAfter sets expires
 * relative to the current clock. isValidToken requires type 'token' and a truthy value in each
 * other field. isExpired compares expires with the current time.
 */
package com.caldalio.test.emulator.rest.authentication

import java.time.Instant

/**
 * OAuth token model object
 */
public class OAuthToken {
    String id
    String type
    Long expires // Epoch seconds long integer
    String clientId
    String scope
    String userId

    public void expiresAfter(Integer expiry) { // expiry given as minutes
        Instant instant = Instant.now()
        // Example: an expiry of 30 adds 1800 seconds to the current epoch second.
        expires = instant.epochSecond + (expiry * 60)
    }

    /**
     * if the token is missing a required field,
     * then it's invalid
     */
    public boolean isValidToken() {
        // Under Groovy truth, empty strings and an expires of 0 count as missing.
        return (type == 'token') && id && expires && clientId && scope && userId
    }

    boolean isExpired() {
        // expires must be set, because null throws on unboxing.
        Instant expiryInstant = Instant.ofEpochSecond(expires)
        return Instant.now().isAfter(expiryInstant)
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder()
        sb.append('id:').append(id)
        sb.append(' type:').append(type)
        sb.append(' expires:')
        // When expires is null or 0, the timestamp is skipped and "expires:" is left empty.
        if (expires) {
            sb.append(Instant.ofEpochSecond(expires).toString()).append(' UTC')
        }
        sb.append(' clientId:\'').append(clientId).append('\'')
        sb.append(' scope:\'').append(scope).append('\'')
        sb.append(' userId:\'').append(userId).append('\'')
        return sb.toString()
    }
}
