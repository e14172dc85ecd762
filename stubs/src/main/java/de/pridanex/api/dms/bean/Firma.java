package de.pridanex.api.dms.bean;

import lombok.Value;

/** Stand-in for the DMS's company bean. */
@Value
public class Firma {
    int firmenNr;
    String bezeichnung;
}
