package de.pridanex.api.client;

import lombok.Value;

/** Stand-in for the employee of a login session. */
@Value
public class Mitarbeiter {
    int companyCode;
}
