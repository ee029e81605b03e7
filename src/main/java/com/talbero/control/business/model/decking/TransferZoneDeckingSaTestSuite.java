package com.talbero.control.business.model.decking;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.extension.FrameworkExtensionTypes;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DeckingDetailsFieldsEnum;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServer;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.spatial.business.api.IGraphPathMatrix;
import com.talbero.spatial.business.api.IGraphPathMatrixManager;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.graph.Graph;
import com.talbero.spatial.business.model.graph.GraphPath;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardPropertyKeys;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.decking.ITZDeckerBaseDataProvider;
import com.talbero.yard.business.decking.ITZDeckerModifiedPenaltiesProvider;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardBinPath;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeTest;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Tests decking against a simulated transfer zone.
 * <p>
 * End-of-transfer-zone decking test for outbound vessel loads. Each pt.invoke runs in its own
 * transaction and must leave no messages. State that later steps need is carried between
 * transactions as primary keys and reloaded, not held as entities.
 * <p>
 * Test methods are reached by JUnit through reflection, not by direct calls.
 * <p>
 * Decking tests for transfer zone blocks; each step runs in its own persistence transaction so
 * later steps see committed data.
 * <p>
 * Tests for choosing the transfer zone block for outbound load WIs. Each step runs in its own
 * transaction, and state passes between steps only through the key fields below.
 * <p>
 * This is a single scenario test for decking into an end transfer zone. It uses stack block 0DCMP
 * and wheeled TZ block WC, joined by a ROWHIGH association. Each step runs in its own transaction
 * and asserts that no messages were collected, so later steps see the committed state of earlier
 * ones.
 * <p>
 * Tests decking onto the wheeled side transfer block SA from the ASC block 0ACMP. Each step runs
 * in its own transaction and passes state to the next through stored primary keys.
 * <p>
 * Transfer zone decking tests: each step runs in its own PersistenceTemplate transaction, and
 * state passes between steps only through the key and window fields below.
 * <p>
 * Tests transfer-zone decking for an inbound discharge while the modified-penalties provider
 * extension is replaced by a test script.
 * <p>
 * Runs transfer-zone decking scenarios on a host stack block and its wheeled transfer zone,
 * asserting which transfer-zone bin each work instruction is placed in.
 * <p>
 * Decking tests for a straddle-served end transfer zone ("WM") attached ROWHIGH to the ASC block
 * "0MCMP". AGVs dual-cycle through it: each one carries a discharge and then a load.
 * <p>
 * Transfer zone decking scenarios that check which transfer zone is chosen and that yard path
 * connectivity and AGV position are taken into account.
 * <p>
 * Each step runs in its own session opened at yard 1111. endHibernate commits, so later steps read
 * the state back from the database.
 * <p>
 * Transfer zone decking tests with the ascending lane order setting turned off, for a straddle and
 * a wheeled transfer zone block. Each step runs in its own PersistenceTemplate transaction, and an
 * assertFalse on the returned MessageCollector follows each one.
 * <p>
 * Decking scenarios for ASC blocks served by lift AGVs, each with a row-high wheeled transfer zone
 * and a column-low side zone. Each stage commits its setup with endHibernate() and then starts a
 * fresh session before the code under test runs.
 * <p>
 * Test suite for transfer-zone decking between ASC blocks and their paired wheeled TZ blocks,
 * driven through ASC and AGV task events.
 * <p>
 * Exercises transfer-zone (TZ) decking against work instructions that an ASC or AGV already holds,
 * using one ASC block with a row-high TZ "WM" and a column-low side TZ "SM".
 * <p>
 * Transfer-zone decking tests. Each test commits its setup in separate Hibernate sessions so the
 * code under test reads committed rows. Entities kept across sessions are reloaded by primary key
 * before use.
 * <p>
 * TZ decking tests against a set of ASC blocks with row-side and column-side transfer zones. The
 * suite uses its own yard model code and a setup flag shared across test instances.
 */
