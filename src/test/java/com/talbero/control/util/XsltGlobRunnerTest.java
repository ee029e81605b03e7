/*
 * Makes a project folder in a temporary folder with XML and non-XML files, one of them in a
 * subfolder. A text-output stylesheet prints the title property and the path of every file
 * element, sorted. The test runs the glob runner's main with the base folder, an **.xml glob, the
 * output file and title=Report. It then checks the output: matched paths relative to the base,
 * joined with forward slashes.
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
 * Runs the glob runner's main over a folder made in a temp folder, with a stylesheet that lists the report
 * document's property and matched files, and checks the file it writes.
 */
public class XsltGlobRunnerTest {

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void reportsTheFilesTheGlobMatches() throws Exception {
        final File project = _tmp.newFolder("project");
        new File(project, "sub").mkdir();
        write(new File(project, "a.xml"), "<a/>");
        write(new File(project, "b.txt"), "b");
        // The file in sub checks that the glob reaches into subfolders.
        write(new File(project, "sub/c.xml"), "<c/>");
        // The stylesheet prints title=, then ;path for each file element, sorted by path.
        final File stylesheet = write(new File(_tmp.getRoot(), "files.xsl"),
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                        + "<xsl:output method=\"text\"/>"
                        + "<xsl:template match=\"/\">title=<xsl:value-of select=\"//property[@name='title']\"/>"
                        + "<xsl:for-each select=\"//file\"><xsl:sort select=\"path\"/>;<xsl:value-of select=\"path\"/>"
                        + "</xsl:for-each></xsl:template></xsl:stylesheet>");
        final File output = new File(_tmp.getRoot(), "report.txt");

        // Each option is a flag followed by its value; -property takes name=value.
        XsltGlobRunner.main(new String[]{"-stylesheet", stylesheet.getPath(), "-base", project.getPath(),
                "-files", "**.xml", "-output", output.getPath(), "-property", "title=Report"});

        // b.txt is left out and sub/c.xml is kept, so ** crosses folder boundaries.
        assertEquals("title=Report;a.xml;sub/c.xml",
                new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
    }

    private static File write(final File inFile, final String inText) throws IOException {
        Files.write(inFile.toPath(), inText.getBytes(StandardCharsets.UTF_8));
        return inFile;
    }
}
