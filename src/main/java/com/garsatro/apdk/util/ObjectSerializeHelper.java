package com.garsatro.apdk.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns preference values (boxed primitives, strings, string sets) into bytes and back, with
 * Java serialization.
 */
public class ObjectSerializeHelper {

    private static final String TAG = "ObjectSerializeHelper";

    /**
     * Serialize a value.
     * @return the bytes, or null if the value cannot be serialized
     */
    public static byte[] serialize(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // close flushes the stream's buffered data into bytes; reading the array before it
            // could give incomplete output.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Cannot serialize value", e);
            }
            // A value that is not Serializable also ends here, since NotSerializableException is
            // an IOException.
            return null;
        }
    }

    /**
     * Read a value written by {@link #serialize(Object)}.
     * @return the value, or null if the bytes are null, not valid or not of the given type
     */
    public static <T> T deserialize(byte[] data, Class<T> type) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                // type.cast turns a value of another type into a ClassCastException, caught below,
                // so a caller never gets a wrongly typed value. A stored null comes back as null.
                return type.cast(in.readObject());
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Cannot deserialize value", e);
            }
            return null;
        }
    }
}
