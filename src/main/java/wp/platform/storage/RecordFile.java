package wp.platform.storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import wp.display.view.GameView;

/**
 * A named record store (J2ME RecordStore) that holds one record: the file of that name in the
 * app's private files folder, holding the record's bytes. The store has no record while the
 * file is absent.
 */
public final class RecordFile {
    private final File file;

    private RecordFile(File file) {
        this.file = file;
    }

    /** Opens the store name; it is made when its first record is added. */
    public static RecordFile open(String name) {
        GameView.ensureInitialized();
        return new RecordFile(new File(GameView.context.getFilesDir(), name));
    }

    public int recordCount() {
        return file.exists() ? 1 : 0;
    }

    /** Stores data as the store's record. */
    public void addRecord(byte[] data) throws IOException {
        setRecord(data, data.length);
    }

    /** Replaces the record by the first length bytes of data. */
    public void setRecord(byte[] data, int length) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data, 0, length);
        } finally {
            out.close();
        }
    }

    public byte[] readRecord() throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    /** Every change is written at once, so there is nothing left to release. */
    public void close() {
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
