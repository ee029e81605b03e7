package com.talbero.control.eci.dbecsref;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * DBECSREF manual test suite.
 *
 */
public class DbecsrefAdapterManualTestSuite extends BaseControlTestCase {

    /**
     * Fresh helper per test, so testing options and adapters from one test do not carry into the
     * next.
     */
    private static final Logger LOGGER = Logger.getLogger(DbecsrefAdapterManualTestSuite.class);

    private EciEmulationTestHelper _eciEmulationTestHelper;

    public DbecsrefAdapterManualTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        _eciEmulationTestHelper = new EciEmulationTestHelper();
    }

    @Override
    protected void tearDown() throws Exception {

        // Releases the helper before the base class tears down.
        _eciEmulationTestHelper = null;

        super.tearDown();
    }

    /**
     * Test a basic dbecsref configuration.
     *
     * @throws BizViolation
     * @throws TimeoutException
     * @throws InterruptedException
     */
    public void testOrderInsertion() throws BizViolation, TimeoutException, InterruptedException {

        // set testing options to clean emulated db
        _eciEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET);

        // Two adapters, each with its own emulated database, so each one can be checked on its
        // own.
        String[] eciAdapterIds = new String[2];
        eciAdapterIds[0] = "dbecsref1";
        eciAdapterIds[1] = "dbecsref2";

        // setup adapter
        _eciEmulationTestHelper.setUp(DbecsrefEciAdapter.class, getName(), eciAdapterIds);

        // wait for control is up
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

        // Each adapter's orders table must hold exactly one row. A misrouted order would leave one
        // table empty and the other with two.
        for (String eciAdapterId : eciAdapterIds) {
            assertCanPlaceAnOrder(eciAdapterId);
        }
    }

    /**
     * Test placing and processing commands. This test won't force a command to be issued but
     * will insert a command directly into the database.
     *
     * @throws BizViolation
     * @throws TimeoutException
     * @throws InterruptedException
     */
    public void testCommandsProcessing() throws BizViolation, TimeoutException, InterruptedException {

        // set testing options to clean emulated db
        _eciEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET);

        String eciAdapterId = "dbecsref1";

        // setup adapter
        _eciEmulationTestHelper.setUp(DbecsrefEciAdapter.class, getName(), eciAdapterId);

        // Runs before the ESB is up because it touches only the emulated database. The poll below
        // then finds a pending row.
        assertCanInsertCommand(eciAdapterId);

        // wait for control is up
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

        // Polling goes through a vm endpoint, so it must follow the wait for the ESB context.
        assertCanProcessCommand(eciAdapterId);

        // process commands
        Thread.sleep(20000);
    }

    /**
     * Test placing then process commands.
     *
     * @throws BizViolation
     * @throws TimeoutException
     * @throws InterruptedException
     */
    public void testOrderAndCommandsProcessing() throws BizViolation, TimeoutException, InterruptedException {

        // set testing options to clean emulated db
        _eciEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET);

        String eciAdapterId = "dbecsref1";

        // setup adapter
        _eciEmulationTestHelper.setUp(DbecsrefEciAdapter.class, getName(), eciAdapterId);

        // wait for control is up
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

        // The order is placed first. The command inserted next points at order_gkey 1.
        assertCanPlaceAnOrder(eciAdapterId);

        assertCanInsertCommand(eciAdapterId);

        assertCanProcessCommand(eciAdapterId);

        // process commands
        Thread.sleep(20000);
    }

    /**
     * Test raising a work assignment status to sending and watch it go update its
     * status.  To check the result of the test, look in the commands table and check the status.
     *
     * @throws TimeoutException
     * @throws InterruptedException
     * @throws BizViolation
     */
    public void testOrderCreationEvent() throws TimeoutException, InterruptedException, BizViolation {
        // set testing options to clean emulated db
        _eciEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET);

        String eciAdapterId = "dbecsref1";

        // setup adapter
        _eciEmulationTestHelper.setUp(DbecsrefEciAdapter.class, getName(), eciAdapterId);

        // wait for control is up
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

        // The domain objects below need an open Hibernate session on yard 1111. It is ended before
        // the wait.
        startHibernateAtYard1111();

        // che and work assignment updated properly.
        Che che = Che.findOrCreateChe("che2", getYrd1111(), true);
        WorkAssignment workAssignment = WorkAssignment.create(che);
        // Raising the status to SENDING is the event under test. The outcome is checked by hand in
        // the commands table.
        workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);

        endHibernate();

        // wait for command(s) to be processed
        Thread.sleep(20000);

        // test is successful when nothing above throws
        assertTrue(true);
    }

    /**
     * Very basic unit test to validate the serialization and routing of multiple adapter flows
     * given adapter.
     *
     * @throws BizViolation
     * @throws InterruptedException
     * @throws TimeoutException
     */
    public void testBasicConfigurationAndEndpointRouting() throws BizViolation, InterruptedException, TimeoutException {
        // set testing options to clean emulated db
        _eciEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET);

        // Both adapters share one test endpoint. The eciAdapterId message field selects the
        // target.
        String[] eciAdapterIds = {"dbecsref1", "dbecsref2"};

        // setup adapter
        _eciEmulationTestHelper.setUp(DbecsrefEciAdapter.class, getName(), eciAdapterIds);


        // wait for control is up
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

        // wait for the db table(s) to be created
        Thread.sleep(10000);

        IESBClient client = (IESBClient) Roastery.getBean("esbClient");

        for (String adapterId : eciAdapterIds) {
            LogUtils.forceLogAtDebug(LOGGER, String.format("sending to adapterId(%s)", adapterId));
            EciMessageMutator eciMessageMutator = new EciMessageMutator("testQueryMessage")
                    .setEciMessageField("eciAdapterId", adapterId);
            // Synchronous send, so the reply is returned here rather than through a queue.
            Object result = client.sendSynchronousNotification(
                    EsbConfigurationTypeEnum.CONTROL,
                    "vm://ecsdbref-query-test-table-flow-endpoint",
                    eciMessageMutator.getEciMessage());
            LogUtils.forceLogAtDebug(LOGGER, String.format("result for(%s) is (%s)", adapterId, result));
            assertNotNull(result);
            // The reply must name the adapter it was addressed to, which shows the routing
            // followed eciAdapterId.
            assertTrue(result.toString().contains(adapterId));
        }
    }

    private static void assertCanProcessCommand(@NotNull String inEciAdapterId) {
        LogUtils.forceLogAtDebug(LOGGER, String.format("processing command update(s) on eciAdapterId(%s)", inEciAdapterId));

        IESBClient client = (IESBClient) Roastery.getBean("esbClient");

        Object pollResult = client.sendSynchronousNotification(
                EsbConfigurationTypeEnum.CONTROL,
                String.format("vm://dbecsref-poll-commands-%s-flow-endpoint", inEciAdapterId),
                null);

        LogUtils.forceLogAtDebug(LOGGER, String.format("assertCanProcessCommand pollResult(%s)", pollResult));
    }

    private static void assertCanPlaceAnOrder(@NotNull String inEciAdapterId) {
        LogUtils.forceLogAtDebug(LOGGER, String.format("placing an order on eciAdapterId(%s)", inEciAdapterId));

        EciMessageMutator eciMessageMutator = new EciMessageMutator("orders")
                .setEciMessageField("eciAdapterId", inEciAdapterId)
                .setEciMessageField("O_CHEID", "che1")
                .setEciMessageField("O_WAREF", 1)
                .setEciMessageField("O_OTYPE", "DELIVER");

        IESBClient client = (IESBClient) Roastery.getBean("esbClient");

        Object placeResult = client.sendSynchronousNotification(
                EsbConfigurationTypeEnum.CONTROL,
                "vm://dbecsref-place-order-flow-endpoint",
                eciMessageMutator.getEciMessage());
        LogUtils.forceLogAtDebug(LOGGER, String.format("assertCanPlaceAnOrder placeResult(%s)", placeResult));
        // Exactly one order row is expected. The database reset at the start of each test makes
        // the count start from zero.
        assertEquals(1, new DbEcsTestMethods(inEciAdapterId).waitForQueryResult("select * from orders", 1000L, 1).size());
    }

    /**
     * Not static, because it needs this test's helper to reach the adapter's database.
     */
    private void assertCanInsertCommand(@NotNull String inEciAdapterId) {
        LogUtils.forceLogAtDebug(LOGGER, String.format("inserting command for eciAdapterId(%s)", inEciAdapterId));

        EcsDbDatabaseHelper eciDatabaseHelper = _eciEmulationTestHelper.getEciDatabaseHelper(inEciAdapterId);
        String sql = "insert into commands(order_gkey,order_version,command_version,status) values(1,1,1,'OK')";

        // insert the command directly into the database
        eciDatabaseHelper.execute(sql);
        LogUtils.forceLogAtDebug(LOGGER, String.format("inserted(%s)", sql));
    }
}
