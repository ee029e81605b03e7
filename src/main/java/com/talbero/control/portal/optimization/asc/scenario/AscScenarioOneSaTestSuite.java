/*
 * Runs the shared scenario test flow against the base data spreadsheet for 20 minutes, with
 * preposition off and housekeeping on. The grand-model, short-term and third config providers are
 * all tuned. Revision is disabled and searches use four worker threads wherever those settings
 * appear.
 */
package com.talbero.control.portal.optimization.asc.scenario;

import com.talbero.control.portal.optimization.asc.calculators.BasicPromotionPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IPromotionPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;

import java.util.concurrent.TimeUnit;

public class AscScenarioOneSaTestSuite extends AbstractAscScenarioSaTestSuite {

  public AscScenarioOneSaTestSuite(final String inS) {
    super(inS);
  }

  @Override
  protected String getScenarioFilepath() {
    // Spreadsheet holding the scenario input for this suite.
    return "testdata/ascdata/grandmodel/AscgmScenarioOneSaTestSuite.data.xlsx";
  }

  @Override
  protected long getTestDurationMillis() {
    // 20 minutes, that is 1,200,000 ms, of test run time.
    return TimeUnit.MINUTES.toMillis(20);
  }

  /**
   * Delegates unchanged to the base implementation.
   */
  @Override
  public void testScenarioWithAscgmModel() throws Exception {
    super.testScenarioWithAscgmModel();
  }

  @Override
  public void testScenarioWithAscidModel() throws Exception {
    super.testScenarioWithAscidModel();
  }

  @Override
  public AscTestConfigurationProvider getAscgmConfigProvider() {
    final AscTestConfigurationProvider configProvider = super.getAscgmConfigProvider();
    // Preposition is off in all three providers in this suite, unlike the other scenario suites.
    configProvider.setPrepositionEnabled(false);

    configProvider.setHousekeepingEnabled(true);

    configProvider.setCandidateBucketCount(3);
    configProvider.setImminentBucketDuration((int) TimeUnit.MINUTES.toSeconds(10));
    // Three candidate buckets of 4 minutes (240 s each) follow a 10-minute (600 s) imminent
    // bucket; these buckets are shorter than the 7-minute ones in the other suites.
    configProvider.setCandidateBucketDurationSeconds((int) TimeUnit.MINUTES.toSeconds(4));
    configProvider.setSearchEngineTimeLimit(60);

    // Enforces the work-queue sequence, a setting that only this suite turns on.
    configProvider.setWorkQueueSequenceEnforced(true);
    // Swaps in the basic promotion penalty calculator under its standard key.
    configProvider.replaceCalculator(IPromotionPenaltyCalculator.NAME_KEY, IPromotionPenaltyCalculator.class, new BasicPromotionPenaltyCalculator());
    return configProvider;
  }

  @Override
  public AscTestConfigurationProvider getAscstConfigProvider() {
    final AscTestConfigurationProvider configProvider = super.getAscstConfigProvider();
    // Revision is disabled and the search limit is kept at 60, the same as the grand model.
    configProvider.setRevisionEnabled(false);
    configProvider.setPrepositionEnabled(false);

    configProvider.setHousekeepingEnabled(true);

    configProvider.setSearchEngineTimeLimit(60);
    // Four worker threads for the search engine; the same setting is used for the third provider
    // below.
    configProvider.setSearchEngineNumWorkerThreads(4);
    return configProvider;
  }

  @Override
  public AscTestConfigurationProvider getAscidConfigProvider() {
    // This provider gets the same settings as the short-term one.
    final AscTestConfigurationProvider configProvider = super.getAscidConfigProvider();
    configProvider.setRevisionEnabled(false);
    configProvider.setPrepositionEnabled(false);

    configProvider.setHousekeepingEnabled(true);

    configProvider.setSearchEngineTimeLimit(60);
    configProvider.setSearchEngineNumWorkerThreads(4);
    return configProvider;
  }


}
