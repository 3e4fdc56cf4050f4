/*
 * Base for models holding a ModelRunner; hashCode derives a value once from the clock and a random
 * factor, then caches it.
 */
package app.base;

import app.inference.ModelRunner;

import java.util.Random;

public abstract class ModelBase {


    public int hashcode = -1;

    public ModelRunner interpreter = null;

    @Override
    public int hashCode() {
        if (hashcode == -1) {
            hashcode = (int) System.currentTimeMillis() * new Random().nextInt(1000);
        }
        return hashcode;
    }


}
