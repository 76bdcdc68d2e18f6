/*
 * Checked exception that puts a fixed type-name prefix before the given message.
 */
package com.tortadex.export.server;

public class MemoryExceedException extends Exception {

    public MemoryExceedException(String message) {
        super("MemoryExceedException: " + message);
    }
}
