/*
 * Declares an empty configuration class with no annotations, fields or methods.
 */
package br.com.ixvito.print.config;

public class LoggingAspectConfiguration {

}
