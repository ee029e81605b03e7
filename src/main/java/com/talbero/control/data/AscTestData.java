/*
 * Builds ASC test scenarios. Each create method takes a basic intra-block job with a fixed unit
 * and carry CHE name, sets its origin and destination slots, and hands it to a shared setup step
 * that prepares the block, both zones and the CHE. The CHE gkey and the latest job are static, so
 * all instances share them. getCarryWi reads the job from the most recent create call, so a create
 * method must run first.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

/**
 * Creates an {@link com.talbero.argo.business.xps.model.Che CHE} of kind {@link com.talbero.argo.business.atoms.CheKindEnum#ASC} which can be used for automated testing. It also
 * sets up a Stowage Block and two Terminal Zones so that {@link com.talbero.inventory.business.moves.WorkInstruction}s can be created.
 */
public class AscTestData {

	private static final String STOWAGE_BLOCK = "01ASC";
	private static final String WS_TZ = "01WS";
	private static final String LS_TZ = "01LS";
	private static final String ASC_SHORT_NAME = "ASC01";
	private static final String UNIT_ID = "TEST0000001";

	/**
	 * Null until the first setup call, then reused, so the block and CHE are built only once per
	 * class load.
	 */
	private static Long _ascCheGkey;
	/**
	 * Replaced on every setup call; only the most recent job is kept.
	 */
	private static BaseSingleCntrMoveTestData _data;

	public void createIntraBlockTestData() throws BizViolation {
		BasicIntraBlockJobTestData testData = getBasicData();
		testData.setOrigin("010081.1");
		testData.setDestination("010181.1");
		createASCTestEntities(testData);
	}

	public void createMoveFromWstpTestData() throws BizViolation {
		BasicIntraBlockJobTestData testData = getBasicData();
		testData.setOrigin("010421.1");
		testData.setDestination("010181.1");
		createASCTestEntities(testData);
	}

	public void createMoveToWstpTestData() throws BizViolation {
		BasicIntraBlockJobTestData testData = getBasicData();
		testData.setOrigin("010181.1");
		testData.setDestination("010421.1");
		createASCTestEntities(testData);
	}

	public void createMoveFromLstpTestData() throws BizViolation {
		BasicIntraBlockJobTestData testData = getBasicData();
		testData.setOrigin("010081.1");
		testData.setDestination("010364.1");
		createASCTestEntities(testData);
	}

	public void createMoveToLstpTestData() throws BizViolation {
		BasicIntraBlockJobTestData testData = getBasicData();
		testData.setOrigin("010364.1");
		testData.setDestination("010021.1");
		createASCTestEntities(testData);
	}

	/**
	 * Returns a new object on each call, so scenarios never share slot settings.
	 */
	public BasicIntraBlockJobTestData getBasicData(){
		BasicIntraBlockJobTestData testData = new BasicIntraBlockJobTestData();
		testData.setUnitId(UNIT_ID);
		testData.setCarryCheName(ASC_SHORT_NAME);
		return testData;
	}

	public Long getAscCheGkey() {
		return _ascCheGkey;
	}

	public String getAscBlockName(){
		return STOWAGE_BLOCK;
	}

	public String getAscWsTzName(){
		return WS_TZ;
	}

	public String getAscLsTzName(){
		return LS_TZ;
	}

	public String getAscShortName(){
		return ASC_SHORT_NAME;
	}

	public WorkInstruction getCarryWi() {
		return _data.getCarryWi();
	}

	private static void createASCTestEntities(BaseSingleCntrMoveTestData inTestData) throws BizViolation {
		if(_ascCheGkey == null) {
			_ascCheGkey = ControlTestUtils.initAscBlockAndChe(STOWAGE_BLOCK, WS_TZ, LS_TZ, ASC_SHORT_NAME).getCheGkey();
		}
		// Unlike the CHE, stack status, moves and history are reset on every call, so each
		// scenario starts from the same block state.
		ControlTestUtils.initializeStackStatusForBlock(STOWAGE_BLOCK);
		ControlTestUtils.initializeStackStatusForBlock(WS_TZ);
		ControlTestUtils.initializeStackStatusForBlock(LS_TZ);
		ControlTestUtils.purgeMovesAndHistory();
		_data = inTestData;
		// The one ASC gkey is passed for all three CHE arguments.
		inTestData.initUnits(_ascCheGkey, _ascCheGkey, _ascCheGkey);
		// Runs after initUnits, on the carry CHE that initUnits set up.
		inTestData.getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
	}
}
