/*
 * Integration tests that start the income profile application on a random port and post JSON
 * lookups to the secure income list endpoint, judging each answer by status code and body. The
 * `post` helper turns a plain map into request headers, so each test picks the kind of
 * authentication it sends. `dates` and `errorCode` first assert the expected status and then parse
 * the body with JsonSlurper. `jwt` builds an unsigned token that is valid from now for an hour,
 * which the token tests then alter to make it expired or incomplete.
 */
package com.caldalio.test.emulator.incomeprofile

import com.caldalio.test.emulator.rest.authentication.JwtToken
import com.caldalio.test.emulator.rest.authentication.OAuthToken
import com.caldalio.test.emulator.rest.authentication.TokenValidator

import groovy.json.JsonSlurper

import java.time.Instant

import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.ResponseEntity

/**
 * Both config names are loaded, so settings and lookup data can come from either ipr-application
 * or ipr-testdata.
 */
@SpringBootTest(classes = IncomeProfileApplication, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = 'spring.config.name=ipr-application,ipr-testdata')
class IncomeProfileApplicationTest {

    /**
     * A valid request for one number over April and May 2019, reused as the well-formed body in
     * the token tests.
     */
    static final String BODY = '{"IRD":"19542033","StartDate":"2019-04-01","EndDate":"2019-05-31"}'

    @Autowired
    TestRestTemplate rest

    @Autowired
    TokenValidator tokenValidator

    /**
     * The default map authenticates as user1 through the test logon header; passing an empty map
     * sends no authentication header at all.
     */
    ResponseEntity<String> post(String body, Map headers = [testweblogontoken: 'user1']) {
        HttpHeaders httpHeaders = new HttpHeaders()
        // Keys and values are coerced to String so that GString or numeric values are accepted as
        // header values.
        headers.each { httpHeaders.add(it.key as String, it.value as String) }
        rest.postForEntity('/secure/gateway/income/list', new HttpEntity(body, httpHeaders), String)
    }

    static List dates(ResponseEntity<String> response) {
        assert response.statusCodeValue == 200
        // The spread operator keeps the order of the records, so comparing against a list checks
        // the sorting as well as the content.
        new JsonSlurper().parseText(response.body).IncomeProfile*.IncomeRequired
    }

    static String errorCode(ResponseEntity<String> response) {
        assert response.statusCodeValue == 400
        // Only the first entry of the errors array is returned.
        new JsonSlurper().parseText(response.body).errors[0].code
    }

    static JwtToken jwt(Map claims) {
        long now = Instant.now().epochSecond
        // Entries in `claims` override the defaults; for example, iat = now-7200 with exp =
        // iat+3600 gives a token that expired an hour ago.
        new JwtToken([alg: 'none', typ: 'JWT'], [iss: 'test', sub: 'user1', iat: now, exp: now + 3600] + claims)
    }

    @Test
    void dataLookupReturnsRecordsInRangeSortedByDate() {
        // Five dates in ascending order; records outside April and May are left out.
        assert dates(post(BODY)) == ['2019-04-16', '2019-04-22', '2019-04-30', '2019-05-08', '2019-05-31']
        // no EndDate: the default end date leaves out the 2069 record
        assert dates(post('{"IRD":"$19542033","StartDate":"2019-12-01"}')) == ['2019-12-09']
        // A range with no records answers 416 rather than 200 with an empty list.
        assert post('{"IRD":"19542033","StartDate":"2030-01-01","EndDate":"2030-12-31"}').statusCodeValue == 416
    }

    @Test
    void failingNumbersGetTheirErrorsAndUnknownOnesGet416() {
        // Each of these numbers maps to its own error code, and the requests send only a
        // StartDate.
        ['11111022': 'EV1022', '11111200': 'EV1200', '11112234': 'EV2234', '11112235': 'EV2235'].each { ird, code ->
            assert errorCode(post("{\"IRD\":\"$ird\",\"StartDate\":\"2019-01-01\"}")) == code
        }
        // A number with no data also gets 416.
        assert post('{"IRD":"12345678","StartDate":"2019-01-01"}').statusCodeValue == 416
    }

    @Test
    void tokensAreChecked() {
        // No token at all gives EV1021, while a bad or expired token gives EV1020.
        assert errorCode(post(BODY, [:])) == 'EV1021'
        assert post(BODY, [authorization: jwt([:]).toString()]).statusCodeValue == 200
        long past = Instant.now().epochSecond - 7200
        assert errorCode(post(BODY, [authorization: jwt(iat: past, exp: past + 3600).toString()])) == 'EV1020'
        assert errorCode(post(BODY, [authorization: 'abc'])) == 'EV1020'
        // The claims map stays mutable after construction, and `toString` reflects the removal, so
        // this token keeps valid times but has no subject.
        JwtToken withoutSub = jwt([:])
        withoutSub.claims.remove('sub')
        assert errorCode(post(BODY, [authorization: withoutSub.toString()])) == 'EV1021'

        OAuthToken oauthToken = new OAuthToken(id: '1', type: 'token', clientId: 'client', scope: 'income', userId: 'user1')
        oauthToken.expiresAfter(30)
        // The token is serialised by the injected validator bean, and it is sent with the Bearer
        // prefix.
        assert post(BODY, [authorization: 'Bearer ' + tokenValidator.serializeAuthToken(oauthToken)]).statusCodeValue == 200
    }

    @Test
    void invalidRequestsGetEV1100() {
        // Covers text that is not JSON, a missing StartDate, an impossible calendar date, and an
        // EndDate equal to the StartDate, which shows that the end must fall after the start.
        ['not json', '{"IRD":"19542033"}', '{"IRD":"19542033","StartDate":"2019-02-30"}',
         '{"IRD":"19542033","StartDate":"2019-02-01","EndDate":"2019-02-01"}'].each {
            assert errorCode(post(it)) == 'EV1100'
        }
    }
}