@SuppressWarnings({"UnusedDeclaration", "unchecked", "JpaQueryApiInspection"})
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

    /**
     * Holds the temporal-model setting as it was before the test, so that tearDown can put it
     * back.
     */
    private boolean _isTzDeckingTemporalModelOn;
    private static final String UFV_PREFIX = "TEST";
    private static final String BLOCK_PREFIXA = "0A";
    private static final String BLOCK_PREFIXB = "0B";
    private static final String BLOCK_PREFIXC = "0C";
    private static final String BLOCK_PREFIXD = "0D";
    private static final String BLOCK_PREFIXE = "0E";
    private static final String BLOCK_PREFIXF = "0F";
    private static final String BLOCK_PREFIXG = "0G";
    private static final String BLOCK_PREFIXH = "0H";
    private static final String BLOCK_PREFIXI = "0I";
    private static final String BLOCK_PREFIXK = "0K";
    private static final String BLOCK_PREFIXL = "0L";
    private static final String BLOCK_PREFIXM = "0M";
    private static final String BLOCK_PREFIXN = "0N";
    private static final String TZ_SD_NAMEA = "SA";
    private static final String TZ_WS_NAMEB = "WB";
    private static final String TZ_LS_NAMEB = "LB";
    private static final String TZ_SD_NAMEB = "SB";
    private static final String TZ_WS_NAMEC = "WC";
    private static final String TZ_WS_NAMED = "WD";
    private static final String TZ_WS_NAMEE = "WE";
    private static final String TZ_WS_NAMEE1 = "VE";
    private static final String TZ_WS_NAMEF = "WF";
    private static final String TZ_WS_NAMEF1 = "VF";
    private static final String TZ_WS_NAMEG = "WG";
    private static final String TZ_WS_NAMEH = "WH";
    private static final String TZ_SD_NAMEG = "SG";
    private static final String TZ_SD_NAMEH = "SH";
    private static final String TZ_WS_NAMEI = "WI";
    private static final String TZ_WS_NAMEK = "WK";
    private static final String TZ_WS_NAMEL = "WL";
    private static final String TZ_WS_NAMEM = "WM";
    private static final String TZ_SD_NAMEM = "SM";
    private static final String TZ_SD_NAMEN = "SN";
    private static final String STACK_STATUS_MEN_WORKING = "   M  ";
    private static final String STACK_STATUS_CHARGING = "         C";

    public TransferZoneDeckingSaTestSuite(String inS) {
        super(inS);
    }

    public static Test suite() {
        return new TestSuite(TransferZoneDeckingSaTestSuite.class);
    }

    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                ControlTestUtils.purgeAllServiceEventsAndAlarms();
                ControlTestUtils.purgeAllWorkInstructions();
                // Read before super.setUp() runs, so the value saved is the one the test started
                // with.
                _isTzDeckingTemporalModelOn = ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL.isOn(getTestUserContextAtYrd1111());
            }
        });
        // Any message collected in the transaction fails setup before the base fixture is built.
        assertFalse("setUp", msg.containsMessage());

        super.setUp();

        // Clears the live positionable cache for the thread's current yard. throwIfError makes a
        // failure here abort setup instead of passing silently.
        sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();

        // Raises logging for this suite and the TZ decking extension package to DEBUG. tearDown
        // does not lower these levels again.
        Logger.getLogger(TransferZoneDeckingSaTestSuite.class.getName()).setLevel(Level.DEBUG);
        LogUtils.setLogLevel("com.talbero.extension.decking.yard.tz", Level.DEBUG);

    }

    @Override
    protected void tearDown() throws Exception {
        // The base fixture is torn down first, and the settings are restored afterwards in their
        // own transaction.
        super.tearDown();

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // Ascending lane order is always forced back to true, whatever it was before. The
                // temporal model gets back the value saved in setUp.
                setSetting(ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER, true);
                setSetting(ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL, _isTzDeckingTemporalModelOn);
            }
        });
        assertFalse("tearDown", msg.containsMessage());
    }

    /**
     * Tests rule-based invalidation of servers.
     * The test lets the only server be invalidated, and verifies that
     * the model removed it.
     */
    public void testInvalidateServers() throws Exception {
        new PersistenceTemplate(getTestUserContextAtYrd1111()).invokeRunnable(() -> {

            QueueingModel mockModel = createMock(QueueingModel.class);
            QueueServer mockServer = createMock(QueueServer.class);
            // Must be a mutable list, because the extension is expected to remove the invalidated
            // server from it in place. The assertion below checks that the list is empty.
            Collection<QueueServer> serverList = Lists.newArrayList(mockServer);
            String serverName = "server";

            // These expectations script a first run: "removed" reads null, and the extension must
            // then set it to "yes". Each call is expected exactly once.
            expect(mockModel.getOptionalProperty("removed")).andReturn(null).once();
            mockModel.tempLog("TZ_Decker_Invalidate_Servers - start");
            expectLastCall().once();
            mockModel.setOptionalProperty("removed", "yes");
            expectLastCall().once();
            expect(mockModel.getServerExtInvalEnabled()).andReturn(true).once();
            expect(mockModel.getServers()).andReturn(serverList).once();
            expect(mockServer.getMayBeInvalidated()).andReturn(true).once();
            expect(mockServer.getName()).andReturn("server").once();
            // The log text must match exactly, including the name returned by getName() above.
            mockModel.tempLog("Server server is invalidated by external rule");
            expectLastCall().once();
            mockModel.tempLog("TZ_Decker_Invalidate_Servers - end");
            expectLastCall().once();

            // createMock is not strict about order, so call order is not checked. Any call that
            // was not recorded still fails at the moment it is made.
            replay(mockModel, mockServer);

            // Look up and invoke the extension.
            IExtension extension = ExtensionUtils.findExtension(
                    ContextHelper.getThreadUserContext(),
                    FrameworkExtensionTypes.BEAN_PROTOTYPE,
                    "BaseTZDeckerDataProvider");
            IExtensionClassProvider extClassProvider = (IExtensionClassProvider)
                    PortalApplicationContext.getBean("extensionClassProvider");
            // The data provider is the extension named "BaseTZDeckerDataProvider", instantiated
            // through the extension class provider bean rather than created directly.
            ITZDeckerBaseDataProvider baseTzDeckerDataProvider = (ITZDeckerBaseDataProvider)(extClassProvider.getExtensionClassInstance(extension));

            baseTzDeckerDataProvider.invalidateServers(mockModel);

            assertTrue("Server should be removed", serverList.isEmpty());

            // Fails if any recorded call did not happen the expected number of times.
            verify(mockModel, mockServer);

        }).throwIfError();
    }


    /**
     * Tests rule-based score of servers.
     */
    public void testSortServersByExternalScore() throws Exception {
        new PersistenceTemplate(getTestUserContextAtYrd1111()).invokeRunnable(() -> {

            QueueingModel mockModel = createMock(QueueingModel.class);

            // "sorted" reads null here, so the extension must run its full path and mark the model
            // with "yes".
            expect(mockModel.getOptionalProperty("sorted")).andReturn(null).once();
            mockModel.tempLog("TZ_Decker_Sort_Servers_By_External_Score - start");
            expectLastCall().once();
            mockModel.setOptionalProperty("sorted", "yes");
            expectLastCall().once();
            expect(mockModel.getServerExtScoringEnabled()).andReturn(true).once();
            // The extension is expected to pass true exactly; a call with false would not match
            // this expectation.
            mockModel.sortServersByExternalScore(true);
            expectLastCall().once();
            mockModel.tempLog("TZ_Decker_Sort_Servers_By_External_Score - end");
            expectLastCall().once();

            replay(mockModel);

            // Look up and invoke the extension.
            IExtension extension = ExtensionUtils.findExtension(
                    ContextHelper.getThreadUserContext(),
                    FrameworkExtensionTypes.BEAN_PROTOTYPE,
                    "BaseTZDeckerDataProvider");
            IExtensionClassProvider extClassProvider = (IExtensionClassProvider)
                    PortalApplicationContext.getBean("extensionClassProvider");
            ITZDeckerBaseDataProvider baseTzDeckerDataProvider = (ITZDeckerBaseDataProvider)(extClassProvider.getExtensionClassInstance(extension));

            baseTzDeckerDataProvider.sortServersByExternalScore(mockModel);

            verify(mockModel);

        }).throwIfError();
    }
    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);

    /**
     * Primary keys of the load work instructions. Each later transaction reloads its instruction
     * through _hibernateApi.
     * <p>
     * Primary keys of load orders created in one transaction and reloaded by key in a later one.
     * <p>
     * Kept as a field so a later transaction can reload the work instruction; anonymous callbacks
     * cannot assign to a local variable.
     * <p>
     * Keys are held in fields because the anonymous callbacks cannot assign to the test method's
     * locals. _wiKey1 is reused in turn for the discharges of equipment1, 2, 3 and 4.
     * <p>
     * These hold the primary keys of the load instructions created during setup. Later
     * transactions use them to reload the instructions.
     * <p>
     * Work instructions are kept as primary keys and reloaded in each later transaction. These are
     * fields because the anonymous callbacks cannot assign to the method's local variables.
     * <p>
     * These fields carry the work instruction key and time window from the transaction that
     * creates them into the next one.
     * <p>
     * Each step runs in its own transaction. Work instructions and machines pass between steps
     * only as the primary keys held here, and each transaction reloads them by key.
     * <p>
     * These keys are fields, not locals, because each step runs in a separate anonymous callback
     * that cannot assign to the method's local variables; they carry values from one transaction
     * to the next.
     */
    private Long _wiKey1;
    private Long _wiKey2;
    private Long _wiKey4;
    /**
     * This key belongs to the equipment5 discharge.
     */
    private Long _wiKey6;
    private Long _wiKey7;

    /**
     * Key of the reposition work assignment whose destination is tpForDriveInstruction. Later
     * steps switch it between ABORTED and ACCEPTED.
     */
    private Long    _waDestPosKey;

    /**
     * Primitive longs filled by unboxing the (Long) primary key casts, so a null key would throw
     * at assignment.
     */
    private long    _che4Key;
    private long    _che6Key;

    /**
     * Unit visit keys and planned to-positions of the twinned pair. They are used to build the
     * CheUnitAssignments in later transactions.
     */
    private Long _uyvGkey8;
    private Long _uyvGkey9;
    private LocPosition   _locPos8;
    private LocPosition   _locPos9;
    /**
     * From-position of the first carry instruction in the synchronous run. The decking history
     * record for unit 8 is checked against it.
     */
    private LocPosition   _carryWiFromPos;

    /**
     * Built in one transaction and reused unchanged in the next, so the second lookup must return
     * the same source TPs.
     */
    private CheUnitAssignment _cheUnitAssignment1;
    private CheUnitAssignment _cheUnitAssignment2;

    /**
     * Walks TP selection through a series of yard states: no solution, first TP, blocked TP,
     * avoided stack, restricted rows and columns, timed synchronous requests, and twinned carry
     * assignments. It ends by checking the persisted decking details.
     */
    public void testCreateOutboundEndTransferZoneWorkInstruction() throws Exception {
        final String equipmentId1 = "TEST0I01";
        final String equipmentId2 = "TEST0I02";
        final String equipmentId4 = "TEST0I04";
        final String equipmentId6 = "TEST0I06";
        final String equipmentId7 = "TEST0I07";
        final String equipmentId8 = "TEST0I08";
        final String equipmentId9 = "TEST0I09";
        final String equipmentIdOther1 = "TEST0IT1";
        final String equipmentIdOther2 = "TEST0IT2";
        final String equipmentIdOther3 = "TEST0IT3";

        // Holder for the two blocks, because the anonymous callbacks can only capture final
        // locals. The fields are filled inside the first transaction.
        final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

        final long[] plannedToTzColumns = {1, 1};
        final long[] posAtTzColumns = {1};

        try {
            // A BizViolation caught inside a callback fails the test at the step that failed.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // ASC
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    // Wheeled TZ
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

                    // The association is created only when none exists, so reruns reuse it.
                    // Existing associations of the ASC block are purged first so only the ROWHIGH
                    // one remains.
                    TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
                    if (tza == null) {
                        YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
                        // The Java assert runs only with assertions enabled. Without them a
                        // missing level-1 ancestor reaches findOrCreateTransferZoneAssociation as
                        // null.
                        YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1);
                        assert yardModel != null;
                        TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null,
                                TZBlockAssociationEnum.ROWHIGH, 0, 0);
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 1", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // Stack statuses for the TZ block are initialised and committed before the WS
                    // move-kind flag and the rack statuses are set in later transactions.
                    ControlTestUtils.initializeStackStatusForBlock("WI");
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 2", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    setTPRackStatusesForEndTZDecking("WI");
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 3", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
                        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0012.1", equipmentId2, null, "0I", false);
                        WorkInstruction tzOtherWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentIdOther1, null, "0I", false);
                        WorkInstruction tzOtherWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.05.82", _qcCheKey, "0015.1", equipmentIdOther2, null, "0I", false);

                        WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.04.82", _qcCheKey, "0014.1", equipmentId4, null, "0I", false);
                        // loadWi7 shares ship slot 01.03.82 with tzOtherWi1 but has its own move
                        // and equipment.
                        WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0015.2", equipmentId7, null, "0I", false);

                        Container.findOrCreateContainer(equipmentId4, "4200", DataSourceEnum.TESTING);

                        assertNotNull(tzOtherWi1);
                        assertNotNull(tzOtherWi2);

                        // confirm that work instruction was created
                        assertNotNull(loadWi1);
                        assertNotNull(loadWi2);
                        assertNotNull(tzOtherWi1);
                        assertNotNull(loadWi4);
                        assertNotNull(loadWi7);

                        _wiKey4 = (Long) loadWi4.getPrimaryKey();
                        _wiKey7 = (Long) loadWi7.getPrimaryKey();

                        // Assign TP locations to the other WIs
                        tzOtherWi1.setFieldValue(MovesField.WI_POSITION, LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WI0413.1", null, tzOtherWi1.getWiUfv().getBasicLength(), true));
                        tzOtherWi2.setFieldValue(MovesField.WI_POSITION, LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WI0414.1", null, tzOtherWi1.getWiUfv().getBasicLength(), true));

                        tzOtherWi1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
                        tzOtherWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
                        tzOtherWi1.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
                        tzOtherWi1.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);

                        tzOtherWi2.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
                        tzOtherWi2.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
                        // Physically dispatch tzOtherWi1
                        tzOtherWi1.setFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH, true);

                        _wiKey1 = (Long) loadWi1.getPrimaryKey();
                        _wiKey2 = (Long) loadWi2.getPrimaryKey();

                        // WS moves are turned off last, so the next transaction's request is
                        // expected to find no TP.
                        boolean allowWSMoves = false;
                        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, allowWSMoves);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 4", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

                    Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                    List<WorkInstruction> tzWiList = null;
                    boolean caughtBizViol = false;
                    try {
                        // With WS moves disallowed, the call must throw TZWI_NO_SOLUTIONS_FOUND
                        // and leave tzWiList null. caughtBizViol proves the exception was actually
                        // raised.
                        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Arrays.asList(loadWi1), null, updatedReservations,
                            0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                    } catch (BizViolation e) {
                        assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                        caughtBizViol = true;
                    }
                    assertTrue(caughtBizViol);
                    assertNull(tzWiList);

                    // WS moves are re-enabled. Then the last three rows, from maxRow - 2 to
                    // maxRow, are invalidated in every column, plus the last column of the first
                    // row. With maxRow 7 that is rows 5, 6 and 7.
                    boolean allowWSMoves = true;
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, allowWSMoves);
                    invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow() - 2L,
                        blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
                    invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(),
                        blTzPair._tzBlock.getMaxColumn(), blTzPair._tzBlock.getMaxColumn());
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 5", msg.containsMessage());

            // Aborted Destination Position is WI0411

            final String tpForDriveInstruction = "WI0411";
            final String tpForChe2LNP = "WI0412";
            final String tpForChe3LNP = "WI0413";
            final String tpForChe4LNP = "WI0414";
            final String tpForChe4LNPnew = "WI0454";
            final String tpForChe5LNP = "WI0455";
            final String tpForChe5LNPnew = "WI0432";

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        Che che1 = ControlTestUtils.initLiftAgvChe("AGV01");
                        assertNotNull(che1);

                        LocPosition destPosForAgv = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForDriveInstruction,
                            null, EquipBasicLengthEnum.BASIC20, false);
                        // The reposition to WI0411 is dispatched and then set to ABORTED in the
                        // same transaction, before its key is kept.
                        WorkAssignment waDestPos = BaseControlTestCase.getControlDispatcher().dispatchDriveInstruction(che1, destPosForAgv, DriveInstructionTypeEnum.REPOSITION);
                        assertNotNull(waDestPos);

                        Che che3 = ControlTestUtils.initAhtChe("AGV03", CheKindEnum.AGV);
                        assertNotNull(che3);
                        // che3 is reported at WI0413 and on its way to collect a container.
                        che3.setCheLastPosition(tpForChe3LNP);
                        che3.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe3LNP, "", EquipBasicLengthEnum.BASIC20, true));
                        che3.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

                        waDestPos.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
                        _waDestPosKey = (Long) waDestPos.getPrimaryKey();

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 6", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkAssignment waDestPos = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, _waDestPosKey);
                        assertEquals(WaStatusEnum.ABORTED, waDestPos.getWorkassignmentStatusEnum()); // aborted WI for destination
                        // load work instructions for TZ decking
                        WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

                        List<Serializable> avoidStackList = new ArrayList<Serializable>();
                        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        // The avoid list is empty. No reservation may be updated, and the first TP
                        // WI0411 is expected even though an aborted assignment targets it.
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi1), null, updatedReservations,
                            0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, avoidStackList, null, null, null, null);
                        assertTrue(updatedReservations.isEmpty());

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on the first TP
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0411.1", tzWi.getWiPosition().getPosSlot());

                        tzWi.getPrimaryKey();

                        waDestPos = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, _waDestPosKey);
                        // The assignment is set back to ACCEPTED. Unit 1 is purged so the next
                        // transaction can recreate it under the same equipment id.
                        waDestPos.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED); // leave available for dispatch
                        InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 7", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        // The instruction is recreated with the same plan, and _wiKey1 is replaced
                        // because the old unit was purged.
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
                        _wiKey1 = (Long) loadWi1.getPrimaryKey();

                        WorkAssignment waDestPos = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, _waDestPosKey);
                        waDestPos.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);

                        // che2 sits idle at WI0412, marked WORKING, with automatic dispatch
                        // suspended.
                        Che che2 = ControlTestUtils.initLiftAgvChe("AGV02");
                        che2.setCheLastPosition(tpForChe2LNP);
                        che2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe2LNP, "", EquipBasicLengthEnum.BASIC20, true));
                        che2.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
                        che2.setCheStatusEnum(CheStatusEnum.WORKING);
                        che2.setCheSuspendAutoDispatch(true);

                        assertTrue(CheStatusEnum.WORKING.equals(che2.getCheStatusEnum()));

                        // Column 1 of every TZ row gets a temporarily blocked status. This is what
                        // pushes the next choice off WI0411.
                        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 1, 1,
                            StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 8", msg.containsMessage());

            // Confirm that chosen stack is now bad and another is chosen.
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        WorkAssignment waDestPos = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, _waDestPosKey);
                        assertEquals(WaStatusEnum.ABORTED, waDestPos.getWorkassignmentStatusEnum()); // aborted WI for destination
                        // retrieve saved WI keys
                        WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
                        waDestPos = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, _waDestPosKey);
                        assertEquals(WaStatusEnum.ABORTED, waDestPos.getWorkassignmentStatusEnum());
                        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

                        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        // With column 1 blocked, WI0414.1 is expected instead of WI0411.1.
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi1), null, updatedReservations,
                            0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, new ArrayList<Serializable>(), null, null, null, null);
                        assertTrue(updatedReservations.isEmpty());

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on the next TP due to blocked TP
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0414.1", tzWi.getWiPosition().getPosSlot());

                        waDestPos = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, _waDestPosKey);
                        waDestPos.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED); // leave available for dispatch

                        // The column 1 block is removed so it does not affect the following steps.
                        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 1, 1);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }

                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 9", msg.containsMessage());

            // Generate WI for the next TP while first WI (WI0411) is in progress
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey7);
                        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        // loadWi7 is requested on its own, and WI0414.1 is expected again.
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi7), null, updatedReservations,
                            0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, new ArrayList<Serializable>(), null, null, null, null);
                        assertTrue(updatedReservations.isEmpty());

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on the next TP (WI0414) due to in progress WI0411
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0414.1", tzWi.getWiPosition().getPosSlot());

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 10", msg.containsMessage());

            // Allow vessel loads in column 2, invalidate move kinds at column 5 of the first row
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // Column 2 is limited to vessel loads in every row. Column 5 of the first row
                    // is invalidated.
                    allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 2, 2, Collections.singletonList(WiMoveKindEnum.VeslLoad));
                    invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), 5, 5);
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 11", msg.containsMessage());

            // Avoiding WI0414 leaves no solution
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        // che4 is idle at WI0414. Its key is kept because a later step moves it.
                        Che che4 = ControlTestUtils.initAhtChe("AGV04", CheKindEnum.AGV);
                        assertNotNull(che4);
                        che4.setCheLastPosition(tpForChe4LNP);
                        che4.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe4LNP, "", EquipBasicLengthEnum.BASIC20, true));
                        che4.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
                        _che4Key = (Long) che4.getPrimaryKey();

                        // The avoid list holds bin primary keys, not positions. Avoiding the
                        // WI0414 bin must leave no candidate.
                        LocPosition avoidPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe4LNP, null, EquipBasicLengthEnum.BASIC20, true);
                        List<Serializable> avoidStackList = new ArrayList<Serializable>();
                        avoidStackList.add(avoidPos.getPosBin().getPrimaryKey());

                        WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey4);
                        List<WorkInstruction> tzWiList = null;
                        boolean caughtBizViol = false;
                        try {
                            tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi4), null, new ArrayList<QueueJob>(),
                                0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, avoidStackList, null, null, null, null);

                        } catch (BizViolation e) {
                            assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                            caughtBizViol = true;
                        }
                        assertTrue(caughtBizViol);
                        // Either a null or an empty list is accepted alongside the expected
                        // TZWI_NO_SOLUTIONS_FOUND.
                        assertTrue(tzWiList == null || tzWiList.isEmpty());

                        // Vessel loads are allowed again at column 5 of the first row. This
                        // reopens the slot that the next transaction expects, WI0425.1.
                        allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), 5, 5, Collections.singletonList(WiMoveKindEnum.VeslLoad));
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 12", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey4);
                        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi4), null, updatedReservations,
                            0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, new ArrayList<Serializable>(), null, null, null, null);
                        assertTrue(updatedReservations.isEmpty());

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on WI0425
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0425.1", tzWi.getWiPosition().getPosSlot());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 13", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // Every TZ stack is invalidated, then only row maxRow - 2 is reopened for
                    // vessel loads. With maxRow 7 that leaves row 5. Rack statuses are reset
                    // afterwards.
                    invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
                    allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow() - 2L, blTzPair._tzBlock.getMaxRow() - 2L,
                        blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), Collections.singletonList(WiMoveKindEnum.VeslLoad));
                    setTPRackStatusesForEndTZDecking("WI");
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 14", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey2);
                        // This request uses the asynchronous transfer type. Only the bin name
                        // WI0434 is checked, not the slot.
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi2), null, new ArrayList<QueueJob>(),
                            0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, new ArrayList<Serializable>(), null, null, null, null);

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on the next TP (WI0434)
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0434", tzWi.getWiPosition().getPosBin().getAbnName());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 15", msg.containsMessage());

            // Clear Moves and Toggle Grouping Ability
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        // Obsoletable deletes are enabled before the ASC, move and history purges
                        // below.
                        _hibernateApi.setObsoletableDeleteEnabled(true);
                        ControlTestUtils.purgeAllAscs();
                        purgeMovesAndHistory();

                        // Set WS ASC Loads and Discharges to Allowed
                        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

                        // Uses the ASC block stack at row index 1, column index 3, addressed as
                        // "<stack>.<tier 1>". An outbound reservation to WI0411 is arranged for
                        // AGV05 and ASCX0 with equipmentIdOther3.
                        YardSection sect = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, 1);
                        YardStack stk = YardStack.findYardStackFromSectionAndColumnIndex(sect, 3);
                        arrangeTPReservationForOutboundAGVandASC(blTzPair._ascBlock, blTzPair._tzBlock, stk.getAbnName() + "." + stk.getTierName(1L),
                            tpForDriveInstruction, equipmentIdOther3, "AGV05", "ASCX0");

                        setTPRackStatusesForWholeEndTZRow("WI", "04");
                        new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 60000L),
                            new Date(ArgoUtils.timeNowMillis() + 240000L));
                        // These three status edits combine. With minColumn 1, columns 3 to
                        // maxColumn are blocked, columns 4 and 5 are then cleared, and column 2 is
                        // blocked. That leaves columns 1, 4 and 5 open.
                        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn() + 2, blTzPair._tzBlock.getMaxColumn(),
                            StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

                        // loadWi6 is created while the column blocks are being rearranged. Only
                        // the final state is committed with it.
                        WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.04.83", _qcCheKey, "0014.2", equipmentId6, null, "0I", false);
                        assertNotNull(loadWi6);
                        _wiKey6 = (Long) loadWi6.getPrimaryKey();

                        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 4, 5);

                        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 2, 2,
                            StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

                        // che4 moves to WI0454 and heads to drop a container. che5 is idle with
                        // last position WI0455 and last-known position WI0432.
                        Che che4 = (Che) _hibernateApi.load(Che.class, _che4Key);
                        che4.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe4LNPnew, "", EquipBasicLengthEnum.BASIC20, true));
                        che4.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);

                        Che che5 = ControlTestUtils.initAhtChe("AGV05", CheKindEnum.AGV);
                        assertNotNull(che5);
                        che5.setCheLastPosition(tpForChe5LNP);
                        che5.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
                        che5.getPrimaryKey();
                        che5.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe5LNPnew, "", EquipBasicLengthEnum.BASIC20, true));

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 16", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);

                        // The window opens 60 000 ms from now and closes 240 000 ms from now, a
                        // span of three minutes. With a synchronous request, WI0415 is expected.
                        QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 60000L),
                            new Date(ArgoUtils.timeNowMillis() + 240000L));
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi6), timeWindow, new ArrayList<QueueJob>(),
                            0, QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, new ArrayList<Serializable>(), null, null, null, null);

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on the next TP (WI0415)
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0415", tzWi.getWiPosition().getPosBin().getAbnName());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 17", msg.containsMessage());

            // Set up twinned load plans for two units
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        // Two loads are planned with forward doors and twinned. Their unit visit
                        // keys and to-positions are kept for the CheUnitAssignments.
                        WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.83", _qcCheKey, "0031.1", equipmentId8, null, "0I", false);
                        WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.83", _qcCheKey, "0032.1", equipmentId9, null, "0I", false);

                        assertNotNull(loadWi8);
                        assertNotNull(loadWi9);

                        loadWi8.updateWiDoorDirection(DoorDirectionEnum.FWD);
                        loadWi9.updateWiDoorDirection(DoorDirectionEnum.FWD);
                        ControlTestUtils.twinUpPlans(loadWi8, loadWi9);
                        _uyvGkey8 = (Long) loadWi8.getWiUyv().getPrimaryKey();
                        _uyvGkey9 = (Long) loadWi9.getWiUyv().getPrimaryKey();

                        Che che6 = ControlTestUtils.initLiftAgvChe("AGV06");
                        _che6Key = (Long) che6.getPrimaryKey();

                        _locPos8 = loadWi8.getWiToPosition();
                        _locPos9 = loadWi9.getWiToPosition();

                        setTPRackStatusesForWholeEndTZRow("WI", "04");
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 18", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        // Asynchronous requests for the twinned pair. Only the second assignment
                        // has its redecking preference set to NONE.
                        _cheUnitAssignment1 = new CheUnitAssignment(_uyvGkey8, _locPos8, QueueServerClass.getAsynchronousTransferTypeRequest(false));
                        _cheUnitAssignment2 = new CheUnitAssignment(_uyvGkey9, _locPos9, QueueServerClass.getAsynchronousTransferTypeRequest(false));

                        _cheUnitAssignment2.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);

                        Che che6 = Che.hydrate(_che6Key);

                        // Check Carry-After and Carry-Before WI Found
                        WorkInstruction carryWi1 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment1, che6);
                        WorkInstruction carryWi2 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment2, che6);
                        // Carry instructions for the two units are expected to come from WI0435
                        // and WI0415.
                        assertEquals("WI0435", carryWi1.getWiFromPosition().getPosBin().getAbnName());
                        assertEquals("WI0415", carryWi2.getWiFromPosition().getPosBin().getAbnName());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 19", msg.containsMessage());


            // The same assignments are resolved again for che6 in a new transaction and must give
            // the same bins. Decking history is then purged, so the records checked below come
            // only from the synchronous run.
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        Che che6 = Che.hydrate(_che6Key);

                        // Check Carry-After and Carry-Before WI Found
                        WorkInstruction carryWi1 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment1, che6);
                        WorkInstruction carryWi2 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment2, che6);
                        assertEquals("WI0435", carryWi1.getWiFromPosition().getPosBin().getAbnName());
                        assertEquals("WI0415", carryWi2.getWiFromPosition().getPosBin().getAbnName());


                        InventoryTestUtils.purgeAllDeckingHistoryRecords();
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 20", msg.containsMessage());

            // Repeat with synchronous transfer type requests
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        // Synchronous requests for the same units move the expected sources to
                        // WI0475 and WI0455.
                        _cheUnitAssignment1 = new CheUnitAssignment(_uyvGkey8, _locPos8, QueueServerClass.getSynchronousTransferTypeRequest(false));
                        _cheUnitAssignment2 = new CheUnitAssignment(_uyvGkey9, _locPos9, QueueServerClass.getSynchronousTransferTypeRequest(false));

                        _cheUnitAssignment2.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);

                        Che che6 = Che.hydrate(_che6Key);

                        // Check Carry-After and Carry-Before WI Found
                        WorkInstruction carryWi1 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment1, che6);
                        WorkInstruction carryWi2 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment2, che6);
                        assertEquals("WI0475", carryWi1.getWiFromPosition().getPosBin().getAbnName());
                        assertEquals("WI0455", carryWi2.getWiFromPosition().getPosBin().getAbnName());

                        // Save TP for later comparison
                        _carryWiFromPos = carryWi1.getWiFromPosition();

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 21", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    boolean jsonDeserializationOk = false;
                    try {
                        // The first decking history record of unit 8 is used. Its details are a
                        // JSON object, read by Jackson into a plain Map.
                        List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit(_uyvGkey8);

                        DeckingHistory dhRecord = historyList.get(0);
                        String details = dhRecord.getDhDetails();

                        ObjectMapper reader = new ObjectMapper();
                        Map<String, Serializable> detailsMap = (Map) reader.readValue(details, Map.class);

                        // Verify the optimization urgency
                        String urgencyStr = (String) detailsMap.get(DeckingDetailsFieldsEnum.URGENCY.getKey());
                        // Map values are compared through toString, so the numeric type Jackson
                        // picks does not matter.
                        assertEquals("NON_URGENT", urgencyStr);

                        // Verify the TRAFFIC REGIMES
                        Map<String, String> trafficRegimesMap = (Map<String, String>) detailsMap.get(DeckingDetailsFieldsEnum.TRAFFIC_REGIMES.getKey());
                        assertEquals(QueueingModel.TrafficRegime.MEDIUM.toString(), trafficRegimesMap.get(QueueServerClass.getUndefinedTypeName()));
                        assertEquals(QueueingModel.TrafficRegime.MEDIUM.toString(), trafficRegimesMap.get(QueueServerClass.getAsynchronousTypeName()));
                        assertEquals(QueueingModel.TrafficRegime.MEDIUM.toString(), trafficRegimesMap.get(QueueServerClass.getSynchronousTypeName()));

                        // Verify the final penalty map
                        Map<String, Serializable> scoresMap = (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.APPLIED_PENALTIES.getKey());
                        // The chosen slot has four entries, three penalties plus the total: 1 + 50
                        // + 14 = 65.
                        assertEquals(4, scoresMap.size());
                        assertNotNull(scoresMap.get("ASNCPR"));
                        assertEquals("1", scoresMap.get("ASNCPR").toString());
                        assertNotNull(scoresMap.get("TZCONG"));
                        assertEquals("50", scoresMap.get("TZCONG").toString());
                        assertNotNull(scoresMap.get("DISTML"));
                        assertEquals("14", scoresMap.get("DISTML").toString());
                        assertNotNull(scoresMap.get("Total Score"));
                        assertEquals("65", scoresMap.get("Total Score").toString());

                        // Alternative slots are keyed by the title key with the index 1 or 2
                        // appended. Their penalty maps use the same suffixes.
                        assertEquals("WI0454.1", detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_TITLE.getKey() + 1).toString());
                        assertEquals("WI0415.1", detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_TITLE.getKey() + 2).toString());

                        // Verify penalty map of the first alternative
                        Map<String, Serializable> scoresMap1 = (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_PENALTIES.getKey() + 1);
                        // The first alternative has five penalties plus the total: 3 + 1 + 14 +
                        // 100 + 50 = 168.
                        assertEquals(6, scoresMap1.size());
                        assertNotNull(scoresMap1.get("AGVAWY"));
                        assertEquals("3", scoresMap1.get("AGVAWY").toString());
                        assertNotNull(scoresMap1.get("ASNCPR"));
                        assertEquals("1", scoresMap1.get("ASNCPR").toString());
                        assertNotNull(scoresMap1.get("DISTML"));
                        assertEquals("14", scoresMap1.get("DISTML").toString());
                        assertNotNull(scoresMap1.get("PRTPOV"));
                        assertEquals("100", scoresMap1.get("PRTPOV").toString());
                        assertNotNull(scoresMap1.get("TZCONG"));
                        assertEquals("50", scoresMap1.get("TZCONG").toString());
                        assertNotNull(scoresMap1.get("Total Score"));
                        assertEquals("168", scoresMap1.get("Total Score").toString());

                        // Verify penalty map of the second alternative
                        Map<String, Serializable> scoresMap2 = (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_PENALTIES.getKey() + 2);
                        // The second alternative has three penalties plus the total: 14 + 500 + 50
                        // = 564. Both alternatives score above the chosen slot's 65.
                        assertEquals(4, scoresMap2.size());
                        assertNotNull(scoresMap2.get("DISTML"));
                        assertEquals("14", scoresMap2.get("DISTML").toString());
                        assertNotNull(scoresMap2.get("TTPOVR"));
                        assertEquals("500", scoresMap2.get("TTPOVR").toString());
                        assertNotNull(scoresMap2.get("TZCONG"));
                        assertEquals("50", scoresMap2.get("TZCONG").toString());
                        assertNotNull(scoresMap2.get("Total Score"));
                        assertEquals("564", scoresMap2.get("Total Score").toString());

                        jsonDeserializationOk = true;

                        // The flag is set before this check, so an IOException from here on does
                        // not fail the assertion in the catch.
                        DeckingTestUtils.assertDeckingHistoryRecordCreated(_uyvGkey8, DeckingTypeEnum.TZ_DECKING.getKey(), _carryWiFromPos);
                    } catch (IOException e) {
                        // A parse failure in readValue leaves the flag false, so this assertion
                        // fails.
                        assertTrue(jsonDeserializationOk);
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 9", msg.containsMessage());

        } finally {
            // Cleanup runs in its own transaction after any outcome. It purges the units of all
            // ten equipment ids used above.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther2);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther3);
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: finally", msg.containsMessage());
        }
    }
	private Long _wiKey3;

	/**
	 * Three single-load rounds (plans at rows 21, 22, 23), then a twin-load round. Each round
	 * expects the load decked at W0212 and exactly one other reservation in that column shifted to
	 * the window end or later.
	 */
	public void testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations() throws Exception {

		final String equipmentId1 = "TEST0I01";
		final String equipmentId2 = "TEST0I02";
		final String equipmentId3 = "TEST0I03";

		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		final DeckingTestUtils.BlockTZPair blTzPairOther = new DeckingTestUtils.BlockTZPair();

		// Column arrays handed to the plan setup for the planned-to-TZ and already-at-TZ
		// containers.
		final long[] plannedToTzColumns = new long[]{1L, 1L};
		final long[] posAtTzColumns = new long[]{1L};

		final String[] containerIDs = {"TESTTOTZ001", "TESTTOTZ002", "TESTATTZ003"};

		try {

			// Each invoke runs its own transaction. Entities are not carried across callbacks;
			// keys are kept in fields and reloaded.
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Purge the containers.
					for (String cntrId : containerIDs) {
						// Purged first so leftovers from an earlier aborted run do not affect the
						// setup.
						InventoryTestUtils.purgeUnitsByEqId(cntrId);
					}
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL001");
					InventoryTestUtils.purgeUnitsByEqId("TESTTZAC002");
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL003");

					// Find-or-create, so reruns reuse the same blocks instead of adding new ones.
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

					// Create the TZ association if the block has none; purge any stale ones first.
					TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(
							blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
					// This yard model, taken from the first ASC block, is also used for the second
					// pair's association below.
					YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
					// A Java assert, checked only when the JVM runs with assertions enabled.
					assert yardModel != null;
					// An existing ROWHIGH association is kept as it is; other associations are
					// purged only when none is found.
					if (tza == null) {
						YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock); 
						TransferZoneAssociation.findOrCreateTransferZoneAssociation(
								yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
					}

					blTzPairOther._ascBlock = YardTestUtils.findOrCreateStackBlock("0KCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					blTzPairOther._tzBlock = YardTestUtils.findOrCreateStackBlock("WK", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
					
					// Create the TZ association if the block has none; purge any stale ones first.
					tza = TransferZoneAssociation.findTzAssociationForStowBlock(
							blTzPairOther._ascBlock, TZBlockAssociationEnum.ROWHIGH);
					if (tza == null) {
						YardTestUtils.purgeAllTZAssociations(blTzPairOther._ascBlock); 
						TransferZoneAssociation.findOrCreateTransferZoneAssociation(
								yardModel, blTzPairOther._ascBlock, blTzPairOther._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
					}
				}
			});
			// Checked after invoke returns, so messages raised anywhere in the transaction fail
			// the step.
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 1", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Set the block status to allowing moves
					ControlTestUtils.initializeStackStatusForBlock("WI");
					ControlTestUtils.initializeStackStatusForBlock("WK");

					// Make the TZ block accepting
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
					setWSMoveKindAllowedForTZ(blTzPairOther._tzBlock, true);
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 2", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// Add plans for the three containers at row 21
						addPlansToContainersForTZDeckingTest(containerIDs, 3, blTzPair._ascBlock, blTzPair._tzBlock, 21L,
								"AGV9", "ASC9", plannedToTzColumns, posAtTzColumns);
						// Add three inbound reservations
						add3InboundTzReservations(blTzPair._ascBlock, blTzPair._tzBlock, blTzPairOther._tzBlock, 21);
						// Disable move kinds from the third column on
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn()+2, blTzPair._tzBlock.getMaxColumn());
						// Completed reservation records for rows 21 and 22
						populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair._tzBlock, 21L, 22L, false);
					} catch (BizViolation inBizViolation) {
						// The violation is logged and fails the test at this step.
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}

				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 3", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// Add a container load order
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
						assertNotNull(loadWi1);
						
						// Overwritten in every round; only the latest load order's key is kept.
						_wiKey1 = (Long) loadWi1.getPrimaryKey();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}

				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 4", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {

						// Reloaded by key because the instance from the previous transaction is
						// not reused here.
						WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);		
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(loadWi1);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						// Window runs from now + 25 min (25 * 60 * 1000 = 1,500,000 ms) to now +
						// 35 min (2,100,000 ms), about 10 minutes wide. The clock is read twice,
						// so the width can exceed 600,000 ms by a few ms. The products fit in an
						// int before being added to the long.
						QueueTimeWindow timeWindow = new QueueTimeWindow(
								new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 35 * 60 * 1000));

						// updatedReservations is filled by this call, which is why it starts empty
						// and is only read afterwards.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
								wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						// Looking for W0212 to be decked
						WorkInstruction tzWi = tzWiList.get(0);
						assertEquals("W0212", tzWi.getWiPosition().getPosBin().getAbnName());

						// The six updated reservations are fixed by the setup in the preceding
						// transactions; a change there changes this count.
						assertEquals(6L, updatedReservations.size());

						int countShiftedJobsThisTP = 0;
						// The decked bin is downcast to a YardStack so its column index can be
						// compared with each job's stack.
						YardStack deckedTP = (YardStack) _hibernateApi.downcast(tzWi.getWiPosition().getPosBin(), YardStack.class);
						// Exactly one other job in the decked column must start at or after the
						// window end.
						for (QueueJob job : updatedReservations) {
							YardStack jobStack = (YardStack) _hibernateApi.load(YardStack.class, job.getServerKey());
							// Count other jobs in the decked column that start at or after the end of the time window
							if (!wiList.get(0).getPrimaryKey().equals(job.getClientKey())) {
								if (jobStack.getAstColIndex().equals(deckedTP.getAstColIndex()) &&
										(job.getReservationStart().after(timeWindow.getEnd()) || job.getReservationStart().equals(timeWindow.getEnd()))) {
									countShiftedJobsThisTP++;
								}
							}
						}
						assertEquals(1L, countShiftedJobsThisTP);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}

				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 5 " + msg.getMessages(), msg.containsMessage());

			// Clears the previous round's moves and units so the next round's reservations start
			// from a known state.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@SuppressWarnings("unchecked")
				protected void doInTransaction() {
					// Cleanup
					purgeMovesAndHistory();
					for (String cntrId : containerIDs) {
						InventoryTestUtils.purgeUnitsByEqId(cntrId);
					}
					purgeUnitsReferencingBins(blTzPair._tzBlock, blTzPairOther._tzBlock, 22);
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL001");
					InventoryTestUtils.purgeUnitsByEqId("TESTTZAC002");
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL003");
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: purge 1", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// Completed reservation records for rows 21 and 22 are repopulated after
						// the purge, before the row 22 plans are added.
						populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair._tzBlock, 21L, 22L, false);
						// Add plans for the three containers at row 22
						addPlansToContainersForTZDeckingTest
								(containerIDs, 3, blTzPair._ascBlock, blTzPair._tzBlock, 22L, "AGV9", "ASC9", plannedToTzColumns, posAtTzColumns);
						// Add three inbound reservations
						add3InboundTzReservations(blTzPair._ascBlock, blTzPair._tzBlock, blTzPairOther._tzBlock, 22);
						// Disable move kinds on all rows but the first
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
						// Disable move kinds from the third column on
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn() + 2, blTzPair._tzBlock.getMaxColumn());
						// Removes the previous round's unit before a load order for the same
						// equipment id is created again in the next transaction.
						InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 6", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Add a container load order
					try {
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
						assertNotNull(loadWi1);
						
						_wiKey1 = (Long) loadWi1.getPrimaryKey();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 7", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);		
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(loadWi1);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						QueueTimeWindow timeWindow = new QueueTimeWindow(
								new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 35 * 60 * 1000));

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
								wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						// Looking for W0212 to be decked
						WorkInstruction tzWi = tzWiList.get(0);
						assertEquals("W0212", tzWi.getWiPosition().getPosBin().getAbnName());

						assertEquals(6L, updatedReservations.size());

						int countShiftedJobsThisTP = 0;
						YardStack deckedTP = (YardStack) _hibernateApi.downcast(tzWi.getWiPosition().getPosBin(), YardStack.class);
						for (QueueJob job : updatedReservations) {
							YardStack jobStack = (YardStack) _hibernateApi.load(YardStack.class, job.getServerKey());
							// Count other jobs in the decked column that start at or after the end of the time window
							if (!wiList.get(0).getPrimaryKey().equals(job.getClientKey())) {
								if (jobStack.getAstColIndex().equals(deckedTP.getAstColIndex()) &&
										(job.getReservationStart().after(timeWindow.getEnd()) || job.getReservationStart().equals(timeWindow.getEnd()))) {
									countShiftedJobsThisTP++;
								}
							}
						}
						assertEquals(1L, countShiftedJobsThisTP);

						wiList.clear();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 8", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@SuppressWarnings("unchecked")
				protected void doInTransaction() {
					// Cleanup
					purgeMovesAndHistory();
					// Unlike the first cleanup, this one also purges AHTs and ASCs before the row
					// 23 round.
					ControlTestUtils.purgeAllAhts();
					ControlTestUtils.purgeAllAscs();
					for (String cntrId : containerIDs) {
						InventoryTestUtils.purgeUnitsByEqId(cntrId);
					}
					purgeUnitsReferencingBins(blTzPair._tzBlock, blTzPairOther._tzBlock, 22);
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL001");
					InventoryTestUtils.purgeUnitsByEqId("TESTTZAC002");
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL003");
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: purge 2", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair._tzBlock, 21L, 22L, false);
						// Add plans for the three containers at row 23
						addPlansToContainersForTZDeckingTest
								(containerIDs, 3, blTzPair._ascBlock, blTzPair._tzBlock, 23L, "AGV9", "ASC9", plannedToTzColumns, posAtTzColumns);
						purgeUnitsReferencingBins(blTzPair._tzBlock, blTzPairOther._tzBlock, 23);
						// Add three inbound reservations
						add3InboundTzReservations(blTzPair._ascBlock, blTzPair._tzBlock, blTzPairOther._tzBlock, 23);
						// Disable move kinds on all rows but the first
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
						// Disable move kinds from the third column on
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn() + 2, blTzPair._tzBlock.getMaxColumn());
						InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 9", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Add a container load order
					try {
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking
								(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
						assertNotNull(loadWi1);
						
						_wiKey1 = (Long) loadWi1.getPrimaryKey();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 10", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);		
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(loadWi1);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						QueueTimeWindow timeWindow = new QueueTimeWindow(
								new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 35 * 60 * 1000));

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
								wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						// Looking for W0212 to be decked
						WorkInstruction tzWi = tzWiList.get(0);
						assertEquals("W0212", tzWi.getWiPosition().getPosBin().getAbnName());

						int countShiftedJobsThisTP = 0;
						YardStack deckedTP = (YardStack) _hibernateApi.downcast(tzWi.getWiPosition().getPosBin(), YardStack.class);
						for (QueueJob job : updatedReservations) {
							YardStack jobStack = (YardStack) _hibernateApi.load(YardStack.class, job.getServerKey());
							// Count other jobs in the decked column that start at or after the end of the time window
							if (!wiList.get(0).getPrimaryKey().equals(job.getClientKey())) {
								if (jobStack.getAstColIndex().equals(deckedTP.getAstColIndex()) &&
										(job.getReservationStart().after(timeWindow.getEnd()) || job.getReservationStart().equals(timeWindow.getEnd()))) {
									countShiftedJobsThisTP++;
								}
							}
						}
						assertEquals(1L, countShiftedJobsThisTP);

						wiList.clear();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 11", msg.containsMessage());

			// Twin pair: both orders use the twin flag, forward door direction and are twinned
			// together before transfer decking.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Add twin container load orders
					try {
						WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId2, null, "0I", true);
						WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId3, null, "0I", true);
						assertNotNull(loadWi2);
						assertNotNull(loadWi3);
						
						loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
						loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
						
						ControlTestUtils.twinUpPlans(loadWi2, loadWi3);
						
						_wiKey2 = (Long) loadWi2.getPrimaryKey();
						_wiKey3 = (Long) loadWi3.getPrimaryKey();
						
						// Allow vessel loads on the first two rows
						allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow()+1,
								blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), Collections.singletonList(WiMoveKindEnum.VeslLoad));

						// Disable move kinds from the third column on
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn()+2, blTzPair._tzBlock.getMaxColumn());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 12", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey2);
						WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);

						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(loadWi2);
						wiList.add(loadWi3);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        updatedReservations.clear();

						QueueTimeWindow timeWindow = new QueueTimeWindow(
								new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 35 * 60 * 1000));

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
								wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						// The twin pair yields two transfer orders: the first is expected at
						// W0222, the second at W0212.
						WorkInstruction tzWi = tzWiList.get(0);
						assertEquals("W0222", tzWi.getWiPosition().getPosBin().getAbnName());
						tzWi = tzWiList.get(1);
						assertEquals("W0212", tzWi.getWiPosition().getPosBin().getAbnName());

						assertEquals(6L, updatedReservations.size());

						int countShiftedJobsThisTP = 0;
						// tzWi was reassigned to the second entry above, so the column counted
						// below is the W0212 stack, not W0222.
						YardStack deckedTP = (YardStack) _hibernateApi.downcast(tzWi.getWiPosition().getPosBin(), YardStack.class);
						for (QueueJob job : updatedReservations) {
							YardStack jobStack = (YardStack) _hibernateApi.load(YardStack.class, job.getServerKey());
							// Count other jobs in the decked column that start at or after the end of the time window
							if (!wiList.get(0).getPrimaryKey().equals(job.getClientKey())) {
								if (jobStack.getAstColIndex().equals(deckedTP.getAstColIndex()) &&
										(job.getReservationStart().after(timeWindow.getEnd()) || job.getReservationStart().equals(timeWindow.getEnd()))) {
									countShiftedJobsThisTP++;
								}
							}
						}
						assertEquals(1L, countShiftedJobsThisTP);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 13", msg.containsMessage());

		} finally {
			// Runs even when an assertion above fails, in a fresh transaction, so the test's units
			// and positionables are removed either way.
			PersistenceTemplate pt = new PersistenceTemplate(this.getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL001");
					InventoryTestUtils.purgeUnitsByEqId("TESTTZAC002");
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL003");
					purgeAddedPositionables(false);
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: finally", msg.containsMessage());
		}
	}

  /**
   * Creates a load work instruction for the end transfer zone and checks the from-position picked for it
   * when simultaneous double decking is allowed.
   */
  public void testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking() throws Exception {
    final String equipmentId1 = "TEST0I01";
    // Filled in the first transaction and read by later ones; the final holder lets the anonymous
    // callbacks share it.
    final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
    try {
      PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
          blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
          YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
          // Checked only when assertions are enabled in the JVM.
          assert(yardModel != null);

          // An existing ROWHIGH association is reused; otherwise every association of the stack
          // block is purged first so the new one is the only one.
          TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
          if (tza == null) {
            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
          }
        }
      });
      assertFalse("testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking: 1", msg.containsMessage());

      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          ControlTestUtils.initializeStackStatusForBlock("WI");
          setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        }
      });
      assertFalse("testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking: 2", msg.containsMessage());

      final long usedTZSectionRow = END_TZ_ROWS_START_AT;
      populatePositionablesAtTZinMultipleTransactions(blTzPair, usedTZSectionRow, false);

      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            //Temporarily block the whole TZ block, then clear the status of its second-to-last column
            YardTestUtils.findOrCreateStackStatusForWholeBlock(blTzPair._tzBlock, StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
            // Only column maxColumn - 1 is unblocked, across every row, so it is the one column
            // left open in the TZ block.
            YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMaxColumn() - 1, blTzPair._tzBlock.getMaxColumn() - 1);
            //setup stackstatuses for rack "04" of the end TZ row
            setTPRackStatusesForWholeEndTZRow("WI", "04");
            //setup a Load WI and remember its key
            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
            _wiKey1 = (Long) loadWi1.getPrimaryKey();
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
            fail(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking: 3", msg.containsMessage());

      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            //find wi details
            WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey1);

            //find create transfer WIs
            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            wiList.add(loadWi1);

            Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
            // The window opens 300000 ms (5 min) from now and closes 30 * 54000 = 1620000 ms (27
            // min) from now.
            QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 300000L), new Date(ArgoUtils.timeNowMillis() + (30 * 54000L)));

            _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            // The expected slot follows from the statuses set in the previous transaction;
            // changing them changes this value.
            TestCase.assertEquals("WI0454.1", loadWi1.getWiFromPosition().getPosSlot());
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
            fail(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking: 4", msg.containsMessage());
    } finally {
      PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
          purgeAddedPositionables(false);
        }
      });
      assertFalse("testCreateOutboundEndTransferZoneWorkInstructionAllowSimultaneousDoubleDecking: finslly", msg.containsMessage());
    }
  }
	private Long _wiKey5;
	/**
	 * Assigning the Long key to this primitive unboxes it, so the AGV's primary key must not be
	 * null.
	 * <p>
	 * Primitive long, so the (Long) cast on assignment unboxes and throws if the key is null.
	 * <p>
	 * These are primitive longs, so the Long from getPrimaryKey is unboxed on assignment and a
	 * null key throws NullPointerException at that point.
	 */
	private long _che1Key;
	private Long _uyvGkey1;
	private Long _ufvGkey1;
	private Long _tzKey1;
	private Long _tzKey2;
	private Long _aStackKey;
	private LocPosition _locPosVessel;

	/**
	 * This is one long scenario, and the order of steps matters. Each step changes stack statuses,
	 * move kinds or WI keys that the next step depends on, so a step cannot be moved or removed
	 * alone.
	 */
	public void testCreateOutboundMultipleTransferZoneWorkInstruction() throws Exception {
		String equipmentId1 = "TEST0B01";
		String equipmentId2 = "TEST0B02";
		String equipmentId3 = "TEST0B03";
		String equipmentId4 = "TEST0B04";
		String equipmentId5 = "TEST0B05";
		String equipmentId6 = "TEST0B06";
		String equipmentId7 = "TEST0B07";

		// A final holder lets the anonymous callbacks set the blocks and lets later callbacks read
		// them.
		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		try {
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					blTzPair._ascBlock =
							YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());

					blTzPair._tzBlock =
							YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

					YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

					StackBlock sideTZ =
							YardTestUtils.findOrCreateStackBlock("SB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
					// Only the key is kept, and the block is hydrated again inside each later
					// transaction.
					_tzKey1 = sideTZ.getAbnGkey();

					StackBlock anotherAdditionalTZ =
							YardTestUtils.findOrCreateStackBlock("LB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
					_tzKey2 = anotherAdditionalTZ.getAbnGkey();
				}
			});

			// Every step ends with no collected messages. A message here stops the test at the
			// step whose number is in the text.
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					StackBlock sideTZ = StackBlock.hydrate(_tzKey1);
					StackBlock anotherAdditionalTZ = StackBlock.hydrate(_tzKey2);
					// The stack statuses of WB are set up before its move kinds are changed in the
					// same transaction.
					ControlTestUtils.initializeStackStatusForBlock("WB");
					// Allow WS moves on all three TZs
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
					setWSMoveKindAllowedForTZ(sideTZ, true);
					setWSMoveKindAllowedForTZ(anotherAdditionalTZ, true);
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 2", msg.containsMessage());

			// Containers as follows: TESTTOTZ001: to TZ, TESTTOTZ002: to TZ, TESTATTZ003: at TZ
			final String[] containerIDs = {"TESTTOTZ001", "TESTTOTZ002", "TESTATTZ003"};

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					for (String cntrId : containerIDs) {
						// These containers are removed before planning, so leftovers from an
						// earlier run cannot add to the plans or reservations counted below.
						InventoryTestUtils.purgeUnitsByEqId(cntrId);
					}
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 3", msg.containsMessage());

			// Disallow WS moves on LB, then create outbound plans for the containers
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						StackBlock anotherAdditionalTZ = StackBlock.hydrate(_tzKey2);
						// With WS moves off on LB, the list holding only LB cannot yield a
						// solution in the later step.
						setWSMoveKindAllowedForTZ(anotherAdditionalTZ, false);

						// Both arrays follow containerIDs: two entries for the containers planned
						// to the TZ and one for the container already at the TZ. The 3 is the
						// container count.
						long[] plannedToTzColumns={1, 1};
						long[] posAtTzColumns={1};
						addPlansToContainersForTZDeckingTest(containerIDs, 3, blTzPair._ascBlock, blTzPair._tzBlock, 21L, "AGV9", "ASC9", plannedToTzColumns, posAtTzColumns );
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 4", msg.containsMessage());

			// Set TP rack statuses for half of WB row 04
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Only half of row 04 gets TP rack statuses here. A later step covers the
					// whole row.
					setTPRackStatusesForHalfEndTZRow("WB", "04");
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 5", msg.containsMessage());

			// Now we will create load WIs for the test containers
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0B", Boolean.FALSE);

						// This bin key is used as the stack key for the transfer WI requests that
						// follow, until a later step overwrites it.
						_aStackKey = (Long) loadWi1.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();
						TestCase.assertNotNull(loadWi1);

						WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.02.82", _qcCheKey, "0012.1", equipmentId2, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi2);

						WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId3, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi3);

						WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.04.82", _qcCheKey, "0034.1", equipmentId4, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi4);

						WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.04.82", _qcCheKey, "0014.1", equipmentId5, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi5);

						WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.05.82", _qcCheKey, "0015.1", equipmentId6, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi6);

						WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.04.82", _qcCheKey, "0054.1", equipmentId7, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi7);

						_wiKey1 = (Long) loadWi1.getPrimaryKey();
						_wiKey2 = (Long) loadWi2.getPrimaryKey();
						_wiKey3 = (Long) loadWi3.getPrimaryKey();
						_wiKey4 = (Long) loadWi4.getPrimaryKey();
						_wiKey5 = (Long) loadWi5.getPrimaryKey();
						_wiKey6 = (Long) loadWi6.getPrimaryKey();
						_wiKey7 = (Long) loadWi7.getPrimaryKey();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 6", msg.containsMessage());

			// With only LB offered, the first call finds no solution; the second one sends the WI to SB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					// get the WI to be direct work, its at asc -> should be populated to tz
					WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey1);

					List<WorkInstruction> wiList = new ArrayList();
					wiList.add(loadWi1);

					List<StackBlock> tzList = new ArrayList<>();
					StackBlock anotherAdditionalTZ = StackBlock.hydrate(_tzKey2);
					tzList.add(anotherAdditionalTZ);
					Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

					boolean caughtBizViol = false;
					// The two calls differ only in the boolean argument. With true, an empty
					// solution set ends in a BizViolation. With false, the same request still
					// returns a WI, placed in SB even though the list offers only LB.
					try {
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
								_aStackKey, QueueServerClass.getUndefinedTransferTypeRequest(), tzList, true, null, null, QueueJob.JobUrgency.UNDEFINED);
					} catch (BizViolation e) {
						TestCase.assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
						caughtBizViol = true;
					}

					// The same list is passed to the second call, so emptiness must be checked
					// here, before that call can add reservations to it.
					TestCase.assertTrue(updatedReservations.isEmpty());
					// The flag proves the first call threw. Without it, a call that returned
					// normally would pass this step unnoticed.
					TestCase.assertTrue(caughtBizViol);

					try {
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
								_aStackKey, QueueServerClass.getUndefinedTransferTypeRequest(), tzList, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						WorkInstruction tzWi = tzWiList.get(0);

						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("SB", tzWi.getWiPosition().getBlockName()); // Must be at SB

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 7", msg.containsMessage());

			// Without a TZ list the WI also goes to SB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey2);

						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi2);

						List<QueueJob> updatedReservations = new ArrayList<>();
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
								_aStackKey, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						// Each step builds a fresh list, so this count covers only the
						// reservations from this one call.
						assertEquals(3, updatedReservations.size());

						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("SB", tzWi.getWiPosition().getBlockName()); // Must be at SB

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 8", msg.containsMessage());

			// With WB as the TZ, the WI goes to WB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// get the WI to be direct work, its at asc -> should be populated to tz
						WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey3);

						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi3);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
								_aStackKey, QueueServerClass.getUndefinedTransferTypeRequest(), tzList, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("WB", tzWi.getWiPosition().getBlockName());
						// Move the TZ WI to the load WI's to-position, as if the carrier's WI had
						// finished while the container's WIs are not completed yet.
						tzWi.updateWiPosition(loadWi3.getWiToPosition());
						// The field now holds the TZ WI's key instead of the load WI's. From here
						// on, the steps that fetch _wiKey3 into a variable named loadWi3 are
						// fetching this TZ WI, not the original load WI.
						_wiKey3 = (Long) tzWi.getPrimaryKey();

						// The flush writes the position change inside this callback, before the
						// transaction returns.
						HibernateApi.getInstance().flush();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 9", msg.containsMessage());

			// Same again with a synchronous transfer type
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {

						// get the WI to be direct work, its at asc -> should be populated to tz
						WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey3);
						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi3);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
								_aStackKey, QueueServerClass.getSynchronousTransferType(), tzList, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("WB", tzWi.getWiPosition().getBlockName());
						// Move the TZ WI to the load WI's to-position, as if the carrier's WI had
						// finished while the container's WIs are not completed yet.
						tzWi.updateWiPosition(loadWi3.getWiToPosition());
						// The key is replaced again, so the step after this one also fetches the
						// TZ WI just updated here.
						_wiKey3 = (Long) tzWi.getPrimaryKey();
						HibernateApi.getInstance().flush();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 10", msg.containsMessage());


			// WB rows from minRow + 2 on only allow vessel discharge moves
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					// Row 04 gets the whole-row TP rack statuses here, where an earlier step set
					// them for only half of it.
					setTPRackStatusesForWholeEndTZRow("WB", "04");

					// The loop bounds are inclusive and start two rows in, so rows minRow and
					// minRow + 1 keep their move kinds. For example, with minRow 1 and maxRow 5,
					// only rows 3 to 5 are limited to vessel discharge.
					for(long i = blTzPair._tzBlock.getMinRow() + 2; i <= blTzPair._tzBlock.getMaxRow(); i++) {
						YardSection sct = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, i);

						for(long j = blTzPair._tzBlock.getMinColumn(); j <= blTzPair._tzBlock.getMaxColumn(); j++) {
							YardStack stk = YardStack.findYardStackFromSectionAndColumnIndex(sct, j);
							YardTestUtils.createOrUpdateMoveKindsAllowed(stk,
									new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
						}
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 11", msg.containsMessage());


			// Create a WI without a TZ list -> SB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						// Despite its name, this is the TZ WI saved at the end of the previous
						// step, since _wiKey3 was overwritten twice.
						WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey3);
						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi3);
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);
						List<Serializable> avoidStackList = new ArrayList<Serializable>();

						// Here the stack key is 0, no TZ list is given, and an empty avoid-stack
						// list is passed rather than null.
						final List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList,
								null, updatedReservations, 0 ,
								QueueServerClass.getSynchronousTransferType(), null, false, avoidStackList, null, null, null, null);

						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("SB", tzWi.getWiPosition().getBlockName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 12", msg.containsMessage());

			// Reset the stack statuses of WB and set the TP rack statuses for end TZ decking
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// The WB statuses are reset first, so the end-TZ rack statuses replace
					// everything the discharge-only step wrote.
					ControlTestUtils.initializeStackStatusForBlock("WB");
					setTPRackStatusesForEndTZDecking("WB");
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 12", msg.containsMessage());


			// Create a WI with an asynchronous transfer request -> WB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// get the WI to be direct work, its at asc -> should be populated to tz
						WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey4);
						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi4);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);
						// The stack key here is still the one taken from the first load WI at the
						// start. Later steps re-read it from their own WI's unit position.
						List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, _aStackKey,
								QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, null, null, null);

						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("WB", tzWi.getWiPosition().getBlockName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 13", msg.containsMessage());

			// Temporarily block SB except its last four rows
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					StackBlock sideTZ = StackBlock.hydrate(_tzKey1);
					YardTestUtils.findOrCreateStackStatusForWholeBlock(sideTZ, StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
					// maxRow - 3 through maxRow is four rows, inclusive. For example, with maxRow
					// 40, rows 37 to 40 lose their blocked status while the rest of SB stays
					// blocked for the next WI.
					YardTestUtils.purgeStackStatusForRange(sideTZ, sideTZ.getMaxRow() - 3, sideTZ.getMaxRow(),sideTZ.getMinColumn(), sideTZ.getMaxColumn());
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 14", msg.containsMessage());


			// Create a WI -> WB, then clear the statuses of the last ten rows of SB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// get the WI to be direct work, its at asc->populated to tz
						WorkInstruction loadWi5 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey5);

						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi5);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);

						// The stack key is refreshed from this WI's own unit position before the
						// call.
						_aStackKey = (Long) loadWi5.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();
						List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, _aStackKey,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, null, null, null);
						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("WB", tzWi.getWiPosition().getBlockName());

						StackBlock sideTZ = StackBlock.hydrate(_tzKey1);
						// maxRow - 9 through maxRow clears ten rows. This runs after the WI is
						// created, so it affects only the later steps.
						YardTestUtils.purgeStackStatusForRange(sideTZ, sideTZ.getMaxRow() - 9, sideTZ.getMaxRow(),sideTZ.getMinColumn(), sideTZ.getMaxColumn());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}

			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 15", msg.containsMessage());

			// Create a WI -> WB, then mark some WB and SB stacks as men working
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// get the WI to be direct work, its at asc -> should be populated to tz
						WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey7);
						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi7);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);

						_aStackKey = (Long) loadWi7.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();
						List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, _aStackKey,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, null, null, null);
						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("WB", tzWi.getWiPosition().getBlockName());

						// All should be normal
						YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

						// Men working on four WB stacks and one SB stack
						StackStatus stackStatusMenWorking = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WB0472"));
						stackStatusMenWorking.setStackstatusStatusChars("   M  ");

						stackStatusMenWorking = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WB0453"));
						stackStatusMenWorking.setStackstatusStatusChars("   M  ");

						stackStatusMenWorking = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WB0434"));
						stackStatusMenWorking.setStackstatusStatusChars("   M  ");

						stackStatusMenWorking = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WB0415"));
						stackStatusMenWorking.setStackstatusStatusChars("   M  ");

						stackStatusMenWorking = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("SB0339"));
						stackStatusMenWorking.setStackstatusStatusChars("   M  ");
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 16", msg.containsMessage());


			// Create a WI -> SB, not at the men-working stack SB0339
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						WorkInstruction loadWi6 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey6);
						// These values are kept in fields because the carry WI steps run in later
						// transactions and need the sixth load WI's vessel position, unit facility
						// visit and unit yard visit.
						_locPosVessel = loadWi6.getWiPosition();
						_ufvGkey1 = (Long) loadWi6.getWiUfv().getPrimaryKey();
						_uyvGkey1 = (Long) loadWi6.getWiUyv().getPrimaryKey();

						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi6);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);

						_aStackKey = (Long) loadWi6.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();
						List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, _aStackKey,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, null, null, null);
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("SB", tzWi.getWiPosition().getBlockName());
						String wiPosBinName = tzWi.getWiPosition().getPosBin().getAbnName();
						// SB0339 was marked as men working in the previous step, so the chosen SB
						// stack must be another one.
						TestCase.assertFalse(wiPosBinName.equals("SB0339"));

						// Clear all WB stack statuses
						YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

						// Populate completed reservation records for WB
						populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair._tzBlock, 21L, 0L, false);

						StackBlock sideTZ = StackBlock.hydrate(_tzKey1);
						YardTestUtils.purgeStackStatusForRange(sideTZ, sideTZ.getMinRow(), sideTZ.getMaxRow(),sideTZ.getMinColumn(), sideTZ.getMaxColumn());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 17", msg.containsMessage());

			// Create an AGV for the carry WIs
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					Che cheAgv = ControlTestUtils.initAhtChe("AGV_BLOCK5", CheKindEnum.AGV);
					// Only the key is kept, and the AGV is hydrated again in each later
					// transaction.
					_che1Key = (Long) cheAgv.getPrimaryKey();
				}

			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 18", msg.containsMessage());

			// Create a carry WI for the container of the sixth load WI
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {

						// The assignment is stored so the following step passes the very same
						// object and can be compared against the first result.
						_cheUnitAssignment1 = new CheUnitAssignment(_uyvGkey1, _locPosVessel);
						Che cheAgv = Che.hydrate(_che1Key);
						WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment1, cheAgv);

						// The first carry WI must start at the SB bin where the sixth load WI's TZ
						// WI was placed.
						assertEquals("SB0119", carryWi.getWiFromPosition().getPosBin().getAbnName());

						final UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, _ufvGkey1);
						// The preferred transfer location is changed in its own transaction, so
						// the next lookup with the same assignment sees the committed value.
						theUfv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.ROWLOW);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 19", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {

						Che cheAgv = Che.hydrate(_che1Key);
						WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment1, cheAgv);

						// After the change of preferred transfer location, only the block is
						// checked, not a specific bin.
						assertEquals("SB", carryWi.getWiFromPosition().getBlockName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 20", msg.containsMessage());

		} finally {
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId7);

					purgeAddedPositionables(false);
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: finally", msg.containsMessage());
		}
	}
	private              Long   _wiBypassedKey;
	private              Long   _wiSuspendKey;
	/**
	 * This is the discharge into WC that is marked as fetch underway. It is purged at step 628.
	 */
	private              Long   _wiOtherKey;

	public void testCreateInboundEndTransferZoneWorkInstruction() throws Exception
	{

		String equipmentId1 = "TEST0D01";
		String equipmentId2 = "TEST0D02";
		String equipmentId3 = "TEST0D03";
		String equipmentId4 = "TEST0D04";
		String equipmentId5 = "TEST0D05";
		String equipmentId7 = "TEST0D07";
		String equipmentIdVsl = "TEST0DTOTZ05";

		// blTzPair is final so the callbacks can fill in its block fields. The later steps then
		// read those fields.
		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		// There ought not to be any Positionables on the yard when starting this test
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback()
		{
			@Override
			protected void doInTransaction()
			{
				InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
				InventoryTestUtils.purgeUnitsByEqId(equipmentIdVsl);
				purgeAddedPositionables(false);
			}
		});

		// The purges at the start must leave no messages, or the run would begin with units left
		// over from an earlier run.
		assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 1", msg.containsMessage());

		try
		{

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					// decking area
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0DCMP", YardTestUtils.getDefaultAscBlockFieldChanges());

					// transfer zone
					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

					// find/create the SectionAssociation
					YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
					// All existing TZ associations of the stack block are purged first. After
					// that, WC under ROWHIGH is the only association.
					YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 2", msg.containsMessage());

			// initialize the transfer zone block to ALLOW any/all moves
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					ControlTestUtils.initializeStackStatusForBlock("WC");
					// Wheeled moves are allowed while the TZ is being populated, then disallowed
					// again at step 4.
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 3", msg.containsMessage());

			// populate positionables in TZ section row 21
			final long usedTZSectionRow = END_TZ_ROWS_START_AT;
			// These UFV keys are scanned at step 8 to find the unit at WC0414.1.
			List<Serializable> ufvsAtTpKeys = populatePositionablesAtTZinMultipleTransactions(blTzPair, usedTZSectionRow, false);

			// initialize the _tzBlock to disallow all wheeled moves into TZ
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					boolean allowWSMoves = false;
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, allowWSMoves);
					setTPRackStatusesForEndTZDecking("WC");
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 4", msg.containsMessage());

			// create the discharge WIs used below
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi1 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, "0D", false);
						assertNotNull(dischWi1);

						new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000), new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));
						_wiKey1 = (Long) dischWi1.getPrimaryKey();

						// another discharge into the TZ, already fetch underway
						WorkInstruction dischWiOther = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0415.1", equipmentIdVsl, null, "WC", false);
						assertNotNull(dischWiOther);
						// These fields make this WI count as already moving: imminent, definite,
						// move number 1, dispatched and fetch underway. That holds until it is
						// purged at step 628.
						dischWiOther.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
						dischWiOther.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
						dischWiOther.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
						dischWiOther.setFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH, true);
						dischWiOther.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.FETCH_UNDERWAY);
						_wiOtherKey = (Long) dischWiOther.getPrimaryKey();

						WorkInstruction dischWi6 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.86", "0053.1", equipmentId5, null, "0D", false);
						assertNotNull(dischWi6);
						_wiKey6 = (Long) dischWi6.getPrimaryKey();

						WorkInstruction dischWi7 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.88", "0053.1", equipmentId7, null, "0D", false);
						assertNotNull(dischWi7);
						_wiKey7 = (Long) dischWi7.getPrimaryKey();

					}
					catch (BizViolation inBizViolation)
					{
						// A BizViolation is logged and fails the test at this step.
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 5", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// Each transaction reloads the WI by key instead of reusing the object
						// created in an earlier transaction.
						WorkInstruction dischWi1 = _hibernateApi.load(WorkInstruction.class, _wiKey1);

						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi1);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						// This discharge WI should still discharge to the deck.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
								QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						// Wheeled moves into the TZ were disallowed at step 4, so no TZ WI may be
						// created. The discharge must stay aimed at the FDEC logical block
						// position.
						assertNull(tzWiList);
						assertTrue(updatedReservations.isEmpty());
						assertEquals(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC), dischWi1.getWiToPosition());

						// The unit is purged so that the same equipment can be discharged again,
						// from the same slot, at step 7.
						InventoryTestUtils.purgeUnitsByEqId(equipmentId1);

					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 6", msg.containsMessage());

			// recreate the discharge WI
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// recreate discharge for equipment1
						WorkInstruction dischWi1 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, "0D", false);
						_wiKey1 = (Long) dischWi1.getPrimaryKey();

						// allow WS moves into the WC block again
						boolean allowWSMoves = true;
						// Wheeled moves into WC are re-enabled before the bypass and suspend
						// scenario runs.
						setWSMoveKindAllowedForTZ(blTzPair._tzBlock, allowWSMoves);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 7", msg.containsMessage());

			// Bypass the WI of the unit at "WC0414.1", or suspend the next WI of a unit headed there
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					// Both keys are cleared first so a rerun never reuses keys from an earlier
					// pass. The loop stops at the first unit found at WC0414.1, but it does not
					// stop after a suspend, so a later match overwrites _wiSuspendKey. Steps 335
					// and 395 reload these keys to lift the bypass and the suspend.
					_wiBypassedKey = null;
					_wiSuspendKey = null;
					for (Serializable ufvKey : ufvsAtTpKeys)
					{
						UnitFacilityVisit ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
						LocPosition ufvPos = ufv.getUfvLastKnownPosition();
						String posSlot = ufvPos.getPosSlot();
						WorkInstruction wi = ufv.getNextWorkInstruction();
						if (wi == null)
						{
							continue;
						}

						if (posSlot != null && posSlot.equals("WC0414.1"))
						{
							// bypass the WI of the unit at "WC0414.1"
							wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
							_wiBypassedKey = (Long) wi.getPrimaryKey();
							break;
						}
						else
						{
							// check whether the WI goes to "WC0414.1"
							posSlot = wi.getWiToPosition().getPosSlot();
							WorkInstruction nextWi = wi.getNextWorkInstruction();
							if (nextWi != null && posSlot != null && posSlot.equals("WC0414.1"))
							{
								// suspend the following WI
								nextWi.updateWiSuspendState(WiSuspendStateEnum.SUSPEND);
								_wiSuspendKey = (Long) nextWi.getPrimaryKey();
							}
						}
					}
				}

			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 8", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						WorkInstruction dischWi7 = _hibernateApi.load(WorkInstruction.class, _wiKey7);

						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi7);

						// The window runs from 25 to 32 minutes after now, which is 1,500,000 to
						// 1,920,000 ms. The two ends read the clock separately, so the width is
						// about 7 minutes.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						// While the WC0414.1 WI is bypassed, an asynchronous request inside a
						// timed window must still leave the WI on FDEC.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertNull(tzWiList);
						assertTrue(updatedReservations.isEmpty());
						assertEquals(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC), dischWi7.getWiToPosition());

						InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 9", msg.containsMessage());

			// recreate discharge for equipment7
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// recreate discharge for equipment7
						WorkInstruction dischWi7 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.88", "0053.1", equipmentId7, null, "0D", false);
						_wiKey7 = (Long) dischWi7.getPrimaryKey();
						// set the Suspend to NONE
						WorkInstruction wiBypassed = _hibernateApi.get(WorkInstruction.class, _wiBypassedKey);
						// Lifting the bypass leaves only the suspended WI in effect for step 11.
						wiBypassed.updateWiSuspendState(WiSuspendStateEnum.NONE);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 10", msg.containsMessage());

			// Do the same test as above
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						WorkInstruction dischWi7 = _hibernateApi.load(WorkInstruction.class, _wiKey7);

						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi7);

						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertNull(tzWiList);
						assertEquals(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC), dischWi7.getWiToPosition());
						assertTrue(updatedReservations.isEmpty());

						InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 11", msg.containsMessage());

			// recreate discharge for equipment7
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// recreate discharge for equipment7
						WorkInstruction dischWi7 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.88", "0053.1", equipmentId7, null, "0D", false);
						_wiKey7 = (Long) dischWi7.getPrimaryKey();
						// set the Suspend to NONE
						WorkInstruction wiSuspended = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiSuspendKey);
						// With the suspend lifted as well, no WI from step 8 is held any more.
						wiSuspended.updateWiSuspendState(WiSuspendStateEnum.NONE);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 12", msg.containsMessage());

			// Disable the TZ decking temporal model setting
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					boolean temporalNModelEnabled = false;
					// With the temporal model off, the only expectation is that no TZ WI is
					// returned. The target position is not checked here.
					setSetting(ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL, temporalNModelEnabled);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 13", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						List<QueueJob> updatedReservations = new ArrayList<>();

						WorkInstruction dischWi7 = _hibernateApi.load(WorkInstruction.class, _wiKey7);

						List<WorkInstruction> wiList = new ArrayList<>();
						wiList.add(dischWi7);

						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertNull(tzWiList);

						InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 14", msg.containsMessage());

			// enable the temporal model setting
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// turn ON the setting
						boolean temporalNModelEnabled = true;
						// The setting is turned back on in the same transaction that recreates the
						// discharge. Step 16 therefore runs with the temporal model enabled.
						setSetting(ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL, temporalNModelEnabled);
						// recreate discharge for equipment7
						WorkInstruction dischWi7 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.88", "0053.1", equipmentId7, null, "0D", false);
						_wiKey7 = (Long) dischWi7.getPrimaryKey();
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 15", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						List<QueueJob> updatedReservations = new ArrayList<>();

						WorkInstruction dischWi7 = _hibernateApi.load(WorkInstruction.class, _wiKey7);
						List<WorkInstruction> wiList = new ArrayList<>();
						wiList.add(dischWi7);
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						// TZ WI is created successfully.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						// The assertion checks the discharge WI's position. The returned TZ WI is
						// only checked for a non-null position and bin.
						assertEquals("WC0434", dischWi7.getWiPosition().getPosBin().getAbnName());

						// WC0415's stack status is reset here because the next request, for
						// equipment1, expects to land in WC0415.
						AbstractBin stackToInitializeStackStatus = BaseControlTestCase.getYardBinFromBinName("WC0415");
						YardTestUtils.initializeStackStatus(stackToInitializeStackStatus);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 16", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi1);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						// This is a synchronous request. It must place equipment1 in WC0415
						// without changing any reservation.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WC0415", dischWi1.getWiPosition().getPosBin().getAbnName());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 17", msg.containsMessage());

			// The list is filled inside the next transaction with bin primary keys. Keys are
			// stored instead of bin objects so they can be used in a later transaction.
			List<Serializable> avoidStackList = new ArrayList<Serializable>();

			// Create the needed TZ location to avoid
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi6 = _hibernateApi.load(WorkInstruction.class, _wiKey6);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi6);
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						updatedReservations.clear();
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						// Three reservations must change. WI6 is expected in WC0434, the same bin
						// WI7 received at step 16.
						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WC0434", dischWi6.getWiPosition().getPosBin().getAbnName());

						LocPosition avoidPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WC0434", null, EquipBasicLengthEnum.BASIC20,
								true);
						avoidStackList.add(avoidPos.getPosBin().getPrimaryKey());

						avoidPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WC0415", null, EquipBasicLengthEnum.BASIC20, true);
						avoidStackList.add(avoidPos.getPosBin().getPrimaryKey());

						avoidPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WC0435", null, EquipBasicLengthEnum.BASIC20, true);
						avoidStackList.add(avoidPos.getPosBin().getPrimaryKey());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 18", msg.containsMessage());

			// Create Move
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi1);
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						// The avoid list holds the bins of WC0434, WC0415 and WC0435. Those three
						// bins are excluded, and the allocator is expected to fall back to WC0412
						// while changing two reservations.
						List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, avoidStackList, null, null, null, null);

						assertEquals(2, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WC0412", dischWi1.getWiPosition().getPosBin().getAbnName());

						// The list is cleared so that no later call inherits these exclusions.
						avoidStackList.clear();
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 19", msg.containsMessage());

			// Delete the simulated discharge
			safelyPurgeWorkInstruction(_wiOtherKey);

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// create discharge for equipment2
						WorkInstruction dischWi2 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.83", "0012.1", equipmentId2, null, "0D", false);
						assertNotNull(dischWi2);
						_wiKey1 = (Long) dischWi2.getPrimaryKey();

						// disallow "deep" moves
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), 5, 5);

						// disallow moves on the last TZ row
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}

				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 20", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi2 = _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<QueueJob> updatedReservations = new ArrayList<>();
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi2);
						// This window is 10 to 19 minutes out, from 600,000 to 1,140,000 ms. With
						// the deep cell and the last row closed, equipment2 is expected at WC0412
						// with no reservation changes.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 19 * 60 * 1000));
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						assertEquals("WC0412", dischWi2.getWiPosition().getPosBin().getAbnName());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 21", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// This discharge uses "CMP" in place of the numeric slots used by the
						// other discharges.
						WorkInstruction dischWi3 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.84", "CMP", equipmentId3, null, "0D", false);
						assertNotNull(dischWi3);
						_wiKey1 = (Long) dischWi3.getPrimaryKey();

						// allow "deep" moves
						allowMoveKindsForTzRange(
								blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), 5, 5, Collections.singletonList(
										WiMoveKindEnum.VeslDisch));
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 22", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi3);
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// This is a shorter window, 10 to 14 minutes. With the deep cell reopened
						// for VeslDisch only, equipment3 is expected at WC0415.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 14 * 60 * 1000));
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						assertEquals("WC0415", dischWi3.getWiPosition().getPosBin().getAbnName());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 23", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi3);
						// A later window, 24 to 28 minutes, must give the same WC0415 result.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 24 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 28 * 60 * 1000));
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						assertEquals("WC0415", dischWi3.getWiPosition().getPosBin().getAbnName());

						InventoryTestUtils.purgeUnitsByEqId(equipmentId3);

					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 24", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi4 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.84", "CMP", equipmentId3, null, "0D", false);
						assertNotNull(dischWi4);

						new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 30 * 60 * 1000), new Date(ArgoUtils.timeNowMillis() + 40 * 60 * 1000));
						// The deep cell is closed again and the unit purged before equipment3 is
						// recreated in the next transaction under _wiKey3.
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), 5, 5);
						InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 25", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi4 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.84", "CMP", equipmentId3, null, "0D", false);
						_wiKey3 = (Long) dischWi4.getPrimaryKey();
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 26", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi4 = _hibernateApi.load(WorkInstruction.class, _wiKey3);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi4);
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 30 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 40 * 60 * 1000));
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						// Exactly four reservations must change. The job is matched to the WI by
						// client key, so theJob stays null and the next line throws if no such job
						// is returned.
						assertEquals(4, updatedReservations.size());
						QueueJob theJob = null;
						for (QueueJob job : updatedReservations)
						{
							if (job.getClientKey().equals(wiList.get(0).getPrimaryKey()))
							{
								theJob = job;
								break;
							}
						}
						// Reservation start minus window start must exceed 100,000 ms, which is
						// 100 seconds. The window starts 30 minutes from now, so the reservation
						// must begin more than 30 min 100 s out.
						assertTrue(theJob.getReservationStart().getTime() - timeWindow.getStart().getTime() > 100000);
						assertEquals("WC0412", dischWi4.getWiPosition().getPosBin().getAbnName());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 27", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// Every TZ cell is closed first. Only column 2 of the last row is then
						// reopened, and only for VeslDisch, so the expected WC0432 is the only
						// cell left for this discharge.
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

						// allow discharges at column 2 of the last TZ row
						allowMoveKindsForTzRange(
								blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxRow(), 2, 2, Collections.singletonList(
										WiMoveKindEnum.VeslDisch));

						// discharge from 01.07.84
						WorkInstruction dischWi5 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.07.84", "CMP", equipmentId4, null, "0D", false);
						assertNotNull(dischWi5);
						_wiKey1 = (Long) dischWi5.getPrimaryKey();
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 28", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi5);
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 30 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 40 * 60 * 1000));
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertEquals(5, updatedReservations.size());
						QueueJob theJob = null;
						for (QueueJob job : updatedReservations)
						{
							if (job.getClientKey().equals(wiList.get(0).getPrimaryKey()))
							{
								theJob = job;
								break;
							}
						}
						// This threshold is 220,000 ms, which is 3 min 40 s past the window start.
						// It is stricter than the 100 s in step 27 because five reservations now
						// compete for the single open cell.
						assertTrue(theJob.getReservationStart().getTime() - timeWindow.getStart().getTime() > 220000);
						assertEquals("WC0432", dischWi5.getWiPosition().getPosBin().getAbnName());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 29", msg.containsMessage());
		}

		finally
		{
			// The same set of units is purged again so that a failed run does not leave units
			// behind for the next run.
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
					InventoryTestUtils.purgeUnitsByEqId(equipmentIdVsl);
					purgeAddedPositionables(false);
				}
			});

			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: finally", msg.containsMessage());
		}
	}

    /**
     * Requests a transfer instruction for one load at a time and checks the bin chosen. It also
     * checks the cases where no bin may be found: the first request, and the requests made after
     * rows of the transfer block are blocked.
     */
    public void testCreateOutboundSideTransferZoneWorkInstruction() throws Exception {
        final String equipmentId1 = "TEST0A01";
        final String equipmentId2 = "TEST0A02";
        final String equipmentId3 = "TEST0A03";
        final String equipmentId4 = "TEST0A04"; //T20
        final String equipmentId5 = "TEST0A05";
        final String equipmentId6 = "TEST0A06";
        final String equipmentId7 = "TEST0A07";
        final String equipmentId8 = "TEST0A08";
        final String equipmentId9 = "TEST0A09";
        final String equipmentIdOther = "TEST0A0X";


        // The holder is final so that the setup callback can store both blocks in it. Later steps
        // read the transfer block's row and column limits through it.
        final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        // The finally block purges every unit even when an assertion fails partway through.
        try { // finally
            // Units are purged here and again in the finally block, since an error could happen anywhere along the way.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {

                    // clear out any previous units
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther);
                }
            });
            // Each step asserts that its transaction recorded no messages, so any error collected
            // during a step fails the test at that point.
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction: 1", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // Set settings on the yard
                    InventoryTestUtils.setTestCheWeightLimitsSettingForTest(
                            InventoryTestUtils.getTestSettingsForCheWeightLimits());
                    // Blocks
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());

                    // make the wheeled transfer zone block "SA"
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("SA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction: 2", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", Boolean.FALSE);
                        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0011.2", equipmentId2, null, "0A", Boolean.FALSE);

                        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0012.1", equipmentId3, null, "0A", Boolean.FALSE);
                        WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0012.2", equipmentId4, null, "0A", Boolean.FALSE);

                        WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0013.1", equipmentId5, null, "0A", Boolean.FALSE);
                        WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0013.2", equipmentId6, null, "0A", Boolean.FALSE);

                        WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0014.1", equipmentId7, null, "0A", Boolean.FALSE);
                        WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0014.2", equipmentId8, null, "0A", Boolean.FALSE);

                        WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0015.1", equipmentId9, null, "0A", Boolean.FALSE);

                        // Some other types of filler containers
                        Container.findOrCreateContainer(equipmentId4, "T20", DataSourceEnum.TESTING); //T20
                        // These weights are compared against the weight limit settings applied
                        // during block setup, when the AGV is passed to the request.
                        loadWi5.getWiUfv().getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("31000.0"));
                        loadWi6.getWiUfv().getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("9000.0"));
                        // The 4200 type gives the eighth unit a different container type. It is
                        // used only in the steps where no solution is expected.
                        Container.findOrCreateContainer(equipmentId8, "4200", DataSourceEnum.TESTING);

                        // the bin of the first load's yard position is the reference for decking
                        _binKeyToDeckClose = (Long)loadWi1.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();

                        assertNotNull(loadWi1);
                        assertNotNull(loadWi2);
                        assertNotNull(loadWi3);
                        assertNotNull(loadWi4);
                        assertNotNull(loadWi5);
                        assertNotNull(loadWi6);
                        assertNotNull(loadWi7);
                        assertNotNull(loadWi8);
                        assertNotNull(loadWi9);

                        // Entities from one transaction are not reused in the next one. Only
                        // primary keys are kept, and each later step reloads what it needs by key.
                        _wiKey1 = (Long)loadWi1.getPrimaryKey();
                        _wiKey2 = (Long)loadWi2.getPrimaryKey();
                        _wiKey3 = (Long)loadWi3.getPrimaryKey();
                        _wiKey4 = (Long)loadWi4.getPrimaryKey();
                        _wiKey5 = (Long)loadWi5.getPrimaryKey();
                        _wiKey6 = (Long)loadWi6.getPrimaryKey();
                        _wiKey7 = (Long)loadWi7.getPrimaryKey();
                        _wiKey8 = (Long)loadWi8.getPrimaryKey();

                        // The AGV is created here once and used by key in the weight and
                        // out-of-service steps.
                        Che theAGV = ControlTestUtils.initLiftAgvChe("AGVFORLIFT");
                        _che1Key = (Long)theAGV.getPrimaryKey();
                        assertNotNull(theAGV);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 3", msg.containsMessage());

            // first test, make sure that the request built with true finds no solution
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    {
                        // The instruction is reloaded by key in this transaction rather than
                        // reusing the object from the setup transaction.
                        WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
                        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
                        wiList.add(loadWi1);
                        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        List<WorkInstruction> tzWiList = null;
                        boolean caughtBizViol = false;
                        try {
                            // The boolean given to the request builder is what separates this
                            // expected failure from the successful requests that follow, which
                            // pass false.
                            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
                                    _binKeyToDeckClose,
                                    QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

                        } catch (BizViolation e) {
                            assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                            caughtBizViol = true;
                        }
                        assertTrue(caughtBizViol);
                        assertNull(tzWiList);
                        // A request that finds no solution must leave the reservation collection
                        // untouched.
                        assertTrue(updatedReservations.isEmpty());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 4", msg.containsMessage());

            // This list is shared by all the later callbacks, so it is final and declared outside
            // them. Each step clears it before its call, so the isEmpty check covers only that
            // step's request.
            final List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi1), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        assertEquals("SA0731", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());

                        // Rack statuses are changed only after the first transfer instruction is
                        // made, so SA0731 for the first unit was reached without them, and every
                        // later expectation depends on them.
                        setTPRackStatusesForSideTZDecking();

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 3", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey2);
                        updatedReservations.clear();
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi2), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        assertEquals("SA0691", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 5", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);
                        updatedReservations.clear();
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi3), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        // The expected bins alternate between SA0731 and SA0691 because each
                        // request sees the transfer instructions and rack statuses committed by
                        // the steps before it. Reordering or removing a step changes every
                        // expectation after it.
                        assertEquals("SA0731", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 6", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        updatedReservations.clear();
                        WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey4);
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi4), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        assertEquals("SA0691", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 7", msg.containsMessage());

            // unit weighted at 31000 kg, decked with the AGV given
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        updatedReservations.clear();
                        WorkInstruction loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey5);
                        // The AGV is hydrated again in each transaction from its stored key.
                        Che theAGV = Che.hydrate(_che1Key);
                        final List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi5), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        // The 31000 kg unit and the 9000 kg unit below get different bins with the
                        // same AGV. The weight limit settings made during block setup decide this,
                        // so changing them or the weights moves these expectations.
                        assertEquals("SA0691", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 8", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        updatedReservations.clear();
                        WorkInstruction loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);
                        Che theAGV = Che.hydrate(_che1Key);
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi6), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        assertEquals("SA0731", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 9", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    Che theAGV = Che.hydrate(_che1Key);
                    // The status change runs in its own transaction so that it is committed before
                    // the next request reads the AGV. Inside that request it would not be visible
                    // the same way.
                    theAGV.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.OUTOFSERVICE);
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 9.1", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        Che theAGV = Che.hydrate(_che1Key);
                        updatedReservations.clear();
                        WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey7);
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi7), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        // With the AGV out of service but still passed in, the expected bin is
                        // SA0691.
                        assertEquals("SA0691", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 10", msg.containsMessage());

            // temporarily block every transfer zone row but the last one
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // Every row from minRow to maxRow - 1 is blocked across all columns, which
                    // leaves only the last row open.
                    YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow() - 1L,
                                                                  blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
                            StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 10.1", msg.containsMessage());

            // with the rows blocked, no solution is expected
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    updatedReservations.clear();
                    WorkInstruction loadWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
                    boolean caughtBizViol = false;
                    try {
                        // The 4200-type unit gets no solution while only the last row is open.
                        _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi8), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                        // This line is reached only if no BizViolation is thrown, and in that case
                        // the assertTrue below fails the step anyway.
                        InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther, ContextHelper.getThreadComplex());
                    } catch (BizViolation e) {
                        assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                        caughtBizViol = true;
                    }
                    assertTrue(caughtBizViol);
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 11", msg.containsMessage());

            // put another unit at SA0791 and clear the stack statuses of the last rows
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        CarrierVisit vesselVisit = (CarrierVisit) _hibernateApi.load(CarrierVisit.class, _vesselVisitKey);
                        // The S40_YARD unit at SA0791 occupies a slot in the transfer block before
                        // the 4200-type unit is tried again.
                        UnitFacilityVisit ufv =
                                InventoryTestUtils.makeUfv(
                                        equipmentIdOther,
                                        UfvTransitStateEnum.S40_YARD,
                                        CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()),
                                        vesselVisit,
                                        "SA0791");
                        assertNotNull(ufv);

                        // The extra unit is given type 2200 after it is made.
                        Container.findOrCreateContainer(equipmentIdOther, "2200", DataSourceEnum.TESTING);

                        // The cleared range starts at maxRow - 1, so it reopens the second-to-last
                        // row as well as the last one. For example, with maxRow 8, rows up to 7
                        // were blocked and rows 7 and 8 are cleared here.
                        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow() - 1L, blTzPair._tzBlock.getMaxRow(),
                                                               blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }

                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 12", msg.containsMessage());

            // still no solution is expected
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            // Even with both last rows reopened and the extra unit in place, the 4200-type unit
            // must still find no solution.
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    updatedReservations.clear();
                    WorkInstruction loadWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
                    boolean caughtBizViol = false;
                    try {
                        _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi8), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                    } catch (BizViolation e) {
                        assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                        caughtBizViol = true;
                    }
                    assertTrue(caughtBizViol);
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 13", msg.containsMessage());

        } finally {
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {

                    // clear out any previous units
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther);
                }
            });
            // An assertion failure here replaces any exception already thrown from the try block.
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction finally", msg.containsMessage());
        }
    }
    private Long _wiKey8;

    /**
     * This holds the bin key of the first load's last known yard position. It is passed unchanged
     * to every transfer request.
     * <p>
     * Taken from the first load WI's last known bin and passed as the same bin key to all three
     * decking calls.
     */
    private Long _binKeyToDeckClose;

    /**
     * Set in step 6 and read in step 7, which runs in a separate callback.
     * <p>
     * Reassigned in steps 7 and 10. Every request after a reassignment uses the newest window, so
     * moving or removing either of those steps changes the window that all later steps see.
     */
    private QueueTimeWindow _timeWindow;

    public void testTpSlotsWithLeastPerpendicularDist() throws Exception {

        String equipmentId1 = "TEST0N01";
        String equipmentId2 = "TEST0N02";
        String equipmentId3 = "TEST0N03";

        final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        String vesselBinName = "01.01.82";

        try {
            // 1. purge containers and work instructions.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    // Purging before the run keeps units left by an earlier, aborted run from
                    // clashing with these equipment ids.
                    purgeUnitsByEquipId(Arrays.asList("TEST0N01", "TEST0N02", "TEST0N03"));
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist: 1", msg.containsMessage());

            // 2. Find the ASC and TZ blocks and allow any section length on the TZ block
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0NCMP",
                            YardTestUtils.getDefaultAscBlockFieldChanges());
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("SN",
                            YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
                    updateSectionsLengthForBlock(blTzPair._tzBlock.getAbnGkey(), SectionLengthsAllowedEnum.ANY);
                }

            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist: 2", msg.containsMessage());

            // 3. create load work instructions and the AGV
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                            _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0N", false);

                        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                            _vesselVisitKey, "01.01.82", _qcCheKey, "0011.2", equipmentId2, null, "0N", false);

                        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                            _vesselVisitKey, "01.01.82", _qcCheKey, "0012.1", equipmentId3, null, "0N", false);

                        // Only wi1's bin is recorded; wi2 and wi3 are created with the same vessel
                        // bin name.
                        _binKeyToDeckClose = (Long) loadWi1.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();

                        assertNotNull(loadWi1);
                        assertNotNull(loadWi2);
                        assertNotNull(loadWi3);
                        _wiKey1 = (Long) loadWi1.getPrimaryKey();
                        _wiKey2 = (Long) loadWi2.getPrimaryKey();
                        _wiKey3 = (Long) loadWi3.getPrimaryKey();

                        Che agv = ControlTestUtils.initLiftAgvChe("AUTOTRUCK");
                        _che1Key = (Long) agv.getPrimaryKey();

                        assertNotNull(agv);

                    } catch (BizViolation ve) {
                        LOGGER.error(ve.getMessage());
                        fail(ve.getMessage());
                    }
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist 3", msg.containsMessage());

            // This one list is handed to all three decking calls. It is effectively final, so the
            // callbacks can capture it.
            List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
            // call TZ decking for wi1 and mark its TP slot as occupied

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wiKey1);
                        // The three calls differ in request type: synchronous(false) here,
                        // synchronous(true) for wi2, and asynchronous(false) with a CHE for wi3.
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                            Collections.singletonList(loadWi1), null, updatedReservations,
                            _binKeyToDeckClose, QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

                        WorkInstruction tzWi = tzWiList.get(0);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        // The expected slots depend on order. SN0751 is chosen first, then marked
                        // occupied so the wi2 call cannot be handed it again.
                        assertEquals("SN0751", tzWi.getWiPosition().getPosBin().getAbnName());

                        // Now set this pos as not available;
                        markSideTzTpAsOccupied("SN0751");

                    } catch (BizViolation ve) {
                        LOGGER.error(ve.getMessage());
                        fail(ve.getMessage());
                    }
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist 4", msg.containsMessage());

            // call TZ decking for wi2 - should be on SN0731

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wiKey2);
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                            Collections.singletonList(loadWi2), null, updatedReservations,
                            _binKeyToDeckClose, QueueServerClass.getSynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

                        WorkInstruction tzWi = tzWiList.get(0);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertNotNull(tzWi.getWiPosition().getPosBin().getAbnName());
                        assertEquals("SN0731", tzWi.getWiPosition().getPosBin().getAbnName());

                        // Occupying SN0731 as well leaves SN0771 as the slot expected for wi3.
                        markSideTzTpAsOccupied("SN0731");

                    } catch (BizViolation ve) {
                        LOGGER.error(ve.getMessage());
                        fail(ve.getMessage());
                    }
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist 5", msg.containsMessage());


            // Now set the CHE out of service.
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    // The out-of-service status is set in its own transaction, so it is committed
                    // before wi3 is decked with this CHE.
                    Che autotruck = Che.hydrate(_che1Key);
                    autotruck.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.OUTOFSERVICE);
                }
            });

            // Now do TZ decking on wi3 with the out-of-service CHE - should be on SN0771
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wiKey3);
                        Che agv = Che.hydrate(_che1Key);
                        // Unlike the first two calls, this one passes the hydrated AGV as the CHE
                        // argument.
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                            Collections.singletonList(loadWi7), null, updatedReservations,
                            _binKeyToDeckClose, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, agv, QueueJob.JobUrgency.UNDEFINED);

                        WorkInstruction tzWi = tzWiList.get(0);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("SN0771", tzWi.getWiPosition().getPosBin().getAbnName());

                    } catch (BizViolation ve) {
                        LOGGER.error(ve.getMessage());
                        fail(ve.getMessage());
                    }
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist 6", msg.containsMessage());


        } finally {
            // Purge units and WIs.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            // This runs even when an assertion above fails, so the three test units never outlive
            // the test.
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {

                @Override
                protected void doInTransaction() {
                    purgeUnitsByEquipId(Arrays.asList("TEST0N01", "TEST0N02", "TEST0N03"));
                }
            });
            assertFalse("testTpSlotsWithLeastPerpendicularDist finally", msg.containsMessage());
        }
    }

     /**
      * A discharge WI is decked onto an end transfer zone that already holds reservations for
      * three planned containers. The updated reservations must come back ordered on one server.
      */
     public void testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations() throws Exception {
         final String equipmentId1 = "TEST0C01";
         final String equipmentIdToTz1 = "TESTTOTZ001";
         final String equipmentIdToTz2 = "TESTTOTZ002";
         final String equipmentIdToTz3 = "TESTTOTZ003";

         // Purge the test units and the added positionables.
         PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
         // This purge runs before the try, so if its assertion fails, the finally-block purge does
         // not run.
         MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {

             @Override
             protected void doInTransaction() {
                 InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                 InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz1);
                 InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz2);
                 InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz3);
                 purgeAddedPositionables(false);
             }
         });
         assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: purge", msg.containsMessage());

         try {

             final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
             // 1. Purge the existing TZ associations of the ASC block.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     blTzPair._ascBlock =
                             YardTestUtils.findOrCreateStackBlock("0CCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                     // Clearing all associations of the ASC block leaves the ROWHIGH association
                     // from step 2 as its only one.
                     YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: purge TZ assc", msg.containsMessage());

             // 2. Associate the ASC block to the TZ block with 'ROWHIGH' placement.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     // The block is looked up again because this is a new transaction; the object
                     // from step 1 belonged to the previous one.
                     blTzPair._ascBlock =
                             YardTestUtils.findOrCreateStackBlock("0CCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                     blTzPair._tzBlock =
                             YardTestUtils.findOrCreateStackBlock("WC", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
                     YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: create TZ assc", msg.containsMessage());

             // 3. Set Stack status for this combination.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     ControlTestUtils.initializeStackStatusForBlock("WC");
                     setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: stack status ", msg.containsMessage());

             // 5. Add plans.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     // The three TOTZ units supply the existing reservations. Step 7 expects
                     // exactly three updated reservations, one per unit.
                     String containerIDs[] = {equipmentIdToTz1, equipmentIdToTz2, equipmentIdToTz3};
                     long plannedToTzColumns[] = {1, 1};
                     long posAtTzColumns[] = {1};
                     try {
                         addPlansToContainersForTZDeckingTest(containerIDs, 3, blTzPair._ascBlock, blTzPair._tzBlock,
                                 21L, "AGV9", "ASC9", plannedToTzColumns, posAtTzColumns);
                     } catch (BizViolation ve) {
                         LOGGER.error(ve.getMessage());
                         fail(ve.getMessage());
                     }
                     // Rack statuses are set after the plans, in the same transaction.
                     setTPRackStatusesForEndTZDecking("WC");
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: add plans", msg.containsMessage());

             // 6. Create a discharge wi for equipmentId1 and set the time window.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {

                     WorkInstruction dischWi1 = null;
                     try {
                         dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
                                 _vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, "0C", false);
                     } catch (BizViolation ve) {
                         LOGGER.error(ve.getMessage());
                         fail(ve.getMessage());
                     }

                     assertNotNull(dischWi1);
                     // The window opens 25 min from now (25*60*1000 = 1,500,000 ms) and closes at
                     // 32 min (1,920,000 ms), so it is 7 minutes wide.
                     _timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
                             new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));
                     _wiKey1 = (Long) dischWi1.getPrimaryKey();
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations-1", msg.containsMessage());

             // 7. Create the transfer WI and check the updated reservations.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     WorkInstruction dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wiKey1);
                     List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
                     wiList.add(dischWi1);
                     Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                     List<WorkInstruction> tzWiList = null;
                     try {
                         // The bin key argument here is Integer 0, not a Long bin key as in the
                         // first test.
                         tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                                 wiList, _timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                     } catch (BizViolation ve) {
                         LOGGER.error(ve.getMessage());
                         fail(ve.getMessage());
                     }

                     // The count of 3 matches the three containers planned in step 5.
                     assertEquals(3, updatedReservations.size());
                     QueueJob prevJob = null;
                     // prevJob is assigned only on the first pass. Every later job is therefore
                     // compared with the first job: same server key, and a start equal to or after
                     // the first job's end.
                     for (QueueJob job : updatedReservations) {
                         if (prevJob != null) {
                             assertTrue(job.getServerKey().equals(prevJob.getServerKey()));
                             // A start exactly equal to the previous end counts as no overlap, so
                             // back-to-back reservations pass.
                             assertTrue(job.getReservationStart().equals(prevJob.getReservationEnd())
                                     || job.getReservationStart().after(prevJob.getReservationEnd()));
                         } else {
                             prevJob = job;
                         }
                     }

                     WorkInstruction tzWi = tzWiList.get(0);
                     assertNotNull(tzWi);
                     assertNotNull(tzWi.getWiPosition());
                     assertNotNull(tzWi.getWiPosition().getPosBin());
                     // The transfer WI must be a separate instruction, not the discharge WI
                     // returned as is.
                     assertFalse(tzWi.getWiGkey().equals(dischWi1.getWiGkey()));

                     // This checks the discharge WI's own position after the call, not the
                     // transfer WI's.
                     assertEquals("WC0412", dischWi1.getWiPosition().getPosBin().getAbnName());
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations-2", msg.containsMessage());
         } finally {
             // pt and msg are the variables declared before the try and are reused here.
             pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
             msg = pt.invoke(new CarinaPersistenceCallback() {

                 @Override
                 protected void doInTransaction() {
                     InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                     InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz1);
                     InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz2);
                     InventoryTestUtils.purgeUnitsByEqId(equipmentIdToTz3);
                     // Passing false matches the purge done before the try, so both purges remove
                     // the same positionables.
                     purgeAddedPositionables(false);
                 }
             });
             assertFalse("testCreateInboundEndTransferZoneWorkInstructionConflictExistingReservations: finally", msg.containsMessage());
         }
     }

    public void testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties() throws Exception {

        final String EQUIPMENT_ID_1 = "TEST0C01";

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // Leftover units and positionables from an earlier run are purged first so they
                // cannot occupy transfer-zone slots.
                InventoryTestUtils.purgeUnitsByEqId(EQUIPMENT_ID_1);
                purgeAddedPositionables(false);
            }
        });
        assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties: purge", msg.containsMessage());

        try {
            // Create extension to modify the default provider penalty values
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // The existing extension is deleted first so only the test script version is
                    // present afterwards.
                    ExtensionTestUtils.deleteExtension("TZDeckerModifiedPenaltiesProvider");
                    Facility facility = ContextHelper.getThreadFacility();
                    Serializable fcyGkey = facility.getFcyGkey();
                    Complex complex = facility.getFcyComplex();
                    Serializable cpxGkey = complex.getCpxGkey();
                    Serializable oprGkey = complex.getCpxOperator().getOprGkey();
                    // The scope address is the operator, complex and facility gkeys joined by
                    // dots; gkeys 1, 2 and 3 give "1.2.3".
                    String scopeAddress = oprGkey.toString() + "." +
                                            cpxGkey.toString() + "." +
                                            fcyGkey.toString();
                    ExtensionTestUtils.createLibraryGroovyExtension(ContextHelper.getThreadUserContext(),
                            "testdata/DeckingTest/TZDeckerModifiedPenaltiesProvider.groovy",
                            ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress));
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties: extensions", msg.containsMessage());

            sessionForYard1111().invokeRunnable(() -> {
                ITZDeckerModifiedPenaltiesProvider modifiedPenaltiesProvider = DeckingTestUtils.getModifiedPenaltiesProvider();
                // TPRSRV is set to one below Long.MAX_VALUE.
                modifiedPenaltiesProvider.setModifiedPenaltyValue("TPRSRV", Long.MAX_VALUE - 1);
            }).throwIfError();

            final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    // Existing associations on 0CCMP are purged in their own committed
                    // transaction, so the ROWHIGH association created next is the only one.
                    YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
                }
            });
            assertFalse("testCreateInboundEndTransfetrZoneWorkInstructionModifiedPenalties: purge TZ assc", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // Blocks are fetched again inside this transaction instead of reusing the
                    // instances loaded by the previous session.
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
                    YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties: create TZ assc", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    ControlTestUtils.initializeStackStatusForBlock("WC");
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties: MKA", msg.containsMessage());

            // Row 21 of the transfer zone is filled with positionables beforehand, so it is not
            // free for the new instruction.
            final long usedTZSectionRow = END_TZ_ROWS_START_AT;
            populatePositionablesAtTZinMultipleTransactions(blTzPair, usedTZSectionRow, false);

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    WorkInstruction dischWi1 = null;

                    try {
                        dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                                _qcCheKey,
                                "01.01.82",
                                "0011.1",
                                EQUIPMENT_ID_1,
                                null,
                                "0C",
                                Boolean.FALSE);
                    } catch (BizViolation inBizViolation) {
                        // A BizViolation is logged and fails the test here.
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }

                    assertNotNull(dischWi1);
                    // The window opens 25 minutes (1,500,000 ms) from now and closes 32 minutes
                    // (1,920,000 ms) from now, a 7-minute span.
                    _timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25*60*1000), new Date(ArgoUtils.timeNowMillis() + 32*60*1000));
                    // Only the key is kept, because the entity belongs to this transaction's
                    // session.
                    _wiKey1 = (Long) dischWi1.getPrimaryKey();
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties-1", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // The work instruction is reloaded by key in this new session.
                    WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
                    List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
                    wiList.add(dischWi1);
                    // This collection receives any reservations the call updates; the test does
                    // not inspect it.
                    Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

                    List<WorkInstruction> tzWiList = null;
                    try {
                        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                                _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
                                null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                    } catch (BizViolation inBizViolation) {
                        // If the call throws, the test fails here.
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }

                    WorkInstruction tzWi = tzWiList.get(0);
                    assertNotNull(tzWi);
                    assertNotNull(tzWi.getWiPosition());
                    assertNotNull(tzWi.getWiPosition().getPosBin());

                    // The transfer instruction must be a separate instruction from the discharge
                    // one.
                    assertFalse(tzWi.getWiGkey().equals(dischWi1.getWiGkey()));
                    // This checks the discharge instruction's bin after the call, not the transfer
                    // instruction's.
                    assertEquals("WC0415", dischWi1.getWiPosition().getPosBin().getAbnName());
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties-2", msg.containsMessage());

        } finally {
            // Return the penalty provider extension back to system version
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // The cleanup runs whether the test passes or fails, so later tests see the
                    // system extension again.
                    InventoryTestUtils.purgeUnitsByEqId(EQUIPMENT_ID_1);
                    purgeAddedPositionables(false);
                    ExtensionTestUtils.deleteExtension("TZDeckerModifiedPenaltiesProvider");
                    // The system script is restored at the user context's scope coordinate, not at
                    // the facility address built above.
                    ExtensionTestUtils.createLibraryGroovyExtension(ContextHelper.getThreadUserContext(),
                        "extension/system/TZDeckerModifiedPenaltiesProvider.groovy", ContextHelper.getThreadUserContext().getScopeCoordinate());
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties: finally", msg.containsMessage());
        }
    }
	private Long _wiKey9;
	private Long _wiKey10;
	private long _che2Key;
	private long _che3Key;
	private long _cheAscKey;
	private LocPosition _locPos6;


	/**
	 * One scenario of 33 steps, each in its own transaction. Later steps depend on keys, locks,
	 * windows and move-kind limits left by earlier ones, so steps cannot be reordered or run
	 * alone.
	 */
	public void testCreateEndTransferZoneWorkInstructionForDualCycling() throws Exception {
		final String equipmentId1 = "TEST0I01";
		final String equipmentId2 = "TEST0I02";
		final String equipmentId3 = "TEST0I03";
		final String equipmentId4 = "TEST0I04";
		final String equipmentId5 = "TEST0I05";
		final String equipmentId6 = "TEST0I06";
		final String equipmentId7 = "TEST0I07";
		final String equipmentId8 = "TEST0I08";
		final String equipmentId9 = "TEST0I09";
		final String equipmentId10 = "TEST0I10";
		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		// Each step opens a new PersistenceTemplate and runs one callback. Any message collected
		// in that transaction fails the assertFalse that follows it.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId10);
			}
		});
		// The purge must finish without messages before any setup, because steps 3, 18 and 29
		// create units with these same equipment IDs.
		assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: finally", msg.containsMessage()); //NOSONAR

		// The finally block purges all ten equipment IDs whether or not a step fails, so a rerun
		// does not find leftover units.
		try {
			//Setup: 1
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges()); //Host Block
					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
					YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
					
					//Central Configuration
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges()); //Host Block
					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

					// When no ROWHIGH association exists for the host block, all of its
					// associations are purged, and a new one is created through the yard model
					// found at ancestor level 1.
					TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock , TZBlockAssociationEnum.ROWHIGH);
					if (tza == null) {
						YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);

						// Associate with Yard and Yard Blocks Model
						YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
						// A Java assert runs only when assertions are enabled with -ea; otherwise
						// a null yard model is passed on to the next call.
						assert (yardModel != null);

						TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
					}
				}
			});
			//1

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 1", msg.containsMessage()); //NOSONAR

		 	//Setup: 2
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
				    // Initializes stack status for the transfer zone, allows the WS move kind
				    // across all of it, and sets rack statuses for end row "04". Steps 20 and 21
				    // set those rack statuses again.
				    ControlTestUtils.initializeStackStatusForBlock("WI");
				    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				    setTPRackStatusesForWholeEndTZRow("WI", "04");
				}
			});
			//2

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 2", msg.containsMessage()); //NOSONAR

			//Setup: 3
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						// WI1 - Discharge
						WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, "0I", false);
						assertNotNull(dischWi1);
						// Discharge WIs are moved to CARRY_UNDERWAY, while load WIs keep the stage
						// they are created with.
						dischWi1.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey1 = (Long) dischWi1.getPrimaryKey();

						// WI2 - Load
						WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0012.1", equipmentId2, null, "0I", false);
						assertNotNull(loadWi2);
						_wiKey2 = (Long) loadWi2.getPrimaryKey();

						// WI3 - Discharge
						WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.03.82", "0013.1", equipmentId3, null, "0I", false);
						assertNotNull(dischWi3);
						dischWi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey3 = (Long) dischWi3.getPrimaryKey();
						dischWi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						// Only WI3's unit gets TRANSFER_DIRECT yard stowage. WI1 and WI6 keep the
						// type they were created with.
						dischWi3.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);

						// WI4 - Load
						WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.04.82", _qcCheKey, "0014.1", equipmentId4, null, "0I", false);
						assertNotNull(loadWi4);
						_wiKey4 = (Long) loadWi4.getPrimaryKey();

						// WI5 - Load
						WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.05.82", _qcCheKey, "0015.1", equipmentId5, null, "0I", false);
						assertNotNull(loadWi5);
						_wiKey5 = (Long) loadWi5.getPrimaryKey();

						// WI6 - Discharge
						WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.06.82", "0031.1", equipmentId6, null, "0I", false);
						assertNotNull(dischWi6);
						dischWi6.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey6 = (Long) dischWi6.getPrimaryKey();
						// Captured before any transfer request changes WI6's position; step 15
						// restores it.
						_locPos6 = dischWi6.getWiToPosition();

						// 4 AGVs, 1 ASC
						Che theAGV1 = ControlTestUtils.initAhtChe("AGVFORDSP1", CheKindEnum.AGV);
						theAGV1.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV1);
						_che1Key = (Long) theAGV1.getPrimaryKey();

						Che theAGV2 = ControlTestUtils.initAhtChe("AGVFORDSP2", CheKindEnum.AGV);
						theAGV2.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV2);
						_che2Key = (Long) theAGV2.getPrimaryKey();

						Che theAGV3 = ControlTestUtils.initAhtChe("AGVFORDSP3", CheKindEnum.AGV);
						theAGV3.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV3);
						_che3Key = (Long) theAGV3.getPrimaryKey();

						Che theAGV4 = ControlTestUtils.initAhtChe("AGVFORDSP4", CheKindEnum.AGV);
						theAGV4.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV4);
						_che4Key = (Long) theAGV4.getPrimaryKey();

						ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
						PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

						// The ASC is assigned zones covering both the host block and the transfer
						// zone and is set to WORKING. Steps 20 to 21 load it by key.
						Che cheAsc = findOrCreateAscAssignZones("AGV_BLOCK_P", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
						cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
						_cheAscKey = (Long) cheAsc.getPrimaryKey();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
            //3

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 3", msg.containsMessage()); //NOSONAR

            // The first window opens 10 minutes ahead and closes 17 minutes ahead: 10 * 60 * 1000
            // = 600,000 ms and (10 + 7) * 60 * 1000 = 1,020,000 ms, a 7-minute span. It is kept in
            // a field so that later transactions can reuse it.
            _timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60 * 1000), new Date(ArgoUtils.timeNowMillis() + (10 + 7) * 60 * 1000));
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
                        WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

                        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
                        wiList.add(dischWi1);

                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        Che theAGV1 = Che.hydrate(_che1Key);

                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV1, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        // Checks the position of the discharge WI itself, not the returned
                        // transfer WI, so the request is expected to move WI1 onto the
                        // transfer-zone bin. Steps 7, 12, 16, 23, 27 and 30 use the same pattern.
                        assertEquals("WI0431", dischWi1.getWiPosition().getPosBin().getAbnName());

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            //4

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 4", msg.containsMessage()); //NOSONAR

			//Setup: 5
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					 // Clears TZ_DECKING locks left by step 4, so the lock asserted in step 6 can
					 // only come from the request made there.
					 ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
				}
			});
            //5

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 5", msg.containsMessage()); //NOSONAR

			//Setup: 6
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV1 = Che.hydrate(_che1Key);
						WorkInstruction dischWi1 = WorkInstruction.hydrate(_wiKey1);
						// AGV1 is assigned to discharge WI1 before load WI2 is requested with the
						// same AGV; this is the dual-cycling case under test. Steps 8 and 11 do
						// the same for AGV2 and AGV3.
						findOrCreateWorkAssignment(theAGV1, dischWi1, false, true);
						
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey2);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(loadWi2);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV1, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0451", tzWi.getWiPosition().getPosBin().getAbnName());

                        // Before the next step asks for a slot, the new transfer WI is set to
                        // planned, dispatched, definite and imminent, with move number 1.0. Step 9
                        // does the same for its transfer WI.
                        tzWi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE,true);
                        tzWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE,true);
                        tzWi.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
                        tzWi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
                        tzWi.setFieldValue(MovesField.WI_EC_STATE_DISPATCH, true);
                        boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
                        assertTrue(isLocked);
                    } catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //6

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 6", msg.containsMessage()); //NOSONAR

			//Setup: 7
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi3);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Replaces the shared window with one from 7 to 12 minutes ahead, 420,000
						// to 720,000 ms. Step 9 also runs under this window, since it reads the
						// field without resetting it.
						_timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 7 * 60 * 1000), new Date(ArgoUtils.timeNowMillis() + 12 * 60 * 1000));
						// A synchronous transfer type is used here, for the TRANSFER_DIRECT unit
						// of WI3. The reservation list is expected to stay empty.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getSynchronousTransferTypeRequest(true), null, false, null, theAGV2, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0452", dischWi3.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //7

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 7", msg.containsMessage()); //NOSONAR

			//Setup: 8
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);
						findOrCreateWorkAssignment(theAGV2, dischWi3, false, true);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //8

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 8", msg.containsMessage()); //NOSONAR

			//Setup: 9
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey4);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(loadWi4);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV2, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0432", tzWi.getWiPosition().getPosBin().getAbnName());
                        tzWi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE,true);
                        tzWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE,true);
                        tzWi.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
                        tzWi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
                        tzWi.setFieldValue(MovesField.WI_EC_STATE_DISPATCH, true);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //9

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 9", msg.containsMessage()); //NOSONAR

			//Setup: 10
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV3 = Che.hydrate(_che3Key);
                        // The window now opens 4 minutes and closes 8 minutes from now, 240,000 to
                        // 480,000 ms ahead, a 4-minute span. Because it is a field, every later
                        // request in this test uses it, including the ASC and AGV4 requests from
                        // step 20 on.
                        _timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 4 * 60 * 1000), new Date(ArgoUtils.timeNowMillis() + 8 * 60 * 1000));
						
						WorkInstruction loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey5);

						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(loadWi5);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV3, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0433", tzWi.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
		    //10

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 10", msg.containsMessage()); //NOSONAR

			//Setup: 11
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV3 = Che.hydrate(_che3Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey5);
						findOrCreateWorkAssignment(theAGV3, loadWi5, false, true);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //11

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 11", msg.containsMessage()); //NOSONAR

			//Setup: 12
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV3 = Che.hydrate(_che3Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi6);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV3, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0453", dischWi6.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //12

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 12", msg.containsMessage()); //NOSONAR

			//Setup: 13
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				// First removes allowed move kinds from row minRow + 2 to the last row in every
				// column. Then it removes them from every row in columns up to 2 and from column 4
				// on. Only column 3 of the first two rows keeps its move kinds; with rows 1 to 4,
				// for example, that leaves rows 1 and 2 of column 3.
				protected void doInTransaction() {
				    // disallow for all WI moves except the last row of TZ
					YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 2L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
					// also for TO bays
					YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), 2L);
					YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 4L, blTzPair._tzBlock.getMaxColumn());
				}
			});
            //13

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 13", msg.containsMessage()); //NOSONAR

			//Setup: 14
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV3 = Che.hydrate(_che3Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi6);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV3, QueueJob.JobUrgency.UNDEFINED);
                        // With only those slots open, the request for WI6 is expected to return
                        // null rather than a list, so nothing is read from it.
                        assertNull(tzWiList);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //14

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 14", msg.containsMessage()); //NOSONAR

			//Setup: 15
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				// Reopens the whole transfer zone and then closes columns up to 2 and from 4 on
				// again. Compared with step 13, only the row limit is lifted, so column 3 is open
				// in every row for step 16.
				protected void doInTransaction() {
				    // allow WS moveKind for entire TZ again
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                    // disallow for the TO bays
                    YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), 2L);
                    YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 4L, blTzPair._tzBlock.getMaxColumn());

                    WorkInstruction dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);
				    // Puts WI6 back on the to-position captured when it was created in step 3.
				    // This undoes the position assigned in step 12, so step 16 starts from the
				    // same place and is expected to reach the same bin, WI0453.
				    dischWi6.updateWiPosition(_locPos6);
				}
			});

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 15", msg.containsMessage()); //NOSONAR

			//Setup: 16
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV3 = Che.hydrate(_che3Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi6);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, TransferZoneRedeckingPreference.REFINE, theAGV3, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0453", dischWi6.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //16

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 16", msg.containsMessage()); //NOSONAR

			//Setup: 17
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
				    // allow WS moveKind for entire TZ again
                     setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                }
			});
            //17

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 17", msg.containsMessage()); //NOSONAR

			//Setup: 18
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						// Clears moves and history before WI7 and WI8 are created. WI7 reuses
						// WI5's bay "01.05.82", and WI8 reuses WI6's bay "01.06.82" and slot
						// "0031.1".
						purgeMovesAndHistory();
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.05.82", _qcCheKey, "0035.1", equipmentId7, null, "0I", false);
						assertNotNull(loadWi7);
						_wiKey7 = (Long) loadWi7.getPrimaryKey();

						WorkInstruction dischWi8 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.06.82", "0031.1", equipmentId8, null, "0I", false);
						assertNotNull(dischWi8);
						dischWi8.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey8 = (Long) dischWi8.getPrimaryKey();
						// Captured before any request changes WI8's position; step 26 restores it.
						_locPos8 = dischWi8.getWiToPosition();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 18", msg.containsMessage()); //NOSONAR

			//Setup: 19
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV4 = Che.hydrate(_che4Key);
						// Locks are cleared again, so the lock asserted in step 23 comes from that
						// step's request.
						ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
						findOrCreateWorkAssignment(theAGV4, dischWi8);
						// WI8 is assigned to AGV4 and checked at WI0431 before the temporary block
						// is applied. The block therefore affects only requests from step 20 on.
						// It covers columns 1 to 4 in every row and is lifted in step 21.
						assertEquals("WI0431", dischWi8.getWiPosition().getPosBin().getAbnName());

						// Now turn around and block this row!!!
						YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 1L, 4L,
								StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});

			//19
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 19", msg.containsMessage()); //NOSONAR

			//Setup: 20
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che cheAsc = Che.hydrate(_cheAscKey);
						// Load dual cycled WI (SEA long cycle) from a load unit
						WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey7);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(loadWi7);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, cheAsc, QueueJob.JobUrgency.UNDEFINED);

						// With the ASC as the machine, the result list is not used. The check is
						// on the work instruction that precedes WI7, whose to-position is expected
						// in WI0435.
						WorkInstruction ascWi = loadWi7.getPreviousWorkInstruction();
						assertNotNull(ascWi);
						assertEquals("WI0435", ascWi.getWiToPosition().getPosBin().getAbnName());

                        setTPRackStatusesForWholeEndTZRow("WI", "04");
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
            //20

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 20", msg.containsMessage()); //NOSONAR

            //Setup: 21
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che cheAsc = Che.hydrate(_cheAscKey);
					    // Load dual cycled WI (SEA long cycle) from a load unit
                        WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey7);

                        findOrCreateWorkAssignment(cheAsc, loadWi7, false, true);
						// Clears stack statuses over the whole transfer zone, which lifts the
						// temporary block set in step 19. The end-row rack statuses are set again
						// after this purge because the purge range covers that row as well.
						YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
						
                        setTPRackStatusesForWholeEndTZRow("WI", "04");
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
        	});
            //21

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 21", msg.containsMessage()); //NOSONAR

         	//Setup: 22
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
				    Che theAGV4 = Che.hydrate(_che4Key);

					// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
					WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey7);
					// Pre-dispatches WI7 to AGV4 with the ITV_RECEIVE purpose, passing the
					// asynchronous transfer type for both transfer-type arguments.
					ControlTestUtils.getControlDispatcher().preDispatchUnitMove(loadWi7, theAGV4.getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null
							, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, QueueServerClass.getAsynchronousTransferTypeRequest(false), new Date());
				}
			});
            //22

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 22", msg.containsMessage()); //NOSONAR

         	//Setup: 23
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV4 = Che.hydrate(_che4Key);

						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi8);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, theAGV4, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0455", dischWi8.getWiPosition().getPosBin().getAbnName());

						// The REFINE request is expected to leave a TZ_DECKING lock on the
						// transfer-zone block.
						boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
						assertTrue(isLocked);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //23

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 23", msg.containsMessage()); //NOSONAR

          	//Setup: 24
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				// Removes allowed move kinds from row minRow + 2 onward in every column, then from
				// every row in columns up to 4. Only columns 5 and beyond of the first two rows
				// keep them. Unlike step 13, the upper columns are not purged here.
				protected void doInTransaction() {
				    // disallow for all WI moves except the last row of TZ
					YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 2L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
					// also for TO bays
					YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), 4L);
				}
			});
            //24

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 24", msg.containsMessage()); //NOSONAR

			//Setup: 25
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV4 = Che.hydrate(_che4Key);

						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi8);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, theAGV4, QueueJob.JobUrgency.UNDEFINED);
                        // Under the limits of step 24, the REFINE request for WI8 is expected to
                        // return null instead of a list.
                        assertNull(tzWiList);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //25

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 25", msg.containsMessage()); //NOSONAR

            //Setup: 26
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				// Same pattern as step 15: the whole zone is reopened and then columns up to 4 are
				// closed again, leaving columns 5 onward open in every row for step 27.
				protected void doInTransaction() {
				    // allow WS moveKind for entire TZ again
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                    // disallow for the TO bays
                    YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), 4L);

				    WorkInstruction dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
				    // Puts WI8 back on the to-position captured in step 18, undoing the position
				    // assigned in step 23, so step 27 is expected to repeat the WI0455 result.
				    dischWi8.updateWiPosition(_locPos8);
				}
			});
            //26

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 26", msg.containsMessage()); //NOSONAR

			//Setup: 27
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV4 = Che.hydrate(_che4Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi8);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, theAGV4, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0455", dischWi8.getWiPosition().getPosBin().getAbnName());

						boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
						assertTrue(isLocked);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //27

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 27", msg.containsMessage()); //NOSONAR

          	//Setup: 28
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
				    // allow WS moveKind for entire TZ again
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				}
			});
            //28

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 28", msg.containsMessage()); //NOSONAR

			//Setup: 29
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						// WI9 - Discharge
						WorkInstruction dischWi9 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.09.82", "0031.1", equipmentId9, null, "0I", false);
						assertNotNull(dischWi9);
						dischWi9.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey9 = (Long) dischWi9.getPrimaryKey();

						// WI10 - Load
						WorkInstruction loadWi10 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.10.82", _qcCheKey, "0014.1", equipmentId10, null, "0I", false);
						assertNotNull(loadWi10);
						_wiKey10 = (Long) loadWi10.getPrimaryKey();

                        // Block allows only the VeslDisch moveKind
						YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			//29

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 29", msg.containsMessage()); //NOSONAR

			//Setup: 30
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						Che theAGV2 = Che.hydrate(_che2Key);

						WorkInstruction dischWi9 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey9);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi9);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getSynchronousTransferTypeRequest(true), null, false, null, theAGV2, QueueJob.JobUrgency.UNDEFINED);
						assertNotNull(tzWiList);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0451", dischWi9.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //30

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 30", msg.containsMessage()); //NOSONAR

			//Setup: 31
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);
						WorkInstruction dischWi9 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey9);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi9);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV2, QueueJob.JobUrgency.UNDEFINED);

						// The result is discarded. This second request for WI9, now with the
						// undefined transfer type, is expected to move WI9 from the WI0451 bin of
						// step 30 to WI0431.
						assertEquals("WI0431", dischWi9.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			//31

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 31", msg.containsMessage()); //NOSONAR

			//Setup: 32
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);

						// Now turn around and unblock this row!!!
						WorkInstruction dischWi9 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey9);
						findOrCreateWorkAssignment(theAGV2, dischWi9, false, true);
						// Opens VeslLoad only for the last column, maxColumn to maxColumn, in
						// every row. Step 33 expects load WI10 to be placed in that column at
						// WI0435.
						allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxColumn(), blTzPair._tzBlock.getMaxColumn(),
							Collections.singletonList(WiMoveKindEnum.VeslLoad));
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});

			//32
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 32", msg.containsMessage()); //NOSONAR

			//Setup: 33
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);

					    // Now turn around and dispatch load order from TZ
						WorkInstruction loadWi10 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey10);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(loadWi10);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV2, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0435", tzWi.getWiPosition().getPosBin().getAbnName());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});

			//33
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 33", msg.containsMessage()); //NOSONAR
		} finally {
			// Cleanup runs in its own transaction and is checked for messages like every step.
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId10);
				}
			});

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: finally", msg.containsMessage()); //NOSONAR
		}
	}

	/**
	 * AGV1 takes work instructions 1 (discharge) and 2 (load), and AGV2 takes 3 (discharge) and 4
	 * (load). The expected TZ bins are W021003 and W021005 for AGV1, and W022005 and W022003 for
	 * AGV2. Each step runs in its own transaction, so later steps reload entities by the keys
	 * stored in fields.
	 */
	public void testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ() throws Exception {

		final String equipmentId1 = "TEST0M01";
		final String equipmentId2 = "TEST0M02";
		final String equipmentId3 = "TEST0M03";
		final String equipmentId4 = "TEST0M04";

		// Kill any long lost equipment
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		// The same equipment ids are reused on every run, so units left over from an earlier run
		// are purged first.
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			}
		});
		assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 0", msg.containsMessage());

		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		try {
			// ASC and TZ Blocks
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP", YardTestUtils.getDefaultAscBlockFieldChanges());

					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
					YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

					TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
					// If the helper gave no ROWHIGH association, rebuild it against the level-1
					// yard model after clearing every association of the ASC block.
					if (tza == null) {
						YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
						YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
						assert(yardModel != null);

						TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
					}

					// Purge the column-side associations
					List<TransferZoneAssociation> tzAssociations = TransferZoneAssociation.findAllTZAssociationsForStowageBin(blTzPair._ascBlock.getAbnGkey());
					// Only the ROWHIGH association may remain; a column-side TZ would give the
					// decking a different transfer zone to choose.
					for (TransferZoneAssociation association : tzAssociations) {
						if (TZBlockAssociationEnum.COLLOW.equals(association.getTzaLocation()) ||
								TZBlockAssociationEnum.COLHIGH.equals(association.getTzaLocation())) {
							_hibernateApi.delete(association);
						}
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 1", msg.containsMessage());

			// Initialize the TZ block stack statuses
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					ControlTestUtils.initializeStackStatusForBlock("WM");
					// The TZ block must accept this move kind, or no transfer work instruction can
					// be placed in it.
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 2", msg.containsMessage());

			// TZ rack statuses
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 3", msg.containsMessage());

			// work instruction #1
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {

				@Override
				protected void doInTransaction() {
					// A BizViolation here fails the test. The later steps rely on every key below
					// being set.
					try {
						// Discharge
						WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, "0M", Boolean.FALSE);
						assertNotNull(dischWi1);
						// Both discharges are marked as already being carried.
						dischWi1.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey1 = (Long) dischWi1.getPrimaryKey();

						// work instruction #2
						// Load
						WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0012.1", equipmentId2, null, "0M", Boolean.FALSE);
						assertNotNull(loadWi2);
						_wiKey2 = (Long) loadWi2.getPrimaryKey();

						// work instruction #3
						// Discharge
						WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.03.82", "0013.1", equipmentId3, null, "0M", Boolean.FALSE);
						assertNotNull(dischWi3);
						dischWi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey3 = (Long) dischWi3.getPrimaryKey();

						dischWi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						// Only the third discharge's unit is given the TRANSFER_DIRECT stowage
						// type; its transfer request below is also the synchronous one.
						dischWi3.getWiUfv().setFieldValue(
								InventoryField.UFV_YARD_STOWAGE_TYPE,
								YardStowRqmntEnum.TRANSFER_DIRECT);


						// work instruction #4
						// Load
						WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.04.82", _qcCheKey, "0014.1", equipmentId4, null, "0M", Boolean.FALSE);
						assertNotNull(loadWi4);
						_wiKey4 = (Long) loadWi4.getPrimaryKey();

						Che theAGV1 = ControlTestUtils.initAhtChe("AGVFORDSS1", CheKindEnum.AGV);
						// Both AGVs are set to the FULL lift status before any transfer work
						// instruction is requested for them.
						theAGV1.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV1);
						_che1Key = (Long) theAGV1.getPrimaryKey();

						Che theAGV2 = ControlTestUtils.initAhtChe("AGVFORDSS2", CheKindEnum.AGV);
						theAGV2.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV2);
						_che2Key = (Long) theAGV2.getPrimaryKey();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 4", msg.containsMessage());

			// Shared by all four transfer requests. It is cleared before the second, third and
			// fourth requests, so each check sees only the reservations from its own call.
			final List <QueueJob> updatedReservations = new ArrayList<QueueJob>();

			// create the first transfer work instruction
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try{
						// The window opens 600000 ms (10 min) from now and closes at 1020000 ms
						// (17 min), so it is 7 minutes wide. AGV1's two requests use this same
						// window.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 600000),
								new Date(ArgoUtils.timeNowMillis() + 1020000));

						WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

						Che theAGV1 = Che.hydrate(_che1Key);

						// The discharge is requested as an asynchronous transfer (false). The
						// loads further down use the undefined transfer type.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(dischWi1), timeWindow,
								updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null,
								theAGV1, QueueJob.JobUrgency.UNDEFINED);

						// This is the first reservation in the TZ, so no existing reservation
						// should be updated.
						TestCase.assertTrue(updatedReservations.isEmpty());  // we should have no updated reservations

						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						// This checks the discharge work instruction itself, not the returned one:
						// it must now point at TZ bin W021003.
						assertEquals("W021003", dischWi1.getWiPosition().getPosBin().getAbnName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 5", msg.containsMessage());

			// Send the work instruction to the che
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try{
						WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

						Che theAGV1 = Che.hydrate(_che1Key);

						// Assigning work instruction 1 to AGV1 makes its TZ slot taken before the
						// load is decked.
						findOrCreateWorkAssignment(theAGV1, dischWi1, false, true);

						// TZ decking locks left by the first decking are purged. The next request
						// takes a new lock, which the step after it checks.
						ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);


					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 6", msg.containsMessage());

			// create the second transfer work instruction
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try{
						WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey2);

						updatedReservations.clear();

						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 600000),
								new Date(ArgoUtils.timeNowMillis() + 1020000));
						Che theAGV1 = Che.hydrate(_che1Key);

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi2), timeWindow,
								updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null,
								theAGV1, QueueJob.JobUrgency.UNDEFINED);

						WorkInstruction tzWi  = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						// AGV1's load is expected in W021005, next to its discharge slot W021003.
						assertEquals("W021005", tzWi.getWiPosition().getPosBin().getAbnName());
						// Keep the end TZ work instruction for the next step
						_wiOtherKey = (Long) tzWi.getPrimaryKey();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			}
			);
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 7", msg.containsMessage());

			// Make end TZ wi1 ready to be chosen
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// These values make the load's TZ work instruction imminent, definite, planned
					// and dispatchable, with move number 1.0. It is then a live candidate while
					// AGV2's moves are decked.
					WorkInstruction tzWi = WorkInstruction.hydrate(_wiOtherKey);
					tzWi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
					tzWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
					tzWi.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
					tzWi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
					tzWi.setFieldValue(MovesField.WI_EC_STATE_DISPATCH, true);

					// The TZ decking lock must be held on the TZ block
					boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
					// The lock must still exist after the second request; only the earlier locks
					// were purged.
					assertTrue(isLocked);
				}
			}
			);
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 1", msg.containsMessage());

			// create the third work transfer instruction
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try{
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);

						updatedReservations.clear();

						// The window runs from 420000 ms (7 min) to 720000 ms (12 min), so it is 5
						// minutes wide. It opens before AGV1's window does. AGV2's two requests
						// share it.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 420000),
								new Date(ArgoUtils.timeNowMillis() + 720000));
						Che theAGV2 = Che.hydrate(_che2Key);
						// This is the only synchronous transfer request (true) in the test.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(dischWi3), timeWindow,
								updatedReservations, 0, QueueServerClass.getSynchronousTransferTypeRequest(true), null, false, null,
								theAGV2, QueueJob.JobUrgency.UNDEFINED);

						TestCase.assertTrue(updatedReservations.isEmpty());  // we should have no updated reservations
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						// As with the first discharge, the discharge work instruction itself is
						// checked; it must land in W022005.
						assertEquals("W022005", dischWi3.getWiPosition().getPosBin().getAbnName());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 8", msg.containsMessage());

			// Send the 3rd cycle's work instruction to the che2
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try{
						Che theAGV2 = Che.hydrate(_che2Key);
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);
						// Assigning work instruction 3 to AGV2 makes its slot taken before its
						// load is decked.
						findOrCreateWorkAssignment(theAGV2, dischWi3, false, true);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 9", msg.containsMessage());

			// Create a transfer work instruction for the 4th cycle
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {

						WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey4);
						Che theAGV2 = Che.hydrate(_che2Key);
						updatedReservations.clear();

						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 420000),
								new Date(ArgoUtils.timeNowMillis() + 720000));
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi4), timeWindow,
								updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null,
								theAGV2, QueueJob.JobUrgency.UNDEFINED);

						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						// AGV2's load is expected in W022003. The order is the reverse of AGV1's
						// pair: here the discharge took ...005 and the load ...003.
						assertEquals("W022003", tzWi.getWiPosition().getPosBin().getAbnName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 10", msg.containsMessage());

		} finally {
			// clean up
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: finally", msg.containsMessage());
		}
	}
	
	/**
	 * Test creation of decking work instructions for inter-block yard moves that end in or start
	 * from a transfer zone block.
	 */
	public void testCreateOutboundInterBlockEndTransferZoneWorkInstruction() throws Exception {
		final String equipmentId1 = "TEST0I01";
		final String equipmentId2 = "TEST0I02";
		final String equipmentId3 = "TEST0I03";
		final String equipmentId4 = "TEST0I04";
		try {
			startHibernateAtYard1111();

			// Create the ASC block 0ICMP, the TZ block WI, and their association
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP",
				YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI",
				YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// Clearing existing associations first leaves 0ICMP with only the ROWHIGH link to WI,
			// whatever earlier runs left behind.
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Create the ASC block 0KCMP, the TZ block WK, and their association
			DeckingTestUtils.BlockTZPair blTzPairOther = new DeckingTestUtils.BlockTZPair();
			blTzPairOther._ascBlock = YardTestUtils.findOrCreateStackBlock("0KCMP",
				YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPairOther._tzBlock = YardTestUtils.findOrCreateStackBlock("WK",
				YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.purgeAllTZAssociations(blTzPairOther._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPairOther._ascBlock, blTzPairOther._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Each end/start pair separates the setup steps, so the next step starts in a fresh
			// session.
			endHibernate();
			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WI");
			ControlTestUtils.initializeStackStatusForBlock("WK");

			setWSMoveKindAllowedForTZ(blTzPair._tzBlock,true);
			setWSMoveKindAllowedForTZ(blTzPairOther._tzBlock,true);

			endHibernate();
			startHibernateAtYard1111();
			// Allow only yard moves in both TZ blocks
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[] {WiMoveKindEnum.YardMove});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPairOther._tzBlock, new WiMoveKindEnum[] {WiMoveKindEnum.YardMove});
			endHibernate();
			startHibernateAtYard1111();

			// Create yard move from 0011.1 in 0I to 0411.1 in WK
			WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1",
				"0411.1", equipmentId1, null, "0I", "WK");
			assertNotNull(yardWi1);

			Serializable wiKey1 = yardWi1.getPrimaryKey();
			endHibernate();
			startHibernateAtYard1111();

			// The instruction is reloaded by key in the new session rather than reusing the object
			// from the ended one.
			yardWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(yardWi1);
			ArrayList<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// With no rack statuses set on WI yet, the call must fail with
			// TZWI_NO_SOLUTIONS_FOUND; the flag makes the test fail if no exception is thrown.
			boolean caughtBizViol = false;
			try {
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			} catch (BizViolation bv) {
				assertEquals("TZWI_NO_SOLUTIONS_FOUND", bv.getMessageKey().getKey());
				caughtBizViol = true;
			}
			assertTrue(caughtBizViol);

			// Once these rack statuses are set, the same instruction is expected to get a transfer
			// position.
			setTPRackStatusesForEndTZDecking("WI");

			// Re-run findOrCreateRequiredTransferWorkInstruction now that the rack statuses are set
			endHibernate();
			startHibernateAtYard1111();
			yardWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
			wiList.clear();
			wiList.add(yardWi1);
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
				Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,
					QueueJob.JobUrgency.UNDEFINED);

			// The list was not cleared after the failed call, so this also checks that the failure
			// added nothing.
			assertTrue(updatedReservations.isEmpty());

			WorkInstruction tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			// The transfer position lies in WI, not in WK, the block named as the destination.
			assertEquals("WI0434", tzWi.getWiPosition().getPosBin().getAbnName());
			
			// Clean up moves and history before next testcase
			endHibernate();
			startHibernateAtYard1111();
			// Purging here keeps the first case's moves from affecting the ones that follow.
			purgeMovesAndHistory();

			endHibernate();
			startHibernateAtYard1111();

			// Create yard move from 0415.1 in WI to 0031.1 in 0K
			WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0415.1",
				"0031.1", equipmentId2, null, "WI", "0K");
			assertNotNull(yardWi2);

			Serializable wiKey2 = yardWi2.getPrimaryKey();
			endHibernate();
			startHibernateAtYard1111();

			yardWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);
			wiList.clear();
			wiList.add(yardWi2);
			// The list is shared between cases, so it is cleared to make the isEmpty check cover
			// only this call.
			updatedReservations.clear();
			caughtBizViol = false;
			try {
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			} catch (BizViolation bv) {
				assertEquals("TZWI_NO_SOLUTIONS_FOUND", bv.getMessageKey().getKey());
				caughtBizViol = true;
			}
			assertTrue(caughtBizViol);

			// Setting the WK rack statuses and adding VeslLoad to WK's allowed kinds both happen
			// before the retry, so the retry runs with both changes.
			setTPRackStatusesForEndTZDecking("WK");

			// allow yards moves and vessel load
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPairOther._tzBlock, new WiMoveKindEnum[] {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});

			// Re-run findOrCreateRequiredTransferWorkInstruction now that the rack statuses are set
			endHibernate();
			startHibernateAtYard1111();
			yardWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);
			wiList.clear();
			wiList.add(yardWi2);
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0),
				QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			assertTrue(updatedReservations.isEmpty());

			tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			assertEquals("WK0434", yardWi2.getWiPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			// Create yard move from 0012.1 in 0I to 0033.1 in 0K
			WorkInstruction yardWi3 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0012.1",
				"0033.1", equipmentId3, null, "0I", "0K");
			assertNotNull(yardWi3);

			Serializable wiKey3 = yardWi3.getPrimaryKey();
			endHibernate();
			startHibernateAtYard1111();

			yardWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);
			wiList.clear();
			wiList.add(yardWi3);
			updatedReservations.clear();
			// No failure is expected here, because WI's rack statuses were already set in the
			// first case.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0),
				QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			assertTrue(updatedReservations.isEmpty());

			tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			// Like the first case, the transfer position for a move from 0I is in WI.
			assertEquals("WI0434", tzWi.getWiPosition().getPosBin().getAbnName());

			// Create yard move from 0414.1 in WI to 0414.1 in WK
			WorkInstruction yardWi4 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0414.1",
				"0414.1", equipmentId4, null, "WI", "WK");
			assertNotNull(yardWi4);

			Serializable wiKey4 = yardWi4.getPrimaryKey();
			endHibernate();
			startHibernateAtYard1111();

			yardWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey4);
			wiList.clear();
			wiList.add(yardWi4);
			updatedReservations.clear();
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0),
				QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			assertTrue(updatedReservations.isEmpty());
			tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			assertEquals("WK0414", yardWi4.getWiPosition().getPosBin().getAbnName());

			endHibernate();
		} finally {
			// The four units are purged whether the test passes or fails, so reruns can reuse the
			// same equipment ids.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			endHibernate();
		}
	}

	/**
	 * Tests that transfer zone decking respects the paths of the yard path model, with the position of the AGV.
	 *
	 * @throws Exception
	 */
	public void testTzDeckingRespectingYardPathModel() throws Exception {
		String equipmentId_1 = "TEST0F01";
		String equipmentId_2 = "TEST0F02";
		try {

			// remove stuff from XRay tests in other test cases
			startHibernateAtYard1121();
			ControlTestUtils.purgeAllAhts();

			// (1) create ASC and TZ that cannot decking together
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ECMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WE", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// This pair replaces the one filled in just above; the two earlier lookups only find
			// or create the blocks.
			blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0ECMP", "WE", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
			// VE sits on the ROWLOW side of 0ECMP, opposite WE on ROWHIGH.
			StackBlock additionalTZ = findOrCreateAdditionalTZ(blTzPair._ascBlock,  "VE", 0, 1, 1, 8, TZBlockAssociationEnum.ROWLOW);

			// (1) create ASC and TZ that cannot decks together
			DeckingTestUtils.BlockTZPair blTzPairOther = DeckingTestUtils.findOrCreateAscBlocks("0FCMP", "WF", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
			StackBlock additionalTZOther = findOrCreateAdditionalTZ(blTzPairOther._ascBlock,  "VF", 0, 1, 1, 8, TZBlockAssociationEnum.ROWLOW);

			// ensure X ray block exists in the yard before yard is laid out.  For Vertex routing and data load into the path matrix.
			try {
				// A layout failure fails the test; the later XRY lookup and distance checks depend
				// on this block existing.
				ControlTestUtils.initXrayBlock();
				ControlTestUtils.layoutYardWithXray();
			} catch (BizViolation bv) {
				Logger.getLogger(DeckingTestUtils.class.getName()).error(bv.getMessage());
				fail(bv.getMessage());
			}

			// (2) Confirm ASC and TZ ARE cut off from each other "openly"
			YardBinModel yardBinModel = YardBinModel.downcast(getYrd1121().getYrdBinModel());
			IGraphPathMatrixManager graphPathMatrixManager = (IGraphPathMatrixManager)Roastery.getBean("graphPathMatrixManager");
			// The session is restarted so the path matrix is read after the layout and block setup
			// above is closed out.
			endHibernate();
			startHibernateAtYard1121();
			IGraphPathMatrix gpm = graphPathMatrixManager.getGraphPathMatrix(yardBinModel, "PRIMARY");

			// 1E08 is the distance expected where there is no path
			YardBinPath ybp = YardBinPath.findOrCreateYardBinPath(blTzPair._tzBlock, 0);
			GraphVertex fromVertex = ybp.getBphIngressVertex();
			ybp = YardBinPath.findOrCreateYardBinPath(additionalTZOther, 0);
			GraphVertex toVertex = ybp.getBphEgressVertex();
			double dist = gpm.getNetDistanceM(fromVertex  , toVertex);
			assertEquals(Double.valueOf(1E08), Double.valueOf(dist));
			ybp = YardBinPath.findOrCreateYardBinPath(blTzPairOther._tzBlock, 0);
			fromVertex = ybp.getBphIngressVertex();
			ybp = YardBinPath.findOrCreateYardBinPath(additionalTZ, 0);
			// Here the target is the ingress vertex, whereas the first check used the egress
			// vertex.
			toVertex = ybp.getBphIngressVertex();
			dist = gpm.getNetDistanceM(fromVertex, toVertex);
			assertEquals(Double.valueOf(1E08), Double.valueOf(dist));

			// check x-ray block path cost is LESS than INF between the blocks
			String xrayBlockName = "XRY";
			AbstractYardBlock xrayBlock = AbstractYardBlock.findAbstractYardBlock(YardBinModel.downcast(yardBinModel), "XRY");
			YardBinPath ybpXRay0 = YardBinPath.findOrCreateYardBinPath(xrayBlock, 0);
			YardBinPath ybpXRay1 = YardBinPath.findOrCreateYardBinPath(xrayBlock, 1);
			GraphVertex vertexXray0 = ybpXRay0.getBphEgressVertex();
			GraphVertex vertexXray1 = ybpXRay1.getBphEgressVertex();
			// At this point fromVertex is the WF ingress and toVertex the VE ingress, from the
			// second check above.
			double dist10 = gpm.getNetDistanceM(fromVertex  , vertexXray0);
			double dist11 = gpm.getNetDistanceM(fromVertex  , vertexXray1);
			double dist20= gpm.getNetDistanceM(toVertex  , vertexXray0);
			double dist21 = gpm.getNetDistanceM(toVertex  , vertexXray1);
			// Either XRY bin path is enough; each side must reach at least one of them with less
			// than the no-path distance.
			assertTrue(dist10 < 1E08 || dist11 < 1E08);
			assertTrue(dist20 < 1E08 || dist21 < 1E08);

			//purge the bins and rows for this block for a given bin bin width
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
			YardTestUtils.purgeStackStatusForRange(additionalTZ, additionalTZ.getMinRow(), additionalTZ.getMaxRow(), additionalTZ.getMinColumn(), additionalTZ.getMaxColumn());

			// TZs allow yard moves and vessel loads
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPairOther._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(additionalTZ, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(additionalTZOther, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});

			// Setup is closed out in its own session before the work instructions are created.
			endHibernate();
			startHibernateAtYard1121();

			// (3) inter block work instructions for decking
			WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1",  equipmentId_1, null, "0F", "0E");
			assertNotNull(yardWi1);
			Serializable wiKey1 = yardWi1.getPrimaryKey();

			// Unlike the first instruction, this one starts in the WF transfer zone.
			WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0411.1", "0011.2",  equipmentId_2, null, "WF", "0E");
			assertNotNull(yardWi2);
			Serializable wiKey2 = yardWi2.getPrimaryKey();

			// Need a Che to honor
			Che agv1 = ControlTestUtils.initLiftAgvChe("AGV01");
			assertNotNull(agv1);
			Serializable agv1Key = agv1.getPrimaryKey();
			String tpForChe1LNP1 = "WF0431";
			// The AGV starts in WF, on the side cut off from WE.
			agv1.setCheLastPosition(tpForChe1LNP1);
			agv1.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe1LNP1, "", EquipBasicLengthEnum.BASIC40, true));

			// Remove the only WE Vertex, and assert the AGV has no path
			YardBinPath ybpXhr = YardBinPath.findOrCreateYardBinPath(blTzPair._tzBlock, 0);
			GraphVertex vertexXhr = ybpXhr.getBphEgressVertex();
			IYardManager yardManager = (IYardManager) Roastery.getBean("yardManager");
			// Deleting the only WE egress vertex leaves WE with no route out.
			yardManager.deleteYardVertex(vertexXhr.getGrvGkey(), false);
			ControlTestUtils.resetDriveTimeManagerData(); // changed the yrd-model.  Throw out cache.
			assertNull(ybpXhr.getBphEgressVertex());
			endHibernate();

			// without a path no transfer solution is found
			startHibernateAtYard1121();
			// Entities are reloaded by key because the previous session has ended.
			agv1 = Che.hydrate(agv1Key);
			yardWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(yardWi1);
			ArrayList<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			List<StackBlock> preferredTZs = new ArrayList<StackBlock>();
			preferredTZs.add(additionalTZOther);
			// The flag makes the test fail if the call returns without raising the expected
			// violation.
			boolean caughtBizViol = false;
			try {
				// The fourth argument is 0 here, whereas the second test passes the from-bin key
				// in that position.
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null/*closeTime*/, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), preferredTZs, false, null, agv1, QueueJob.JobUrgency.UNDEFINED);
			} catch(BizViolation bizViol) {
				assertEquals("TZWI_NO_SOLUTIONS_FOUND", bizViol.getMessageKey().getKey());
				caughtBizViol = true;
			}
			assertTrue(caughtBizViol);

			// Restore the removed vertex and add graph paths between the TZs
			YardBinPath ybpYhr = YardBinPath.findOrCreateYardBinPath(blTzPairOther._tzBlock, 0);
			GraphVertex vertexYhr = ybpYhr.getBphEgressVertex();
			// WE's vertices and bin paths are rebuilt against WF's egress vertex.
			ControlTestUtils.setUpVerticesAndBinPaths(blTzPair._tzBlock, vertexYhr, false);
			ybpXhr = YardBinPath.findOrCreateYardBinPath(blTzPair._tzBlock, 0);
			vertexXhr = ybpXhr.getBphEgressVertex();
			gpm = graphPathMatrixManager.getGraphPathMatrix(yardBinModel, "PRIMARY");
			Graph graph = Graph.findOrCreateGraph(yardBinModel, "PRIMARY");
			// Paths are added in both directions at 27 each; the assert below only checks WE to
			// WF.
			GraphPath.updateOrCreateGraphPath(graph, vertexXhr, vertexYhr, 27d, null);
			GraphPath.updateOrCreateGraphPath(graph, vertexYhr, vertexXhr, 27d, null);
			double distXY = gpm.getNetDistanceM(vertexXhr, vertexYhr);
			assertTrue(distXY < 1E08);

			// The AGV is moved into WE so its position is now connected.
			tpForChe1LNP1 = "WE0431";
			agv1.setCheLastPosition(tpForChe1LNP1);
			agv1.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe1LNP1, "", EquipBasicLengthEnum.BASIC40, true));
			endHibernate();

			// with the path restored a transfer work instruction is found
			startHibernateAtYard1121();
			agv1 = Che.hydrate(agv1Key);
			yardWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			wiList.clear();
			wiList.add(yardWi1);
			updatedReservations.clear();
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null/*closeTime*/, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), preferredTZs, false, null, agv1, QueueJob.JobUrgency.UNDEFINED);
			// With VF preferred and the path restored, the from-slot is expected in WF.
			assertEquals("WF0412.1", wiList.get(0).getWiFromPosition().getPosSlot());
			endHibernate();

			startHibernateAtYard1121();
			agv1 = Che.hydrate(agv1Key);
			yardWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			wiList.clear();
			wiList.add(yardWi1);
			updatedReservations.clear();
			preferredTZs.clear();
			preferredTZs.add(additionalTZ);
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null/*closeTime*/, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), preferredTZs, false, null, agv1, QueueJob.JobUrgency.UNDEFINED);
			// With VE preferred instead, the to-slot is expected in WE.
			assertEquals("WE0412.1", wiList.get(0).getWiToPosition().getPosSlot());
			endHibernate();

			// WITH SYNCHRONOUS, IF NO AGV CHOOSES TZ NEAREST TO UNIT
			startHibernateAtYard1121();
			yardWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);
			wiList.clear();
			wiList.add(yardWi2);
			updatedReservations.clear();
			preferredTZs.clear();
			preferredTZs.add(additionalTZOther);
			// No Che is passed here; despite VF being listed as preferred, the to-slot is expected
			// in WE.
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null/*closeTime*/, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), preferredTZs, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			assertEquals("WE0412.1", wiList.get(0).getWiToPosition().getPosSlot());
			endHibernate();

		} finally {
			// Units are purged by equipment id in their own session, so they are removed even when
			// an assertion fails.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId_1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId_2);
			endHibernate();
		}
	}

	/**
	 * Two outbound loads from 0GCMP with idle AGVs at WG transfer points: agv1 is full and
	 * pre-dispatched to the first load, and the second load's transfer instruction is expected in
	 * SG.
	 */
	public void testCreateOutboundMultipleTransferZoneWorkInstructionAGVsAtTPs() throws Exception {
		String equipmentId_1 = "TEST0G01";
		String equipmentId_2 = "TEST0G02";
		try {
			// (1) create ASC and TZ - TZ on one end of ASC
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0GCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			// (2) Change assignment to be the one we want
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			StackBlock additionalTZ = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SG", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);

			endHibernate();
			startHibernateAtYard1111();

			// SG is fetched again in the new session instead of reusing the instance from the
			// ended one.
			additionalTZ = YardTestUtils.findOrCreateStackBlock("SG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			ControlTestUtils.initializeStackStatusForBlock("WG");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setWSMoveKindAllowedForTZ(additionalTZ, true);
			endHibernate();
			startHibernateAtYard1111();
			// Both transfer zones are restricted to vessel loads only.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(additionalTZ, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			setTPRackStatusesForWholeEndTZRow("WG", "04");
			endHibernate();
			startHibernateAtYard1111();
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId_1, null, "0G", Boolean.FALSE);
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0031.1", equipmentId_2, null, "0G", Boolean.FALSE);
			assertNotNull(loadWi1);
			assertNotNull(loadWi2);
			Serializable wiKey1 = loadWi1.getPrimaryKey();
			Serializable wiKey2 = loadWi2.getPrimaryKey();
			Serializable load2BinKey = loadWi2.getWiFromPosition().getPosBin().getPrimaryKey();

			// Two AGVs at TPs; agv1 is set to full
			String tpForChe1LNP1 = "WG0462";
			String tpForChe1LNP2 = "WG0424";
			Che agv1 = ControlTestUtils.initLiftAgvChe("AGV01");
			assertNotNull(agv1);
			// A full lift leaves agv2 as the AGV free to take the second load.
			agv1.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL); // Set this lift to full
			agv1.setCheLastPosition(tpForChe1LNP1);
			agv1.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe1LNP1, "", EquipBasicLengthEnum.BASIC40, true));
			agv1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			Che agv2 = ControlTestUtils.initLiftAgvChe("AGV02");
			Serializable agv2Key = agv2.getPrimaryKey();
			assertNotNull(agv1);
			agv2.setCheLastPosition(tpForChe1LNP2);
			agv2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe1LNP2, "", EquipBasicLengthEnum.BASIC40, true));
			agv2.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			endHibernate();

			// (3) pre-dispatch the move to agv1 and create the ASC
			startHibernateAtYard1111();
			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			// SIMULATE CHEDISPATCHER PRE-DISPATCHING JUST LIKE IN THE UI
			ControlTestUtils.getControlDispatcher().preDispatchUnitMove(loadWi1, agv1.getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, QueueServerClass.getAsynchronousTransferTypeRequest(false), new Date());
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			// create the ASC Che assigned to the ASC block and the TZ
			Che cheAsc = findOrCreateAscAssignZones("AGV_BLOCK_S", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
			// The ASC must be working for the carry instruction below to be created against it.
			cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
			endHibernate();

			// TGT position should be assigned to TZ.
			startHibernateAtYard1111();
			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			LocPosition toPos1 = loadWi1.getWiToPosition();
			Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
			CheUnitAssignment loadCheUnitAssignment = new CheUnitAssignment(uyv1Key, toPos1);
			WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAsc);
			// The first load's carry is placed in WG bin WG0432.
			assertEquals("WG0432", carryWi.getWiPosition().getPosBin().getAbnName());
			// The two highest WG rows at column 4 are marked temporarily blocked, so the second
			// load is expected to fall back to SG.
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow() - 1L, blTzPair._tzBlock.getMaxRow(), 4L, 4L, StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			endHibernate();

			// (4) the transfer work instruction for the second load goes to the additional TZ
			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			wiList.add(loadWi2);
			agv2 = Che.hydrate(agv2Key);
			// The from-bin key of the second load is passed, with a synchronous request and agv2
			// as the Che.
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, load2BinKey, QueueServerClass.getSynchronousTransferTypeRequest(true), null, false, null, agv2, QueueJob.JobUrgency.UNDEFINED);
			// No existing queue reservations are expected to change for this request.
			assertTrue(updatedReservations.isEmpty());
			WorkInstruction tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			assertTrue(tzWi.getWiPosition().getPosBin().getAbnName().startsWith("SG"));
			endHibernate();
		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId_1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId_2);
			endHibernate();
		}
	}

	//For decking TZ tests
	private final AgvTasks _agvTasks = new AgvTasks();

	// Two load instructions are decked one after the other. The first must land in WI0431.1; after
	// completed reservation records are added, the second must land in WI0451.1.
	public void testCreateOutboundEndTransferZoneWorkInstructionCongestionImpact() throws Exception {
		String equipmentId1 = "TEST0I01";
		String equipmentId2 = "TEST0I02";
		try {
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP",
					YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI",
					YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Commit so the blocks are pulled afresh out of the db afterwards.
			endHibernate();
			startHibernateAtYard1111();
			// Once models have been persisted, stack statuses can be created and persisted
			ControlTestUtils.initializeStackStatusForBlock("WI");

			// Mark the tp rack block as "ALLOW Work instruction move kinds"
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();
			// Create and persist basic load work instructions to trigger decking
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
					_qcCheKey, "0011.1", equipmentId1, null, "0I", false);
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82",
					_qcCheKey, "0012.1", equipmentId2, null, "0I", false);
			assertNotNull(loadWi1);
			assertNotNull(loadWi2);
			Serializable wiKey1 = loadWi1.getPrimaryKey();
			Serializable wiKey2 = loadWi2.getPrimaryKey();

			// Temp-block the first two rows from column 2 on
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 2L, blTzPair._tzBlock.getMaxColumn(),
														  StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			// Purging from the third row on leaves the temp-block only on the first two rows, from
			// column 2 to the last column.
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 2, blTzPair._tzBlock.getMaxRow(), 2L, blTzPair._tzBlock.getMaxColumn());

			// Initialize all tp rack statuses (no allowed stack which would allow tiering)
			setTPRackStatusesForWholeEndTZRow("WI", "04");

			// Mark the tp rack block as "ALLOW Work instruction move kinds"
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			endHibernate();

			startHibernateAtYard1111();
			// The instruction is loaded again by key in the new session instead of reusing the
			// object from the session that ended above.
			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// Find or create a transfer work instruction for the load work instruction just persisted
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			// Neither request is expected to update existing reservations.
			assertTrue(updatedReservations.isEmpty());
			WorkInstruction tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			// Verify the invoked code created a work instruction with an appropriate "to position"
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			assertEquals("WI0431.1", tzWi.getWiPosition().getPosSlot());

			// Populate completed reservation records in the transfer zone
			populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair._tzBlock, 21L, 22L, false);

			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);
			// The list and the reservation collection are reused, so they are cleared to make the
			// second request carry only the second instruction.
			wiList.clear();
			wiList.add(loadWi2);
			updatedReservations.clear();
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());
			tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			// Verify the invoked code created a work instruction with an appropriate "to position"
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			assertEquals("WI0451.1", tzWi.getWiPosition().getPosSlot());

			endHibernate();
		} finally {
			// Cleanup runs in its own session whether the test passes or fails. The equipment ids
			// are reused across tests (TEST0M01 appears in two tests), so leftover units would
			// affect later runs.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}


	// With the first row's open stacks limited to the first two, no transfer zone slot is found
	// and a violation is expected. With only those two stacks blocked, a slot in bin W021005 is
	// expected.
	public void testCreateOutboundEndStraddleTypeTransferZoneWorkInstructionTempBlockOuterRow() throws Exception {
		String equipmentId1 = "TEST0M01";
		try {
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP",
					YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM",
					YardTestUtils.getDefaultStraddleTZBlockFieldChanges());

			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Commit so the blocks are pulled afresh out of the db afterwards.
			endHibernate();
			startHibernateAtYard1111();
			// Once models have been persisted, stack statuses can be created and persisted
			ControlTestUtils.initializeStackStatusForBlock("WM");

			// Mark the tp rack block as "ALLOW Work instruction move kinds"
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();
			// Temp-block all rows except the first
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			// Temp-block the first row from the third stack on
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn() + 2,
					blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);
			endHibernate();

			startHibernateAtYard1111();
			// Create and persist a basic load work instruction to trigger decking
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
					_qcCheKey, "0011.1", equipmentId1, null, "0M", false);
			assertNotNull(loadWi1);
			Serializable wiKey1 = loadWi1.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// Starting from null makes the assertNull below prove that the call threw and never
			// returned a list.
			List<WorkInstruction> tzWiList = null;
			boolean caughtBizViol = false;
			try {
				// Find or create a transfer work instruction for the load work instruction just persisted;
				// a violation is expected because no valid racking slot is left in the TZ
				tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
						wiList, null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),
						null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			} catch(BizViolation e) {
				caughtBizViol = true;
				// Only this message key counts as the expected failure; a violation with any other
				// key fails the test.
				assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			}
			assertTrue(caughtBizViol);
			assertNull(tzWiList);
			// Reset all statuses, then temp-block all rows except the first.
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
			// After purging every status, all rows but the first are blocked again. Then only the
			// first two stacks of the first row are blocked, the reverse of the first attempt, so
			// the request can now succeed.
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			// Temp-block the first two stacks of the first row.
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn(),
					blTzPair._tzBlock.getMinColumn() + 1, StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			// Rack statuses are set again after the stack statuses are rebuilt, in the same
			// session, before the commit.
			setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);
			endHibernate();

			startHibernateAtYard1111();
			wiList.clear();
			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
			wiList.add(loadWi1);
			updatedReservations.clear();
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			WorkInstruction tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			// Verify the invoked code created a work instruction with an appropriate "to position"
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			// The check is on the bin name, not the slot with tier as in the other tests.
			assertEquals("W021005", tzWi.getWiPosition().getPosBin().getAbnName());

			endHibernate();
		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			endHibernate();
		}
	}


	// The first unit is dispatched and reserved, and the second AGV is brought to its slot. The
	// first unit is then redecked twice with REFINE: once with the first row blocked, once after
	// the block is removed.
	public void testCreateOutboundEndTransferZoneWorkInstructionDisallowDoubleDecking() throws Exception {
		String equipmentId1 = "TEST0M01";
		String equipmentId2 = "TEST0M02";
		try {
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP",
					YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM",
					YardTestUtils.getDefaultStraddleTZBlockFieldChanges());

			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Commit so the blocks are pulled afresh out of the db afterwards.
			endHibernate();
			startHibernateAtYard1111();
			// Once models have been persisted, stack statuses can be created and persisted
			ControlTestUtils.initializeStackStatusForBlock("WM");

			// Mark the tp rack block as "ALLOW Work instruction move kinds"
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			// Reset all tzblock stack statuses
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

			// Temp-block all rows from the third on
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 2, blTzPair._tzBlock.getMaxRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			// Mark the tp rack block as "ALLOW Work instruction move kinds"
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			// Set up a che pool and pow
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			Che cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_S", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
			cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
			Serializable ascKey = cheAsc.getPrimaryKey();

			Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV1");
			Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV2");
			Serializable agv1Key = cheAgv1.getPrimaryKey();
			Serializable agv2Key = cheAgv2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();
			// Create and persist basic load work instructions to trigger decking twice
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
					_qcCheKey, "0011.1", equipmentId1, null, "0M", false);
			Serializable loadWi1Key = loadWi1.getPrimaryKey();
			Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();

			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
					_qcCheKey, "0012.1", equipmentId2, null, "0M", false);
			Serializable loadWi2Key = loadWi2.getPrimaryKey();
			Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
			endHibernate();


			startHibernateAtYard1111();
			// Now dispatch the first load wi as dropoff to reserve a slot
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition());
			CheAssignment cheAssignment = new CheAssignment(agv1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

			// The same dispatcher, with the REFINE redecking preference, serves all dispatches and
			// the cancel in this test.
			IControlDispatcher controlDispatcher = new TestControlDispatcher(TransferZoneRedeckingPreference.REFINE);
			WorkAssignment waAgv1 = controlDispatcher.dispatch(cheAssignment);
			Serializable waAgv1Key = waAgv1.getPrimaryKey();

			loadWi1 = WorkInstruction.hydrate(loadWi1Key);
			// Dispatching the ITV receive is what assigns the load instruction a transfer zone
			// from-position; the slot is checked after hydrating again.
			assertEquals("W021001.1", loadWi1.getWiFromPosition().getPosSlot());
			loadWi1.getPreviousWorkInstruction();

			// Dispatch the ASC to transfer the first unit out of its transfer zone position
			cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiFromPosition());
			cheAssignment = new CheAssignment(ascKey, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.TRANSFER_OUT);
			controlDispatcher.dispatch(cheAssignment);
			// The ASC transfer-out dispatch must leave the unit's transfer zone position
			// unchanged.
			assertEquals("W021001.1", loadWi1.getWiFromPosition().getPosSlot());

			endHibernate();
			startHibernateAtYard1111();
			// Now dispatch the second load wi to the second agv to reserve another slot
			cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition());
			cheAssignment = new CheAssignment(agv2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
			WorkAssignment waAgv2 = controlDispatcher.dispatch(cheAssignment);
			Serializable waAgv2Key = waAgv2.getPrimaryKey();

			loadWi2 = WorkInstruction.hydrate(loadWi2Key);
			LocPosition loadWi2TzPos = loadWi2.getWiFromPosition();
			assertEquals("W022001.1", loadWi2TzPos.getPosSlot());

			endHibernate();
			startHibernateAtYard1111();
			// Move the second agv to the ASC and have it arrive at its transfer zone position
			waAgv2 = (WorkAssignment)_hibernateApi.load(WorkAssignment.class, waAgv2Key);
			// The AGV first travels to the ASC, then is reported at the transfer zone position of
			// the second instruction. Its last known position must match that slot.
			_agvTasks.processAhtTravelToAscToLoad(waAgv2, new Date());
			UserContext userContext = ContextHelper.getThreadUserContext();
			_agvTasks.processAhtAtAscToLoad(waAgv2, new EciPosition(userContext, loadWi2TzPos), ArgoUtils.timeNow());

			cheAgv2 = Che.hydrate(agv2Key);
			assertEquals("W022001.1", cheAgv2.getCheLastKnownLocPos().getPosSlot());

			waAgv1 = (WorkAssignment)_hibernateApi.load(WorkAssignment.class, waAgv1Key);
			// Cancelling the first AGV's dispatch lets the redecking calls below choose a new
			// transfer zone slot for the first unit. Without it, the reservation made at dispatch
			// would stay in place.
			controlDispatcher.cancelDispatch(waAgv1, null, ArgoUtils.timeNow());

			// Now temp-block the first row of the transfer zone
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			endHibernate();
			startHibernateAtYard1111();

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			loadWi1 = WorkInstruction.hydrate(loadWi1Key);
			// Redecking acts on the transfer work instruction that precedes the load, not on the
			// load instruction itself.
			wiList.add(loadWi1.getPreviousWorkInstruction());
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// The window runs from now to 600000 ms (10 minutes) ahead; the same window object is
			// reused for the second redecking call after the session changes.
			QueueTimeWindow timeWindow = new QueueTimeWindow(ArgoUtils.timeNow(), new Date(ArgoUtils.timeNowMillis() + 600000));
			_controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, timeWindow, updatedReservations, null, QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
			LocPosition loadWi1TzPos = loadWi1.getWiFromPosition();
			// The first row is blocked, so the first unit is moved to the second row
			assertEquals("W022001.1", loadWi1TzPos.getPosSlot());

			// Remove the block on the first row
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
			endHibernate();
			startHibernateAtYard1111();

			cheAgv1 = Che.hydrate(agv1Key);
			wiList.clear();
			loadWi1 = WorkInstruction.hydrate(loadWi1Key);
			wiList.add(loadWi1.getPreviousWorkInstruction());
			updatedReservations.clear();
			// Unlike the first redecking call, this one passes the first AGV and URGENT urgency.
			// The result must move the unit back to the first row once that row's block is purged.
			_controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, timeWindow, updatedReservations, null, QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, TransferZoneRedeckingPreference.REFINE, cheAgv1, QueueJob.JobUrgency.URGENT);
			loadWi1TzPos = loadWi1.getWiFromPosition();
			// With the first row free again, the first unit goes back to the first row
			assertEquals("W021001.1", loadWi1TzPos.getPosSlot());
			endHibernate();

		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}
    private Long _uyvGkey2;

	//-------------------------------------------------------------------------
    /**
     * Test case when ascending lane order setting is false for straddle transfer zone block while
     * the ABM_STACK stacks of a side transfer zone are temporarily blocked.
     * @throws Exception
     */
    public void testStraddleBlockLaneAscendingSettingFalse() throws Exception {
        final String equipmentId1 = "TEST0M01";
        final String equipmentId2 = "TEST0M02";
        // A final holder object, because the anonymous callbacks can set its fields but cannot
        // reassign a local; the finally block reads _ascBlock from it.
        final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

        // delete old test CMs and DEs.
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        // Units left by an earlier run with the same equipment IDs are purged first, so creating
        // the load work instructions does not hit existing units.
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            }

        });
        assertFalse("testStraddleBlockLaneAscendingSettingFalse: 0", msg.containsMessage());

        // The finally block purges the test units even when an assertion fails partway through.
        try {
            // creates the stow block and its straddle transfer zone block.
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
                    YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
                    // If association does not exist, try to create.
                    TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
                    // If the find-or-create call above still leaves no ROWHIGH association, every
                    // association of the stow block is purged first. A fresh one is then created
                    // directly against the yard model at ancestor level 1.
                    if (tza == null) {
                        YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
                        YardBinModel yardModel = (YardBinModel)blTzPair._ascBlock.findAncestorBinAtLevel(1L);
                        assert (yardModel != null);
                        TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock,
                                null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
                    }

                    // temporarily block the side transfer zone.
                    StackBlock sideTz = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
                    // When no side zone is returned, no stacks are blocked and the test runs
                    // against the straddle zone alone.
                    if (sideTz != null) {
                        // Every ABM_STACK stack of the side transfer zone is temp-blocked. The
                        // javadoc sets this as a condition of the test, so the dispatches that
                        // follow run while the side zone is blocked.
                        for (AbstractBin aBin : sideTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"))) {
                            // Put temp blocks on the stack
                            StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), aBin, "");
                        }
                    }
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 1", msg.containsMessage());

            // Straddle TZ block configuration
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // Stack status for the straddle TZ block is reset before dispatching, so
                    // earlier runs do not affect which slot is chosen.
                    ControlTestUtils.initializeStackStatusForBlock("WM");
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 0", msg.containsMessage());

            // Preference setting
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // The condition under test. It is committed in its own transaction before any
                    // dispatch reads it.
                    setSetting(ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER, Boolean.FALSE);
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 1", msg.containsMessage());


            // Straddle TZ configuration
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

                    // The same two AGV names are used in both tests. Only their primary keys are
                    // kept for the later CheAssignment objects.
                    Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV1");
                    Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV2");

                    _che1Key = (Long) cheAgv1.getPrimaryKey();
                    _che2Key = (Long) cheAgv2.getPrimaryKey();

                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 2", msg.containsMessage());

            // Test data creation (DEs)
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        // Load work instruction for 1st CM
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0M", false);
                        _wiKey1 = (Long)loadWi1.getPrimaryKey();
                        _uyvGkey1 = (Long)loadWi1.getWiUyv().getPrimaryKey();

                        // Load work instruction for 2nd CM
                        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.1", equipmentId2, null, "0M", false);
                        _wiKey2 = (Long)loadWi2.getPrimaryKey();
                        _uyvGkey2 = (Long)loadWi2.getWiUyv().getPrimaryKey();

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 3", msg.containsMessage());

            // Set preference for the workassignment.
            final IControlDispatcher controlDispatcher = new TestControlDispatcher(TransferZoneRedeckingPreference.REFINE);

            // AGV 1 => DE 1
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        // Reloaded by key because the work instruction was created in an earlier,
                        // already committed transaction, and this callback runs in a new one.
                        WorkInstruction loadWi1 = WorkInstruction.hydrate(_wiKey1);
                        // The unit assignment takes the work instruction's to-position. The
                        // assertions afterwards read the from-position, which is where dispatch
                        // records the chosen transfer zone slot.
                        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey1, loadWi1.getWiToPosition());
                        CheAssignment cheAssignment = new CheAssignment(_che1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

                        WorkAssignment waAgv1 = controlDispatcher.dispatch(cheAssignment);
                        // The key itself is unused, but the call throws a NullPointerException if
                        // dispatch returned null, so a missing work assignment fails the test
                        // here.
                        waAgv1.getPrimaryKey();
                        // With ascending lane order off, the first dispatch must put this work
                        // instruction's from-position at slot W025001.1.
                        assertEquals("W025001.1", loadWi1.getWiFromPosition().getPosSlot());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 4", msg.containsMessage());

            // AGV 2 => DE 2
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi2 = WorkInstruction.hydrate(_wiKey2);
                        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey2, loadWi2.getWiToPosition());
                        CheAssignment cheAssignment = new CheAssignment(_che2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

                        // Both dispatches share one dispatcher and run in order. The expected slot
                        // for the second AGV is checked only after the first AGV's dispatch has
                        // been committed in its own transaction.
                        WorkAssignment waAgv2 = controlDispatcher.dispatch(cheAssignment);
                        waAgv2.getPrimaryKey();
                        LocPosition loadWi2TzPos = loadWi2.getWiFromPosition();
                        // The second dispatch must give W024001.1, a different slot from the first
                        // AGV's.
                        assertEquals("W024001.1", loadWi2TzPos.getPosSlot());

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 5", msg.containsMessage());

        } finally {
            // delete test CMs and DEs.
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId2);

                    // Remove temp blocked.
                    StackBlock sideTz = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
                    // Clears stack status over the side zone's full row and column range so its
                    // temp blocks do not carry over into other tests. The zone is looked up again
                    // with the same arguments because the setup's local reference is out of scope
                    // here.
                    YardTestUtils.purgeStackStatusForRange(sideTz, sideTz.getMinRow(), sideTz.getMaxRow(), sideTz.getMinColumn(), sideTz.getMaxColumn());
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: finally", msg.containsMessage());
        }
    }

    /**
     * Test case when ascending lane order setting is false for wheeled transfer zone block.
     * @throws Exception - technical exception
     */
    public void testWheeledTzBlockLaneAscendingSettingFalse() throws Exception {
        final String equipmentId1 = "TEST0C01";
        final String equipmentId2 = "TEST0C02";

        // delete old test CMs and DEs.
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            }
        });
        assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 0", msg.containsMessage());

        try {
            // creates the stow block and its wheeled transfer zone block.
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            // Declared inside the try, so the finally block of this test only purges units. No
            // side zone is blocked in this test, so there is no stack status to clear.
            final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
                    YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
                    // If association does not exist, try to create.
                    TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
                    if (tza == null) {
                        YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
                        YardBinModel yardModel = (YardBinModel)blTzPair._ascBlock.findAncestorBinAtLevel(1L);
                        assert (yardModel != null);
                        TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock,
                                null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
                    }
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 1", msg.containsMessage());


            // Wheeled TZ block configuration
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // Resets stack status for the wheeled TZ block "WC" before dispatching.
                    ControlTestUtils.initializeStackStatusForBlock("WC");
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 0", msg.containsMessage());

            // Preference setting
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    setSetting(ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER, Boolean.FALSE);
                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 1", msg.containsMessage());


            // Wheeled TZ configuration
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

                    Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV1");
                    Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV2");

                    _che1Key = (Long) cheAgv1.getPrimaryKey();
                    _che2Key = (Long) cheAgv2.getPrimaryKey();

                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 2", msg.containsMessage());

            // Test data creation (DEs)
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        // Load work instruction for 1st CM
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0C", false);
                        _wiKey1 = (Long)loadWi1.getPrimaryKey();
                        _uyvGkey1 = (Long)loadWi1.getWiUyv().getPrimaryKey();

                        // Load work instruction for 2nd CM
                        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.1", equipmentId2, null, "0C", false);
                        _wiKey2 = (Long)loadWi2.getPrimaryKey();
                        _uyvGkey2 = (Long)loadWi2.getWiUyv().getPrimaryKey();

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 3", msg.containsMessage());

            // Set preference for the workassignment.
            final IControlDispatcher controlDispatcher = new TestControlDispatcher(TransferZoneRedeckingPreference.REFINE);

            // AGV 1 => DE 1
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = WorkInstruction.hydrate(_wiKey1);
                        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey1, loadWi1.getWiToPosition());
                        CheAssignment cheAssignment = new CheAssignment(_che1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

                        WorkAssignment waAgv1 = controlDispatcher.dispatch(cheAssignment);
                        waAgv1.getPrimaryKey();
                        // With ascending lane order off, the first AGV's dispatch must give slot
                        // WC0415.1.
                        assertEquals("WC0415.1", loadWi1.getWiFromPosition().getPosSlot());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 4", msg.containsMessage());

            // AGV 2 => DE 2
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi2 = WorkInstruction.hydrate(_wiKey2);
                        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey2, loadWi2.getWiToPosition());
                        CheAssignment cheAssignment = new CheAssignment(_che2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

                        WorkAssignment waAgv2 = controlDispatcher.dispatch(cheAssignment);
                        waAgv2.getPrimaryKey();
                        LocPosition loadWi2TzPos = loadWi2.getWiFromPosition();
                        // The second AGV's dispatch, run after the first is committed, must give
                        // slot WC0414.1.
                        assertEquals("WC0414.1", loadWi2TzPos.getPosSlot());

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                        fail(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 5", msg.containsMessage());


        } finally {
            // delete test CMs and DEs.
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // Only the units are purged here. The blocks, associations and the lane order
                    // setting are left as they are.
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: finally", msg.containsMessage());
        }

    }

	private Long _waAscKey;
	private Long _waAgv1Key;
	private Long _waAgv2Key;
	private Long _uyvGkey3;

	/**
	 * Runs one load and two discharges through the end transfer zone "WM" with a REFINE
	 * dispatcher. The second discharge is first placed on the slot the first discharge was sent
	 * to, and the dispatch must move it to another slot.
	 */
	public void testCreateEndTransferZoneWorkInstructionDisallowTripleDecking() throws Exception {
		final String equipmentId1 = "TEST0M01";
		final String equipmentId2 = "TEST0M02";
		final String equipmentId3 = "TEST0M03";

		// purge based on eqid
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		// Removes leftover units with these equipment IDs before anything is created, so a rerun
		// starts from the same inventory.
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			}
		});
		assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 0", msg.containsMessage());

		// The block pair is final so the anonymous callbacks can fill it. The finally block reads
		// _ascBlock, which is only set by the first setup transaction.
		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		try {
			// set up the asc stow block and the straddle tz block
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
					TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(
							blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);

					// The ROWHIGH association is rebuilt only when it is missing. Other
					// associations of the stow block are purged first so "WM" ends up as its
					// ROWHIGH transfer zone.
					if (tza == null) {
						// purge other TzAssociation of the stow block
						YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
						// we need to restore the TZ association of the asc block if needed
						YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
						// This Java assert only runs when assertions are enabled, so it does not
						// guard the later calls otherwise.
						assert yardModel != null;

						// This is what restored the TZ association; that is the ROWHIGH is this TZ
						YardTestUtils.findOrCreateTransferZoneAssociation(
								blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
					}

					// Disable side TZ
					StackBlock sideTz = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
					// The side transfer zone is temp-blocked stack by stack, so the dispatcher can
					// only pick slots in "WM".
					if (sideTz != null) {
						for (AbstractBin aBin : sideTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"))) {
							StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), aBin, "");
						}
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			// initialize the stack status of the TZ block and allow WS moves in it
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					ControlTestUtils.initializeStackStatusForBlock("WM");
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// This clears the whole "WM" range after initialization, so the statuses
					// written in the next transaction start from nothing.
					YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
							blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
							blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					// set up statuses for the TP and rack bins in the TZ
					setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);

					// temp-block the TZ stacks from the third row on
					YardTestUtils.findOrCreateStackStatusForRange(
							blTzPair._tzBlock,
							blTzPair._tzBlock.getMinRow() + 2, blTzPair._tzBlock.getMaxRow(),
							blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
							StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

					// allow WS moves for the TZ
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

					// create the ASC and AGVs
					ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
					PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

					Che cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_S", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
					cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
					_cheAscKey = (Long) cheAsc.getPrimaryKey();

					Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV1");
					Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV2");

					// Keys are kept instead of entities because each later step runs in its own
					// transaction and hydrates by key.
					_che1Key = (Long) cheAgv1.getPrimaryKey();
					_che2Key = (Long) cheAgv2.getPrimaryKey();
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			// now create one load and two discharge work instructions
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// A BizViolation fails the test here, so a failed creation shows up at this step.
					try {
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0M", false);
						_wiKey1 = (Long) loadWi1.getPrimaryKey();
						_uyvGkey1 = (Long) loadWi1.getWiUyv().getPrimaryKey();

						WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
								_vesselVisitKey, _qcCheKey, "01.01.82", "0012.1", equipmentId2, null, "0M", false);
						_wiKey2 = (Long) dischWi2.getPrimaryKey();
						_uyvGkey2 = (Long) dischWi2.getWiUyv().getPrimaryKey();

						WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
								_vesselVisitKey, _qcCheKey, "01.01.82", "0013.1", equipmentId3, null, "0M", false);
						_wiKey3 = (Long) dischWi3.getPrimaryKey();
						_uyvGkey3 = (Long) dischWi3.getWiUyv().getPrimaryKey();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			// dispatcher that refines transfer zone redecking
			IControlDispatcher controlDispatcher = new TestControlDispatcher(TransferZoneRedeckingPreference.REFINE);

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction loadWi1 = WorkInstruction.hydrate(_wiKey1);
						CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey1, loadWi1.getWiToPosition());
						CheAssignment cheAssignment = new CheAssignment(
								_cheAscKey, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.TRANSFER_OUT);
						WorkAssignment waAsc = controlDispatcher.dispatch(cheAssignment);
						_waAscKey = (Long) waAsc.getPrimaryKey();
						// The load is picked up from W021003.1 in the transfer zone, so that slot
						// is taken by the load.
						assertEquals("W021003.1", loadWi1.getWiFromPosition().getPosSlot());
						createDefaultJobStepProjections(waAsc,
								Arrays.asList(
										CheJobStepStateEnum.EMPTYTOROW,
										CheJobStepStateEnum.LADENTOROW,
										CheJobStepStateEnum.LADENATROW,
										CheJobStepStateEnum.IDLE
								), 0, 0);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					WorkAssignment waAsc = WorkAssignment.hydrate(_waAscKey);

					// The same projections are written again against the stored assignment, and
					// flushed before any AGV work is created.
					createDefaultJobStepProjections(waAsc,
							Arrays.asList(
									CheJobStepStateEnum.EMPTYTOROW,
									CheJobStepStateEnum.LADENTOROW,
									CheJobStepStateEnum.LADENATROW,
									CheJobStepStateEnum.IDLE
							), 0, 0);
					_hibernateApi.flush();

				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					Che cheAgv1 = Che.hydrate(_che1Key);
					WorkInstruction dischWi2 = WorkInstruction.hydrate(_wiKey2);

					// Pre-dispatch uses undefined transfer types. The real transfer type is given
					// only in the later dispatch.
					WorkAssignment waAgv1 = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(
							dischWi2, cheAgv1.getCheGkey() ,
							WaMovePurposeEnum.ITV_DELIVER, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, QueueServerClass.getUndefinedTransferTypeRequest(), new Date()

					);
					_waAgv1Key = (Long) waAgv1.getPrimaryKey();
					// The move stage is set to CARRY_READY in the same transaction as the
					// pre-dispatch, before the dispatch step.
					dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			// now dispatch work instructions for dropoff at position W021005
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction dischWi2 = WorkInstruction.hydrate(_wiKey2);
						// This dispatch uses the synchronous transfer type and reuses the AGV1
						// assignment made at pre-dispatch.
						CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey2, dischWi2.getWiToPosition(),
						                                                            QueueServerClass.getSynchronousTransferType());
						controlDispatcher.dispatch(
								Arrays.asList(cheUnitAssignment), _che1Key, WaMovePurposeEnum.ITV_DELIVER, _waAgv1Key);

						LocPosition dischWi2TzPos = dischWi2.getWiToPosition();
						// The first discharge is expected at W021005.1. The next discharge is
						// forced onto this same slot.
						assertEquals("W021005.1", dischWi2TzPos.getPosSlot());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			// place the third discharge in the TZ and add its transfer to the stow block
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction dischWi3 = WorkInstruction.hydrate(_wiKey3);
						// The second discharge is put on the slot already given to the first
						// discharge, as a 20 ft position.
						LocPosition dischWi3TzPos = LocPosition.createYardPosition(
								ContextHelper.getThreadYard(), "W021005.1", null, EquipBasicLengthEnum.BASIC20, true);
						dischWi3.updateWiPosition(dischWi3TzPos);

						assertEquals("W021005.1", dischWi3.getWiToPosition().getPosSlot());

						// The transfer goes from that TZ slot to stow slot 0011.1, the same target
						// as the load.
						WorkInstruction transferWi3 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(
								_vesselVisitKey, "W021005.1", "0011.1", equipmentId3, dischWi3.getWiUfv(), "", "0M");

						// Move numbers order the discharge (1) before its transfer to the stow
						// block (2).
						dischWi3.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
						transferWi3.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					WorkInstruction dischWi3 = WorkInstruction.hydrate(_wiKey3);
					Che cheAgv2 = Che.hydrate(_che2Key);

					WorkAssignment waAgv2 = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(
							dischWi3, cheAgv2.getCheGkey() ,
							WaMovePurposeEnum.ITV_DELIVER, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, QueueServerClass.getUndefinedTransferTypeRequest(), new Date()

					);
					_waAgv2Key = (Long) waAgv2.getPrimaryKey();
					dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());


			// now dispatch work instructions for dropoff at position W022005
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction dischWi3 = WorkInstruction.hydrate(_wiKey3);
						CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey3, dischWi3.getWiToPosition(),
						                                                            QueueServerClass.getSynchronousTransferType());
						controlDispatcher.dispatch(
								Arrays.asList(cheUnitAssignment), _che2Key, WaMovePurposeEnum.ITV_DELIVER, _waAgv2Key);

						LocPosition dischWi3TzPos = dischWi3.getWiToPosition();
						// With REFINE, the dispatch moves the second discharge off W021005.1 to
						// W022005.1, so it does not end on the slot already targeted by the first
						// discharge.
						assertEquals("W022005.1", dischWi3TzPos.getPosSlot());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

		} finally {
			// Cleanup runs even when a step fails. It removes the three units and the stack
			// statuses written on the side transfer zone. The "WM" statuses are left as they are.
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// purge based on eqid
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);

					// The side transfer zone is looked up again because the setup local is out of
					// scope here.
					StackBlock sideTz = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
					YardTestUtils.purgeStackStatusForRange(
							sideTz,
							sideTz.getMinRow(), sideTz.getMaxRow(),
							sideTz.getMinColumn(), sideTz.getMaxColumn());
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: finally", msg.containsMessage());
		}
	}

	/**
	 * These handlers drive the ASC and AGV state changes (lifted, landed, travel, loaded), so the
	 * decker is re-run at realistic points of the workflow.
	 */
	private final AscTasks _ascTasks = new AscTasks();

    @SuppressWarnings("unchecked")
    public void testCreateRefinedTransferZoneWorkInstructions() throws Exception {
		// Units created under these ids are purged in the finally block, even when an assertion
		// fails.
		String equipmentId1 = "TEST0G01";
		String equipmentId2 = "TEST0G02";
		String equipmentId3 = "TEST0G03";
		String equipmentId4 = "TEST0G04";
		String equipmentId5 = "TEST0G05";


		// WG and SG serve 0GCMP, and WH and SH serve 0HCMP. The yard move starts at 0G and ends at
		// 0H, so the early legs deck into WG or SG and the later legs into WH or SH.
		try { // test blocks with only Lift AGVs and cross checks for Sgncaps
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();

			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0GCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// Old associations are dropped first so that only the ROWHIGH zone and the COLLOW side
			// zone created below can be chosen for the block.
			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			findOrCreateAdditionalTZ(blTzPair1._ascBlock, "SG", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);

			DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();

			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0HCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WH", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.purgeAllTZAssociations(blTzPair2._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair2._ascBlock, blTzPair2._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			findOrCreateAdditionalTZ(blTzPair2._ascBlock, "SH", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);

			// The new blocks and associations must be committed before stack statuses and move
			// kinds are set on them in the next session.
			endHibernate();
			startHibernateAtYard1111();

			StackBlock additionalTZ1 = YardTestUtils.findOrCreateStackBlock("SG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            ControlTestUtils.initializeStackStatusForBlock("WG");
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(additionalTZ1, true);

			StackBlock additionalTZ2 = YardTestUtils.findOrCreateStackBlock("SH", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			ControlTestUtils.initializeStackStatusForBlock("WH");
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			setWSMoveKindAllowedForTZ(additionalTZ2, true);

			endHibernate();
			startHibernateAtYard1111();

			// Only yard moves are allowed in the transfer zones at this point. Load and discharge
			// are enabled on WG later, for the twin-load part.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove});
			YardTestUtils.createOrUpdateMoveKindsAllowed(additionalTZ1, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair2._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove});
			YardTestUtils.createOrUpdateMoveKindsAllowed(additionalTZ2, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove});

			setTPRackStatusesForWholeEndTZRow("WG", "04");
			setTPRackStatusesForWholeEndTZRow("WH", "04");


			// Statuses are purged before the blocked range is written, so the only blocked rows
			// are minRow through minRow + 4.
			YardTestUtils.purgeStackStatusForRange(additionalTZ1, additionalTZ1.getMinRow(), additionalTZ1.getMaxRow(), additionalTZ1.getMinColumn(), additionalTZ1.getMaxColumn());
			YardTestUtils.findOrCreateStackStatusForRange(additionalTZ1, additionalTZ1.getMinRow(), additionalTZ1.getMinRow() + 4L, additionalTZ1.getMinColumn(), additionalTZ1.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			YardTestUtils.purgeStackStatusForRange(additionalTZ2, additionalTZ2.getMinRow(), additionalTZ2.getMaxRow(), additionalTZ2.getMinColumn(), additionalTZ2.getMaxColumn());
			YardTestUtils.findOrCreateStackStatusForRange(additionalTZ2, additionalTZ2.getMinRow(), additionalTZ2.getMinRow() + 4L, additionalTZ2.getMinColumn(), additionalTZ2.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			endHibernate();
			startHibernateAtYard1111();
			// The move is marked imminent and definite, as the decking requests below are made for
			// it.
			WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1", equipmentId1, null, "0G", "0H");
			assertNotNull(yardWi1);
			yardWi1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			yardWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			// Keys are kept because entities are reloaded by key in each new session.
			Serializable ufvKey1 = yardWi1.getWiUfv().getPrimaryKey();
			Serializable uyvKey1 = yardWi1.getWiUyv().getPrimaryKey();
			LocPosition toPos = yardWi1.getWiToPosition();

			Che cheAgv = ControlTestUtils.initLiftAgvChe("AGV_BLOCKS_CD");
			Serializable cheAgvKey = cheAgv.getPrimaryKey();

			//Assert WI findOrCreate function
			endHibernate();
			startHibernateAtYard1111();
			// This assignment is reused for every later request. After each call its destination
			// is set to the latest carry destination, so the next request starts from where the
			// container was last planned.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyvKey1, toPos);
			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			// The decked chain is: the ASC leg lands at WG0431, and the WI after it is the carry
			// WI that picks up from the same slot.
			assertEquals("WG0431", carryWi.getWiFromPosition().getPosBin().getAbnName());
			UnitFacilityVisit ufv = carryWi.getWiUfv();
			WorkInstruction nextWi = ufv.getNextWorkInstruction();
			assertNotNull(nextWi);
			assertEquals("WG0431", nextWi.getWiToPosition().getPosBin().getAbnName());
			nextWi = nextWi.getNextWorkInstruction();
			assertEquals(carryWi, nextWi);
			// Clear out blocked status
			YardTestUtils.purgeStackStatusForRange(additionalTZ1, additionalTZ1.getMinRow(), additionalTZ1.getMaxRow(), additionalTZ1.getMinColumn(), additionalTZ1.getMaxColumn());

			endHibernate();

			startHibernateAtYard1111();
			UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			wiList.add(theUfv.getNextWorkInstruction()); //This is a 'real' Yard WI, not our cached one.
			List<WorkInstruction> tzWiList =
					_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
							null,
							updatedReservations,
							theUfv.getUfvLastKnownPosition().getPosBin().getAbnGkey(),
							QueueServerClass.getUndefinedTransferTypeRequest(),
							null,
							false,
							TransferZoneRedeckingPreference.REFINE,
							null, QueueJob.JobUrgency.UNDEFINED);
			// The first returned WI is the transfer leg, and its successor is the carry leg that
			// gets checked.
			carryWi = tzWiList.get(0).getNextWorkInstruction();
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "WG0431");

			// Block the first rows of SG and check the next decking happens in the next WG tier
			YardTestUtils.findOrCreateStackStatusForRange(additionalTZ1, additionalTZ1.getMinRow(), additionalTZ1.getMinRow() + 4L, additionalTZ1.getMinColumn(), additionalTZ1.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			endHibernate();
			startHibernateAtYard1111();

			// The AGV is placed at WG0435, with SG blocked again, so the decker picks the slot at
			// the AGV instead of WG0431.
			LocPosition agvPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WG0435.1", null, ufv.getBasicLength(), true);
			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			cheAgv.setCheLastKnownLocPos(agvPos);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "WG0435");

			//Block TZ 1 and check the next decking happens in WG next tier even when the TZ1 is blocked
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair1._tzBlock, blTzPair1._tzBlock.getMinRow(), blTzPair1._tzBlock.getMaxRow(), blTzPair1._tzBlock.getMaxColumn(), blTzPair1._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			// The max column of WG is blocked across all rows here.
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "WG0431");

			// Try COLLOW and later, move Ups should be going to ROWHIGH, in same tier
			theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			// With COLLOW preferred and SG cleared, the carry leg moves to the side zone at
			// SG0019.
			theUfv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.COLLOW);
			// Clear out blocked status
			YardTestUtils.purgeStackStatusForRange(additionalTZ1, additionalTZ1.getMinRow(), additionalTZ1.getMaxRow(), additionalTZ1.getMinColumn(), additionalTZ1.getMaxColumn());

			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			// The AHT is positioned at SG before its work assignment is created, so the assignment
			// starts from the side zone.
			AgvTestUtils.positionAhtAtTz(cheAgv, "SG");
			WorkAssignment waAGV = findOrCreateWorkAssignment(cheAgv, carryWi);
			Serializable waAgvKey = waAGV.getPrimaryKey();
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "SG0019");
			endHibernate();
			startHibernateAtYard1111();

			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow;
			pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			// The ASC covers its block and both of its transfer zones. It is set to WORKING so
			// that it takes the ASC WI.
			Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow,
					blTzPair1._ascBlock, blTzPair1._tzBlock,
					additionalTZ1);
			cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

			endHibernate();
			startHibernateAtYard1111();

			theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			WorkInstruction ascWi = theUfv.getNextWorkInstruction();
			Serializable ascWiKey = ascWi.getPrimaryKey();
			findOrCreateWorkAssignment(cheAsc1, ascWi);

			waAGV = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, waAgvKey);
			// The AGV is travelling and the ASC has lifted the container. The next request must
			// keep SG0019.
			_agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
			_ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());

			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "SG0019");

			endHibernate();
			startHibernateAtYard1111();

			ascWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ascWiKey);
			waAGV = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, waAgvKey);

			// Once the container is landed and loaded on the AGV, the next decking is for the 0H
			// end. This is why the later assertions expect WH/SH bins and pass false where the
			// WG/SG checks pass true.
			_ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
			_agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());
			_agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

			theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);

			// Reset last transfer preference
			theUfv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.NONE);

			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, false, "WH0431"); // tier 4
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());

			YardTestUtils.purgeStackStatusForRange(additionalTZ2, additionalTZ2.getMinRow(), additionalTZ2.getMaxRow(), additionalTZ2.getMinColumn(), additionalTZ2.getMaxColumn());
			endHibernate();

			startHibernateAtYard1111();
			// See if it still deck in same place, blocks are cleared and only distance matters if ROWHIGH and COLHIGH equally suitable
			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, false, "WH0431"); // tier 4

			// Completed reservations are recorded on WH rows 21 to 22 and on SH. After that, the
			// decking goes to SH0019 with ROWHIGH preferred, and stays there with COLLOW.
			populateCompletedReservationRecords(blTzPair2._tzBlock, blTzPair2._tzBlock, 21L, 22L, false); // pre-dwell reservations
			populateCompletedReservationRecordsForSideTZ(additionalTZ2);

			theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			theUfv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.ROWHIGH);

			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			cheUnitAssignment.setDestination(carryWi.getWiToPosition());
			performAssertionForCheUnitAssignmentDecking(carryWi, false, "SH0019");

			theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			theUfv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.COLLOW);
			endHibernate();
			startHibernateAtYard1111();

			cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
			performAssertionForCheUnitAssignmentDecking(carryWi, false, "SH0019");
			// The AGV is moved to the pickup position before the X-ray scenario starts.
			cheAgv.setCheLastKnownLocPos(carryWi.getWiFromPosition());
			endHibernate();
			startHibernateAtYard1111();

			StackBlock xrayBlock = ControlTestUtils.initXrayBlock();
			ControlTestUtils.layoutYardWithXray();


			List<AbstractBin> xrayStacks = xrayBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
			// This is the Java assert keyword, which is only checked when the JVM runs with
			// assertions enabled.
			assert (!xrayStacks.isEmpty());

			// Not using something like 0011.1  because there can be other spaces for it. Although very unlikely as
			// per setup
			WorkInstruction wiXRay = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0012.1", xrayStacks.get(0).getAbnName() + ".1", equipmentId2, null, "0G", "");
			// The load starts from the same X-ray stack that the first WI ends at.
			WorkInstruction loadWiAfterXray = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "", equipmentId2, wiXRay.getWiUfv(), xrayStacks.get(0).getAbnName() + ".1", true);

			// Move numbers 1.0 and 2.0 put the X-ray move ahead of the load.
			wiXRay.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
			loadWiAfterXray.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);

			assertNotNull(wiXRay);


			wiXRay.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wiXRay.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			Serializable uyvKey2 = wiXRay.getWiUyv().getPrimaryKey();
			LocPosition toPosXray = wiXRay.getWiToPosition();

			Che cheAgvXray = ControlTestUtils.initLiftAgvChe("AGV_XRAY");

			endHibernate();
			startHibernateAtYard1111();


			CheUnitAssignment cheUnitAssignmentXray = new CheUnitAssignment(uyvKey2, toPosXray);
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignmentXray, cheAgvXray);
			// The X-ray leg decks into SG0059.
			performAssertionForCheUnitAssignmentDecking(carryWi, true, "SG0059");

			endHibernate();

            // ****  TEST THAT TP BLOCK IS NOT DETECTED AS A TWINLOAD BLOCK  ***
            final String equipmentId11 = "TEST0GLOAD1";
            final String equipmentId12 = "TEST0GLOAD2";

            startHibernateAtYard1111();

            // Load WIs for the Twin Load
            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0011.2", equipmentId11, null, "0G", true);
            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.11.82", _qcCheKey, "0012.2", equipmentId12, null, "0G", true);

            assertNotNull(loadWi1);
            assertNotNull(loadWi2);

            // Set door direction
            loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

            Serializable loadWi1Key = loadWi1.getPrimaryKey();
            Serializable loadWi2Key = loadWi2.getPrimaryKey();

            // Clear out all block status and set one TP slot to allow load/discharge
            YardTestUtils.purgeStackStatusForRange(blTzPair1._tzBlock, blTzPair1._tzBlock.getMinRow(), blTzPair1._tzBlock.getMaxRow(), blTzPair1._tzBlock.getMinColumn(), blTzPair1._tzBlock.getMaxColumn());
            setTPRackStatusesForWholeEndTZRow("WG", "04");
            YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch});
            endHibernate();
            startHibernateAtYard1111();

            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWi1Key);
            loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWi2Key);
            LocPosition toPos1 = loadWi1.getWiToPosition();


            // Twin up the planned position
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

            // The position is cleared so that closeness to the AGV's last stop does not influence
            // the twin-load pick.
            cheAgv.setCheLastKnownLocPos(null);


            // Retrieve the second container.  Even though the TP is full, it should be detected as a decking block because it has single
            // tier columns around it.
            endHibernate();
            startHibernateAtYard1111();
            Serializable ufv2Key = loadWi2.getWiUfv().getPrimaryKey();
            Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();

            CheUnitAssignment loadCheUnitAssignment = new CheUnitAssignment(uyv1Key, toPos1);
            carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAgv);
            // The twinned load is still decked through WG0431. This shows WG is treated as a
            // decking block and not as a twin-load block.
            assertEquals("WG0431", carryWi.getWiFromPosition().getPosBin().getAbnName());
            endHibernate();

            startHibernateAtYard1111();

            // Get the AGV to the ASC
            waAGV = findOrCreateWorkAssignment(cheAgv, carryWi);
            _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());

            UnitFacilityVisit ufv2 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufv2Key);
            ascWi = ufv2.getNextWorkInstruction();

            // Let the ASC pickup the container and return to the second tractor.
            findOrCreateWorkAssignment(cheAsc1, ascWi);

            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());

            endHibernate();
            startHibernateAtYard1111();

            _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

            // The container should be put at the LoadLoc of the second twinned container (not on the TP block)
            ufv2 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufv2Key);
            LocPosition ufvPos = ufv2.getUfvLastKnownPosition();

            // WG0411 is asserted here.
            assertEquals("WG0411", ufvPos.getPosBin().getAbnName());

            // Now verify that the AGV will pickup second container again when requesting
            endHibernate();
            startHibernateAtYard1111();

            loadCheUnitAssignment = new CheUnitAssignment(uyv1Key, toPos1);
            carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAgv);
            // A repeated request for the same unit must give the same pickup slot.
            assertEquals("WG0431", carryWi.getWiFromPosition().getPosBin().getAbnName());
            endHibernate();

            //***  END TEST FOR TP BLOCK AS TWINLOAD BLOCK  ***
            //***  TEST FOR TALL TP CONTAINERS STILL BEING PUT TBP *** //
            startHibernateAtYard1111();
            WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0011.2", equipmentId3, null, "0G", true);
            LocPosition toPos3 = loadWi3.getWiToPosition();
            Serializable loadWi3key = loadWi3.getPrimaryKey();

            endHibernate();
            startHibernateAtYard1111();

            // assign second tractor to do the first twinload container. (Tractor has not yet arrived at 0011, goes to temp. blocked space)
            findOrCreateWorkAssignment(cheAgv, loadWi3);
            // Creating the work assignment alone decks this load to WG0432.
            assertEquals("WG0432", loadWi3.getWiFromPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();

            loadWi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, loadWi3key);
            // A synchronous transfer request from the ASC keeps the already decked slot.
            loadCheUnitAssignment = new CheUnitAssignment(loadWi3.getWiUyv().getUyvGkey(), toPos3, QueueServerClass.getSynchronousTransferType());
            carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAsc1);
            assertEquals("WG0432", carryWi.getWiToPosition().getPosBin().getAbnName()); // To TBP

            //Now test discharge into a twin load plan with the QC

            endHibernate();
            startHibernateAtYard1111();
            WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.09.82", "0011.2", equipmentId5, null, "0G", false);
            Serializable dischWi5key = dischWi5.getPrimaryKey();

            // The move is CARRY_READY, so the ITV can be dispatched early and the TP slot gets
            // reserved.
            dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

            Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCKS_CD2");
            Serializable cheAgvKey2 = cheAgv2.getPrimaryKey();

            endHibernate();
            startHibernateAtYard1111();

            // assign second tractor to do the first twinload container. (Tractor has not yet arrived at 0011, goes to a temp. blocked space for the first container to land)
            findOrCreateWorkAssignment(cheAgv2, dischWi5);

            endHibernate();
            startHibernateAtYard1111();

            cheAgv2 = Che.hydrate(cheAgvKey2);

            // Verify that the WI's TP is blocked and unavailable.

            dischWi5 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, dischWi5key);
            // The early ITV dispatch flag is set, and the slot is WG0433.
            assertTrue(dischWi5.getWiEcStateItvDispatch().booleanValue());
            assertEquals("WG0433", dischWi5.getWiToPosition().getPosBin().getAbnName()); // To TBP

	          // should not call decker since TP is dispatched early.

            dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi5.updateMvhsCarryCheId(cheAgv2.getCheShortName());

            // Move kinds are removed from the reserved bin. If the decker were called again it
            // could not choose this bin, so the WG0433 result below shows the slot was kept and
            // not re-decked.
            AbstractBin binToAvoidIfDeckerCalled = dischWi5.getWiToPosition().getPosBin();

            YardTestUtils.purgeMoveKindAllowed(binToAvoidIfDeckerCalled);


            endHibernate();
            startHibernateAtYard1111();

            // Decker tier puts it into an ITV as a spare once the 01.11 container is pulled out.
            dischWi5 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, dischWi5key);
            CheUnitAssignment dischCheUnitAssignment = new CheUnitAssignment(dischWi5.getWiUyv().getUyvGkey(), dischWi5.getWiToPosition(), QueueServerClass.getUndefinedTransferTypeRequest());
            _controlManager.findOrCreateWIForCheUnitAssignment(dischCheUnitAssignment, cheAsc1);
            assertEquals("WG0433", dischWi5.getWiToPosition().getPosBin().getAbnName()); // still as decking twin was not taken out.


            // Restore the move kinds allowed on the TP bin.

            YardTestUtils.createOrUpdateMoveKindsAllowed(binToAvoidIfDeckerCalled, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad});
            endHibernate();

            //***  END DECKING TP TEST  ***

            //** TEST THAT THE TP REMAINS AS A SINGLE LIFT SPACE IF ONLY ONE CONTAINER IS DECKED INTO IT **//
            //** THIS WAY IT SHOULD BE TRANSFERED ON AN ITV AND **//
            //** THE WORKFLOW SHOULD BE SPLIT */
            startHibernateAtYard1111();
            WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0011.2", equipmentId4, null, "0G", true);
            LocPosition toPos4 = loadWi3.getWiToPosition();
            Serializable loadWi4key = loadWi4.getPrimaryKey();

            endHibernate();
            startHibernateAtYard1111();


            loadWi4 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, loadWi4key);
            // An asynchronous transfer request keeps WG0433, and the synchronous request that
            // follows refines it to WG0453.
            loadCheUnitAssignment = new CheUnitAssignment(loadWi4.getWiUyv().getUyvGkey(), toPos4, QueueServerClass.getAsynchronousTransferType());
            carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAsc1);

            assertEquals("WG0433", carryWi.getWiToPosition().getPosBin().getAbnName()); // To TBP

            endHibernate();
            startHibernateAtYard1111();

            loadWi4 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, loadWi4key);
            loadCheUnitAssignment = new CheUnitAssignment(loadWi4.getWiUyv().getUyvGkey(), toPos4, QueueServerClass.getSynchronousTransferType());

            carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAsc1);
            assertEquals("WG0453", carryWi.getWiToPosition().getPosBin().getAbnName()); // To Refined Decked TZ (Decking for ITV Spare and moves into refining)

            endHibernate();

		}
		finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
			endHibernate();
		}

	}

	/**
	 * Six containers are run in sequence against the same three block/TZ pairs. Each container
	 * ends by asserting which TZ, or which block, the planned transfer or carry instruction uses.
	 */
	public void testTzDeckingForContainerWithMoveHistory() throws Exception {

		String equipmentId1 = "TEST0I01";
		String equipmentId2 = "TEST0I02";
		String equipmentId3 = "TEST0I03";
		String equipmentId4 = "TEST0I04";
		String equipmentId5 = "TEST0I05";
		String equipmentId6 = "TEST0I06";
		try {
			startHibernateAtYard1111();

			//Create ASC blocks, each associated with a TZ block
			DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// Old associations are purged first so each ASC block has exactly one TZ association,
			// ROWHIGH. An association left over from an earlier run could change which TZ the
			// assertions below find.
			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0KCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WK", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.purgeAllTZAssociations(blTzPair2._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair2._ascBlock, blTzPair2._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			DeckingTestUtils.BlockTZPair blTzPair3 = new DeckingTestUtils.BlockTZPair();
			blTzPair3._ascBlock = YardTestUtils.findOrCreateStackBlock("0LCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair3._tzBlock = YardTestUtils.findOrCreateStackBlock("WL", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.purgeAllTZAssociations(blTzPair3._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair3._ascBlock, blTzPair3._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Each endHibernate/startHibernateAtYard1111 pair ends one unit of work and opens the
			// next, so later steps see what earlier ones stored. Entities are captured by primary
			// key before the break and fetched again by key afterwards.
			endHibernate();
			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WI");
			ControlTestUtils.initializeStackStatusForBlock("WK");
			ControlTestUtils.initializeStackStatusForBlock("WL");

			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair3._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			// The move kinds allowed for TZ WI are changed again before later containers. Every TZ
			// assertion depends on the set in force at that moment, so keep these calls in step
			// with the scenario they precede.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair2._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair3._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch});

			endHibernate();
			startHibernateAtYard1111();

			WorkInstruction wiAsc1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0411.1", equipmentId1, null, "0I", "WI");
			Serializable wiAsc1Key = wiAsc1.getPrimaryKey();
			UnitFacilityVisit ufv = wiAsc1.getWiUfv();
			Serializable ufvKey = ufv.getPrimaryKey();
			wiAsc1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wiAsc1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

			endHibernate();
			startHibernateAtYard1111();
			ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
			//Create WI for AGV to transport from AGV TZ WI to AGV TZ WK
			WorkInstruction wiAgv1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0041.1", "0411.1", equipmentId1, ufv, "WI", "WK");
			Serializable wiAgv1Key = wiAgv1.getPrimaryKey();
			wiAgv1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wiAgv1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			// Move numbers order the unit's instructions: ASC 0I to TZ WI first, then AGV WI to WK
			// as 2, then ASC WK to 0K as 3. getNextWorkInstruction below relies on this order.
			wiAgv1.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);

			endHibernate();
			startHibernateAtYard1111();
			ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
			//Create WI to move from TZ WK to ASC block 0K
			WorkInstruction wiAsc2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0041.1", "0011.1", equipmentId1, ufv, "WK", "0K");
			wiAsc2.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wiAsc2.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			wiAsc2.setFieldValue(MovesField.WI_MOVE_NUMBER, 3.0);
			Serializable wiAsc2Key = wiAsc2.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair1._ascBlock, blTzPair1._tzBlock, null);
			cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
			// This landside ASC gets no TZ block. The fourth container's move within 0I is
			// assigned to it.
			Che cheAscLS = findOrCreateAscAssignZones("AGV_BLOCK_LS", chePool, pow, blTzPair1._ascBlock, null, null);
			cheAscLS.setCheStatusEnum(CheStatusEnum.WORKING);
			Che cheAsc2 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair2._ascBlock, blTzPair2._tzBlock, null);
			cheAsc2.setCheStatusEnum(CheStatusEnum.WORKING);
			Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV_EFG_1");
			assertNotNull(cheAgv1);
			// The AGV is set to IDLE so it can take the work assignments and carry instructions
			// below.
			cheAgv1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			Serializable agv1Key = cheAgv1.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			//Dispatch first move for ASC to get the container to the AGV TZ
			wiAsc1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiAsc1Key);
			WorkAssignment waAsc1 = findOrCreateWorkAssignment(cheAsc1, wiAsc1);
			assertNotNull(waAsc1);
			Serializable waAsc1Key = waAsc1.getPrimaryKey();

			wiAgv1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiAgv1Key);
			WorkAssignment waAgvUnladen = findOrCreateWorkAssignment(cheAgv1, wiAgv1);
			assertNotNull(waAgvUnladen);
			Serializable waAgvKey = waAgvUnladen.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();
			waAsc1 = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAsc1Key);
			waAgvUnladen = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAgvKey);
			// Handover events are replayed in the order they happen at the TZ: ASC lift, AGV
			// travel, AGV arrival, ASC landing, order completion, then AGV loaded.
			// dispatchItvIfLaden needs the AGV to be loaded first.
			_ascTasks.processAscContainerLifted(waAsc1, null, null, new Date());
			_agvTasks.processAhtTravelToAscToLoad(waAgvUnladen, new Date()); 	//waiting at ASC zone
			endHibernate();

			startHibernateAtYard1111();
			waAgvUnladen = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAgvKey);
			waAsc1 = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAsc1Key);
			_agvTasks.processAhtAtAscToLoad(waAgvUnladen, null, new Date());
			_ascTasks.processAscContainerLanded(waAsc1, null, new Date());
			_ascTasks.processAscOrderCompleted(waAsc1, new Date());
			_agvTasks.processAhtLoadedAtAsc(waAgvUnladen, new Date());

			//Now dispatch second move for AGV to get the goods to AGV TZ WK
			WorkAssignment waAgvLaden = new TestControlDispatcher().dispatchItvIfLaden(waAgvUnladen, true);
			waAgvKey = waAgvLaden.getPrimaryKey();

			endHibernate();
			//Assign the move from TZ WK to 0K to the second ASC
			startHibernateAtYard1111();
			wiAsc2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiAsc2Key);
			WorkAssignment waAsc2 = findOrCreateWorkAssignment(cheAsc2, wiAsc2);
			assertNotNull(waAsc2);
			Serializable waAsc2Key = waAsc2.getPrimaryKey();

			endHibernate();
			// Load the equipment and drop at Asc position
			startHibernateAtYard1111();
			waAgvLaden = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAgvKey);
			_agvTasks.processAhtTravelToAscToUnload(waAgvLaden, new Date());
			_agvTasks.processAhtExitedOrigin(waAgvLaden, new Date());
			endHibernate();

			startHibernateAtYard1111();
			//Drop assignment when the AGV is at the ASC position
			waAgvUnladen = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAgvKey);
			waAsc2 = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAsc2Key);
			_agvTasks.processAhtAtAscToUnload(waAgvUnladen, null, new Date());
			_ascTasks.processAscContainerLifted(waAsc2, null, null, new Date());
			_agvTasks.processAhtUnloadedAtAsc(waAgvUnladen, new Date(), null, equipmentId1, null);
			endHibernate();

			startHibernateAtYard1111();
			// waAsc2 was fetched in the previous unit of work. Refresh re-reads it so the landing
			// sees the state written by the lift and the unload.
			_hibernateApi.refresh(waAsc2);
			_ascTasks.processAscContainerLanded(waAsc2, null, null);
			_ascTasks.processAscOrderCompleted(waAsc2, new Date());

			endHibernate();
			startHibernateAtYard1111();
			ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
			// Expected bin names join the block name and the slot digits before the dot. For
			// example, block 0K with slot 0011.1 gives 0K0011.
			assertEquals("0K0011", ufv.getUfvLastKnownPosition().getPosBin().getAbnName());

			//No further WI is planned for the unit
			assertNull(ufv.getNextWorkInstruction());
			endHibernate();
			startHibernateAtYard1111();

			//Plan a move from 0K to 0L; its transfer WI is expected to go through TZ WK
			ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
			// The unit now sits in 0K, so the transfer instruction for this 0K to 0L move is
			// expected to go into WK, the TZ paired with 0K, not WL.
			WorkInstruction wiToDeck = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1", equipmentId1, ufv, "0K", "0L");
			wiToDeck.setFieldValue(MovesField.WI_MOVE_NUMBER, 4.0);
			Serializable wiToDeckKey = wiToDeck.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			wiToDeck = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiToDeckKey);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(wiToDeck);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			cheAgv1 = (Che) _hibernateApi.load(Che.class, agv1Key);
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					null,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(false),
					null, false,
					null,
					cheAgv1,
					QueueJob.JobUrgency.UNDEFINED
			);
			ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
			// The transfer instruction becomes the unit's next instruction, and its destination is
			// the WK slot used earlier, WK0411.
			assertEquals("WK0411", ufv.getNextWorkInstruction().getWiToPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();
			//Second container: a shift within 0I followed by a vessel load
			WorkInstruction wiShift = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0013.1", equipmentId2, null, "0I", "0I");
			Serializable wiShiftKey = wiShift.getPrimaryKey();
			UnitFacilityVisit ufv2 = wiShift.getWiUfv();
			Serializable uyv2Key = wiShift.getWiUyv().getPrimaryKey();
			LocPosition shiftPos = wiShift.getWiToPosition();

			WorkInstruction wiLoad = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.04.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0I", Boolean.valueOf(false));
			Serializable wiLoadKey = wiLoad.getPrimaryKey();

			// TZ WI now allows only vessel loads. The load's carry instruction is expected to
			// start there.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});

			wiShift.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
			wiLoad.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);
			endHibernate();

			startHibernateAtYard1111();
			wiShift = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiShiftKey);
			// The shift is completed and the unit's position recorded, so the unit is at 0013.1 in
			// 0I, the origin of the load, before the carry instruction is requested.
			wiShift.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			//Record position for the unit
			getUnitManager().recordAutomatedUnitYardMove(wiShift.getWiUfv(),
					shiftPos.getPosSlot(),
					shiftPos.getPosOrientation(),
					shiftPos.getPosOperationalPosId());
			endHibernate();

			startHibernateAtYard1111();
			//The carry WI for the load is expected to start at TZ WI
			wiLoad = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiLoadKey);
			// A synchronous transfer type is used here, where the earlier transfer request was
			// asynchronous.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(
					uyv2Key,
					wiLoad.getWiToPosition(),
					QueueServerClass.getSynchronousTransferTypeRequest(false));
			WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv1);
			assertEquals("WI0411", carryWi.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();
			//Third container: a yard move already underway, followed by a vessel load
			WorkInstruction wiInterBlockBeforeLoad = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0014.1", equipmentId3, null, "0I", "0K");
			wiInterBlockBeforeLoad.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
			// CARRY_UNDERWAY marks this yard move as already in progress when its transfer
			// instruction is requested.
			wiInterBlockBeforeLoad.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
			Serializable wiInterBlockBeforeLoadKey = wiInterBlockBeforeLoad.getPrimaryKey();
			UnitFacilityVisit ufv3 = wiInterBlockBeforeLoad.getWiUfv();
			Serializable uyv3Key = wiInterBlockBeforeLoad.getWiUyv().getPrimaryKey();

			WorkInstruction wiLoadAfterYardMove = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0014.1", equipmentId1, ufv3, "0K", Boolean.valueOf(false));
			wiLoadAfterYardMove.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);
			Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_EFG_2");
			assertNotNull(cheAgv2);
			cheAgv2.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			Serializable agv2Key = cheAgv2.getPrimaryKey();
			// YardMove is allowed in TZ WI again, so the transfer instruction for this yard move
			// can end there.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove});
			endHibernate();

			startHibernateAtYard1111();
			//The transfer WI for the yard move is expected to end at TZ WI
			wiInterBlockBeforeLoad = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiInterBlockBeforeLoadKey);
			wiList.clear();
			wiList.add(wiInterBlockBeforeLoad);
			updatedReservations.clear();
			// This request has no CHE and an undefined transfer type. The assertion checks that
			// the TZ is still chosen as WI0411.
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					null,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false,
					null,
					null,
					QueueJob.JobUrgency.UNDEFINED
			);
			assertEquals("WI0411", tzWiList.get(0).getWiToPosition().getPosBin().getAbnName());
			WorkInstruction tzWi = tzWiList.get(0);
			Serializable tzWiKey = tzWi.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			//Complete the transfer WI into the TZ
			wiInterBlockBeforeLoad = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiInterBlockBeforeLoadKey);
			tzWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, tzWiKey);
			LocPosition tzPos = tzWi.getWiToPosition();
			tzWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			//Record position for the unit
			getUnitManager().recordAutomatedUnitYardMove(tzWi.getWiUfv(),
					tzPos.getPosSlot(),
					tzPos.getPosOrientation(),
					tzPos.getPosOperationalPosId());

			cheAgv2 = (Che) _hibernateApi.load(Che.class, agv2Key);
			// Linking the yard move to AGV_EFG_2 ties it to the AGV whose carry instruction is
			// checked below.
			wiInterBlockBeforeLoad.setItvFromItvId(cheAgv2.getCheId());
			endHibernate();

			startHibernateAtYard1111();
			assertTrue(tzWi.getWiUfv().getUfvLastKnownPosition().isTransferZone());
			assertTrue(wiLoadAfterYardMove.equals(wiInterBlockBeforeLoad.getNextWorkInstruction()));
			// Refresh picks up the ITV set on this instruction in the previous unit of work before
			// the assignment is built.
			HibernateApi.getInstance().refresh(wiInterBlockBeforeLoad);

			//The carry WI for the second AGV is expected to end in a TZ
			CheUnitAssignment cheUnitAssignment3 = new CheUnitAssignment(
					uyv3Key,
					wiInterBlockBeforeLoad.getWiToPosition());
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment3, cheAgv2);
			assertTrue(carryWi.getWiToPosition().isTransferZone());

			endHibernate();

			startHibernateAtYard1111();
			//Fourth container: a move within 0I done by the landside ASC
			WorkInstruction wiIntra = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0012.1", equipmentId4, null, "0I", "0I");
			Serializable wiIntraKey = wiIntra.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			wiIntra = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiIntraKey);
			Serializable ufvIntraKey = wiIntra.getWiUfv().getPrimaryKey();
			// With no TZ on the landside ASC, the move stays inside 0I, and the unit ends with no
			// further instruction.
			WorkAssignment waAscIntra = findOrCreateWorkAssignment(cheAscLS, wiIntra);
			assertNotNull(waAscIntra);
			Serializable waAscIntraKey = waAscIntra.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			waAscIntra = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAscIntraKey);
			_ascTasks.processAscContainerLifted(waAscIntra, null, null, new Date());
			endHibernate();

			startHibernateAtYard1111();
			waAscIntra = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAscIntraKey);
			_ascTasks.processAscContainerLanded(waAscIntra, null, null);
			_ascTasks.processAscOrderCompleted(waAscIntra, null);

			endHibernate();
			startHibernateAtYard1111();
			UnitFacilityVisit ufvIntra = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvIntraKey);
			assertEquals("0I0012", ufvIntra.getUfvLastKnownPosition().getPosBin().getAbnName());
			assertNull(ufvIntra.getNextWorkInstruction());

			endHibernate();
			startHibernateAtYard1111();
			ufvIntra = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvIntraKey);
			// Move number 2 makes this the unit's next move after the intra-block move. Because
			// the unit is in 0I, its transfer is expected to end at TZ WI.
			WorkInstruction wiNext = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0012.1", "0011.1", equipmentId4, ufvIntra, "0I", "0K");
			wiNext.updateWiMoveNumber(2.0);
			Serializable wiNextKey = wiNext.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			//The transfer WI for the next move is expected to end at TZ WI
			wiNext = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiNextKey);
			wiList.clear();
			wiList.add(wiNext);
			updatedReservations.clear();
			cheAgv1 = (Che) _hibernateApi.load(Che.class, agv1Key);
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					null,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(false),
					null, false,
					null,
					cheAgv1,
					QueueJob.JobUrgency.UNDEFINED
			);
			assertEquals("WI0411", tzWiList.get(0).getWiToPosition().getPosBin().getAbnName());

			endHibernate();
			//Fifth container: discharged to TZ WI, then moved to 0I and on to 0K
			startHibernateAtYard1111();
			// The fifth container starts as a discharge straight into TZ WI. It is then given a WI
			// to 0I move (2) and a 0I to 0K move (3).
			WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0412.1", equipmentId5, null, "WI", Boolean.valueOf(false));
			dischWi5.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
			Serializable dischWi5Key = dischWi5.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			dischWi5 = WorkInstruction.hydrate(dischWi5Key);
			WorkInstruction transferWi5 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0412.1", "0012.1", equipmentId5, dischWi5.getWiUfv(), "WI", "0I");
			transferWi5.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);
			endHibernate();

			startHibernateAtYard1111();
			dischWi5 = WorkInstruction.hydrate(dischWi5Key);
			WorkInstruction yardWi5 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0012.1", "0012.1", equipmentId5, dischWi5.getWiUfv(), "0I", "0K");
			yardWi5.setFieldValue(MovesField.WI_MOVE_NUMBER, 3.0);
			Serializable yardWi5Key = yardWi5.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			dischWi5 = WorkInstruction.hydrate(dischWi5Key);
			WorkAssignment wa = findOrCreateWorkAssignment(cheAgv2, dischWi5);
			new TestControlDispatcher().dispatch(wa.getPrimaryKey());
			endHibernate();

			startHibernateAtYard1111();
			dischWi5 = WorkInstruction.hydrate(dischWi5Key);
			LocPosition wiPos = dischWi5.getWiToPosition();
			// The discharge is completed and the position recorded by hand, so the unit is in TZ
			// WI before its later moves are dispatched.
			dischWi5.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			//Record position for the unit
			getUnitManager().recordAutomatedUnitYardMove(dischWi5.getWiUfv(),
					wiPos.getPosSlot(),
					wiPos.getPosOrientation(),
					wiPos.getPosOperationalPosId());

			//allow load, discharge and yard moves in both zones
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair2._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});

			endHibernate();
			startHibernateAtYard1111();
			//Prepare another idle AGV
			Che cheAgv5 = ControlTestUtils.initLiftAgvChe("AGV_EFG_5");
			assertNotNull(cheAgv5);
			Serializable cheAgv5Key = cheAgv5.getPrimaryKey();
			cheAgv5.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			endHibernate();

			startHibernateAtYard1111();
			cheAgv5 = Che.hydrate(cheAgv5Key);
			yardWi5 = WorkInstruction.hydrate(yardWi5Key);
			// The 0I to 0K move is pre-dispatched to AGV_EFG_5 as ITV_RECEIVE before that AGV's
			// carry instruction is requested.
			ControlTestUtils.getControlDispatcher().preDispatchUnitMove(
					yardWi5,
					cheAgv5.getCheGkey(),
					WaMovePurposeEnum.ITV_RECEIVE,
					null,
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null,
					QueueServerClass.getUndefinedTransferTypeRequest(), new Date());
			endHibernate();

			startHibernateAtYard1111();
			yardWi5 = WorkInstruction.hydrate(yardWi5Key);
			cheAgv5 = Che.hydrate(cheAgv5Key);
			CheUnitAssignment cheUnitAssignment5 = new CheUnitAssignment(
					yardWi5.getWiUyv().getUyvGkey(),
					yardWi5.getWiToPosition());
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment5, cheAgv5);
			// The carry instruction is expected to start in TZ WI at WI0411.
			assertEquals("WI0411", carryWi.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();

			//6th container: a UTR brings it from TZ WI to 0K, then a move from 0K to 0I is planned
			startHibernateAtYard1111();
			WorkInstruction wiUtr = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0411.1", "0011.1", equipmentId6, null, "WI", "0K");
			Serializable wiUtrKey = wiUtr.getPrimaryKey();
			// ufvKey now points to the sixth container. Earlier containers are not looked up
			// through it again.
			ufvKey = wiUtr.getWiUfv().getPrimaryKey();
			Serializable uyvKey = wiUtr.getWiUyv().getPrimaryKey();
			wiUtr.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wiUtr.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			wiUtr.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
			LocPosition utrWiPos = wiUtr.getWiToPosition();
			endHibernate();

			startHibernateAtYard1111();
			wiUtr = WorkInstruction.hydrate(wiUtrKey);
			Che utr = ControlTestUtils.initChe("UTR1", CheKindEnum.ITV, CheLiftOperationalStatusEnum.NONE, CheOperatingModeEnum.TRUCK, CheStatusEnum.WORKING, "UtrPool");
			findOrCreateWorkAssignment(utr, wiUtr);
			endHibernate();

			startHibernateAtYard1111();
			wiUtr = WorkInstruction.hydrate(wiUtrKey);
			// The UTR move is completed by setting the stage and last known position directly. The
			// unit is then in 0K at the UTR move's destination slot, as the assertion checks.
			wiUtr.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			_hibernateApi.update(wiUtr);
			ufv = UnitFacilityVisit.hydrate(ufvKey);
			ufv.updateLastKnownPositionForCargo(utrWiPos);
			assertEquals(ufv.getUfvLastKnownPosition().getPosSlot(), utrWiPos.getPosSlot());
			endHibernate();

			startHibernateAtYard1111();
			ufv = UnitFacilityVisit.hydrate(ufvKey);
			// This second move, 0K to 0I, is the one whose carry instruction is checked below.
			WorkInstruction wi6Shift = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1", equipmentId6, ufv, "0K", "0I");
			Serializable wi6ShiftKey = wi6Shift.getPrimaryKey();
			wi6Shift.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wi6Shift.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			wi6Shift.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);
			endHibernate();

			startHibernateAtYard1111();
			wi6Shift = WorkInstruction.hydrate(wi6ShiftKey);
			cheUnitAssignment = new CheUnitAssignment(
					uyvKey,
					wi6Shift.getWiToPosition(),
					QueueServerClass.getSynchronousTransferTypeRequest(false));
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv1);
			// findAncestorBinAtLevel(2) is compared with block objects, so it yields the block.
			// The carry is expected to start in WK, the TZ paired with 0K where the unit sits, and
			// to end in ASC block 0I.
			assertTrue(blTzPair2._tzBlock.equals(carryWi.getWiFromPosition().getPosBin().findAncestorBinAtLevel(Long.valueOf(2L))));
			assertTrue(blTzPair1._ascBlock.equals(carryWi.getWiToPosition().getPosBin().findAncestorBinAtLevel(Long.valueOf(2L))));
			endHibernate();
		} finally {
			// Cleanup opens its own unit of work and purges all six units by equipment id whether
			// or not the scenario passed. This way a rerun does not start with these units already
			// present.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
			endHibernate();
		}
	}

	/**
	 * The scenarios share one yard setup and run in order, so each depends on the move kinds, CHEs
	 * and WIs the previous one left. Every startHibernate/endHibernate pair is its own session, so
	 * entities are reloaded by primary key in the next session.
	 */
	public void testAvoidTzDeckingRefinementForDispatchedWorkInstructions() throws Exception {
		final String equipmentId1 = "TEST0M01";
		final String equipmentId2 = "TEST0M02";
		final String equipmentId3 = "TEST0M03";
		final String equipmentId4 = "TEST0M04";
		final String equipmentIdOther = "TEST0MOTHER";
		// The finally block purges every unit created here, even when an assertion fails, so the
		// find-or-create helpers start clean on a rerun.
		try {
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			FieldChanges blockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM", blockFieldChanges);
			// Purging first leaves the ASC block with only the two TZ associations created next.
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			StackBlock sideTZ = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WM");
			ControlTestUtils.initializeStackStatusForBlock("SM");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setWSMoveKindAllowedForTZ(sideTZ, true);
			endHibernate();

			startHibernateAtYard1111();
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0011.2", equipmentId1, null, "0M", true);
			loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
			// Keys are captured before endHibernate because the entities themselves are reloaded
			// in later sessions.
			Serializable uyvKey1 = loadWi1.getWiUyv().getPrimaryKey();
			Serializable loadWiKey1 = loadWi1.getPrimaryKey();
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0012.2", equipmentId2, null, "0M", true);
			loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
			Serializable uyvKey2 = loadWi2.getWiUyv().getPrimaryKey();
			Serializable loadWiKey2 = loadWi2.getPrimaryKey();
			WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0051.2", equipmentId3, null, "0M", true);
			loadWi3.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
			Serializable uyvKey3 = loadWi3.getWiUyv().getPrimaryKey();
			Serializable loadWiKey3 = loadWi3.getPrimaryKey();

			// Both TZs accept only vessel loads at this point. Later scenarios toggle these move
			// kinds to give or take away a TZ's commitment.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(sideTZ, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);

			// Clears stack status on the TZ's first row only, across every column.
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

			Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_H1");
			Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_H2");
			Serializable cheAgv1Key = cheAgv1.getPrimaryKey();
			Serializable cheAgv2Key = cheAgv2.getPrimaryKey();
			// AGV 2 is placed on the TZ's first stack, at minimum row and minimum column, so its
			// dispatch starts from inside the transfer zone.
			AbstractBin tpForAgv = blTzPair._tzBlock.findStackByRowAndColumn(blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn());
			String tpForAgvStr = tpForAgv.getAbnName();
			cheAgv2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForAgvStr, "", EquipBasicLengthEnum.BASIC20, true));

			endHibernate();
			startHibernateAtYard1111();
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			Che cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_H", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, sideTZ);
			Serializable ascKey = cheAsc.getPrimaryKey();

			// Scenario 1: ASC load dispatch, AGV carry dispatch, TZ commitment. AGV orphan WI released, ASC load WI changes to first cleared TP

			cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
			// With the ASC WORKING and assigned, the load WI gets its first transfer point (TP).
			// Switching to TRANSFER_DIRECT afterwards makes the AGV carry follow that TP.
			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey1);
			findOrCreateWorkAssignment(cheAsc, loadWi1);
			assertEquals("W022003", loadWi1.getWiFromPosition().getPosBin().getAbnName());
			loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);
			endHibernate();

			startHibernateAtYard1111();
			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey1);
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyvKey1, loadWi1.getWiToPosition(), QueueServerClass.getSynchronousTransferTypeRequest(false));
			WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv1);
			// The carry WI must start at the ASC's TP: the committed TP is kept when the AGV is
			// dispatched.
			assertEquals("W022003", carryWi.getWiFromPosition().getPosBin().getAbnName());

			// Scenario 2: ASC load dispatch, AGV carry dispatch, TZ loses commitment. ASC releases & re-dispatches WI, updates TP selection

			YardTestUtils.createOrUpdateMoveKindsAllowed(sideTZ, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			// An asynchronous request is made first, then a synchronous one in the next session.
			// The asserted TP moves from W023003 to W023005 between them.
			CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
			_controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment2, cheAgv1);
			assertEquals("W023003", loadWi2.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getSynchronousTransferTypeRequest(false));
			carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment2, cheAgv1);
			assertEquals("W023005", carryWi.getWiFromPosition().getPosBin().getAbnName());

			// Scenario 3: ASC load dispatch, AGV dispatch should wait for other TZ commitment. ASC releases & re-dispatches w/ same TP, AGV WI released

			YardTestUtils.createOrUpdateMoveKindsAllowed(sideTZ, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			// With the main TZ limited to discharges, the ASC that serves only the side TZ must
			// pick SM0059.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
			endHibernate();

			startHibernateAtYard1111();
			Che cheAscLS = findOrCreateAscAssignZones("ASC_BLOCK_H_LS", chePool, pow, blTzPair._ascBlock, sideTZ, null);
			cheAscLS.setCheStatusEnum(CheStatusEnum.WORKING);
			loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey3);
			findOrCreateWorkAssignment(cheAscLS, loadWi3);
			assertEquals("SM0059", loadWi3.getWiFromPosition().getPosBin().getAbnName());
			loadWi3.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);
			// The main TZ accepts loads again before the AGV dispatch, yet the TP already chosen
			// must stay SM0059.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			endHibernate();

			startHibernateAtYard1111();
			// This control manager skips the yard path check, so the AGV at the TZ stack can be
			// dispatched.
			IControlManager controlManagerNoYardPathCheck = BaseTzDeckingTestCase.getMockControlManagerNoYardPathCheck();
			cheAgv2 = Che.hydrate(cheAgv2Key);
			loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey3);
			CheUnitAssignment cheUnitAssignment3 = new CheUnitAssignment(uyvKey3, loadWi3.getWiToPosition(), QueueServerClass.getSynchronousTransferTypeRequest(false));
			controlManagerNoYardPathCheck.findOrCreateWIForCheUnitAssignment(cheUnitAssignment3, cheAgv2);
			assertEquals("SM0059", loadWi3.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();
			// Moves, the side-TZ ASC and AGV 2 are recreated so the discharge case starts without
			// Scenario 3's work. AGV 2's position is set again because the CHE is new.
			purgeMovesAndHistory();
			ControlTestUtils.purgeChe("ASC_BLOCK_H_LS");
			cheAscLS = findOrCreateAscAssignZones("ASC_BLOCK_H_LS", chePool, pow, blTzPair._ascBlock, sideTZ, null);
			cheAscLS.setCheStatusEnum(CheStatusEnum.WORKING);
			cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_H2");
			cheAgv2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForAgvStr, "", EquipBasicLengthEnum.BASIC20, true));

			YardTestUtils.createOrUpdateMoveKindsAllowed(sideTZ, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
			WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0051.1", equipmentId4, null, "0M", false);
			Serializable dischWi4Key = dischWi4.getPrimaryKey();
			Serializable uyvKey4 = dischWi4.getWiUyv().getPrimaryKey();
			// The unit prefers the row-high TZ, but only the side TZ takes discharges at this
			// moment, so the dispatched AGV goes to SM0059.
			dischWi4.getWiUfv().setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.ROWHIGH);
			endHibernate();

			startHibernateAtYard1111();
			dischWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi4Key);
			dischWi4.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
			WorkAssignment dispatchedAgvWorkAssignment = findOrCreateWorkAssignment(cheAgv2, dischWi4, true);
			new BaseTzDeckingTestCase.TestControlDispatcher(false, true).dispatch((Serializable) dispatchedAgvWorkAssignment.getPrimaryKey());
			assertEquals("SM0059", dischWi4.getWiToPosition().getPosBin().getAbnName());
			// The ASC's discharge WI is the next WI after the AGV's carry. Opening the main TZ to
			// discharges afterwards must not pull the TP over to the preferred row-high side.
			WorkInstruction ascDischWi = dischWi4.getNextWorkInstruction();
			Serializable ascDischWiKey = ascDischWi.getPrimaryKey();
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
			endHibernate();

			startHibernateAtYard1111();
			ascDischWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ascDischWiKey);
			findOrCreateWorkAssignment(cheAscLS, ascDischWi, true);
			endHibernate();

			startHibernateAtYard1111();
			cheAgv2 = Che.hydrate(cheAgv2Key);
			dischWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, dischWi4Key);
			CheUnitAssignment cheUnitAssignment4 = new CheUnitAssignment(uyvKey4, dischWi4.getWiToPosition(), QueueServerClass.getSynchronousTransferTypeRequest(false));
			controlManagerNoYardPathCheck.findOrCreateWIForCheUnitAssignment(cheUnitAssignment4, cheAgv2);
			assertEquals("SM0059", dischWi4.getWiToPosition().getPosBin().getAbnName());
			endHibernate();

			// Scenario 4: ASC deck check, should be performed for outbound WIs which are associated with a dispatched AGV load WI
			startHibernateAtYard1111();
			purgeMovesAndHistory();
			ControlTestUtils.purgeChe("ASC_BLOCK_H");
			ControlTestUtils.purgeChe("AGV_BLOCK_H");
			chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_H", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, sideTZ);
			cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
			cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_H1");
			cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_H2");
			cheAgv2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForAgvStr, "", EquipBasicLengthEnum.BASIC20, true));
			cheAgv1.setCheStatusEnum(CheStatusEnum.WORKING);
			cheAgv2.setCheStatusEnum(CheStatusEnum.WORKING);
			// YardMove is allowed on the main TZ along with VeslLoad for this scenario.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove});
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82", _qcCheKey, "0011.2", equipmentId1, null, "0M", true);
			loadWiKey2 = loadWi2.getPrimaryKey();
			uyvKey2 = loadWi2.getWiUyv().getPrimaryKey();
			setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			WorkAssignment dispatchedAscWorkAssignment = findOrCreateWorkAssignment(cheAsc, loadWi2);
			new BaseTzDeckingTestCase.TestControlDispatcher(false, false).dispatch((Serializable) dispatchedAscWorkAssignment.getPrimaryKey());
			assertEquals("W022003", loadWi2.getWiFromPosition().getPosBin().getAbnName());
			LocPosition rackPos = loadWi2.getWiFromPosition();
			// The rack position is saved before the abort, so the ASC WI can later be returned to
			// it.
			getControlDispatcher().abortDispatch(dispatchedAscWorkAssignment, null, "ABORTED");
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			// A synchronous re-dispatch must choose a TP other than W022003.
			new BaseTzDeckingTestCase.TestControlDispatcher(false, true, false, QueueServerClass.getSynchronousTransferTypeRequest(false)).dispatch((Serializable) dispatchedAscWorkAssignment.getPrimaryKey());
			assertFalse("W022003".equals(loadWi2.getWiFromPosition().getPosBin().getAbnName()));
			String tpAlreadySelected = "W022003.1";
			// A reservation for another inbound ASC is placed on the first TP, and the ASC WI is
			// moved back to the saved rack position, before the next assignment.
			arrangeTPReservationForInboundASC(blTzPair._ascBlock, blTzPair._tzBlock, tpAlreadySelected, "0M0031.1", equipmentIdOther, "ASC_OTHER");
			loadWi2.getPreviousWorkInstruction().setFieldValue(MovesField.WI_POSITION, rackPos);
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			findOrCreateWorkAssignment(cheAsc, loadWi2);
			// With W022003 reserved, the reassigned load lands on W023003.
			assertEquals("W023003", loadWi2.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();
			cheAsc = Che.hydrate(ascKey);
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			WorkInstruction ascWi = loadWi2.getPreviousWorkInstruction();
			ascWi.getPrimaryKey();
			findOrCreateWorkAssignment(cheAsc, ascWi);
			// The ASC is stepped through moving to lift, lifted and at TZ laden, so it is
			// LADENATROW before the AGV is dispatched.
			_ascTasks.processAscMovingToLiftContainer(ascWi.getWiCheWorkAssignment(), new Date());
			_ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
			_ascTasks.processAscAtTzLaden(ascWi.getWiCheWorkAssignment(), new Date());
			assertTrue(CheJobStepStateEnum.LADENATROW.equals(cheAsc.getCheJobStepStateEnum()));
			// The chosen TP stack is temporarily blocked. The AGV dispatch below, with an
			// undefined transfer type, must still keep W023003 for the laden ASC.
			StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), loadWi2.getWiFromPosition().getPosBin(), "");
			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);
			CheUnitAssignment cheUnitAssignment5 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getUndefinedTransferTypeRequest());
			cheAgv1 = Che.hydrate(cheAgv1Key);
			_controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment5, cheAgv1);
			assertEquals("W023003", loadWi2.getWiFromPosition().getPosBin().getAbnName());
			endHibernate();
		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther);
			endHibernate();
		}
	}

	public void testAvoidTzDeckingIfContextWiChanged() throws Exception {
		String equipmentId1 = "TEST0M01";
		String equipmentId2 = "TEST0M02";
		try {
			startHibernateAtYard1111();

			// load a pair of stack and TZ blocks
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			// Remove existing TZ associations of 0ICMP, so WI is its only transfer zone, via
			// ROWHIGH.
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WI");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			endHibernate();

			startHibernateAtYard1111();
			// first work instruction
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.82",
				_qcCheKey, "0011.1", equipmentId1, null, "0I", true);
			loadWi1.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
			Serializable loadWiKey1 = loadWi1.getPrimaryKey();

			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.09.84",
				_qcCheKey, "0011.1", equipmentId2, null, "0I", true);
			loadWi2.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
			Serializable loadWiKey2 = loadWi2.getPrimaryKey();

			// Only vessel loads are allowed into the TZ block. This is set after both load WIs
			// exist.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			endHibernate();

			startHibernateAtYard1111();

			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey1);

			List<WorkInstruction> wiList = new ArrayList();
			wiList.add(loadWi1);
			List<Serializable> avoidStackList = new ArrayList<Serializable>();
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, 0,
				QueueServerClass.getUndefinedTransferTypeRequest(), null, false, avoidStackList, null, "WI0414", null, null);

            assertEquals("WI0414", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());
            assertTrue(LocTypeEnum.VESSEL.equals(tzWiList.get(0).getWiToPosition().getPosLocType()));
            // The preceding yard move starts at the position given when the WI was created: block
            // 0I, row 0011.
            assertEquals("0I0011", tzWiList.get(0).getPreviousWorkInstruction().getWiFromPosition().getPosBin().getAbnName());

			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, loadWiKey2);

			// The lists are reused. Clearing them keeps loadWi1 and the results of the first call
			// out of the second call.
			wiList.clear();
			wiList.add(loadWi2);
			avoidStackList.clear();
			updatedReservations.clear();
			tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, 0,
				QueueServerClass.getUndefinedTransferTypeRequest(), null, false, avoidStackList, null, null, "WI0414", null);

            assertEquals("WI0414", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());
            assertTrue(LocTypeEnum.VESSEL.equals(tzWiList.get(0).getWiToPosition().getPosLocType()));
            assertEquals("0I0011", tzWiList.get(0).getPreviousWorkInstruction().getWiFromPosition().getPosBin().getAbnName());

			endHibernate();
		} finally {
			// Runs even when an assertion fails, so units with these equipment ids don't carry
			// over into later runs. Blocks and associations are left in place.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}

	}


	/**
	 * Three scenarios, each started with no TZ_DECKING locks: outbound dispatch, discharge
	 * dispatch, and WI creation without dispatch. Each expects exactly one of WB, SB and LB to be
	 * locked.
	 */
	public void testAcquireLockWithoutDecking() throws Exception {
		String equipmentId1 = "TEST0B01";
		try {
			startHibernateAtYard1111();

			// load a pair of stack and TZ blocks
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());

			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			StackBlock sideTZ = YardTestUtils.findOrCreateStackBlock("SB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			StackBlock anotherAdditionalTZ = YardTestUtils.findOrCreateStackBlock("LB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WB");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setWSMoveKindAllowedForTZ(sideTZ, true);
			setWSMoveKindAllowedForTZ(anotherAdditionalTZ, true);
			endHibernate();

			startHibernateAtYard1111();
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setWSMoveKindAllowedForTZ(sideTZ, true);
			setWSMoveKindAllowedForTZ(anotherAdditionalTZ, true);
			// Clear TZ_DECKING locks before any dispatch, so the assertions see only locks taken
			// by this test.
			ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);

			endHibernate();
			startHibernateAtYard1111();

			// first AGV assignment
			Che theAgv = ControlTestUtils.initAgvChe("AGV05");
			Che theAsc = ControlTestUtils.initAscChe("ASC05");

			endHibernate();
			startHibernateAtYard1111();

			// create work instruction to assign
			YardSection sect = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, 1L);
			// Row 1, column 3 of 0BCMP. The source slot is the stack name plus tier 1, joined by
			// ".".
			YardStack stk = YardStack.findYardStackFromSectionAndColumnIndex(sect, 3L);

			WorkInstruction tzWi = arrangeTPReservationForOutboundAGVandASC(
				blTzPair._ascBlock, blTzPair._tzBlock, stk.getAbnName() + "." + stk.getTierName(1L), "WB0411", equipmentId1, "AGV05", "ASC05");
			Serializable wiKey = tzWi.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();
			theAgv = Che.hydrate(theAgv.getPrimaryKey());

			// unassign agv
			WorkAssignment workAssignment = getControlFinder().findActiveWorkAssignmentForChe(theAgv);
			getControlDispatcher().cancelDispatch(workAssignment, "", new Date());

			endHibernate();
			startHibernateAtYard1111();

			tzWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(tzWi.getWiUyv().getUyvGkey(), tzWi
				.getWiToPosition(), QueueServerClass.getUndefinedTransferTypeRequest());
			CheAssignment cheAssignment = new CheAssignment(theAgv.getPrimaryKey(), Arrays
				.asList(new CheUnitAssignment[]{cheUnitAssignment}), WaMovePurposeEnum.ITV_RECEIVE);

			getControlDispatcher().dispatch(cheAssignment);

			endHibernate();
			startHibernateAtYard1111();

			// After the dispatch, only WB, the TZ block associated with 0BCMP, is locked. The
			// unrelated TZ blocks SB and LB must stay unlocked.
			boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
			assertTrue(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, sideTZ.getAbnName());
			assertFalse(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, anotherAdditionalTZ.getAbnName());
			assertFalse(isLocked);

			// Moves, CHEs and locks are purged between scenarios. AGV05 and ASC05 are recreated
			// under the same names in the next scenario.
			purgeMovesAndHistory();
			theAgv.purge();
			theAsc.purge();

			ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
			endHibernate();

			// second AGV assignment
			startHibernateAtYard1111();
			theAgv = ControlTestUtils.initAgvChe("AGV05");
			theAsc = ControlTestUtils.initAscChe("ASC05");
			endHibernate();
			startHibernateAtYard1111();

			// create discharge work instruction
			tzWi = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0019.1", equipmentId1,
				null, "SB", Boolean.FALSE);
			wiKey = tzWi.getPrimaryKey();

			// Mark the discharge as imminent and definite before it is dispatched.
			tzWi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			tzWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

			endHibernate();
			startHibernateAtYard1111();
			tzWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);

			// The discharge into SB is followed by an inter-block move from SB to 0B. Move numbers
			// 1.0 and 2.0 below put the discharge first.
			WorkInstruction nextWi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
				"0011.1", "0011.1", equipmentId1, tzWi.getWiUfv(), "SB", "0B");

			tzWi.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0d);
			nextWi.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0d);

			endHibernate();
			startHibernateAtYard1111();
			tzWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);

			cheUnitAssignment = new CheUnitAssignment(tzWi.getWiUyv().getUyvGkey(), tzWi
				.getWiToPosition(), QueueServerClass.getUndefinedTransferTypeRequest());
			cheAssignment = new CheAssignment(theAgv.getPrimaryKey(), Arrays
				.asList(new CheUnitAssignment[]{cheUnitAssignment}), WaMovePurposeEnum.ITV_RECEIVE);

			getControlDispatcher().dispatch(cheAssignment);
			endHibernate();

			startHibernateAtYard1111();
			// In this scenario the lock follows the discharge destination SB, not WB, which is the
			// TZ block associated with 0BCMP.
			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
			assertFalse(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, sideTZ.getAbnName());
			assertTrue(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, anotherAdditionalTZ.getAbnName());
			assertFalse(isLocked);

			purgeMovesAndHistory();
			theAgv.purge();
			theAsc.purge();

			endHibernate();

			startHibernateAtYard1111();
			theAgv = ControlTestUtils.initAgvChe("AGV05");
			// Locks from the discharge scenario are cleared, so only LB can be locked when this
			// scenario ends.
			ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);

			endHibernate();
			startHibernateAtYard1111();

			// create a work instruction
			tzWi = arrangeTPReservationForOutboundAGVandASC(
				blTzPair._ascBlock, anotherAdditionalTZ, stk.getAbnName() + "." + stk.getTierName(1L), "LB0-11", equipmentId1, "AGV05", "ASC05");
			wiKey = tzWi.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();

			tzWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);

			cheUnitAssignment = new CheUnitAssignment(tzWi.getWiUyv().getUyvGkey(), tzWi
				.getWiToPosition(), QueueServerClass.getUndefinedTransferTypeRequest());

			// The lock on LB is expected from this call alone, with no dispatch. Only LB, the TZ
			// block this reservation used, may hold a TZ_DECKING lock afterwards.
			_controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, theAgv);

			endHibernate();
			startHibernateAtYard1111();

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
			assertFalse(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, sideTZ.getAbnName());
			assertFalse(isLocked);

			isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, anotherAdditionalTZ.getAbnName());
			assertTrue(isLocked);

			endHibernate();
		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			endHibernate();
		}


	}

    /**
     * Tests:
     * 1. With a red battery AGV at WI0411 and WI0411 set to charging, decking picks WI0411.1.
     * 2. Once that AGV is charging, decking finds no solution (TZWI_NO_SOLUTIONS_FOUND).
     * 3. With changed blocked rows and a yellow battery, decking picks WI0412.1.
     */
    public void testCreateOutboundEndTransferZoneWorkInstructionConsiderBatteryState() throws Exception {
        final String equipmentId1 = "TEST0I07";

        try {
            startHibernateAtYard1111();

            // Associate the WI transfer zone with the 0ICMP block on its high row side

            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

            // Commits the block association before stack statuses are set in a new session.
            endHibernate();
            startHibernateAtYard1111();

            ControlTestUtils.initializeStackStatusForBlock("WI");
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

            endHibernate();
            startHibernateAtYard1111();

            // Blocks positions 2 through 5 on every row of the transfer zone block, from min row
            // to max row, so decking can only choose from the positions left open.
            YardTestUtils.findOrCreateStackStatusForRange(
                    blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 2L, 5L,
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );

            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0015.2",
                    equipmentId1, null, "0I", Boolean.valueOf(false));
            assertNotNull(loadWi1);
            Serializable wiKey1= loadWi1.getPrimaryKey();

            endHibernate();

            startHibernateAtYard1111();

            String tpForChe1LNP = "WI0411";
            String tpForChe2LNP = "WI0412";

            Che che1 = ControlTestUtils.initAhtChe("AGVB01", CheKindEnum.AGV);
            assertNotNull(che1);
            che1.setCheLastPosition(tpForChe1LNP);
            che1.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe1LNP, "", EquipBasicLengthEnum.BASIC20, true));
            che1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
            che1.getPrimaryKey();

            Che che2 = ControlTestUtils.initAhtChe("AGVB02", CheKindEnum.AGV);
            assertNotNull(che2);
            che2.setCheLastPosition(tpForChe2LNP);
            che2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe2LNP, "", EquipBasicLengthEnum.BASIC20, true));
            che2.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);

            endHibernate();
            endHibernate();
            startHibernateAtYard1111();

            // The load is created again in this fresh session, and its key replaces the earlier
            // one so the later reload fetches this instance.
            loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0015.2",
                    equipmentId1, null, "0I", Boolean.valueOf(false));
            wiKey1= loadWi1.getPrimaryKey();

            // Re-hydrated because the earlier instance belongs to a session that has already
            // ended.
            che1 = Che.hydrate(che1.getPrimaryKey()); //NOSONAR
            che1.setCheEnergyStateEnum(BatteryStateEnum.RED);

            // Marks the AGV's own transfer point as a charging stack. With a red battery the
            // decker is expected to keep the AGV there, which is why WI0411.1 is asserted below.
            setStackStatusCharging(tpForChe1LNP);

            endHibernate();

            startHibernateAtYard1111();

            // Reloaded by key because the instance from the previous session cannot be used in
            // this one.
            loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
            List <WorkInstruction> wiList = new ArrayList<>();
            List<QueueJob> updatedReservations = new ArrayList<>();
            wiList.add(loadWi1);

            // Every decking call in these tests passes the same arguments apart from the work
            // instruction list, so a change in outcome comes only from the yard and equipment
            // state.
            List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                    wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(),
                    null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

            WorkInstruction tzWi = tzWiList.get(0);

            assertNotNull(tzWi);
            assertNotNull(tzWi.getWiPosition());
            assertNotNull(tzWi.getWiPosition().getPosBin());
            assertEquals("WI0411.1", tzWi.getWiPosition().getPosSlot());


            che1 = Che.hydrate(che1.getPrimaryKey());
            // Persisting the charging flag before the session ends is what makes the next decking
            // call find no solution.
            che1.setCheIsCharging(Boolean.TRUE);
            _hibernateApi.update(che1);

            endHibernate();
            startHibernateAtYard1111();

            loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0015.2",
                    equipmentId1, null, "0I", Boolean.valueOf(false));
            wiKey1= loadWi1.getPrimaryKey();

            endHibernate();
            startHibernateAtYard1111();

            loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
            wiList.clear();
            wiList.add(loadWi1);


            // With the AGV charging, no transfer point is expected to be found
            boolean caughtBizViol = false;
            // The call must throw. The flag makes the test fail if it returns normally instead of
            // raising TZWI_NO_SOLUTIONS_FOUND.
            try {
                tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                        wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(),
                        null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
            } catch (BizViolation e) {
                assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                caughtBizViol = true;
            }
            assertTrue(caughtBizViol);
            startHibernateAtYard1111();

            loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0015.2",
                    equipmentId1, null, "0I", Boolean.valueOf(false));
            wiKey1= loadWi1.getPrimaryKey();

            // Resets the block before re-blocking with a range that starts at 3 instead of 2, so
            // position 2 opens again for the third decking call.
            YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);

            YardTestUtils.findOrCreateStackStatusForRange(
                    blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 3L, 5L,
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );

            che1 = Che.hydrate(che1.getPrimaryKey());
            // A yellow battery together with the reopened positions should move the choice to
            // WI0412.1, where the second AGV stands.
            che1.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
            _hibernateApi.update(che1);

            endHibernate();
            startHibernateAtYard1111();

            loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
            wiList.clear();
            // Clears reservations collected by earlier calls so this call's output is checked from
            // an empty list.
            updatedReservations.clear();
            wiList.add(loadWi1);

            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                    wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(),
                    null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

            tzWi = tzWiList.get(0);

            assertNotNull(tzWi);
            assertNotNull(tzWi.getWiPosition());
            assertNotNull(tzWi.getWiPosition().getPosBin());
            assertEquals("WI0412.1", tzWi.getWiPosition().getPosSlot());

            che1 = Che.hydrate(che1.getPrimaryKey());
            che1.setCheIsCharging(Boolean.TRUE);
            _hibernateApi.update(che1);

            endHibernate();

        } finally {
            // Runs in its own session so the unit is purged even when the test fails. A rerun then
            // creates it with fresh keys.
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            endHibernate();
        }


    }

    /**
     * Checks that the transfer point of a load is kept when the AHT already stands at that transfer point.
     */
    public void testOutboundWorkInstructionsPositionNotChangedWhenAhtAlreadyAtTP() throws Exception {
        final String equipmentId1 = "TEST0A01";
        // Single-element arrays carry keys between the lambdas, because a lambda can only capture
        // effectively final locals.
        final Serializable[] qcCheKey = new Serializable[1];
        // Setting yard model
        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.purgeAllEcEvents();
            ControlTestUtils.purgeUnit(equipmentId1); // Assure that the test new units will be built with fresh unit keys

            Che qcChe = ControlTestUtils.initQcChe("QC011", "QC01TZ", false);
            qcCheKey[0] = qcChe.getPrimaryKey();

            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());

            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            YardBinModel yardModel = (YardBinModel)blTzPair._ascBlock.findAncestorBinAtLevel(1L);
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock,	TZBlockAssociationEnum.ROWHIGH);

            YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        }).throwIfError();

        final Serializable[] wiGkeys = new Serializable[1];

        sessionForYard1111().invokeRunnable(() -> {

            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", qcCheKey[0], //$NON-NLS-1$ //$NON-NLS-2$
                    "0011.1", equipmentId1, null, "0A", Boolean.valueOf(true));
            assertNotNull(loadWi1);
            // The door direction is set on the load before decking reads it.
            loadWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
            wiGkeys[0] = loadWi1.getWiGkey();

        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            Che theAht1 = ControlTestUtils.initLiftAgvChe("LOAD_AGV1");
            assertNotNull(theAht1);
            theAht1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
            // Places the AHT on WI0411.1, the transfer point the test expects decking to leave
            // unchanged.
            LocPosition preferredTp1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WI0411.1", null, EquipBasicLengthEnum.BASIC40, true);
            assertNotNull(preferredTp1);
            theAht1.setCheLastKnownLocPos(preferredTp1);

            WorkInstruction loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);

            // Binding the load to this AHT through a pending assignment before decking is the
            // precondition under test.
            WorkAssignment waPend1 = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAht1, WaMovePurposeEnum.ITV_RECEIVE);
            assertNotNull(waPend1);
            getControlManager().preDispatchUnitMoveToPendingAssignment(loadWi1, waPend1, JobExecutionOrderEnum.SINGLE, true,
                    TransferLocationEnum.NONE, QueueServerClass.getSynchronousTransferType(), TransferLocationEnum.NONE,
                    QueueServerClass.getUndefinedTransferTypeRequest());

        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
            List<WorkInstruction> wiList = new ArrayList<>();
            wiList.add(loadWi1);
            List<QueueJob> updatedReservations = new ArrayList<>();

            LOGGER.debug("===== LOAD EE -> FF Block E TZ ROWHIGH ====="); //$NON-NLS-1$
            // Unlike the first test, no redecking preference is passed here.
            _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
                    updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);


            // No new reservations means decking kept the existing transfer point rather than
            // reserving a new one.
            assertTrue(updatedReservations.isEmpty());
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
            // The pickup point of the unit's last work instruction must still be the stack where
            // the AHT already stands.
            assertEquals("WI0411", loadWi1.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());

        }).throwIfError();


    }


    // Instantiates the base TZ decker data provider from the active extension of that name
    private ITZDeckerBaseDataProvider getBaseTZDeckerDataProvider() throws BizViolation {

        // Looks up the extension under the current user context. When none is active, a
        // BizViolation with NO_ACTIVE_EXTENSION is thrown instead of returning null.
        IExtension extension = ExtensionUtils.findExtension(
                ContextHelper.getThreadUserContext()
                , FrameworkExtensionTypes.BEAN_PROTOTYPE
                , "BaseTZDeckerDataProvider");
        if (extension != null) {
            IExtensionClassProvider extClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
            return (ITZDeckerBaseDataProvider) extClassProvider.getExtensionClassInstance(extension);

        } else {
            throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION, null, "BaseTZDeckerDataProvider");
        }

    }

    /**
     * Checks the work instruction chain of the carried unit. Before the first transfer, the carry
     * move starts in the transfer zone, the unit's next move goes into it, and the move after that
     * is the carry move. Otherwise the carry move ends in the transfer zone and is itself the
     * unit's next move.
     */
    private static void performAssertionForCheUnitAssignmentDecking(WorkInstruction inCarryWi, boolean inBeforeFirstTransfer, String inTzName) {
        // The zone is checked on the from-position before the first transfer and on the
        // to-position after it.
        LocPosition carryWiPosition = inBeforeFirstTransfer ? inCarryWi.getWiFromPosition() : inCarryWi.getWiToPosition();
        assertEquals(inTzName, carryWiPosition.getPosBin().getAbnName());

        UnitFacilityVisit ufv = inCarryWi.getWiUfv();
        WorkInstruction nextWi = ufv.getNextWorkInstruction();
        assertNotNull(nextWi);

        if (inBeforeFirstTransfer) {
            assertEquals(inTzName, nextWi.getWiToPosition().getPosBin().getAbnName());
        } else {
            assertEquals(inCarryWi, nextWi);
        }

        if (inBeforeFirstTransfer) {
            nextWi = nextWi.getNextWorkInstruction();
            assertEquals(inCarryWi, nextWi);
        }
    }

    /**
     * Sets the rack status on every row, but only in the first two columns. For example, with min
     * column 1 only columns 1 and 2 are marked.
     */
    private static void setTPRackStatusesForStraddleEndTZ(StackBlock inTZ) {
        for (long row = inTZ.getMinRow(); row <= inTZ.getMaxRow(); row++) {
            YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inTZ, row);
            for (long col = inTZ.getMinColumn(); col <= (inTZ.getMinColumn() + 1); col++) {
                YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, col);
                String stackName = stack.getAbnName();

                StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
                StackStatusUtils.updateRackStatus(stackTPAsync, true);
            }
        }
    }

    /**
     * Resets stack status on three fixed stacks so earlier side transfer zone decking leaves
     * nothing behind.
     */
    private static void purgeStackStatusesForSideTZDecking() {
        String stackName = "SA0411";
        AbstractBin stackToInitializeStackStatus = getYardBinFromBinName(stackName);
        YardTestUtils.initializeStackStatus(stackToInitializeStackStatus);

        stackName = "SA0431";
        stackToInitializeStackStatus = getYardBinFromBinName(stackName);
        YardTestUtils.initializeStackStatus(stackToInitializeStackStatus);

        stackName = "SA0451";
        stackToInitializeStackStatus = getYardBinFromBinName(stackName);
        YardTestUtils.initializeStackStatus(stackToInitializeStackStatus);

    }

    /**
     * Clears units from column 2 of the given row in the first block and from column 2 of row 21
     * in the other block.
     */
    private void purgeUnitsReferencingBins(StackBlock inTzBlock, StackBlock inTzBlockOther, int inTzRow) {
        YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock, inTzRow);
        YardStack stackTZ = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, 2L);
        YardTestUtils.purgeUnitsReferencingBin(stackTZ);
        String posTZName = stackTZ.getAbnName() + "." + stackTZ.getTierName(Long.valueOf(1L));

        YardSection sectionTZOther = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlockOther, 21L);
        YardStack stackTZOther = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZOther, 2L);
        YardTestUtils.purgeUnitsReferencingBin(stackTZOther);

    }

    /**
     * Creates three inbound reservations. The first and third containers go through an AGV and an
     * ASC with different flags, and the second goes through an ASC only.
     */
    private void add3InboundTzReservations(StackBlock inAscBlock, StackBlock inTzBlock, StackBlock inTzBlockOther, int inTzRow) throws BizViolation {
        int numPlannedIntoOrFromTZ = 3;
        String[] cntrIds = new String[]{"TESTTOBL001", "TESTTZAC002", "TESTTOBL003"};

        YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock, inTzRow);
        YardStack stackTZ = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, 2L);

        YardSection sectionTZOther = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlockOther, 21L);
        YardStack stackTZOther = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZOther, 2L);
        // Position names are built as stack name plus tier 1, so each reservation targets the
        // ground tier.
        String posTZNameOther = stackTZOther.getAbnName() + "." + stackTZOther.getTierName(Long.valueOf(1L));

        YardSection sectionAscBlk = YardSection.findYardSectionFromBlockAndRowIndex(inAscBlock, 3L);
        YardStack stackAscBlk = YardStack.findYardStackFromSectionAndColumnIndex(sectionAscBlk, 3L);
        String posAscBlkName = stackAscBlk.getAbnName() + "." + stackAscBlk.getTierName(Long.valueOf(1L));

        String posTZName = stackTZ.getAbnName() + "." + stackTZ.getTierName(Long.valueOf(1L));

        // Each AGV and ASC pair uses its own equipment names, so the reservations do not share
        // machines.
        arrangeTPReservationForInboundAGVandASC(inAscBlock, inTzBlock, posTZNameOther, posTZName, posAscBlkName, cntrIds[0], "AGV81", "ASC81", true, false);
        arrangeTPReservationForInboundAGVandASC(inAscBlock, inTzBlock, posTZNameOther, posTZName, posAscBlkName, cntrIds[2], "AGV82", "ASC82", false, false);
        arrangeTPReservationForInboundASC(inAscBlock, inTzBlock, posTZName, posAscBlkName, cntrIds[1], "ASC83");

    }
    private long _che5Key;
    private long _che7Key;


    private static final String TEST_TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_FILE = "testdata/DeckingTest/TZDeckerModifiedPenaltiesProvider.groovy";
    private static final String DEFAULT_TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_FILE = "extension/system/TZDeckerModifiedPenaltiesProvider.groovy";
    private static final String TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_EXT_NAME = "TZDeckerModifiedPenaltiesProvider";

    private static final boolean ALLOW_TZ_DECKING_REFINEMENT = true;
    private static final boolean DISALLOW_TZ_DECKING_REFINEMENT = false;
    private static final boolean ALLOW_YARD_PATH_CHECK = true;
    private static final boolean DISALLOW_YARD_PATH_CHECK = false;
    private static final boolean AVOID_CURRENT_TP = true;

