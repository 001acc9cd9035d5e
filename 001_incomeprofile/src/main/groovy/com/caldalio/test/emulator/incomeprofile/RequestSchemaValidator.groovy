/*
 * Checks the body against the list POST request schema and returns the generic validation error
 * for text that is not JSON or breaks the schema; it returns null otherwise.
 */
package com.caldalio.test.emulator.incomeprofile

import org.springframework.stereotype.Component

@Component
class RequestSchemaValidator extends RequestHandler {

    int priority = 5

    @Override
    ResponseMessage handleRequest(String requestBody, Map headers = [:]) {
        // A new validator and schema load on each call means no errors state carries over between
        // requests.
        JsonSchemaValidator jsonSchemaValidator = new JsonSchemaValidator()
        jsonSchemaValidator.loadSchema("schemas/list_post_request.json")
        if (!jsonSchemaValidator.isValid(requestBody)) {
            return ResponseMessage.GENERIC_VALIDATION_ERROR_MESSAGE_EV1100
        }
        return null
    }

}
