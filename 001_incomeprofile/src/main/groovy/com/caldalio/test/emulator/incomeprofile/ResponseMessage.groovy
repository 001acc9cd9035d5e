/*
 * Models canned HTTP responses for an income-profile emulator as a status code paired with an
 * optional JSON body string. The static constants are built when the class initialises, each error
 * body coming from createErrorResponseBody, so every error shares one JSON shape.
 * createSuccessResponseBody builds the body for a successful lookup from a list of record maps.
 */
package com.caldalio.test.emulator.incomeprofile

import groovy.json.JsonOutput
import groovy.util.logging.Slf4j

@Slf4j
class ResponseMessage {

    int httpStatus
    String responseBody

    /**
     * Only a status is set, so responseBody stays null and callers get no body text.
     */
    static final ResponseMessage EMPTY_MESSAGE_416 = new ResponseMessage(
        httpStatus: 416
    )

    static ResponseMessage INVALID_TOKEN_EV1020 = new ResponseMessage(
        httpStatus: 400,
        responseBody: createErrorResponseBody('EV1020', 'security', 'Authentication failure means the token (JWT or OAuth) provided is not valid')
    )

    static ResponseMessage MISSING_TOKEN_EV1021 = new ResponseMessage(
        httpStatus: 400,
        responseBody: createErrorResponseBody('EV1021', 'security', 'No OAuth or JWT token is present as an HTTP header')
    )

    static ResponseMessage NOT_PERMITTED_ACCESS_ERROR_MESSAGE_EV1022 = new ResponseMessage(
        httpStatus: 400,
        responseBody: createErrorResponseBody('EV1022', 'validation', 'Access is not permitted for the requester to perform this operation for the submitted identifier')
    )

    static ResponseMessage GENERIC_VALIDATION_ERROR_MESSAGE_EV1100 = new ResponseMessage(
        httpStatus: 400,
        responseBody: createErrorResponseBody('EV1100', 'validation', 'Invalid input parameters. Please check documentation')
    )

    static ResponseMessage MAX_RECORDS_ERROR_MESSAGE_EV1200 = new ResponseMessage(
        httpStatus: 400,
        responseBody: createErrorResponseBody('EV1200', 'validation', 'The number of records retrieved exceeds the maximum limit')
    )

    static ResponseMessage FAILED_CHECK_DIGIT_ERROR_MESSAGE_EV2234 = new ResponseMessage(
        httpStatus: 400,
        responseBody: createErrorResponseBody('EV2234', 'validation', 'IR number failed check digit')
    )

    static ResponseMessage IR_NUMBER_NOT_FOUND_ERROR_MESSAGE_EV2235 = new ResponseMessage(
        httpStatus: 400,
        responseBody: createErrorResponseBody('EV2235', 'validation', 'IR number not found')
    )


    /**
     * Wraps a single error in an errors array, e.g. ('EV2235','validation','IR number not found')
     * gives {"errors":[{"code":"EV2235","type":"validation","message":"IR number not found"}]}.
     */
    static String createErrorResponseBody(String code, String type, String message) {
        Map errorResponse = [
            errors: [
                [
                    code: code,
                    type: type,
                    message: message
                ]
            ]
        ]
        return JsonOutput.toJson(errorResponse)
    }

    static String createSuccessResponseBody(List<Map> incomeProfile = []) {
        // Groovy's List.sort(Closure) reorders the caller's list in place, so the caller sees the
        // new order too.
        incomeProfile.sort{it.IncomeRequired}
        Map response = [
            IncomeProfile: incomeProfile
        ]
        return JsonOutput.toJson(response)
    }
}
