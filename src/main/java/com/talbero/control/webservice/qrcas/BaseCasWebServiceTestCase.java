/*
 * Base for CAS web service tests: setUp stops and restarts the JMS polling threads after the
 * parent setUp, and helpers check responses and poll the database with timeouts. waitForEcEvent
 * calls findEcEvent once a second, and each call opens and closes its own session at yard 1111.
 * waitForWaErrorDetails instead runs its whole wait in one session and refreshes the work
 * assignment. Unit capture replies are checked by text, and getCodeExtensionKey looks up a code
 * extension and then creates or updates a Groovy web service extension of the same name.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.extension.ArgoExtensionTypes;
import com.talbero.argo.webservice.types.v1_0.MessageCollectorType;
import com.talbero.argo.webservice.types.v1_0.MessageType;
import com.talbero.argo.webservice.types.v1_0.ResponseType;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.services.extension.ServicesExtensionTypes;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for cas webservice test cases.
 */
public class BaseCasWebServiceTestCase extends BaseControlTestCase {

	private static final Logger  LOGGER               = Logger.getLogger(BaseCasWebServiceTestCase.class);
	/**
	 * Timeouts in milliseconds: 30,000 for an EcEvent to appear, 10,000 for work assignment error
	 * details.
	 */
	protected static final long  MAX_WAIT_FOR_EVENT_TIME      = 1000 * 30;
	protected static final long  MAX_WAIT_FOR_WA_ERROR_DETAILS  = 1000 * 10;
	protected UserContext _userContext;


	public BaseCasWebServiceTestCase(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Stopped first so each test runs with a new set of polling threads.
		ControlTestUtils.stopJmsPollingThreads();
		ControlTestUtils.restartJmsPollingThreads();
	}

	/**
	 * This method will validate the response object. It will check for SEVERE/WARNING message severity level
	 *
	 * @param inCommonResponse - response object
	 */
	protected static void validateResponse(ResponseType inCommonResponse) {
		// Collects every SEVERE or WARNING message, compared without regard to case, and fails
		// once with all of them. Messages of other severities are ignored, so a response with only
		// INFO messages passes.
		boolean hasError = false;
		StringBuilder errorResponse = new StringBuilder();
		MessageCollectorType messageCollectorType = inCommonResponse.getMessageCollector();
		MessageType[] messages = messageCollectorType.getMessages();

		for (MessageType message : messages) {
			String msgSeverity = message.getSeverityLevel();
			if ("SEVERE".equalsIgnoreCase(msgSeverity) ||
					"WARNING".equalsIgnoreCase(msgSeverity)
					) {
				hasError = true;
				String msgText = message.getMessage();
				errorResponse.append("Message Severity : ").append(msgSeverity);
				errorResponse.append("Message Text : ").append(msgText);
				errorResponse.append("\n");
			}
		}
		if (hasError) {
			fail("Error returned from webservice " + errorResponse);
		}
	}

