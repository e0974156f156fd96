package app.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import wp.platform.storage.RecordFile;

/**
 * Structured save/load stream writer.
 */
public final class SaveStream {
    /**
     * Created on the first getInstance call; all callers share one pending write and one pending
     * read.
     */
    private static SaveStream instance;
    /** Staging byte array output stream. */
    ByteArrayOutputStream bytesOut;
    /** Staging byte array input stream. */
    ByteArrayInputStream bytesIn;
    /** Structured data output stream. */
    DataOutputStream dataOut;
    /** Structured data input stream. */
    DataInputStream dataIn;
    /** Key of the pending write record. */
    String writeKey;
    /** Key of the pending read record. */
    String readKey;

    private SaveStream() {
        // no initialisation needed
    }

    /** Returns the shared save stream instance. */
    public static SaveStream getInstance() {
        if (instance == null) {
            instance = new SaveStream();
        }
        return instance;
    }

    /**
     * Can be called with no read open, because null streams are skipped.
     */
    public final void closeRead() {
        try {
            if (dataIn != null) dataIn.close();
            if (bytesIn != null) bytesIn.close();
            dataIn = null;
            bytesIn = null;
            readKey = "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every write method needs beginWrite first. Before it, dataOut is null, the exception is
     * swallowed and the value is dropped.
     */
    public final void writeBoolean(boolean value) {
        try {
            dataOut.writeBoolean(value);
        } catch (Exception ex) {
            // write failures are ignored
        }
    }

    public final void writeLong(long value) {
        try {
            dataOut.writeLong(value);
        } catch (Exception ex) {
            // write failures are ignored
        }
    }

    public final void writeInt(int value) {
        try {
            dataOut.writeInt(value);
        } catch (Exception ex) {
            // write failures are ignored
        }
    }

    /**
     * The layout is a 16-bit length followed by each element. Lengths above 32767 do not read
     * back: 40000 is stored as -25536, and readIntArray then returns null.
     */
    public final void writeIntArray(int[] data) {
        try {
            int length = data.length;
            dataOut.writeShort(length);
            for (int i = 0; i < length; i++) {
                dataOut.writeInt(data[i]);
            }
        } catch (Exception ex) {
            // write failures are ignored
        }
    }

    public final void writeShortArray(short[] data) {
        try {
            int length = data.length;
            dataOut.writeShort(length);
            for (int i = 0; i < length; i++) {
                dataOut.writeShort(data[i]);
            }
        } catch (Exception ex) {
            // write failures are ignored
        }
    }

    /**
     * Starts a new in-memory buffer, so anything staged since an earlier beginWrite without
     * endWrite is discarded.
     */
    public final void beginWrite(String key) {
        bytesOut = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(bytesOut);
        writeKey = key;
    }

    /** Flushes and closes the pending write record. Returns true on success. */
    public final boolean endWrite() {
        boolean success = false;
        try {
            // If the store fails to open, the staged bytes and writeKey are kept, so endWrite can
            // be called again.
            byte[] data = bytesOut.toByteArray();
            RecordFile store = RecordFile.open(writeKey);
            if (store != null) {
                // An empty store first gets a one-byte record, so setRecord is never called on a
                // store with no records.
                if (store.recordCount() <= 0) {
                    store.addRecord(new byte[1]);
                }
                store.setRecord(data, data.length);
                store.close();
                dataOut.close();
                bytesOut.close();
                dataOut = null;
                bytesOut = null;
                writeKey = "";
                success = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /** Opens a record for reading from the local record store. */
    public final void beginRead(String key) {
        try {
            RecordFile store = RecordFile.open(key);
            if (store != null && store.recordCount() > 0) {
                byte[] data = store.readRecord();
                store.close();
                bytesIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(bytesIn);
                readKey = key;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses modified UTF-8 with a 2-byte length prefix; a string encoding to more than 65535 bytes
     * throws and is dropped.
     */
    public final void writeUTF(String value) {
        try {
            dataOut.writeUTF(value);
        } catch (Exception ex) {
            // write failures are ignored
        }
    }

    /**
     * Values must be read in the same order and types as they were written. With no record open,
     * or past the end, this returns false.
     */
    public final boolean readBoolean() {
        boolean value = false;
        try {
            value = dataIn.readBoolean();
        } catch (Exception ex) {
            // read failure returns default value
        }
        return value;
    }

    public final int readInt() {
        int value = 0;
        try {
            value = dataIn.readInt();
        } catch (Exception ex) {
            // read failure returns default value
        }
        return value;
    }

    public final String readUTF() {
        String value = "";
        try {
            value = dataIn.readUTF();
        } catch (Exception ex) {
            // read failure returns default value
        }
        return value;
    }

    /**
     * A negative stored length throws at allocation, and null is returned. A truncated record
     * returns the array with its unread tail left at zero.
     */
    public final short[] readShortArray() {
        short[] data = null;
        try {
            short length = dataIn.readShort();
            data = new short[length];
            for (int i = 0; i < length; i++) {
                data[i] = dataIn.readShort();
            }
        } catch (Exception ex) {
            // read failure returns null or the partly filled array
        }
        return data;
    }

    public final int[] readIntArray() {
        int[] data = null;
        try {
            short length = dataIn.readShort();
            data = new int[length];
            for (int i = 0; i < length; i++) {
                data[i] = dataIn.readInt();
            }
        } catch (Exception ex) {
            // read failure returns null or the partly filled array
        }
        return data;
    }

    /** Returns true if a save record with the given key exists. */
    public static boolean fileExists(String key) {
        // True only when the store opens and holds at least one record; the whole record is read
        // just to test this.
        boolean exists = false;
        byte[] data = null;
        try {
            RecordFile store = RecordFile.open(key);
            if (store != null && store.recordCount() > 0) {
                data = store.readRecord();
                store.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (data != null) {
            exists = true;
        }
        return exists;
    }

    public final long readLong() {
        long value = 0L;
        try {
            value = dataIn.readLong();
        } catch (Exception ex) {
            // read failure returns default value
        }
        return value;
    }
}
