/*
 * Marks an empty Spring configuration class that defines no beans or settings.
 */
package br.com.ixvito.print.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class LoggingConfiguration {

}
