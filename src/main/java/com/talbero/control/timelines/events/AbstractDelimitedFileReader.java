/*
 * Turns a delimited UTF-8 text file into a list of row objects. get() opens the path from disk or
 * as a resource, strips a leading invisible character, skips a header line, then calls the
 * subclass's readRow() once per line. readRow() reads cells in order through the next* helpers,
 * which all pull from the shared _rowIterator that get() resets for each line. checkEndOfRow()
 * then rejects leftover cells, and _rowNumber is kept current so any parse failure can report
 * where it happened.
 */
package com.talbero.control.timelines.events;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.talbero.framework.util.io.ResourceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.io.Resource;

public abstract class AbstractDelimitedFileReader<T> implements Supplier<List<T>> {

	private static final Logger LOGGER = Logger.getLogger(AbstractDelimitedFileReader.class);
	/**
	 * Characters that sanitizeMessage removes before it escapes single quotes.
	 */
	private static final CharMatcher ILLEGAL = CharMatcher.anyOf("\\<>");
	private static final CharMatcher QUOTE = CharMatcher.is('"');

	private final String _path;
	/**
	 * One-based number of the line being parsed, header included; getLineNumber counts lines
	 * already read, so the first data row after a header is 2.
	 */
	protected int _rowNumber = 0;
	/**
	 * Column count of the first line, set by isFirstLineTextHeader whether or not that line turns
	 * out to be a header.
	 */
	protected int _fieldCount = 0;

	protected final Splitter _splitter;
	/**
	 * Cursor over the current line's cells; each next* call advances it once, so readRow() must
	 * read the columns in file order and exactly as many as the line has.
	 */
	protected Iterator<String> _rowIterator;
	protected final DateFormat _dateFormat19 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected final DateFormat _dateFormat23 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Maps each distinct string to the first instance stored, so equal cells across rows share one
	 * object.
	 */
	final Map<String,String> _deduplication = new HashMap<>(1024);

	protected AbstractDelimitedFileReader(String inPath, char inDelimiter) {
		_path = inPath;
		_splitter = Splitter.on(inDelimiter);
	}

	protected abstract T readRow();

	protected static boolean isNullString(String inString) {
		// "NULL" matches in any case but "(null)" only exactly; an empty cell is returned as an
		// empty string, not null.
		return "NULL".equalsIgnoreCase(inString) || "(null)".equals(inString);
	}

	protected String nextString() {
		String value = _rowIterator.next();
		return isNullString(value) ? null : value;
	}

	protected String nextStringDeduplicate() {
		return deduplicate(nextString());
	}

	protected String deduplicate(String inString) {
		if (inString != null) {
			// putIfAbsent hands back the earlier instance when one exists, so a repeat of an
			// already seen value returns that first copy.
			String s = _deduplication.putIfAbsent(inString, inString);
			return s == null ? inString : s;
		}
		return null;
	}

	/**
	 * Seeds the map with every public static String field of the class, so matching cells come
	 * back as those constant instances; it must run before get() to affect parsed rows.
	 */
	protected void deduplicateClassConstants(Class<?> inClass) {
		try {
			for (Field f : inClass.getDeclaredFields()) {
				if (
					Modifier.isStatic(f.getModifiers()) &&
					Modifier.isPublic(f.getModifiers()) &&
					String.class.equals(f.getType())
				) {
					deduplicate((String)f.get(null));
				}
			}
		} catch (IllegalAccessException e) {
			Throwables.propagate(e);
		}
	}

	protected Long nextLong() {
		String value = nextString();
		// Double quotes are stripped anywhere in the cell, so a quoted 42 parses as 42; an empty
		// cell reaches parseLong, and the NumberFormatException is wrapped by get() with the line.
		return value == null ? null : Long.parseLong(QUOTE.removeFrom(value));
	}

	protected Integer nextInt() {
		String value = nextString();
		return value == null ? null : Integer.parseInt(QUOTE.removeFrom(value));
	}

	@Nullable
	protected Boolean nextBoolean() {
		String value = nextString();
		if (Strings.isNullOrEmpty(value)) {
			return null;
		} else if (CharMatcher.DIGIT.matchesAllOf(value)) {
			return (Integer.parseInt(value) != 0);
		}
		return Boolean.valueOf(value);
	}

