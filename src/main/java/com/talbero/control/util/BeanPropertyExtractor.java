/*
 * Turns arbitrary beans into readable text and reads or substitutes their properties. toString
 * first tries the recursive DumpToString dump; if that throws an IOException or overflows the
 * stack, it falls back to "bean(...)" built from the bean's own toString. getBeanProperty reads a
 * property through Commons BeanUtils, logs any lookup or access failure, and returns null for it.
 * resolveBeanPropertyReferences wraps getBeanProperty in a PropertyGettable so a
 * PropertyReferenceResolver can replace bracketed names, by default %{name}, with string values.
 */
package com.talbero.control.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BeanPropertyExtractor {

  public static String toString(@NotNull Object inBean) {
    try {
      return DumpToString.dump(inBean);

    } catch (IOException | StackOverflowError ioException) {
      // An IllegalAccessException raised while reading a field reaches this handler too, because
      // dump wraps it in an IOException.
      final String complaint = ExceptionUtils.getCaughtThrowableMessage(ioException, String.format("unable to pretty print bean(%s)", inBean));
      LOGGER.error(complaint, ioException);

      //fall thru to simpler string representation
      //noinspection HardCodedStringLiteral
      return String.format("bean(%s)", inBean);
    }
  }

  @Nullable
  public static Object getBeanProperty(@Nullable Object inBean, @NotNull String inPropertyName) {
    // A null result is ambiguous: it can mean the property holds null, is missing, or could not be
    // read.
    final Object propertyValue;
    try {
      propertyValue = PropertyUtils.getProperty(inBean, inPropertyName);

    } catch (NoSuchMethodException noSuchMethodException) {
      ExceptionUtils.traceIgnoredException(LOGGER, noSuchMethodException);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(ERRMSG_NO_PROPERTY_S_IN_BEAN_S, inPropertyName, inBean));
      }
      return null;

    } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException exception) {
      final String complaint = ExceptionUtils.getCaughtThrowableMessage(exception, String.format(ERRMSG_NO_ACCESS_PROPERTY_S_VALUE, inPropertyName));
      LOGGER.error(complaint, exception);
      return null;
    }

    if (LOGGER.isTraceEnabled()) {
      //noinspection HardCodedStringLiteral
      LOGGER.trace(String.format("%s(%s)", inPropertyName, propertyValue));
    }
    return propertyValue;
  }

  @NotNull
  public static String resolveBeanPropertyReferences(@NotNull Object inBean, @NotNull String inRawString) {
    return resolveBeanPropertyReferences(inBean, inRawString, DEFAULT_OPEN_BRACKET, DEFAULT_CLOSE_BRACKET);
  }

  @NotNull
  public static String resolveBeanPropertyReferences(@NotNull final Object inBean,
                                                     @NotNull String inRawString,
                                                     @NotNull String inOpenBracket,
                                                     @NotNull String inCloseBracket) {
    // A null property value is passed on as null rather than as the string "null", so the resolver
    // can tell it apart from a real value.
    PropertyGettable<String> beanPropertyGettable = new PropertyGettable<String>() {
      /**
       * Returns the bean property value as a string, or <code>null</code> when the property is missing or null.
       *
       * @param inPropertyName The name of the property to be searched.
       */
      @Override
      @Nullable
      public String getProperty(@NotNull String inPropertyName) {
        Object beanPropertyValue = getBeanProperty(inBean, inPropertyName);
        return beanPropertyValue == null ? null : beanPropertyValue.toString();
      }
    };
    String resolvedString = new PropertyReferenceResolver().resolvePropertyReferences(inRawString, beanPropertyGettable,
                                                                                      inOpenBracket, inCloseBracket);
    //noinspection ConstantConditions
    assert resolvedString != null;
    return resolvedString;
  }

  private BeanPropertyExtractor() {
    // utility class
  }

  private static final class DumpToString {


    /**
     * Dumps an object in a human readable, indented form: arrays and iterables are listed element by element,
     * other non-JDK objects are listed field by field (skipping static final fields and null values, recursing
     * into field values) and end with their toString() value.
     */
    public static String dump(@NotNull Object inBean) throws IOException {
      // Text is written as "dump[" plus the recursive dump plus a newline and "]". close() must
      // run before ba.toString(), because the BufferedWriter holds unflushed text until it is
      // closed.
      try (ByteArrayOutputStream ba = new ByteArrayOutputStream()) {
        Writer out = new BufferedWriter(new OutputStreamWriter(ba, "utf8"));
        out.write("dump[");
        dump(inBean, out, 0);
        out.write("\n]");
        out.close();
        return ba.toString();
      }
    }

    public static void dump(@Nullable Object inBean, @NotNull Writer inWriter, int inIndent) throws IOException {
      // Returning here writes nothing at all, so a null array or list element leaves an empty slot
      // between its separators.
      if (inBean == null) {
        return;
      }
      if (inBean.getClass().isArray()) {
        inWriter.write("arr[");
        // Example: new int[]{1, 2} at indent 0 gives "arr[1,", then a newline, one tab and "2]".
        // Each element is a JDK type, so it is printed through its own toString.
        for (int i = 0; i < Array.getLength(inBean); i++) {
          if (i > 0) {
            inWriter.write(",\n");
            indent(inIndent + 1, inWriter);
          }
          Object element = Array.get(inBean, i);
          dump(element, inWriter, inIndent + 1);
        }
        inWriter.write("]");

      } else if (inBean instanceof Iterable) {
        inWriter.write("list[");
        int i = 0;
        for (Object element : (Iterable<?>) inBean) {
          if (i > 0) {
            inWriter.write(",\n");
            indent(inIndent, inWriter);
          }
          dump(element, inWriter, inIndent + 1);
          i++;
        }
        inWriter.write("\n");
        indent(inIndent, inWriter);
        inWriter.write("]");

      } else {
        // A JDK or primitive-like name, for example a String or an Integer, goes straight to its
        // toString() in the last branch.
        String name = inBean.getClass().getName();

        if (!isPrimitive(name)) {
          inWriter.write(name);
          inWriter.write("{\n");
          indent(inIndent + 1, inWriter);
          Class oClass = inBean.getClass();
          boolean continuation = false;
          // The loop walks from the bean's class up through its superclasses, listing each class's
          // declared fields. It stops at the first JDK superclass, at the latest java.lang.Object,
          // by appending the bean's toString() and breaking out.
          while (oClass != null) {

            if (isPrimitive(oClass.getName())) {
              if (continuation) {
                inWriter.write(",\n");
                indent(inIndent + 1, inWriter);
              }
              // The string concatenation calls the bean's own toString(), so an overriding class
              // shows its custom text here.
              inWriter.write("toString()=" + inBean);
              break;
            }

            for (Field field : oClass.getDeclaredFields()) {
              field.setAccessible(true); // so non-public fields of the class and its superclasses can be read

              int mod = field.getModifiers();
              // Only fields that are both static and final are skipped; static fields that are not
              // final are still dumped.
              if (Modifier.isStatic(mod) && Modifier.isFinal(mod)) {
                continue; // skip constants
              }
              Object value;
              try {
                value = field.get(inBean);
              } catch (IllegalAccessException illegalAccessException) {
                throw new IOException(illegalAccessException);
              }
              // Fields holding null are skipped. continuation becomes true only once something has
              // been written, so no comma precedes the first listed field.
              if (value == null) {
                continue;
              }
              if (continuation) {
                inWriter.write(",\n");
                indent(inIndent + 1, inWriter);
              } else {
                continuation = true;
              }
              inWriter.write(field.getName());
              inWriter.write("=");
              dump(value, inWriter, inIndent + 1);

            }

            oClass = oClass.getSuperclass();
          }
          inWriter.write("\n");
          indent(inIndent, inWriter);
          inWriter.write("}");

        } else {
          inWriter.write(inBean.toString());
        }
      }
    }

    private static void indent(int inCount, @NotNull Writer inWriter) throws IOException {
      for (int i = 0; i < inCount; i++) {
        inWriter.write("\t");
      }
    }

    private static boolean isPrimitive(@NotNull String inName) {
      // Example: "java.util.Date" and "int" give true, "com.talbero.Foo" gives false. Arrays never
      // reach this check because they are handled first.
      return inName.startsWith("java.") || inName.startsWith("javax.") || !inName.contains(".");
    }
  }

  private static final Logger LOGGER = Logger.getLogger(BeanPropertyExtractor.class);
  /**
   * These are the default delimiters for references. For example, "%{name}" in the raw string is
   * looked up as property "name".
   */
  public static final String DEFAULT_OPEN_BRACKET = "%{";
  public static final String DEFAULT_CLOSE_BRACKET = "}";
  private static final String ERRMSG_NO_PROPERTY_S_IN_BEAN_S = "can't find property(%s) in bean(%s)";
  private static final String ERRMSG_NO_ACCESS_PROPERTY_S_VALUE = "accessing property(%s) value";
}