/**
 * Plans two Outbound moves from the ASC block into the Transfer Zone and one Inbound move from the Transfer Zone
 * into the ASC block, reserving the TPs for them.
 */
    private void addPlansToContainersForTZDeckingTest(String[] inUfvsIDs,
                                                      int inNumPlannedIntoOrFromTZ,
                                                      StackBlock inAscBlock,
                                                      StackBlock inTzBlock,
                                                      long inTZSectionRow,
                                                      String inAgvNamePrefix,
                                                      String inAscNamePrefix,
                                                      long[] inPlannedToTZColumns,
                                                      long[] inUfvAtTZColumns) throws BizViolation {

        // The three arrays below are always indexed 0 to 2, so inNumPlannedIntoOrFromTZ and
        // inUfvsIDs need at least three entries, inPlannedToTZColumns at least two and
        // inUfvAtTZColumns at least one. Any extra entries are never used.
        String[] posSlots = new String[inNumPlannedIntoOrFromTZ];
        YardSection sectionBlk = YardSection.findYardSectionFromBlockAndRowIndex(inAscBlock, 1l);
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 1l);
        // A slot name is the stack's abn name, a dot, then the name of tier 1. The two outbound
        // sources are columns 1 and 2 of row 1 in the ASC block.
        posSlots[0] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();

        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 2l);
        posSlots[1] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();

        //This ufv is in Transfer Zone with a plan into the ASC block.
        YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock, inTZSectionRow);
        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inUfvAtTZColumns[0]);
        posSlots[2] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();

        String[] plannedSlots = new String[inNumPlannedIntoOrFromTZ];
        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inPlannedToTZColumns[0]);
        plannedSlots[0] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();

        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inPlannedToTZColumns[1]);
        plannedSlots[1] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();

        // The inbound destination is column 3 of row 3 in the ASC block, at tier 1.
        sectionBlk = YardSection.findYardSectionFromBlockAndRowIndex(inAscBlock, 3l);
        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 3l);
        plannedSlots[2] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();


        // CHE names are the prefix followed by 1, 2 and 3. A prefix of "AGV" gives AGV1 and AGV2,
        // and the ASCs get the ASC prefix with 1, 2 and 3.
        arrangeTPReservationForOutboundAGVandASC(inAscBlock, inTzBlock, posSlots[0], plannedSlots[0], inUfvsIDs[0], inAgvNamePrefix + 1, inAscNamePrefix + 1);
        arrangeTPReservationForOutboundAGVandASC(inAscBlock, inTzBlock, posSlots[1], plannedSlots[1], inUfvsIDs[1], inAgvNamePrefix + 2, inAscNamePrefix + 2);
        arrangeTPReservationForInboundASC(inAscBlock, inTzBlock, posSlots[2], plannedSlots[2], inUfvsIDs[2], inAscNamePrefix + 3);
    }

