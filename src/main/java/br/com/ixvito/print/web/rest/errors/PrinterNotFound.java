package br.com.ixvito.print.web.rest.errors;

/**
 * Thrown when the machine has no default printer; the message is what the caller reports.
 */
public class PrinterNotFound extends RuntimeException {

    public PrinterNotFound(String message, Throwable cause, String errorKey, String detail) {
        super(message, cause);
    }
}
