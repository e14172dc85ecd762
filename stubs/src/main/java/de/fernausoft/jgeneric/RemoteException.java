package de.fernausoft.jgeneric;

/** Stand-in for jGeneric's exception of a failed remote call, with an optional error code. */
public class RemoteException extends Exception {

    private final int errorCode;

    public RemoteException(String message) { this(0, message, null); }
    public RemoteException(String message, Throwable cause) { this(0, message, cause); }

    public RemoteException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
