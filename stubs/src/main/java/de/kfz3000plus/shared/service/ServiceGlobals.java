package de.kfz3000plus.shared.service;

/** Stand-in for the marker of a service's configuration parameters. */
public interface ServiceGlobals {}
