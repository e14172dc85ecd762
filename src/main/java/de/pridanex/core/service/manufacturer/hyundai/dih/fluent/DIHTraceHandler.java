/*
 * Callback that the fluent client calls once for each logged SOAP message. It passes the message's
 * direction, company, interface, brand and description, with the task id as the tag.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.fluent;

import de.kfz3000.globals.Brand;
import de.kfz3000.globals.Interface;
import de.kfz3000plus.shared.db.file.metadata.Metadata;

import org.apache.cxf.ext.logging.event.LogEvent;

/**
 * Receives every SOAP message of a DIH call, to be kept as a trace file.
 */
@FunctionalInterface
public interface DIHTraceHandler {
    void trace(LogEvent event, Metadata.Direction direction, int companyCode, Interface iface, Brand brand, String description, String... tags);
}
