package com.talbero.control.eci;

import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.EciDataSourceFactory;
import com.talbero.control.database.JdbcEciDataSourceWrapper;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.util.PropertyGettable;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Base class for ECI adapters that use a JDBC data source as the underlying connector.
 *
 *  This doesn't do much other then provide an ECI Adapter that also maintains its own jdbc datasource.
 */
public class JdbcEciAdapter extends AbstractEciAdapter {


    //--------------------------------------------------------------------------
    // CONSTRUCTOR

    /**
     * Constructor needs full context so it can find it's own properties.
     *
     * @param inAdapterId cannot be null
     * @param inStringPropertyGettable needs to contain all the gateway config properties for this adapter
     */
    public JdbcEciAdapter(@NotNull String inAdapterId, @NotNull PropertyGettable<String> inStringPropertyGettable) {
        super(inAdapterId, inStringPropertyGettable);
        // Each adapter builds its own data source from the same properties and id given to the
        // superclass.
        EciDataSourceFactory eciDataSourceFactory = new EciDataSourceFactory();
        DataSource ds = eciDataSourceFactory.createNewDataSource(inStringPropertyGettable, inAdapterId);
        _jdbcEciDataSourceWrapper = new JdbcEciDataSourceWrapper(inAdapterId, ds);
    }

    /**
     * Subclasses that override this must make a call to it
     */
    @Override
    public void postInitialize() {
        // MBeans are registered before the superclass initialises and unregistered before it
        // finalises, so they exist for the superclass's whole active life.
        _jdbcEciDataSourceWrapper.registerMBeans();
        super.postInitialize();
    }

    /**
     * Subclasses that override this must make a call to it
     */
    @Override
    public void preFinalize() {
        _jdbcEciDataSourceWrapper.unregisterMBeans();
        super.preFinalize();
    }


    /**
     * Getter for the JdbcEciDataSourceWrapper.
     */
    @NotNull
    public JdbcEciDataSourceWrapper getJdbcEciDataSourceWrapper() {
        return _jdbcEciDataSourceWrapper;
    }

    //--------------------------------------------------------------------------
    // PROTECTED METHODS

    /**
     * Gets the adapter status by running the given status query through the message router.
     */
    @NotNull
    protected EciAdapterStatusEnum getEciAdapterStatusEnum(
            @NotNull String inMessagetypeEcsApplicationStatusQuery,
            @NotNull String inApplicationStatusFieldStatus,
            @NotNull String inApplicationStatusFieldUpValue,
            @NotNull String inApplicationStatusFieldUpdated) {

        EciMessageMutator eciMessageMap = new EciMessageMutator(inMessagetypeEcsApplicationStatusQuery);
        Object retrievedObject;
        try {
            // Any failure in the router, of any exception type, is reported as ERROR rather than
            // thrown.
            retrievedObject = getEciMessageRouter().processMap(eciMessageMap.getEciMessage());
        } catch (Exception e) {
            LOGGER.error("could not retrieve eci status object", e);
            return EciAdapterStatusEnum.ERROR;
        }
        // A null result also fails this check and gives ERROR.
        if (!(retrievedObject instanceof List)) {
            LOGGER.warn("object returned for ECI status is not a list");
            return EciAdapterStatusEnum.ERROR;
        }
        // Unchecked cast: each row is taken to be a map keyed by the field names passed in.
        List<Map<String, Object>> rowList = (List<Map<String, Object>>) retrievedObject;

        // Exactly one row is required; zero or several rows give UNKNOWN.
        if (rowList.size() == 1) {
            Map<String, Object> rowMap = rowList.get(0);

            // Heartbeat is checked first: a stale heartbeat gives DISCONNECTED whatever the
            // status; a fresh one gives ACTIVE when the status is up, else CONNECTED.
            if (rowMap.get(inApplicationStatusFieldUpdated) != null
                    && isHeartBeatCurrent(rowMap.get(inApplicationStatusFieldUpdated))) {
                if (isStatusOk(rowMap.get(inApplicationStatusFieldStatus), inApplicationStatusFieldUpValue)) {
                    return EciAdapterStatusEnum.ACTIVE;
                }
                return EciAdapterStatusEnum.CONNECTED;
            }

            return EciAdapterStatusEnum.DISCONNECTED;
        }

        return EciAdapterStatusEnum.UNKNOWN;
    }

    //--------------------------------------------------------------------------
    // PRIVATE STATIC METHODS

    /**
     * Expects a Timestamp for the heartbeat. Checks if the minutes elapsed since then are less than or equal to
     * the configured allowable delta.
     * @param inHeartBeat
     * @return
     */
    private static boolean isHeartBeatCurrent(@NotNull Object inHeartBeat) {
        // The updated column must hold a java.sql.Timestamp.
        LocalDateTime heartbeat = ((Timestamp) inHeartBeat).toLocalDateTime();
        LocalDateTime currentTime = LocalDateTime.now();
        // Whole minutes, truncated: a heartbeat 5 min 59 s old gives 5 and still passes the
        // default of 5. A heartbeat in the future gives a negative delta and counts as current.
        long delta = ChronoUnit.MINUTES.between(heartbeat, currentTime);
        int allowedDelta = getAllowableHeartbeatDelta();
        return delta <= allowedDelta;
    }

    /**
     * Retrieves the adapter status heartbeat minutes from the default ECI configuration.  If it is not configured,
     * then the default value of 5 is used.
     */
    private static int getAllowableHeartbeatDelta() {
        Integer configuredDelta = EciConfigurationHelper.getDefaultEciConfiguration().getAdapterStatusHeartBeatMinutes();
        return configuredDelta != null ? configuredDelta : 5;
    }

    /**
     * Computes the status of the adapter given the value of the status property of the row returned by the query
     * configured for the adapter status.
     * @param inStatus    The status property of the row returned by the query.
     * @param inStatusUpValue  The value that identifies the connector as operating normally.
     * @return true if the status equals the up value, or if no status was returned
     */
    private static boolean isStatusOk(@Nullable Object inStatus, @NotNull String inStatusUpValue) {
        if (inStatus != null) {
            // The status column must hold a String; the comparison with the up value is exact and
            // case-sensitive.
            String status = (String) inStatus;
            return inStatusUpValue.equals(status);
        }
        // No status value counts as up, so a fresh heartbeat alone gives ACTIVE.
        return true;
    }

    //--------------------------------------------------------------------------
    // INSTANCE FIELDS

    // Contains information about the underlying jdbc data source
    @NotNull
    private final JdbcEciDataSourceWrapper _jdbcEciDataSourceWrapper;


    //--------------------------------------------------------------------------
    // LOGGING

    private static final Logger LOGGER = Logger.getLogger(JdbcEciAdapter.class);
}
