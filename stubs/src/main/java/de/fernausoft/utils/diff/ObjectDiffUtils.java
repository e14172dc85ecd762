package de.fernausoft.utils.diff;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

import org.slf4j.Logger;

/** Stand-in for the maker's diff helper: logs each field whose value differs between two objects. */
public final class ObjectDiffUtils {

    private ObjectDiffUtils() {}

    public static void logChanges(Logger logger, String prefix, Object oldObject, Object newObject) {
        Class<?> type = newObject != null ? newObject.getClass() : oldObject.getClass();
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object oldValue = oldObject == null ? null : field.get(oldObject);
                Object newValue = newObject == null ? null : field.get(newObject);
                if (!Objects.equals(oldValue, newValue)) {
                    logger.info("{}{}: {} -> {}", prefix == null ? "" : prefix + " ", field.getName(), oldValue, newValue);
                }
            } catch (IllegalAccessException e) {
                logger.warn("Feld {} nicht lesbar", field.getName(), e);
            }
        }
    }
}
