/*
 * Starts the Spring Boot application, reading configuration from the ipr-application and
 * ipr-testdata property files instead of the default name.
 */
package com.caldalio.test.emulator.incomeprofile

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class IncomeProfileApplication {

    static void main(String... args) {
        System.setProperty("spring.config.name", "ipr-application,ipr-testdata")
        SpringApplication.run(IncomeProfileApplication, args)
    }
}
