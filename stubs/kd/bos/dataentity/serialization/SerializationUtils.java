// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDException;

/** JSON through jackson-databind; dates as "yyyy-MM-dd". */
public final class SerializationUtils {
    private static final ObjectMapper JSON = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd"))
            .setTimeZone(TimeZone.getDefault());

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        try {
            return JSON.readValue(json, cls);
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        try {
            return JSON.readValue(json, JSON.getTypeFactory().constructCollectionType(List.class, cls));
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }

    public static String toJsonString(Object obj) {
        try {
            return JSON.writeValueAsString(obj);
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }
}
