/*
 * Declares an empty logging aspect class with no fields, methods or annotations.
 */
package br.com.ixvito.print.aop.logging;

public class LoggingAspect {

}
