/*
 * Builds yard, vessel, rail and road-truck state from an RTG model for the test harness when every
 * crane lift maps to exactly one work instruction. It hooks into RtgModelWriter: checkModel
 * rejects transfer zones, splitting is turned off, and each work-instruction factory delegates to
 * the superclass and then stamps the new instruction's gkey onto its move. Stowage blocks get
 * exchange areas with four lanes, and delivery and receival moves get a truck transaction inserted
 * through a persistence template. Exchange areas must exist before truck transactions are created,
 * because both transaction methods assert that the block's area is found.
 */
package com.talbero.control.business.rtg.builder;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.RoadField;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

/**
 * Creates one work instruction per rtg lift.
 *
 * @see com.talbero.control.business.rtg.harness.SingleWiRtgMixin
 */
public class SingleWiRtgModelWriter extends RtgModelWriter implements SingleWiRtgMixin {

	private static final Logger LOGGER = Logger.getLogger(SingleWiRtgModelWriter.class);

	/**
	 * Held so harness() can satisfy the mixin; the superclass only receives the harness's yard
	 * user.
	 */
	private final TestHarness _harness;


	public SingleWiRtgModelWriter(RtgModelBuilder inModel, TestHarness inHarness) {
		super(inModel, inHarness.getUserForYard());
		_harness = inHarness;
	}


	@Override
	public TestHarness harness() {
		return _harness;
	}


	@Override
	protected void checkModel() {
		// A single-instruction lift has no transfer-zone handover, so a model with transfer zones
		// is rejected before anything is written.
		Assert.assertFalse("model should not contain transfer zones", _model.hasTransferZoneBlocks());
		// Start or end coordinates may be null, so nulls are dropped before each remaining
		// coordinate is tested for a transfer zone.
		Assert.assertFalse("moves cannot have transfer points", _model.getMoves().stream()
				.flatMap((m) -> Stream.of(m.getStartCoordinate(), m.getEndCoordinate()))
				.filter(Objects::nonNull)
				.anyMatch(IBlockRange::isTransferZone));
		// Only road trucks are checked here. This matches updateItvForOutbound and
		// updateItvForInbound, which throw for any stage other than AT_TP, TRANSIT or
		// NOT_DISPATCHED.
		Assert.assertFalse("road trucks cannot be in tz or at tp", _model.getTrucks().stream()
				.filter(ITruck::isRoadTruck)
				.anyMatch((t) -> t.isTruckArrivalStageInTz() || t.isTruckArrivalStageAtTp()));

		// The subclass-specific assertions run first, so a transfer-zone model fails with these
		// messages before the base checks run.
		super.checkModel();
	}


	@Override
	protected boolean isWorkInstructionSplitRequired(IRtgMove inMove) {
		// Returning false keeps each move to one work instruction, which the
		// create*WorkInstruction overrides below rely on when they record a single gkey.
		return false;
	}


	@Override
	protected WorkInstruction createInboundYardWorkInstruction(IRtgMove inMove) throws Exception {
		WorkInstruction singleWi = super.createInboundYardWorkInstruction(inMove);

		// The gkey is stored both as the move's lift field and under LIFT_WI_PKEY in its value
		// map, so readers of either form find the same instruction. The sibling overrides below
		// repeat this pattern.
		inMove.setLiftWiGkey(singleWi.getWiGkey());
		inMove.putValue(IRtgMove.LIFT_WI_PKEY, singleWi.getWiGkey());

		return singleWi;
	}


	@Override
	protected WorkInstruction createOutboundYardWorkInstruction(IRtgMove inMove) throws Exception {
		WorkInstruction singleWi = super.createOutboundYardWorkInstruction(inMove);

		inMove.setLiftWiGkey(singleWi.getWiGkey());
		inMove.putValue(IRtgMove.LIFT_WI_PKEY, singleWi.getWiGkey());

		return singleWi;
	}


