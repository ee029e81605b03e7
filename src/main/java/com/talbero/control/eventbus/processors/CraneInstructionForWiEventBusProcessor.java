/*
 * Keeps CraneInstruction records in step with work instruction lifecycle events. filter rejects
 * every event when the crane-instruction setting is off. For creation events it also rejects move
 * kinds that CraneInstruction disallows, then defers to the superclass filter. process sends
 * creation events to a find-or-create step and deletion events to a delete step, and does nothing
 * for other event types. Each database step runs in its own PersistenceTemplate transaction under
 * the event's user context, and the work instruction gkey is taken from the event's entity primary
 * key. BizViolations raised in these steps are logged and placed in the caller's message collector
 * instead of being thrown.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CraneInstructionForWiEventBusProcessor extends AbstractEventBusProcessor {

	@Override
	public void process(@NotNull IBusEvent inEvent, @SuppressWarnings("rawtypes") Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
		// The timer is created only when debug logging is on, so no timing cost is paid otherwise;
		// in that case it stays null.
		CodeTimer codeTimer = null;
		if (LOGGER.isDebugEnabled()) {
			codeTimer = new CodeTimer(LOGGER, Level.DEBUG, 0, true);
			LOGGER.debug("Begin processing(" + inEvent + ")");
		}

		// Any event type other than created or deleted passes through without any database work.
		if (BusEventTypeEnum.DB_ENTITY_CREATED.getKey().equals(inEvent.getEventType())) {
			processWiCreationEvent(inEvent, inProperties, inOutMessageCollector);
		} else if (BusEventTypeEnum.DB_ENTITY_DELETED.getKey().equals(inEvent.getEventType())) {
			processWiDeletedEvent(inEvent, inProperties, inOutMessageCollector);
		}

		if (LOGGER.isDebugEnabled()) {
			if (null != codeTimer) {
				codeTimer.reportInterval("Finished processing(" + getFormattedEvent(inEvent) + "), elapsed", true);
			}
		}
	}

	@Override
	public boolean filter(@NotNull IBusEvent inEvent, @SuppressWarnings("rawtypes") Map inProperties) {
		UserContext userContext = inEvent.getUserContext();
		inEvent.getPrimaryEntityName();
		// For a creation event, this is the gkey of the new work instruction whose move kind is
		// queried below.
		Serializable wiGkey = inEvent.getEntityPrimaryKey();

		// The setting is checked first, in its own transaction, so no move-kind query runs while
		// creation is turned off.
		if (!isCiCreationAllowed(userContext)) {
			LOGGER.debug("EC PARAM QCCSCI is not turned on; crane instructions will not be created.");
			return false;
		}

		if (BusEventTypeEnum.DB_ENTITY_CREATED.getKey().equals(inEvent.getEventType())) {
			// Only creation events check the move kind; deletion events skip straight to the
			// superclass filter.
			WiMoveKindEnum wiMoveKindEnum = getWiMoveKind(userContext, wiGkey);
			// A null move kind, returned when no row matches, is passed through unchanged, and
			// isCraneInstructionAllowedForMoveKind decides the outcome.
			if (!CraneInstruction.isCraneInstructionAllowedForMoveKind(wiMoveKindEnum)) {
				LOGGER.debug(String.format("CraneInstruction not allowed for move kind {%s}", wiMoveKindEnum));
				return false;
			}
		}

		return super.filter(inEvent, inProperties);

	}

	/**
	 * Process a work instruction creation event
	 *
	 * @param inEvent              the event
	 * @param inProperties         parameters passed in during subscription.
	 * @param inOutMessageCollector storage for any persistence logic errors.
	 */
	private static void processWiCreationEvent(@NotNull final IBusEvent inEvent, @SuppressWarnings("rawtypes") Map inProperties, @NotNull final MessageCollector inOutMessageCollector) {
		final Serializable wiGkey = getWorkInstructionGkey(inEvent);

		CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// The work instruction is loaded inside this transaction so that the crane
				// instruction is created in the same unit of work.
				WorkInstruction workInstruction = WorkInstruction.hydrate(wiGkey);

				try {
					CraneInstruction.findOrCreateCraneInstruction(workInstruction);
				} catch (BizViolation inBizViolation) {
					LOGGER.warn(String.format("Error creating crane instruction for wiGkey (%s)", inBizViolation.getLocalizedMessage()));
					inOutMessageCollector.registerExceptions(inBizViolation);
				}
			}
		};

		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inEvent.getUserContext());
		persistenceTemplate.invoke(persistenceCallback);
	}

	/**
	 * Process a work instruction deletion event
	 *
	 * @param inEvent               the event
	 * @param inProperties          parameters passed in during subscription.
	 * @param inOutMessageCollector storage for any persistence logic errors.
	 */
	private static void processWiDeletedEvent(@NotNull final IBusEvent inEvent, @SuppressWarnings("rawtypes") Map inProperties, @NotNull final MessageCollector inOutMessageCollector) {
		final Serializable wiGkey = getWorkInstructionGkey(inEvent);

		CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					// A null result means there is nothing to delete, and the event counts as
					// handled.
					CraneInstruction craneInstruction = CraneInstruction.findCraneInstructionForWorkInstruction(wiGkey);
					if (null != craneInstruction) {
						craneInstruction.delete();
					}
				} catch (BizViolation inBizViolation) {
					LOGGER.warn(String.format("Error deleting crane instruction for wiGkey (%s)", inBizViolation.getLocalizedMessage()));
					// The violation is recorded in the caller's collector, and the callback
					// returns normally.
					inOutMessageCollector.appendMessage(inBizViolation);
				}
			}
		};

		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inEvent.getUserContext());
		persistenceTemplate.invoke(persistenceCallback);
	}

	/**
	 * Determine the gkey for the Work Instruction referenced by the event.
	 *
	 * @param inEvent the event
	 * @return the gkey.
	 */
	private static Serializable getWorkInstructionGkey(@NotNull final IBusEvent inEvent) {
		Serializable eventPrimaryKeyValue = inEvent.getEntityPrimaryKey();
		// The assert is checked only when the JVM runs with assertions enabled; otherwise a null
		// key is returned as it is.
		assert null != eventPrimaryKeyValue;
		return eventPrimaryKeyValue;
	}

	/**
	 * Determine the Work Instruction type for the Work Instruction gkey.
	 *
	 * @param inUserContext the user context.
	 * @param inWiGkey      the Work Instruction gkey.
	 * @return the Work Instruction Move Kind
	 */
	private static WiMoveKindEnum getWiMoveKind(@NotNull final UserContext inUserContext, @NotNull final Serializable inWiGkey) {
		CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// Selects only the move-kind field of the row matching this gkey, instead of
				// loading the whole entity.
				DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
						.addDqField(MovesField.WI_MOVE_KIND)
						.addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, inWiGkey));

				QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
				WiMoveKindEnum wiMoveKindEnum = null;
				// With no matching row, the move kind stays null.
				if (qr.getTotalResultCount() > 0) {
					wiMoveKindEnum = (WiMoveKindEnum) qr.getValue(0, MovesField.WI_MOVE_KIND);
				}
				// setResult hands the value to the template, which returns it after invoke.
				setResult(wiMoveKindEnum);
			}
		};

		PersistenceTemplate<WiMoveKindEnum> persistenceTemplate = new PersistenceTemplate<>(inUserContext);
		persistenceTemplate.invoke(persistenceCallback);
        // Returns null when the callback set no result.
        return persistenceTemplate.hasResult() ? persistenceTemplate.getResult() : null;
	}

	/**
	 * Determine if crane instruction creation is on or off based on QCCSCI parameter.
	 *
	 * @param inUserContext the user context
	 * @return true if turned on.
	 */
	private static boolean isCiCreationAllowed(UserContext inUserContext) {
		CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// The setting is read inside a transaction under the event's user context.
				setResult(ArgoXpsUtils.isCreateCraneInstructionSettingOn());
			}
		};

		PersistenceTemplate<Boolean> persistenceTemplate = new PersistenceTemplate<>(inUserContext);
		persistenceTemplate.invoke(persistenceCallback);
        // A missing result counts as off, so crane instructions are not created when the setting
        // was not obtained.
        return persistenceTemplate.hasResult() ? persistenceTemplate.getResult() : false;
	}

	private static final Logger LOGGER = Logger.getLogger(CraneInstructionForWiEventBusProcessor.class);
}
