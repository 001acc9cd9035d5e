/*
 * Validates a JSON string against a classpath JSON Schema, with Draft v4 as the default, and keeps
 * each failure as a path and description map in errors. Call loadSchema before isValid. Each
 * isValid call replaces errors, so it holds only the last call's failures.
 */
package com.caldalio.test.emulator.incomeprofile

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonNode
import com.github.fge.jackson.JsonLoader
import com.github.fge.jsonschema.cfg.ValidationConfiguration
import com.github.fge.jsonschema.core.report.ProcessingReport
import com.github.fge.jsonschema.library.DraftV4Library
import com.github.fge.jsonschema.library.Library
import com.github.fge.jsonschema.main.JsonSchema
import com.github.fge.jsonschema.main.JsonSchemaFactory

class JsonSchemaValidator {

    JsonSchema schema
    List<Map<String, String>> errors

    void loadSchema(String schemaPath) {
        Library library = DraftV4Library.get()
        ValidationConfiguration cfg = ValidationConfiguration
                .newBuilder()
                .setDefaultLibrary("http://json-schema.org/schema#", library)
                .freeze()

        JsonSchemaFactory factory = JsonSchemaFactory
                .newBuilder()
                .setValidationConfiguration(cfg)
                .freeze()

        // The "resource:/" prefix loads the schema from the classpath, so "schemas/a.json" becomes
        // "resource:/schemas/a.json".
        schema = factory.getJsonSchema("resource:/$schemaPath")
    }

    boolean isValid(String jsonString) {
        JsonNode json = null
        try {
            json = JsonLoader.fromString(jsonString)
        } catch (JsonParseException jpe) {
            // Text that is not JSON yields a single error at the root path "".
            errors = [[path: "", errorDescription: "The string cannot be parsed as JSON due to: \"${jpe.originalMessage}\""]]
            return false
        }
        // Passing true asks for a deep check, so child nodes are still validated after their
        // parent fails and every violation is reported.
        ProcessingReport processingReport = schema.validate(json, true)
        addErrorsFromProcessingReport(processingReport)
        return errors.isEmpty()
    }

    private void addErrorsFromProcessingReport(ProcessingReport processingReport) {
        errors = []
        // Only error and fatal messages count, so warnings never make isValid false; the path is
        // the JSON Pointer of the failing node.
        processingReport
                .findAll({ it.logLevel.s in ["error", "fatal"] })
                .each({ errors.push([path: it.map.instance.pointer as String, errorDescription: it.map.message as String]) })
    }
}
