package com.talbero.control.data;

import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.QcData;
import com.talbero.control.data.util.TestDataCreator;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.steadystate.SteadyStateTestData;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Framework for setting up test data to be used in testing helper class and will be extended/implemented by
 * other sub classes.
 *
 */
public abstract class AbstractSteadyStateTestData implements SteadyStateTestData {

	/**
	 * Gets the Reference ID to AutoDb step map, if one was set
	 *
	 * @return Unmodifiable Reference ID to AutoDb step map, or null
	 */
	@Nullable
	public Map<String, EciEmulationQcStepData[]> getReferenceIdToAutoDbStepMap() {
		// This returns the read-only view stored by the setter. Callers cannot change the map
		// through it, but later changes to the map passed to the setter still show through.
		return _referenceIdToAutoDbStepMap;
	}

	/**
	 * Optionally called to set the Reference ID to AutoDb map to return in {@link #getReferenceIdToAutoDbStepMap()}
	 *
	 * @param inReferenceIdToAutoDbStepMap Reference ID to AutoDB Descriptor Map used to configure models
	 */
	protected void setReferenceIdToAutoDbStepMap(@Nullable Map<String, EciEmulationQcStepData[]> inReferenceIdToAutoDbStepMap) {
		// Passing null clears the map, so the getter returns null again.
		if (inReferenceIdToAutoDbStepMap == null) {
			_referenceIdToAutoDbStepMap = null;
			return;
		}
		// The map is wrapped, not copied, so the caller's map still backs the view.
		_referenceIdToAutoDbStepMap = Collections.unmodifiableMap(inReferenceIdToAutoDbStepMap);
	}

	/**
	 * Sets the Reference ID to TEAMS step map: the same ECS-format steps, held as the map of
	 * {@link #setReferenceIdToAutoDbStepMap(Map)}.
	 */
	protected void setReferenceIdToTeamsStepMap(@Nullable Map<String, EciEmulationQcStepData[]> inReferenceIdToTeamsStepMap) {
		setReferenceIdToAutoDbStepMap(inReferenceIdToTeamsStepMap);
	}

	/**
	 * <p>Returns an Unmodifiable Map of HandOff Visit key to String Array of QC ecoSBs.</p>
	 *
	 * @return Handoff Visit key to String Array of QC ecoSBs
	 */
	@Nullable
	public Map<String, String[]> getHandoffVisitKeyToQcReferencesMap() {
		return _handoffVisitKeyToQcReferenceMap;
	}

	/**
	 * Sets the Map returned, unmodifiable, by {@link #getHandoffVisitKeyToQcReferencesMap()}
	 *
	 * @param inHandoffVisitKeyToQcReferencesMap Handoff Visit key to String Array of QC references, or null
	 */
	public void setHandoffVisitKeyToQcReferencesMap(@Nullable Map<String, String[]> inHandoffVisitKeyToQcReferencesMap) {
		if (inHandoffVisitKeyToQcReferencesMap == null) {
			_handoffVisitKeyToQcReferenceMap = null;
			return;
		}
		// As with the step map, this is a read-only view over the caller's map and not a copy.
		// Null clears it.
		_handoffVisitKeyToQcReferenceMap = Collections.unmodifiableMap(inHandoffVisitKeyToQcReferencesMap);
	}

	/**
	 * Update Door Direction for ASC Block and TZ name created with ASC Che.
	 * <p>Redefine if Door Direction will be modified.</p>
	 */
	@Override
	public void setDoorDirectionForAscBlockAndTz() {
	}

	/**
	 * Purges existing Container, its RTG/ASC/LSC Moves, TWINs and history.
	 * <p>Default implementation in {@link TestDataCreator}.</p>
	 */
	public void purgeUnits() {
		_testDataCreator.purgeUnits();
	}

	/**
	 * Purges existing RTG/ASC/LSC/AGV CHEs.
	 * <p>Default implementation in {@link TestDataCreator}.</p>
	 */
	public void purgeChes() {
		_testDataCreator.purgeChes();
	}

	/**
	 * Purges all existing Units and CHEs and then initializes
	 */
	public void initYardAndChes() {
		_testDataCreator.initYardAndChes();
	}

	protected abstract void synthesizeSteadyStateTestData();	// Synthesize and Insert required Test Data
	public Set<AscBlockData> getAscBlocks(){
		return _testDataCreator.getAscBlocks();
	}
	public 	Set<QcData> getQcData(){

		return _testDataCreator.getQcData();
	}
	public Set<String> getAgvChe(){
		return _testDataCreator.getAgvCheNames();
	}
	public Set<String> getUnits(){
		return _testDataCreator.getUnits();
	}
	public Map<String, Serializable> getCheNameGkeyMap(){

		return _testDataCreator.getCheNameGkeyMap();
	}
	/**
	 * There is one creator per instance, and the purge, init and getter methods all delegate to
	 * it.
	 */
	private final TestDataCreator _testDataCreator = new TestDataCreator();
	@Nullable
	private Map<String, EciEmulationQcStepData[]> _referenceIdToAutoDbStepMap;
	@Nullable
	private Map<String, String[]> _handoffVisitKeyToQcReferenceMap;

	/**
	 * The order matters: subclass data is synthesized first, then the creator is reset, then the
	 * door-direction hook, then units, and the event callback comes last.
	 */
	@Override
	public void resetSteadyStateTestData() throws BizViolation {
		//Steady State Synthesized Data
		synthesizeSteadyStateTestData();

		//Test Unit Data
		_testDataCreator.resetTestData();
		// This hook runs after resetTestData and before initUnits. The default implementation does
		// nothing.
		setDoorDirectionForAscBlockAndTz();

		initUnits();
		//All the initializations has been done, need to listen to events now.
		initEventCallBack();
	}

}
