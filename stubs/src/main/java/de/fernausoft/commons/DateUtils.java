package de.fernausoft.commons;

import java.time.format.DateTimeFormatter;

/** Stand-in for the maker's date formats. */
public final class DateUtils {

    public static final DateTimeFormatter dateTimeFormatter_yyyyMMdd = DateTimeFormatter.ofPattern("yyyyMMdd");
    public static final DateTimeFormatter dateTimeFormatter_yyyy_MM_dd = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private DateUtils() {}
}
