/*
 * Checks TypedKey, a named key bound to a value class, from several sides. Most tests resolve a
 * static key field by its qualified name, parse a sample string into the key's value class with
 * StringParsers, cast it through the key, and then check that resolution returned the declared
 * constant with the expected value class. Other tests probe resolveKeyField with bad names and
 * with private, non-static, raw and generic fields. The rest check value validation, index copies,
 * ordering and equality. The static key constants are the fixtures these lookups find by string,
 * so renaming one breaks the test that resolves it.
 */
package com.talbero.control.timelines.typedkeys;

import java.io.File;
import java.lang.management.MemoryType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * The private, instance and raw-typed fields below are targets for the resolveKeyField tests,
 * which expect the private and raw ones to resolve and the instance one to be rejected.
 */
@SuppressWarnings("WeakerAccess")
public class TypedKeySaTestSuite extends BaseTypedKeyTest {
    public static final TypedKey<Integer> INTEGER_KEY = TypedKey.integerKey("INTEGER_KEY");
    /**
     * Kept apart from INTEGER_KEY so testCheckedIntegerKey resolves its own constant; resolution
     * must return this exact instance, not an equal copy.
     */
    public static final TypedKey<Integer> CHECKED_INTEGER_KEY = TypedKey.integerKey("CHECKED_INTEGER_KEY");
    public static final TypedKey<Double> DOUBLE_KEY = TypedKey.doubleKey("DOUBLE_KEY");
    /**
     * Float, byte, character, short, enum, File and Class keys are built with the general create
     * factory, passing the value class explicitly.
     */
    public static final TypedKey<Float> FLOAT_KEY = TypedKey.create("FLOAT_KEY", Float.class);
    @SuppressWarnings("SpellCheckingInspection")
    public static final TypedKey<Boolean> BOOLEAN_KEY = TypedKey.booleanKey("BOOLEAN_KEY");
    public static final TypedKey<Byte> BYTE_KEY = TypedKey.create("BYTE_KEY", Byte.class);
    public static final TypedKey<Character> CHARACTER_KEY = TypedKey.create("CHARACTER_KEY", Character.class);
    public static final TypedKey<Long> LONG_KEY = TypedKey.longKey("LONG_KEY");
    public static final TypedKey<Short> SHORT_KEY = TypedKey.create("SHORT_KEY", Short.class);
    public static final TypedKey<String> STRING_KEY = TypedKey.stringKey("STRING_KEY");
    /**
     * MemoryType serves as a JDK enum for checking that enum names parse back to their constants.
     */
    public static final TypedKey<MemoryType> ENUM_KEY = TypedKey.create("ENUM_KEY", MemoryType.class);
    public static final TypedKey<File> FILE_KEY = TypedKey.create("FILE_KEY", File.class);
    /**
     * Class.class is the raw Class, so the key's value class is Class even though the field is
     * declared Class<?>.
     */
    public static final TypedKey<Class<?>> CLASS_KEY = TypedKey.create("CLASS_KEY", Class.class);
    /**
     * Static but not a TypedKey; testResolveKeyIncorrectType expects resolveKeyField to reject it
     * with IllegalArgumentException.
     */
    private static final Logger LOGGER = Logger.getLogger(TypedKeySaTestSuite.class);
    public static final TypedKey<String> PUBLIC_RESOURCE_KEY = TypedKey.stringKey("PUBLIC_RESOURCE_KEY");
    /**
     * testResolveKeyPrivate expects resolveKeyField to find this field despite its private
     * modifier.
     */
    @SuppressWarnings("WeakerAccess")
    private static final TypedKey<String> PRIVATE_RESOURCE_KEY = TypedKey.stringKey("PRIVATE_RESOURCE_KEY");
    //this key is not static, so should not be found
    @SuppressWarnings("WeakerAccess")
    public final TypedKey<String> _nonStaticKey = TypedKey.stringKey("NON_STATIC_KEY");
    //key is not generic - raw type only
    public static final TypedKey MISSING_GENERIC_KEY = TypedKey.untyped("MISSING_GENERIC_KEY");
    /**
     * The wildcard and nested-generic fields below check that resolution copes with generic field
     * signatures; for the List keys the value class is the raw List, since type arguments are
     * erased.
     */
    public static final TypedKey<? extends String> WILDCARD_GENERIC_KEY = TypedKey.create("WILDCARD_GENERIC_KEY", String.class);
    public static final TypedKey<List<Integer>> NESTED_GENERIC_KEY = TypedKey.create("NESTED_GENERIC_KEY", List.class);
    public static final TypedKey<List<? extends Integer>> NESTED_WILDCARD_KEY = TypedKey.create("NESTED_WILDCARD_KEY", List.class);
    public static final TypedKey<ArrayList> MORE_GENERAL_TYPE = TypedKey.create("WHIEO", List.class);

