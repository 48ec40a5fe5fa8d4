// Stand-in for Realm 3.x (io.realm), written for this project: the real library needs native code that
// does not run on the JVM. Only the members the app calls are here; see RealmStore for how data is kept.
package io.realm;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** One table of a DynamicRealm. */
public class RealmObjectSchema {

    private final DynamicRealm realm;
    private final String className;

    RealmObjectSchema(DynamicRealm realm, String className) {
        this.realm = realm;
        this.className = className;
    }

    /**
     * Adds a field to every row that lacks it: a REQUIRED (or primitive) field gets 0, false, "" or
     * the epoch; a nullable one stays null.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        boolean required = fieldType.isPrimitive() || Arrays.asList(attributes).contains(FieldAttribute.REQUIRED);
        if (!required) return this;
        JsonPrimitive value;
        if (fieldType == String.class) {
            value = new JsonPrimitive("");
        } else if (fieldType == boolean.class || fieldType == Boolean.class) {
            value = new JsonPrimitive(false);
        } else if (fieldType == Date.class || fieldType.isPrimitive() || Number.class.isAssignableFrom(fieldType)) {
            value = new JsonPrimitive(0);
        } else {
            throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        }
        for (Object row : realm.peek().get(className).values()) {
            JsonObject json = (JsonObject) row;
            if (!json.has(fieldName)) json.add(fieldName, value);
        }
        return this;
    }

    public String getClassName() {
        return className;
    }

    /** The rows as JSON objects (field name to value), oldest first. */
    public List<JsonObject> getRows() {
        List<JsonObject> rows = new ArrayList<>();
        for (Object row : realm.peek().get(className).values()) rows.add((JsonObject) row);
        return rows;
    }
}
