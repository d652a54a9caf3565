// Stand-in for the hosting platform: object serialization helpers.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class SerializationUtils {

    /** Java serialization, Base64-encoded. */
    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** JSON text of maps, collections, numbers, booleans and null; any other value as a JSON string. */
    public static String toJsonString(Object obj) {
        if (obj == null || obj instanceof Number || obj instanceof Boolean) {
            return String.valueOf(obj);
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).entrySet().stream()
                .map(e -> toJsonString(String.valueOf(e.getKey())) + ":" + toJsonString(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).stream().map(SerializationUtils::toJsonString).collect(Collectors.joining(",", "[", "]"));
        }
        // Any other object becomes its toString text in quotes, whereas the platform's JSON
        // serializer writes a bean's properties as a JSON object.
        return "\"" + String.valueOf(obj).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
