/*
 * Supplies a fixed configuration for the ASC scheduler: an ordered list of model reader
 * components, a calculator registry keyed by interface name constants, move category predicates,
 * crane kinematics and a set of numeric limits and time frames. Most getters return literals. The
 * preposition and grand-model time frames are chained off getAscInitiatedMoveTimeFrame, so
 * changing that one value shifts all of them. Several getters throw UnsupportedOperationException
 * instead of returning a value, so callers must not reach them through this provider. Collections
 * and calculator objects are built fresh on each call, so a caller that mutates a result does not
 * affect later calls.
 */
package com.talbero.control.portal.optimization.asc.config;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.reader.AscBlockedMoveComponent;
import com.talbero.control.business.asc.reader.AscCheFinderComponent;
import com.talbero.control.business.asc.reader.AscDecoupledTransferMoveTimeComponent;
import com.talbero.control.business.asc.reader.AscHoldComponent;
import com.talbero.control.business.asc.reader.AscHousekeepingFinderComponent;
import com.talbero.control.business.asc.reader.AscInitiatedMoveComponent;
import com.talbero.control.business.asc.reader.AscInitiatedMoveWqSequenceComponent;
import com.talbero.control.business.asc.reader.AscLayoutComponent;
import com.talbero.control.business.asc.reader.AscMoveCategoryComponent;
import com.talbero.control.business.asc.reader.AscMoveRefinementComponent;
import com.talbero.control.business.asc.reader.AscMoveRevisionComponent;
import com.talbero.control.business.asc.reader.AscMoveSplitComponent;
import com.talbero.control.business.asc.reader.AscMoveValidationComponent;
import com.talbero.control.business.asc.reader.AscOngoingMoveComponent;
import com.talbero.control.business.asc.reader.AscPluggedReeferComponent;
import com.talbero.control.business.asc.reader.AscPrepositionFinderComponent;
import com.talbero.control.business.asc.reader.AscRehandleFinderComponent;
import com.talbero.control.business.asc.reader.AscRemoteOperatorComponent;
import com.talbero.control.business.asc.reader.AscSnapshotMoveComponent;
import com.talbero.control.business.asc.reader.AscTargetTimeComponent;
import com.talbero.control.business.asc.reader.AscTransferTypeComponent;
import com.talbero.control.business.asc.reader.AscTwinFeasibilityComponent;
import com.talbero.control.business.asc.reader.AscTwinLiftCandidateFinderComponent;
import com.talbero.control.business.asc.reader.AscWorkInstructionQueryComponent;
import com.talbero.control.business.asc.reader.AscWorkInstructionSequenceComponent;
import com.talbero.control.business.asc.reader.AscWorkflowComponent;
import com.talbero.control.business.asc.reader.AscidWorkInstructionComponent;
import com.talbero.control.business.asc.reader.DeletedCandidateMoveComponent;
import com.talbero.control.business.asc.reader.HorizontalTransportReadyComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderComponent;
import com.talbero.control.business.asc.reader.MoveStepsComponent;
import com.talbero.control.business.asc.reader.TZLanePriorityComponent;
import com.talbero.control.business.asc.reader.TwinMoveSequenceComponent;
import com.talbero.control.business.asc.reader.WorkQueuePriorityComponent;
import com.talbero.control.business.asc.reader.shared.SharedIntrastackMovesComponent;
import com.talbero.control.business.asc.reader.st.AscMoveEntityInitializer;
import com.talbero.control.business.asc.reader.st.ShortTermUtrMovesComponent;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.swap.itvatyc.IItvSwapAtYcConfig;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.AscImminentPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.BasicAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.BasicTimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.calculators.CollisionCalculator;
import com.talbero.control.portal.optimization.asc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.DistanceBasedSocketCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IAscImminentPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IImminentHorizonCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ITimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.MoveCategoryPredicate;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.external.optimization.AbstractConfigurationProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class BaseRiseAscSchedulerConfigProvider extends AbstractConfigurationProvider implements IAscConfigurationProvider, IItvSwapAtYcConfig  {

	@Override
	public List<IAscModelReaderComponent> getModelReaderComponents() {
		// A new list is built on every call and keeps insertion order, so consumers see the
		// components in exactly the sequence below; reordering an add changes that sequence.
		final List<IAscModelReaderComponent> listOfComponentsForTest = new ArrayList<IAscModelReaderComponent>();
		listOfComponentsForTest.add(new AscMoveEntityInitializer());
		listOfComponentsForTest.add(new AscTransferTypeComponent());
		listOfComponentsForTest.add(new AscLayoutComponent());
		listOfComponentsForTest.add(new AscCheFinderComponent());
		listOfComponentsForTest.add(new AscOngoingMoveComponent());
		listOfComponentsForTest.add(new AscWorkInstructionQueryComponent());
		listOfComponentsForTest.add(new AscHoldComponent());
		listOfComponentsForTest.add(new AscDecoupledTransferMoveTimeComponent());
		listOfComponentsForTest.add(new AscidWorkInstructionComponent());
		listOfComponentsForTest.add(new SharedIntrastackMovesComponent());
		listOfComponentsForTest.add(new HorizontalTransportReadyComponent());
		// The enabling setter is chained inside the add, so its return value is what gets stored;
		// it must return the component itself for the configured instance to reach the list.
		listOfComponentsForTest.add(new TZLanePriorityComponent().setTZLanePriorityComponentEnabled(true));
		listOfComponentsForTest.add(new ShortTermUtrMovesComponent());
		listOfComponentsForTest.add(new AscWorkInstructionSequenceComponent());
		listOfComponentsForTest.add(new AscInitiatedMoveComponent());
		listOfComponentsForTest.add(new AscInitiatedMoveWqSequenceComponent());
		listOfComponentsForTest.add(new AscPrepositionFinderComponent());
		listOfComponentsForTest.add(new AscTwinLiftCandidateFinderComponent());
		listOfComponentsForTest.add(new AscMoveRevisionComponent());
		listOfComponentsForTest.add(new AscRehandleFinderComponent());
		listOfComponentsForTest.add(new AscHousekeepingFinderComponent());
		listOfComponentsForTest.add(new AscMoveSplitComponent());
		listOfComponentsForTest.add(new AscMoveRefinementComponent());
		listOfComponentsForTest.add(new AscMoveValidationComponent());
		listOfComponentsForTest.add(new AscPluggedReeferComponent());
		listOfComponentsForTest.add(new AscBlockedMoveComponent());
		listOfComponentsForTest.add(new AscRemoteOperatorComponent());
		listOfComponentsForTest.add(new AscTwinFeasibilityComponent());
		listOfComponentsForTest.add(new AscSnapshotMoveComponent());
		listOfComponentsForTest.add(new TwinMoveSequenceComponent());
		listOfComponentsForTest.add(new DeletedCandidateMoveComponent());
		listOfComponentsForTest.add(new AscWorkflowComponent());
		listOfComponentsForTest.add(new AscMoveCategoryComponent());
		listOfComponentsForTest.add(new MoveStepsComponent());
		listOfComponentsForTest.add(new AscTargetTimeComponent());
		// The load work-instruction threshold is set to 1 on this instance before it is added, in
		// the same chained style as the lane priority component.
		listOfComponentsForTest.add(new WorkQueuePriorityComponent().setLoadWiThresholdNbr(1));

		return listOfComponentsForTest;
	}

	@Override
	public IAscCalculators getCalculators() {
		// Each call creates a separate registry, so calculators are not shared between two callers
		// of this method.
		IAscCalculators ascCalculators = new BasicAscCalculators();
		ascCalculators.addCalculator(IImminentCollisionCalculator.NAME_KEY, new CollisionCalculator());
		ascCalculators.addCalculator(IPrecedenceTree.NAME_KEY, new AscMovePrecedenceTree());
		// The move time calculator is held through its interface type, so it is cast back to the
		// concrete class to reach its setters. Both setters run before registration, so the
		// registered instance already has a rehandle lift-and-set time of 40 seconds and uses
		// constants.
		IMoveTimeCalculator distanceBasedMoveTimeCalculator = new DistanceBasedMoveTimeCalculator();
		((DistanceBasedMoveTimeCalculator) distanceBasedMoveTimeCalculator).setRehandleLiftAndSetTimeInSeconds(40);
		((DistanceBasedMoveTimeCalculator) distanceBasedMoveTimeCalculator).setUseConstants(true);
		ascCalculators.addCalculator(IMoveTimeCalculator.NAME_KEY, distanceBasedMoveTimeCalculator);
		ascCalculators.addCalculator(ISocketCalculator.NAME_KEY, new DistanceBasedSocketCalculator());

		// The same time window calculator also serves as the imminent horizon calculator
		BasicTimeWindowCalculator basicTimeWindowCalculator = new BasicTimeWindowCalculator();
		ascCalculators.addCalculator(ITimeWindowCalculator.NAME_KEY, basicTimeWindowCalculator);
		// Because one instance is registered under two keys, any state that calculator keeps is
		// seen through both the time window and the imminent horizon lookups.
		ascCalculators.addCalculator(IImminentHorizonCalculator.NAME_KEY, basicTimeWindowCalculator);

		ascCalculators.addCalculator(IAscImminentPenaltyCalculator.NAME_KEY, new AscImminentPenaltyCalculator());
		return ascCalculators;
	}

	@Override
	public int getRevisionMinWorkload() {
		// The minimum workload used by move revision is fixed at 3.
		return 3;
	}

	@Override
	public int getMaximumPrepositionCount() {
		// Preposition and housekeeping candidates are both capped at 20.
		return 20;
	}

	@Override
	public int getMaximumHousekeepingCount() {
		return 20;
	}

	@Override
	public int getCandidateBucketDurationSeconds() {
		// The three bucket getters throw instead of returning a value, so any code path that reads
		// bucket sizing from this provider fails at runtime.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCandidateBucketCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getImminentBucketDurationSeconds() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getUtrAutoAcceptMoveTimeFrame() {
		// A time frame of 0 is returned for UTR auto-accept.
		return 0;
	}

	@Override
	public String getOutputPath() {
		// No output path is configured; callers receive null and must handle that case.
		return null;
	}

	@Override
	public boolean isModelLoggingEnabled() {
		// Model logging is off, which fits the null output path above.
		return false;
	}

	@Override
	public boolean isWorkQueueSequenceEnforced() {
		// Work queue sequence is enforced with a tolerance of 0, so no deviation from the sequence
		// is allowed.
		return true;
	}

	@Override
	public int getWorkQueueSequenceTolerance() {
		return 0;
	}

	@Override
	public int getAhtArrivalTimeOffsetFromMoveTime() {
		// A fixed offset of 360 is returned as the AHT arrival time offset from move time.
		return 360;
	}

	@Override
	public IAscKinematicConstants getKinematicsForEndLoadingCrane() {
		// Each call builds a new constants object. The end-loading crane uses 4.25 for the first
		// four values and 1.0 for the next two, where the side-loading crane below uses 2.5 and
		// 1.5. Both share 0.67 for the last two numeric values and pass null as the final
		// argument.
		return new BasicAscKinematicConstants(4.25,4.25,4.25,4.25,1.0,1.0,0.67,0.67, null);
	}

	@Override
	public IAscKinematicConstants getKinematicsForSideLoadingCrane() {
		return new BasicAscKinematicConstants(2.5,2.5,2.5,2.5,1.5,1.5,0.67,0.67, null);
	}

	@Override
	public double getMinimumOperationalDistance() {
		// The minimum operational distance is a fixed literal, 24.384.
		return 24.384;
	}

	@Override
	public String getPenaltyProfile() {
		// The penalty profile is chosen by name; the string must match a profile name that the
		// consumer recognises.
		return "BALANCED_PENALTY_PROFILE";
	}

	@Override
	public List<MoveCategoryPredicate> getMoveCategoryDefinitions() {
		// The filters overlap, so one move can pass several predicates. For example, a reefer
		// vessel discharge passes both InboundReefer and VesselDischarge, and also GenericInbound
		// if INBOUND_PREDICATE accepts it. The specific categories are added first and the three
		// generic catch-alls last.
		List<MoveCategoryPredicate> definitions = new LinkedList<MoveCategoryPredicate>();
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "InboundReefer";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// This filter tests only isReefer and not direction, so an outbound reefer also
				// passes it; the inbound aspect comes only from getInstructionType.
				return inAscMove.isReefer();
			}


		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "AscInitiatedInbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// This filter is the same test used by AscInitiatedOutbound below, so every
				// ASC-initiated move passes both predicates. Only the reported instruction type
				// differs between them.
				return inAscMove.isAscInitiatedMove();
			}

		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "AscInitiatedOutbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// It is identical to the inbound variant; direction is conveyed solely by
				// ASC_OUTBOUND.
				return inAscMove.isAscInitiatedMove();
			}

		});

		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "VesselDischarge";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// The category is decided by comparing the move's kind with VeslDisch through
				// moveKindMatches; the road and rail categories below follow the same pattern with
				// their own kinds.
				return moveKindMatches(inAscMove, WiMoveKindEnum.VeslDisch);
			}


		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "VesselLoad";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return moveKindMatches(inAscMove, WiMoveKindEnum.VeslLoad);
			}

		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "Preposition";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				// Preposition moves are reported as intrastack instructions rather than inbound or
				// outbound.
				return CheInstructionTypeEnum.ASC_INTRASTACK;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// The constant is on the left, so a move whose purpose is null yields false
				// instead of throwing a NullPointerException.
				return WaMovePurposeEnum.PREPOSITION.equals(inAscMove.getMovePurpose());
			}
		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "RoadReceival";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return moveKindMatches(inAscMove, WiMoveKindEnum.Receival);
			}
		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "RoadDelivery";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return moveKindMatches(inAscMove, WiMoveKindEnum.Delivery);
			}
		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "RailLoad";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return moveKindMatches(inAscMove, WiMoveKindEnum.RailLoad);
			}
		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "RailDischarge";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return moveKindMatches(inAscMove, WiMoveKindEnum.RailDisch);
			}
		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "TZInbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// The && short-circuits, so isTransferZoneMove is only consulted for moves that
				// INBOUND_PREDICATE already accepts.
				return IAscMove.INBOUND_PREDICATE.apply(inAscMove) && inAscMove.isTransferZoneMove();
			}
		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "TZOutbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// This is the outbound mirror of TZInbound: it requires both OUTBOUND_PREDICATE
				// and a transfer zone move.
				return IAscMove.OUTBOUND_PREDICATE.apply(inAscMove) && inAscMove.isTransferZoneMove();
			}
		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "GenericInbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// This catch-all accepts any inbound move, so every move that passes TZInbound
				// also passes it.
				return IAscMove.INBOUND_PREDICATE.apply(inAscMove);
			}
		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "GenericOutbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return IAscMove.OUTBOUND_PREDICATE.apply(inAscMove);
			}
		});
		definitions.add(new MoveCategoryPredicate() {

			@Override
			public String getName() {
				return "GenericIntrastack";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INTRASTACK;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// This is the only generic intrastack category; apart from Preposition, intrastack
				// moves fall here whenever INTRASTACK_PREDICATE accepts them.
				return IAscMove.INTRASTACK_PREDICATE.apply(inAscMove);
			}
		});
		return definitions;
	}

	@Override
	public Table<String, ControlHorizTransferTypeEnum, Number> getLatenessPenalties() {
		// All four penalty tables and the offset map are returned empty and newly created per
		// call, so no lateness, timing, promotion or rate penalties are configured and entries a
		// caller adds are not kept.
		return HashBasedTable.create();
	}

	@Override
	public Table<String, String, Number> getTimingPenalties() {
		return HashBasedTable.create();
	}

	@Override
	public Map<String, Number> getLatenessOffsets() {
		return new HashMap<String, Number>();
	}

	@Override
	public Table<String, String, Number> getPromotionPenalties() {
		return HashBasedTable.create();
	}

	@Override
	public Table<String, String, Number> getRatePenalties() {
		return HashBasedTable.create();
	}

	@Override
	public boolean shouldBypassMoveBlockedByReeferOrHazard() {
		// Returning true tells callers to bypass moves blocked by reefer or hazard conditions.
		return true;
	}

	@Override
	@NotNull
	public String getIlogClassPath() {
		// Although annotated @NotNull, this getter never returns; it always throws, as do the
		// temporary directory, library path and JMS getters below.
		throw new UnsupportedOperationException();
	}

    @Override
    public String getTemporaryFileDirectory() {
		throw new UnsupportedOperationException();
	}

    @Override
    public String getJavaLibraryPath() 
	{
		throw new UnsupportedOperationException();
	}

    @Override
    public boolean useJMS() 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isAgvLoadSwapAtAscAllowed() 
	{
		// AGV load swap permission is tied to isAhtSwapAtYcEnabled, so both settings always report
		// the same value from this provider.
		return isAhtSwapAtYcEnabled();
	}

	@Override
	public int getSearchEngineTimeLimitSeconds() {
		// The search engine gets a 15-second time limit; the worker count getter below throws
		// instead.
		return 15;
	}

	@Override
	public int getSearchEngineNumWorkers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPrepositionTimeFrameStart() 
	{
		// The preposition window starts 10 minutes after the ASC-initiated frame. With the
		// 1200-second frame, that gives 1200 + 600 = 1800 seconds. The long sum is cast to int,
		// which is safe at these magnitudes.
		return (int) (getAscInitiatedMoveTimeFrame() + TimeUnit.MINUTES.toSeconds(10));
	}

	@Override
	public int getPrepositionTimeFrameEnd() 
	{
		// The window spans 2 hours beyond its start, so 1800 + 7200 = 9000 seconds.
		return (int) (getPrepositionTimeFrameStart() + TimeUnit.HOURS.toSeconds(2));
	}

	@Override
	public int getGrandModelTimeFrameEnd()
	{
		// The grand model reaches as far ahead as the preposition window.
		return getPrepositionTimeFrameEnd();
	}

	@Override
	public int getMaximumOpportunisticMoveCount() {
		// At most 15 opportunistic moves are allowed.
		return 15;
	}

	@Override
	public int getAscInitiatedMoveTimeFrame() {
		// 20 minutes converts to 1200 seconds. The conversion returns a long, hence the int cast;
		// this value feeds the preposition start above.
		return (int) TimeUnit.SECONDS.convert(20, TimeUnit.MINUTES);
	}


	@Override
	public boolean isHousekeepingEnabled() {
		// Housekeeping, preposition and move revision are all enabled; their bay and decking
		// limits follow.
		return true;
	}

	@Override
	public boolean isPrepositionEnabled() {
		return true;
	}

	@Override
	public int getPrepositionEndBaysForDecking() {
		// 5 end bays are used for preposition decking.
		return 5;
	}

	@Override
	public int getPrepositionMinBaysForMove() {
		// A preposition move needs at least 25 bays; move revision below uses the same minimum of
		// 25.
		return 25;
	}

	@Override
	public int getHousekeepingStalenessTimeFrame() {
		// Housekeeping staleness is 2 hours, which is 7200 seconds.
		return (int) TimeUnit.HOURS.toSeconds(2);
	}

	@Override
	public int getRevisionMinBaysForMove() 
	{
		return 25;
	}

	@Override
	public int getPreferredDeckingRangeForMoveRevision() {
		// The preferred decking range for revision is 10, with a decking inset of 0.
		return 10;
	}
	@Override
	public int getMoveRevisionDeckingInset() {
		return 0;
	}
	
	@Override
	public boolean isMoveRevisionEnabled()
	{
		return true;
	}

    @Override
    public boolean disableAscInitiatedTwinMovesFromDifferentBlocks() {
        // Returning false leaves ASC-initiated twin moves from different blocks allowed.
        return false;
    }

    @Override
    public boolean isStrictSequencingForRoadMovesEnabled() {
	    // Strict sequencing is on for road moves.
	    return true;
    }

	@Override
	public boolean isSchedulingOverweightTwinsInSequenceEnabled()
	{
		// Overweight twins are not scheduled in sequence.
		return false;
	}

	@Override
	public double getLadenTravelTimeConstantInSecs() { return 30; }

	@Override
	public double getUnladenTravelTimeConstantInSecs() { return 30; }

	/**
	 * Lifting takes 44 seconds, twice the 22-second set time.
	 */
	@Override
	public double getLiftTimeConstantInSecs() { return 44; }

	@Override
	public double getSetTimeConstantInSecs() { return 22; }

	@Override
	public long getSearchRuntimeMillis()
	{
		// The search runtime is 1500 milliseconds, expressed in millis rather than the seconds
		// used by getSearchEngineTimeLimitSeconds.
		return 1500;
	}


}
