/*
 * Declares an empty account resource class with no annotations or methods.
 */
package br.com.ixvito.print.web.rest;

public class AccountResource {

}
