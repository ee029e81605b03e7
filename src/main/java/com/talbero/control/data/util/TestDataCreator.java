/*
 * Sets up and tears down a test yard from sets that callers fill through the getters, which return
 * the live collections. initYardAndChes creates the ASC blocks with their CHEs, then track plans,
 * QC, AGV and rail CHEs, and three logical blocks, and lays out the yard. The gkey of each created
 * CHE is recorded by name in a shared map. resetTestData purges the listed units and CHEs and then
 * rebuilds everything. resetMoveAndUnitData clears moves and units but keeps the yard.
 */
package com.talbero.control.data.util;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TestDataCreator {

	/**
	 * Purges the listed units first, then CHEs of every kind, then runs the full setup again.
	 */
	public void resetTestData() throws BizViolation {
		purgeUnits();
		purgeChes();
		initYardAndChes();
	}

	/**
	 * Removes moves and history, then the ASC manager's moves, then the listed units. Blocks and
	 * CHEs are left in place.
	 */
	public void resetMoveAndUnitData() {
		ControlTestUtils.purgeMovesAndHistory();
		IAscMoveManager lAscMgr = AscTestUtils.getAscMoveManager();
		lAscMgr.deleteMoves();
		purgeUnits();
	}

	public void purgeUnits() {
		for (String lUnitId : _units) {
			ControlTestUtils.purgeUnit(lUnitId);
		}
	}

	/**
	 * Purges by name for each source. An ASC block with no CHE name passes null to purgeChe.
	 */
	public void purgeChes() {
		for (AscBlockData lAscBlockData : _ascBlocks) {
			ControlTestUtils.purgeChe(lAscBlockData.getCheName());
		}
		for (QcData lQcData : _qcData) {
			ControlTestUtils.purgeChe(lQcData.getCheName());
		}
		for(String lAgvCheName : _agvCheNames){
			ControlTestUtils.purgeChe(lAgvCheName);
		}
		for (String lRgcCheName : _rgcCheNames) {
			ControlTestUtils.purgeChe(lRgcCheName);
		}
	}
	
	/**
	 * ASC blocks are created first, so the track plans and other CHEs set up after them find their
	 * blocks in place.
	 */
	public void initYardAndChes() {
		for (AscBlockData lAscBlockData : _ascBlocks) {
			// without a waterside TZ but with rail cranes, the block is set up for a rail test
			boolean inTest = false;
			// Any rail CHE name in the set enables this for every block without a waterside TZ.
			// For example, wsTz "" with rgc {"R1"} gives true, while wsTz "WS1" gives false.
			if (((lAscBlockData.getWsTzName() == null) || (lAscBlockData.getWsTzName().isEmpty())) && !_rgcCheNames.isEmpty()) {
				inTest = true;
			}

			Che lChe = ControlTestUtils.initAscBlockAndChe(lAscBlockData.getAscBlockName(),
					lAscBlockData.getWsTzName(),
					lAscBlockData.getLsTzName(),
					lAscBlockData.getWsCantileverTzName(),
					lAscBlockData.getCheName(),
					inTest);
			// The map is keyed by CHE name, so a later CHE with the same name overwrites the
			// earlier gkey.
			_cheNameGkeyMap.put(lAscBlockData.getCheName(), lChe.getCheGkey());
		}

		for (TrackPlanData lTrackPlanData : _trackPlans) {
			ControlRailTestUtils.initializeTrackPlanAndTransferZone(lTrackPlanData.getTrackPlanName(), lTrackPlanData.getTzName());
		}

		for (QcData lQcData : _qcData) {
			_cheNameGkeyMap.put(lQcData.getCheName(), ControlTestUtils.initQcChe(lQcData.getCheName(), lQcData.getQcTp()).getCheGkey());
		}
		for(String lAgvCheName : _agvCheNames){
			_cheNameGkeyMap.put(lAgvCheName, ControlTestUtils.initAhtChe(lAgvCheName, CheKindEnum.AGV).getCheGkey());
		}

		for (String lRgcCheName : _rgcCheNames) {
			_cheNameGkeyMap.put(lRgcCheName, ControlRailTestUtils.initRgcChe(lRgcCheName).getCheGkey());
		}

		// Each logical block uses its purpose key as its name and is created only if no matching
		// block is found.
		YardTestUtils.findOrCreateLogicalBlock(YardBlockPurposeEnum.APRN.getKey(), YardBlockPurposeEnum.APRN);
		YardTestUtils.findOrCreateLogicalBlock(YardBlockPurposeEnum.EQPC.getKey(), YardBlockPurposeEnum.EQPC);
		YardTestUtils.findOrCreateLogicalBlock(YardBlockPurposeEnum.FDEC.getKey(), YardBlockPurposeEnum.FDEC);

		// A layout failure is only logged, so the method still returns normally after all the CHEs
		// are created.
		try {
			ControlTestUtils.layoutYardNoAgvRepositioning();
		}
		catch (BizViolation inEx) {
			LOGGER.error(inEx.getMessage());
		}
	}

	public Set<AscBlockData> getAscBlocks() {
		return _ascBlocks;
	}

	public Set<TrackPlanData> getTrackPlans() {
		return _trackPlans;
	}

	public Set<QcData> getQcData() {
		return _qcData;
	}

	public Set<String> getAgvCheNames() {
		return _agvCheNames;
	}

	public Set<String> getRgcCheNames() {
		return _rgcCheNames;
	}

	public Set<String> getUnits() {
		return _units;
	}

	/**
	 * CHE name to gkey, filled only by initYardAndChes. It is never cleared by the reset methods.
	 */
	public Map<String, Serializable> getCheNameGkeyMap() {
		return _cheNameGkeyMap;
	}

	private Set<AscBlockData> _ascBlocks = new HashSet<AscBlockData>();
	private Set<TrackPlanData> _trackPlans = new HashSet<TrackPlanData>();
	private Set<QcData> _qcData = new HashSet<QcData>();
	private Set<String> _agvCheNames = new HashSet<String>();
	private Set<String> _units = new HashSet<String>();
	private Set<String> _rgcCheNames = new HashSet<String>();
	private Map<String, Serializable> _cheNameGkeyMap = new HashMap<String, Serializable>();

	private static final Logger LOGGER = Logger.getLogger(TestDataCreator.class);

}
