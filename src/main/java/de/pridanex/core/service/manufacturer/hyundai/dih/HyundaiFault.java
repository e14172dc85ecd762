/*
 * A DIHException for a SOAP fault whose code, string and details are joined into one message; a
 * null part appears as "null".
 */
package de.pridanex.core.service.manufacturer.hyundai.dih;

/**
 * A SOAP fault sent by Hyundai. The message names the fault code, string and details.
 */
public class HyundaiFault extends DIHException {

    public HyundaiFault(String faultCode, String faultString, String faultDetails, Throwable cause) {
        super("Fault von Hyundai erhalten. Fault-Code: " + faultCode + ", Fault-String: " + faultString + ", Fault-Details: " + faultDetails, cause);
    }
}
