package de.kfz3000plus.shared.service.manufacturer.hyundai;

import de.kfz3000plus.shared.service.ServiceGlobals;

/** Stand-in for the configuration parameters of the Hyundai interface package. */
public interface ConfigurationParameter extends ServiceGlobals {}
