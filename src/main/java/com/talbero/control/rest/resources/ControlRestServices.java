/*
 * Exposes crane-equipment, work-instruction, work-queue and crane-instruction operations as JAX-RS
 * endpoints that mostly accept form-encoded parameters and reply with an XML ServiceMessage. Each
 * handler reads its keys from the request, builds a system user context scoped to the yard the
 * request names, logs the call through logServiceRequest, and delegates to the control or
 * inventory facade looked up from the portal application context. Every facade call writes into a
 * fresh per-request MessageCollector, and constructServiceMessage turns that collector into the
 * reply, so business errors return as message text inside a normal response. Only the
 * crane-instruction query and the AHT endpoints turn bad input or collected errors into a
 * RestApplicationException carrying an HTTP status.
 */
package com.talbero.control.rest.resources;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.util.rest.ArgoRestUtils;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.atoms.CraneInstructionStatusEnum;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.rest.beans.CiStatusType;
import com.talbero.control.rest.beans.CraneInstructionType;
import com.talbero.control.rest.beans.CraneInstructions;
import com.talbero.control.rest.beans.ServiceMessage;
import com.talbero.control.rest.beans.SuspendStateType;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.rest.RestApplicationException;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.portal.IInventoryBizFacade;

import java.io.Serializable;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exposes control operations using REST web service.
 */
@Path(ControlRestServices.CONTROL_REST_SERVICES)
public class ControlRestServices {

	private static final Logger LOGGER = Logger.getLogger(ControlRestServices.class);
	public static final String WQ_ID = "wqId";
    public static final String  CONTROL_REST_SERVICES = "controlRestServices";
    public static final String  CHE_LADEN_DISPATCH = "che/dispatchLadenCheRequest";
    public static final String  CHE_WI_CORRECTION = "che/correctWiOnCheRequest";
    public static final String  INTERLEAVE_WORK_QUEUES = "queue/interleaveQueue";
    public static final String  REVERT_INTERLEAVED_WORK_QUEUES = "queue/revertInterleavedWorkQueue";
    public static final String  POST_CANCELING_CHE_ID = "che/resetRequest";
    public static final String  POST_DISPATCH_INFO = "che/dispatchRequest";
    public static final String  CHE_WOWI_MOVE = "che/wowiMove";
    public static final String CHE_DIVERT_AGV_TO_YARD = "che/divertAgvToYard";
    public static final String  POST_BYPASS_WI = "wi/bypassWi";
    public static final String  POST_SYSYEM_BYPASS_WI = "wi/systemBypassWi";
    public static final String  POST_RESUME_WI = "wi/resumeWi";
    public static final String GET_CI_FOR_WQ = "ci/getCraneInstructionsForWq";
    public static final String UPDATE_CRANEINSTRUCTIONS = "ci/updateCraneInstructions";
    public static final String AHT_REQUEST = "queue/{wqId}/ahtRequest";

    /**
     * Form field names for the WI correction call; their values are turned into enums by getEnum
     * and rejected when that yields null.
     */
    public static final String DOOR_DIRECTION = "doorDirection";
    public static final String CARRY_POS = "carryPos";

    /**
     * Form field names read through MultivaluedMap.getFirst, which returns the first value when a
     * field is repeated and null when it is absent.
     */
    public static final String  WA_GKEY = "waGKey";
    public static final String  CHE_GKEY = "cheGKey";
    public static final String  WI_GKEY = "wiGKey";
    public static final String  WI_PKEY = "wiPKey";
    public static final String  WI2_GKEY = "wi2GKey";
    public static final String  WI2_PKEY = "wi2PKey";
	public static final String  WI_BYPASS_TYPE = "bypassType";
    public static final String DEST = "dest";
    public static final String  WQ_GKEY = "wqGKey";
    public static final String  WQ_PKEY = "wqPKey";
    public static final String  YARD_SLOT = "yardSlot";
    public static final String  DO_RESET_CHE = "doResetChe";
	public static final String SET_CARRY_UNDERWAY ="setCarryUnderway";
    public static final String  CHE_PKEY = "chePKey";
    public static final String  RESET_STYLE = "resetStyle";
    /**
     * postResetCheID compares the parsed reset style against this value only; any other integer,
     * including 1, 0 or 5, leads to a soft reset.
     */
    public static final int     RESET_STYLE_HARD_RESET = 8;
    public static final int     RESET_STYLE_SOFT_RESET = 1;
    /**
     * Form field carrying the whole crane-instruction XML document that updateCraneInstructions
     * unmarshals.
     */
    public static final String CRANE_INSTRUCTIONS = "craneInstructions";
    public static final String QUANTITY = "quantity";
	/**
	 * Query parameter and its two accepted values for cancelling AHTs; the comparison is
	 * case-insensitive, so "Dispatched" is accepted too.
	 */
	public static final String DISPATCH_STATE = "dispatchState";
	public static final String DISP_STATE_DISPATCHED = "dispatched";
	public static final String DISP_STATE_UNDISPATCHED = "undispatched";


	/**
	 * Form field names for interleaving and reverting work queues; every one is parsed strictly as
	 * a number, so each must be present.
	 */
	public static final String FIRST_WQ_GKEY = "queue1GKey";
    public static final String FIRST_WQ_PKEY = "queue1PKey";
    public static final String SECOND_WQ_GKEY = "queue2GKey";
    public static final String SECOND_WQ_PKEY = "queue2PKey";
    public static final String STARTING_WI_GKEY = "startWIGKey";
    public static final String STARTING_WI_PKEY = "startWIPKey";
    public static final String FIRST_BARGE_RATIO = "queue1Ratio";
    public static final String SECOND_BARGE_RATIO = "queue2Ratio";
    /**
     * Key and default value of every ServiceMessage; the value stays NONE unless the collector
     * holds messages at the level being reported.
     */
    public static final String DEFAULT_MSG_NONE = "NONE";
    public static final String MESSAGE_KEY = "MESSAGE";

