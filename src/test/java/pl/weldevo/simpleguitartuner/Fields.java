package pl.weldevo.simpleguitartuner;

import java.lang.reflect.Field;

/** Reads a private field of the app's own objects, for what a view only draws and never hands out. */
final class Fields {
    private Fields() {
    }

    @SuppressWarnings("unchecked")
    static <T> T read(Object target, String name) {
        // getDeclaredField only sees fields declared by that exact class, so the loop walks up
        // through the superclasses.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // Declared further up.
            } catch (IllegalAccessException e) {
                // Turns an access failure into a test failure instead of a checked exception.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + target.getClass());
    }
}
