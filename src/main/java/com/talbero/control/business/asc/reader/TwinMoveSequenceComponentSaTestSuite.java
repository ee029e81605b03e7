package com.talbero.control.business.asc.reader;

import com.talbero.argo.ArgoConfig;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.tls.TlsInterBlockTwinJobTestData;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.InvField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Functional integration test(s) for {@link TwinMoveSequenceComponent}.
 */
public class TwinMoveSequenceComponentSaTestSuite extends BaseAscDataTestCase {
  public TwinMoveSequenceComponentSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * CASE: Two companion twin AVW moves that exceed Che Weight Min/Max thresholds. A Settings value has been set to handle
   * this in the TwinMoveSequenceComponent and the expected outcome is a twin move sequence should be established
   * between the companion AVW move because of the weight violation
   */
  public void testTwinSequenceExceedingTotalWeight() throws Exception {
    final TlsInterBlockTwinJobTestData twinJobTestData = TlsInterBlockTwinJobTestData.getTestData();
    // The finally block clears the CHE_WEIGHT_LIMITS setting so later tests do not inherit the
    // test weight limits.
    try {
      // Reset original values in twinJobTestData object
      sessionForYard1111().invokeRunnable(() -> {
        // Resetting runs in its own session before the limits are set, so the shared test data
        // starts from known values.
        twinJobTestData.reset();
        // set the Settings value in current session (yard)
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
      }).throwIfError();

      // Arrange test pre-conditions
      sessionForYard1111().invokeRunnable(() -> {
        // set estimated move time and weight
        WorkInstruction[] workInstructions = {
            twinJobTestData.getCarryWi1(),
            twinJobTestData.getCarryWi2()
        };

        // Each carry work instruction gets a move time of now and 30000 kg. The 60000 kg combined
        // is expected to exceed the test limits set above.
        for (WorkInstruction wi : workInstructions) {
          wi.setEstimatedMoveTime(new Date());
          wi.getWiUfv().getUfvUnit().updateGoodsAndCtrWtKg(30000.0);
        }
      }).throwIfError();

      // Act
      final AscSchedulerTestResults schedulerTestResults = runAscidScheduler(twinJobTestData.getOrigin1BlockGkey()).assertSuccess();

      // After-Assertions
      sessionForYard1111().invokeRunnable(() -> {
        IAscModel snapshot = schedulerTestResults.getOriginalModel();
        for (IAscMove move : snapshot.getMoves()) {
          // Only the move of unit 1 is checked; its companion must be the move of unit 2.
          if (move.getUnit().getUfvGkey().equals(twinJobTestData.getUfv1().getUfvGkey())) {
            IAscMove twinCompanionMove = (IAscMove) move.getOptionalProperty("TWIN_COMPANION");
            assertNotNull("Twin companion is not set", twinCompanionMove);
            assertEquals("Invalid twin companion found", twinJobTestData.getUfv2().getUfvGkey(), twinCompanionMove.getUnit().getUfvGkey());
          }
        }
      }).throwIfError();

      // Assert solution
      sessionForYard1111().invokeRunnable(() -> {
        AscMove move = findMoveForContainer(twinJobTestData.getUnit1Id(), twinJobTestData.getOrigin1BlockGkey());
        assertNotNull("No AscMove found for: " + twinJobTestData.getUnit1Id(), move);
        // The first twin's move is expected at sequence index 1 once the companion link is in
        // place.
        assertEquals("Wrong AscMove sequence", new Long(1), move.getAscmoveSequenceIndex());
      }).throwIfError();

    } finally {
      // Flush test data
      sessionForYard1111().invokeRunnable(() -> {
        // A typed local makes the null bind to the String parameter of setSetting.
        String tmpTestSetting = null;
        setSetting(ArgoConfig.CHE_WEIGHT_LIMITS, tmpTestSetting);
      }).throwIfError();
    }
  }

  /**
   * CASE: Two companion twin AVW moves with a Settings value set for Che Weight limits, where the gross weight of one job
   * is set to null.
   * The expected outcome it that the component will not throw exception and the process should not break
   */
  @SuppressWarnings("ConstantConditions")
  public void testTwinSequenceComponentWhenGrossWeightNull() throws Exception {
    // Same setup as above, but one unit has no gross weight; the only requirement is that the
    // scheduler completes.
    final TlsInterBlockTwinJobTestData twinJobTestData = TlsInterBlockTwinJobTestData.getTestData();
    try {
      // Reset original values in twinJobTestData object
      sessionForYard1111().invokeRunnable(() -> {
        twinJobTestData.reset();
        // set the Settings value in current session (yard)
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
      }).throwIfError();

      // Arrange test pre-conditions
      sessionForYard1111().invokeRunnable(() -> {
        // set estimated move time
        twinJobTestData.getCarryWi1().setEstimatedMoveTime(new Date());
        twinJobTestData.getCarryWi2().setEstimatedMoveTime(new Date());
        // Set gross weight to one container
        twinJobTestData.getCarryWi1().getWiUfv().getUfvUnit().setFieldValue(InvField.UNIT_GOODS_AND_CTR_WT_KG, 30000.0);
        // Set gross weight to other container as null to simulate no value
        twinJobTestData.getCarryWi2().getWiUfv().getUfvUnit().setFieldValue(InvField.UNIT_GOODS_AND_CTR_WT_KG, null);
      }).throwIfError();

      // Act
      final AscSchedulerTestResults schedulerTestResults = runAscidScheduler(twinJobTestData.getOrigin1BlockGkey()).assertSuccess();

      // After-Assertions
      sessionForYard1111().invokeRunnable(() -> {
        try {
          // getOriginalModel throws IllegalStateException when no solution event exists; that is
          // turned into a test failure.
          schedulerTestResults.getOriginalModel();
        } catch (IllegalStateException inException) {
          failOnException("solution event not available (solve status event may indicate failure) - ", inException);
        }
      }).throwIfError();
    } finally {
      // Flush test data
      sessionForYard1111().invokeRunnable(() -> {
        String tmpTestSetting = null;
        setSetting(ArgoConfig.CHE_WEIGHT_LIMITS, tmpTestSetting);
      }).throwIfError();
    }
  }

  //------------------------------------------------------------------------------------------------------------------
  // METHODS

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGKey) throws Exception {
    AscTestConfigurationProvider configurationProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultAscidConfigProvider());
    // Enabled before the solve context is built, so every test in this suite runs with it on.
    configurationProvider.setSequenceTwinButSingleCarryMovesEnabled(true);
    AscSchedulerSolveContext context = createSolveContext(inBlockGKey, configurationProvider);
    return runAscidSchedulerWithSolveContext(context);
  }

}