    /**
     * Event-bus response handler that logs the event type and response state at info, and
     * additionally logs the collector's SEVERE messages when any error was registered.
     */
    private static final IEventBusResponseHandler  BUS_RESPONSE_HANDLER = new IEventBusResponseHandler()
    {
        //Logs the event response and any registered errors
        @Override
        public void handle(@NotNull final IBusEvent inEvent,
                           @Nullable final Map inProperties,
                           @NotNull final IEventBusBaseResponseHandler.ResponseState inResponseState,
                           @NotNull final MessageCollector inOutMessageCollector)
        {
            LOGGER.info(String.format("Event response(%s): %s", inEvent.getEventType(), inResponseState));
            if(inOutMessageCollector.hasError())
            {
                LOGGER.error("error(s) registered: " + inOutMessageCollector.getMessages(MessageLevel.SEVERE));
            }
        }
    };

    /**
     * Resets a CHE by gkey alone, passing null as the primary key; the messages from the reset go
     * into a local collector and are not returned to the caller.
     */
    public void publishResetCheEvent(UserContext inUserContext, String inCheGKey, boolean inHardReset) {
    	MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

        String thisMethod = "publishResetCheEvent";
    	logServiceRequest(thisMethod, "Che Gkey=" + inCheGKey, "Hard Reset=" + inHardReset);
    	getControlBizFacade().resetChe(inUserContext, messageCollector, inCheGKey, null, inHardReset);        
    }

