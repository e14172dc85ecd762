package de.pridanex.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Stand-in for the host's archive helper: unpacks a ZIP and reports progress per entry. */
public final class Utils {

    /** One progress event; the last event of an entry has isFinalEmmitForFile set. */
    public record ExtractProgress(String currentEntry, int entriesDone, int entriesTotal, double entryPercent,
                                  boolean isFinalEmmitForFile) {}

    private Utils() {}

    public static void extractArchive(Path zipFile, Path targetDir, Consumer<ExtractProgress> listener) throws IOException {
        try (ZipFile zf = new ZipFile(zipFile.toFile())) {
            List<? extends ZipEntry> entries = Collections.list(zf.entries());
            int done = 0;
            for (ZipEntry entry : entries) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    Files.createDirectories(targetDir.resolve(name.replaceFirst("^/+", "")));
                } else {
                    Path out = targetDir.resolve(name);
                    Files.createDirectories(out.getParent());
                    long size = entry.getSize();
                    long written = 0;
                    try (InputStream in = zf.getInputStream(entry); OutputStream os = Files.newOutputStream(out)) {
                        byte[] buffer = new byte[65536];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            os.write(buffer, 0, n);
                            written += n;
                            if (size > 0) {
                                listener.accept(new ExtractProgress(name, done, entries.size(), 100.0 * written / size, false));
                            }
                        }
                    }
                }
                listener.accept(new ExtractProgress(name, ++done, entries.size(), 100.0, true));
            }
        }
    }
}
