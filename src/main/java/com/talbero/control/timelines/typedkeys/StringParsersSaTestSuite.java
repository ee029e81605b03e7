/*
 * Checks each kind of conversion in StringParsers.parseString: boxed and primitive numbers,
 * booleans and chars, String, URL, File, URI, Class by name, enums, and Path. Each test builds the
 * expected value directly with the JDK and compares it with the parsed result.
 */
package com.talbero.control.timelines.typedkeys;

import java.io.File;
import java.lang.management.MemoryType;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Test;

public class StringParsersSaTestSuite
{
  @Test
  public void testPrimitiveClasses()
  {
    Assert.assertEquals(Integer.valueOf(3), StringParsers.parseString("3", Integer.class));
    // Integer.TYPE is int.class, so this goes through the primitive table entry but still yields a
    // boxed Integer to compare.
    Assert.assertEquals(Integer.valueOf(3), StringParsers.parseString("3", Integer.TYPE));
    Assert.assertEquals(Character.valueOf('c'),
        StringParsers.parseString("c", Character.class));
    Assert.assertEquals(Character.valueOf('c'),
        StringParsers.parseString("c", Character.TYPE));
    Assert.assertEquals(Long.valueOf(-288L), StringParsers.parseString("-288", Long.class));
    Assert.assertEquals(Long.valueOf(-299L), StringParsers.parseString("-299", Long.TYPE));
    Assert.assertEquals(Byte.valueOf((byte)123), StringParsers.parseString("123", Byte.class));
    Assert.assertEquals(Byte.valueOf((byte)123), StringParsers.parseString("123", Byte.TYPE));
    Assert.assertEquals(Boolean.FALSE, StringParsers.parseString("false", Boolean.class));
    Assert.assertEquals(Boolean.TRUE, StringParsers.parseString("true", Boolean.TYPE));
    Assert.assertEquals(Short.valueOf((short)88), StringParsers.parseString("88", Short.class));
    Assert.assertEquals(Short.valueOf((short)88), StringParsers.parseString("88", Short.TYPE));
    // Exact float equality holds because the literal 4389.43f and Float.valueOf("4389.43") round
    // to the same nearest float.
    Assert.assertEquals(Float.valueOf(4389.43f), StringParsers.parseString("4389.43", Float.class));
    Assert.assertEquals(Float.valueOf(4389.43f), StringParsers.parseString("4389.43", Float.TYPE));
    // "3449e29" is 3449 × 10^29, which equals 3.449 × 10^32, showing that exponent notation is
    // accepted.
    Assert.assertEquals(Double.valueOf(3.449e32), StringParsers.parseString("3449e29", Double.class));
    Assert.assertEquals(Double.valueOf(3.449e32), StringParsers.parseString("3449e29", Double.TYPE));
  }

  @Test
  public void testString()
  {
    String s = "http://www.google.com";
    // assertSame holds because the String entry is the identity function, which returns the same
    // instance.
    Assert.assertSame(s, StringParsers.parseString(s, String.class));
  }

  @Test
  public void testURL() throws Exception
  {
    String s = "http://www.google.com";
    URL url = new URL(s);
    Assert.assertEquals(url, StringParsers.parseString(s, URL.class));
  }

  @Test
  public void testFile()
  {
    String s = "acmefile";
    File file = new File(s);
    Assert.assertEquals(file, StringParsers.parseString(s, File.class));
  }

  @Test
  public void testURI() throws Exception
  {
    String s = "http://www.google.com";
    URI uri = new URL(s).toURI();
    // The expected URI comes from URL.toURI, and its string form is parsed back and compared.
    Assert.assertEquals(uri, StringParsers.parseString(uri.toString(), URI.class));
  }

  @Test
  public void testClass()
  {
    String s = "java.lang.Integer";
    Assert.assertEquals(java.lang.Integer.class, StringParsers.parseString(s, Class.class));
  }

  @Test
  public void testEnum()
  {
    MemoryType e = MemoryType.HEAP;
    // MemoryType has no table entry, so this exercises the Enum.valueOf fallback, which matches
    // the exact constant name from name().
    Assert.assertEquals(e, StringParsers.parseString(e.name(), MemoryType.class));
  }

  @Test
  public void testPath()
  {
    String s = "com/acme/something";
    Path p = Paths.get(s);
    Assert.assertEquals(p, StringParsers.parseString(s, Path.class));
  }
}
