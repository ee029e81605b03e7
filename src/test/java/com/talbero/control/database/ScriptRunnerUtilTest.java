/*
 * Registers an ECI configuration, adapter factory and JDBC adapter for "teams1" as singletons in
 * the host's shared bean factory, with the adapter's database pointed at in-memory H2. It then
 * writes a main script that creates a table and pulls in a second script with :r, runs the script
 * runner's main on the main script, and checks the rows through a separate connection. Teardown
 * removes the singletons and drops all objects, because both the bean factory and the named H2
 * database outlive the test.
 */
package com.talbero.control.database;

import com.talbero.control.eci.DefaultEciAdapterFactory;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.eci.api.IEciConfiguration.EciNodeType;
import com.talbero.control.eci.teams.JdbcEciAdapter;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the script runner's main on a sqlcmd script with a nested script, against an H2 database in memory that the
 * ECI configuration in the host's context gives the adapter "teams1", and checks what the scripts made.
 */
public class ScriptRunnerUtilTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the database across connections, so the runner's connection and the
     * final check see the same data.
     */
    private static final String URL = "jdbc:h2:mem:scriptrunnertest;DB_CLOSE_DELAY=-1";
    /** The ids under which the host platform's context holds the ECI configuration, adapter factory and adapter. */
    private static final String[] BEANS = {"controlEciConfigurationBean", "controlEciAdapterFactoryBean", "teams1EciAdapterBean"};

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        // Destroying the singletons frees their ids, because Spring's registerSingleton refuses an
        // id that is already bound and the next test registers under the same ids.
        for (String bean : BEANS) {
            ((DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory()).destroySingleton(bean);
        }
        try (Connection connection = DriverManager.getConnection(URL, "sa", "sa");
             Statement statement = connection.createStatement()) {
            statement.execute("drop all objects");
        }
    }

    @Test
    public void runsTheScriptAndItsNestedScriptOnTheAdaptersDatabase() throws Exception {
        final Properties properties = new Properties();
        // Each property is keyed by adapter id "teams1" plus a property name; the DB values point
        // the adapter at the H2 URL that the check below reads.
        properties.setProperty(EciConfiguration.getEciPropertyFullName("teams1", "type"), "teams");
        properties.setProperty(EciConfiguration.getEciPropertyFullName("teams1", "DBDRIVER"), "org.h2.Driver");
        properties.setProperty(EciConfiguration.getEciPropertyFullName("teams1", "DBURI"), URL);
        properties.setProperty(EciConfiguration.getEciPropertyFullName("teams1", "DBUSERNAME"), "sa");
        properties.setProperty(EciConfiguration.getEciPropertyFullName("teams1", "DBPASSWORD"), "sa");
        properties.setProperty(EciConfiguration.getEciPropertyFullName("teams1", "DBTYPE"), "SQLSERVER");
        // The factory is built on the configuration, while the adapter is created from its id
        // "teams1" alone.
        final EciConfiguration configuration = new EciConfiguration(EciNodeType.DEV, properties);
        PortalApplicationContext.getBeanFactory().registerSingleton(BEANS[0], configuration);
        PortalApplicationContext.getBeanFactory().registerSingleton(BEANS[1], new DefaultEciAdapterFactory(configuration));
        PortalApplicationContext.getBeanFactory().registerSingleton(BEANS[2], new JdbcEciAdapter("teams1"));

        final File scripts = _tmp.newFolder("scripts");
        // The nested script holds two inserts, each followed by a go line that ends its batch.
        Files.write(new File(scripts, "data.sql").toPath(),
                "insert into CRANE values (1, 'QC01')\ngo\ninsert into CRANE values (2, 'QC02')\ngo\n".getBytes(StandardCharsets.UTF_8));
        // Only the main script's path is passed, and both scripts sit in the same folder, so ":r
        // data.sql" is expected to resolve against that folder.
        final File main = new File(scripts, "rebuild.sqlcmd");
        // The create statement comes before :r, so the table exists when the nested inserts run.
        Files.write(main.toPath(), "create table CRANE(ID int primary key, NAME varchar(20))\ngo\n:r data.sql\n"
                .getBytes(StandardCharsets.UTF_8));

        ScriptRunnerUtil.main(new String[]{main.getPath()});

        try (Connection connection = DriverManager.getConnection(URL, "sa", "sa");
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("select count(*), max(NAME) from CRANE")) {
            assertTrue(rows.next());
            // A count of 2 shows that both nested inserts ran, and max NAME "QC02" shows that the
            // second one did.
            assertEquals(2, rows.getInt(1));
            assertEquals("QC02", rows.getString(2));
        }
    }
}
