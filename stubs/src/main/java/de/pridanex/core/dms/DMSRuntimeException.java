package de.pridanex.core.dms;

/** Stand-in for the DMS's runtime exception. */
public class DMSRuntimeException extends RuntimeException {
    public DMSRuntimeException(String message, Throwable cause) { super(message, cause); }
}
