/*
 * Model-specific NGLiteException that carries only a message.
 */
package app.error;

import org.raltano.nglite.exception.NGLiteException;

public class ModelException extends NGLiteException {

    public ModelException(String message) {
        super(message);
    }
}
