/*
 * Immutable Lombok value holding the sender group and destination fields that an adapter puts into
 * every request it builds.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.fluent;

import lombok.Value;

/**
 * The fixed sender and destination values of a DIH client's messages.
 */
@Value
public class DIHClientConfig {
    String senderGroupCode;
    String destinationGroupCode;
    String destinationCode;
    String destinationName;
}
