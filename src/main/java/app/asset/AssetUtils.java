/*
 * Loads files packaged as Android assets in three ways: copying one into the app's private files
 * directory, reading it as non-blank text lines, or memory-mapping it read-only. Every line reader
 * ends in readLines(InputStream, Charset), which decodes and filters. The other line-reading
 * methods only choose the charset or open the asset stream. readAssetBytes builds on mapAssetFile.
 */
package app.asset;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.support.common.SupportPreconditions;

public class AssetUtils {

    /**
     * Returns the absolute path of the copy. Any existing non-empty file of that name is reused
     * without comparing it to the asset, so a changed asset keeps the old copy until that file is
     * deleted.
     */
    public static String copyAssetToFile(Context context, String assetFileName) {
        File outputFile = new File(context.getFilesDir(), assetFileName);
        if (outputFile.exists() && outputFile.length() > 0) {
            return outputFile.getAbsolutePath();
        }
        try (InputStream is = context.getAssets().open(assetFileName);
             OutputStream os = new FileOutputStream(outputFile)) {
            // Copies in 4096-byte chunks. Each write uses the count actually read, so a short last
            // chunk is not padded; read returns -1 only at end of stream.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
            return outputFile.getAbsolutePath();
        } catch (IOException e) {
            // Callers get null rather than an exception on any read or write failure, and a partly
            // written file is removed so that a later call copies the asset again.
            outputFile.delete();
            return null;
        }
    }

    public static @NonNull List<String> readAssetLinesDefault(
            @NonNull Context c, @NonNull String assetName) throws IOException {
        // Decodes with the platform default charset, which can differ between devices.
        return readAssetLines(c, assetName, Charset.defaultCharset());
    }

    public static @NonNull List<String> readAssetLines(
            @NonNull Context c, @NonNull String assetName, Charset cs) throws IOException {
        SupportPreconditions.checkNotNull(c, "Context cannot be null.");
        SupportPreconditions.checkNotNull(assetName, "File path cannot be null.");
        try (InputStream is = c.getAssets().open(assetName)) {
            return readLines(is, cs);
        }
    }

    public static @NonNull List<String> readLines(@NonNull InputStream is) throws IOException {
        return readLines(is, Charset.defaultCharset());
    }

    /**
     * Empty and whitespace-only lines are dropped and kept lines stay untrimmed, e.g. the lines
     * 'cat', '   ' and 'dog ' yield ['cat', 'dog ']. Closing the reader also closes the given
     * stream, so callers cannot reuse it.
     */
    public static @NonNull List<String> readLines(@NonNull InputStream is, Charset cs)
            throws IOException {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, cs))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    public static @NonNull List<String> readAssetLinesWithCharset(
            @NonNull Context c, @NonNull String assetName, Charset cs) throws IOException {
        return readAssetLines(c, assetName, cs);
    }

    public static @NonNull List<String> readLinesWithCharset(@NonNull InputStream is, Charset cs)
            throws IOException {
        return readLines(is, cs);
    }

    /**
     * The descriptor covers the whole package file, so the start offset and declared length select
     * just this asset's slice. openFd works only for assets stored uncompressed. The mapping stays
     * valid after the try block closes the channel and streams.
     */
    public static @NonNull MappedByteBuffer mapAssetFile(
            @NonNull Context c, @NonNull String assetName) throws IOException {
        SupportPreconditions.checkNotNull(c, "Context should not be null.");
        SupportPreconditions.checkNotNull(assetName, "File path cannot be null.");
        try (AssetFileDescriptor fileDescriptor = c.getAssets().openFd(assetName);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    public static @NonNull byte[] readAssetBytes(
            @NonNull Context c, @NonNull String assetName) throws IOException {
        ByteBuffer assetBuffer = mapAssetFile(c, assetName);
        // remaining() equals the mapped declared length, so the whole asset is copied into a heap
        // array.
        byte[] bytes = new byte[assetBuffer.remaining()];
        assetBuffer.get(bytes);
        return bytes;
    }

}
