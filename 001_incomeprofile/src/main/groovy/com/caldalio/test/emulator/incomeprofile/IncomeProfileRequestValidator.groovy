/*
 * Rejects a request whose StartDate is not a strict yyyy-MM-dd date, or whose EndDate, if given
 * and non-empty, is malformed or not after StartDate, by returning the generic validation error;
 * it returns null otherwise.
 */
package com.caldalio.test.emulator.incomeprofile

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

import java.text.ParseException
import java.text.SimpleDateFormat

import org.springframework.stereotype.Component

@Slf4j
@Component
class IncomeProfileRequestValidator extends RequestHandler {

    int priority = 6

    @Override
    ResponseMessage handleRequest(String requestBody, Map headers = [:]) {

        def request = new JsonSlurper().parseText(requestBody)
        String endDate = null
        String startDate = request.StartDate
        if(request.containsKey("EndDate")) {
            endDate = request.EndDate
        }
        // An absent or empty EndDate is falsy, so only StartDate is checked; StartDate
        // "2024-01-31" with EndDate "2024-01-31" is rejected because equal dates count as not
        // after.
        if (isInvalidDateFormat(startDate) || (endDate && (isInvalidDateFormat(endDate) || isEndBeforeOrEqualsStart(startDate, endDate)))) {
            return ResponseMessage.GENERIC_VALIDATION_ERROR_MESSAGE_EV1100
        }

        // null means the request passed this check
        return null
    }

    static boolean isInvalidDateFormat(String aDate) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd")
        // Strict parsing rejects "2024-02-30" instead of rolling it over into March.
        parser.lenient = false
        try {
            // the round trip rejects an unpadded month or day and trailing characters
            return parser.format(parser.parse(aDate)) != aDate
        } catch (ParseException pe) {
            return true
        }
    }

    // yyyy-MM-dd strings order the same way as the dates they stand for
    static boolean isEndBeforeOrEqualsStart(String startDate, String endDate) {
        endDate <= startDate
    }

}
