package com.talbero.control.data.yc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.data.BasicVesselDschToYardJobTestData;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.Date;
import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.Nullable;

/**
 * Vessel discharge to a transtainer (ASC) block test data, carried by a UTR.
 */
@SuppressWarnings("unused")

public class YcTranstainerVesselDischargeJobTestData extends BasicVesselDschToYardJobTestData {

	/**
	 * init yard
	 *
	 * @throws BizViolation if something goes wrong with lookups
	 */
	@Override
	public void initYardAndChes() throws BizViolation {
		// The base setup runs first, then the ASC block and its TZ are built on top of it.
		super.initYardAndChes();

		// The second argument is null. The TZ name goes in the third slot, which the builder fills
		// from the properties passed to setLsTzBlockProperties.
		AscBlockData ascBlockSet = new AscBlockData(
				getDestinationAscBlockName(), null,
				getDestinationTzName(), getPutCheName());
		AscBlockBuilder builder = new AscBlockBuilder().addBlock(ascBlockSet).
				setStowageBlockProperties(getAscBlockProperties()).
				setLsTzBlockProperties(getDefaultWsTzBlockProperties());
		Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
		_putCheGkey = detail.get(ascBlockSet).getAscCheGkey();

		// create layout
		prepareYardLayout(false);

		// The base setup must leave the carry CHE unset, because the UTR is created here.
		Assert.assertNull(_carryCheGkey);
		// The UTR is an ITV in TRUCK mode and WORKING status, so it can be dispatched for the
		// carry.
		Che che = ControlTestUtils.findOrCreateChe(getCarryCheName(), CheKindEnum.ITV, null, null);
		Assert.assertNotNull(che);
		che.setCheOperatingModeEnum(CheOperatingModeEnum.TRUCK);
		che.setCheStatusEnum(CheStatusEnum.WORKING);
		_carryCheGkey = che.getCheGkey();
	}


	public static YcTranstainerVesselDischargeJobTestData getTestData() {
		YcTranstainerVesselDischargeJobTestData testData = new YcTranstainerVesselDischargeJobTestData();
		testData.setUnitId("TEST0000001");
		testData.setPutCheName("ASC01");
		testData.setFetchCheName("QC102");
		testData.setCarryCheName("UTR01");
		testData.setCarryCheKind(CheKindEnum.ITV);
		testData.setOrigin("010282");
		testData.setOriginPositionEcsFormat("VESSEL.CLAD01.01.02.82");
		testData.setDestinationAscBlockName("01ASC");
		testData.setDestinationAscBlockTzName("01WS");
		testData.setDestination("010062.1");
		testData.setDestinationTzPosition("010041.1");
		testData.setCvId("CLAD01");
		testData.setQcRefId("QC102_TEST0000002_REF");
		testData.setQcTransId(QC_TRANS_ID);
		testData.setLocSlotQcMainTrolley("QC102");
		testData.setLocSlotQcTz("QC102T");
		testData.setAutoDbPosQcMainTrolley("QCSPREADER.QC102.M.C.C");

		testData.setLocSlotQcPlatform("QC102WC.1");
		testData.setAutoDbPosQcPlatform("QCPLATFORM.QC102.WS.C");

		testData.setLocSlotQcPortalTrolley("QC102");
		testData.setAutoDbPosQcPortalTrolley("QCSPREADER.QC102.P.C.C");

		testData.setAutoDbPosQcTp("QCLANE.QC102.1");
		testData.setPosOnItvEcsFormat("AHT.SH01.C.F");

		return testData;
	}

	/**
	 * WI dispatch
	 *
	 * @return workassignment
	 * @throws BizViolation bizzy
	 */
	@Override
	public WorkAssignment dispatchCarryWi() throws BizViolation {
		// Precondition: the carry WI exists and has not been dispatched yet. A second call fails
		// on the null check of the WA gkey.
		Assert.assertNotNull(getCarryWi());
		Assert.assertNull(getCarryWaGkey());

		// The UTR's job step is set before the WA exists, so dispatch sees it already heading to
		// the drop row.
		getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);

		WorkAssignment wa = WorkAssignment.create(getCarryChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.UNKNOWN);
		Assert.assertNotNull(wa);
		getCarryWi().updateWiItvWorkAssignment(wa);
		getControlDispatcher().updateWorkInstructionDispatchFields(getCarryWi(), wa.getWorkassignmentChe(), null);

		getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		getCarryWi().updateMvhsCarryCheId(getCarryCheName());
		getCarryWi().updateMvhsTimePut(new Date());
		getCarryWi().updateMvhsTimeCarryCheDispatch(new Date());

