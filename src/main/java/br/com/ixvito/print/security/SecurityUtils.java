/*
 * Declares a final utility class that has no fields or methods.
 */
package br.com.ixvito.print.security;

public final class SecurityUtils {

}
