/*
 * Runs the shared scenario test flow against the heavy-traffic spreadsheet, with preposition and
 * housekeeping turned on for both the grand-model and short-term configurations. The test methods
 * only delegate to the base suite.
 */
package com.talbero.control.portal.optimization.asc.scenario;

import com.talbero.control.portal.optimization.asc.calculators.BasicPromotionPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IPromotionPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;

import java.util.concurrent.TimeUnit;

public class AscScenarioThreeSaTestSuite extends AbstractAscScenarioSaTestSuite {

  public AscScenarioThreeSaTestSuite(final String inS) {
    super(inS);
  }

  @Override
  protected String getScenarioFilepath() {
    // Spreadsheet holding the scenario input for this suite.
    return "testdata/ascdata/grandmodel/AscgmScenarioThreeSaTestSuite.testIntegrationWithHeavyTraffic.xlsx";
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

  /**
   * Three candidate buckets of 7 minutes (420 s each) follow an imminent bucket of 10 minutes (600
   * s).
   */
  @Override
  protected AscTestConfigurationProvider getAscgmConfigProvider() {
    final AscTestConfigurationProvider configProvider = super.getAscgmConfigProvider();

    //Set all config parameters here.
    configProvider.setPrepositionEnabled(true);
    configProvider.setHousekeepingEnabled(true);

    configProvider.setCandidateBucketCount(3);
    configProvider.setImminentBucketDuration((int) TimeUnit.MINUTES.toSeconds(10));
    configProvider.setCandidateBucketDurationSeconds((int) TimeUnit.MINUTES.toSeconds(7));

    configProvider.setSearchEngineTimeLimit(60);
    // Swaps in the basic promotion penalty calculator under its standard key.
    configProvider.replaceCalculator(IPromotionPenaltyCalculator.NAME_KEY, IPromotionPenaltyCalculator.class, new BasicPromotionPenaltyCalculator());
    return configProvider;
  }

  @Override
  protected AscTestConfigurationProvider getAscstConfigProvider() {
    // The short-term search limit is 30, half the grand-model value of 60.
    final AscTestConfigurationProvider configProvider = super.getAscstConfigProvider();

    //Set all config parameters here.
    configProvider.setPrepositionEnabled(true);
    configProvider.setHousekeepingEnabled(true);

    configProvider.setSearchEngineTimeLimit(30);
    return configProvider;
  }
}
