/*
 * Base for the TEAMS event processor suites. It prepares the TEAMS ECI emulation for adapter
 * teams1 and gives subclasses the ECI user context, a JDBC helper on the TEAMS database, a Mule
 * test component and an event bus response handler. setUp stops early when the adapter is not
 * configured, leaving isEciInitialized false, and subclasses check that flag before running. The
 * database helper and the test component are fetched lazily and cached in fields; tearDown
 * deactivates the component and tears down the emulation helper before the superclass. Static
 * helpers place a work queue's vessel visit on a new berth and can give its vessel class a default
 * ship bin model.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.JdbcEciConnection;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eci.teams.JdbcEciAdapter;
import com.talbero.control.esb.teams.emulation.TeamsEmulationTestHelper;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.optimization.agv.util.ControlShipBinGenerator;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.yard.business.model.Berth;

import org.jetbrains.annotations.NotNull;

public class TeamsTestCase extends BaseControlTestCase {
    /**
     * Adapter id used for the emulation setup, the ECI user context and the JDBC adapter lookup.
     */
    private static final String TEAMS_ADAPTER_ID = "teams1";

    public TeamsTestCase(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Resolves the carrier visit that owns the work queue, creates a berth and places the visit on
     * it. When asked, it also builds a default ship bin model for the visit's vessel class. It
     * fails by assertion if any lookup returns null.
     */
    public static void createVVBAndBollards(@NotNull WorkQueue inWq, boolean inGenerateShipBinModel) {
        CarrierVisit cv = inWq.getOwnerFromLocation();
        assertNotNull(cv);
        Berth berth = ControlTestUtils.createBerth();
        assertNotNull(berth);
        ControlTestUtils.placeVesselVisitOnBerth(cv, berth);
        if (inGenerateShipBinModel) {
            final VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
            assertNotNull(vvd);
            VesselClass vesselClass = vvd.getVvdVessel().getVesVesselClass();
            assertNotNull(vesselClass);
            generateShipBinModel(vesselClass);
        }
    }

    @NotNull
    protected IEventBusResponseHandler getAssertNoErrorsTimingEventHandler() {
        return new TimingEventBusResponseHandlerWrapper(_assertNoErrorsEventBusResponseHandler);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // When this warning is logged the adapter is missing, so the rest of setup is skipped and
        // _isEciInitialized stays false.
        if (_teamsEmulationTestHelper.isEciAdaptersNotConfiguredWarningLogged(TEAMS_ADAPTER_ID)) {
            return;
        }
        _userContext = _teamsEmulationTestHelper.getEciUserContext(TEAMS_ADAPTER_ID);
        // The options are set before the helper's own setUp call, so they are already in place
        // when that call runs.
        _teamsEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET,
                TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);

        _teamsEmulationTestHelper.setUp(getClass(), getName(), TEAMS_ADAPTER_ID);

        // Set only after the emulation helper's setUp has returned without throwing.
        _isEciInitialized = true;

        ControlTestUtils.loadSystemProvidedCodeExtensions();
    }

    @Override
    protected void tearDown() throws Exception {
        // Cleans up only a component obtained through getTestComponent; subclasses that fetch
        // their own component detach it themselves.
        if (_muleTestComponent != null) {
            _muleTestComponent.setActive(false);
            _muleTestComponent.setEventCallback(null);
        }
        _teamsEmulationTestHelper.tearDown();
        super.tearDown();
    }

    protected UserContext getEciUserContext() {
        return _userContext;
    }

    /**
     * The component is fetched and activated on the first call only; later calls return the same
     * instance.
     */
    @NotNull
    protected MuleTestComponent getTestComponent() {
        if (_muleTestComponent == null) {
            _muleTestComponent = EventBusTestUtils.getTestComponent();
            assertNotNull(_muleTestComponent);
            _muleTestComponent.setActive(true);
        }
        return _muleTestComponent;
    }

    protected boolean isEciInitialized() {
        return _isEciInitialized;
    }

    /**
     * Synchronized lazy lookup: the first call resolves the teams1 JdbcEciAdapter from the ECI
     * configuration and caches its connection's helper, and later calls return that cached helper.
     */
    @NotNull
    protected synchronized DatabaseHelper getDatabaseHelper() throws BizFailure {
        if (_databaseHelper != null) {
            return _databaseHelper;
        }
        JdbcEciAdapter jdbcEciAdapter = EciConfigurationHelper.getEciConfiguration().getEciAdapter(JdbcEciAdapter.class, TEAMS_ADAPTER_ID);
        JdbcEciConnection teamsEciConnection = jdbcEciAdapter.getJdbcEciConnection();
        _databaseHelper = teamsEciConnection.getDatabaseHelper();
        return _databaseHelper;
    }

    /**
     * Invalidates drive data for the thread's yard, replaces all rows of work_queue_buffer_status
     * with one row built from the argument, then pauses briefly.
     */
    protected void insertDataAndListen(@NotNull WorkQueueBufferStatus inWorkQueueBufferStatus) {

        startHibernateWithUser(getEciUserContext());
        _driveDataProvider.invalidate(ContextHelper.getThreadYardKey(), true);
        endHibernate();

        DatabaseHelper databaseHelper = getDatabaseHelper();
        databaseHelper.execute("truncate table work_queue_buffer_status");
        // The four time columns use %d and the rest use %s, with all ten values quoted. The time
        // getters must return integral values, or String.format throws.
        String insertSqlTemplate = "insert into work_queue_buffer_status " +
                " (qc_id, work_queue, entry_buffer_start," +
                "entry_buffer_start_time, " +
                " entry_buffer_end, entry_buffer_end_time, " +
                "exit_buffer_start, exit_buffer_start_time," +
                "exit_buffer_end, exit_buffer_end_time )  " +
                "values ('%s','%s', '%s', '%d',  '%s', '%d', '%s', '%d', '%s', '%d')";

        databaseHelper.execute(String.format(insertSqlTemplate,
                inWorkQueueBufferStatus.getQcId(),
                inWorkQueueBufferStatus.getWorkQueue(),
                inWorkQueueBufferStatus.getEntryBufferStart(),
                inWorkQueueBufferStatus.getEntryBufferStartTime(),
                inWorkQueueBufferStatus.getEntryBufferEnd(),
                inWorkQueueBufferStatus.getEntryBufferEndTime(),
                inWorkQueueBufferStatus.getExitBufferStart(),
                inWorkQueueBufferStatus.getExitBufferStartTime(),
                inWorkQueueBufferStatus.getExitBufferEnd(),
                inWorkQueueBufferStatus.getExitBufferEndTime()));
        sleep(10);
    }

    /**
     * Finds or creates the model named after the vessel class and fills it with default bins. It
     * then generates bin ancestors for all its descendants, stores the model gkey on the vessel
     * class and saves the class.
     */
    private static void generateShipBinModel(@NotNull VesselClass inVesselClass) {
        ShipBinModel shipBinModel = ShipBinModel.findOrCreateShipBinModel(inVesselClass.getVesclassName());
        ControlShipBinGenerator generator = new ControlShipBinGenerator("");
        generator.fillShipBinModelWithDefault(shipBinModel);
        AbstractBin.generateBinAncestorsForAllDescendants(shipBinModel.getAbnGkey(), MessageCollectorFactory.createMessageCollector());
        inVesselClass.setFieldValue(VesselField.VESCLASS_BIN_MODEL, shipBinModel.getAbnGkey());
        HibernateApi.getInstance().saveOrUpdate(inVesselClass);
    }

    /**
     * Per-instance emulation helper whose setUp and tearDown bracket each test.
     */
    private final EciEmulationTestHelper _teamsEmulationTestHelper = new TeamsEmulationTestHelper();
    private DatabaseHelper _databaseHelper;
    private UserContext _userContext;
    private boolean _isEciInitialized;
    private MuleTestComponent _muleTestComponent;

    private final IDriveDataProvider _driveDataProvider = (IDriveDataProvider) Roastery.getBean("eciDriveDataProvider");
    /**
     * getAssertNoErrorsTimingEventHandler makes a new wrapper around this single handler on each
     * call.
     */
    private final IEventBusResponseHandler _assertNoErrorsEventBusResponseHandler = new AssertNoErrorsEventBusResponseHandler();
}
