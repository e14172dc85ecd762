/*
 * Provides md5Hex, which hashes the UTF-8 bytes of a text with MD5 and returns 32 lower-case hex
 * characters.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.partsmaster;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Shared helpers of the DIH mappers.
 */
public abstract class AbstractMapper {

    /** The MD5 hash of the UTF-8 text as lower-case hex. */
    public static String md5Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
