package de.pridanex.core.statics;

/** Stand-in for the host's environment flags; the system property "environment.test" marks a test installation. */
public final class Environment {
    public static final boolean IS_TEST_ENVIRONMENT = Boolean.getBoolean("environment.test");

    private Environment() {}
}
