package com.talbero.control.business.rtg;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DocTypeUsageEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.DocumentType;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.dispatch2.rtg.IRtgDispatchConfigProvider;
import com.talbero.control.business.dispatch2.rtg.RtgDispatchTestConfigProvider;
import com.talbero.control.business.rtg.reader.RtgNoCurrentShiftExcludingComponent;
import com.talbero.control.business.rtg.reader.RtgRehandleComponent;
import com.talbero.control.business.rtg.reader.RtgStoppedPowExcludingComponent;
import com.talbero.control.business.rtg.reader.RtgTransferReadyComponent;
import com.talbero.control.business.rtg.reader.RtgTruckComponent;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgConfigStrategy;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverBuilder;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.atoms.GateTaskTimingEnum;
import com.talbero.road.business.model.Gate;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinPath;
import com.talbero.yard.business.model.YardStack;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.log4j.Logger;
import org.junit.Assert;

/**
 * Static helpers for RTG sequencer and dispatcher tests. Implementing N4Resolver is what lets
 * setTrafficDirection use SYSTEM unqualified.
 */
public class RtgTestUtils implements N4Resolver {

    /*** Resource paths for problem solver configuration */

    /** Resource path for the config provider for the sequencer */
    public static final String SEQUENCER_CONFIG_PROVIDER_PATH =
            "extension/system/rtg/RtgSequencerDefaultConfigProvider.groovy";

    /** Resource path for the data provider for the sequencer */
    public static final String SEQUENCER_DATA_PROVIDER_PATH =
            "extension/system/rtg/RtgSequencerDefaultDataProvider.groovy";

    /** Resource path for the solve strategy for the sequencer */
    public static final String SEQUENCER_SOLVE_STRATEGY_PATH =
            "extension/system/rtg/RtgSequencerDefaultSolveStrategy.groovy";

    /** Resource path for the status handler for the sequencer */
    public static final String SEQUENCER_STATUS_HANDLER_PATH =
            "extension/system/rtg/RtgSequencerDefaultStatusHandler.groovy";

    /** Resource path for the single-WI sequencer config provider */
    public static final String SEQUENCER_SINGLE_WI_CONFIG_PROVIDER_PATH =
            "extension/system/rtg/RtgSequencerSingleWiConfigProvider.groovy";

    /** Resource path for the data provider for the dispatcher */
    public static final String DISPATCHER_DATA_PROVIDER_PATH =
            "extension/system/rtg/RtgDispatcherDefaultDataProvider.groovy";

    /** Resource path for the solve strategy for the dispatcher */
    public static final String DISPATCHER_SOLVE_STRATEGY_PATH =
            "extension/system/rtg/RtgDispatcherDefaultSolveStrategy.groovy";


    /**
     * All members are static, so the class is never instantiated.
     */
    private RtgTestUtils() {

    }

    /**
     * Injects the given solver into the system dispatch provider, then applies the same run-once
     * and single worker thread settings as the no-argument form.
     */
    public static RtgDispatchTestConfigProvider getRtgDispatchConfigForTests(IProblemSolver inProblemSolver) {
        IRtgDispatchConfigProvider systemConfigProvider = RtgDispatchTestConfigProvider.getSystemConfigProvider();
        systemConfigProvider.setProblemSolver(inProblemSolver);
        RtgDispatchTestConfigProvider configProvider = new RtgDispatchTestConfigProvider(systemConfigProvider);
        configProvider.setRunOnce(true);
        configProvider.setWorkerThreadCount(1);
        return configProvider;
    }

    /**
     * Obtains an RtgDispatchTestConfigProvider suitable for unit testing. It is a sub-class of the default dispatch
     * config that includes some additional unit testing functionality (e.g. run-once)
     * @return the config provider
     */
    public static RtgDispatchTestConfigProvider getRtgDispatchConfigForTests() {
        // Starts from the plain system provider and adds only run-once and a single worker thread.
        RtgDispatchTestConfigProvider configProvider = getRtgDispatchConfigForSystem();
        configProvider.setRunOnce(true);
        configProvider.setWorkerThreadCount(1);
        return configProvider;
    }