	@Override
	protected WorkInstruction createWorkInstructionsForVesselDischarge(@NotNull IRtgMove inMove) {
		WorkInstruction singleWi = super.createWorkInstructionsForVesselDischarge(inMove);

		inMove.setLiftWiGkey(singleWi.getWiGkey());
		inMove.putValue(IRtgMove.LIFT_WI_PKEY, singleWi.getWiGkey());

		return singleWi;
	}


	@Override
	protected WorkInstruction createWorkInstructionsForVesselLoad(@NotNull IRtgMove inMove) throws Exception {
		WorkInstruction singleWi = super.createWorkInstructionsForVesselLoad(inMove);

		inMove.setLiftWiGkey(singleWi.getWiGkey());
		inMove.putValue(IRtgMove.LIFT_WI_PKEY, singleWi.getWiGkey());

		return singleWi;
	}


	@Override
	protected WorkInstruction createIntrastackWorkInstruction(IRtgMove inMove) throws Exception {
		WorkInstruction singleWi = super.createIntrastackWorkInstruction(inMove);

		inMove.setLiftWiGkey(singleWi.getWiGkey());
		inMove.putValue(IRtgMove.LIFT_WI_PKEY, singleWi.getWiGkey());

		return singleWi;
	}


	@Override
	protected WorkInstruction createWorkInstructionsForRailLoad(IRtgMove inMove) throws Exception {
		WorkInstruction singleWi = super.createWorkInstructionsForRailLoad(inMove);

		inMove.setLiftWiGkey(singleWi.getWiGkey());
		inMove.putValue(IRtgMove.LIFT_WI_PKEY, singleWi.getWiGkey());

		return singleWi;
	}


	@Override
	protected WorkInstruction createWorkInstructionsForRailDischarge(IRtgMove inMove) throws Exception {
		WorkInstruction singleWi = super.createWorkInstructionsForRailDischarge(inMove);

		inMove.setLiftWiGkey(singleWi.getWiGkey());
		inMove.putValue(IRtgMove.LIFT_WI_PKEY, singleWi.getWiGkey());

		return singleWi;
	}


	@Override
	protected void updateItvForOutbound(ITruck inTruck) {
		// The truck's stage chooses the step. AT_TP confirms the move stored on the truck under
		// TRUCK_AT_ROW_FOR_MOVE, TRANSIT accepts only the first of the truck's moves, and
		// NOT_DISPATCHED leaves the truck untouched.
		switch (inTruck.getTruckArrivalStage()) {
			case AT_TP:
				IRtgMove activeMove = (IRtgMove) inTruck.findResource(RtgModelBuilder.TRUCK_AT_ROW_FOR_MOVE);
				truckConfirmsAtRow(activeMove);
				break;
			case TRANSIT:
				truckAcceptsMove((IRtgMove) Iterables.getFirst(inTruck.getTruckMoves(), null));
				break;
			case NOT_DISPATCHED:
				break;
			default:
				// Any other stage, such as in a transfer zone, is not modelled by this writer and
				// fails fast.
				throw new UnsupportedOperationException("unsupported truckArrivalStage: " + inTruck);
		}
	}


	@Override
	protected void updateItvForInbound(ITruck inTruck) {
		switch (inTruck.getTruckArrivalStage()) {
			case AT_TP:
				IRtgMove activeMove = (IRtgMove) inTruck.findResource(RtgModelBuilder.TRUCK_AT_ROW_FOR_MOVE);
				truckConfirmsAtRow(activeMove);
				break;
			case TRANSIT:
				// Unlike the outbound case, every move on an inbound truck in transit has its
				// container received, not just the first.
				inTruck.getTruckMoves().forEach(this::truckReceivesContainer);
				break;
			case NOT_DISPATCHED:
				break;
			default:
				throw new UnsupportedOperationException("unsupported truckArrivalStage: " + inTruck);
		}
	}


