/*
 * Base class for tests of a generator that turns work assignment bus events into ECI order
 * messages. setUp switches bus event distribution off. The helpers load a work assignment by gkey
 * and mark it COMPLETED. generateEciOrderMessages builds a DB_ENTITY_UPDATED event keyed only by
 * that gkey. It hands the event straight to the subclass's generator, which writes its messages
 * into the caller's collection.
 */
package com.talbero.control.esb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class BaseWaEventToOrderTransformerSaTestCase extends BaseMockEciControlTestCase {
  protected BaseWaEventToOrderTransformerSaTestCase(@NotNull final String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // Tests here pass events to the generator themselves through generateEciOrderMessages rather
    // than relying on bus delivery.
    EventBusTestUtils.setEventDistribution(false);
  }

  @NotNull
  protected static WorkAssignment getWa(@NotNull final Serializable inWaGkey) {
    // A missing entity comes back as null; fail throws, so the method never returns null.
    WorkAssignment wa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
    if (wa == null) {
      fail(String.format("can't load WA(%s)", inWaGkey));
    }

    return wa;
  }

  protected static void completeWa(@NotNull final WorkAssignment inWorkAssignment) {
    inWorkAssignment.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
  }

  protected void generateEciOrderMessages(@NotNull final Serializable inWaGkey, @NotNull final Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
    // The attribute map holds only the WA gkey, under the same field the event names as its
    // primary key field.
    final Map<MetafieldId, Serializable> attributes = Collections.singletonMap(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
    final IBusEvent busEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(), WorkAssignment.class.getSimpleName(), ArgoField.WORKASSIGNMENT_GKEY, attributes);
    // inOutEciMessages is both input and output: the generator adds its messages to the caller's
    // collection, which the test then inspects.
    getOrderTransformer().generateEciMessages(busEvent, inOutEciMessages);
  }

  protected abstract IBusEventToEciMessageGenerator getOrderTransformer();
}
