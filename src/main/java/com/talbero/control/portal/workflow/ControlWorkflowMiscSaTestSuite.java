/*
 * Checks that events for a straddle carrier, a CHE kind that is not automated, start no workflow.
 * It creates or finds CHE SC01 and a work assignment for it in one committed session. Publishing
 * DB_ENTITY_CREATED must return the no-new-workflow marker, and an ECI_CHE_RESET for the same map
 * must then complete without throwing.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * @noinspection WeakerAccess
 */
public class ControlWorkflowMiscSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

  public ControlWorkflowMiscSaTestSuite(final String inS) {
    super(inS);
    LOGGER.setLevel(Level.DEBUG);
  }

  public void testNonAutoCheEventsIgnored() throws Exception {
    startHibernateAtYard1111();
    Che strad = ControlTestUtils.findOrCreateChe("SC01", CheKindEnum.SC, null, null);
    WorkAssignment stradWa = WorkAssignment.create(strad);
    Long stradWaGkey = stradWa.getWorkassignmentGkey();
    endHibernate();

    Map<MetafieldId, Serializable> stradEventMap = handlerInputMap(stradWaGkey);

    // The true flag and null last argument make publishEvent return the name of any launched
    // workflow, which the next line compares.
    final String workflowName = publishEvent(BusEventTypeEnum.DB_ENTITY_CREATED, stradEventMap, true, null);
    assertEquals("<no_new_wf>", workflowName);

    // No assertion follows, so this step passes only if publishing the reset for the non-automated
    // CHE raises no exception.
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, stradEventMap);
  }

  private static final Logger LOGGER = Logger.getLogger(ControlWorkflowMiscSaTestSuite.class);
}
