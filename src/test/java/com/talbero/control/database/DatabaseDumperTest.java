/*
 * Creates two tables in an in-memory H2 database, one with two rows and one empty, then runs the
 * dumper's main with the output file, connection settings and a comma-separated table list. All
 * whitespace is stripped from the XML before the checks, so they hold whatever indentation the
 * dumper writes. The finally block drops every object so that this named database carries no
 * tables into other tests.
 */
package com.talbero.control.database;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the database dumper's main against an H2 database in memory and checks the XML it writes.
 */
public class DatabaseDumperTest {

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void dumpsTheNamedTablesAsXml() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so the dumper's own connection and the cleanup see the same tables.
        final String url = "jdbc:h2:mem:dumpertest;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("create table CRANE(ID int primary key, NAME varchar(20))");
                statement.execute("create table LANE(ID int primary key)");
            }
            try (PreparedStatement insert = connection.prepareStatement("insert into CRANE values (?, ?)")) {
                insert.setInt(1, 1);
                insert.setString(2, "QC01");
                insert.executeUpdate();
                insert.setInt(1, 2);
                insert.setString(2, "QC02");
                insert.executeUpdate();
            }
            final File output = new File(_tmp.getRoot(), "dump.xml");

            // Arguments in order are the output path, driver class, URL, user, the password
            // argument "-" and the tables to dump.
            DatabaseDumper.main(new String[]{output.getPath(), "org.h2.Driver", url, "sa", "-", "CRANE,LANE"});

            // Removing all whitespace also removes the spaces inside tags, which is why the
            // expected strings read like <queryname=.
            final String xml = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).replaceAll("\\s+", "");
            assertTrue(xml, xml.startsWith("<?xmlversion=\"1.0\"?><results>"));
            assertTrue(xml, xml.contains("<queryname=\"CRANE\"count=\"2\""));
            assertTrue(xml, xml.contains("<row><columnname=\"ID\">1</column><columnname=\"NAME\">QC01</column></row>"
                    + "<row><columnname=\"ID\">2</column><columnname=\"NAME\">QC02</column></row></query>"));
            assertTrue(xml, xml.contains("<queryname=\"LANE\"count=\"0\""));
            // Splitting with limit -1 keeps trailing empty parts, so the piece count minus one
            // equals the number of <row> tags: two, both from CRANE.
            assertEquals(2, xml.split("<row>", -1).length - 1);
        } finally {
            // Try-with-resources has already closed the first connection before finally runs, so
            // the cleanup opens its own.
            try (Connection connection = DriverManager.getConnection(url, "sa", "");
                 Statement statement = connection.createStatement()) {
                statement.execute("drop all objects");
            }
        }
    }
}
