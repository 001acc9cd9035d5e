/*
 * Starts the Spring Boot application, whose component scan begins at this package.
 */
package com.caldalio.test.emulator.rest

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class EmulatorApplication {
    static void main(String... args) {
        SpringApplication.run(EmulatorApplication, args)
    }
}
