/*
 * Converts objects to JSON text and back through one static Gson instance built once when the
 * class loads, so every caller gets the same configuration, including the Void instance creator.
 * The three toObject overloads differ only in their input (a String or a Reader) and in how the
 * target is described (a Class, or a reflective Type for generic targets). Each one turns Gson's
 * unchecked JsonParseException into a checked IOException, so callers handle a single exception
 * type.
 */
package jp.co.cyberagent.base.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;
import com.google.gson.internal.UnsafeAllocator;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

/**
 * JSON through one shared Gson: nulls are left out, and any parse error comes out as IOException.
 */
public final class JsonUtil {

    /**
     * Shared by every static method below; the registered creator is consulted whenever Gson has
     * to build a Void during parsing.
     */
    private static final Gson GSON = new GsonBuilder()
            // Void's only constructor is private; this makes the non-null Void that Async.VOID needs.
            .registerTypeAdapter(Void.class, new InstanceCreator<Void>() {
                @Override
                public Void createInstance(Type type) {
                    try {
                        return UnsafeAllocator.INSTANCE.newInstance(Void.class);
                    } catch (Exception e) {
                        // A failed allocation becomes a JsonParseException, which the toObject
                        // methods then rethrow as IOException.
                        throw new JsonParseException(e);
                    }
                }
            })
            .create();

    private JsonUtil() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * A null json string gives null back from Gson rather than an exception.
     */
    public static <T> T toObject(String json, Class<T> clazz) throws IOException {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }

    /**
     * Use this overload for generic targets such as a list of a given element type, which a Class
     * cannot express.
     */
    public static <T> T toObject(String json, Type type) throws IOException {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }

    /**
     * The reader is only read, never closed here, so closing it stays with the caller.
     */
    public static <T> T toObject(Reader reader, Class<T> clazz) throws IOException {
        try {
            return GSON.fromJson(reader, clazz);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }
}
