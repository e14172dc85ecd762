package de.pridanex.core.dms;

import de.pridanex.api.dms.bean.Firma;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the DMS engine: the companies ("companies" and "company.n.name" in the settings),
 * the tmp folder ("tmp.path"), each company's transfer folder ("transfer.path"/n) and the DMS proxy.
 */
public class DmsEngine {

    private final Properties settings;
    private final DmsProxy dmsProxy;

    public DmsEngine(Properties settings) {
        this.settings = settings;
        this.dmsProxy = new DmsProxy(this);
    }

    public List<Firma> getFirmen() {
        List<Firma> firmen = new ArrayList<>();
        for (String nr : settings.getProperty("companies", "").split(",")) {
            if (!nr.isBlank()) {
                int firmenNr = Integer.parseInt(nr.trim());
                firmen.add(new Firma(firmenNr, settings.getProperty("company." + firmenNr + ".name")));
            }
        }
        return firmen;
    }

    /** Null for an unknown company number. */
    public Firma getFirma(int firmenNr) {
        return getFirmen().stream().filter(f -> f.getFirmenNr() == firmenNr).findFirst().orElse(null);
    }

    public Path getTmpPath() {
        return createDirectories(Path.of(settings.getProperty("tmp.path")));
    }

    public Path getTransferInterfacesPath(int firmenNr) {
        return createDirectories(Path.of(settings.getProperty("transfer.path")).resolve(String.valueOf(firmenNr)));
    }

    public DmsProxy getDmsProxy() { return dmsProxy; }

    private static Path createDirectories(Path path) {
        try {
            return Files.createDirectories(path).toAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
