/*
 * Starts the Spring Boot application from main and registers ApplicationProperties for
 * configuration binding, so its fields are filled from the environment at startup.
 */
package br.com.ixvito.print;

import br.com.ixvito.print.config.ApplicationProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@SpringBootApplication
@EnableConfigurationProperties(ApplicationProperties.class)
public class PrintApp {

    public static void main(String[] args) {
        SpringApplication.run(PrintApp.class, args);
    }
}