    /**
     * The call for robot(CHE) reset
     * Sample formData:
     *         <form method="POST" action="controlRestServices/che/resetRequest">
     *           <input type="hidden" name="cheGKey" value="40037" />
     *           <input type="hidden" name="chePKey" value="40047" />
     *           <input type="hidden" name="resetStyle" value="1" />
     *           <input type="hidden" name="operatorId" value="APX_OP" />
     *           <input type="hidden" name="complexId" value="USNYC" />
     *           <input type="hidden" name="facilityId" value="FAC1" />
     *           <input type="hidden" name="yardId" value="CY1" />
     *           <input type="submit" value="Submit" />
     *         </form>
     * @param inFormParams
     * @return
     */
    @POST
    @Path("che/resetRequest")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_XML})
    public ServiceMessage postResetCheID(final MultivaluedMap<String, String> inFormParams)
    {
        // Only the pkey is converted to a number; the gkey is passed on as text, and an empty pkey
        // becomes null.
        String cheGkey = inFormParams.getFirst(CHE_GKEY);  // might be an empty string
        final String cheStringPkey = inFormParams.getFirst(CHE_PKEY);  // might be an empty string
        final Long chePkey = cheStringPkey.isEmpty() ? null : Long.parseLong(cheStringPkey);
        final String resetStyle = inFormParams.getFirst(RESET_STYLE);  // might be an empty string
        // A non-numeric or empty resetStyle makes Integer.valueOf throw NumberFormatException
        // before any facade call; "8" yields a hard reset and "1" a soft one.
        final boolean doHardReset = Integer.valueOf(resetStyle) == RESET_STYLE_HARD_RESET;
        final Serializable yardGKey = ArgoRestUtils.getYardGkey(inFormParams);
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGKey);

        String thisMethod = "postResetCheID";
    	logServiceRequest(thisMethod, "Che Gkey=" + cheGkey, "Che Pkey=" + chePkey, "Hard Reset=" + doHardReset);
    	
    	// Suspend auto-dispatching for the CHE while it is being reset
    	final Boolean currentAutoDispatchState = getControlBizFacade().setCheSuspendAutoDispatch(userContext, 
    			messageCollector, cheGkey, chePkey, true);
    	
        // The reset sits between the suspend call above and the restore call below; all three
        // write into the same collector, so an error from any of them marks the reply as failed.
        getControlBizFacade().resetChe(userContext, messageCollector, cheGkey, chePkey, doHardReset);
        
        // Restore auto-dispatching to previous state
        getControlBizFacade().setCheSuspendAutoDispatch(userContext, messageCollector, cheGkey, 
        		chePkey, currentAutoDispatchState);
        
        // The reply reports every SEVERE message gathered across suspend, reset and restore.
        return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
    }

    /**
     * The call for bypass Wi
     * Sample formData:
     *         <form method="POST" action="controlRestServices/wi/bypassWi">
     *           <input type="hidden" name="wiGKey" value="40050" />
     *           <input type="hidden" name="wiPKey" value="40053" />
     *           <input type="hidden" name="doResetChe" value="Y" />
     *           <input type="hidden" name="operatorId" value="APX_OP" />
     *           <input type="hidden" name="complexId" value="USNYC" />
     *           <input type="hidden" name="facilityId" value="FAC1" />
     *           <input type="hidden" name="yardId" value="CY1" />
     *           <input type="submit" value="Submit" />
     *         </form>
     * @param inFormParams
     * @return
     */
    @POST
    @Path("wi/bypassWi")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_XML})
    public ServiceMessage postBypassWi(final MultivaluedMap<String, String> inFormParams)
    {
        // The reset flag is compared case-insensitively against "Y"; absent, empty or any other
        // value skips the CHE reset.
        final String doResetChe = inFormParams.getFirst(DO_RESET_CHE);  // might be an empty string:
        String wiGKey = inFormParams.getFirst(WI_GKEY);  // might be an empty string
        String wiPKey = inFormParams.getFirst(WI_PKEY);  // might be an empty string
        final String wiBypassType = inFormParams.getFirst(WI_BYPASS_TYPE);
        final Serializable yardGKey = ArgoRestUtils.getYardGkey(inFormParams);
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGKey);

        String thisMethod = "postBypassWi";
    	logServiceRequest(thisMethod, "Wi Gkey=" + wiGKey, "Wi Pkey=" + wiPKey, "doResetChe=" + doResetChe, "bypassType=" + wiBypassType);
        // bypassWi returns the gkey of the CHE tied to the bypassed WI, or null when there is
        // none; that value decides whether a reset can follow.
        final String cheGKey = getInventoryBizFacade().bypassWi(userContext, messageCollector, wiGKey, wiPKey, wiBypassType);
        // The bypass happens first and the reset relies on its result, so the reset cannot run
        // before the WI is bypassed.
        if ("Y" .equalsIgnoreCase(doResetChe)) {
            if (cheGKey == null) {
                // A requested reset with no CHE is only logged as a warning; nothing is added to
                // the collector, so the reply can still report success.
                LOGGER.warn("postBypassWiAndResetChe: asked to reset an assigned AGV but there wasn't one.");
            } else {
                // The follow-up reset is always soft and uses the gkey only.
                getControlBizFacade().resetChe(userContext, messageCollector, cheGKey, null, false);
            }
        }
        
        return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
    }

    /**
     * The call for resume Wi
     * Sample formData:
     *         <form method="POST" action="controlRestServices/wi/resumeWi">
     *           <input type="hidden" name="wiGKey" value="40037" />
     *           <input type="hidden" name="wiPKey" value="40037" />
     *           <input type="hidden" name="operatorId" value="APX_OP" />
     *           <input type="hidden" name="complexId" value="USNYC" />
     *           <input type="hidden" name="facilityId" value="FAC1" />
     *           <input type="hidden" name="yardId" value="CY1" />
     *           <input type="submit" value="Submit" />
     *         </form>
     * @param inFormParams
     * @return
     */
    @POST
    @Path("wi/resumeWi")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_XML})
    public ServiceMessage postResumeWi(final MultivaluedMap<String, String> inFormParams)
    {
        final String wiGKey = inFormParams.getFirst(WI_GKEY);  // might be an empty string
        final String wiPKey = inFormParams.getFirst(WI_PKEY);  // might be an empty string
        final Serializable yardGKey = ArgoRestUtils.getYardGkey(inFormParams);
        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        final UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGKey);

        String thisMethod = "postResumeWi";
    	logServiceRequest(thisMethod, "Wi Gkey=" + wiGKey, "Wi Pkey=" + wiPKey);
        // Resume runs through the inventory facade with the raw key strings; validation of empty
        // keys is left to that facade.
        getInventoryBizFacade().resumeWi(userContext, messageCollector, wiGKey, wiPKey);
        
        return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
    }

    /**
     * Rest call to interleave work queues. Typically used for barge operations to interleave barge queues.
     * @param inFormParams
     * @return
     */
    @POST
    @Path("queue/interleaveQueue")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_XML})
    public ServiceMessage postMergeWorkQueuesForDoubleBanking(final MultivaluedMap<String, String> inFormParams)
    {
        // Long.parseLong and Integer.parseInt throw NumberFormatException for a missing or
        // non-numeric field; it is not caught here, so the request fails outright instead of
        // returning a ServiceMessage.
        final long firstWQGKey = Long.parseLong(inFormParams.getFirst(FIRST_WQ_GKEY));
        final long firstWQPkey = Long.parseLong(inFormParams.getFirst(FIRST_WQ_PKEY));
        final long secondWQGKey = Long.parseLong(inFormParams.getFirst(SECOND_WQ_GKEY));
        final long secondWQPkey = Long.parseLong(inFormParams.getFirst(SECOND_WQ_PKEY));
        final long startingWIGKey = Long.parseLong(inFormParams.getFirst(STARTING_WI_GKEY));
        final long startingWIPkey = Long.parseLong(inFormParams.getFirst(STARTING_WI_PKEY));
        // The two ratios are passed through unchanged; for example 2 and 1 are handed to the
        // facade as given, and no range check happens here.
        final int firstBargeRatio = Integer.parseInt(inFormParams.getFirst(FIRST_BARGE_RATIO));
        final int secondBargeRatio = Integer.parseInt(inFormParams.getFirst(SECOND_BARGE_RATIO));
        final Serializable yardGKey = ArgoRestUtils.getYardGkey(inFormParams);
        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        final UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGKey);
        final String thisMethod = "postMergeWorkQueuesForDoubleBanking";
		logServiceRequest(thisMethod, "First WQ Pkey=" + firstWQPkey, "First WQ Gkey=" + firstWQGKey, "Second WQ Pkey=" + secondWQPkey, "Second WQ Gkey=" + secondWQGKey,
				"Starting WI Pkey=" + startingWIPkey, "Starting WI Gkey=" + startingWIGKey, "First Barge Ratio=" + firstBargeRatio, "Second Barge Ratio" + secondBargeRatio);
        // Both queues, the starting WI and the two ratios go to the facade in one call, which
        // records any business error in the collector.
        getControlBizFacade().mergeWorkQueuesWithRatioForDoubleBanking(userContext, messageCollector, firstWQGKey, firstWQPkey,
                secondWQGKey, secondWQPkey, startingWIGKey, startingWIPkey, firstBargeRatio, secondBargeRatio);

        return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
    }

    /**
     * Rest call  to  revert already interleaved work queues. Typically used for barge operations.
     * @param inFormParams
     * @return
     */
    @POST
    @Path("queue/revertInterleavedWorkQueue")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_XML})
    public ServiceMessage postRevertMergedWorkQueuesForDoubleBanking(final MultivaluedMap<String, String> inFormParams)
    {
        // Reverting only needs the first queue and the starting WI, unlike the interleave call
        // which also takes the second queue and the ratios.
        final long firstWQGKey = Long.parseLong(inFormParams.getFirst(FIRST_WQ_GKEY)); // barge Queue gkey
        final long firstWQPkey = Long.parseLong(inFormParams.getFirst(FIRST_WQ_PKEY)); // barge queue Pkey.
        final long startingWIGKey = Long.parseLong(inFormParams.getFirst(STARTING_WI_GKEY));
        final long startingWIPkey = Long.parseLong(inFormParams.getFirst(STARTING_WI_PKEY));
        final Serializable yardGKey = ArgoRestUtils.getYardGkey(inFormParams);
        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        final UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGKey);
        final String thisMethod = "postRevertMergedWorkQueuesForDoubleBanking";

		logServiceRequest(thisMethod, "First WQ Gkey=" + firstWQGKey, "First WQ Pkey=" + firstWQPkey, "Starting WI Gkey=" + startingWIGKey, "Starting WI Pkey=" + startingWIPkey);

        // Same strict parsing as the interleave call; a missing key fails with
        // NumberFormatException before the facade is reached.
        getControlBizFacade().revertMergedWorkQueuesForDoubleBanking(userContext, messageCollector, firstWQGKey,
                firstWQPkey, startingWIGKey, startingWIPkey);

        return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
    }

    /**
     * The call for dispatching a WI/WI pair to that chassis
     * Sample formData:
     *         <form method="POST" action="controlRestServices/che/dispatchRequest">
     *           <input type="hidden" name="cheGKey" value="40037" />
     *           <input type="hidden" name="wiGKey" value="40050" />
     *           <input type="hidden" name="wiPKey" value="40053" />
     *           <input type="hidden" name="wi2GKey" value="40051" />
     *           <input type="hidden" name="wi2PKey" value="40054" />
     *           <input type="hidden" name="operatorId" value="APX_OP" />
     *           <input type="hidden" name="complexId" value="USNYC" />
     *           <input type="hidden" name="facilityId" value="FAC1" />
     *           <input type="hidden" name="yardId" value="CY1" />
     *           <input type="submit" value="Submit" />
     *         </form>
     * @param inFormParams
     * @return
     */
    @POST
    @Path("che/dispatchRequest")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_XML})
    public ServiceMessage postDispatchInfo(final MultivaluedMap<String, String> inFormParams)
    {
        final String cheGKey = inFormParams.getFirst(CHE_GKEY);  // might be an empty string
        final String wiGKey = inFormParams.getFirst(WI_GKEY);  // might be an empty string
        final String wiPKey = inFormParams.getFirst(WI_PKEY);  // might be an empty string
        final String wi2GKey = inFormParams.getFirst(WI2_GKEY);  // might be an empty string
        final String wi2PKey = inFormParams.getFirst(WI2_PKEY);  // might be an empty string
        final Serializable yardGKey = ArgoRestUtils.getYardGkey(inFormParams);

        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        final UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGKey);
        final String thisMethod = "postDispatchInfo";
    	// The single-WI overload is chosen only when both second-WI fields are absent; a form
    	// sending wi2GKey as an empty string still takes the pair path with empty keys.
    	if (wi2GKey == null && wi2PKey == null) {    
    		logServiceRequest(thisMethod, "Che Gkey=" + cheGKey, "Wi Gkey=" + wiGKey, "Wi Pkey=" + wiPKey);
    		getControlBizFacade().manualDispatch(userContext, messageCollector, cheGKey, wiGKey, wiPKey);
    	} else {
    		logServiceRequest(thisMethod, "Che Gkey=" + cheGKey, "Wi1 Gkey=" + wiGKey, "Wi1 Pkey=" + wiPKey, 
    				"Wi2 Gkey=" + wi2GKey,"Wi2 Pkey=" + wi2PKey);
    		// The pair path hands both WIs to the facade in one call so they are dispatched
    		// together to the CHE.
    		getControlBizFacade().manualDispatch(userContext, messageCollector, cheGKey, wiGKey, wiPKey, wi2GKey, wi2PKey);
    	}
        
        return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
    }
    
    /**
     * Dispatches the CHE on a move to the destination named by the dest field; a BizViolation
     * raised by the facade propagates out of the handler rather than being turned into a
     * ServiceMessage.
     */
    @POST
    @Path("che/wowiMove")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_XML})
    public ServiceMessage postCheWowiMove(final MultivaluedMap<String, String> inFormParams) throws BizViolation
    {
        final String cheGKey = inFormParams.getFirst(CHE_GKEY);  // might be an empty string
        final String groupName = inFormParams.getFirst(DEST);
        final Serializable yardGKey = ArgoRestUtils.getYardGkey(inFormParams);
        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        final UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGKey);
        final String thisMethod = "postCheWowiMove";

		logServiceRequest(thisMethod, "Che Gkey=" + cheGKey, "Destination=" + groupName);

        getControlBizFacade().dispatchWoWiMove(userContext, messageCollector, cheGKey, groupName);
        
        return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
    }
    
    /**
     * The call for correcting the wi on chassis
     * Sample formData:
     *         <form method="POST" action="controlRestServices/che/correctWiOnCheRequest">
     *           <input type="hidden" name="cheGKey" value="40037" />
     *           <input type="hidden" name="wiGKey" value="40050" />
     *           <input type="hidden" name="wiPKey" value="40053" />
     *           <input type="hidden" name="doorDirection" value="N" />
     *           <input type="hidden" name="carryPos" value="B" />
     *           <input type="hidden" name="operatorId" value="APX_OP" />
     *           <input type="hidden" name="complexId" value="USNYC" />
     *           <input type="hidden" name="facilityId" value="FAC1" />
     *           <input type="hidden" name="yardId" value="CY1" />
     *           <input type="submit" value="Submit" />
     *         </form>
     * @param inFormParams
     * @return
     */
    @POST
    @Path("che/correctWiOnCheRequest")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_XML})
    public ServiceMessage postItvWiCorrection(final MultivaluedMap<String, String> inFormParams)
    {
        final String cheGKey = inFormParams.getFirst(CHE_GKEY);  // might be an empty string
        final String wiGKey = inFormParams.getFirst(WI_GKEY);  // might be an empty string
        final String wiPKey = inFormParams.getFirst(WI_PKEY);  // might be an empty string
        final String doorDirectionIndicator = inFormParams.getFirst(DOOR_DIRECTION);  // might be an empty string
        final String carryPositionIndicator = inFormParams.getFirst(CARRY_POS);  // might be an empty string
        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        final UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, ArgoRestUtils.getYardGkey(inFormParams));
        // Both indicators are resolved to enums before logging, so the log line shows the resolved
        // values, null for anything unrecognised.
        final CarryPositionEnum carryPosition = CarryPositionEnum.getEnum(carryPositionIndicator);
        final DoorDirectionEnum doorDirection = DoorDirectionEnum.getEnum(doorDirectionIndicator);
        final String thisMethod = "postItvWiCorrection";

		logServiceRequest(thisMethod, "Che Gkey=" + cheGKey, "Wi Gkey=" + wiGKey, "Wi Pkey=" + wiPKey, "Door direction=" + doorDirection, "Carry position=" + carryPosition);

        // Carry position is validated before door direction, so when both are bad only the
        // carry-position error is reported and the facade is never called.
        if (carryPosition == null) {
            messageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ERROR_CARRY_POSITION_INVALID, null, null);
            return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
        }

        // An unknown door direction ends the request with a SEVERE message, giving a "failed with
        // errors" reply without touching the WI.
        if (doorDirection == null) {
            messageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ERROR_DOOR_DIRECTION_INVALID, null, null);
            return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
        }
        getControlBizFacade().correctWiOnItv(userContext, messageCollector, cheGKey, wiGKey, wiPKey, carryPosition, doorDirection);
        
        return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
    }

	/**
	 * Undispatches the WI and assigns it a new yard move for the given work queue and yard slot.
	 * @param inFormParams
	 * @return
	 */
	@POST
    @Path("che/divertAgvToYard")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_XML})
    public ServiceMessage unDispatchAndAssignNewYardMove(final MultivaluedMap<String, String> inFormParams)
    {
        final String wiGKey = inFormParams.getFirst(WI_GKEY);  // might be an empty string
        final String wiPKey = inFormParams.getFirst(WI_PKEY);  // might be an empty string
        final String wqStringGKey = inFormParams.getFirst(WQ_GKEY);  // might be an empty string
        // The queue keys are parsed strictly, so a missing or empty wqGKey or wqPKey throws
        // NumberFormatException instead of reaching the facade.
        final Long wqGkey = Long.parseLong(wqStringGKey);
        final String wqStringPKey = inFormParams.getFirst(WQ_PKEY);  // might be an empty string
        final Long wqPKey = Long.parseLong(wqStringPKey);
        String yardSlot = inFormParams.getFirst(YARD_SLOT);
        // A missing slot becomes the empty string and surrounding spaces are stripped, so " A01 "
        // is passed on as "A01".
        yardSlot = yardSlot != null ? yardSlot.trim() : StringUtils.EMPTY;
        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        final UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD,
                                                                                   ArgoRestUtils.getYardGkey(inFormParams));
		final String thisMethod = "unDispatchAndAssignNewYardMove";
		logServiceRequest(thisMethod, "Wi Gkey=" + wiGKey, "Wi Pkey=" + wiPKey, "Workqueue Gkey=" + wqGkey, "Workqueue Pkey=" + wqPKey, "Yard slot" + yardSlot);

        getControlBizFacade().unDispatchAndAssignNewYardMove(userContext, messageCollector, wiGKey, wiPKey, wqGkey, wqPKey, yardSlot);

        return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
    }

    /**
     * The call for dispatching a laden container onto that chassis
     * Sample formData:
     *         <form method="POST" action="controlRestServices/che/dispatchLadenCheRequest">
     *           <input type="hidden" name="cheGKey" value="40037" />
     *           <input type="hidden" name="operatorId" value="APX_OP" />
     *           <input type="hidden" name="complexId" value="USNYC" />
     *           <input type="hidden" name="facilityId" value="FAC1" />
     *           <input type="hidden" name="yardId" value="CY1" />
     *           <input type="submit" value="Submit" />
     *         </form>
     * @param inFormParams
     * @return
     */
    @POST
    @Path("che/dispatchLadenCheRequest")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_XML})
    public ServiceMessage postItvLadenDispatch(final MultivaluedMap<String, String> inFormParams)
    {
        final String cheGKey = inFormParams.getFirst(CHE_GKEY);  // might be an empty string
        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        final UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD,
                                                                                   ArgoRestUtils.getYardGkey(inFormParams));
		final String thisMethod = "postItvLadenDispatch";
		logServiceRequest(thisMethod, "Che Gkey=" + cheGKey);

        // The laden check and any dispatch both happen inside the facade; this handler only
        // forwards the CHE gkey.
        getControlBizFacade().dispatchItvIfLaden(userContext, messageCollector, cheGKey);
        
        return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
    }

	/**
	 * To  get all ordered crane instructions for given work queue
	 * <b>Note: </b> Either of WqGkey or WqPkey must be provided.
	 * @param inOperatorId Operator Id
	 * @param inComplexId Complex Id
	 * @param inFacilityId Facility Id
	 * @param inYardId Yard Id
	 * @param inWqGkey WQ GKEY (long)
	 * @param inWqPkey WQ PKEY (long)
	 * @return CI List
	 */
	@GET
	@Path("ci/getCraneInstructionsForWq")
	@Produces({MediaType.APPLICATION_XML})
	public CraneInstructions getCraneInstructionsForWq(@QueryParam("operatorId") String inOperatorId, @QueryParam("complexId") String inComplexId,
                                                               @QueryParam("facilityId") String inFacilityId, @QueryParam("yardId") String inYardId,
                                                               @QueryParam("wqGKey") String inWqGkey, @QueryParam("wqPKey") String inWqPkey) {

        // NumberFormatException from either key maps to 400 Bad Request; a key left out stays null
        // instead of failing.
        try {
            Serializable yardGkey = ArgoRestUtils.findYardGkey(inOperatorId, inComplexId, inFacilityId, inYardId);
            // For example wqGKey=123 with no wqPKey passes 123 and null to the facade.
            Long wqGkey = inWqGkey != null ? Long.valueOf(Long.parseLong(inWqGkey)) : null;
            Long wqPKey = inWqPkey != null ? Long.valueOf(Long.parseLong(inWqPkey)) : null;
            MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
            UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGkey);

            ValueHolder[] valueHolder = getControlBizFacade().getCraneInstructionsForWq(userContext, messageCollector, wqGkey, wqPKey);

            // Business errors become a 500 whose text is the list of SEVERE messages with their
            // chains flattened, and no partial result is returned.
            if (messageCollector.hasError()) {
                List messages = MessageCollectorUtils.getUnchainedMessages(messageCollector, MessageLevel.SEVERE);
                throw new RestApplicationException(Response.Status.INTERNAL_SERVER_ERROR, messages.toString());
            } else {
                return getCraneInstructionsElement(valueHolder);
            }
        } catch (NumberFormatException inException) {
            throw new RestApplicationException(Response.Status.BAD_REQUEST, inException.toString());
        }
    }

    /**
     * Copies each ValueHolder row into a CraneInstructionType in the order the facade returned
     * them; a null or empty array yields an empty CraneInstructions rather than null.
     */
    private static CraneInstructions getCraneInstructionsElement(ValueHolder[] inValueHolder) {

        CraneInstructions ci = new CraneInstructions();
        if (inValueHolder != null && inValueHolder.length != 0) {
            for (ValueHolder vao : inValueHolder) {
                CraneInstructionType ciType = new CraneInstructionType();
                ciType.setWorkqueueGkey((Long) vao.getFieldValue(ControlField.CI_WORK_QUEUE));
                ciType.setWorkqueuePkey((Long) vao.getFieldValue(ControlBizMetafield.CI_WORK_QUEUE_PKEY));
                ciType.setWorkqueueName((String) vao.getFieldValue(ControlBizMetafield.CI_WORK_QUEUE_NAME));
                // Sequence, twin-with, status and suspend state are unboxed or dereferenced, so
                // each row must carry non-null values for them or a NullPointerException ends the
                // request.
                ciType.setSequence(((Long) vao.getFieldValue(ControlField.CI_SLOT_SEQUENCE)).longValue());
                ciType.setLocId((String) vao.getFieldValue(ControlField.CI_SLOT_LOC_ID));
                ciType.setLocSlot((String) vao.getFieldValue(ControlField.CI_SLOT_NAME));
                ciType.setTwinWith(((TwinWithEnum)vao.getFieldValue(ControlField.CI_SLOT_TWIN_WITH)).getKey());
                ciType.setIsTandemWithNext((Boolean) vao.getFieldValue(ControlField.CI_SLOT_IS_TANDEM_WITH_NEXT));
                ciType.setIsTandemWithPrev((Boolean) vao.getFieldValue(ControlField.CI_SLOT_IS_TANDEM_WITH_PREVIOUS));
                // The status and suspend-state enum keys are mapped by name with valueOf, so a key
                // with no same-named constant in CiStatusType or SuspendStateType throws
                // IllegalArgumentException.
                ciType.setStatus(CiStatusType.valueOf(((CraneInstructionStatusEnum)vao.getFieldValue(ControlField.CI_STATUS)).getKey()));
                ciType.setSuspendState(SuspendStateType.valueOf(((WiSuspendStateEnum)vao.getFieldValue(ControlField.CI_SUSPEND_STATE)).getKey()));
                ci.getCraneInstruction().add(ciType);
            }
            return ci;
        } else {
            return ci;
        }
    }

	/**
	 * To change crane instruction fields
	 * @param inFormParams form parameters that contain xml string of all CI.
	 * @return Service message.
	 */
	@POST
    @Path("ci/updateCraneInstructions")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({MediaType.APPLICATION_XML})
    public ServiceMessage updateCraneInstructions(final MultivaluedMap<String, String> inFormParams) {

		// The yard context and collector are built before parsing so any parse error can be
		// recorded and reported in the reply.
		Serializable yardGKey = ArgoRestUtils.getYardGkey(inFormParams);
		UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGKey);
		String craneInstructionsRequest = inFormParams.getFirst(CRANE_INSTRUCTIONS);
		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		final String thisMethod = "updateCraneInstructions";
        try {
			// A new JAXB context is created on every request and bound only to CraneInstructions,
			// the root type expected in the form field.
			JAXBContext jaxbContext = JAXBContext.newInstance(CraneInstructions.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			// DTDs and external entities are disabled for the request XML
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// The cast assumes the document's root element maps to CraneInstructions.
			CraneInstructions craneInstructions = (CraneInstructions) unmarshaller.unmarshal(
					xmlInputFactory.createXMLStreamReader(new StringReader(craneInstructionsRequest)));
			// Every instruction is validated and converted before any update, so a BizViolation on
			// one entry means no change is sent for any of them.
			FieldChanges[] fieldChanges = getCraneInstructionFieldChanges(craneInstructions);
            // An empty instruction list produces a zero-length array and the facade is not called,
            // giving a success reply.
            if (ArrayUtils.isNotEmpty(fieldChanges)) {
                getControlBizFacade().updateCraneInstructions(userContext, messageCollector, fieldChanges);
            }
		} catch (JAXBException inException) {
			LOGGER.error("Exception unmarshalling crane instructions");
			// Parse failures are registered in the collector instead of rethrown, so the caller
			// receives a "failed with errors" ServiceMessage rather than an HTTP error status.
			messageCollector.registerExceptions(inException);
		} catch (XMLStreamException inException) {
			LOGGER.error("Exception unmarshalling crane instructions");
			messageCollector.registerExceptions(inException);
		} catch (BizViolation inBizViolation) {
			// A missing locId or locSlot arrives here and is reported the same way as a parse
			// failure.
			messageCollector.registerExceptions(inBizViolation);

		}
    	return constructServiceMessageWithAnyErrors(thisMethod, messageCollector);
	}

	/**
	 * To request additional AHTs for a work queue.
	 *
	 * @param inWqIdentifier name/pkey/gkey of workqueue
	 * @param inOperatorId Login operator id (e.g APEX/APEX2)
	 * @param inComplexId Complex id in which AHT wants to  be requested
	 * @param inFacilityId Facility id where request is originating
	 * @param inYardId Yard id where this request  is intended for
	 * @param inQty Number of DI count increased
	 * @return Service Message
	 */
	@POST
	@Path(AHT_REQUEST)
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({MediaType.APPLICATION_XML})
	public ServiceMessage requestAdditionalAht(@PathParam(WQ_ID) String inWqIdentifier,
											   @QueryParam("operatorId")String inOperatorId, @QueryParam("complexId")String inComplexId,
											   @QueryParam("facilityId")String inFacilityId, @QueryParam("yardId")String inYardId,
											   @QueryParam("quantity")String inQty) {
		try {
			// Preconditions.checkArgument throws IllegalArgumentException with the given text,
			// which the catch below turns into 400 Bad Request.
			Preconditions.checkArgument(StringUtils.isNotEmpty(inQty), String.format("%s cannot be empty", QUANTITY));
			// isNumeric accepts only digit characters, so "-3" and "2.5" are rejected while "0"
			// passes.
			Preconditions.checkArgument(StringUtils.isNumeric(inQty), String.format("%s must be a positive integer", QUANTITY));
			// isNumber also accepts forms such as "1.5" or "1e3"; those then fail in
			// Long.parseLong with NumberFormatException, a subclass of IllegalArgumentException,
			// and still end as 400.
			Preconditions.checkArgument(NumberUtils.isNumber(inWqIdentifier), "WorkQueue identifier must be a numeric value");
			LOGGER.debug("Request Additional DI: Quantity[" + inQty + "]");
			long wqIdentifier = Long.parseLong(inWqIdentifier);
			// A quantity made only of digits can still overflow int, for example "99999999999",
			// and the resulting NumberFormatException is also reported as 400.
			int inputQty = Integer.parseInt(inQty);
			Serializable yardGkey = ArgoRestUtils.findYardGkey(inOperatorId, inComplexId, inFacilityId, inYardId);
			UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGkey);
			MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			getControlBizFacade().requestAdditionalAhtForWorkQueue(userContext, messageCollector, wqIdentifier, inputQty);
            // On success the INFO messages are reported instead of SEVERE ones, so the reply value
            // carries the facade's last informational message or stays NONE.
            if (messageCollector.hasError()) {
                return constructServiceMessageWithAnyErrors("requestAdditionalAht", messageCollector);
            } else {
                return constructServiceMessage("requestAdditionalAht", messageCollector, MessageLevel.INFO);
            }

		}catch(IllegalArgumentException inException)
		{
			LOGGER.debug("Exception in processing requestAdditionalAht", inException);
			throw new RestApplicationException(Response.Status.BAD_REQUEST, inException.toString());
		}

	}


	/**
	 * To cancel already requested additional AHTs for a work queue.
	 *
	 * @param inWqIdentifier name/pkey/gkey of workqueue
	 * @param inOperatorId Login operator id (e.g APEX/APEX2)
	 * @param inComplexId Complex id in which AHT wants to  be cancelled
	 * @param inFacilityId Facility id where request is originating
	 * @param inYardId Yard id where cancellation is intended for
	 * @param inQty Number of DI count to be decreased
	 * @param inDispatchState  State of tasks whether they have been dispatched or undispatched.
	 * @return Service message.
	 */
	@DELETE
	@Path(AHT_REQUEST)
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({MediaType.APPLICATION_XML})
	public ServiceMessage cancelAdditionalAht(@PathParam(WQ_ID) String inWqIdentifier,
											  @QueryParam("operatorId") String inOperatorId, @QueryParam("complexId") String inComplexId,
											  @QueryParam("facilityId") String inFacilityId, @QueryParam("yardId") String inYardId,
											  @QueryParam("quantity") String inQty,
											  @QueryParam("dispatchState") String inDispatchState) {
		try {

			// Validation order matters for the reported error: quantity emptiness, quantity
			// digits, dispatch state emptiness, allowed dispatch state, then the queue identifier.
			Preconditions.checkArgument(StringUtils.isNotEmpty(inQty), String.format("%s cannot be empty", QUANTITY));
			Preconditions.checkArgument(StringUtils.isNumeric(inQty), String.format("%s must be a positive integer", QUANTITY));
			Preconditions.checkArgument(StringUtils.isNotEmpty(inDispatchState), String.format("%s cannot be empty", DISPATCH_STATE));
			Preconditions.checkArgument(DISP_STATE_DISPATCHED.equalsIgnoreCase(inDispatchState) || DISP_STATE_UNDISPATCHED.equalsIgnoreCase(inDispatchState),
					String.format("%s not allowed for %s, allowed values are %s and %s", inDispatchState, DISPATCH_STATE, DISP_STATE_DISPATCHED, DISP_STATE_UNDISPATCHED));
			Preconditions.checkArgument(NumberUtils.isNumber(inWqIdentifier), "WorkQueue identifier must be a numeric value");
			LOGGER.debug("Cancel DI request: Quantity[" + inQty + "], Dispatch State ["+ inDispatchState +"]");
			long wqIdentifier = Long.parseLong(inWqIdentifier);
			int qty = Integer.parseInt(inQty);
			Serializable yardGkey = ArgoRestUtils.findYardGkey(inOperatorId, inComplexId, inFacilityId, inYardId);
			UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGkey);
			MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			// After validation the state is one of the two allowed values, so anything not
			// matching "undispatched" here is the dispatched case.
			if (DISP_STATE_UNDISPATCHED.equalsIgnoreCase(inDispatchState)) {
				getControlBizFacade().cancelUndispatchedAdditionalAhtForWorkQueue(userContext, messageCollector, wqIdentifier, qty);
			} else {
				getControlBizFacade().cancelDispatchedAdditionalAhtForWorkQueue(userContext, messageCollector, wqIdentifier, qty);
			}
            if (messageCollector.hasError()) {
                return constructServiceMessageWithAnyErrors("cancelAdditionalAht", messageCollector);
            } else {
                return constructServiceMessage("cancelAdditionalAht", messageCollector, MessageLevel.INFO);
            }

		}catch(IllegalArgumentException inException)
		{
			// Same mapping as requestAdditionalAht: any IllegalArgumentException, including parse
			// overflow, ends as 400 with the exception text.
			LOGGER.debug("Exception in processing cancelAdditionalAht", inException);
			throw new RestApplicationException(Response.Status.BAD_REQUEST, inException.toString());
		}

	}
	/**
	 * To get crane instructions field changes
	 * @param inCraneInstructions CI
	 * @return CI FIeld changes
	 */
	private static FieldChanges[] getCraneInstructionFieldChanges(CraneInstructions inCraneInstructions) throws BizViolation {
		// The array is sized to the list, and every element is filled or the method throws, so
		// callers never see null entries.
		FieldChanges[] fieldChanges = new FieldChanges[inCraneInstructions.getCraneInstruction().size()];
		List<CraneInstructionType> instructions = inCraneInstructions.getCraneInstruction();
		int i = 0;
		for (CraneInstructionType ciType : instructions) {
			FieldChanges fcs = new FieldChanges();
			String locId = ciType.getLocId();
			String locSlot = ciType.getLocSlot();
			Long locGkey = ciType.getLocGkey();
			// locId and locSlot are mandatory for each entry; the first entry lacking either
			// aborts the whole conversion with a BizViolation.
			if(StringUtils.isEmpty(locId)) {
				throw BizViolation.create(ControlPropertyKeys.ERROR_UPDATING_CRANE_INSTRUCTION, null, "LocId is null or empty");
			}
			if(StringUtils.isEmpty(locSlot)) {
				throw BizViolation.create(ControlPropertyKeys.ERROR_UPDATING_CRANE_INSTRUCTION, null, "LocSlot is null or empty");
			}
			fcs.setFieldChange(ControlField.CI_SLOT_LOC_ID, locId);
			// The location gkey is always put in the change set, even when it is null in the
			// request.
			fcs.setFieldChange(ControlField.CI_SLOT_LOC_GKEY, locGkey);
			fcs.setFieldChange(ControlField.CI_SLOT_NAME, locSlot);

			// Optional fields enter the change set only when present in the XML, so an omitted
			// sequence or twin setting is not included as a change for that entry.
			if(ciType.getWorkqueueGkey() != null) {
				fcs.setFieldChange(ControlField.CI_WORK_QUEUE, ciType.getWorkqueueGkey());
			}
			if(ciType.getWorkqueuePkey() != null) {
				fcs.setFieldChange(ControlBizMetafield.CI_WORK_QUEUE_PKEY, ciType.getWorkqueuePkey());
			}
			if(ciType.getSequence() != null) {
				fcs.setFieldChange(ControlField.CI_SLOT_SEQUENCE, ciType.getSequence());
			}
			if(ciType.getTwinWith() != null) {
				fcs.setFieldChange(ControlField.CI_SLOT_TWIN_WITH, ciType.getTwinWith());
			}
			if(ciType.isIsTandemWithNext() != null) {
				fcs.setFieldChange(ControlField.CI_SLOT_IS_TANDEM_WITH_NEXT, ciType.isIsTandemWithNext());
			}
			if(ciType.isIsTandemWithPrev() != null) {
				fcs.setFieldChange(ControlField.CI_SLOT_IS_TANDEM_WITH_PREVIOUS, ciType.isIsTandemWithPrev());
			}
			fieldChanges[i++] = fcs;
		}
		return fieldChanges ;
	}

    /**
     * Reports only SEVERE messages; with none, the reply is the default NONE message and nothing
     * is logged.
     */
    private static ServiceMessage constructServiceMessageWithAnyErrors(final String inApiName, @NotNull final MessageCollector inSource) {
        return constructServiceMessage(inApiName, inSource, MessageLevel.SEVERE);
    }

    /**
     * Builds the reply from messages at one level. The log text starts with "execution success",
     * switched to "execution failed with errors" only when the level is SEVERE and messages exist.
     */
    private static ServiceMessage constructServiceMessage(final String inApiName, @NotNull final MessageCollector inSource,
                                                          MessageLevel inLevel) {

        ServiceMessage reportingNode = constructDefaultServiceMessage();
        StringBuilder result = new StringBuilder(inApiName + " - execution success. ");

        // Nothing is logged when no message of the level exists, so a plain success leaves no
        // result line.
        if (inSource.containsMessageLevel(inLevel)) {
            if (MessageLevel.SEVERE.equals(inLevel)) {
                result = new StringBuilder(inApiName + " - execution failed with errors. ");
            }
            List<UserMessage> messages = inSource.getMessages(inLevel);
            // Each message overwrites the reply value, so only the last one survives there, while
            // the log line holds all of them; with SEVERE messages A then B the value is B and the
            // log ends "failed with errors. AB".
            for (UserMessage um : messages) {
                reportingNode.setValue(um.toString());
                result.append((um.toString()));
            }
            // Logged at the same level being reported, so SEVERE results go to the error log and
            // INFO results to info.
            LogUtils.logMatchingMessageLevel(LOGGER, inLevel, result.toString());
        }
        return reportingNode;
    }

    /**
     * Every reply starts from MESSAGE/NONE, so callers always get a populated key and value.
     */
    private static ServiceMessage constructDefaultServiceMessage() {
        ServiceMessage reportingNode = new ServiceMessage();
        reportingNode.setKey(MESSAGE_KEY);
        reportingNode.setValue(DEFAULT_MSG_NONE);
        return reportingNode;
    }

	/**
	 * Log with simple formatting.
	 *
	 * @param inArgs argument to be logged (accept variable arity)
	 */
	private static void logServiceRequest(final String... inArgs ) {
		// The first argument is the method name and must be present; an empty call fails with
		// ArrayIndexOutOfBoundsException.
		StringBuilder message = new StringBuilder(inArgs[0] + "(");
		for (int i = 1; i < inArgs.length; i++) {
			// Remaining arguments are joined with ", " inside parentheses, so ("m", "a=1", "b=2")
			// logs "m(a=1, b=2)" and ("m") logs "m()".
			String comma = (i != 1) ? ", " : "";
			message.append(comma + inArgs[i]);
		}
		message.append(")");
		LogUtils.forceLogAtInfo(LOGGER, message.toString());
	}

    @NotNull
    private static IControlBizFacade getControlBizFacade() {
        // The facade is looked up by bean name on every call rather than held in a field, so each
        // request uses whatever bean the context holds at that time.
        return (IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade");
    }

    @NotNull
    private static IInventoryBizFacade getInventoryBizFacade() {
        // Same per-call lookup for the inventory facade, used by the WI bypass and resume
        // handlers.
        return (IInventoryBizFacade)PortalApplicationContext.getBean("inventoryBizFacade");
    }
}
