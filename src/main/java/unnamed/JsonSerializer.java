/*
 * Wraps one Gson instance: fromJson and fromReader parse a reader the same way, toJson and
 * serialize write the same way, and deserialize parses a string into a class.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.Reader;
import java.lang.reflect.Type;

/**
 * JSON reads and writes, handed on to Gson.
 */
public class JsonSerializer {
    /**
     * Gson instances are thread-safe, so this one can serve every call.
     */
    private final Gson gson = new Gson();

    public <T> T fromJson(Reader reader, Type type) {
        return gson.fromJson(reader, type);
    }

    public <T> T fromReader(Reader reader, Type type) {
        return gson.fromJson(reader, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public String serialize(Object object) {
        return gson.toJson(object);
    }

    public <T> T deserialize(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
