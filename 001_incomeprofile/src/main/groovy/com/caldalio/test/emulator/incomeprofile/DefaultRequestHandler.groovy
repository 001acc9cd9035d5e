/*
 * Emulates an income-profile service for tests. handleRequest parses a JSON body and chooses a
 * response by the IRD number it contains. A number in irdNumberReturningData gets the fixed
 * income-profile entries whose date falls in the requested range. A number that is a key of the
 * failingIRDNumbers map inside data gets the canned error message tied to its code. Any other
 * number, and any range with no matching entries, gets the 416 empty message. The number lists,
 * map and default end date are bound from configuration under the "test" prefix, so per-number
 * behaviour is set in config rather than code.
 */
package com.caldalio.test.emulator.incomeprofile

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.test.context.ConfigFileApplicationContextInitializer
import org.springframework.stereotype.Component
import org.springframework.test.context.ContextConfiguration

@Slf4j
@ConfigurationProperties(prefix = "test")
@ContextConfiguration(initializers = ConfigFileApplicationContextInitializer)
@Component
class DefaultRequestHandler extends RequestHandler {

    int priority = 10

    /**
     * Upper bound used when the request carries no EndDate, null or empty. It must use the same
     * zero-padded yyyy-MM-dd form as the profile dates, because the filter compares strings.
     */
    String defaultEndDate
    /**
     * IRD numbers that receive profile data, matched by exact string equality. handleRequest
     * checks this list before the failing numbers, so a number listed in both gets data.
     */
    List irdNumberReturningData
    /**
     * Expected to hold a failingIRDNumbers map from IRD number to error code. Both getters below
     * read that entry on every call, so it must be present whenever a number misses
     * irdNumberReturningData.
     */
    Map data
    /**
     * handleRequest overwrites this on each failing lookup, so it holds the code of the most
     * recent failing request.
     */
    Integer errorCode

