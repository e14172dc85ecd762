package de.kfz3000plus.shared.db.file;

import de.kfz3000plus.shared.db.file.metadata.MetadataBuilder;

import java.nio.file.Path;

/** Stand-in for the database file server: the files it builds are written into its folder. */
public class DatabaseFileServer {

    private final Path folder;
    private final int tracefilesKeepDays;

    public DatabaseFileServer(Path folder, int tracefilesKeepDays) {
        this.folder = folder;
        this.tracefilesKeepDays = tracefilesKeepDays;
    }

    public DatabaseFileBuilder createDatabaseFileBuilder() { return new DatabaseFileBuilder(folder); }
    public MetadataBuilder createMetadataBuilder() { return new MetadataBuilder(); }
    public int getTracefilesKeepDays() { return tracefilesKeepDays; }
}