/**
 * Plans an Outbound move from the ASC block to the TP together with the vessel load from that TP, and ties the
 * AGV's wait at the row to the ASC's laden wait at the row.
 */
    private WorkInstruction arrangeTPReservationForOutboundAGVandASC(AbstractBlock inAscBlock,
                                                                     AbstractBlock inTzBlock,
                                                                     String inAscStackName,
                                                                     String inTPName,
                                                                     String inCntrID,
                                                                     String inAgvName, String inAscName) throws BizViolation {
        //Create a pair of Work instructions tied by a Work assignment...
        //Outbound WI
        WorkInstruction wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey , inAscStackName, inTPName, inCntrID, null, "", "");
        wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

        HibernateApi hibernateApi = HibernateApi.getInstance();
        // Flush so the imminent and definite flags set above are written before the load
        // instruction is created.
        hibernateApi.flush();

        assertNotNull("Work Instruction is not created", wi);
        assertTrue(wi.getWiIsImminentMove());

        // The load uses the same ufv and equipment id as the outbound move, and the TP as its
        // slot. The outbound move ends at the TP and the vessel load continues from it.
        WorkInstruction wiNext = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "030402", _qcCheKey, inTPName, wi.getWiUfv().getPrimaryEqId(), wi.getWiUfv(), "", false);

		wiNext.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
		wiNext.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		hibernateApi.save(wiNext);

        Serializable wiKey = wi.getPrimaryKey();
        Serializable wiNextKey = wiNext.getPrimaryKey();
        // Reload both instructions by primary key after the save, so the move number updates below
        // act on the loaded instances.
        wi = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiKey);
        wiNext = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiNextKey);

        // The outbound move gets move number 1.0 first. The load move then takes the number from
        // calculateNewWiMoveNumberNext.
        wi.updateWiMoveNumber(1.0);
        wiNext.updateWiMoveNumber(wiNext.calculateNewWiMoveNumberNext());

        // Reload again after the move number updates, before the work assignments are created from
        // these instances.
        wi = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiKey);
        wiNext = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiNextKey);

        Che cheAgv1 = ControlTestUtils.initAhtChe(inAgvName, CheKindEnum.AGV);
        assertNotNull(cheAgv1);

        WorkAssignment waNext = findOrCreateWorkAssignment(cheAgv1, wiNext);
        assertNotNull(waNext);

        ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
        assertNotNull(chePool);

        PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
        assertNotNull(pow);

        Che cheAsc1 = findOrCreateAscAssignZones(inAscName, chePool, pow, inAscBlock, inTzBlock, null);
        cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
        assertNotNull(cheAsc1);

        WorkAssignment wa = findOrCreateWorkAssignment(cheAsc1, wi);
        assertNotNull(wa);

        // The step list for each assignment is given in execution order. LADENATROW and
        // ATROWTOCOLLECTCNTR must stay in these lists, or the lookups below find no projection to
        // relate.
        wa.setWorkassignmentJobType(CheInstructionTypeEnum.ASC_OUTBOUND);
        createDefaultJobStepProjections(wa,
                Arrays.asList(CheJobStepStateEnum.EMPTYTOROW, CheJobStepStateEnum.LADENTOROW,
                        CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.IDLE), 10, 5);

        waNext.setWorkassignmentJobType(CheInstructionTypeEnum.AGV_VSL_LOAD);
        createDefaultJobStepProjections(waNext,
                Arrays.asList(CheJobStepStateEnum.TOROWTOCOLLECTCNTR, CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
                        CheJobStepStateEnum.TOSHIPTODROPCNTR, CheJobStepStateEnum.ATSHIPTODROPCNTR), 10, 5);

        // Flush so the projections just created are in the database before findJobStepProjection
        // looks them up by work assignment key below.
        hibernateApi.flush();

        JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(wa.getPrimaryKey(), CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);
        JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(waNext.getPrimaryKey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
        // The AGV's wait at the row to collect the container is related to the ASC's laden wait at
        // the row with relation type CONCURS. This is the tie between the two moves that the
        // method's doc comment describes.
        agvWaitStep.setFieldValue(ArgoField.JSP_RELATED_PROJECTION, ascWaitStep);
        agvWaitStep.setFieldValue(ArgoField.JSP_RELATION_TYPE, JobStepProjectionRelationTypeEnum.CONCURS);
        // Returns the outbound instruction, not the vessel load.
        return wi;
    }

    /**
     * Describes one occupant of a TP: the bin, its time window, the queue class of the AGV
     * instruction and whether the job is inbound.
     */
    static class TpOccupancyData {
        //Bin occupying the TP, Source TZ, OR Destination ASC.
        AbstractBin _aBin;

        QueueTimeWindow _aTimeWindow;

        //Inbound AGV work instruction queue class. From the point of view of the ACN, this is actually outbound!
        QueueServerClass _aServerClass;

        //This is only critical for case where the source bin has the inbound/outbound job playing a role.
        boolean _isInbound;

        TpOccupancyData(AbstractBin inBin,QueueTimeWindow inTimeWindow, QueueServerClass inServerClass, boolean inInbound) {
            _aBin = inBin;
            _aTimeWindow = inTimeWindow;
            _aServerClass = inServerClass;
            _isInbound = inInbound;
        }
    }

    @Override
    protected void createAllBlocksForTZDeckingTests() {
        // The base class blocks are created first. The blocks below are added to them, and the
        // layout at the end covers all of them.
        super.createAllBlocksForTZDeckingTests();

        DeckingTestUtils.findOrCreateAscBlocks("0CCMP", "WC", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0DCMP", "WD", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0ICMP", "WI", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0KCMP", "WK", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0LCMP", "WL", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.BlockTZPair blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0GCMP", "WG", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "SG", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
        blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0HCMP", "WH", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "SH", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);

        // Block B differs from the others: its main TZ is on the low row side, a side TZ is on the
        // low column side and another TZ is on the high row side.
        blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0BCMP", "WB", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWLOW, false);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "SB", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
        //Add a further TZ on the high row side
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "LB", 0, 1, 1, 8, TZBlockAssociationEnum.ROWHIGH);

        // Blocks A and N get their TZ on the high column side only, with no additional TZ.
        DeckingTestUtils.findOrCreateAscBlocks("0ACMP", "SA", 3, 5, 20, 1, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.COLHIGH, false);
        //Append M as well
        blTzPair =DeckingTestUtils.findOrCreateAscBlocks("0MCMP", "WM", 3, 5, 5, 4, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, true);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);

        //Append N as well
        DeckingTestUtils.findOrCreateAscBlocks("0NCMP", "SN", 3, 5, 20, 1, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.COLHIGH, false);


        // A failed yard layout is only logged, under the DeckingTestUtils logger, and does not
        // stop the block setup.
        try {
            ControlTestUtils.layoutYard();
        } catch (BizViolation bizViolation) {
            Logger.getLogger(DeckingTestUtils.class.getName()).error(bizViolation.getMessage());
        }

    }

    /**
     * Marks the TP stack temporarily blocked, with "Testing" as the reason, so the TP counts as
     * occupied.
     */
    private static void markSideTzTpAsOccupied(@NotNull final String inTpSlotName) {
        StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inTpSlotName));
        StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stackTPAsync.getStackstatusBin(), "Testing");
    }


    /**
     * Purges units for each equipment id in order. An empty list does nothing.
     */
    private void purgeUnitsByEquipId(@NotNull final List<String> inEquipIds) {
        for (String equipId : inEquipIds) {
            InventoryTestUtils.purgeUnitsByEqId(equipId);
        }
    }

    /**
     * Sets ACNSN_LENGTHS_ALLOWED on every section of the block. A block with no sections is left
     * unchanged.
     */
    private void updateSectionsLengthForBlock(@NotNull Long inBlockGkey, @NotNull SectionLengthsAllowedEnum inInAny) {
        List<YardSection> sections = YardSection.findAllYardSectionsFromBlockGkey(inBlockGkey);
        for (YardSection section : sections) {
            section.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, inInAny);
        }
    }

    /**
     * Runs purgeStackStatusesForSideTZDecking first, then sets the rack status on four TPs of
     * block SA: SA0711, SA0731, SA0751 and SA0771.
     */
    private static void setTPRackStatusesForSideTZDecking() {

        purgeStackStatusesForSideTZDecking();

         String stackName = "SA0711";
         StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
         StackStatusUtils.updateRackStatus(stackTPAsync, true);

        stackName = "SA0731";
        stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
        StackStatusUtils.updateRackStatus(stackTPAsync, true);

        stackName = "SA0751";
        stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
        StackStatusUtils.updateRackStatus(stackTPAsync, true);

        stackName = "SA0771";
        stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
        StackStatusUtils.updateRackStatus(stackTPAsync, true);


    }

    private void setStackStatusCharging(@NotNull String inStackName) {
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
        assertNotNull(stackStatus);
        // Nine spaces then 'C', so 'C' sits at index 9 of the status chars and every earlier
        // position is blank.
        stackStatus.setStackstatusStatusChars("         C");
    }

    @Override
    public void setSetting(Config inConfig, Object inValue) {
        ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
        UserContext userContext = ContextHelper.getThreadUserContext();
        ScopeCoordinates scopeCoordinates = userContext.getScopeCoordinate();
        long scope = scopeCoordinates.getMaxScopeLevel();
        // Settings are persisted at the highest scope level of the current user context. The level
        // is narrowed to int so it can index the scope coordinates.
        Serializable scopeGkey = scopeCoordinates.getScopeLevelCoord((int) scope);
        cp.persistConfigSetting(userContext, inConfig, inValue, scope, scopeGkey);
    }

    // override this to indicate that a root transaction (test method) was executed, and therefore setup is not needed
    @Override
    protected boolean isSetupInvoked() {
        // Reports the shared static flag rather than per-instance state.
        return _setupInvokedForSinglesTest;
    }

    // needed to track if the setup ran (if so, setRollbackOnly cannot be called)
    @Override
    protected void setSetupInvoked(boolean inSetupInvoked) {
        _setupInvokedForSinglesTest = inSetupInvoked;
    }

    /**
     * Static, so the flag is shared by every instance of this suite in the JVM and outlives the
     * instance of any single test method.
     */
    private static boolean _setupInvokedForSinglesTest = false;

    @Override
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    private static final String YARD_MODEL_CODE = "89750";

}
