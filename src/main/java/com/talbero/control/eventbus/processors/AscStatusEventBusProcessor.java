/*
 * Applies a bus event about an automated CHE's status to the matching Che record. processInternal
 * reads the che gkey from the event and copies each relevant field the event carries into a
 * FieldChanges. When a status enum is present, it registers an event code through the control
 * facade. In a persistence transaction it updates the status and records or acknowledges an
 * offline service event, then submits the collected changes as a separate CRUD request. process
 * logs any throwable and rethrows it.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.CrudOperation;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class AscStatusEventBusProcessor extends BaseEciEventBusProcessor {
	private static final Logger LOGGER = Logger.getLogger(AscStatusEventBusProcessor.class);

	private static final String ASC_STATUS_EVENT_BUS_TEST_COMPONENT = "ascStatusEventBusTestComponent";

	/**
	 * Wraps processInternal so a failure is logged with its stack trace before the same throwable
	 * is rethrown unchanged to the caller.
	 */
	@Override
	public void process(@NotNull final IBusEvent inEvent, @Nullable final Map inProperties, @NotNull final MessageCollector inOutMessageCollector) {
		try {
			processInternal(inEvent, inProperties, inOutMessageCollector);

		} catch (final Throwable inThrowable) {
			LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(inThrowable, "re-throwing"), inThrowable);
			throw inThrowable;
		}
	}

	public String getAfterTestComponentBeanId() {
		return ASC_STATUS_EVENT_BUS_TEST_COMPONENT;
	}

	private static void processInternal(@NotNull final IBusEvent inEvent, @Nullable final Map inProperties, @NotNull final MessageCollector inOutMessageCollector) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Event start to process " + inEvent);
		}

		final Long cheGkey = (Long) inEvent.getFieldValue(ArgoField.CHE_GKEY);
		// Without a gkey there is no record to target, so an error goes to the caller's collector
		// and nothing is registered, updated or written.
		if (cheGkey == null) {
			errorMessage(String.format("che gkey is null for(%s)", inEvent), inOutMessageCollector);
			return;
		}

		final FieldChanges changes = new FieldChanges();

		// Only fields present on the event are copied, so absent ones leave stored values alone; a
		// field that is present but holds null is still written as null.
		if (inEvent.isFieldPresent(ArgoField.CHE_AUTO_CHE_WORK_STATUS)) {
			final String cheAutoCheWorkStatus = (String) inEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_WORK_STATUS);
			changes.setFieldChange(ArgoField.CHE_AUTO_CHE_WORK_STATUS, cheAutoCheWorkStatus);
		}

		if (inEvent.isFieldPresent(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS)) {
			final String cheAutoCheOperationalStatus = (String) inEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS);
			changes.setFieldChange(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheAutoCheOperationalStatus);
		}

		if (inEvent.isFieldPresent(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS)) {
			final String cheAutoCheTechnicalStatus = (String) inEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
			changes.setFieldChange(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, cheAutoCheTechnicalStatus);
		}

		// lastTime is read unconditionally because the status update and event registration below
		// use it even when the event has no location.
		Date lastTime = (Date) inEvent.getFieldValue(ArgoField.CHE_LAST_TIME);

		final String posSlot;
		final LocPosition locPosition = (LocPosition) inEvent.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		if (locPosition == null) {
			posSlot = null;
		} else {
			// The last time is stored only together with a location, so an event carrying a time
			// but no position does not change the stored time.
			if (lastTime != null) {
				changes.setFieldChange(ArgoField.CHE_LAST_TIME, lastTime);
			}
			changes.setFieldChange(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPosition);
			posSlot = locPosition.getPosSlot();
		}


		// A non-empty slot on the location wins: the position is then built by Che.cheLastPosition
		// from the location type and slot, replacing any CHE_LAST_POSITION on the event. With a
		// null location or an empty slot, the event's own value is used if present.
		if (posSlot == null || posSlot.isEmpty()) {
			if (inEvent.isFieldPresent(ArgoField.CHE_LAST_POSITION)) {
				final String cheLastPosition = (String) inEvent.getFieldValue(ArgoField.CHE_LAST_POSITION);
				changes.setFieldChange(ArgoField.CHE_LAST_POSITION, cheLastPosition);
			}
		} else {
			final String cheLastPosition = Che.cheLastPosition(locPosition.getPosLocType(), posSlot);
			changes.setFieldChange(ArgoField.CHE_LAST_POSITION, cheLastPosition);
		}

		if (inEvent.isFieldPresent(ArgoField.CHE_SUSPEND_AUTO_DISPATCH)) {
			final Boolean cheSuspendAutoDispatch = (Boolean) inEvent.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH);
			changes.setFieldChange(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, cheSuspendAutoDispatch);
		}

		// The enum is read before the presence check, and the same value is reused inside the
		// transaction. The event code is registered here, before the transaction, so it is
		// registered even if the transaction later fails.
		final CheStatusEnum cheStatusEnum = (CheStatusEnum) inEvent.getFieldValue(ArgoField.CHE_STATUS_ENUM);
		if (inEvent.isFieldPresent(ArgoField.CHE_STATUS_ENUM) && cheStatusEnum != null) {
			registerEcEvent(inEvent.getUserContext(), cheGkey, cheStatusEnum, lastTime);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Register status change EcEvent for che(GKEY=%s): %s", cheGkey, cheStatusEnum));
			}
		}
		if (inEvent.isFieldPresent(ArgoField.CHE_TWIN_LIFT_CAPABLE)) {
			final Boolean isTwinLiftCapable = (Boolean) inEvent.getFieldValue(ArgoField.CHE_TWIN_LIFT_CAPABLE);
			changes.setFieldChange(ArgoField.CHE_TWIN_LIFT_CAPABLE, isTwinLiftCapable);
		}
		final UserContext userContext = inEvent.getUserContext();
		assert userContext != null : "user context is null";
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
				assert che != null : "che is null for cheGkey:" + cheGkey;
				// Uses the event's flag when present, even if null, and falls back to the value
				// already stored on the Che.
				Boolean cheAutoSuspendDispatch = inEvent.isFieldPresent(ArgoField.CHE_SUSPEND_AUTO_DISPATCH) ?
						(Boolean) inEvent.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH) : che.getCheSuspendAutoDispatch();

				if (inEvent.isFieldPresent(ArgoField.CHE_STATUS_ENUM) && cheStatusEnum != null) {
					che.updateCheStatusEnum(cheStatusEnum, lastTime);
				}
				// For an offline Che: record a service event if dispatch is suspended, otherwise acknowledge it
				if (!ControlUtils.isCheOnline(che)) {
					// BooleanUtils.isTrue treats null as false, so an offline Che with no suspend
					// flag gets its service event acknowledged rather than recorded.
					if (BooleanUtils.isTrue(cheAutoSuspendDispatch)) {
						ControlUtils.recordServiceEventCheOffline(cheGkey, userContext);
					} else {
						ControlUtils.acknowledgeServiceEventOnCheOnline(cheGkey, userContext);
					}
				}
			}
		});
		// Transaction errors are only logged; processing still goes on to apply the field changes.
		if (messageCollector.hasError()) {
			final String complaint = String.format("could not get properties for cheGkey(%s)", cheGkey);
			LOGGER.error(String.format("%s: %s", complaint, messageCollector));
		}
		// The collected changes are applied to the Che with this gkey through a separate business
		// request, after the transaction above has finished rather than inside it.
		final CrudOperation crudOpr = new CrudOperation(null,
				2,
				"Che", changes,
				new Serializable[]{cheGkey});
		final BizRequest biz = new BizRequest(inEvent.getUserContext());
		biz.addCrudOperation(crudOpr);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("applying changes for che(GKEY=%s): %s", cheGkey, changes));
		}
		final BizResponse bizResponse = CrudDelegate.executeBizRequest(biz, "processCrud");
		// Only a response that has an error and also contains a SEVERE message reaches the caller,
		// as one fixed message key; other errors are not passed on.
		if (bizResponse.hasError() && bizResponse.containsMessageLevel(MessageLevel.SEVERE)) {
			inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ERROR_CRUD_XPE_CHE, null, null);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("finished processing(%s)", inEvent));
		}
	}

	/**
	 * Maps a status to an event code. WORKING and ONLINEREPAIR share one code, while MANUAL,
	 * UNAVAIL and OUTOFSERVICE each have their own. Any other status registers nothing. Messages
	 * from the facade go to a local collector that is neither checked nor returned.
	 */
	private static void registerEcEvent(@NotNull final UserContext inUserContext,
										@NotNull final Long inCheGkey,
										@NotNull final CheStatusEnum inCheStatusEnum,
										final Date inEventTime) {
		final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		// The facade is looked up by bean name from the application context on every call.
		final IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
		if (CheStatusEnum.WORKING.equals(inCheStatusEnum) || CheStatusEnum.ONLINEREPAIR.equals(inCheStatusEnum)) {
			controlBizFacade.registerEcEvent(inUserContext, messageCollector, inCheGkey, "SUTS", inEventTime, true);
		} else if (CheStatusEnum.MANUAL.equals(inCheStatusEnum)) {
			controlBizFacade.registerEcEvent(inUserContext, messageCollector, inCheGkey, "SUMA", inEventTime, true);
		} else if (CheStatusEnum.UNAVAIL.equals(inCheStatusEnum)) {
			controlBizFacade.registerEcEvent(inUserContext, messageCollector, inCheGkey, "SUOF", inEventTime, true);
		} else if (CheStatusEnum.OUTOFSERVICE.equals(inCheStatusEnum)) {
			controlBizFacade.registerEcEvent(inUserContext, messageCollector, inCheGkey, "SUBD", inEventTime, true);
		}
	}
}
