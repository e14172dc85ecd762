package de.pridanex.core.config;

/** Stand-in for the host's exception of a configuration change that a service refuses. */
public class ConfigurationChangeException extends Exception {
    public ConfigurationChangeException(String message) { super(message); }
}
