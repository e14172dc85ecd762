package de.pridanex.core.config;

import java.util.Properties;

/**
 * Stand-in for the host's service configuration: reads a key from the settings, with "{company}"
 * in the key replaced by the company number.
 */
public class ServiceConfiguration {

    private final Properties settings;

    public ServiceConfiguration(Properties settings) {
        this.settings = settings;
    }

    public String getString(int company, String key) {
        return settings.getProperty(key.replace("{company}", String.valueOf(company)));
    }

    public boolean getBoolean(int company, String key) {
        return Boolean.parseBoolean(getString(company, key));
    }
}
