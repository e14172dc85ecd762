package de.kfz3000plus.shared.db.file;

/** Stand-in for the exception of a database file that cannot be stored. */
public class DatabaseFileException extends Exception {
    public DatabaseFileException(String message, Throwable cause) { super(message, cause); }
}
