/*
 * Handles bus events that report a CHE's new last-known position, and decides whether an AGV has
 * reached the transfer-zone stack that serves the rack it is to collect from. The process method
 * reads the CHE gkey and position from the event, then runs a chain of filters inside one
 * persistence transaction: CHE kind and job step state, the kind of stack arrived at, the active
 * ITV_RECEIVE work assignment, and its first work instruction. Any failed filter returns early,
 * leaving the shared eventMap empty. Only when every filter passes are the work assignment and
 * instruction gkeys put in the map. After the transaction, a non-empty map makes the method
 * enqueue an AGV-destination service request.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgvRackTpArrivalEventBusProcessor extends BaseEciEventBusProcessor {

  public static final java.lang.String BEAN_ID = "agvRackTpArrivalEventBusProcessor";
  @Override
  public void process(@NotNull IBusEvent inEvent, Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("event start to process " + inEvent);
    }

    final Long cheGkey = (Long) inEvent.getFieldValue(ArgoField.CHE_GKEY);
    if (cheGkey == null) {
      // The error is reported through the inherited errorMessage helper, and nothing else runs.
      errorMessage(String.format("che gkey is null for(%s)", inEvent), inOutMessageCollector);
      return;
    }

    final LocPosition newLocPosition = (LocPosition) inEvent.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
    if (newLocPosition == null) {
      // Quiet return: a position update without a position has nothing to check.
      LOGGER.debug(String.format("LocPosition is null for cheGkey(%s)", cheGkey));
      return;
    }

    UserContext userContext = inEvent.getUserContext();
    assert (userContext != null) : "user context is null";

    // The callback below cannot assign to a local variable of this method, so this map carries its
    // result out. It is either empty or holds both gkeys, because both puts come at the very end
    // of the callback.
    final Map<MetafieldId, Serializable> eventMap = new HashMap<MetafieldId, Serializable>();

    // Create a template bound with the current user context
    PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
    // The callback runs in a transaction bound to the event's user context. The returned collector
    // holds any errors raised during that transaction.
    MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
      protected void doInTransaction() {
        Che che = Che.hydrate(cheGkey);
        assert (che != null) : "che is null";

        //filter by cheKind
        if (!CheKindEnum.AGV.equals(che.getCheKindEnum())) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is not an %s", ControlUtils.describeChe(che), CheKindEnum.AGV.getName()));
          }
          return;
        }

        // Only AGVs that are heading to a row to collect a container, or are waiting at a parallel
        // buffer, go on.
        if (!CheJobStepStateEnum.TOROWTOCOLLECTCNTR.equals(che.getCheJobStepStateEnum()) &&
                !CheJobStepStateEnum.ATPARALLELBUFFER.equals(che.getCheJobStepStateEnum())) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is in %s", ControlUtils.describeChe(che), che.getCheJobStepStateEnum().getName()));
          }
          return;
        }

        //did it arrived in a rack tp position
        Yard yard = ContextHelper.getThreadYard();
        AbstractBin yardModel = (yard != null) ? yard.getYrdBinModel() : null;
        // A missing yard, bin model or slot string makes posBin null, so the check below rejects
        // the position instead of failing.
        AbstractBin posBin = (yardModel != null && newLocPosition.getPosSlot() != null ) ? yardModel.findDescendantBinFromInternalSlotString(newLocPosition.getPosSlot(), null) : null;
        // The stack test comes before the downcast, and || stops at the first failing test. So
        // getOwningBlock is only reached for a bin that is a YardStack, and its block must be a
        // straddle transfer zone.
        if (posBin == null || !AbstractBin.isBinInstanceOf(posBin, YardStack.class) || !YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(YardStack.downcast(posBin).getOwningBlock().getAyblkBlockType())) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("The new position(%s) is not a TpStack for %s", newLocPosition, ControlUtils.describeChe(che)));
          }
          return;
        }

        // get the work assignment for ITV_RECEIVE
        IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
        // Exactly one active ITV_RECEIVE assignment is required: zero, several or a null list all
        // end processing.
        List<WorkAssignment> waList = controlFinder.findActiveWAsForChe(che, WaMovePurposeEnum.ITV_RECEIVE);

        //filter by work assignment
        if (null == waList || waList.size() != 1) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("expected single ITV_RECEIVE WA for(%s), found(%s)", ControlUtils.describeChe(che), waList));
          }
          return;
        }

        WorkAssignment firstWa = waList.get(0);

        // filter by wi
        List<WorkInstruction> workInstructions = ControlUtils.listWisForWa(firstWa);
        if (null == workInstructions || workInstructions.isEmpty()) {
          LOGGER.error("No work instructions found for " + firstWa.describeWa());

          return;
        }

        // Only the first instruction of the assignment is checked and published, even when the
        // list holds more than one.
        WorkInstruction firstWi = workInstructions.get(0);
        assert (firstWi != null) : "firstWi is null";
        UnitFacilityVisit unitFacilityVisit = firstWi.getWiUfv();
        assert (unitFacilityVisit != null) : "unitFacilityVisit is null";

        LocPosition wiLocPosition = firstWi.getWiFromPosition();
        if (null == wiLocPosition) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s position is null", ControlUtils.describeWi(firstWi)));
          }
          return;
        }

        LocPosition ufvLastPosition = unitFacilityVisit.getUfvLastKnownPosition();
        if (null == ufvLastPosition) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s position is null", unitFacilityVisit));
          }
          return;
        }

        // Goes on only while the unit's last known position still equals the instruction's
        // from-position.
        if (!wiLocPosition.equals(ufvLastPosition)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("wiLocPosition(%s) is not equal to wiLocPosition(%s)", wiLocPosition, ufvLastPosition));
          }
          return;
        }

        // Both positions are equal at this point, so this tests whether the unit's current
        // position is a rack position.
        if (!wiLocPosition.isRack()) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s position is not a Rack position", ControlUtils.describeWi(firstWi)));
          }
          return;
        }

        //filter by yard section
        YardSection newYardSection = getYardSection(newLocPosition);
        if (newYardSection == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("updated position(%s) does not have any section", newLocPosition));
          }
          return;
        }

        // The section of the stack the AGV arrived at must be the parent bin of the rack position
        // the unit is taken from. If the AGV arrives at a transfer-zone stack in another section,
        // nothing is enqueued.
        if (!newYardSection.equals(wiLocPosition.getPosBin().getAbnParentBin())) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("wiLocPosition(%s) is not in the new yardSection(%s)", wiLocPosition, newYardSection));
          }
          return;
        }

        eventMap.put(ArgoField.WORKASSIGNMENT_GKEY, firstWa.getWorkassignmentGkey());
        eventMap.put(MovesField.WI_GKEY, firstWi.getWiGkey());
      }
    });

    // A transaction error is logged and added to the caller's collector as SEVERE. The enqueue
    // step below still depends only on whether the map holds keys.
    if (messageCollector.hasError()) {
      String complaint = String.format("could not publish the event(%s) for cheGkey(%s)", BusEventTypeEnum.ECI_AGV_AT_DESTINATION.getKey(), cheGkey);
      LOGGER.error(String.format("%s: %s", complaint, messageCollector));
      inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR, complaint, null);
    }

    LOGGER.debug("eventMap.isEmpty() = " + eventMap.isEmpty());
    if (!eventMap.isEmpty()) {
      IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker) PortalApplicationContext.getBean("eciServiceInvoker");
      // The work assignment gkey is cast back to Long. The instruction gkey is passed on as the
      // Serializable stored in the map.
      eciServiceInvoker.enqueueAgvDestinationServiceRequest(userContext, (Long) eventMap.get(ArgoField.WORKASSIGNMENT_GKEY), eventMap.get(MovesField.WI_GKEY));
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(BusEventTypeEnum.ECI_AGV_AT_DESTINATION.getKey() + " enqueue " + inEvent);
    }
  }

  @Nullable
  private YardSection getYardSection(@NotNull LocPosition inLocPosition) {
    YardSection YardSection = null;
    if (AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), YardStack.class)) {
      // The parent bin is downcast through HibernateApi to YardSection rather than with a plain
      // cast.
      YardSection = (YardSection) HibernateApi.getInstance().downcast(inLocPosition.getPosBin().getAbnParentBin(), YardSection.class);
    }

    return YardSection;
  }

  /**
   * Names the test component bean tied to this processor, which the base class can look up after
   * processing.
   */
  public String getAfterTestComponentBeanId() {
    return AGV_RACK_ARRIVAL_EVENT_BUS_TEST_COMPONENT;
  }


  private static final String AGV_RACK_ARRIVAL_EVENT_BUS_TEST_COMPONENT = "agvRackTpArrivalEventBusTestComponent";


  /**
   * Most messages are built only when debug logging is enabled. The exceptions are the
   * missing-instruction error and the transaction-error report, which log at error level.
   */
  private static final Logger LOGGER = Logger.getLogger(AgvRackTpArrivalEventBusProcessor.class);
}
