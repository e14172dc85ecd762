package de.kfz3000.generic;

/** Stand-in for the host's exception of a generic servlet call. */
public class GenericException extends Exception {
    public GenericException(String message) { super(message); }
    public GenericException(String message, Throwable cause) { super(message, cause); }
}
