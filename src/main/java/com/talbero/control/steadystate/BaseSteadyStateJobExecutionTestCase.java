/*
 * Base class for steady-state job execution tests run against ECI emulation with the AutoDb
 * emulation helper. A subclass supplies the data through getTestData(); initTestData() stores it,
 * then purges moves and history and resets the data inside a Hibernate session. _testData must be
 * set before setUp(), which registers a scenario builder fed from that data before delegating to
 * the superclass; performScenario() then runs the data with a 120-second limit.
 */
package com.talbero.control.steadystate;

import com.talbero.control.data.AbstractSteadyStateTestData;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;

public abstract class BaseSteadyStateJobExecutionTestCase extends AutomationEciEmulationTestCase {

  protected SteadyStateTestData _testData;

  private static final int MAX_TESTCOMPLETION_TIME_SECS = 120; // waits for up to 2 minutes for the test to complete

  public BaseSteadyStateJobExecutionTestCase(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    // instanceof is false for null, so this also catches an unset _testData; the cast below relies
    // on it.
    assertTrue("subclass' setUp() method did not properly initialize test data", _testData instanceof AbstractSteadyStateTestData);
    final AbstractSteadyStateTestData steadyStateTestData = (AbstractSteadyStateTestData) _testData;

    // The Runnable reads the maps only when it runs, so they reflect the test data's state at that
    // moment.
    setSetupEciEmulationScenarioFn(new Runnable() {
      @Override
      public void run() {
        getEciEmulationTestHelper().getEciEmulationContext().setEciEmulationScenario(
            getEciEmulationTestHelper().createStandardEmulationScenario()
            .setReferenceIdToQcSteps(steadyStateTestData.getReferenceIdToAutoDbStepMap())
            .setHandoffVisitKeyToReferenceIds(steadyStateTestData.getHandoffVisitKeyToQcReferencesMap())
        );
      }
    });

    super.setUp();
  }

  protected abstract SteadyStateTestData getTestData();

  protected void initTestData() throws BizViolation {
    _testData = getTestData();
    assertNotNull(_testData);
    startHibernateWithEciUser();
    purgeMovesAndHistory();
    _testData.resetSteadyStateTestData();
    endHibernate();
  }

  protected void performScenario() throws Exception {
    _testData.performScenario(MAX_TESTCOMPLETION_TIME_SECS);
  }

  @NotNull
  @Override
  protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
    return AutoDbEmulationTestHelper.class;
  }

  @NotNull
  @Override
  protected String[] getCandidateEciAdapterTypes() {
    return new String[] {"autodb", "teams"};
  }
}
