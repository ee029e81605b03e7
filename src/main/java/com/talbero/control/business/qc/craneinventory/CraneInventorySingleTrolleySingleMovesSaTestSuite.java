/*
 * Runs acceptance tests of crane slot occupancy for a single-trolley quay crane that moves one
 * 40-foot container at a time, in both discharge and load. Each test builds a crane and move
 * model, writes it through the harness, looks up the crane slots the container will pass through,
 * enables event distribution, and dispatches the work assignment. It then subscribes to occupant
 * updates for the unit at those slots, drives the container through the crane steps in order, and
 * asserts that the update events were observed. Two private helpers query occupants inside a
 * session.
 */
package com.talbero.control.business.qc.craneinventory;

import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.CsoPosition;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.api.ICraneInventoryManager;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;
import com.talbero.yard.business.model.CraneSlotOccupant;

import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test suite includes system acceptance tests for quay cranes with single trolley.
 * <p>
 * Tests non twin discharge and load moves on single trolley QCs.
 *
 */
public class CraneInventorySingleTrolleySingleMovesSaTestSuite extends BaseCraneInventoryTest implements QuayCraneMixin {

  private static final Logger LOGGER = Logger.getLogger(CraneInventorySingleTrolleySingleMovesSaTestSuite.class);

  /**
   * Gives the base test class this suite's own logger.
   */
  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Test
  public void testVesselDischarge() throws InterruptedException, BizViolation {

    final QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    final QcMoveBuilder move = builder.createDischargeMove();
    // The model is written before the slot lookups and the dispatch, which both use keys taken
    // from the builder.
    harness().writeModel(builder);

    final CsoPosition mainTrolleyPos = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.MainTrolley);
    final CsoPosition backreachPos = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach);

    // Event distribution is turned on before dispatch and subscription so that the occupant events
    // raised by the steps below can reach the check at the end.
    enableEventDistribution();

    // Discharge dispatch passes null for the work instruction key, while the load test passes the
    // move's own key.
    WorkflowExecution e = dispatchQcWorkAssignment(builder.getQcGKey(), move.getUnitRef(), move.getTranId(), EciCraneLiftMode.SINGLE, null);
    // The unit is watched at both slots it visits on discharge: first the main trolley, then the
    // backreach.
    subscribeForOccupantUpdatedEventAtPositions(move.getUnitRef(), mainTrolleyPos, backreachPos);

    // The container goes from vessel to main trolley and then to backreach as a 40-foot box; its
    // unit id is supplied only after it reaches the backreach, as an unknown container.
    move(e, move.getPosOnVessel(), mainTrolleyPos.getPosition(), EquipBasicLengthEnum.BASIC40);
    move(e, mainTrolleyPos.getPosition(), backreachPos.getPosition(), EquipBasicLengthEnum.BASIC40);
    identifyUnknownContainer(e, move.getUnitId());
    containerOffQc(e);

    assertSlotOccupantUpdatedEventObserved();
  }

  @Test
  public void testVesselLoad() throws InterruptedException, BizViolation {

    final QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    // The load move is built with the container already on the backreach, so only the main trolley
    // slot is looked up and subscribed.
    final QcMoveBuilder move = builder.createLoadMove().moveToBackreach();

    harness().writeModel(builder);

    final CsoPosition mainTrolleyPos = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.MainTrolley);

    enableEventDistribution();

    WorkflowExecution e = dispatchQcWorkAssignment(builder.getQcGKey(), move.getUnitRef(), move.getTranId(), EciCraneLiftMode.SINGLE, move.getWiGkey());
    subscribeForOccupantUpdatedEventAtPositions(move.getUnitRef(), mainTrolleyPos);

    // The container is moved onto the main trolley by its unit facility visit key, identified as
    // known, and then carried to its vessel position.
    moveCtrFromBackReachToMainTrolley(e, move.getUfv().getUfvGkey(), mainTrolleyPos.getPosition());
    identifyKnownContainer(e);
    moveKnownContainer(e, mainTrolleyPos.getPosition(), move.getPosOnVessel(), EquipBasicLengthEnum.BASIC40);
    containerOffQc(e);

    assertSlotOccupantUpdatedEventObserved();
  }

  private int getNumApronCso() {
    // Counts apron-type occupants across the whole table, with no crane filter, inside a session;
    // a null query result counts as zero.
    return (Integer) session().openAndGet(() -> {
      DomainQuery dq = QueryUtils.createDomainQuery("CraneSlotOccupant").addDqPredicate(PredicateFactory.eq(YardField.CSO_SLOT_TYPE, CraneSlotTypeEnum.Apron));

      List<CraneSlotOccupant> csoList = (List<CraneSlotOccupant>) Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
      return csoList == null ? 0 : csoList.size();
    });
  }

  /**
   * With inIsOccupant true, the unit must have an occupant at exactly inOpsPosId. With false, the
   * check passes when the unit has no occupant or sits at another position. Failures surface
   * through the JUnit assertions, so the method returns true whenever it completes.
   */
  private boolean assertSlotOccupant(String inUnitId, String inOpsPosId, boolean inIsOccupant) {
    return (Boolean) session().openAndGet(() -> {
      ICraneInventoryManager ciManager = (ICraneInventoryManager) getBean(BeanFactoryKeyEnum.ROASTERY, "craneInventoryManager");
      CraneSlotOccupant cso = ciManager.findByUnitId(inUnitId);
      if (inIsOccupant) {
        Assert.assertNotNull(cso);
        Assert.assertTrue(cso.getCsoOperationalPosId().equals(inOpsPosId));
      } else {
        if (cso != null) {
          Assert.assertFalse(cso.getCsoOperationalPosId().equals(inOpsPosId));
        }
      }
      return true;
    });
  }
}
