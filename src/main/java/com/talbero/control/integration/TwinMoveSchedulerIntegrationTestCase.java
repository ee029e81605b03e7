package com.talbero.control.integration;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.esb.mule.StandardTeamsEmulationScenarioCallback4;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class is extension of SchedulerIntegrationTestCase for Twin moves.
 * It parses Test data for different Vessel Load and Discharge.<br>
 * Creates the EciEmulationScenario from the discharge and Load
 *
 * @see com.talbero.control.integration.SchedulerIntegrationTestCase
 */
public abstract class TwinMoveSchedulerIntegrationTestCase extends SchedulerIntegrationTestCase {

  /**
   * Instantiates a new Twin move scheduler integration test case.
   *
   * @param inTestName the test name
   */
  public TwinMoveSchedulerIntegrationTestCase(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  /**
   * This method is overridden from the parent class.
   * It reads the xml data for discharge and load move, builds
   *  EciEmulationScenario and loads it into EciEmulationContext
   */
  protected void setUp() throws Exception {
    /*
     *  Change the log level for the test
     */
    LogUtils.setLogLevel("system.agv.basic", Level.DEBUG);
    Logger.getLogger(StandardTeamsEmulationScenarioCallback4.class).setLevel(Level.DEBUG);
    Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.DEBUG);

    /*
     * Read the test data from the Xml
     */
    readXmlData();

    EciEmulationScenario eciEmulationScenario = getEciEmulationTestHelper().createStandardEmulationScenario();
    /* Place the QC Visit info */
    for(BasicVesselTwinLoadJobTestData loadData : _twinLoadList) {
      // Each load twin registers three QC steps in order: platform with transfer point, main
      // trolley, then final destination.
      eciEmulationScenario.setReferenceIdToQcSteps(loadData.getDest1QcRefId(),
              new EciEmulationQcStepData(loadData.getTeamsPosDest1QcPlatform(), loadData.getTeamsPosDest1QcTp()),
              new EciEmulationQcStepData(loadData.getTeamsPosDest1QcMainTrolley()),
              new EciEmulationQcStepData(loadData.getTeamsPos1Destination()));

      eciEmulationScenario.setReferenceIdToQcSteps(loadData.getDest2QcRefId(),
              new EciEmulationQcStepData(loadData.getTeamsPosDest2QcPlatform(), loadData.getTeamsPosDest2QcTp()),
              new EciEmulationQcStepData(loadData.getTeamsPosDest2QcMainTrolley()),
              new EciEmulationQcStepData(loadData.getTeamsPos2Destination()));

      /* Sanity check */
      assert (loadData.getTeamsPosDest1QcTp().equals(loadData.getTeamsPosDest2QcTp())) : String.format("twins are dispatched to different transfer points(%s,%s)", loadData.getTeamsPosDest1QcTp(), loadData.getTeamsPosDest2QcTp());

      // Both twins share one handoff, keyed by the first twin's transfer point and linking both
      // reference ids. This holds only because the assert above checks that the two transfer
      // points match; asserts run only with -ea, so otherwise a mismatch goes unnoticed and the
      // second transfer point is ignored.
      eciEmulationScenario.setHandoffVisitKeyToReferenceIds(loadData.getTeamsPosDest1QcTp(), loadData.getDest1QcRefId(), loadData.getDest2QcRefId());
    }
    for(BasicVesselTwinDschJobTestData dschData : _twinDischargeList) {
      // Discharge steps run in the opposite direction: platform, portal trolley, then the AGV at
      // the transfer point.
      eciEmulationScenario.setReferenceIdToQcSteps(dschData.getOrigin1QcRefId(),
              new EciEmulationQcStepData(dschData.getTeamsPosOrigin1QcPlatform()),
              new EciEmulationQcStepData(dschData.getTeamsPosOrigin1QcPortalTrolley()),
              new EciEmulationQcStepData(dschData.getTeamsPos1Agv(), dschData.getTeamsPosOrigin1QcTp()));

      eciEmulationScenario.setReferenceIdToQcSteps(dschData.getOrigin2QcRefId(),
              new EciEmulationQcStepData(dschData.getTeamsPosOrigin2QcPlatform()),
              new EciEmulationQcStepData(dschData.getTeamsPosOrigin2QcPortalTrolley()),
              new EciEmulationQcStepData(dschData.getTeamsPos2Agv(), dschData.getTeamsPosOrigin2QcTp()));

      /* Sanity check */
      assert(dschData.getTeamsPosOrigin1QcTp().equals(dschData.getTeamsPosOrigin2QcTp())) : String.format("twins are dispatched to different transfer points(%s,%s)", dschData.getTeamsPosOrigin1QcTp(), dschData.getTeamsPosOrigin2QcTp());

      eciEmulationScenario.setHandoffVisitKeyToReferenceIds(dschData.getTeamsPosOrigin1QcTp(), dschData.getOrigin1QcRefId(), dschData.getOrigin2QcRefId());
    }
    // The scenario must be stored in the context before the parent setup runs.
    getEciEmulationTestHelper().getEciEmulationContext().setEciEmulationScenario(eciEmulationScenario);

    /*
     *   To see finer details in basic agv log file
     */
    AscTestUtils.setLogsMoreVerbose();

    // Called last, so the data list and the emulation scenario are already in place when the
    // parent setup runs.
    super.setUp();
  }

  /* Set the more verbose log back */
  @Override
  protected void tearDown() throws Exception {
    // Parent teardown runs first; verbosity is restored afterwards to undo setLogsMoreVerbose from
    // setUp.
    super.tearDown();
    AscTestUtils.setLogsLessVerbose();
  }

  /**
   * The method is implemented by the concrete integration test class
   *
   * @return Load Twin data xml file
   */
  @NotNull
  protected abstract String getTestTwinLoadDataXml();


  /**
   * The method is implemented by the concrete integration test class
   *
   * @return Discharge Twin data xml file
   */
  @NotNull
  protected abstract String getTestTwinDischargeDataXml();

  /*
   * Read the twin load and discharge test data from the XML files
   * and hand the combined list to the scheduler test data
   */
  private void readXmlData() {
    // addAll appends, so calling this twice on one instance would duplicate every entry.
    _twinLoadList.addAll(TwinCntrMoveDataProvider.getVesselTwinLoadTestData(getTestTwinLoadDataXml()).values());
    // An XML file that yields no entries fails setup instead of running a test with no moves.
    assertTrue("The load list is empty", !_twinLoadList.isEmpty());

    _twinDischargeList.addAll(TwinCntrMoveDataProvider.getVesselTwinDischargeTestData(getTestTwinDischargeDataXml()).values());
    assertTrue("The discharge list is empty", !_twinDischargeList.isEmpty());

    // The combined list holds loads first, then discharges.
    List<BaseTwinCntrMoveTestData> twinMoveList = new ArrayList<BaseTwinCntrMoveTestData>();
    twinMoveList.addAll(_twinLoadList);
    twinMoveList.addAll(_twinDischargeList);

    setDataList(twinMoveList);

    /* Clear the dispatch map */
    resetDispachMap();
  }

  /**
   * Filled once per setUp and read by subclasses.
   */
  @NotNull
  protected List<BasicVesselTwinLoadJobTestData> _twinLoadList = new ArrayList<BasicVesselTwinLoadJobTestData>();

  @NotNull
  protected List<BasicVesselTwinDschJobTestData> _twinDischargeList = new ArrayList<BasicVesselTwinDschJobTestData>();

}
