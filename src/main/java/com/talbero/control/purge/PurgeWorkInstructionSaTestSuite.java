/*
 * Builds the test entity for a purge test: a WorkInstruction with a yard position and an alarm
 * tied to a newly saved event. All of the work runs inside one persistence callback. That callback
 * saves an event, creates the position, creates the alarm from the event and records the alarm's
 * gkey as a child. It then saves the instruction and stores its key with setResult. After invoke
 * returns, the collected messages must show success before that key is read back from the template
 * and returned to the base test case.
 */
package com.talbero.control.purge;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.EcAlarm;
import com.talbero.argo.purge.AbstractPurgeManagerTestCase;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventEcAlarm;
import com.talbero.services.business.rules.EventType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Test purging a WorkInstruction that has a yard position and an event alarm.
 */
public class PurgeWorkInstructionSaTestSuite extends AbstractPurgeManagerTestCase {
  public PurgeWorkInstructionSaTestSuite(String inName) {
    super(inName);
  }

  @NotNull
  public UserContext getUserContext() {
    return getTestUserContextAtYrd1111();
  }

  @NotNull
  public Class getEntityClass() {
    return WorkInstruction.class;
  }

  @NotNull
  public Serializable buildTestEntity() {
    // The template runs the callback under this user context and keeps the value passed to
    // setResult; invoke returns the messages gathered during the run.
    PersistenceTemplate pt = new PersistenceTemplate(getUserContext());
    MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
      protected void doInTransaction() {
        // -------------------------------------------
        // Create the event
        // -------------------------------------------
        String evtDescription = "deletion test";
        EventType eventType = EventType.findOrCreateEventType("DELETION_TEST", evtDescription, LogicalEntityEnum.VES, null);
        // The type is made ACTIVE before the event that references it is saved.
        eventType.setLifeCycleState(LifeCycleStateEnum.ACTIVE);
        Event event = new Event();
        event.setFieldValue(ServicesField.EVNT_EVENT_TYPE, eventType);
        event.setFieldValue(ServicesField.EVNT_COMPLEX, ContextHelper.getThreadComplex());
        event.setFieldValue(ServicesField.EVNT_APPLIED_BY, ContextHelper.getThreadUserId());
        event.setFieldValue(ServicesField.EVNT_APPLIED_TO_CLASS, LogicalEntityEnum.VES);
        // The event targets a fixed entity key, 1 as both primary and natural key, within the
        // thread's complex and yard 1111.
        event.setFieldValue(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, 1L);
        event.setFieldValue(ServicesField.EVNT_APPLIED_TO_NATURAL_KEY, "1");
        event.setFieldValue(ServicesField.EVNT_YARD, getYrd1111().getPrimaryKey());
        // The event must be saved before the alarm below is created from it.
        HibernateApi.getInstance().save(event);
        // -------------------------------------------
        // Make a work instruction
        // -------------------------------------------
        WorkInstruction wi = WorkInstruction.createWorkInstruction();
        // Give the WI a yard position
        LocPosition yardPos = null;
        try {
          // Position B221G.2 in yard 1111 is created for a 20-foot basic length; creation can
          // raise BizViolation, which is reported as a test failure.
          yardPos = LocPosition.createYardPosition(getYrd1111(), "B221G.2", null, EquipBasicLengthEnum.BASIC20, false);
        }
        catch (BizViolation bv) {
          failOnException("cannot create position:", bv);
        }
        wi.setFieldValue(MovesField.WI_POSITION, yardPos);
        // Link an alarm for the event, registered as a child entity
        EventEcAlarm alarm = EventEcAlarm.createEventEcAlarm(event);
        Serializable ecAlarmGkey = alarm.getEcalarmGkey();
        addChild(EcAlarm.class.getName(), ecAlarmGkey);
        // The alarm is attached as a one-element immutable list from Collections.singletonList.
        wi.setFieldValue(MovesField.WI_ALARMS, Collections.singletonList(alarm));
        // Persist the object
        Serializable pk = HibernateApi.getInstance().save(wi);

        // Record the primary key as the result
        setResult(pk);
      }
    });

    // Success is checked first so that the key stored by setResult is returned only from a
    // completed build.
    assertTrueResponseSuccess("Cannot build entity: ", mc);
    return (Serializable) pt.getResult();
  }
}
