/*
 * Handles a UTR status event by reporting the event's CHE and slot as a last known position to the
 * ECN4 service. Inside a persistence transaction it loads the CHE, turns the slot into a yard
 * position for the thread's yard, and sends a LastKnownPositionRequest bento. The response counts
 * as success only when its "result" field is 0. A missing CHE, an unresolvable slot and a non-zero
 * result are only logged. BizViolations from sending are registered on the transaction collector,
 * and an error there adds a SEVERE message to the caller's collector.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.bento.EcBentoHelper;
import com.talbero.argo.business.ecn4.Ecn4BentoClient;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UtrStatusEventBusProcessor extends BaseEciEventBusProcessor {

	private static final String UTR_STATUS_EVENT_BUS_TEST_COMPONENT = "utrStatusEventBusTestComponent";

	public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
		LOGGER.debug("Event start to process " + inEvent);
		//Extract the data that we need from the event to be processed.
		final Long cheGkey = (Long) inEvent.getFieldValue(ArgoField.CHE_GKEY);
		final String posSlot = (String) inEvent.getFieldValue(ArgoField.POS_SLOT);
		UserContext userContext = inEvent.getUserContext();
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
		MessageCollector messageCollector = persistenceTemplate.invoke(
				new CarinaPersistenceCallback() {
					protected void doInTransaction() {
						// A missing CHE returns after logging, without adding an error, so the
						// caller's collector is not touched.
						Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
				        if(che == null) {
					        LOGGER.error("No CHE could be found for cheGkey: " + cheGkey);
					        return;
				        }
						try {
							// A slot that does not resolve throws BizViolation, which is logged
							// here; sendLastKnownPositionRequestBento is then skipped.
							LocPosition locPosition = LocPosition.createYardPosition(
									ContextHelper.getThreadYard(), posSlot, "", EquipBasicLengthEnum.BASIC20, true);
							LOGGER.info("che: " + che);
							LOGGER.info("locPosition: " + locPosition);
							sendLastKnownPositionRequestBento(che, locPosition);

						} catch (BizViolation inBizViolation) {
							LOGGER.error(String.format("Cannot resolve %s to a valid yard position.", posSlot));
						}
					}
				}
		);
		// Only errors left in the returned collector reach the caller, as one SEVERE
		// ECI_PROCESSING_ERROR message.
		if (messageCollector.hasError()) {
			String complaint = "Could not process UtrStatusEvent " + inEvent;
			LOGGER.error(complaint + " : " + messageCollector);
			inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR, complaint, null);
		}
	}

	/**
	 * Must run inside a transaction, because its failure path uses the bound TransactionParms
	 * collector.
	 */
	protected void sendLastKnownPositionRequestBento(Che inChe, LocPosition inLocPosition) {
		BentoNode lkpRequestBento = new BentoNode("LastKnownPositionRequest");
		lkpRequestBento.addString("cheNaturalKey", inChe.getCheShortName());
		// shortValue keeps only the low 16 bits, so CHE ids outside -32768..32767 are sent as
		// different numbers.
		lkpRequestBento.addShort("cheId", inChe.getCheId().shortValue());
		lkpRequestBento.addString("lastKnownPosition", inLocPosition.getPosSlot());
		try {
			Message response = processBento(lkpRequestBento);
			BentoNode responseBento = getBentoHelper().extractBentoFromMessage(response);
			// A non-zero result is logged and treated as finished; it is not recorded as a
			// message.
			if (0 != responseBento.getInteger("result")) {
				LOGGER.error("Bento request " + lkpRequestBento.writeToBentoTextString() + " did NOT return success: " + responseBento.writeToBentoTextString());
				return;
			}

			LOGGER.debug("Bento request " + lkpRequestBento.writeToBentoTextString() + "returned success: " + responseBento.writeToBentoTextString());
		} catch (BizViolation inBizViolation) {
			// Registering instead of rethrowing lets the transaction complete while recording the
			// failure.
			TransactionParms.getBoundParms().getMessageCollector().registerExceptions(inBizViolation);
		}
	}

	protected Message processBento(BentoNode inLastKnownPositionRequestBento) throws BizViolation {
		Message msg = new Message(7);

		LOGGER.debug("Sending Truck Position Update Bento message: " + inLastKnownPositionRequestBento);
		try {
			// A write failure is converted into a BizViolation with ECN4_TPC_ERROR, so callers
			// handle a single exception type.
			inLastKnownPositionRequestBento.writeToStream(msg);
		} catch (IOException e) {
			LOGGER.error("Error writing last known position request bento message to stream",e);
			throw BizViolation.create(ArgoPropertyKeys.ECN4_TPC_ERROR, null);
		}

		// Sends the message and waits for the reply for the thread's yard; the reply is parsed by
		// the bento helper in the caller.
		return Ecn4BentoClient.processWithResponse(msg, ContextHelper.getThreadYard());

	}

	private static EcBentoHelper getBentoHelper() {
		// The helper is fetched from the bean registry on each call rather than cached.
		return (EcBentoHelper) Roastery.getBean("ecBentoHelper");
	}

	/**
	 * For ECI internal Junits and @Autowired annotation tests
	 * @return the bean id of the test component
	 */
	public String getAfterTestComponentBeanId() {
		// Constant bean id used by test wiring.
		return UTR_STATUS_EVENT_BUS_TEST_COMPONENT;
	}
	private static final Logger LOGGER = Logger.getLogger(UtrStatusEventBusProcessor.class);
}
