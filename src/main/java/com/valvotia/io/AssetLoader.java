package com.valvotia.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import wp.display.view.GameView;

/**
 * Opens files of the APK's assets folder. The whole file is read at once, so the stream answers
 * available() with the full length and one read(byte[]) fills a buffer that fits it. The stream
 * opened last is the current one until release().
 */
public final class AssetLoader {
    private static DataInputStream current;

    private AssetLoader() {
    }

    public static DataInputStream openStream(String path) throws IOException {
        release();
        GameView.ensureInitialized();
        InputStream in = GameView.context.getAssets().open(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        current = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        return current;
    }

    /** Closes the current stream; harmless when the caller closed it too or none is open. */
    public static void release() {
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                // closing an in-memory stream does not fail
            }
            current = null;
        }
    }
}