    /**
     * Obtains the RTG dispatch config from the system. This config provider does not have async or batch features
     * enabled, so is suitable for regression testing of the default system product, but is not suitable unit testing
     * of new or experimental features. Most clients will want to use the
     * {@link #getRtgDispatchConfigForTests() other form} of this method
     * @return the config provider
     */
    public static RtgDispatchTestConfigProvider getRtgDispatchConfigForSystem() {
        return new RtgDispatchTestConfigProvider();
    }

    /**
     * Obtains an RtgSequencerTestConfigProvider suitable for unit testing. It is a sub-class of the default sequencere
     * config that includes some additional unit testing functionality and disables async features that are not always
     * required in our entity models
     * @return the config provider
     */
    public static RtgSequencerTestConfigProvider getRtgSequencerConfigForTests() {
        // A new provider is loaded from the groovy resource on each call, so changes made here do
        // not leak between tests.
        IRtgSequencerConfigProvider provider = loadGroovy(SEQUENCER_CONFIG_PROVIDER_PATH);
        try {
            // Overwrites the private "_activeStrategy" field by reflection, with forced access.
            // The name must match the field in the groovy class; if that field is renamed, this
            // fails at runtime, not at compile time.
            FieldUtils.writeField(provider, "_activeStrategy", new BasicRtgConfigStrategy(), true);
        } catch (IllegalAccessException e) {
            // Rethrown unchecked so callers need not declare reflection exceptions.
            throw new RuntimeException(e);
        }

        RtgSequencerTestConfigProvider configProvider = new RtgSequencerTestConfigProvider(provider);
        configProvider.setAscdrtParameter(1);
        configProvider.setAsyncSplittingUsedInbound(false);
        configProvider.setIsWiQueryRestrictedByCheZone(true);

        // TODO Remove me (and try and fix tests...)
        configProvider.getComponent(RtgTransferReadyComponent.class).setRoadTrucksMustUseAppointedExchangeLane(true);

        // not currently covered with tests, but if truck moves appear as immediate and there is no truck available
        // crane will be shuffled to clear
        configProvider.insertComponentBefore(RtgTruckComponent.class, new ShuffleMovesComponent());
        // A separate ShuffleMovesComponent instance also goes ahead of the rehandle component, so
        // shuffles are considered before both truck and rehandle moves.
        configProvider.insertComponentBefore(RtgRehandleComponent.class, new ShuffleMovesComponent());

        return configProvider;
    }

    /**
     * Obtains the RTG sequencer config from the system. This config provider does not have async of double-cycling
     * features enabled, so is suitable for regression testing of the default system product, but is not suitable
     * unit testing of new or experimental features. Most clients will want to use the
     * {@link #getRtgSequencerConfigForTests() other form} of this method
     * @return the config provider
     */
    public static RtgSequencerTestConfigProvider getRtgSequencerConfigForSystem() {
        // Returns the groovy provider as loaded, with no strategy override and no component
        // changes.
        return new RtgSequencerTestConfigProvider((IRtgSequencerConfigProvider) loadGroovy(SEQUENCER_CONFIG_PROVIDER_PATH));
    }

    public static RtgSequencerTestConfigProvider getRtgSequencerSingleWiConfigForSystem() {
        // Single-WI counterpart of getRtgSequencerConfigForSystem, also left exactly as loaded.
        return new RtgSequencerTestConfigProvider((IRtgSequencerConfigProvider) loadGroovy(SEQUENCER_SINGLE_WI_CONFIG_PROVIDER_PATH));
    }

