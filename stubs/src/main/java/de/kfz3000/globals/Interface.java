package de.kfz3000.globals;

/** Stand-in for the host's interface ids. */
public enum Interface { ID0150, ID0445, ID0459, ID0461, ID0462, ID0463 }