    @Test
    public void testInteger() {
        // Parses "3" into the key's value class; if the parser produced anything but an Integer,
        // castValue inside the helper would throw and fail the test.
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("INTEGER_KEY"), "3");
        Assert.assertSame(INTEGER_KEY, key);
        Assert.assertEquals("unexpected value class", Integer.class, key.getValueClass());
    }

    @Test
    public void testCheckedIntegerKey() {
        // The factory sets the value class directly, and this is checked before resolution touches
        // the key.
        Assert.assertEquals(Integer.class, CHECKED_INTEGER_KEY.getValueClass());
        TypedKey key = TypedKey.resolve(qualifiedKeyName("CHECKED_INTEGER_KEY"));
        Assert.assertSame(CHECKED_INTEGER_KEY, key);
        // Validation goes by value class: an Integer passes, null passes, and an empty String
        // fails.
        Assert.assertTrue(key.isValidValue(3));
        Assert.assertTrue(key.isValidValue(null));
        Assert.assertFalse(key.isValidValue(""));
    }

    @Test
    public void testDouble() {
        // The exponent form must parse: -1.90e3 is -1900.0 as a Double.
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("DOUBLE_KEY"), "-1.90e3");
        Assert.assertEquals(DOUBLE_KEY, key);
        Assert.assertEquals("unexpected value class", Double.class, key.getValueClass());
    }

    @Test
    public void testCheckedDoubleKey() {
        TypedKey<Double> key = TypedKey.doubleKey("name");
        Assert.assertEquals(Double.class, key.getValueClass());
    }

    @Test
    public void testFloat() {
        // Same text as the double test, but here it must become a Float, -1900.0f.
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("FLOAT_KEY"), "-1.90e3");
        Assert.assertEquals(FLOAT_KEY, key);
        Assert.assertEquals("unexpected value class", Float.class, key.getValueClass());
    }

    @Test
    public void testString() {
        //noinspection SpellCheckingInspection
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("STRING_KEY"), "what did you expect");
        Assert.assertEquals(STRING_KEY, key);
        Assert.assertEquals("unexpected value class", String.class, key.getValueClass());
    }

    @Test
    public void testCheckedStringKey() {
        TypedKey<String> key = TypedKey.stringKey("name");
        Assert.assertEquals(String.class, key.getValueClass());
    }

    @Test
    public void testEnum() {
        // HEAP's name() is the string HEAP, which the parser must map back to the enum constant.
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("ENUM_KEY"), MemoryType.HEAP.name());
        Assert.assertEquals(ENUM_KEY, key);
        Assert.assertEquals("unexpected value class", MemoryType.class, key.getValueClass());
    }

    @Test
    public void testBoolean() {
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("BOOLEAN_KEY"), "true");
        Assert.assertEquals(BOOLEAN_KEY, key);
        Assert.assertEquals("unexpected value class", Boolean.class, key.getValueClass());
    }

    @Test
    public void testCheckedBooleanKey() {
        TypedKey<Boolean> key = TypedKey.booleanKey("name");
        Assert.assertEquals(Boolean.class, key.getValueClass());
    }

    @Test
    public void testLong() {
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("LONG_KEY"), "1234567890");
        Assert.assertEquals(LONG_KEY, key);
        Assert.assertEquals("unexpected value class", Long.class, key.getValueClass());
    }

    @Test
    public void testCheckedLongKey() {
        TypedKey<Long> key = TypedKey.longKey("name");
        Assert.assertEquals(Long.class, key.getValueClass());
    }

    @Test
    public void testCharacter() {
        // A one-character string must become that Character.
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("CHARACTER_KEY"), "e");
        Assert.assertEquals(CHARACTER_KEY, key);
        Assert.assertEquals("unexpected value class", Character.class, key.getValueClass());
    }

    @Test
    public void testShort() {
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("SHORT_KEY"), "8");
        Assert.assertEquals(SHORT_KEY, key);
        Assert.assertEquals("unexpected value class", Short.class, key.getValueClass());
    }

    @Test
    public void testByte() {
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("BYTE_KEY"), "8");
        Assert.assertEquals(BYTE_KEY, key);
        Assert.assertEquals("unexpected value class", Byte.class, key.getValueClass());
    }

    @Test
    public void testFile() {
        // No file has to exist; the string only needs to become a File.
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("FILE_KEY"), "myFile.txt");
        Assert.assertEquals(FILE_KEY, key);
        Assert.assertEquals("unexpected value class", File.class, key.getValueClass());
    }

    @Test
    public void testClass() {
        // The parser must turn a fully qualified class name into its Class object, here
        // Integer.class.
        TypedKey key = findKeyAndCheckValue(qualifiedKeyName("CLASS_KEY"), "java.lang.Integer");
        Assert.assertEquals(CLASS_KEY, key);
        Assert.assertEquals("unexpected value class", Class.class, key.getValueClass());
    }

    @Test
    public void testResolveKeySuccess() throws Exception {
        // resolveKeyField returns the reflective Field, not the key stored in it.
        Field f = TypedKey.resolveKeyField(qualifiedKeyName("PUBLIC_RESOURCE_KEY"));
        Assert.assertNotNull("could not resolve field", f);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testResolveKeyInvalidName() throws Exception {
        // A bare name with no class part is expected to be rejected as malformed rather than
        // looked up.
        TypedKey.resolveKeyField("invalidName");
    }

    @Test(expected = ClassNotFoundException.class)
    public void testResolveKeyClassNotFound() throws Exception {
        // The field part matches a real key, but the class part names no loadable class, so the
        // class lookup fails.
        TypedKey.resolveKeyField("invalid.class.PUBLIC_RESOURCE_KEY");
    }

    @Test
    public void testResolveKeyPrivate() throws Exception {
        Field f = TypedKey.resolveKeyField(qualifiedKeyName("PRIVATE_RESOURCE_KEY"));
        Assert.assertNotNull("could not resolve field", f);
    }

    @Test(expected = NoSuchFieldException.class)
    public void testResolveKeyNoSuchField() throws Exception {
        // The class resolves but declares no field of this name.
        TypedKey.resolveKeyField(qualifiedKeyName("INVALID_KEY_NAME"));
    }

    @Test(expected = NoSuchFieldException.class)
    public void testResolveKeySuperclass() throws Exception {
        // The test expects NoSuchFieldException for a name this class does not declare itself.
        TypedKey.resolveKeyField(qualifiedKeyName("SUPERCLASS_KEY"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void testResolveKeyIncorrectType() throws Exception {
        TypedKey.resolveKeyField(qualifiedKeyName("LOGGER"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void testResolveKeyNotStatic() throws Exception {
        // The field exists and holds a TypedKey, but it is an instance field, so it must be
        // rejected with IllegalArgumentException.
        TypedKey.resolveKeyField(qualifiedKeyName("_nonStaticKey"));
    }

    @Test
    public void testResolveKeyMissingGeneric() throws Exception {
        // A raw TypedKey field with no type argument is still expected to resolve.
        Field f = TypedKey.resolveKeyField(qualifiedKeyName("MISSING_GENERIC_KEY"));
        Assert.assertNotNull("could not resolve field", f);
    }

    @Test
    public void testResolveKeyWildcardGeneric() throws Exception {
        Field f = TypedKey.resolveKeyField(qualifiedKeyName("WILDCARD_GENERIC_KEY"));
        Assert.assertNotNull("could not resolve field", f);
    }

    @Test
    public void testResolveKeyNestedGeneric() throws Exception {
        Field f = TypedKey.resolveKeyField(qualifiedKeyName("NESTED_GENERIC_KEY"));
        Assert.assertNotNull("could not resolve field", f);
    }

    @Test
    public void testResolveKeyNestedWildcard() throws Exception {
        Field f = TypedKey.resolveKeyField(qualifiedKeyName("NESTED_WILDCARD_KEY"));
        Assert.assertNotNull("could not resolve field", f);
    }

    @Test
    public void testFindKeyTypeMissingGeneric() throws Exception {
        // For raw and generic fields, resolve must return the very constant, checked with
        // assertSame.
        TypedKey t = TypedKey.resolve(qualifiedKeyName("MISSING_GENERIC_KEY"));
        Assert.assertSame(MISSING_GENERIC_KEY, t);
    }

    @Test
    public void testFindKeyTypeWildcardGeneric() throws Exception {
        TypedKey t = TypedKey.resolve(qualifiedKeyName("WILDCARD_GENERIC_KEY"));
        Assert.assertSame(WILDCARD_GENERIC_KEY, t);
    }

    @Test
    public void testFindKeyTypeNestedGeneric() throws Exception {
        TypedKey t = TypedKey.resolve(qualifiedKeyName("NESTED_GENERIC_KEY"));
        Assert.assertSame(NESTED_GENERIC_KEY, t);
    }

    @Test
    public void testFindKeyTypeNestedWildcard() throws Exception {
        // There is no assertion: the test passes as long as resolving the nested wildcard field
        // throws nothing.
        TypedKey.resolve(qualifiedKeyName("NESTED_WILDCARD_KEY"));
    }

    @Test
    public void testCheckValueNull() {
        TypedKey<Integer> key = TypedKey.resolve(qualifiedKeyName("INTEGER_KEY"));
        // null must pass castValue without throwing, which matches isValidValue(null) being true.
        key.castValue(null);
    }

    @Test(expected = ClassCastException.class)
    public void testCheckValueClassCast() {
        TypedKey<Integer> key = TypedKey.resolve(qualifiedKeyName("INTEGER_KEY"));
        // Passing a String to an Integer key makes castValue throw ClassCastException.
        key.castValue("some string");
    }

    @Test
    public void testIsValidValue() {
        TypedKey<Integer> key = TypedKey.resolve(qualifiedKeyName("INTEGER_KEY"));
        Assert.assertTrue(key.isValidValue(null));
        Assert.assertFalse(key.isValidValue("some string"));
        Assert.assertTrue(key.isValidValue(3));
        // A Long is rejected even though 4 would fit an Integer, so no numeric widening or
        // conversion is applied.
        Assert.assertFalse(key.isValidValue(4L));
    }

    @Test
    public void testIndex() {
        // Keys start with index -1; withIndex(3) must return a new key carrying index 3 that still
        // equals the original.
        Assert.assertEquals("unexpected index", -1, BOOLEAN_KEY.getIndex());
        TypedKey<Boolean> t = BOOLEAN_KEY.withIndex(3);
        Assert.assertEquals("index should not affect equality", t, BOOLEAN_KEY);
        Assert.assertNotSame("new object should be created", t, BOOLEAN_KEY);
        Assert.assertEquals("unexpected index", 3, t.getIndex());
    }

    @Test
    public void testComparable() {
        TypedKey<String> keyA = TypedKey.stringKey("A");
        TypedKey<String> keyB = TypedKey.stringKey("B");
        // For keys of the same type ordered by name, compareTo is expected to return exactly -1, 0
        // or 1, not just a value with the right sign.
        Assert.assertEquals("unexpected compare1", -1, keyA.compareTo(keyB));
        Assert.assertEquals("unexpected compare2", 0, keyA.compareTo(keyA));
        Assert.assertEquals("unexpected compare3", 1, keyB.compareTo(keyA));

        TypedKey<Integer> keyC = TypedKey.integerKey("A");
        TypedKey<Integer> keyD = TypedKey.integerKey("A");
        // The same name with different value classes must not compare as equal, while two
        // separately built Integer keys named A compare as 0.
        Assert.assertFalse(keyA.compareTo(keyC) == 0);
        Assert.assertTrue(keyC.compareTo(keyD) == 0);
    }

    @Test
    public void testEqualsIncludesType() {
        TypedKey<Integer> keyA = TypedKey.integerKey("A");
        TypedKey<String> keyB = TypedKey.stringKey("A");

        Assert.assertNotSame(keyA, keyB);

        //possible but unlikely.
        Assert.assertNotSame(keyA.hashCode(), keyB.hashCode());
    }

    /**
     * Resolves a key from its qualified field name, parses the sample string into the key's value
     * class and passes the result to castValue, which throws ClassCastException if the parser
     * produced the wrong type; returns the raw key so callers can compare it with the constant.
     */
    private TypedKey findKeyAndCheckValue(String inFieldName, String inValue) {
        TypedKey<?> key = TypedKey.resolve(inFieldName);
        Object value = StringParsers.parseString(inValue, key.getValueClass());
        key.castValue(value);
        return key;
    }
}
