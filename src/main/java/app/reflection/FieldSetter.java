package app.reflection;

import java.lang.reflect.Field;

/**
 * Sets an object's fields by name from values read from JSON: text (numbers are read as text),
 * booleans and lists.
 */
public class FieldSetter {
    private Object target;

    public FieldSetter(Object target) {
        this.target = target;
    }

    public void setField(String name, Object value) throws FieldSetException {
        try {
            Field field = findField(target.getClass(), name);
            field.setAccessible(true);
            field.set(target, convert(field.getType(), value));
        } catch (Exception e) {
            throw new FieldSetException("Cannot set " + name + " of " + target.getClass().getName(), e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // Looks in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object convert(Class<?> type, Object value) {
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        return text;
    }
}
