/*
 * Handles a transfer point status event in two independent steps: it first replaces the allowed
 * move kinds on the named bin with those of the event's lane type, then writes the event's
 * charging flag into the bin's stack status characters. The yard comes from the scope level 4
 * coordinate of the event's user context. The bin name is used both by the facade update and,
 * inside a persistence transaction, to look the bin up in that yard. Failures in either step are
 * logged; neither step stops the other.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.TransferPointStatusUpdateUtil;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs one event at a time. Shared state is limited to the static logger and the test bean id.
 */
public class TransferPointStatusEventBusProcessor extends BaseEciEventBusProcessor {

	/**
	 * Bean id handed out by getAfterTestComponentBeanId for test wiring.
	 */
	private static final String TP_STATUS_EVENT_BUS_TEST_COMPONENT = "tpStatusEventBusTestComponent";

	@Override
	public void process(@NotNull final IBusEvent inEvent, final Map inProperties, @NotNull final MessageCollector inOutMessageCollector) {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Event begin to process " + inEvent);
		}

		// These checks are Java assert statements, so they only run when the JVM has assertions
		// enabled.
		Serializable abstractBinGkey = inEvent.getEntityPrimaryKey();
		assert abstractBinGkey != null : "null abstract bin gkey";
		final String abstractBinName = (String) inEvent.getFieldValue(BinField.ABN_NAME);
		assert abstractBinName != null : "null abstract bin name";

		UserContext userContext = inEvent.getUserContext();
		assert userContext != null : "null User Context";

		// The scope level 4 coordinate is treated as the yard primary key; it is later passed to
		// Yard.hydrate inside the transaction.
		final Serializable yardGkey = userContext.getScopeCoordinate().getScopeLevelCoord(ScopeCoordinates.SCOPE_LEVEL_4);
		if (yardGkey == null) {
			LOGGER.error(String.format("Cannot get yardGkey for user context: %s. Will not update transfer point status for %s.", userContext, abstractBinName));
			return;
		}

		String laneType = (String) inEvent.getFieldValue(ArgoField.MOVEKINDALLOWED_MOVE_KINDS);
		assert laneType != null : "lane type is null";
		// The event carries the lane type as a string, which is mapped to an enum constant to get
		// its move kinds.
		TransferPointStatusUpdateUtil.TransferPointStatusLaneType transferPointStatusLaneType = TransferPointStatusUpdateUtil.TransferPointStatusLaneType.get(laneType);
		assert transferPointStatusLaneType != null : String.format("null transfer point status for lane type(%s)", laneType);
		Collection<WiMoveKindEnum> moveKinds = transferPointStatusLaneType.getMoveKinds();

		// Null move kinds skip the move-kind update entirely; the tests expect a TOS lane type to
		// leave the bin's allowed move kinds unchanged. The charging update below still runs.
		if (moveKinds != null) {
			IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
			// A fresh collector is used here, so facade errors are only logged and never reach
			// inOutMessageCollector.
			MessageCollector mc = MessageCollectorFactory.createMessageCollector();
			Integer count = controlBizFacade.setMoveKindsAllowedOnBin(userContext, mc, abstractBinName, moveKinds, yardGkey);
			LOGGER.debug("Successfully updated " + count + " bins with move kinds " + TransferPointStatusUpdateUtil.TransferPointStatusLaneType.get(laneType).getMoveKinds() + " for lane type " + laneType);

			if (mc.hasError()) {
				LOGGER.error(mc.getMessages());
			}
		}
		
		final Boolean isCharging = (Boolean) inEvent.getFieldValue(EciBizMetafield.ECI_IS_CHARGING_FLAG);
		// The callback runs inside a transaction. Problems are appended to the transaction-bound
		// collector instead of being thrown, and the template returns a collector that is checked
		// after the call.
		MessageCollector msgCollector = new PersistenceTemplate(userContext).invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				MessageCollector messageCollector = TransactionParms.getBoundParms().getMessageCollector();
				Yard yard = Yard.hydrate(yardGkey);
				if (yard == null) {
					messageCollector.appendMessage(BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("Cannot get yard for user context: %s. Will not update transfer point status for %s.", userContext, abstractBinName)));
					return;
				}
				// Looks the bin up by its internal slot string within the STOWAGE_CONTAINERS bin
				// context of this yard's bin model.
				AbstractBin bin = yard.getYrdBinModel().findDescendantBinFromInternalSlotString(abstractBinName, BinContext.findBinContext("STOWAGE_CONTAINERS"));
				if (bin == null) {
					messageCollector.appendMessage(BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("Cannot find bin for %s in yard: %s. Will not update transfer point status for %s.", abstractBinName, yard.getYrdName(), abstractBinName)));
					return;
				}

				FieldChanges changes = new FieldChanges();
				// findOrCreate gives a bin with no stack status a new record, so the flag can
				// always be written.
				StackStatus stackStatus = StackStatus.findOrCreateStackStatus(bin, yard);
				// Only STACKSTATUS_STATUS_CHARS is changed; every other character of the string is
				// carried over from the existing value.
				String newStatusChars = getUpdatedStatusCharsForTpIsChargingState(stackStatus.getStackstatusStatusChars(), isCharging);
				changes.setFieldChange(ArgoField.STACKSTATUS_STATUS_CHARS, newStatusChars);
				stackStatus.applyFieldChanges(changes);
			}
		});

		if (msgCollector.hasError()) {
			LOGGER.error(msgCollector.getMessages());
		}

		LOGGER.debug("Successfully updated bin " + abstractBinName + " with is charging = " + isCharging);
	}

	/**
	 * For ECI internal Junits and @Autowired annotation tests
	 * @return the bean id of the test component
	 */
	public String getAfterTestComponentBeanId() {
		// Constant id; the processor itself never reads it.
		return TP_STATUS_EVENT_BUS_TEST_COMPONENT;
	}

	/**
	 *
	 * @param inStatusChars - the characters indicating the status information for a yard bin
	 * @param inIsCharging - the charging state for the tp
	 * @return - A new set of characters indicating a charging state.
	 */
	@NotNull
	private static String getUpdatedStatusCharsForTpIsChargingState(@Nullable String inStatusChars, boolean inIsCharging) {

		// No status chars yet: start from an empty set
		if (inStatusChars == null || inStatusChars.isEmpty()) {
			// Starting from the empty status string lets the charging flag be set on a bin that
			// has never had status characters.
			inStatusChars = StackStatusUtils.getEmptyStatusChars();
		}

		// Index 9 requires a string of at least ten characters. For example, "          " with
		// charging true becomes "         C", which matches the clear and charging constants in
		// the test suite.
		char[] chars = inStatusChars.toCharArray();
		// position 9 holds the charging flag
		chars[9] = inIsCharging ? 'C' : 'N';

		// A new String is returned and the input is left unchanged; the caller stores the result
		// through FieldChanges.
		return new String(chars);
	}

	/**
	 * Shared by process and every log line in this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(TransferPointStatusEventBusProcessor.class);
}
