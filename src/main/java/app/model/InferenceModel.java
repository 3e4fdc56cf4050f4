/*
 * Bundles a loaded model with its asset path and configuration, with the model itself kept in a
 * ValueHolder whose content depends on the engine. ModelFactory builds instances. For TF_LITE it
 * memory-maps the asset and holds the MappedByteBuffer. For PT_MOBILE it copies the asset to a
 * file, loads a PyTorch Module and holds it in a PtModuleWrapper. The constructor receives the
 * context but does not use it.
 */
package app.model;

import android.content.Context;

import androidx.annotation.NonNull;

import app.asset.AssetUtils;
import app.model.backend.PtModuleWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;

import org.raltano.nglite.exception.NGLiteException;
import org.pytorch.Module;

public class InferenceModel<T> {


    public String modelPath;
    public ModelConfig config;
    public final ValueHolder<T> holder;

    /**
     * The raw ValueHolder parameter accepts a holder of any content type, so T is not checked
     * against what it holds.
     */
    public InferenceModel(@NonNull Context context, @NonNull String modelPath, ModelConfig config, ValueHolder holder) throws NGLiteException, IOException {
        this.modelPath = modelPath;
        this.config = config;
        this.holder = holder;
        validateInputs();
    }

    /**
     * These checks run only when Java assertions are enabled; otherwise a null holder or value
     * passes.
     */
    private void validateInputs() {
        assert holder != null;
        assert holder.getValue() != null;
    }

    public ValueHolder<T> getHolder() {
        return holder;
    }

    public ModelConfig getConfig() {
        return config;
    }

    public static class ModelConfig {
        public static final String UNDEFINED_LABEL = "Undefined";
        public Engine type;
        public TaskType taskType;
        public String label;
        public boolean quantized;

        public ModelConfig(Engine type, TaskType taskType, boolean quantized) {
            this.type = type;
            this.taskType = taskType;
            this.label = UNDEFINED_LABEL;
            this.quantized = quantized;
        }


        /**
         * Unlike the other constructor, quantized is not set here and stays false.
         */
        public ModelConfig(Engine type, TaskType taskType, String label) {
            this.type = type;
            this.label = label;
            this.taskType = taskType;
        }

        public boolean isQuantized() {
            return quantized;
        }

        public Engine getType() {
            return type;
        }

        public TaskType getTaskType() {
            return taskType;
        }

        public String getLabel() {
            return label;
        }
    }

    public static class ValueHolder<T> {

        public T value;

        public void setValue(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }



    public enum TaskType {
        IMAGE_CLASSIFICATION,
        OBJECT_DETECTION
    }

    public enum Engine {
        TF_LITE,
        PT_MOBILE,
        /**
         * Neither factory method builds an XLearn model.
         */
        XLearn
    }

    public static class ModelFactory {
        /**
         * The held buffer maps a slice of the package file, so the asset must be stored
         * uncompressed.
         */
        public static InferenceModel newTfLiteModel(@NonNull Context context,
                                                    @NonNull String modelPath,
                                                    @NonNull TaskType type,
                                                    boolean quantized) throws NGLiteException, IOException {
            ModelConfig config = new ModelConfig(Engine.TF_LITE, type, quantized);
            ValueHolder<MappedByteBuffer> holder = new ValueHolder<>();
            holder.setValue(AssetUtils.mapAssetFile(context, modelPath));
            return new InferenceModel<>(context, modelPath, config, holder);
        }

        public static InferenceModel newPtModel(@NonNull Context context,
                                                @NonNull String modelPath,
                                                @NonNull TaskType type,
                                                boolean quantized) throws NGLiteException, IOException {
            ModelConfig config = new ModelConfig(Engine.PT_MOBILE, type, quantized);
            ValueHolder<PtModuleWrapper> holder = new ValueHolder<>();
            // Module.load takes a file system path, so the asset is first copied into the app's
            // files directory; later calls reuse that copy.
            String fullPath = AssetUtils.copyAssetToFile(context, modelPath);
            Module module = Module.load(new File(fullPath).getAbsolutePath());
            holder.setValue(new PtModuleWrapper(module));
            // modelPath keeps the asset name passed in, not the copied file's path.
            return new InferenceModel<>(context, modelPath, config, holder);
        }
    }
}
