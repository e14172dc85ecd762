package de.fernausoft.commons;

import java.net.URL;

/** Stand-in for the maker's resource helper: a class path resource as URL. */
public final class Utils {

    private Utils() {}

    public static URL getResourceAsURL(String path) { return Utils.class.getResource(path); }
}
