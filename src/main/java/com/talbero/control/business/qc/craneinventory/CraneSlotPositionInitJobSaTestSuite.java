/*
 * Verifies the crane slot occupants that exist once a single-trolley or dual-trolley crane model
 * has been written. Each test writes the model and then, in one session, checks the occupants of
 * that crane by pow key and slot type. It expects nine main trolley slots and at least one
 * backreach slot. It expects six platform slots and three portal trolley slots only on the
 * dual-trolley crane, no apron slots, and every slot unblocked. The checks use Java assert
 * statements, which take effect only when the JVM runs with assertions enabled.
 */
package com.talbero.control.business.qc.craneinventory;

import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.framework.business.Roastery;
import com.talbero.yard.business.api.ICraneInventoryManager;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;
import com.talbero.yard.business.model.CraneSlotOccupant;

import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Verifies that the crane slots of single and dual trolley cranes are initialized.
 */
@SuppressWarnings("unchecked")
public class CraneSlotPositionInitJobSaTestSuite extends BaseCraneInventoryTest {

  private static final Logger LOGGER = Logger.getLogger(CraneSlotPositionInitJobSaTestSuite.class);

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Test
  public void testCraneSlotPositionLoadingForSingleTrolleyCrane() {

    final QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    harness().writeModel(builder);

    harness().session().openAndRun(() -> {
      assertMainTrolleyCraneSlotOccupancy(builder.getPowGkey());
      assertBackreachCraneSlotOccupancy(builder.getPowGkey());
      // False means the single-trolley crane must have no platform and no portal trolley slots.
      assertPlatformCraneSlotOccupancy(builder.getPowGkey(), false);
      assertPortalTrolleyCraneSlotOccupancy(builder.getPowGkey(), false);
      assertApronCraneSlotOccupancy(builder.getPowGkey());
      assertCraneSlotOccupantBlockedStatusNotNull(builder.getPowGkey());
    });
  }

  @Test
  public void testCraneSlotPositionLoadingForDualTrolleyCrane() {

    final QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    harness().writeModel(builder);

    harness().session().openAndRun(() -> {
      assertMainTrolleyCraneSlotOccupancy(builder.getPowGkey());
      assertBackreachCraneSlotOccupancy(builder.getPowGkey());
      // True means the dual-trolley crane must have platform and portal trolley slots, each with
      // linked positions.
      assertPlatformCraneSlotOccupancy(builder.getPowGkey(), true);
      assertPortalTrolleyCraneSlotOccupancy(builder.getPowGkey(), true);
      assertApronCraneSlotOccupancy(builder.getPowGkey());
      assertCraneSlotOccupantBlockedStatusNotNull(builder.getPowGkey());
    });
  }

  private void assertMainTrolleyCraneSlotOccupancy(Long inPowGkey) {
    List<CraneSlotOccupant> mainTrolleyOccupants = getCraneInventoryManager()
        .findByPowAndSlotType(inPowGkey, CraneSlotTypeEnum.MainTrolley);
    assert mainTrolleyOccupants != null;
    // Exactly nine main trolley slots are expected, and each must have at least one linked
    // position.
    assert mainTrolleyOccupants.size() == 9;
    for (CraneSlotOccupant mainTrolleyOccupant : mainTrolleyOccupants) {
      assert mainTrolleyOccupant.getCsoLinkedPositions() != null && !mainTrolleyOccupant.getCsoLinkedPositions().isEmpty();
    }
  }

  private void assertBackreachCraneSlotOccupancy(Long inPowGkey) {
    List<CraneSlotOccupant> backreachOccupants = getCraneInventoryManager()
        .findByPowAndSlotType(inPowGkey, CraneSlotTypeEnum.Backreach);
    assert backreachOccupants != null;
    // Backreach has no fixed count here, only that at least one slot exists.
    assert !backreachOccupants.isEmpty();
    for (CraneSlotOccupant backreachOccupant : backreachOccupants) {
      if (backreachOccupant.getCsoOperationalPosId().startsWith("QCLANE")) {
        // Backreach within a lane has linked positions.
        assert backreachOccupant.getCsoLinkedPositions() != null && !backreachOccupant.getCsoLinkedPositions().isEmpty();
      } else {
        // Other backreach positions have no linked positions.
        assert backreachOccupant.getCsoLinkedPositions() == null || backreachOccupant.getCsoLinkedPositions().isEmpty();
      }
    }
  }

  private void assertPlatformCraneSlotOccupancy(Long inPowGkey, boolean inIsDualTrolleyCrane) {
    List<CraneSlotOccupant> platformOccupants = getCraneInventoryManager()
        .findByPowAndSlotType(inPowGkey, CraneSlotTypeEnum.Platform);
    assert platformOccupants != null;
    if (inIsDualTrolleyCrane) {
      // The dual-trolley crane has six platform slots, all of them linked.
      assert platformOccupants.size() == 6;
      for (CraneSlotOccupant platformOccupant : platformOccupants) {
        assert platformOccupant.getCsoLinkedPositions() != null && !platformOccupant.getCsoLinkedPositions().isEmpty();
      }
    } else {
      // The single-trolley crane must return an empty list rather than null, since null fails the
      // assertion above.
      assert platformOccupants.isEmpty();
    }
  }

  private void assertPortalTrolleyCraneSlotOccupancy(Long inPowGkey, boolean inIsDualTrolleyCrane) {
    List<CraneSlotOccupant> portalTrolleyOccupants = getCraneInventoryManager()
        .findByPowAndSlotType(inPowGkey, CraneSlotTypeEnum.PortalTrolley);
    assert portalTrolleyOccupants != null;
    if (inIsDualTrolleyCrane) {
      // The dual-trolley crane has three portal trolley slots, each with linked positions.
      assert portalTrolleyOccupants.size() == 3;
      for (CraneSlotOccupant portalTrolleyOccupant : portalTrolleyOccupants) {
        assert portalTrolleyOccupant.getCsoLinkedPositions() != null && !portalTrolleyOccupant.getCsoLinkedPositions().isEmpty();
      }
    } else {
      assert portalTrolleyOccupants.isEmpty();
    }
  }

  private void assertApronCraneSlotOccupancy(Long inPowGkey) {
    List<CraneSlotOccupant> apronOccupants = getCraneInventoryManager()
        .findByPowAndSlotType(inPowGkey, CraneSlotTypeEnum.Apron);
    assert apronOccupants != null;
    // No apron slots are expected right after initialization, whatever the trolley count.
    assert apronOccupants.isEmpty();
  }

  private void assertCraneSlotOccupantBlockedStatusNotNull(Long inPowGkey) {
    // Passes null as the slot type and checks every slot returned. Each blocked flag must be
    // non-null and also false, so the check requires unblocked slots, not just a set flag.
    List<CraneSlotOccupant> allCraneSlots = getCraneInventoryManager().findByPowAndSlotType(inPowGkey, null);
    allCraneSlots.forEach(craneSlot -> {
      Boolean isBlocked = craneSlot.getCsoBlocked();
      assert isBlocked != null && !isBlocked;
    });
  }

  private ICraneInventoryManager getCraneInventoryManager() {
    // Looks up the inventory manager bean by name on every call rather than caching it.
    return (ICraneInventoryManager) Roastery.getBean("craneInventoryManager");
  }
}
