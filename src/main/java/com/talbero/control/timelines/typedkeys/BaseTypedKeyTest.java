package com.talbero.control.timelines.typedkeys;

/**
 * Base class for key tests, with a shared key and a helper for building qualified key names.
 */
public class BaseTypedKeyTest {

  public static final TypedKey<String> SUPERCLASS_KEY = TypedKey.stringKey("SUPERCLASS_KEY");

  protected String qualifiedKeyName( String inName ) {
    // Uses the runtime class, so in a subclass FooTest of this package the name "X" becomes
    // "com.talbero.control.timelines.typedkeys.FooTest.X".
    return getClass().getName() + "." + inName;
  }
}
