package de.kfz3000plus.shared.db.file.metadata;

import de.kfz3000.globals.Brand;
import de.kfz3000.globals.Interface;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the builder of a database file's metadata. */
public class MetadataBuilder {

    private Metadata.Direction direction;
    private Interface iface;
    private Brand brand;
    private boolean traceFile;
    private String description;
    private boolean errorFile;
    private final List<String> tags = new ArrayList<>();
    private int processId;

    public MetadataBuilder setDirection(Metadata.Direction direction) { this.direction = direction; return this; }
    public MetadataBuilder setInterface(Interface iface) { this.iface = iface; return this; }
    public MetadataBuilder setBrand(Brand brand) { this.brand = brand; return this; }
    public MetadataBuilder isTraceFile() { this.traceFile = true; return this; }
    public MetadataBuilder withDescription(String description) { this.description = description; return this; }
    public MetadataBuilder setErrorFile(boolean errorFile) { this.errorFile = errorFile; return this; }
    public MetadataBuilder addTag(String tag) { tags.add(tag); return this; }
    public MetadataBuilder setProcessId(int processId) { this.processId = processId; return this; }

    public Metadata build() {
        return new Metadata(direction, iface, brand, traceFile, description, errorFile, List.copyOf(tags), processId);
    }
}
