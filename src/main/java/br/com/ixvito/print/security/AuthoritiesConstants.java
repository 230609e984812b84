/*
 * Declares a final class that holds no constants or other members.
 */
package br.com.ixvito.print.security;

public final class AuthoritiesConstants {

}
