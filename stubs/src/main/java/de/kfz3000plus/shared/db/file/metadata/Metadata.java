package de.kfz3000plus.shared.db.file.metadata;

import de.kfz3000.globals.Brand;
import de.kfz3000.globals.Interface;

import java.util.List;

/** Stand-in for the metadata of a database file. */
public record Metadata(Direction direction, Interface iface, Brand brand, boolean traceFile, String description,
                       boolean errorFile, List<String> tags, int processId) {

    public enum Direction { Incoming, Outgoing }
}
