package de.pridanex.core.service;

/** Stand-in for the host's exception of a service that fails to start. */
public class ServiceException extends Exception {
    public ServiceException(String message, Throwable cause) { super(message, cause); }
}
