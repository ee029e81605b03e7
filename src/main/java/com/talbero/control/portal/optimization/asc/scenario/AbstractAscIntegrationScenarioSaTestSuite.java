/*
 * Base for ASC integration scenario tests that share one vessel test-data object across the suite.
 * setUp turns on a mock ECI configuration and tearDown always turns it off again. One of the init
 * methods fills the static _testData slot; the dispatch, QC-unload, laden-ITV and reset helpers
 * then act on whatever that slot holds, so an init method must run before them. Handler and
 * dispatch calls run inside a yard 1111 Hibernate session that is always closed, and a
 * BizViolation becomes a test failure. The waypoint helpers turn bay/cell/tier indices of the
 * layout's stowage block into named waypoints.
 */
package com.talbero.control.portal.optimization.asc.scenario;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.CoordinateAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.BasicAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractAscIntegrationScenarioSaTestSuite extends BaseAscDataTestCase {
	public AbstractAscIntegrationScenarioSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The mock configuration is enabled only after super.setUp, using a system user context
		// built from the operator, complex, facility and yard ids as they stand.
		ControlTestUtils.enableMockEciConfiguration(ArgoTestUtil.getSystemUserContext(
				"OPR1", "CPX11", "FCY111", "YRD1111"), "autodb",
				"autodb1", null);

	}

	@Override
	protected void tearDown() throws Exception {
		// The try/finally makes sure the mock ECI configuration is disabled even when the
		// superclass teardown throws, so it does not leak into later tests.
		try {
			super.tearDown();
		}
		finally {
			ControlTestUtils.disableMockEciConfiguration();
		}
	}

	/**
	 * Fills the default vessel load data with the unit, fetch CHE, and the origin slot in both
	 * plain and ECS format plus its block and transfer-zone details. It then stores the data in
	 * the shared _testData slot and resets it.
	 */
	protected void initVesselLoadTestData(@NotNull String inCtrNbr, @NotNull String inAscBlockName, @NotNull String inTzName, @NotNull String inTzPos, @NotNull String inSlot, @NotNull String inAscName)
			throws BizViolation {
		BasicVesselLoadJobTestData vesselLoadTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		vesselLoadTestData.setUnitId(inCtrNbr);
		vesselLoadTestData.setFetchCheName(inAscName);
		vesselLoadTestData.setOrigin(inSlot);
		vesselLoadTestData.setOriginPositionEcsFormat(inSlot);
		vesselLoadTestData.setOriginAscBlockName(inAscBlockName);
		vesselLoadTestData.setOriginAscBlockTzName(inTzName);
		vesselLoadTestData.setOriginTzPosition(inTzPos);
		// The autoDb slot is built from the transfer-zone name; for example a zone named "TZ01"
		// gives "ESTP.TZ01.1".
		vesselLoadTestData.setAutoDbPosWsTzSlot("ESTP." + inTzName + ".1");

		_testData = vesselLoadTestData;

		_testData.reset();
	}


	/**
	 * Discharge counterpart of initVesselLoadTestData, filling destination fields and the put CHE.
	 * Instead of reset it runs the yard/CHE setup and then the unit setup, and it both returns the
	 * data and stores it in _testData.
	 */
	protected BasicVesselDschOnAgvJobTestData initVesselDischargeTestData(@NotNull String inCtrNbr, @NotNull String inAscBlockName, @NotNull String inTzName, @NotNull String inTzPos, @NotNull String inSlot, @NotNull String inAscName)
			throws BizViolation {

		BasicVesselDschOnAgvJobTestData vesselDischargeTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		vesselDischargeTestData.setUnitId(inCtrNbr);
		vesselDischargeTestData.setPutCheName(inAscName);
		vesselDischargeTestData.setDestination(inSlot);
		vesselDischargeTestData.setDestinationPositionEcsFormat(inSlot);
		vesselDischargeTestData.setDestinationAscBlockName(inAscBlockName);
		vesselDischargeTestData.setDestinationAscBlockTzName(inTzName);
		vesselDischargeTestData.setDestinationTzPosition(inTzPos);
		vesselDischargeTestData.initYardAndChes();
		vesselDischargeTestData.initUnits();

		_testData = vesselDischargeTestData;
		return vesselDischargeTestData;
	}

	/**
	 * Runs the handler inside a yard 1111 session that is closed in the finally block. On a
	 * BizViolation it reports the failure through failOnException and returns null only if that
	 * call returns.
	 */
	@Nullable
	protected Map executeAgvTaskHandler(IWorkflowTaskHandler inHandler, Map<String, Object> inParm) {
		try {
			startHibernateAtYard1111();
			return inHandler.execute(inParm);
		} catch (BizViolation bv) {
			failOnException(bv.getLocalizedMessage(), bv);
			return null;
		} finally {
			endHibernate();
		}
	}

	/**
	 * Asks the control dispatcher for a laden ITV dispatch of the carry CHE held by the current
	 * test data, and returns the resulting work assignment.
	 */
	@Nullable
	protected WorkAssignment executeLadenItvDispatched() {
		// The session starts before the try, so endHibernate runs only once the start has
		// succeeded.
		startHibernateAtYard1111();
		try {
			return getControlDispatcher().attemptLadenItvDispatch(_testData.getCarryChe());
		} catch (BizViolation bv) {
			failOnException("executeLadenItvDispatched", bv);
			return null;
		} finally {
			endHibernate();
		}
	}

	protected void handleQcUnloadedToAgv() {
		startHibernateAtYard1111();
		try {
			// The work assignment returned by the QC dispatch is the one completed as a
			// vessel-to-ITV move.
			final WorkAssignment fetchWa = getTestData().dispatchQcMove();
			getTestData().completeQcMoveCtrFromVesselToItv(fetchWa, true);
		} catch (BizViolation bv) {
			failOnException("QC unloaded", bv);
		} finally {
			endHibernate();
		}
	}

	protected Map<String, Object> eventFieldMapForAgvOrAscAtDest(Serializable inWaGkey, String inActualEciPos) {
		// Passes a null origin position.
		return eventFieldMapForAgvOrAscAtDest(inWaGkey, inActualEciPos, null);
	}

	/**
	 * Builds the event fields for a handler call: the work-assignment gkey and the actual and
	 * origin positions, converted through the yard 1111 user context. handlerInputMap then turns
	 * them into the String-keyed map that executeAgvTaskHandler takes.
	 */
	protected Map<String, Object> eventFieldMapForAgvOrAscAtDest(Serializable inWaGkey, String inActualEciPos, String inOriginEciPos) {
		Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
		eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		final UserContext userContext = getTestUserContextAtYrd1111();
		eventFieldMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(userContext, inActualEciPos));
		eventFieldMap.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(userContext, inOriginEciPos));
        return handlerInputMap(eventFieldMap);
    }

	/**
	 * Dispatches the carry work instruction according to the concrete type of _testData. It does
	 * nothing when _testData is null or of any other type.
	 */
	protected void dispatchCarryWorkInstruction() throws BizViolation {
		if (_testData != null && _testData instanceof BasicVesselLoadJobTestData) {
			BasicVesselLoadJobTestData vesselLoadTestData = (BasicVesselLoadJobTestData) _testData;
			vesselLoadTestData.dispatchCarryWi();
		} else if (_testData != null && _testData instanceof BasicVesselDschOnAgvJobTestData) {
			BasicVesselDschOnAgvJobTestData vesselDiscTestData = (BasicVesselDschOnAgvJobTestData) _testData;
			vesselDiscTestData.dispatchCarryWi();
			_testData.getCarryWaGkey();
		}
	}

	/**
	 * Relies on an init method having already set _testData.
	 */
	protected void resetTestData() throws Exception{
		_testData.reset();
	}




    /**
     * Looks up the layout's stowage block by name, takes the slot at the given indices, and turns
     * the slot's coordinates into a waypoint. It returns null when the model has no layout. The
     * cast requires the layout to be a CoordinateAscLayout.
     */
    protected IAscWaypoint createWayPoint(IAscModel inModel, int inBbayIndex, int inCellIndex, int inTierIndex) {
	    CoordinateAscLayout layout = (CoordinateAscLayout)inModel.getASCLayout();
	    if (layout != null) {
		    IAscBlock block = layout.getBlock(layout.getStowageBlock().getBlockName());
		    assertNotNull("could not locate block " + layout.getStowageBlock().getBlockName(), block);
		    IAscBlockRange slot = block.getSlot(inBbayIndex, inCellIndex, inTierIndex);
		    IAscCoordinates c = layout.getCoordinates(slot);
		    return createWaypoint(c);
	    }
	    return null;
    }

	/**
	 * The name key is block.bay.cell.tier, with "*" in each place where the coordinates span
	 * several values. For example, block "B1", bay 3, spanning cells and tier 2 gives "B1.3.*.2".
	 * The gkey is always 1.
	 */
	protected IAscWaypoint createWaypoint(IAscCoordinates inCoord) {
		String nameKey = inCoord.getBlockName() + "." +
			(inCoord.spansMultipleBays() ? "*" : inCoord.getBayIndex()) + "." +
			(inCoord.spansMultipleCells() ? "*" : inCoord.getCellIndex()) + "." +
			(inCoord.spansMultipleTiers() ? "*" : inCoord.getTierIndex());
		return new BasicAscWaypoint(Long.valueOf(1L), nameKey, inCoord);
	}

	/**
	 * Returns whatever is held in _gmResults, which stays null until something assigns it.
	 */
	@Nullable
	protected AscSchedulerTestResults getMostResentGmResults() {
		return _gmResults;
	}

	@Nullable
	protected AscSchedulerTestResults getMostResentStResults() {
		return _stResults;
	}

	protected BaseSingleCntrMoveTestData getTestData() {
		return _testData;
	}


	protected Serializable _blockGkey = null;

	AscSchedulerTestResults _gmResults = null;

	AscSchedulerTestResults _stResults = null;
	/**
	 * Static, so the current test data is shared by every instance of the suite rather than held
	 * per test object.
	 */
	private static BaseSingleCntrMoveTestData _testData;

	private static final Logger LOGGER = Logger.getLogger(AbstractAscIntegrationScenarioSaTestSuite.class);


}
