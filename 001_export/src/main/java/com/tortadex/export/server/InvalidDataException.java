/*
 * Checked exception that puts a fixed type-name prefix and a line break before the given message.
 */
package com.tortadex.export.server;

public class InvalidDataException extends Exception {

    public InvalidDataException(String message) {
        super("InvalidDataException: \n" + message);
    }
}