    /**
     * Applies the same strategy override and shuffle components as getRtgSequencerConfigForTests,
     * but leaves the ascdrt, async splitting, zone restriction and exchange-lane settings at their
     * loaded values.
     */
    public static RtgSequencerTestConfigProvider getRtgSequencerSingleWiConfigForTests() {
        IRtgSequencerConfigProvider provider = loadGroovy(SEQUENCER_SINGLE_WI_CONFIG_PROVIDER_PATH);
        try {
            FieldUtils.writeField(provider, "_activeStrategy", new BasicRtgConfigStrategy(), true);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        RtgSequencerTestConfigProvider configProvider = new RtgSequencerTestConfigProvider(provider);
        configProvider.insertComponentBefore(RtgTruckComponent.class, new ShuffleMovesComponent());
        configProvider.insertComponentBefore(RtgRehandleComponent.class, new ShuffleMovesComponent());
        // The no-current-shift and stopped-POW exclusion components are dropped, so those
        // conditions do not filter moves in single-WI tests.
        configProvider.removeComponent(RtgNoCurrentShiftExcludingComponent.class);
        configProvider.removeComponent(RtgStoppedPowExcludingComponent.class);
        return configProvider;
    }

    /**
     * Configures the builder with the resource paths for the default solver resources such that each of which can be
     * replaced separately
     * @return the builder
     */
    public static IProblemSolverBuilder buildRtgSequencer() {
        // Unlike the dispatcher builder, this one also sets a status handler. The builder is
        // returned unbuilt, so a caller can replace any single path first.
        return IProblemSolver.newBuilder()
                .setProblemType("rtg_sequencer")
                .setDataProviderFromPath(SEQUENCER_DATA_PROVIDER_PATH)
                .setSolveStrategyFromPath(SEQUENCER_SOLVE_STRATEGY_PATH)
                .setStatusHandlerFromPath(SEQUENCER_STATUS_HANDLER_PATH);

    }

    /**
     * Configures the builder with the resource paths for the default solver resources such that each of which can be
     * replaced separately
     * @return the builder
     */
    public static IProblemSolverBuilder buildRtgDispatcher() {
        // No status handler path is set for the dispatcher.
        return IProblemSolver.newBuilder()
                .setProblemType("rtg_dispatcher")
                .setDataProviderFromPath(DISPATCHER_DATA_PROVIDER_PATH)
                .setSolveStrategyFromPath(DISPATCHER_SOLVE_STRATEGY_PATH);
    }

    /*
    Creates a move following in after the given IRtgMove
     */
    public static WorkInstruction appendFollowingWorkInstruction(IRtgMove inMove, ICoordinate inEndCoord)
            throws Exception {

        // Both the unit visit and the previous lift WI are looked up by gkey from the move, so
        // both must already be persisted.
        UnitFacilityVisit ufv = (UnitFacilityVisit)HibernateApi.getInstance().get(UnitFacilityVisit.class, inMove.getUfvGkey());

        EquipBasicLengthEnum length = ufv.getBasicLength();
        // The destination uses the unit's own basic length, so a 40-foot unit gets a 40-foot yard
        // position.
        LocPosition destinationPosition = RtgTestUtils.getYardPositionForCoordinate(inEndCoord, length);

        WorkInstruction prevWi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, inMove.getLiftWiGkey());

        // The new WI shares the previous WI's work queue and move kind, starts PLANNED, and takes
        // the next move number so it sorts right after. For example, a previous move number of 5.0
        // gives 6.0.
        return InventoryTestUtils
                .createWorkInstruction(
                                       ufv.getUyvForYard(ContextHelper.getThreadYard()),
                                       prevWi.getWiWorkQueue(),
                                       inMove.getWiMoveKind(),
                                       WiMoveStageEnum.PLANNED,
                                       destinationPosition,
                                       (prevWi.getWiMoveNumber() + 1.0));
    }

    public static YardStack getYardStackForCoordinate(ICoordinate inCoordinate) {
        // A bin gkey already on the coordinate is used as is, without checking it against the
        // block, bay and cell.
        Long yardStackGkey = inCoordinate.getBinGkey();
        if (yardStackGkey == null) {
            yardStackGkey = getBinGkeyForYardStack(inCoordinate);
            // Writes the resolved gkey back onto the caller's coordinate, so later lookups skip
            // the query. This mutates the argument.
            inCoordinate.setBinGkey(yardStackGkey);
        }
        return (YardStack)Roastery.getHibernateApi().get(YardStack.class, yardStackGkey);
    }

