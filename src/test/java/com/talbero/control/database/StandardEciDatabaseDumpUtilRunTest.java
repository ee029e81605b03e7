/*
 * Creates each autodb table in in-memory H2, fills AGV_COMMANDS with three rows at different
 * update times, and registers an ECI configuration, adapter factory and ECI facade for "autodb1"
 * in the host's bean factory. The report program's main then runs with a start date, a one-record
 * limit, the adapter id and the output path. The HTML it writes is checked for the title, the
 * connection, the filter text and which rows appear. Teardown removes the singletons and drops all
 * objects, since both outlive the test.
 */
package com.talbero.control.database;

import com.talbero.control.eci.DefaultEciAdapterFactory;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.eci.api.IEciConfiguration.EciNodeType;
import com.talbero.control.eci.gateway.impl.EciFacadeImpl;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the database report program's main for the autodb adapter "autodb1", whose database the ECI configuration in
 * the host's context puts in H2 in memory, with a start date and a record limit but no title, and checks the HTML
 * report it writes.
 */
public class StandardEciDatabaseDumpUtilRunTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the tables alive between the setup connection, the program's
     * connection and the teardown.
     */
    private static final String URL = "jdbc:h2:mem:dumputiltest;DB_CLOSE_DELAY=-1";
    /** The ids under which the host platform's context holds the ECI configuration, adapter factory and ECI facade. */
    private static final String[] BEANS = {"controlEciConfigurationBean", "controlEciAdapterFactoryBean", "eciFacade"};
    /** The autodb tables that the shipped dumper configuration dumps. */
    private static final String[] TABLES = {"AGV_ORDERS", "AGV_STATUS", "AREA_STATUS", "ASC_COMMANDS", "ASC_ORDERS",
            "ASC_STATUS", "BERTH_STATUS", "DRIVE_TIME_STATUS", "QC_COMMANDS", "QC_ORDERS", "QC_STATUS", "QC_WORK_QUEUE_STATUS",
            "SPARCS_APPLICATION_STATUS", "TRUCK_STATUS", "WORK_INSTRUCTION_STATUS", "WORK_QUEUE_BUFFER_STATUS"};

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        for (String bean : BEANS) {
            ((DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory()).destroySingleton(bean);
        }
        // A fresh connection is opened here because the one from setup was closed inside the test.
        try (Connection connection = DriverManager.getConnection(URL, "sa", "sa");
             Statement statement = connection.createStatement()) {
            statement.execute("drop all objects");
        }
    }

    @Test
    public void writesTheReportOfTheAdaptersTablesWithinTheDateRange() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "sa", "sa");
             Statement statement = connection.createStatement()) {
            // every other table gets each update time column that the date range may filter on
            for (String table : TABLES) {
                statement.execute("create table " + table + " (ID int, UPDATED timestamp, AGVORD_UPDATED timestamp,"
                        + " ASCCOM_UPDATED timestamp, ASCORD_UPDATED timestamp, QCCOM_UPDATED timestamp, WQBS_UPDATED timestamp)");
            }
            // AGV_COMMANDS is the one table with data and its own column names, so it is the one
            // whose filter and rows the assertions check.
            statement.execute("create table AGV_COMMANDS (AGVCOM_COMMANDGKEY int, AGVCOM_CHE varchar(10), AGVCOM_UPDATED timestamp)");
            // Only the second row is expected in the report: the first is older than the start
            // date, and the third falls beyond the one-record limit.
            statement.execute("insert into AGV_COMMANDS values (1, 'AGV01', timestamp '2020-01-01 10:00:00'),"
                    + " (2, 'AGV02', timestamp '2026-03-01 10:00:00'), (3, 'AGV03', timestamp '2026-03-02 10:00:00')");
        }
        final Properties properties = new Properties();
        properties.setProperty(EciConfiguration.getEciPropertyFullName("autodb1", "type"), "autodb");
        properties.setProperty(EciConfiguration.getEciPropertyFullName("autodb1", "DBDRIVER"), "org.h2.Driver");
        properties.setProperty(EciConfiguration.getEciPropertyFullName("autodb1", "DBURI"), URL);
        properties.setProperty(EciConfiguration.getEciPropertyFullName("autodb1", "DBUSERNAME"), "sa");
        properties.setProperty(EciConfiguration.getEciPropertyFullName("autodb1", "DBPASSWORD"), "sa");
        properties.setProperty(EciConfiguration.getEciPropertyFullName("autodb1", "DBTYPE"), "H2");
        final EciConfiguration configuration = new EciConfiguration(EciNodeType.DEV, properties);
        // A single factory instance is shared by the registered factory bean and the facade, so
        // both serve the same configuration.
        final DefaultEciAdapterFactory adapterFactory = new DefaultEciAdapterFactory(configuration);
        PortalApplicationContext.getBeanFactory().registerSingleton(BEANS[0], configuration);
        PortalApplicationContext.getBeanFactory().registerSingleton(BEANS[1], adapterFactory);
        // The facade gets only the adapter factory, with null for its other three collaborators.
        PortalApplicationContext.getBeanFactory().registerSingleton(BEANS[2], new EciFacadeImpl(adapterFactory, null, null, null));

        final File html = new File(_tmp.getRoot(), "autodb1.html");
        // No title argument is passed, so the expected title is built from the adapter id.
        StandardEciDatabaseDumpUtil.main(new String[]{"-startDate", "250101000000", "-maxRecs", "1", "autodb1", html.getPath()});

        final String report = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.startsWith("<html"));
        assertTrue(report, report.contains("<title>autodb1 Database Report</title>"));
        // The report names the connection as user@URL.
        assertTrue(report, report.contains("sa@" + URL));
        // The start argument appears as a full timestamp in the filter clause, and > is written as
        // &gt; because the report is HTML.
        assertTrue(report, report.contains("AGVCOM_UPDATED &gt;= 2025-01-01 00:00:00"));
        assertTrue(report, report.contains("AGV02"));
        assertFalse(report, report.contains("AGV01"));
        assertFalse(report, report.contains("AGV03"));
        // The last table in TABLES still appears, showing that the report runs through the whole
        // list.
        assertTrue(report, report.contains("WORK_QUEUE_BUFFER_STATUS"));
    }
}
