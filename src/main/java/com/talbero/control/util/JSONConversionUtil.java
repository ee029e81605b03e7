/*
 * Wraps JSON parsing so that callers handle a single checked BizViolation instead of IOException;
 * parseFile opens a file and delegates to parse.
 */
package com.talbero.control.util;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.framework.util.BizViolation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zkoss.json.JSONValue;

/**
 * Concentrates common JSON conversion utilities
 *
 */
public final class JSONConversionUtil {
  /**
   * Parses the JSON file into object notation.
   *
   * @param inFilePath  the file path
   * @return            a JSONObject or a JSONArray
   * @throws BizViolation when the I/O operation fails
   */
  @Nullable
  public static Object parseFile(@NotNull String inFilePath) throws BizViolation {
    try {
      // The reader is declared after the stream, so try-with-resources closes the reader first and
      // then the stream. Failures while opening or closing land in the catch below.
      try (InputStream inputStream = ArgoUtils.getFileInputStream(inFilePath);
           Reader reader = new InputStreamReader(inputStream)) {
        // The InputStreamReader decodes with the platform default charset, so how non-ASCII file
        // content is read depends on the JVM's settings.
        return parse(reader);
      }
    } catch (IOException ioException) {
      throw BizViolation.create(ArgoPropertyKeys.INFO, ioException, null, null, new Object[]{"I/O error"});
    }
  }

  /**
   * Parses JSON text from the reader into object notation.
   *
   * @param inJsonReader  the JSON text reader
   * @return              the parsed object
   * @throws BizViolation when parsing fails
   */
  @Nullable
  public static Object parse(@NotNull Reader inJsonReader) throws BizViolation {
    try {
      return JSONValue.parse(inJsonReader);
    } catch (IOException ioException) {
      // Every I/O failure during parsing becomes the same generic 'parse error' violation, with
      // the original exception attached as its cause.
      throw BizViolation.create(ArgoPropertyKeys.INFO, ioException, null, null, new Object[]{"parse error"});
    }
  }

  private JSONConversionUtil() {
    // Suppresses default constructor, ensuring non-instantiability.
  }
}