	/**
	 * The position names the whole stack block containing the move's stowage coordinate, with an
	 * empty slot string and a 20-foot basic length.
	 */
	protected LocPosition getStowageBlockLocPosition(IRtgMove inMove) {
		ICoordinate coord = inMove.getStowageBlockCoordinate();
		StackBlock stackBlock = findStackBlockContaining(coord);
		return LocPosition.createYardPosition(ContextHelper.getThreadYard(), stackBlock, "",
				EquipBasicLengthEnum.BASIC20, null);
	}


	@Override
	protected void createExchangeAreas() {
		// An area is keyed by block name and skipped if it already exists, so repeated calls
		// create no duplicates.
		for (IBlock block : _model.getRtgLane().getStowageBlocks()) {
			if (ExchangeArea.findById(block.getBlockName()) != null) {
				continue;
			}
			ExchangeArea area = ExchangeArea.create(block.getBlockName());
			// range(1, 5) yields 1 to 4, so block "B1" gets lanes "B1-1" through "B1-4".
			Set<ExchangeLane> lanes = IntStream.range(1, 5)
					.mapToObj((i) -> ExchangeLane.create(block.getBlockName() + '-' + i, area))
					.collect(Collectors.toSet());
			area.setXchareaLanes(lanes);
		}
	}


	@Override
	protected void createDeliveryTruckTransaction(IRtgMove inMove) {
		// Each move may carry at most one truck transaction; the key stored at the end of this
		// method makes a second call fail here.
		Preconditions.checkState(!inMove.containsKey(TRUCK_TRANSACTION_GKEY), "move already has a TruckTransaction");

		ICoordinate stowageBlockCoordinate = inMove.getStowageBlockCoordinate();
		RtgTestUtils.getYardStackForCoordinate(stowageBlockCoordinate);
		Gate gate = (Gate) getEntity(Gate.class, GATE_GKEY);
		ExchangeArea exchangeArea = ExchangeArea.findById(stowageBlockCoordinate.getBlockName());
		Assert.assertNotNull("could not locate exchange area for " + inMove, exchangeArea);
		// The truck visit details gkey is read from a resource on the move's truck, so that truck
		// must already have been given a visit.
		TruckVisitDetails truckVisitDetails = (TruckVisitDetails) getEntity(TruckVisitDetails.class, (Serializable) inMove.getTruck().findResource(TRUCK_VISIT_DETAILS_GKEY));
		UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
		CarrierVisit vv = _genericVesselVisit;
		String stageId = "ingate";

		String containerId = inMove.getContainerId();
		FieldChanges fcs = new FieldChanges();
		fcs.setFieldChange(RoadField.TRAN_CTR_NBR_ASSIGNED, containerId);
		fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
		fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, getSlotOnCarriageForRoadMove(inMove));
		// The notes embed the container number and the exchange area id, separated by semicolons,
		// in the form QACTR#<id>;CREATEWI#;QAXAREA#<area>;.
		fcs.setFieldChange(RoadField.TRAN_NOTES, "QACTR#" + containerId + ";CREATEWI#;QAXAREA#" + exchangeArea.getXchareaId() + ";");
		fcs.setFieldChange(RoadField.TRAN_SUB_TYPE, "DI");
		fcs.setFieldChange(RoadField.TRAN_TRUCK_VISIT, truckVisitDetails.getPrimaryKey());
		fcs.setFieldChange(RoadField.TRAN_CREATED, new Date());
		fcs.setFieldChange(RoadField.TRAN_CREATOR, ContextHelper.getThreadUserContext().getUserId());