	protected Date nextDate() {
		String value = nextString();
		if (Strings.isNullOrEmpty(value)) {
			return null;
		}
		try {
			// The format is chosen by length: 19 characters means no fraction, 23 means three
			// millisecond digits.
			if (value.length() == 19) {
				return _dateFormat19.parse(value);
			} else if (value.length() == 23) {
				return _dateFormat23.parse(value);
			} else if (value.length() > 19 && value.length() < 23 && value.charAt(19) == '.') {
				// missing millisecond digits
				String missingZeroes = "000".substring(value.length() - 20);
				return _dateFormat23.parse(value + missingZeroes);
			}
			throw failToReadCell("date format not recognized: " + value);
		} catch (ParseException e) {
			throw failToReadCell(e.toString());
		}
	}

	protected IllegalArgumentException failToReadCell(String inMessage) {
		// Returns rather than throws, so callers write throw failToReadCell(...), which lets
		// nextDate end without a return value.
		return new IllegalArgumentException(inMessage + " at or near row number: " + _rowNumber);
	}

	/**
	 * @return list of the rows read from the file
	 */
	@Override
	public List<T> get() {
		LOGGER.info("reading " + _path);
		List<T> list = new LinkedList<>();
		String myLine = null;

		try (
				InputStream inputStream = getInputStream();
				Reader inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
				LineNumberReader lineReader = new LineNumberReader(inputStreamReader)
		) {
			myLine = lineReader.readLine();
			if (!Strings.isNullOrEmpty(myLine)) {
				char firstChar = myLine.charAt(0);
				// Left in place, a byte-order mark would stick to the first cell and make a
				// numeric first line look like a header.
				if (CharMatcher.INVISIBLE.matches(firstChar) || firstChar == '\uFEFF') {
					LOGGER.debug("removing invisible character from: " + myLine);
					myLine = myLine.substring(1);
				}
			}
			if (myLine != null && isFirstLineTextHeader(myLine)) {
				LOGGER.debug("skipping first line, text header: " + myLine);
				myLine = lineReader.readLine();
			}
			// Reached for an empty file and for a file that holds only a header.
			if (myLine == null) {
				LOGGER.warn("file does not contain any records: " + _path);
				return list;
			}
			do {
				_rowNumber = lineReader.getLineNumber();
				_rowIterator = _splitter.split(myLine).iterator();
				list.add(readRow());
				// Runs after readRow, so a line with more cells than readRow consumed fails
				// instead of being accepted.
				checkEndOfRow();
			} while ((myLine = lineReader.readLine()) != null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			String message = "error occurred at or near line " + _rowNumber + " , last line=" + myLine;
			throw new RuntimeException(message, e);
		}
		return list;
	}

	protected void checkEndOfRow() {
		if (_rowIterator.hasNext()) {// the row has remaining columns
			throw new IllegalStateException("there are some columns left unread on row " + _rowNumber);
		}
	}

	protected boolean isFirstLineTextHeader(String inFirstLine) {
		List<String> items = Lists.newArrayList(_splitter.split(inFirstLine));
		_fieldCount = items.size();
		// header? predict: is the first column a long? if no, then yes, assume it's a header
		if (_fieldCount > 0) {
			// For example "id,name" counts as a header because "id" is not a long, while "17,abc"
			// is kept as data.
			return !isLong(items.get(0));
		}
		// length 0
		return true;
	}

	protected boolean isLong(String inString) {
		try {
			Long.parseLong(inString);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	protected String sanitizeMessage(String inString) {
		String message = Preconditions.checkNotNull(inString, "message cannot be null");
		message = ILLEGAL.removeFrom(message);
		// Backslashes were already removed, so every backslash left is one added here: a<b>'c
		// becomes ab\'c.
		message = message.replace("'", "\\'");
		return message;
	}

	private InputStream getInputStream() throws IOException {
		File f = new File(_path);
		// A path on disk wins; otherwise the same string is resolved through
		// ResourceUtils.loadResource.
		if (f.exists()) {
			return new FileInputStream(f);
		}
		Resource resource = ResourceUtils.loadResource(_path);
		return resource.getInputStream();
	}

}
