/*
 * Integration tests for the shared REST emulator, run on a random port with every kind of token
 * enabled and with fixed rules for which JWT fields are mandatory. Each test drives real HTTP
 * calls through TestRestTemplate, except the token test, which calls TokenValidator.getUserId
 * directly with a header map. The tests check the templated landing page, the plain-text error
 * page, the security headers added to every answer, the one-line request log, and how a user id is
 * read from OAuth, JWT and test logon tokens.
 */
package com.caldalio.test.emulator.rest

import com.caldalio.test.emulator.rest.authentication.JwtToken
import com.caldalio.test.emulator.rest.authentication.OAuthToken
import com.caldalio.test.emulator.rest.authentication.TokenValidator

import java.time.Instant

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity

/**
 * The extension supplies the CapturedOutput parameter, so the logging test can read what the
 * filter printed.
 */
@ExtendWith(OutputCaptureExtension)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = [
        'authentication.tokenDecryptPassword=secret', 'authentication.allowTestWebLogonToken=true',
        'authentication.allowOAuth=true', 'authentication.allowJWT=true',
        'authentication.mandatoryJWTHeaderFields=alg', 'authentication.mandatoryJWTClaimsFields=iat,exp'])
class EmulatorApplicationTest {

    @Autowired
    TestRestTemplate rest

    @Autowired
    TokenValidator tokenValidator

    @Test
    void landingPageFillsEveryPlaceholder() {
        // The upper-case path must return the same page as the root.
        ['/', '/INDEX.HTML'].each {
            ResponseEntity<String> page = rest.getForEntity(it, String)
            assert page.statusCodeValue == 200
            assert page.headers.getContentType().isCompatibleWith(MediaType.TEXT_HTML)
            // The gateway link must include the random-port root URI of the running server.
            assert page.body.contains("${rest.rootUri}/gateway")
            assert page.body.contains('http://localhost:8081/oauth') && page.body.contains('http://localhost:8081/source')
            // No leftover double brace means every template placeholder was replaced.
            assert !page.body.contains('{{')
        }
    }

    @Test
    void unknownPathGetsPlainTextErrorPage() {
        ResponseEntity<String> error = rest.getForEntity('/nothing', String)
        assert error.statusCodeValue == 404
        assert error.headers.getContentType().isCompatibleWith(MediaType.TEXT_PLAIN)
        assert error.body == 'Error - HTTP status: 404'
    }

    @Test
    void everyAnswerCarriesSecurityHeaders() {
        ['/', '/nothing'].each {
            // Only the first value of each header is kept for the comparison.
            Map headers = rest.getForEntity(it, String).headers.toSingleValueMap()
            assert headers.subMap(['Cache-Control', 'Server', 'X-XSS-Protection', 'Strict-Transport-Security',
                                   'X-Content-Security-Policy', 'X-WebKit-CSP', 'X-Content-Type-Options']) == [
                    'Cache-Control': 'no-cache, no-store', Server: 'GWS-Mock-Service', 'X-XSS-Protection': '1; mode=block',
                    'Strict-Transport-Security': 'max-age=86400; includeSubDomains',
                    'X-Content-Security-Policy': "default-src 'self'", 'X-WebKit-CSP': "default-src 'self'",
                    'X-Content-Type-Options': 'nosniff']
            // X-Powered-By is only checked for presence, not for a particular value.
            assert headers.Pragma == 'no-cache' && headers['Content-Language'] == 'en' && headers['X-Powered-By']
        }
    }

    @Test
    void loggingFilterWritesOneLinePerRequest(CapturedOutput output) {
        rest.getForEntity('/nothing', String)
        rest.getForEntity('/api/Gateway/list', String)
        // The two lines differ only in their third field, which becomes EMULATOR for the
        // /api/Gateway path; both requests end in 404.
        assert output.out.contains('| GET | /nothing | undefined | undefined | 404 | ERROR | 0 | request served')
        assert output.out.contains('| GET | /api/Gateway/list | EMULATOR | undefined | 404 | ERROR | 0 | request served')
    }

    @Test
    void userIdComesFromEachKindOfToken() {
        OAuthToken oauthToken = new OAuthToken(id: '1', type: 'token', clientId: 'client', scope: 'income', userId: 'oauthUser')
        oauthToken.expiresAfter(30)
        assert tokenValidator.getUserId(authorization: 'Bearer ' + tokenValidator.serializeAuthToken(oauthToken)) == 'oauthUser'
        // A negative expiry makes the re-serialised token already expired, so no user id comes
        // back.
        oauthToken.expiresAfter(-1)
        assert tokenValidator.getUserId(authorization: 'Bearer ' + tokenValidator.serializeAuthToken(oauthToken)) == null

        long now = Instant.now().epochSecond
        // In this configuration the user id is read from the startLogon claim.
        assert tokenValidator.getUserId(authorization: new JwtToken([alg: 'none'], [iat: now, exp: now + 60, startLogon: 'jwtUser']).toString()) == 'jwtUser'
        assert tokenValidator.getUserId(authorization: new JwtToken([alg: 'none'], [iat: now - 120, exp: now - 60, startLogon: 'jwtUser']).toString()) == null
        // A missing exp breaks the mandatory-claims rule, so null is returned even though iat is
        // current.
        assert tokenValidator.getUserId(authorization: new JwtToken([alg: 'none'], [iat: now, startLogon: 'jwtUser']).toString()) == null
        assert tokenValidator.getUserId([:]) == null

        // Allowed by allowTestWebLogonToken, the header value is returned as the user id
        // unchanged.
        assert tokenValidator.getUserId(testweblogontoken: 'webUser') == 'webUser'
    }
}
