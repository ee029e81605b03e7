/*
 * Applies a truck position report from the event bus. It reads the truck id and yard slot, then,
 * in one persistence transaction, turns the slot into a yard position and finds the truck's active
 * visit details. It looks up the exchange lane named by the position's bin and writes position and
 * lane onto the visit and lane onto its active transactions. For receival transactions whose
 * appointed lane equals that lane, it also updates the unit's last known position. Problems found
 * inside the transaction are logged and end the callback early without adding messages. Only
 * errors the persistence template reports become a severe processing message on the caller's
 * collector.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.RoadField;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.road.business.util.TransactionTypeUtil;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TODO Fix failure scenario - truck not found, etc.
 * */

public class OtrStatusEventBusProcessor extends BaseEciEventBusProcessor {

  /**
   * Bean id returned by getAfterTestComponentBeanId.
   */
  private static final String OTR_STATUS_EVENT_BUS_TEST_COMPONENT = "otrStatusEventBusTestComponent";

  @Override
  public void process(@NotNull final IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
    LOGGER.debug("Event start to process " + inEvent);

    final String truckId = (String) inEvent.getFieldValue(RoadField.TVDTLS_TRUCK_ID);
    final String posSlot = (String) inEvent.getFieldValue(ArgoField.POS_SLOT);
    LOGGER.info("Processing OtrStatusEventBusProcessor with truck id: " + truckId + ", pos slot: " + posSlot);

    UserContext userContext = inEvent.getUserContext();
    PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
    MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
      protected void doInTransaction() {
        LocPosition locPosition;
        try {
          // Builds the position in the thread's yard with a 20-foot basic length; a BizViolation
          // means the slot is not a valid yard position, and the callback stops with nothing
          // changed.
          locPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), posSlot, "", EquipBasicLengthEnum.BASIC20, true);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(posSlot + " is not a yard position");
          // Returning here ends the callback normally, so the template records no error and the
          // caller's collector receives nothing for this case.
          return;
        }

        TruckVisitDetails truckVisitDetails = getActiveTruckVisitDetails(truckId);
        if (truckVisitDetails == null) {
          LOGGER.error("No active truck visit details could be found for truck Id: " + truckId);
          return;
        }

        // The lane is resolved first because both updates below write it.
        ExchangeLane currentExchangeLane = getCurrentExchangeLane(truckVisitDetails, locPosition);

        updateTruckVisitDetailsPosition(truckVisitDetails, locPosition, currentExchangeLane);
        setTruckTransactionExchangeLaneAndUfvLastKnownPosition(truckVisitDetails, locPosition, currentExchangeLane);
      }
    });

    // Only errors recorded by the template reach this point; the caller gets a severe
    // ECI_PROCESSING_ERROR message carrying the event text.
    if (messageCollector.hasError()) {
      String complaint = "Could not process OtrStatusEvent " + inEvent;
      LOGGER.error(complaint + " : " + messageCollector);
      inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR, complaint, null);
    }

  }

  private static TruckVisitDetails getActiveTruckVisitDetails(String inTruckId) {
    // An empty result makes this method return null, and process then logs and stops without
    // changes.
    List<TruckVisitDetails> truckVisitDetailsList = TruckVisitDetails.findTruckVisitByTruckId(inTruckId,1);
    if(truckVisitDetailsList.isEmpty()) {
      return null;
    }
    // When several visits match, an error is logged and the first element of the list is used.
    if (truckVisitDetailsList.size() > 1) {
      LOGGER.error("More than one active truck visit details found for truck Id: " + inTruckId + ", updating first one's location");
      //todo truck vehicle Id important and parameter it return need to be match to get correct tvdltls - need to finish out in memory query
    }
    return truckVisitDetailsList.get(0);
  }

  private static void updateTruckVisitDetailsPosition(TruckVisitDetails inTruckVisitDetails, LocPosition inLocPosition, ExchangeLane inCurrentExchangeLane) {
    inTruckVisitDetails.setTvdtlsPosition(inLocPosition);
    inTruckVisitDetails.setTvdtlsExchangeLane(inCurrentExchangeLane);
  }

  //todo exchange already in transaction?
  private static void setTruckTransactionExchangeLaneAndUfvLastKnownPosition(TruckVisitDetails inTruckVisitDetails, LocPosition inLocPosition, ExchangeLane inCurrentExchangeLane) {
    // Each transaction from getActiveTransactions is checked again with isActive, and every one
    // that passes gets the current lane.
    inTruckVisitDetails.getActiveTransactions().forEach(truckTransaction -> {
      if (truckTransaction.isActive()) {
        truckTransaction.setTranExchangeLane(inCurrentExchangeLane);

        //todo check for a better way to unify the ExchangeLane object compare
        ExchangeLane appointedLane = truckTransaction.getTranAppointedExchangeLane();
        // The unit's last known position is updated only when the appointed lane is non-null,
        // equals the current lane and the transaction subtype is a receival.
        if (appointedLane != null && appointedLane.equals(inCurrentExchangeLane) && TransactionTypeUtil.isReceival(truckTransaction.getTranSubType())){
          // if appointed lane is different than current position, the point of that is the wrong lane and we should not update
          UnitFacilityVisit ufv = truckTransaction.getTranUfv();
          //todo if the same ctr visits to the same place twice update timestamp
          ufv.updateLastKnownPosition(inLocPosition, new Date());
        }
      }
    });
  }

  private static ExchangeLane getCurrentExchangeLane(TruckVisitDetails inTruckVisitDetails, LocPosition inLocPosition) {
    // The lane id is the name returned by the bin's getAbnName; the lane then gets the current
    // time as in-lane time and the truck visit's carrier visit.
    ExchangeLane currentExchangeLane = ExchangeLane.findById(inLocPosition.getPosBin().getAbnName());
    currentExchangeLane.setLaneInLaneTime(new Date());
    currentExchangeLane.setLaneCarrierVisit(inTruckVisitDetails.getCvdCv());
    return currentExchangeLane;
  }

  private static final Logger LOGGER = Logger.getLogger(OtrStatusEventBusProcessor.class);


  public String getAfterTestComponentBeanId() {
    return OTR_STATUS_EVENT_BUS_TEST_COMPONENT;
  }
}
