/*
 * Command-line entry point that builds a Tomcat JDBC pool data source from six positional
 * arguments and wraps it in a StandardDatabaseDumperConfiguration. DatabaseDumperHelper then
 * resolves the table list and streams the XML dump. A lone dash stands for no value: no user name
 * or password, the configuration's default tables, or standard output instead of a file. The data
 * source is closed after the dump is written.
 */
package com.talbero.control.database;

import com.talbero.framework.util.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.jetbrains.annotations.NotNull;

/**
 * A simple utility class which streams an XML document representation of the schema and data contained in a database
 * to an output stream.  IDatabaseDumperConfiguration is used to specify the data source from which data will be
 * retrieved.
 */

public class DatabaseDumper {

    public static void main(@NotNull String[] inArguments) throws XMLStreamException, IOException, SQLException {
        if (inArguments.length != 6) {
            throw new IllegalArgumentException("syntax: <outputFile> <driverClass> <dbUrl> <userName> <password> <tableName[,tableName[,...]]>");
        }
        final String outputFile = inArguments[0];
        final String driverClass = inArguments[1];
        final String dbUrl = inArguments[2];
        // A dash leaves the credential unset, so the data source setters below are skipped rather
        // than given null.
        final String userName = "-".equals(inArguments[3]) ? null : inArguments[3];
        final String password = "-".equals(inArguments[4]) ? null : inArguments[4];
        final String tables = inArguments[5];

        LogUtils.forceLogAtInfo(LOGGER, String.format("outputFile(%s)", outputFile));
        LogUtils.forceLogAtInfo(LOGGER, String.format("driverClass(%s)", driverClass));
        LogUtils.forceLogAtInfo(LOGGER, String.format("dbUrl(%s)", dbUrl));
        LogUtils.forceLogAtInfo(LOGGER, String.format("userName(%s)", userName));
        // The password text is never logged; only whether one was given is shown.
        LogUtils.forceLogAtInfo(LOGGER, String.format("password(%s)", password == null ? null : "(suppressed)"));
        LogUtils.forceLogAtInfo(LOGGER, String.format("tables(%s)", tables));

        final DataSource eciDataSource = new DataSource();
        eciDataSource.setDriverClassName(driverClass);
        eciDataSource.setUrl(dbUrl);
        if (userName != null) {
            eciDataSource.setUsername(userName);
        }
        if (password != null) {
            eciDataSource.setPassword(password);
        }

        final StandardDatabaseDumperConfiguration databaseDumperConfiguration
                = new StandardDatabaseDumperConfiguration();
        databaseDumperConfiguration.setDataSource(eciDataSource);
        // Splitting on commas turns A,B into two names. Blank pieces, such as the middle one in
        // A,,B, are skipped later by getQueryDescriptors after trimming.
        if (!"-".equals(tables)) {
            // tables specified; override default
            databaseDumperConfiguration.setTableNames(Arrays.asList(tables.split("[,]")));
        }

        final DatabaseDumperHelper databaseDumper = new DatabaseDumperHelper(databaseDumperConfiguration);

        // Table names are resolved before any output is opened, so a failure here never creates
        // the output file.
        final String[] tableArray = databaseDumper.getTableNames();
        LogUtils.forceLogAtInfo(LOGGER, String.format("tableList(%s)", Arrays.asList(tableArray)));
        // An empty map rather than null still makes the helper write an api-options query element,
        // just with no rows.
        final Map<String, Object> none = Collections.emptyMap();
        if ("-".equals(outputFile)) {
            databaseDumper.renderTableContentsToXmlDocument(none, OUTPUT_PRINTSTREAM, tableArray);
        }
        else {
            // Try-with-resources closes the file after the helper flushes; standard output is left
            // open.
            try (final OutputStream outputStream = new FileOutputStream(outputFile)) {
                databaseDumper.renderTableContentsToXmlDocument(none, outputStream, tableArray);
            }
        }
        eciDataSource.close();
    }

    private static final PrintStream OUTPUT_PRINTSTREAM = System.out;

    private static final Logger LOGGER = Logger.getLogger(DatabaseDumper.class);
}
