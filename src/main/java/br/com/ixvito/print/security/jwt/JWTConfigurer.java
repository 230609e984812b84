/*
 * Declares an empty JWT configurer class with no fields or methods.
 */
package br.com.ixvito.print.security.jwt;

public class JWTConfigurer {

}