	/**
	 * Simply sleeps for the given amount of seconds
	 *
	 * @param inSeconds time to sleep in seconds
	 */
	protected static void waitSeveralSeconds(int inSeconds) {
		try {
			// Multiplying by 1000L keeps the product in long arithmetic, e.g. 3 gives 3000 ms. An
			// interrupt is logged and ends the sleep early without failing.
			Thread.sleep(inSeconds * 1000L);
		} catch (InterruptedException interruptedException) {
			ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);
		}
	}

	/**
	 * Wait for the eci event to get generated based on the params
	 * @param inCheName - che name
	 * @param inEcEventType - event type
	 * @param inQcRefId - unit reference
	 * @param inExpectedEventLocSlot - expected location slot prefix, may be null
	 */
	protected void waitForEcEvent(@NotNull final String inCheName, @NotNull final String inEcEventType, @NotNull String inQcRefId, @Nullable final String inExpectedEventLocSlot) {
		// Passes a null unit id, so the match uses che name, event type, unit reference and slot
		// prefix only.
		waitForEcEvent(inCheName, inEcEventType, inQcRefId, null, inExpectedEventLocSlot);
	}

	/**
	 * Wait for the eci event to get generated based on the params
	 * @param inCheName - che name
	 * @param inEcEventType - event type
	 * @param inUnitRef - unit reference
	 * @param inUnitId - may be null
	 * @param inLocSlot - expected location slot prefix, may be null
	 */
	protected void waitForEcEvent(@NotNull final String inCheName, @NotNull final String inEcEventType, @NotNull String inUnitRef,
								  @Nullable final String inUnitId, @Nullable final String inLocSlot) {

		// The timeout is checked before each attempt and each attempt first sleeps one second, so
		// about 30 queries run before the test fails. An interrupt stops the wait without failing
		// the test.
		long startTime = ArgoUtils.timeNowMillis();
		boolean foundEcEvent = false;
		while (!foundEcEvent) {
			if (ArgoUtils.timeNowMillis() > startTime + MAX_WAIT_FOR_EVENT_TIME) {
				fail("Failed to get expected event within the required time limit, timeout = " + MAX_WAIT_FOR_EVENT_TIME);
				break;
			}
			try {
				Thread.sleep(1000L);
				foundEcEvent = findEcEvent(inCheName, inEcEventType, inUnitId, inUnitRef, inLocSlot);
			} catch (InterruptedException interruptedException) {
				ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);
				break;
			}
		}
	}

	/**
	 * Waits until the error details of the work assignment match the message of the given key.
	 *
	 * @param inWaGkey the gkey of the workassignment in question
	 * @param inKey    the error message key
	 */
	protected void waitForWaErrorDetails(@NotNull final Long inWaGkey, @NotNull PropertyKey inKey) {
		// The whole wait runs in one session from sessionForYard1111, and throwIfError rethrows
		// anything raised inside it. The work assignment is loaded once and refreshed each second
		// so that values written by the service's own threads become visible. An unknown gkey
		// fails at once.
		sessionForYard1111()
		                        .invokeRunnable(() -> {
			                        long startTime = ArgoUtils.timeNowMillis();
			                        WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			                        String expectedWaError = ControlUtils.getMessage(inKey, null);

			                        if(wa == null) {
										fail("Invalid work assignment gkey: " + inWaGkey);
										return;
									}

			                        // Checked once before the loop, so details already in place
			                        // return without any sleep.
			                        boolean isErrorDetailPopulated = expectedWaError.equals(wa.getWorkassignmentErrorDetails());

			                        while (!isErrorDetailPopulated) {
				                        if (ArgoUtils.timeNowMillis() > startTime + MAX_WAIT_FOR_WA_ERROR_DETAILS) {
					                        fail("Failed to get expected wa error details within the required time limit, timeout = " + MAX_WAIT_FOR_WA_ERROR_DETAILS);
					                        break;
				                        }
				                        try {
					                        Thread.sleep(1000L);
					                        HibernateApi.getInstance().refresh(wa);
					                        isErrorDetailPopulated = expectedWaError.equals(wa.getWorkassignmentErrorDetails());
				                        } catch (InterruptedException interruptedException) {
					                        ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);
					                        break;
				                        }
			                        }
		                        })
		                        .throwIfError();
	}

	/**
	 * Che name and event type are always matched exactly. The unit id is matched as a substring
	 * (%id%), the unit reference exactly and the slot as a prefix, so "50" matches "5001". Null
	 * optional filters are left out. Returns true when at least one row matches.
	 */
	protected boolean findEcEvent(@NotNull String inCheName, @NotNull String inEcEventType, @Nullable String inUnitId, @Nullable String inUnitRef, @Nullable String inLocSlot) {
		startHibernateAtYard1111();

		DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
		                                   .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inCheName))
		                                   .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventType));
		if (inUnitId != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.like(ArgoField.ECEVENT_UNIT_ID_NAME, "%" + inUnitId + "%"));
		}
		if (inUnitRef != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef));
		}
		if (inLocSlot != null) {
			ecEventsDq.addDqPredicate(PredicateFactory.like(ArgoField.ECEVENT_LOC_SLOT, inLocSlot + "%"));
		}
		List<EcEvent> ecEvents = _hibernateApi.findEntitiesByDomainQuery(ecEventsDq);

		endHibernate();
		return !ecEvents.isEmpty();
	}

	/**
	 * Verify that the unit capture result reports success for the given action and contains the expected ready to transfer value
	 */
	protected static void verifyUnitCaptureResult(String inUnitCaptureAction, String inResult, String inExpectedReadyToTransferResult){

		// Each known action must produce its own success phrase; any other action skips this
		// check.
		if("Image".equals(inUnitCaptureAction)){
			assertTrue("The actual result is [" + inResult + "]", inResult.contains("Unit capture handled successfully [Action=Image]"));
		} else if("Identify".equals(inUnitCaptureAction)){
			assertTrue("The actual result is [" + inResult + "]", inResult.contains("Unit capture handled successfully [Action=Identify]"));
		} else if("Update".equals(inUnitCaptureAction)){
			assertTrue("The actual result is [" + inResult + "]", inResult.contains("Unit capture handled successfully [Action=Update]"));
		} else if("Create".equals(inUnitCaptureAction)){
			assertTrue("The actual result is [" + inResult + "]", inResult.contains("Unit capture handled successfully [Action=Create]"));
		}
		
		// "A" as the expected value skips the ready-to-transfer check; any other value must appear
		// right after "readyToTransfer' value='" in the reply.
		if(!"A".equals(inExpectedReadyToTransferResult)){
			assertTrue("Expected ready to transfer result is [" + inExpectedReadyToTransferResult + "]", inResult.contains("readyToTransfer' value='" + inExpectedReadyToTransferResult));
		}
	}
	
	@Nullable
	protected IExtension getCodeExtensionKey(@NotNull String inExtensionName) throws Exception {
		UserContext userContext = ContextHelper.getThreadUserContext();
		IExtension extension = ExtensionUtils.findExtension(userContext, ServicesExtensionTypes.GENERAL_NOTICES_CODE_EXTENSION, inExtensionName);
		
		if (extension == null) {
			fail("unable to read extension " + inExtensionName);
		}
		ExtensionTestUtils.createOrUpdateExtension(ArgoExtensionTypes.GROOVY_WS_CODE_EXTENSION, inExtensionName, inExtensionName);

		return extension;
	}

}
