/*
 * Builds and drives test data for a twin discharge, in which two containers on one carrier visit
 * are handled by a single QC, carried together on one AGV and put into an ASC transfer zone.
 * populateWitDefaultValues fills the inherited settings from the constants below. resetImpl then
 * creates the QC, AGV and ASC equipment, followed by the two units with planned, twinned work
 * instructions. The move helpers feed paired crane and vehicle events to QcTasks and AgvTasks,
 * unit 1 before unit 2, and the CAS helpers call the web service test utilities. The fetch work
 * assignments come from the dispatcher, or from WorkAssignment.create when the fake flag is set,
 * and are passed around as two-element arrays.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

import org.jetbrains.annotations.Nullable;

public class BasicVesselTwinDschJobTestData extends BaseTwinCntrMoveTestData  {

	/*
	 * Fields
	 */

	private boolean _useFakeQcWaCreation;

	/**
	* Unit 1 and unit 2 data
	*/

	public static String UNIT_1_EQUIP_TYPE = "2200";
	/**
	 * Public, static and not final, so reassigning it changes the equipment type that initUnits
	 * uses for unit 2 in every instance created afterwards.
	 */
	public static String UNIT_2_EQUIP_TYPE = "2200";
   	/**
   	 * Default unit ids applied by populateWitDefaultValues; getDefaultDataWithOverrides replaces
   	 * them after the defaults are set.
   	 */
   	public static final String UNIT_1_ID = "TEST0000021";
   	public static final String UNIT_2_ID = "TEST0000022";

   	/**
   	 * Vessel slot positions given to createUnitOnVessel and, in moveFromVesselToMainTrolley, to
   	 * LocPosition.resolvePosition.
   	 */
   	public static final String ORIGIN_1 = "050282";
	public static final String ORIGIN_2 = "070282";

	/**
	 * Planned yard destinations passed to planUnitDsch for the two work instructions.
	 */
	public static final String DESTINATION_1 = "020137.1";
	public static final String DESTINATION_2 = "020153.1";

	/**
	 * One name serves as both fetch CHEs and one as both put CHEs; initYardAndChes requires the
	 * fetch names to match and shares the put gkey when the put names match.
	 */
	public static final String FETCH_CHE_NAME = "QC102";
	public static final String PUT_CHE_NAME = "ASC02";
	public static final String CARRY_CHE_NAME = "AGV01";      // using same AGV for both carry CHE's
	// ASC block info
	public static final String ASC_STOWAGE_BLOCK_NAME = "02ASC";
	public static final String ASC_WSTZ_BLOCK_NAME = "02WS";
	// WSTZ slot info.
	public static final String ASC_WSTZ_SLOT_1 = "020411.1";
	public static final String ASC_WSTZ_SLOT_2 = "020431.1";


	/**
	 * Both units are created on this one carrier visit, and both origin positions are resolved
	 * against it.
	 */
	public static final String ORIGIN_CV_ID = "CLAD01";
	/**
	 * The platform slots differ per unit, while the main and portal trolley slots hold the same
	 * value for both units.
	 */
	public static final String LOC_SLOT_1_QC_PLATFORM = "QC102WL.1";
	public static final String LOC_SLOT_2_QC_PLATFORM = "QC102WH.1";
	public static final String LOC_SLOT_QC_MAIN_TROLLEY = "QC102";
	public static final String LOC_SLOT_QC_PORTAL_TROLLEY = "QC102";

    /**
     * One slot per unit on the same AGV, so both containers travel on a single carry CHE.
     */
    public static final String LOC_SLOT_1_AGV = "AGV01.F.F" ;
    public static final String LOC_SLOT_2_AGV = "AGV01.R.F" ;
	public static final String LOC_SLOT_QC_TZ = "QC102T";

	/**
	 * AUTODB_POS strings are turned into ECI positions through getEciPositionFor before they are
	 * passed to the task handlers.
	 */
	public static final String AUTODB_POS_1_DESTINATION = "YARD.02ASC.7.013.1";
	public static final String AUTODB_POS_1_ORIGIN = "VESSEL.CLAD01";
	/**
	 * This one slot is used for both destination WSTZ slots, so completeAscUnloadContainerFromAgv
	 * reports both units at the same ECI position.
	 */
	public static final String AUTODB_POS_WSTZ_SLOT = "WSTP.02WS.1";
	public static final String AUTODB_ASC_POS_WSTZ_SLOT = "WSTP.02WS.1.041.1";
	public static final String AUTODB_POS_2_DESTINATION = "YARD.02ASC.3.015.1";
	public static final String AUTODB_POS_2_ORIGIN = "VESSEL.CLAD01";
	/**
	 * Arrival position of the AGV at the crane, and the target position when containers are set
	 * into the QC lane.
	 */
	public static final String AUTODB_POS_QC_TP = "QCTP.QC102";
	public static final String AUTODB_POS_1_QC_PLATFORM = "QCPLATFORM.QC102.WS.L";
	public static final String AUTODB_POS_2_QC_PLATFORM = "QCPLATFORM.QC102.WS.H";
	/**
	 * Per-unit spreader positions on the main and portal trolleys; they differ only in the final
	 * segment.
	 */
	public static final String AUTODB_POS_1_QC_MAIN_TROLLEY = "QCSPREADER.QC102.M.C.L";
    public static final String AUTODB_POS_2_QC_MAIN_TROLLEY = "QCSPREADER.QC102.M.C.H";
    public static final String AUTODB_POS_1_QC_PORTAL_TROLLEY = "QCSPREADER.QC102.P.C.L";
    public static final String AUTODB_POS_2_QC_PORTAL_TROLLEY = "QCSPREADER.QC102.P.C.H";
	public static final String AUTODB_POS_1_AGV = "AGV.AGV01.F.F" ;
	public static final String AUTODB_POS_2_AGV = "AGV.AGV01.R.F" ;

	public static final String ECI_POS_1_AGV = "AHT.AGV01.F.F" ;
	public static final String ECI_POS_2_AGV = "AHT.AGV01.R.F" ;

	/**
	 * Crane reference ids, purged together with the units in initUnits and passed with every
	 * QcTasks and CAS call for the matching unit.
	 */
	public static final String QC_REF_1_ID = "QC102_TEST0000021_REF" ;
	public static final String QC_REF_2_ID = "QC102_TEST0000022_REF" ;

	/**
	 * populateWitDefaultValues assigns this value to both origin transaction ids, so both calls of
	 * each pair send the string "400".
	 */
	public static final Long QC_TRANS_ID = 400L;
	public static final Long QC_TRANS_2_ID = 500L;

	/**
	 * Applied through setAutoDbPosQcStack1 and setAutoDbPosQcStack2.
	 */
	public static final String AUTODB_POS_1_QC_STACK = "QCSTACK.QC102.L";
	public static final String AUTODB_POS_2_QC_STACK = "QCSTACK.QC102.H";
   	public static final String CENTER ="C";

   	/**
   	 * Created once per instance; every crane and vehicle event in this class goes through these
   	 * two handlers.
   	 */
   	private final QcTasks _qcTasks;
	private final AgvTasks _agvTasks;


	public BasicVesselTwinDschJobTestData() {
		_qcTasks = new QcTasks();
		_agvTasks  = new AgvTasks();

	}

	/**
	 * Equipment must exist before units, because initUnits looks up the point of work by the fetch
	 * CHE id and sets the carry CHE as the intended CHE.
	 */
	@Override
	protected void resetImpl() throws BizViolation {
		initYardAndChes();
		initUnits();
	}


	@Override
	public void initYardAndChes() throws BizViolation {
		// The parent runs first, so the gkeys checked below are the values left after its reset.
		super.initYardAndChes();

		// Check test data is reset.
		Assert.assertNull(_fetchChe1Gkey);
		// These gkeys must still be null, so calling this method a second time without a reset
		// fails here rather than creating duplicate equipment.
		Assert.assertNull(_fetchChe2Gkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putChe1Gkey);
		Assert.assertNull(_putChe1Gkey);

		// Leftover CHEs from an earlier run are purged before they are recreated; put CHE 2 is
		// purged separately below, and only when its name differs.
		ControlTestUtils.purgeChes(getFetchChe1Name(), getCarryCheName(), getPutChe1Name());

		// The QC is placed at the origin-1 QC TP slot, which is "QC102T" by default.
		Che qcChe = ControlTestUtils.initQcChe(getFetchChe1Name(), getOrigin1QcTp());
		_fetchChe1Gkey = qcChe.getCheGkey();

		// In twin move, the fetch Che (QC) for first and second fetch che is the same
		if(!getFetchChe2Name().equals(getFetchChe1Name())) {
			// A twin discharge here needs one crane, so differing fetch names abort setup with a
			// programming failure instead of creating a second QC.
			throw BizFailure.createProgrammingFailure("The fetch che, that is QC, for twin discharge " +
					"is different. First fetch che name [" + getFetchChe1Name() +
					"] Second fetch che name [" + getFetchChe2Name()+ "]");
		} else {
			_fetchChe2Gkey = _fetchChe1Gkey;
		}

		// NB:  we are using the same AGV for both carry jobs
		_carryCheGkey = ControlTestUtils.initAhtChe(getCarryCheName(), CheKindEnum.AGV).getCheGkey();
		
		// Creates the ASC block, its transfer-zone block and the put CHE together, then sets the
		// door direction for that block pair; with the defaults both put names are "ASC02", so the
		// else branch reuses this gkey.
		_putChe1Gkey = ControlTestUtils.initAscBlockAndChe(getDest1AscBlockName(), getDest1AscBlockTzName(), null, getPutChe1Name()).getCheGkey();
		setDoorDirectionForAscBlockAndTz(getDest1AscBlockName(), getDest1AscBlockTzName());
		if(!getPutChe2Name().equals(getPutChe1Name())) {
			ControlTestUtils.purgeChe(getPutChe2Name());
			_putChe2Gkey = ControlTestUtils.initAscBlockAndChe(getDest2AscBlockName(), getDest2AscBlockTzName(), null, getPutChe2Name()).getCheGkey();
			setDoorDirectionForAscBlockAndTz(getDest2AscBlockName(), getDest2AscBlockTzName());
		} else {
			_putChe2Gkey = _putChe1Gkey;
		}

		// Runs after all CHEs and blocks have been created.
		ControlTestUtils.layoutYardWithBollards(false);

	}

	@Override
	public void resetCheStates() throws BizViolation {
		// Re-initializes the carry and put CHEs but leaves the QC alone; with the default names
		// initAscChe runs twice on the same ASC.
		ControlTestUtils.initAhtChe(getCarryCheName(), getCarryCheKind());
		ControlTestUtils.initAscChe(getPutChe1Name());
		ControlTestUtils.initAscChe(getPutChe2Name());
	}

	@Override
	public void initUnits() throws BizViolation {
		// clear the units and their references first
		ControlTestUtils.purgeUnitAndRef(getUnit1Id(), getOrigin1QcRefId());
		ControlTestUtils.purgeUnitAndRef(getUnit2Id(), getOrigin2QcRefId());

		// Each unit is created on the vessel at its origin slot, and its container length is taken
		// from the nominal length of the unit facility visit.
		UnitYardVisit uyv1 = ControlTestUtils.createUnitOnVessel(getUnit1Id(), UNIT_1_EQUIP_TYPE, getOrigin1CvId(), getOrigin1());
		_uyv1Gkey = uyv1.getUyvGkey();
		UnitFacilityVisit ufv1 = uyv1.getUyvUfv();

		setContainer1Length(getUnitNominalLength(ufv1));
		
		_ufv1Gkey = ufv1.getUfvGkey();

		UnitYardVisit uyv2 = ControlTestUtils.createUnitOnVessel(getUnit2Id(), UNIT_2_EQUIP_TYPE, getOrigin2CvId(), getOrigin2());
		_uyv2Gkey = uyv2.getUyvGkey();
		UnitFacilityVisit ufv2 = uyv2.getUyvUfv();

		setContainer2Length(getUnitNominalLength(ufv2));
		
		_ufv2Gkey = ufv2.getUfvGkey();

		// To make it simpler, twin the containers now in the work plan:
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(getFetchChe1().getCheId(), ContextHelper.getThreadYard());

		// now plan the first unit discharge.

		WorkInstruction wi1 = ControlTestUtils.planUnitDsch(uyv1, getDestination1(), pow, true);
		_carryWi1Gkey = wi1.getWiGkey();

		// plan the 2nd unit discharge ... do it again,
		// plan and then twin

		WorkInstruction wi2 = ControlTestUtils.planUnitDsch(uyv2, getDestination2(), pow, true);
		_carryWi2Gkey = wi2.getWiGkey();

		// Twinning happens only after both plans exist, because it links the two work instructions
		// that were just created.
		ControlTestUtils.twinUpPlans(wi1, wi2);

		_carryWaGkey = null;  // do not generate any WAs yet

		// Make sure the two WIs are associated with the same AGV
		getCarryWi1().setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
		// Setting the same intended CHE on both work instructions lets the single AGV carry the
		// twin pair.
		getCarryWi2().setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());


		// Both moves are marked definite before any work assignment is generated.
		getCarryWi1().updateIsDefiniteMove(true);
		getCarryWi2().updateIsDefiniteMove(true);

		ControlTestUtils.findOrCreateTransferQueue();

	}
	
	/**
	 * Does nothing while no carry work assignment exists; otherwise it reports travel, leaving the
	 * origin, and arrival at the QC TP position, in that order.
	 */
	public void processAgvTravelToQcToLoad() throws BizViolation {
		if (getCarryWaFromWi() != null) {

			//  Mimic map data messages for positions:
			_agvTasks.processAhtTravelToQcToLoad(getCarryWaFromWi(), new Date());
			_agvTasks.processAhtExitedOrigin(getCarryWaFromWi(), new Date());

			EciPosition arrivalEciPos =  getEciPositionFor(AUTODB_POS_QC_TP);

			_agvTasks.processAhtAtQcToLoad(getCarryWaFromWi(), arrivalEciPos, new Date());

			
			// Flushes the pending session changes so that later queries in the same test see the
			// AGV state updates.
			HibernateApi.getInstance().flush();
		}
	}
	
	/**
	 * Reports the AGV as loaded with a TWIN lift; like the travel step, it does nothing without a
	 * carry work assignment.
	 */
	public void processAgvLoadedAtQc() throws BizViolation {
		if (getCarryWaFromWi() != null) {

			_agvTasks.processAhtLoadedAtQc(getCarryWaFromWi(), new Date(), EciCraneLiftMode.TWIN);	
		}
	}
		

	/**
	 * Sends the AGV to the QC before creating the crane work assignment for fetch CHE 1.
	 */
	@Override
	public WorkAssignment initiateQcMove() throws BizViolation {
		LOGGER.info("initiateQcMove(" + getFetchChe1().getCheShortName() + ", <unknown unit> )");

		processAgvTravelToQcToLoad();

		// Test calls this in order to create WAs.
		return WorkAssignment.create(getFetchChe1());
	}

	/**
	 * Create one fetch che WA
	 *
	 * @throws BizViolation in case any validation fails due to bad or missing data
	 */
	public WorkAssignment dispatchOneQcMove() throws BizViolation {
		// In fake mode an ACCEPTED QC_MOVE assignment is created directly, which bypasses the
		// dispatcher and skips any origin lookup.
		WorkAssignment fetchWa = null;
		if(_useFakeQcWaCreation) {
			fetchWa = WorkAssignment.create(getFetchChe1(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
		} else {

			// If the origin-1 ECI position cannot be resolved, a null location is passed to the
			// dispatcher instead of failing here.
			EciPosition origEciPos1 = ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(), getAutoDbPos1Origin());

			fetchWa = getControlDispatcher().dispatchQcAssignment(getFetchChe1(),
					getOrigin1QcRefId(),
					String.valueOf(getOrigin1QcTransId()),
					null,
					null,
					(origEciPos1 != null) ? origEciPos1.getLocPosition() : null,
					ArgoUtils.timeNow());
		}
		return fetchWa;
	}

	/**
	 * Create two fetch che WAs
	 *
	 * @throws BizViolation in case any validation fails due to bad or missing data
	 */
	public WorkAssignment[] dispatchQcMove() throws BizViolation {
		// Index 0 belongs to unit 1 and index 1 to unit 2; every move helper reads the array in
		// that order and needs both entries.
		WorkAssignment[] fetchWa = new WorkAssignment[2];
		if(_useFakeQcWaCreation) {
			fetchWa[0] = WorkAssignment.create(getFetchChe1(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
			fetchWa[1] = WorkAssignment.create(getFetchChe2(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
		} else {
			EciPosition origEciPos1 = ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(), getAutoDbPos1Origin());
			// Each real dispatch passes the unit's QC ref id, its transaction id as a string and
			// its resolved origin location, with the current time.
			fetchWa[0] = getControlDispatcher().dispatchQcAssignment(getFetchChe1(),
					getOrigin1QcRefId(),
					String.valueOf(getOrigin1QcTransId()),
					null,
					null,
					(origEciPos1 != null) ? origEciPos1.getLocPosition() : null,
					ArgoUtils.timeNow());


			EciPosition origEciPos2 = ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(), getAutoDbPos2Origin());

			fetchWa[1] = getControlDispatcher().dispatchQcAssignment(getFetchChe2(),
					getOrigin2QcRefId(),
					String.valueOf(getOrigin2QcTransId()),
					null,
					null,
					(origEciPos2 != null) ? origEciPos2.getLocPosition() : null,
					ArgoUtils.timeNow());

		}
		return fetchWa;
	}

	// below is for twin with identification

	public void moveContainerFromVesselToAgvViaPlatform(WorkAssignment[] inWorkAssignment) throws BizViolation {
		// move from vessel position to Qc platform
		moveFromVesselToMainTrolley(inWorkAssignment);
		// Order matters: the containers must be identified before the platform-to-portal step,
		// because that step and the AGV step send known-container events.
		moveFromMainTrolleyToQcPlatform(inWorkAssignment);

		// move from Qc platform to Qc portal trolley on identification
		identifyContainer(inWorkAssignment);
		moveFromQcPlatformToQcPortalTrolley(inWorkAssignment);

		// move to AGV
		moveFromQcPortalTrolleyToAgv(inWorkAssignment);
	}

	@Override
	public void completeQcMoveCtrFromVesselToQcLane(WorkAssignment[] inFetchWa, boolean inIdentifyCtr) throws BizViolation {
		// With identification the lane step sends known-container events; without it the
		// containers stay unknown and the unknown-handled variant is used.
		moveFromVesselToMainTrolley(inFetchWa);

		if(inIdentifyCtr) {
			identifyContainer(inFetchWa);
			moveFromMainTrolleyToQcLane(inFetchWa);
		}else{
			moveUnknownFromMainTrolleyToQcLane(inFetchWa);
		}
	}

	@Override
	public void completeQcMoveTwinCtrsFromVesselToItv(WorkAssignment[] inFetchWas, boolean inIdentifyCtrs) throws BizViolation {
		// Twin AGV path: lift from the vessel, optionally identify, place both containers on their
		// AGV slots, then report both off the QC.
		moveFromVesselToMainTrolley(inFetchWas);
		if(inIdentifyCtrs) {
			identifyContainer(inFetchWas);
		}
		moveFromQcMainTrolleyToAgv(inFetchWas);
		completeQcMove(inFetchWas);
	}


	public void moveFromMainTrolleyToQcLane(WorkAssignment[] inFetchWa) throws BizViolation{
		// Each container is reported handled from its main trolley position to the QC TP position
		// with a TWIN lift, and then reported off the QC.
		_qcTasks.processQcKnownCntrHandled(inFetchWa[0], getOrigin1QcRefId(), String.valueOf(getOrigin1QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin1QcMainTrolley()), getEciPositionFor(getAutoDbPosOrigin1QcTp()), EciCraneLiftMode.TWIN, null, new Date());

		// second container
		_qcTasks.processQcKnownCntrHandled(inFetchWa[1], getOrigin2QcRefId(), String.valueOf(getOrigin2QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin2QcMainTrolley()), getEciPositionFor(getAutoDbPosOrigin2QcTp()), EciCraneLiftMode.TWIN, null, new Date());

		// Both off-QC events share one timestamp, so the pair is reported as leaving the crane at
		// the same moment.
		Date commandsUpdateTime = Calendar.getInstance().getTime();

		_qcTasks.processQcKnownCntrOffQc(inFetchWa[0], getOrigin1QcRefId(), String.valueOf(getOrigin1QcTransId()), commandsUpdateTime);
		_qcTasks.processQcKnownCntrOffQc(inFetchWa[1], getOrigin2QcRefId(), String.valueOf(getOrigin2QcTransId()), commandsUpdateTime);

	}

	public void moveUnknownFromMainTrolleyToQcLane(WorkAssignment[] inFetchWa) throws BizViolation{
		// Unknown-container variant of the lane move; unlike the known variant, it sends no off-QC
		// events.
		_qcTasks.processQcUnknownCntrHandled(inFetchWa[0], getOrigin1QcRefId(), String.valueOf(getOrigin1QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin1QcMainTrolley()), getEciPositionFor(getAutoDbPosOrigin1QcTp()), EciCraneLiftMode.TWIN, new Date());

		_qcTasks.processQcUnknownCntrHandled(inFetchWa[1], getOrigin2QcRefId(), String.valueOf(getOrigin2QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin2QcMainTrolley()), getEciPositionFor(getAutoDbPosOrigin2QcTp()),
				EciCraneLiftMode.TWIN, new Date());
		Calendar.getInstance().getTime();
	}

	/**
	 * Both vessel cell positions are resolved as BASIC20 before any crane event, so the positions
	 * exist when the events refer to them.
	 */
	public void moveFromVesselToMainTrolley(WorkAssignment[] inFetchWa) throws BizViolation{
		// Make sure we have cell positions so that fetchWa can run.
		LocPosition.resolvePosition(
				ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL, getOrigin1CvId(), getOrigin1(), null, EquipBasicLengthEnum.BASIC20);
		LocPosition.resolvePosition(
				ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL, getOrigin2CvId(), getOrigin2(), null, EquipBasicLengthEnum.BASIC20);

		// Still unidentified, each container is reported moving from its vessel origin to its main
		// trolley spreader position.
		_qcTasks.processQcUnknownCntrHandled(inFetchWa[0], getOrigin1QcRefId(), String.valueOf(getOrigin1QcTransId()),
				getEciPositionFor(getAutoDbPos1Origin()), getEciPositionFor(getAutoDbPosOrigin1QcMainTrolley()), EciCraneLiftMode.TWIN, new Date());

		// Second container
		_qcTasks.processQcUnknownCntrHandled(inFetchWa[1], getOrigin2QcRefId(), String.valueOf(getOrigin2QcTransId()),
				getEciPositionFor(getAutoDbPos2Origin()), getEciPositionFor(getAutoDbPosOrigin2QcMainTrolley()), EciCraneLiftMode.TWIN, new Date());
	}

	/**
	 * Moves from the main trolley to the platform are reported as unknown-container events, since
	 * identification comes after this step.
	 */
	public void moveFromMainTrolleyToQcPlatform(WorkAssignment[] inFetchWa) throws BizViolation{
		_qcTasks.processQcUnknownCntrHandled(inFetchWa[0], getOrigin1QcRefId(), String.valueOf(getOrigin1QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin1QcMainTrolley()), getEciPositionFor(getAutoDbPosOrigin1QcPlatform()), EciCraneLiftMode.TWIN, new Date());

		_qcTasks.processQcUnknownCntrHandled(inFetchWa[1], getOrigin2QcRefId(), String.valueOf(getOrigin2QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin2QcMainTrolley()), getEciPositionFor(getAutoDbPosOrigin2QcPlatform()), EciCraneLiftMode.TWIN, new Date());
	}

	/**
	 * Known-container events, valid only after identifyContainer has run on the same assignments.
	 */
	public void moveFromQcPlatformToQcPortalTrolley(WorkAssignment[] inFetchWa) throws BizViolation{

		_qcTasks.processQcKnownCntrHandled(inFetchWa[0], getOrigin1QcRefId(), String.valueOf(getOrigin1QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin1QcPlatform()), getEciPositionFor(getAutoDbPosOrigin1QcPortalTrolley()), EciCraneLiftMode.TWIN, null, new Date());

		_qcTasks.processQcKnownCntrHandled(inFetchWa[1], getOrigin2QcRefId(), String.valueOf(getOrigin2QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin2QcPlatform()), getEciPositionFor(getAutoDbPosOrigin2QcPortalTrolley()), EciCraneLiftMode.TWIN, null, new Date());
	}

	/**
	 * Each unit goes from its main trolley position to its own AGV slot, unit 1 to the front slot
	 * and unit 2 to the rear slot by the defaults.
	 */
	public void moveFromQcMainTrolleyToAgv(WorkAssignment[] inFetchWa) throws BizViolation{
		_qcTasks.processQcKnownCntrHandled(inFetchWa[0], getOrigin1QcRefId(), String.valueOf(getOrigin1QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin1QcMainTrolley()), getEciPositionFor(getAutoDbPos1Agv()), EciCraneLiftMode.TWIN, null, new Date());
		
		_qcTasks.processQcKnownCntrHandled(inFetchWa[1], getOrigin2QcRefId(), String.valueOf(getOrigin2QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin2QcMainTrolley()), getEciPositionFor(getAutoDbPos2Agv()), EciCraneLiftMode.TWIN, null, new Date());
	}

	/**
	 * After both containers are set on the AGV, they are reported off the QC with one shared
	 * timestamp, as in the lane move.
	 */
	public void moveFromQcPortalTrolleyToAgv(WorkAssignment[] inFetchWa) throws BizViolation{
		_qcTasks.processQcKnownCntrHandled(inFetchWa[0], getOrigin1QcRefId(), String.valueOf(getOrigin1QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin1QcPortalTrolley()), getEciPositionFor(getAutoDbPos1Agv()), EciCraneLiftMode.TWIN, null, new Date());

		_qcTasks.processQcKnownCntrHandled(inFetchWa[1], getOrigin2QcRefId(), String.valueOf(getOrigin2QcTransId()),
				getEciPositionFor(getAutoDbPosOrigin2QcPortalTrolley()), getEciPositionFor(getAutoDbPos2Agv()), EciCraneLiftMode.TWIN, null, new Date());

		Date commandsUpdateTime = Calendar.getInstance().getTime();

		_qcTasks.processQcKnownCntrOffQc(inFetchWa[0], getOrigin1QcRefId(), String.valueOf(getOrigin1QcTransId()), commandsUpdateTime);
		_qcTasks.processQcKnownCntrOffQc(inFetchWa[1], getOrigin2QcRefId(), String.valueOf(getOrigin2QcTransId()), commandsUpdateTime);
	}

	/**
	 * Binds each unknown crane reference to its unit id with a TWIN lift mode, so later events for
	 * these references can use the known-container handlers.
	 */
	public void identifyContainer(WorkAssignment[] inFetchWa) throws BizViolation {

		_qcTasks.processQcUnknownCntrIdentified(inFetchWa[0], getOrigin1QcRefId(), String.valueOf(getOrigin1QcTransId()),
				getUnit1Id(),  20,null, EciCraneLiftMode.TWIN);
		_qcTasks.processQcUnknownCntrIdentified(inFetchWa[1], getOrigin2QcRefId(), String.valueOf(getOrigin2QcTransId()),
				getUnit2Id(),  20,null, EciCraneLiftMode.TWIN);

	}

	/**
	 * Reports both containers off the QC, each event with its own timestamp.
	 */
	public void completeQcMove(WorkAssignment[] inFetchWa) throws BizViolation {
		_qcTasks.processQcKnownCntrOffQc(inFetchWa[0], getOrigin1QcRefId(), String.valueOf(getOrigin1QcTransId()), new Date());
		_qcTasks.processQcKnownCntrOffQc(inFetchWa[1], getOrigin2QcRefId(), String.valueOf(getOrigin2QcTransId()), new Date());
	}

	/**
	 * Reports both crane references as lifted by the CHE id given by the caller.
	 */
	public void unknownCntrLiftedByChe(WorkAssignment[] inFetchWa, String inCheId) throws BizViolation {
		_qcTasks.processUnknownCntrLiftedByYardChe(inFetchWa[0], getOrigin1QcRefId(), inCheId, new Date());
		_qcTasks.processUnknownCntrLiftedByYardChe(inFetchWa[1], getOrigin2QcRefId(), inCheId, new Date());
	}
	
	/**
	 * Arrive AGV to ASC with unknown position (e.g., not on yard map)
	 * @param inWorkAssignment
	 */
	public void arriveAgvAtAscToUnload(WorkAssignment inWorkAssignment) throws BizViolation {
		// Passing null makes the arrival use the default position rather than an override.
		arriveAgvAtAscToUnload(inWorkAssignment, null);
	}   

	/**
	 * Arrive AGV to ASC.
	 * ECI reported position may be available from the position of the ASC which receives the transfer.
	 * Can override and replace this if we need to make ASC unload happen not along a tier, for example.
	 * @param inWorkAssignment
	 * @param inActualEciPos -- NULL except when test needs to set position to something other than that of the main ASC.
	 */
	public void arriveAgvAtAscToUnload(WorkAssignment inWorkAssignment, @Nullable  EciPosition inActualEciPos) throws BizViolation {
		// Sends travel, origin exit and arrival at the ASC in that order; an override position is
		// passed only to the arrival event.
		Assert.assertNotNull(inWorkAssignment);

		_agvTasks.processAhtTravelToAscToUnload(inWorkAssignment, new Date());
		_agvTasks.processAhtExitedOrigin(getCarryWaFromWi(), new Date());
		_agvTasks.processAhtAtAscToUnload(inWorkAssignment,
				inActualEciPos,  // NULL unless caller overrides and wants something else
				new Date());
	}	


	/**
	 * Unloads both units in a single event with one timestamp, each unit paired with the ECI
	 * position of its destination WSTZ slot.
	 */
	public void completeAscUnloadContainerFromAgv(WorkAssignment inWorkAssignment) throws BizViolation {
		Date commandsUpdatedTime = Calendar.getInstance().getTime();
		EciPosition arrivalPosition1 = getEciPositionFor(getAutoDbPosDest1WsTzSlot());
		EciPosition arrivalPosition2 = getEciPositionFor(getAutoDbPosDest2WsTzSlot());
		_agvTasks.processAhtUnloadedAtAsc(inWorkAssignment, commandsUpdatedTime, null, getUnit1Id(), arrivalPosition1, getUnit2Id(), arrivalPosition2);

	}

	/**
	 * Sends the "Identify" capture action for unit 1, then for unit 2.
	 */
	public void performCasImageIdentify() {
		sendCasUnit1CaptureAction("Identify");
		sendCasUnit2CaptureAction("Identify");
	}

	/**
	 * Same as the identify step, with the "Image" action.
	 */
	public void performCasImageCapture() {
		sendCasUnit1CaptureAction("Image");
		sendCasUnit2CaptureAction("Image");
	}

	/**
	 * "Lift" with loc type "S", the crane name as block, "C" for row and column and an empty tier;
	 * the unit id is left out.
	 */
	public void performCasMoveFromVesselToMainTrolley() {
		sendCasUnit1PositionUpdate("Lift", "S", getFetchChe1Name(), "C", "C", "", false);
		sendCasUnit2PositionUpdate("Lift", "S", getFetchChe2Name(), "C", "C", "", false);
	}

	/**
	 * "Set" with loc type "Q" and empty row, column and tier, for both units on their crane.
	 */
	public void performCasMoveFromTrolleyToQcLane() {
		sendCasUnit1PositionUpdate("Set", "Q", getFetchChe1Name(), "", "", "", false);
		sendCasUnit2PositionUpdate("Set", "Q", getFetchChe2Name(), "", "", "", false);
	}

	/*************** Simulate Requests to the CAS Web Service **************/

	protected void sendCasUnit1CaptureAction(String inUnitCaptureOperation) {
		// Each CAS call logs in a new admin user context with empty scope coordinates and uses
		// fixed scope coordinate ids.
		UserContext uc = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));
		ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

		// Sends the carrier visit, the crane reference, the unit id, the measured weight as a
		// string and the door direction at identification, and the utility checks the response
		// itself.
		CasTestUtils.invokeWSForUnitCaptureAndVerify(getOrigin1CvId(), getOrigin1QcRefId(),
				String.valueOf(getDest1QcTransId()), getFetchChe1Name(),
				inUnitCaptureOperation, getUnit1Id(),
				String.valueOf(getContainer1MeasuredWeightKg()), getDoorDir1AtQcIdentification(), null, uc, wsType, inUnitCaptureOperation);
	}
	
	protected void sendCasUnit2CaptureAction(String inUnitCaptureOperation) {
		UserContext uc = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));
		ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
		CasTestUtils.invokeWSForUnitCaptureAndVerify(getOrigin2CvId(), getOrigin2QcRefId(),
				String.valueOf(getDest2QcTransId()), getFetchChe2Name(),
				inUnitCaptureOperation, getUnit2Id(),
				String.valueOf(getContainer2MeasuredWeightKg()), getDoorDir2AtQcIdentification(), null, uc, wsType, inUnitCaptureOperation );
	}
	
	protected void sendCasUnit1PositionUpdate(String inAction, String inCasLocType,  String inBlock, String inRow,
								   String inColumn,  String inTier,
								   boolean inIncludeUnitId) {
		UserContext uc = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));
		ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

		// The unit id is sent only when the caller asks for it; the tier value is passed twice.
		String result =  CasTestUtils.invokeWSForUnitPositionUpdate("VESSEL", getOrigin1CvId(), getFetchChe1Name(), inAction,
																	getOrigin1QcRefId(), String.valueOf(getDest1QcTransId()),
																	inIncludeUnitId ? getUnit1Id() : null, inCasLocType,
																	"YRD1111",
																	inBlock, inRow, inColumn, inTier,
																	"", "",  // aisle, bay
																	"", "",  // door dir, frame part
																	"", inTier,
																	uc, wsType
																	);
		// The test fails unless the service response contains the success text.
		org.junit.Assert.assertTrue(result.contains("Unit position update handled successfully"));
	}

	protected void sendCasUnit2PositionUpdate(String inAction, String inCasLocType,  String inBlock, String inRow,
								   String inColumn,  String inTier,
								   boolean inIncludeUnitId) {
		UserContext uc = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));
		ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

		// Same request as for unit 1, built from the unit 2 values and the second fetch CHE.
		String result =  CasTestUtils.invokeWSForUnitPositionUpdate("VESSEL", getOrigin2CvId(), getFetchChe2Name(), inAction,
																	getOrigin2QcRefId(), String.valueOf(getDest2QcTransId()),
																	inIncludeUnitId ? getUnit2Id() : null, inCasLocType,
																	"YRD1111",
																	inBlock, inRow, inColumn, inTier,
																	"", "",  // aisle, bay
																	"", "",  // door dir, frame part
																	"", inTier,
																	uc, wsType);
		// The test fails unless the service response contains the success text.
		org.junit.Assert.assertTrue(result.contains("Unit position update handled successfully"));

	}

	/*************************************************************************************
	 *  Factory methods / static initializers / etc
	 *************************************************************************************
	 */

	//  if caller wants to over-ride default values, return a test data populated with default values.
	public static BasicVesselTwinDschJobTestData getDefaultDataWithOverrides(String inUnit1Id, String inUnit2Id,
																   String inDest1, String inDest2) {
		// Defaults are applied first so that the given unit ids and destinations override them.
		BasicVesselTwinDschJobTestData testData = new BasicVesselTwinDschJobTestData();
		testData.populateWitDefaultValues();
		testData.setUnit1Id(inUnit1Id);
		testData.setUnit2Id(inUnit2Id);
		testData.setDestination1(inDest1);
		testData.setDestination2(inDest2);
		testData.setUnit2Id(inUnit2Id);

		return testData;
	}

  /**
   * A fresh instance with only the default values.
   */
  public static BasicVesselTwinDschJobTestData getVesselDschLoadJobTestData() {
    BasicVesselTwinDschJobTestData testData = new BasicVesselTwinDschJobTestData();
    testData.populateWitDefaultValues();
    return testData;
  }


	@Override
	public void populateWitDefaultValues() {
		// The parent defaults are set first, so every value set below replaces the inherited one.
		super.populateWitDefaultValues();

		setUnit1Id(UNIT_1_ID);
		setUnit2Id(UNIT_2_ID);
		// Both fetch names get the same crane, as initYardAndChes requires.
		setFetchChe1Name(FETCH_CHE_NAME);
		setFetchChe2Name(FETCH_CHE_NAME);
		setCarryCheName(CARRY_CHE_NAME);
		setPutChe1Name(PUT_CHE_NAME);
		setPutChe2Name(PUT_CHE_NAME);

		// Distinct origins and destinations per unit, but one ASC block and one transfer-zone
		// block for both.
		setOrigin1(ORIGIN_1);
		setOrigin2(ORIGIN_2);
		setDestination1(DESTINATION_1);
		setDestination2(DESTINATION_2);
		setDest1AscBlockName(ASC_STOWAGE_BLOCK_NAME);
		setDest1AscBlockTzName(ASC_WSTZ_BLOCK_NAME);
		setDest2AscBlockName(ASC_STOWAGE_BLOCK_NAME);
		setDest2AscBlockTzName(ASC_WSTZ_BLOCK_NAME);

		// Each unit gets its own transfer-zone slot, while both AUTODB WSTZ positions below use
		// the same value.
		setDest1TzPosition(ASC_WSTZ_SLOT_1);
		setDest2TzPosition(ASC_WSTZ_SLOT_2);
		// Both units share one carrier visit and one QC TP slot, but keep their own platform and
		// AGV slots.
		setOrigin1CvId(ORIGIN_CV_ID);
		setOrigin2CvId(ORIGIN_CV_ID);
		setOrigin1QcPlatform(LOC_SLOT_1_QC_PLATFORM);
		setOrigin2QcPlatform(LOC_SLOT_2_QC_PLATFORM);
		setOrigin1QcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);
		setOrigin2QcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);
		setOrigin1QcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);
		setOrigin2QcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);
		setLocSlot1Agv(LOC_SLOT_1_AGV);
		setLocSlot2Agv(LOC_SLOT_2_AGV);
		setOrigin1QcTp(LOC_SLOT_QC_TZ);
		setOrigin2QcTp(LOC_SLOT_QC_TZ);

		// AUTODB positions used by getEciPositionFor in the move, dispatch and unload helpers.
		setAutoDbPos1Origin(AUTODB_POS_1_ORIGIN);
		setAutoDbPos1Destination(AUTODB_POS_1_DESTINATION);
		setAutoDbPos2Origin(AUTODB_POS_2_ORIGIN);
		setAutoDbPos2Destination(AUTODB_POS_2_DESTINATION);
		setAutoDbPosDest1WsTzSlot(AUTODB_POS_WSTZ_SLOT);
		setAutoDbPosDest2WsTzSlot(AUTODB_POS_WSTZ_SLOT);
		setAutoDbPosOrigin1QcTp(AUTODB_POS_QC_TP);
		setAutoDbPosOrigin2QcTp(AUTODB_POS_QC_TP);
		setAutoDbPosOrigin1QcPlatform(AUTODB_POS_1_QC_PLATFORM);
		setAutoDbPosOrigin2QcPlatform(AUTODB_POS_2_QC_PLATFORM);
		setAutoDbPosOrigin1QcMainTrolley(AUTODB_POS_1_QC_MAIN_TROLLEY);
		setAutoDbPosOrigin2QcMainTrolley(AUTODB_POS_2_QC_MAIN_TROLLEY);
		setAutoDbPosOrigin1QcPortalTrolley(AUTODB_POS_1_QC_PORTAL_TROLLEY);
		setAutoDbPosOrigin2QcPortalTrolley(AUTODB_POS_2_QC_PORTAL_TROLLEY);

		setAutoDbPos1Agv(AUTODB_POS_1_AGV);
		setAutoDbPos2Agv(AUTODB_POS_2_AGV);


		// Crane reference ids, one per unit.
		setOrigin1QcRefId(QC_REF_1_ID);
		setOrigin2QcRefId(QC_REF_2_ID);

		setAutoDbPosQcStack1(AUTODB_POS_1_QC_STACK);
		setAutoDbPosQcStack2(AUTODB_POS_2_QC_STACK);

		// Both origin transaction ids get the same value.
		setOrigin1QcTransId(QC_TRANS_ID);
		setOrigin2QcTransId(QC_TRANS_ID);

	}

	/**
	 * Must be set before dispatchOneQcMove or dispatchQcMove is called, because those methods read
	 * the flag to choose between direct creation and the dispatcher.
	 */
	public void setUseFakeQcWaCreation(boolean inUseFakeQcWaCreation) {
		_useFakeQcWaCreation = inUseFakeQcWaCreation;
	}
}
