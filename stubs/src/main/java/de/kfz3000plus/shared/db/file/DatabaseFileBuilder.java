package de.kfz3000plus.shared.db.file;

import de.kfz3000plus.shared.db.file.metadata.Metadata;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Properties;

/**
 * Stand-in for the builder of a database file: build() writes the content to
 * "folder/company/&lt;unique&gt;-name" and its metadata beside it as "&lt;file&gt;.meta" (properties).
 */
public class DatabaseFileBuilder {

    private final Path folder;
    private String content;
    private String name;
    private int companyCode;
    private String mediaType;
    private Duration autoDeleteIn;
    private Metadata metadata;

    DatabaseFileBuilder(Path folder) {
        this.folder = folder;
    }

    public DatabaseFileBuilder from(String content) { this.content = content; return this; }
    public DatabaseFileBuilder setName(String name) { this.name = name; return this; }
    public DatabaseFileBuilder setCompanyCode(int companyCode) { this.companyCode = companyCode; return this; }
    public DatabaseFileBuilder setMediaType(String mediaType) { this.mediaType = mediaType; return this; }
    public DatabaseFileBuilder autoDeleteIn(Duration autoDeleteIn) { this.autoDeleteIn = autoDeleteIn; return this; }
    public DatabaseFileBuilder withMetadata(Metadata metadata) { this.metadata = metadata; return this; }

    public Path build() throws DatabaseFileException {
        try {
            Path dir = Files.createDirectories(folder.resolve(String.valueOf(companyCode)));
            Path file = Files.createTempFile(dir, System.currentTimeMillis() + "-", "-" + name);
            Files.writeString(file, content, StandardCharsets.UTF_8);
            Properties meta = new Properties();
            meta.setProperty("name", name);
            meta.setProperty("mediaType", mediaType);
            meta.setProperty("deleteAfter", LocalDateTime.now().plus(autoDeleteIn).toString());
            meta.setProperty("direction", String.valueOf(metadata.direction()));
            meta.setProperty("interface", String.valueOf(metadata.iface()));
            meta.setProperty("brand", String.valueOf(metadata.brand()));
            meta.setProperty("traceFile", String.valueOf(metadata.traceFile()));
            meta.setProperty("description", String.valueOf(metadata.description()));
            meta.setProperty("errorFile", String.valueOf(metadata.errorFile()));
            meta.setProperty("tags", String.join(",", metadata.tags()));
            meta.setProperty("processId", String.valueOf(metadata.processId()));
            try (OutputStream out = Files.newOutputStream(Path.of(file + ".meta"))) {
                meta.store(out, null);
            }
            return file;
        } catch (IOException e) {
            throw new DatabaseFileException("Datei " + name + " konnte nicht gespeichert werden", e);
        }
    }
}
