/*
 * Runs a table of inputs through CommentSkippingReader, copies each result into a string and
 * compares it with the expected text, using the case description as the assertion message.
 */
package com.talbero.control.util.io;

import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.zkoss.io.Files;

public class CommentSkippingReaderTest extends TestCase {
    public void testCases() throws IOException {
        // Each case holds a description, the input and the expected output.
        for (String[] testCase : CASES) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("test(%s)", testCase[0]));

            assertEquals(testCase[0], testCase[2], stripComments(testCase[1]));
        }
    }

    /**
     * Copies every character the reader yields into the StringWriter; try-with-resources closes
     * both.
     */
    private static String stripComments(@NotNull String inTextMaybeContainingComments) throws IOException {
        try (Reader commentSkippingReader = new CommentSkippingReader(new StringReader(inTextMaybeContainingComments));
             Writer stringWriter = new StringWriter()) {

            Files.copy(stringWriter, commentSkippingReader);
            return stringWriter.toString();
        }
    }

    private static final String[][] CASES = new String[][] {
            new String[] {"degenerate empty slash-star comment", "/*/", ""},
            new String[] {"simple empty slash-star comment", "/**/", ""},
            new String[] {"second simple empty slash-star comment", "/* */", ""},

            new String[] {"enclosed empty slash-star comment", "1/* */2", "12"},
            new String[] {"back-to-back slash-star comments", "/*1*//*2*/", ""},
            new String[] {"enclosed back-to-back slash-star comments", "1/*2*//*3*/4", "14"},
            new String[] {"surrounded slash-star comments", "1/*2*/3/*4*/5", "135"},
            new String[] {"multi-line(1) slash-star comments", "a/*b\nc*/d", "ad"},
            new String[] {"multi-line(2) slash-star comments", "a/*b\n\nc*/d", "ad"},

            new String[] {"simple empty slash-slash comment", "//", ""},
            new String[] {"second empty slash-slash comment", "// ", ""},
            new String[] {"prefixed empty slash-slash comment", " // ", " "},
            new String[] {"non-terminal slash-slash comment", " // \n", " "},
            new String[] {"back-to-back non-terminal slash-slash comments", "// \n//\n", ""},
            new String[] {"interspersed slash-slash comments",
                    "Line one\n// comment1\nLine two\n//comment2\nLine three\n",
                    "Line one\nLine two\nLine three\n"},
            new String[] {"slash-slash within slash-star", "a/* // comment within comment should be skipped */b", "ab"},
            new String[] {"open slash-star within slash-slash", "a// /* comment within comment should be skipped \nb", "ab"},
            new String[] {"closed slash-star within slash-slash", "a// /* comment within comment should be skipped */ \nb", "ab"},
            new String[] {"complex combined slash-star plus slash-slash",
                    "a  b /* // comment within comment should be skipped */ c  d// skipped\n e /* */// skipped\n f\n",
                    "a  b  c  d e  f\n"},
    };

    /**
     * Logs each case description before it is checked.
     */
    private static final Logger LOGGER = Logger.getLogger(CommentSkippingReaderTest.class);
}
