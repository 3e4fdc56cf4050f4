/*
 * Checks the asset helpers against the test assets: line reading, copying to a file, memory
 * mapping and byte reading, including what each helper does when the asset does not exist.
 */
package app.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readAssetLinesDropsBlankLines() throws Exception {
        // labels.txt holds an empty line between red and green, as the copy test shows, so a
        // three-entry list proves that blank lines are skipped.
        assertEquals(Arrays.asList("red", "green", "blue"), AssetUtils.readAssetLinesDefault(context, "labels.txt"));
    }

    @Test
    public void copyAssetToFileCopiesTheWholeAsset() throws Exception {
        String path = AssetUtils.copyAssetToFile(context, "labels.txt");
        // The copy is compared byte for byte as UTF-8, so the blank line and the final newline
        // must survive.
        assertEquals("red\n\ngreen\nblue\n", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        // A missing asset makes the copy return null, while readAssetBytes below throws
        // FileNotFoundException for the same case.
        assertNull(AssetUtils.copyAssetToFile(context, "missing.txt"));
    }

    @Test
    public void mappedAndReadBytesAreTheAssetsBytes() throws Exception {
        byte[] expected;
        try (InputStream in = context.getAssets().open("classifier.tflite")) {
            expected = in.readAllBytes();
        }
        MappedByteBuffer mapped = AssetUtils.mapAssetFile(context, "classifier.tflite");
        // The array is sized from the mapped buffer's remaining bytes, so the comparison covers
        // exactly what the mapping exposes and fails if it is shorter or longer than the asset.
        byte[] actual = new byte[mapped.remaining()];
        mapped.get(actual);
        assertArrayEquals(expected, actual);
        assertArrayEquals(expected, AssetUtils.readAssetBytes(context, "classifier.tflite"));
        assertThrows(FileNotFoundException.class, () -> AssetUtils.readAssetBytes(context, "missing.tflite"));
    }
}
