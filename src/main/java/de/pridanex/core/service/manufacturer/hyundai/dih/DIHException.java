/*
 * Checked exception for a failed DIH call; execute of the fluent client and the adapters'
 * checkResponse declare it.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih;

/**
 * A DIH call that failed: the message could not be sent, or DIH answered with an error.
 */
public class DIHException extends Exception {

    public DIHException(String message) {
        super(message);
    }

    public DIHException(String message, Throwable cause) {
        super(message, cause);
    }
}