    /**
     * Builds a position on the stack's parent bin rather than the stack, with an empty slot, a
     * fixed 20-foot length and no tier, whatever the unit's size.
     */
    public static LocPosition getYardSectionLocPosition(ICoordinate inCoordinate) {
        YardStack yardStack = getYardStackForCoordinate(inCoordinate);
        AbstractBin parentBin = (AbstractBin) yardStack.getAbnParentBin();
        return LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                                              parentBin,
                                              "",
                EquipBasicLengthEnum.BASIC20,
                        null);
    }


    public static long getBinGkeyForYardStack(ICoordinate inCoordinate) {
        // The coordinate must name exactly one bay and one cell; otherwise
        // IllegalArgumentException is thrown.
        Preconditions.checkArgument(inCoordinate.getFirstBayIndex() == inCoordinate.getLastBayIndex(), "coordinate " +
                "spans multiple bays");
        Preconditions.checkArgument(inCoordinate.getFirstCellIndex() == inCoordinate.getLastCellIndex(), "coordinate " +
                "spans multiple cells");

        StackBlock block = StackBlock.findStackBlock(inCoordinate.getBlockName());
        Long binGkey = (Long) YardStack.getStackGkeyByRowAndColumn(block.getAbnGkey(),
                                                            inCoordinate.getFirstBayIndex(),
                                                            inCoordinate.getFirstCellIndex());
        // A coordinate with no matching stack fails here with NullPointerException and the given
        // message.
        Preconditions.checkNotNull(binGkey, "A bin should exist for a coordinate");
        return binGkey;
    }

    public static LocPosition getYardPositionForCoordinate(ICoordinate inCoordinate, EquipBasicLengthEnum inLength) {
        // The coordinate must be non-null and single-tier; its first tier index becomes the
        // position's tier.
        Preconditions.checkNotNull(inCoordinate, "coordinate should not be null");
        Preconditions.checkArgument(inCoordinate.isSingleTier(), "coordinate spans multiple tiers");

        YardStack yardStack = getYardStackForCoordinate(inCoordinate);

        return LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                                              yardStack,
                                              "",
                                              inLength,
                                              (long)inCoordinate.getFirstTierIndex());
    }

    /**
     * Create tempbalock constraint on a whole block
     */
    public static void tempBlockAllStacksInBlock(IBlock inBlock) {
        // Passes the block itself as the range, so every bay and cell in the block is covered.
        tempBlockStacksInBlockRange(inBlock.getBlockGkey(), inBlock);
    }

    /**
     * Create tempbalock constraint on a whole block range. For example for tier validation to be tested I need to temp block all stacks except one.
     */
    public static void tempBlockStacksInBlockRange(Long inBlockGkey, IBlockRange inRange) {
        // Only the range is null-checked; the block is loaded by the gkey given.
        Preconditions.checkNotNull(inRange);

        Yard yard = ContextHelper.getThreadYard();

        StackBlock block = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, inBlockGkey);

        List<AbstractStack> ysts = block.findStacksInLogicalArea(
                inRange.getFirstBayIndex(), inRange.getLastBayIndex(),
                inRange.getFirstCellIndex(), inRange.getLastCellIndex());

        for (AbstractStack yst : ysts) {
            // find-or-create gives a stack with no status row a new one before the 'X' impediment
            // is applied.
            StackStatus ss = StackStatus.findOrCreateStackStatus(yst, yard);
            StackStatusUtils.updateImpedimentStatus(ss, 'X');
        }
    }

    /**
     * Clears every status char on the stack, including an impediment set by
     * tempBlockStacksInBlockRange. It uses find, not find-or-create, so it does not create a
     * status row.
     */
    public static void resetStatusCharsForYardStack(Long inStackGkey) {
        YardStack stack = (YardStack) HibernateApi.getInstance().get(YardStack.class, inStackGkey);
        StackStatus stackStatus = StackStatus.findStackStatus(stack, ContextHelper.getThreadYard());
        stackStatus.setStackstatusStatusChars(StackStatusUtils.getEmptyStatusChars());
    }

    /**
     * Adds two ingate tasks run on submit and two yard tasks run on arrival. findOrCreate means
     * repeated calls do not duplicate the ROUTE document type.
     */
    public static void adjustGateConfigurationForTruckVisit(Gate inGate) {
        RoadTestUtils.includeTask(inGate, false, "ingate", "SequenceTransactions", (String[][]) null, GateTaskTimingEnum.ON_SUBMIT);
        RoadTestUtils.includeTask(inGate, false, "ingate", "AssignExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_SUBMIT);
        RoadTestUtils.includeTask(inGate, false, "yard", "NotifyXpsOfExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
        RoadTestUtils.includeTask(inGate, false, "yard", "ActivateWorkInstructionsForArea", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
        DocumentType.findOrCreateDocumentType("ROUTE", "ROUTE", DocTypeUsageEnum.ANY);
    }


    public static void setTrafficDirection(Long inStackBlockGkey, TrafficDirectionEnum inTrafficDirection) {
        StackBlock stackBlock = (StackBlock) SYSTEM.getEntity(StackBlock.class, inStackBlockGkey);
        List<YardBinPath> yardBinPaths = YardBinPath.findYardBinPathsForBin(stackBlock);
        // A block with no paths gets one created, so the direction is always recorded somewhere.
        if (yardBinPaths == null || yardBinPaths.isEmpty()) {
            YardBinPath yardBinPath = YardBinPath.findOrCreateYardBinPath(stackBlock, 0);
            yardBinPath.setFieldValue(YardField.BPH_TRAFFIC_FLOW, inTrafficDirection);
        } else {
            // With several paths, all of them get the same direction; this is only logged at
            // debug.
            if (yardBinPaths.size() > 1) {
                LOGGER.debug("Multiple YardBinPaths found on stackBlock " + stackBlock + " all will be set to driving direction " + inTrafficDirection);
            }

            for (YardBinPath yardBinPath : yardBinPaths) {
                yardBinPath.setFieldValue(YardField.BPH_TRAFFIC_FLOW, inTrafficDirection);
            }
        }
    }

    /**
     * Writes the object through EntityAssertionObjectOutputStream. Any IOException, including
     * NotSerializableException or a failure on close, becomes an AssertionError, so it fails the
     * test like an assertion.
     */
    public static void checkForSerializability(Object inCandidateObject) {
        try {
            try (EntityAssertionObjectOutputStream objectOutputStream = new EntityAssertionObjectOutputStream()) {
                objectOutputStream.writeObject(inCandidateObject);
            }
        } catch (IOException inE) {
            throw new AssertionError(inE);
        }
    }

    /**
     * Every declared method must be non-static and public or protected. Synthetic methods, such as
     * lambda bodies, are exempt.
     */
    public static void checkDeclaredMethods(Class<?> inClass) {
        for (Method m : inClass.getDeclaredMethods()) {
            if (!m.isSynthetic()) {
                Assert.assertFalse("method should not be static (we may want to override in groovy): " + m, Modifier.isStatic(m.getModifiers()));
                Assert.assertTrue("method should be protected or public (we may want to override in groovy): " + m, Modifier.isPublic(m.getModifiers()) || Modifier.isProtected(m.getModifiers()));
            }
        }
    }

    /**
     * Only instance fields are checked, so private static constants are allowed.
     */
    public static void checkInstanceFields(Class<?> inClass) {
        for (Field f : inClass.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                Assert.assertTrue("field should be protected or public (we may want to override in groovy): " + f, Modifier.isPublic(f.getModifiers()) || Modifier.isProtected(f.getModifiers()));
            }
        }
    }

    /**
     * The cast to T is unchecked. A wrong target type shows up as ClassCastException in the
     * caller, not here.
     */
    public static <T> T loadGroovy(String inPath) {
        try {
            return (T) ArgoTestUtil.createGroovyClassInstance(inPath);
        } catch (IOException | BizViolation e) {
            // Unchecked exceptions propagate unchanged; only checked ones are wrapped.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RtgTestUtils.class);
}
