package com.talbero.control.portal.optimization.agv.advanced;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup2Builder;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup2BuilderD2B;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.reflect.ConstructorUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {

    private OptimizationTestExtensionManager _optimizationTestExtensionManager;
    private Serializable _agvPoolGkey;

    private ISolveStatusEvent runAgvSchedulerCustomer(IDriveTimeManager inDriveTimeManager, boolean inUsePushrate, boolean inUsePushrateOffset) {
        DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        configProvider.setUsePushRate(inUsePushrate);
        configProvider.setUsePushRateOffset(inUsePushrateOffset);
        // Replace the input calculator with the D2B version
        configProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup2Builder.class, new AgvInputCalculatorAgendaGroup2BuilderD2B());
        configProvider.setDriveTimeManager(inDriveTimeManager);
        solveContext.setConfigProviderOverride(configProvider);
        // The solve is limited to the AGV pool stored in _agvPoolGkey, so that field must be set
        // before solving.
        solveContext.setChePoolGkey(_agvPoolGkey);
        // The problem name must match the one registered in createProblemDefinition, or no solver
        // is found. The solve is awaited for up to 480000 ms, which is eight minutes.
        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(getTestUserContextAtYrd1111(), "AGV_MAX_PM_TEST", solveContext, 480000L);
        // A failed solve ends the test here, so callers only ever receive a non-failure event.
        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        return solveStatusEvent;
    }

    private void createProblemDefinition() {
        // Registers the four Groovy scripts under "AGV_MAX_PM_TEST". This must run before
        // runAgvSchedulerCustomer, which solves by that name.
        _optimizationTestExtensionManager.loadProblemDefinition(new File("extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy"), new File("extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy"),
                new File("extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy"), new File("extension/system/agv/AgvSchedulerSolveStatusHandler.groovy"),
                "AGV_MAX_PM_TEST", IAgvSchedulerSolveCompletionEvent.class.getName(), null);
    }

    /**
     * The finder result is used as a typed list without a checked cast.
     */
    @SuppressWarnings("unchecked")
    private void setVslLoadForWatersideTransferZoneMoveKindsAllowed(AbstractBin inTzBlock) {
        // The finder and updates need an open session at yard 1111; endHibernate closes it after
        // the loops.
        startHibernateAtYard1111();
        // Every transfer zone linked to the block's stowage bin is visited. A null result from the
        // finder leaves all move kinds unchanged.
        List<TransferZoneAssociation> allTZAssociationsForStowageBin = TransferZoneAssociation.findAllTZAssociationsForStowageBin(inTzBlock.getAbnGkey());
        if (allTZAssociationsForStowageBin != null) {
            for (TransferZoneAssociation tpPoint : allTZAssociationsForStowageBin) {
                AbstractBin tzbin = tpPoint.getTzaTransferZoneBin();
                // Only stacks of bin type ABM_STACK are restricted. Other descendant bins keep
                // their existing move kinds.
                List<AbstractBin> stacks = tzbin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                if (stacks != null) {
                    for (AbstractBin tpoint : stacks) {
                        MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
                        String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
                        // This replaces the stack's allowed move kinds with vessel load alone, so
                        // any other kind the stack permitted is dropped.
                        mka.setMovekindallowedMoveKinds(moveKindsAllowedString);
                        _hibernateApi.update(mka);
                    }
                }
            }
        }
        endHibernate();
    }

