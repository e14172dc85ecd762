package de.kfz3000.globals;

/** Stand-in for the host's brands. */
public enum Brand { HYUNDAI }
