package br.com.ixvito.print.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Properties bound under the "application" prefix.
 */
@ConfigurationProperties(prefix = "application", ignoreUnknownFields = false)
public class ApplicationProperties {

}
