/*
 * Writes a stylesheet, an XML input and a property file into a temporary folder. The test runs the
 * transformer's main with their paths as positional arguments and checks the text it writes. The
 * check proves that property-file entries reach the stylesheet as parameters.
 */
package com.talbero.control.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Runs the transformer's main with a stylesheet, an input document and a property file made in a temp folder and
 * checks the file it writes.
 */
public class XsltTransformerUtilTest {

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void transformsInputWithStylesheetAndPropertyFileParameters() throws Exception {
        // The stylesheet takes a title parameter, lists each item as name=value, and ends with the
        // sum.
        final File stylesheet = write("sum.xsl",
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                        + "<xsl:output method=\"text\"/><xsl:param name=\"title\"/>"
                        + "<xsl:template match=\"/\"><xsl:value-of select=\"$title\"/>:"
                        + "<xsl:for-each select=\"items/item\">;<xsl:value-of select=\"@name\"/>=<xsl:value-of select=\".\"/>"
                        + "</xsl:for-each>;total=<xsl:value-of select=\"sum(items/item)\"/></xsl:template>"
                        + "</xsl:stylesheet>");
        final File input = write("in.xml", "<items><item name=\"a\">1</item><item name=\"b\">2</item></items>");
        // The title entry in this file is the only source of the title parameter.
        final File properties = write("report.properties", "title=Totals\n");
        final File output = new File(_tmp.getRoot(), "out.txt");

        // The arguments are, in order, the stylesheet, the input, the output and the property
        // file.
        XsltTransformerUtil.main(new String[]{stylesheet.getPath(), input.getPath(), output.getPath(), properties.getPath()});

        // Items a=1 and b=2 sum to 3, and the title comes through from the property file.
        assertEquals("Totals:;a=1;b=2;total=3", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
    }

    private File write(final String inName, final String inText) throws IOException {
        final File file = new File(_tmp.getRoot(), inName);
        Files.write(file.toPath(), inText.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
