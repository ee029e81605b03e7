package com.talbero.control.integration.autodb;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.esb.mule.StandardAutoDbEmulationScenarioCallback4;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class provides common functionality for test cases testing full-featured twin move scheduling for
 * emulated QCs.
 */
public abstract class TwinMoveSchedulerIntegrationTestCase extends SchedulerIntegrationTestCase {

	public TwinMoveSchedulerIntegrationTestCase(@NotNull final String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		// Log levels are raised before super.setUp so that setup itself is logged at DEBUG.
		LogUtils.setLogLevel("system.agv.basic", Level.DEBUG);
		Logger.getLogger(StandardAutoDbEmulationScenarioCallback4.class).setLevel(Level.DEBUG);
		Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.DEBUG);

		// Create test data before calling super.setUp().
		readXmlData();

		// Finish setup using callback, registered before super.setUp().
		setSetupEciEmulationScenarioFn(
				new Runnable() {
					@Override
					public void run() {
						// Runs during super.setUp, after readXmlData has filled _twinLoadList and
						// _twinDischargeList.
						EciEmulationScenario eciEmulationScenario = getEciEmulationTestHelper().createStandardEmulationScenario();

						for (BasicVesselTwinLoadJobTestData loadData : _twinLoadList) {
							/*
							 * set a standard QC sequence for load TWINS:
							 * 1.	Have a driveOnWorkflow until the QC transfer point for QC1/QC2.
							 * 2. 	Do a TP handoff (simulates STS handoff).
							 * 3.	Complete QC1 which is a twin primary lift and has a dependentwork instruction.
							 * 4. 	[missing]Pick up STSspreader&ModuleTrolley
							 * 5. 	[missing]Complete QC2 in an STS lift operation.
							 * 6. 	[missing]Release STSspreader&ModuleTrolley
							 * 7. 	Move out to final destination.
							 * */

							//step 1
							eciEmulationScenario.setReferenceIdToQcSteps(loadData.getDest1QcRefId(),
																		 new EciEmulationQcStepData(loadData.getAutoDbPosDest1QcPlatform(),
																									loadData.getAutoDbPosDest1QcTp())
											, new EciEmulationQcStepData(loadData.getAutoDbPosDest1QcMainTrolley()) //step 3
											, new EciEmulationQcStepData(loadData.getAutoDbPos1Destination()) //step 7
							);
							// The second container of the pair uses the main trolley of its own
							// QC, with its own reference id.
							eciEmulationScenario.setReferenceIdToQcSteps(loadData.getDest2QcRefId(),
																		 new EciEmulationQcStepData(loadData.getAutoDbPosDest2QcPlatform(),
																									loadData.getAutoDbPosDest2QcTp()) //step 1
											, new EciEmulationQcStepData(loadData.getAutoDbPosDest2QcMainTrolley()) //step 5
											, new EciEmulationQcStepData(loadData.getAutoDbPos2Destination()) //step 7
							);
							// Both twins must share one transfer point, since a single handoff
							// visit keyed by that TP covers both reference ids. The check runs
							// only with assertions enabled.
							assert loadData.getAutoDbPosDest1QcTp().equals(loadData.getAutoDbPosDest2QcTp()) : String.format(
									"twins are dispatched to different transfer points(%s,%s)",
									loadData.getAutoDbPosDest1QcTp(),
									loadData.getAutoDbPosDest2QcTp());
							// Links the TP handoff visit to both reference ids so the pair is
							// handed off together.
							eciEmulationScenario.setHandoffVisitKeyToReferenceIds(loadData.getAutoDbPosDest1QcTp(),
																				  loadData.getDest1QcRefId(), loadData.getDest2QcRefId());
						}

						for (BasicVesselTwinDschJobTestData dschData : _twinDischargeList) {
							// set a standard QCsequence for discharge twins:
							// Step1. return to QC1 transfer point to do a lift on QC1.
							// Step2. pick up the spreader/gantry using a handoff visit (simulates STS pickup while AGV is parked at TP).
							// Step3. do STS lift on QC2 using spreader/gantry
							// Step4. Drop spreader/gantry using a handoff visit (simulates releasing gantry while AGV is parked at TP).
							// Step5. Drive out of the TP to final destination.

							// set a driveOnworkflow for each trip of the twin pair
							eciEmulationScenario.setReferenceIdToQcSteps(dschData.getOrigin1QcRefId(),
																		 new EciEmulationQcStepData(dschData.getAutoDbPosOrigin1QcPlatform()) //step 1
											, new EciEmulationQcStepData(dschData.getAutoDbPosOrigin1QcPortalTrolley()) //step 3
											, new EciEmulationQcStepData(dschData.getAutoDbPos1Agv(), dschData.getAutoDbPosOrigin1QcTp())
							//step 5
							);
							eciEmulationScenario.setReferenceIdToQcSteps(dschData.getOrigin2QcRefId(),
																		 new EciEmulationQcStepData(dschData.getAutoDbPosOrigin2QcPlatform()) //step 1
											, new EciEmulationQcStepData(dschData.getAutoDbPosOrigin2QcPortalTrolley()) //step 3
											, new EciEmulationQcStepData(dschData.getAutoDbPos2Agv(), dschData.getAutoDbPosOrigin2QcTp())
							//step 5
							);
							// Same single-TP rule as for loads, keyed on the origin TP.
							assert dschData.getAutoDbPosOrigin1QcTp().equals(dschData.getAutoDbPosOrigin2QcTp()) : String.format(
									"twins are dispatched to different transfer points(%s,%s)",
									dschData.getAutoDbPosOrigin1QcTp(),
									dschData.getAutoDbPosOrigin2QcTp());
							eciEmulationScenario.setHandoffVisitKeyToReferenceIds(dschData.getAutoDbPosOrigin1QcTp(),
																				  dschData.getOrigin1QcRefId(), dschData.getOrigin2QcRefId());
						}
						// The scenario is installed only after every load and discharge pair has
						// been configured.
						getEciEmulationTestHelper().getEciEmulationContext().setEciEmulationScenario(eciEmulationScenario);
					}
				}
		);
		// Undone in tearDown by setLogsLessVerbose after super.tearDown.
		AscTestUtils.setLogsMoreVerbose();
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		AscTestUtils.setLogsLessVerbose();
	}

	@NotNull
	protected abstract String getTestTwinLoadDataXml();

	@NotNull
	protected abstract String getTestTwinDischargeDataXml();

	private void readXmlData() {
		// Fields are appended to, not replaced, so each instance must call readXmlData only once.
		_twinLoadList.addAll(TwinCntrMoveDataProvider.getVesselTwinLoadTestData(getTestTwinLoadDataXml()).values());
		// An empty XML result fails setup before any scenario is built.
		assertTrue("The load list is empty", !_twinLoadList.isEmpty());
		_twinDischargeList.addAll(TwinCntrMoveDataProvider.getVesselTwinDischargeTestData(getTestTwinDischargeDataXml()).values());
		assertTrue("The discharge list is empty", !_twinDischargeList.isEmpty());

		List<BaseTwinCntrMoveTestData> twinMoveList = new ArrayList<BaseTwinCntrMoveTestData>();
		twinMoveList.addAll(_twinLoadList);
		twinMoveList.addAll(_twinDischargeList);
		// The combined list holds load pairs first, then discharge pairs.
		setDataList(twinMoveList);
		resetDispachMap();
	}


	@NotNull
	protected List<BasicVesselTwinLoadJobTestData> _twinLoadList = new ArrayList<BasicVesselTwinLoadJobTestData>();
	@NotNull
	protected List<BasicVesselTwinDschJobTestData> _twinDischargeList = new ArrayList<BasicVesselTwinDschJobTestData>();
}