		// Pending session changes are flushed before the insert runs under its own persistence
		// template.
		getHibernateApi().flush();
		// throwIfError makes a failed insert raise an exception instead of yielding a result. The
		// callable's result is the new transaction's gkey.
		Long transactionGkey = (Long) new PersistenceTemplate(_userContext).throwIfError().invokeCallable(() -> insertTruckTransaction(fcs)).getResult();
		inMove.putValue(TRUCK_TRANSACTION_GKEY, transactionGkey);
		// The transaction is loaded back by gkey only to log it.
		TruckTransaction transaction = (TruckTransaction) getEntity(TruckTransaction.class, transactionGkey);
		LOGGER.debug("created " + transaction);
	}


	@Override
	protected void createReceivalTruckTransaction(IRtgMove inMove) {
		Preconditions.checkState(!inMove.containsKey(TRUCK_TRANSACTION_GKEY), "move already has a TruckTransaction");

		ICoordinate stowageBlockCoordinate = inMove.getStowageBlockCoordinate();
		// The length stored on the move selects the yard slot. The same coordinate can map to a
		// different slot for a 20-foot and a 40-foot container.
		EquipBasicLengthEnum length = (EquipBasicLengthEnum) inMove.findResource(EQUIP_BASIC_LENGTH);
		LocPosition stowPosition = RtgTestUtils.getYardPositionForCoordinate(stowageBlockCoordinate, length);
		Gate gate = (Gate) getEntity(Gate.class, GATE_GKEY);
		ExchangeArea exchangeArea = ExchangeArea.findById(stowageBlockCoordinate.getBlockName());
		Assert.assertNotNull("could not locate exchange area for " + inMove, exchangeArea);
		TruckVisitDetails truckVisitDetails = (TruckVisitDetails) getEntity(TruckVisitDetails.class, (Serializable) inMove.getTruck().findResource(TRUCK_VISIT_DETAILS_GKEY));
		// The truck company is passed by its business-unit gkey rendered as a string.
		String truckCompanyBzuKey = truckVisitDetails.getTvdtlsTrkCompany().getBzuGkey().toString();
		UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
		ufv.getUyvForYard(ContextHelper.getThreadYard());
		CarrierVisit vv = _genericVesselVisit;
		String stageId = "ingate";

		FieldChanges fcs = new FieldChanges();

		fcs.setFieldChange(RoadField.TRAN_CTR_NBR, inMove.getContainerId());
		fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
		// Receival notes carry the chosen yard slot, whereas delivery notes carry the container
		// number.
		fcs.setFieldChange(RoadField.TRAN_NOTES, "QAPOS#" + stowPosition.getPosSlot() + ";CREATEWI#;QAXAREA#" + exchangeArea.getXchareaId() + ";");
		fcs.setFieldChange(RoadField.TRAN_CTR_TYPE_ID, inMove.findResource(EQUIP_TYPE_ID));
		fcs.setFieldChange(RoadField.TRAN_EXCHANGE_AREA_ID, exchangeArea.getXchareaId());
		fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, getSlotOnCarriageForRoadMove(inMove));
		fcs.setFieldChange(RoadField.TRAN_SUB_TYPE, "RE");
		fcs.setFieldChange(RoadField.TRAN_TRKC_ID, truckCompanyBzuKey);
		// Receivals are tied to the shared generic vessel visit as their carrier visit.
		fcs.setFieldChange(RoadField.TRAN_CARRIER_VISIT, vv.getCvGkey());
		fcs.setFieldChange(RoadField.TRAN_TRUCK_VISIT, truckVisitDetails.getPrimaryKey());
		fcs.setFieldChange(RoadField.TRAN_CREATED, new Date());
		fcs.setFieldChange(RoadField.TRAN_CREATOR, ContextHelper.getThreadUserContext().getUserId());

		// Same flush-then-insert order as the delivery transaction, for the same reason.
		getHibernateApi().flush();
		Long transactionGkey = (Long) new PersistenceTemplate(_userContext).throwIfError().invokeCallable(() -> insertTruckTransaction(fcs)).getResult();
		inMove.putValue(TRUCK_TRANSACTION_GKEY, transactionGkey);
		TruckTransaction transaction = (TruckTransaction) getEntity(TruckTransaction.class, transactionGkey);
		LOGGER.debug("created " + transaction);
	}


	@Override
	protected boolean isUsingAutoRtgs() {
		// Cranes are modelled as manually driven RTGs.
		return false;
	}


	/**
	 * No moves are dispatched to the crane in this mode.
	 */
	@Override
	protected void dispatchMovesToCrane() throws BizViolation {
		// nop
	}
}
