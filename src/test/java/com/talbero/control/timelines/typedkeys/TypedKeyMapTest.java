/*
 * Checks typed keys and the maps that store values under them. The checks cover type enforcement
 * on writing and on reading, the value view, and merging and removal. It then checks how keys are
 * looked up by their field's qualified name and how StringParsers turns text into primitives,
 * enums and classes. The class's own fields act as lookup targets: two static keys that resolve,
 * and an instance key and a plain static String that must not.
 */
package com.talbero.control.timelines.typedkeys;

import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Typed keys, the typed map that holds values under them, and the string parsers that read their values.
 */
public class TypedKeyMapTest {

    static final TypedKey<Integer> COUNT = TypedKey.integerKey("count");

    static final TypedKey<String> NAME = TypedKey.stringKey("name");

    /**
     * This is an instance field, so resolve must reject it even though its type is a key.
     */
    @SuppressWarnings("unused")
    private final TypedKey<String> _notStatic = TypedKey.stringKey("notStatic");

    /**
     * This is a static field whose value is not a key, so resolve must also reject it.
     */
    @SuppressWarnings("unused")
    static final String NOT_A_KEY = "x";

    @Test
    public void typedMapHoldsValuesByKeyAndChecksTheirType() {
        final TypedMap map = TypedMap.create();
        map.putValue(COUNT, 3);
        assertEquals(Integer.valueOf(3), map.getValue(COUNT));
        assertNull(map.getValue(NAME));
        // COUNT already holds 3, so the call returns false and leaves 3 in place.
        assertFalse(map.putValueIfAbsent(COUNT, 4));
        assertEquals(Integer.valueOf(3), map.getValue(COUNT));
        // A key with the same name but another type is another key.
        assertFalse(map.containsKey(TypedKey.longKey("count")));
        // A key with an index is still the same key.
        assertEquals(Integer.valueOf(3), map.getValue(COUNT.withIndex(2)));
        try {
            // The raw cast gets past the compiler, so only the map's runtime type check can reject
            // the String.
            map.putValue((TypedKey) COUNT, "three");
            fail("a String was stored under an Integer key");
        } catch (ClassCastException expected) {
            // the key's type is enforced
        }
        final TypedMap other = TypedMap.create();
        other.putValue(NAME, "rtg");
        // This copies NAME from other, which makes map hold COUNT and NAME.
        map.putAllValues(other);
        assertEquals("rtg", map.getValue(NAME));
        assertTrue(map.remove(NAME));
        assertFalse(map.remove(NAME));
        // After NAME is removed, only COUNT is left.
        assertEquals(1, map.size());
    }

    @Test
    public void valueViewRejectsEntriesTheKeyDoesNotAccept() {
        // A plain HashMap takes any value, so it can hold a String under the Integer key that
        // TypedMap.create wraps.
        final Map<TypedKey<?>, Object> raw = new HashMap<>();
        raw.put(COUNT, "wrong");
        final TypedMap map = TypedMap.create(raw);
        // The value view leaves out the wrong-typed entry rather than showing it, so the view is
        // empty.
        assertTrue(map.asValueMap().isEmpty());
        try {
            map.getValue(COUNT);
            fail("a wrong-typed value was returned");
        } catch (ClassCastException expected) {
            // checked on reading too
        }
        try {
            // Writing through the view checks the type as well, but it raises
            // IllegalArgumentException where putValue raised ClassCastException.
            map.asValueMap().put(NAME, 5);
            fail("the view stored a wrong-typed value");
        } catch (IllegalArgumentException expected) {
            // the view checks each entry
        }
    }

    @Test
    public void keysResolveFromStaticFieldsOnly() {
        // A key is named by its declaring class's binary name, a dot, and the field name.
        final String prefix = TypedKeyMapTest.class.getName() + ".";
        assertSame(COUNT, TypedKey.resolve(prefix + "COUNT"));
        // These fail because the field is not static, the field is not a key, the field does not
        // exist, there is no class part, and the class does not exist.
        for (String bad : new String[]{prefix + "_notStatic", prefix + "NOT_A_KEY", prefix + "MISSING", "COUNT",
                                       "no.such.Clazz.COUNT"}) {
            try {
                TypedKey.resolve(bad);
                fail("resolved " + bad);
            } catch (IllegalArgumentException expected) {
                // not a static key field
            }
        }
    }

    @Test
    public void stringsParseToTheRequestedTypes() {
        // A primitive target type gives its boxed value.
        assertEquals(Integer.valueOf(-3), StringParsers.parseString("-3", int.class));
        assertEquals(Character.valueOf('c'), StringParsers.parseString("c", char.class));
        assertEquals(RetentionPolicy.RUNTIME, StringParsers.parseString("RUNTIME", RetentionPolicy.class));
        // For a Class target, the text is read as a class name.
        assertEquals(Integer.class, StringParsers.parseString("java.lang.Integer", Class.class));
        // The bad cases are: two chars for a char, the wrong case of an enum constant, a
        // non-number, an unknown class, and a type with no parser.
        for (Object[] bad : new Object[][]{{"ab", Character.class}, {"runtime", RetentionPolicy.class},
                                           {"x", Integer.class}, {"no.Such", Class.class}, {"1", StringBuilder.class}}) {
            try {
                StringParsers.parseString((String) bad[0], (Class<?>) bad[1]);
                fail("parsed " + bad[0] + " as " + bad[1]);
            } catch (IllegalArgumentException expected) {
                // unparsable text or type
            }
        }
    }
}