		// Keeping the gkey lets getCarryWaFromWi and completeUtrMove find this WA later.
		_carryWaGkey = wa.getWorkassignmentGkey();
		return wa;
	}

	/**
	 * complete WI
	 *
	 * @throws BizViolation bizzy
	 */
	public void completeUtrMove() throws BizViolation {
		IControlManager controlManager = getControlManager();
		WorkAssignment wa = getCarryWaFromWi();
		// Expects the WA still in ACCEPTED, the status dispatchCarryWi created it with.
		controlManager.advanceWorkAssignmentStatus(wa, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);
		controlManager.updateWiMoveHistoryTimeField(wa, MovesField.MVHS_TIME_PUT, new Date());
		// for ITV (NON-CHE) carry move, we need to activate the CHE history/stats objects:
		controlManager.updateHistoryChesForCarry(wa);
		// either Che will stay in ToRowToDrop mode or it will go idle.
		controlManager.advanceCheJobStepState(getCarryChe(), (CheJobStepStateEnum)null, CheJobStepStateEnum.IDLE);

	}

	/**
	 * Move UTR to WS/LS TZ, simulating UTR_ARRIVED_IN_EXCHANGE_LANE.
	 *
	 * @throws BizViolation
	 */
	public void arriveUtrInExchangeLane() throws BizViolation {
		// This is null unless the TP bin is at level 4. In that case only a debug line is logged,
		// and neither the CHE nor the unit moves.
		LocPosition tzLocPosition = getDestinationTzLocPosition();
		if (tzLocPosition != null) {
			// UTR moved to the destination TZ:
			getCarryChe().setCheLastKnownLocPos(tzLocPosition);
			getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
			getCarryChe().setCheLastJobstepTransition(new Date());
			// TODO: get this.ufv is too fragile for unit tests. e.g. when unit pos is modified after create, the link is lost
			getUfv().correctPosition(tzLocPosition, false);
        } else {
            LOGGER.debug("Unable to execute arriveUtrInExchangeLane() - unable to create LocPos for the TZ");
        }
	}

	/**
	 * Move UTR to stowage TP (simulating UTR_ARRIVED_AT_RTG_DROP_LOC) for location BEL.(before)
	 *
	 * @throws BizViolation
	 */
	public void arriveUtrAtTp() throws BizViolation {
		LocPosition tpLocPos = getDestinationTpLocPosition();
		// The move stage goes back to PLANNED, so the WI is no longer CARRY_UNDERWAY from the
		// dispatch.
		getCarryWi().updateWiMoveStage(WiMoveStageEnum.PLANNED);
		// Only the call is kept; its result is not used.
		getCarryWaFromWi();
        // we don't actually advance the WA on the backend, so don't bother updating it's status...
		getUfv().correctPosition(tpLocPos, false);
		getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTODROPCNTR);
	}

	/**
	 * Return a yard position in the block that holds the destination TP, if the TP bin is at slot level.
	 *
	 * @return LocPosition
	 * @throws BizViolation
	 */
	@Nullable
    public LocPosition getDestinationTzLocPosition() throws BizViolation {
		LocPosition tpLocPosition = getDestinationTpLocPosition();
        LocPosition tzLocPosition = null;
        // Only a TP bin at level 4 yields a TZ position. The block is taken as its level-2
        // ancestor, and any other bin gives null.
        if (tpLocPosition.getPosBin() != null && tpLocPosition.getPosBin().getBinLevel() == 4L) {
            AbstractBin blockBin = tpLocPosition.getPosBin().findAncestorBinAtLevel(2L);
            String blockName = blockBin.getAbnName();
            // An empty slot string gives a position at block level, with no row or slot.
            tzLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blockName, "",
                    getUfv().getBasicLength(), true);
        }
		return tzLocPosition;
	}

	/**
	 * Return a TP Location.
	 *
	 * @return LocPosition
	 * @throws BizViolation
	 */
	@Nullable
    public LocPosition getDestinationTpLocPosition() throws BizViolation {
		return LocPosition.createYardPosition(getUyv().getUyvYard(), getDestinationTzPosition(),
				null, getUfv().getBasicLength(), true);
	}

	/**
	 * This water side TZ takes vessel discharge, vessel load and yard moves, with the COLHIGH
	 * association.
	 */
	private static TzBlockProperties getDefaultWsTzBlockProperties() {
		return new TzBlockProperties(
				YardTestUtils.getDefaultTranstainerTZBlockFieldChanges(),
				YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(),
				2, 20, 1, 1,
				TZBlockAssociationEnum.COLHIGH, //this should be based on WS block name
				new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove},
				false);
	}

	private static AscBlockProperties getAscBlockProperties() {
		return new AscBlockProperties(
				YardTestUtils.getDefaultAscBlockFieldChanges(),
				YardTestUtils.getDefaultAscSectionFieldChanges(),
				2, 20, 2, 9); 
	}
}
