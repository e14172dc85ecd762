package de.pridanex.core.dms.cobol;

/** Stand-in for the exception of a failed COBOL program call in the DMS. */
public class CobolRuntimeException extends RuntimeException {
    public CobolRuntimeException(String message) { super(message); }
}
