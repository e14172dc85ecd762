package de.pridanex.core.dms;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Stand-in for the DMS proxy: an import stores the XML it is given in the company's transfer
 * folder under "dms-import"; XML that does not parse is refused with a DMSRuntimeException.
 */
public class DmsProxy {

    private final DmsEngine dmsEngine;

    DmsProxy(DmsEngine dmsEngine) {
        this.dmsEngine = dmsEngine;
    }

    public Path importHyundaiDIHData(short companyCode, String method, String xml) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Path dir = Files.createDirectories(dmsEngine.getTransferInterfacesPath(companyCode).resolve("dms-import"));
            Path file = Files.createTempFile(dir, method + "-", ".xml");
            return Files.writeString(file, xml, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new DMSRuntimeException("DMS-Import " + method + " fehlgeschlagen: " + e.getMessage(), e);
        }
    }
}