//      Initialize test data
    protected BasicVesselDschOnAgvJobTestData initializeDschTestData() {
        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        // A missing default data set fails the test here rather than later in setup.
        assertNotNull(testData);
        return testData;
    }

    protected BasicVesselLoadJobTestData initializeLoadTestData() {
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        assertNotNull(testData);
        return testData;
    }

    protected BasicInterBlockJobTestData initializeInterBlockTestData() {
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        assertNotNull(testData);
        return testData;
    }

    private void assignAgvPoolToPow(ChePool inAgvPool) {
        // Assign AGV pool for test data jobs
        for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
            AgvTestUtils.assignItvPoolForPow(moveTestData);
        }
        for (BaseTwinCntrMoveTestData moveTestData : _allTwinMoveList) {
            AgvTestUtils.assignItvPoolForTwinMoves(moveTestData);
        }
        // The "YARD" point of work is found or created with the given pool. The pool must
        // therefore already exist.
        ControlTestUtils.findOrCreatePow("YARD", inAgvPool);
    }

    private void setPushRateForAllTesting(PointOfWork inPow, Long inPushRate, Long inBasePushRate) {
        // The value passed as inBasePushRate is stored as the base push rate offset.
        inPow.setPointofworkBasePushrateOffset(inBasePushRate);
        // The maximum PM count is fixed at 10 for every point of work this touches.
        inPow.setPointofworkMaximumPms(10L);
        inPow.setPointofworkPushRate(inPushRate);
        // Setting the last quay or rail access to now makes the push rate timing start from the
        // moment of setup.
        inPow.setPointofworkLastQuayOrRailAccess(ArgoUtils.timeNow());
    }

    private IAscMoveManager getAscMoveManager() {
        // The bean is looked up by name on each call. A bean of another type fails at the cast.
        return (IAscMoveManager) Roastery.getBean("ascMoveManager");
    }

    private IQcMoveManager getQcMoveManager() {
        return (IQcMoveManager) Roastery.getBean("qcMoveManager");
    }

    private IAgvControlActionBuilder getControlActionBuilder(IAhtProblemSnapshot inSnapshot, Class inClass) {
        try {
            // The class must have a constructor that accepts the snapshot's model as its only
            // argument.
            return (IAgvControlActionBuilder) ConstructorUtils.invokeConstructor(inClass, inSnapshot.getModel());
        } catch (Exception inE) {
            // Reflection failures are wrapped unchecked, so callers need no throws clause.
            throw new RuntimeException(inE);
        }
    }

    private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
    private List<BasicRailLoadJobTestData> _railLoadList = new ArrayList<BasicRailLoadJobTestData>();
    private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();

    /**
     * Because of the wildcard types, nothing but null can be added to these lists. They must be
     * filled by assigning a new list.
     */
    private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();
    private List<? extends BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<BaseTwinCntrMoveTestData>();

    private static final String LOAD_DATA_DIFFERENT_QC = "testdata/steadystate/LoadToDifferentQc.xml";
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWO_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml";
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWO_MOVES_DIFFERENT_BLK_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesDiffBlk.xml";
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWIN_LOAD_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMoves.xml";

    private static final String TEST_ADVANCED_SCHEDULER_DISCHARGE_DATA_THREE_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml";
    private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_TWIN_CANTILEVER_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_cantilever.xml";
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml";
    private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_TANDEM_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twoTandems.xml";
    private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml";

    private static final String TEST_ADVANCED_SCHEDULER_IB_MOVE_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml";
    private static final String TEST_ADVANCED_SCHEDULER_IB_MOVE_DATA_ONE_CANTILEVER_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneCantileverMove.xml";

    private static final String TEST_DATA_LOAD = "testdata/steadystate/VesselLoadTestDataForSmartParking.xml";
    private static final String TWIN_LOAD_FROM_DIFF_ORIGIN = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMovesFromDifferentBlocks.xml";

    private static final String TEST_LOAD_DATA_XML = "testdata/integration/single/RailLoadWithXrayTestData.xml";

    private final static String TEST_DATA_XML_ARGO85322 = "testdata/steadystate/InterBlockTestDataForAgvARGO85322.xml";

    private final AgvTasks _agvTasks = new AgvTasks();

    private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerSaTestSuite.class);

    static {
        // Log4j loggers are shared by name, so this raises the level for this class's logger for
        // the whole JVM once the class loads.
        LOGGER.setLevel(Level.DEBUG);
    }
}