    /**
     * 24 records, not sorted by date. findAll keeps this order, so responses list records in this
     * order, not by date. All values are strings, and every IncomeRequired is zero-padded
     * yyyy-MM-dd, so comparing them as strings orders them by date.
     */
    List defaultIncomeProfile = [
            [IncomeRequired: "2020-01-02", IncomeType: "DIVIDN", IncomeSource: "", Amount: "-179.50", Deductions: "-5.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-01-02", IncomeType: "ACCATC", IncomeSource: "", Amount: "1234.00", Deductions: "22.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-02-01", IncomeType: "ACC",IncomeSource: "", Amount: "555.00", Deductions: "0.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-03-14", IncomeType: "ACC", IncomeSource: "", Amount: "8000.00", Deductions: "88.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-03-15", IncomeType: "ACC2006", IncomeSource: "", Amount: "0.00", Deductions: "678.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-04-22", IncomeType: "CAE", IncomeSource: "", Amount: "0.00", Deductions: "0.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-04-30", IncomeType: "AIL", IncomeSource: "", Amount: "0.00", Deductions: "10.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-05-08", IncomeType: "DIVIDN", IncomeSource: "", Amount: "300.00", Deductions: "44.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-06-13", IncomeType: "DIVINT", IncomeSource: "", Amount: "606.00", Deductions: "0.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-07-10", IncomeType: "EDW", IncomeSource: "", Amount: "3.00", Deductions: "4343.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2018-03-31", IncomeType: "NZINT", IncomeSource: "027-083-307-INC005", Amount: "14000.00", Deductions: "0.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-04-16", IncomeType: "NZINT", IncomeSource: "", Amount: "0.00", Deductions: "0.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-02-22", IncomeType: "EXCIMP", IncomeSource: "", Amount: "777.00", Deductions: "0.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-11-20", IncomeType: "SALWAGE", IncomeSource: "", Amount: "456.00", Deductions: "4.56", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2069-11-04", IncomeType: "INCBEN", IncomeSource: "", Amount: "900.00", Deductions: "9.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2013-07-31", IncomeType: "ACC", IncomeSource: "", Amount: "1409.66", Deductions: "232.95", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2017-03-31", IncomeType: "SHREMP", IncomeSource: "", Amount: "87284.53", Deductions: "0.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2018-03-31", IncomeType: "PIE", IncomeSource: "", Amount: "829.75", Deductions: "145.21", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-03-31", IncomeType: "NZINT", IncomeSource: "", Amount: "157.35", Deductions: "51.94", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2018-08-31", IncomeType: "SALWAGE", IncomeSource: "", Amount: "1770.00", Deductions: "307.51", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-03-31", IncomeType: "PIE", IncomeSource: "", Amount: "9.61", Deductions: "2.70", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-05-31", IncomeType: "INCBEN", IncomeSource: "", Amount: "244.67", Deductions: "25.69", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-09-11", IncomeType: "SLS215", IncomeSource: "", Amount: "789.12", Deductions: "7.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
            [IncomeRequired: "2019-12-09", IncomeType: "TRST", IncomeSource: "", Amount: "0.00", Deductions: "55.00", StudentLoan: "0.00", Donation: "0.00", ExtinguishedDonation: "0.00", FamilyTaxCredit: "0.00", EarningsNotLiableForACC: "0.00", ImputationCreditforDividend: "0.00"],
    ]

    @Override
    ResponseMessage handleRequest(final String requestBody, final Map headers = [:]) {
        // The body must be a JSON object. IRD, StartDate and EndDate are read as map properties,
        // so an absent key yields null.
        def request = new JsonSlurper().parseText(requestBody)
        String irdNumber = request.IRD
        // this test number is also accepted with a leading '$'
        if (irdNumber == '$19542033') {
            irdNumber = '19542033'
        }
        if (irdNumber in irdNumberReturningData) {
            // Both bounds are inclusive. For example, StartDate 2019-03-01 with EndDate 2019-03-31
            // yields four records: 2019-03-14, 2019-03-15 and both 2019-03-31 entries.
            List responseIncomeProfile = filterIncomeProfileByDate(request.StartDate as String, request.EndDate as String)
            if (responseIncomeProfile.size() > 0) {
                String body = ResponseMessage.createSuccessResponseBody(responseIncomeProfile)
                return new ResponseMessage(httpStatus: 200, responseBody: body)
            } else {
                // A number that has data but no records in range is answered exactly like an
                // unknown number.
                return ResponseMessage.EMPTY_MESSAGE_416
            }
        } else if (irdNumber in failingIRDNumbers) {
            // The code comes from the same map whose keys formed the failing list, so the lookup
            // finds an entry.
            Integer errorCode = getErrorCode(irdNumber)
            this.errorCode = errorCode
            switch (errorCode) {
                case 1022:
                    return ResponseMessage.NOT_PERMITTED_ACCESS_ERROR_MESSAGE_EV1022
                case 1200:
                    return ResponseMessage.MAX_RECORDS_ERROR_MESSAGE_EV1200
                case 2234:
                    return ResponseMessage.FAILED_CHECK_DIGIT_ERROR_MESSAGE_EV2234
                case 2235:
                    return ResponseMessage.IR_NUMBER_NOT_FOUND_ERROR_MESSAGE_EV2235
                // A code with no case only logs. Control then leaves the switch and reaches the
                // 416 return below instead of returning an error message.
                default:
                    log.error("Error code not defined: ${errorCode}")
            }
        }
        // Reached for numbers in neither list and for failing numbers whose code has no case in
        // the switch.
        return ResponseMessage.EMPTY_MESSAGE_416
    }

    /**
     * Only endDate gets a default. startDate is used exactly as the request supplied it.
     */
    List filterIncomeProfileByDate(String startDate, String endDate) {
        if (!endDate) {
            endDate = defaultEndDate
        }
        // Groovy's >= and <= on strings use compareTo, a lexical comparison. That comparison
        // matches date order only because both sides share the zero-padded yyyy-MM-dd form.
        return defaultIncomeProfile.findAll { it.IncomeRequired >= startDate && it.IncomeRequired <= endDate }
    }

    /**
     * handleRequest reaches this getter through the property name failingIRDNumbers. It builds a
     * fresh list from the map's keys on each call.
     */
    List getFailingIRDNumbers() {
        Map failingIRDNumbersMap = data.failingIRDNumbers as Map
        return new ArrayList(failingIRDNumbersMap.keySet())
    }

    Integer getErrorCode(final String irdNumber) {
        Map failingIRDNumbersMap = data.failingIRDNumbers as Map
        // The configured value is converted with as Integer so it can match the Integer cases in
        // handleRequest's switch.
        return failingIRDNumbersMap.get(irdNumber) as Integer
    }
}
