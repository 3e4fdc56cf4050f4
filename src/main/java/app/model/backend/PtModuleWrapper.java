/*
 * Wraps a loaded PyTorch Module so it can sit in a ValueHolder and be handed out through
 * getModule.
 */
package app.model.backend;

import org.pytorch.Module;

public class PtModuleWrapper implements AutoCloseable {
    public final Module module;

    public PtModuleWrapper(Module module) {
        this.module = module;
    }

    public Module getModule() {
        return module;
    }

    @Override
    public void close() throws Exception {

    }
}
