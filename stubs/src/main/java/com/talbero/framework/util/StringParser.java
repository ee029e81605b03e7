package com.talbero.framework.util;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;

/** Stand-in for the host platform's parsing of text into values of a class: only what this module calls. */
public final class StringParser {
    private StringParser() {
    }

    /** @return the text parsed as a value of the class (text, numbers, booleans, characters, enums, classes, files, paths, URIs) */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T parseString(final String inValue, final Class<T> inValueClass) {
        if (inValue == null) {
            return null;
        }
        Object result;
        if (inValueClass == String.class || inValueClass == Object.class) {
            result = inValue;
        } else if (inValueClass == Integer.class || inValueClass == int.class) {
            result = Integer.valueOf(inValue.trim());
        } else if (inValueClass == Long.class || inValueClass == long.class) {
            result = Long.valueOf(inValue.trim());
        } else if (inValueClass == Double.class || inValueClass == double.class) {
            result = Double.valueOf(inValue.trim());
        } else if (inValueClass == Float.class || inValueClass == float.class) {
            result = Float.valueOf(inValue.trim());
        } else if (inValueClass == Short.class || inValueClass == short.class) {
            result = Short.valueOf(inValue.trim());
        } else if (inValueClass == Byte.class || inValueClass == byte.class) {
            result = Byte.valueOf(inValue.trim());
        } else if (inValueClass == Boolean.class || inValueClass == boolean.class) {
            result = Boolean.valueOf(inValue.trim());
        } else if (inValueClass == Character.class || inValueClass == char.class) {
            if (inValue.length() != 1) {
                throw new IllegalArgumentException("expected exactly one character: " + inValue);
            }
            result = inValue.charAt(0);
        } else if (inValueClass.isEnum()) {
            result = Enum.valueOf((Class) inValueClass, inValue.trim());
        } else if (inValueClass == Class.class) {
            try {
                result = Class.forName(inValue.trim());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        } else if (inValueClass == File.class) {
            result = new File(inValue);
        } else if (inValueClass == java.nio.file.Path.class) {
            result = Paths.get(inValue);
        } else if (inValueClass == URI.class) {
            result = URI.create(inValue.trim());
        } else {
            throw new IllegalArgumentException("cannot parse string for class " + inValueClass);
        }
        return (T) result;
    }
}
