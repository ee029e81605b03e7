/*
 * Turns strings into values of a requested class. A static table maps each class to a parsing
 * function, with primitive types listed next to their wrappers. getParseFunction looks up the
 * exact class in the table, falls back to Enum.valueOf for enum types, and otherwise throws
 * IllegalArgumentException. parseString looks up the function and applies it in one call.
 */
package com.talbero.control.timelines.typedkeys;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class StringParsers
{
  private StringParsers()
  {
  }

  @SuppressWarnings("unchecked")
  public static <T> Function<String, T> getParseFunction(Class<T> inClass)
  {
    // The lookup uses the exact Class object as the key, so a subtype of a listed class does not
    // match.
    Function<String, ?> f = PARSERS.get(inClass);

    if(f != null) {
      return (Function<String, T>) f;
    }

    if(Enum.class.isAssignableFrom(inClass)) {
      // The raw Class cast is needed because T is not bounded by Enum. An unknown constant name
      // makes Enum.valueOf throw IllegalArgumentException.
      return x -> (T) (Enum.valueOf((Class)inClass, x));
    }

    throw new IllegalArgumentException("cannot parse string for class " +
    inClass);
  }

  public static <T> T parseString(String inValue, Class<T> inValueClass)
  {
    return getParseFunction(inValueClass).apply(inValue);
  }

  private static Class parseClass(String inString)
  {
    try
    {
      return Class.forName(inString);
    }

    catch(ClassNotFoundException e)
    {
      // The checked exception is wrapped in an unchecked one so that this method can serve as a
      // Function.
      throw new IllegalArgumentException(e);
    }
  }

  private static Character parseCharacter(String inString)
  {
    // Both "" and strings of two or more characters are rejected.
    if(inString.length() != 1)
    {
      throw new IllegalArgumentException("expected exactly one character: " +
          inString);
    }

    return inString.charAt(0);
  }

  private static URL parseURL(String inString)
  {
    try
    {
      return new URL(inString);
    }

    catch(MalformedURLException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * The field comes before the static block, and static initializers run in textual order, so the
   * map already exists when addParser fills it.
   */
  private final static Map<Class<?>, Function<String, ?>> PARSERS =
      new HashMap<>(32);

  static
  {
    addParser(String.class, Function.identity());
    addParser(Integer.class, Integer::parseInt);
    // The primitive entries return boxed values, so for int.class the T result is an Integer.
    addParser(int.class, Integer::parseInt);
    addParser(Boolean.class, Boolean::parseBoolean);
    addParser(boolean.class, Boolean::parseBoolean);
    addParser(Double.class, Double::valueOf);
    addParser(double.class, Double::valueOf);
    addParser(Long.class, Long::parseLong);
    addParser(long.class, Long::parseLong);
    addParser(Float.class, Float::valueOf);
    addParser(float.class, Float::valueOf);
    addParser(Short.class, Short::parseShort);
    addParser(short.class, Short::parseShort);
    addParser(Byte.class, Byte::parseByte);
    addParser(byte.class, Byte::parseByte);

    addParser(Class.class, StringParsers::parseClass);
    addParser(Character.class, StringParsers::parseCharacter);
    addParser(char.class, StringParsers::parseCharacter);

    addParser(File.class, File::new);
    addParser(Path.class, (x) -> Paths.get(x));
    addParser(URL.class, StringParsers::parseURL);
    // URI.create reports bad syntax as IllegalArgumentException, the same exception type the other
    // wrapped parsers throw.
    addParser(URI.class, URI::create);
  }

  private static <T> void addParser(Class<T> inClass,
      Function<String, T> inParseFunction)
  {
    PARSERS.put(inClass, inParseFunction);
  }
}
