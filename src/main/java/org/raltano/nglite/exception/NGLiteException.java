/*
 * Checked exception that keeps its text in its own public field.
 */
package org.raltano.nglite.exception;

public class NGLiteException extends Exception {
    public final String message;

    public NGLiteException(String message) {
        this.message = message;
    }
}
