/*
 * Deprecated static wrappers that pass ECI service requests on to the invoker bean registered as
 * "eciServiceInvoker" in the portal application context. Each call looks the bean up afresh, so
 * the class holds no state and needs only that context to be available. The QCAS variant unpacks a
 * parameter map into the invoker's separate arguments, and the generic request casts the bean to
 * the concrete EciServiceInvoker.
 */
package com.talbero.control.eci.util;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.control.portal.eci.EciServiceInvoker;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @deprecated use the "eciServiceInvoker" bean directly
 *
 * @see EciServiceInvoker
 *
 */
@Deprecated
public final class EciEsbHelper
{
	/**
	 * Forwards every argument unchanged to the invoker bean.
	 */
	@Deprecated
	public static void enqueueWaCancelRequest ( final @NotNull UserContext inUserContext
											  , final @NotNull Long inWaGkey
											  , final @NotNull CheKindEnum inCheKindEnum
											  , final @NotNull String inReason
											  , final boolean inHardReset
											  )
	{
		getEciServiceInvoker().enqueueWaCancelRequest( inUserContext, inWaGkey, inCheKindEnum, inReason, inHardReset );
	}

	@Deprecated
	public static void enqueueQcasServiceRequest( final @NotNull Map<Serializable, Serializable> inQcasServiceParams )
	{
		// Each argument is read from the map by its metafield key; String.valueOf turns a missing
		// entry into the text "null" rather than a null reference. The user context, length and
		// weight are cast, so they must be a UserContext, an Integer and a Double, while a missing
		// entry passes on as null.
		getEciServiceInvoker().enqueueQcasServiceRequest( String.valueOf( inQcasServiceParams.get( EciBizMetafield.CAS_SERVICE_TYPE ) )
														, (UserContext)inQcasServiceParams.get( EciBizMetafield.ECI_USER_CONTEXT )
														, String.valueOf( inQcasServiceParams.get( EciBizMetafield.ECI_TRANSACTION_ID ) )
														, String.valueOf( inQcasServiceParams.get( EciBizMetafield.ECI_UNIT_REFERENCE ) )
														, String.valueOf( inQcasServiceParams.get( ArgoField.CHE_SHORT_NAME ) )
														, String.valueOf( inQcasServiceParams.get( EciBizMetafield.ECI_UNIT_ID ) )
														, (Integer)inQcasServiceParams.get( EciBizMetafield.ECI_CONTAINER_LENGTH_FT )
														, (Double)inQcasServiceParams.get( EciBizMetafield.ECI_MEASURED_WEIGHT_KG )
														);
	}

	/**
	 * Call/pass-through-to {@link EciServiceInvoker#enqueueEciServiceRequest(String, String, String, Map)}.
	 */
	@SuppressWarnings( "JavaDoc" )
	@Deprecated
	public static void enqueueEciServiceRequest( final @NotNull String inEciServiceQueueName, final @NotNull String inEciServiceFlowReference
											, final @Nullable String inGroupId
											, final @Nullable Map inEciServiceParameters )
	{
		( (EciServiceInvoker)getEciServiceInvoker() ).enqueueEciServiceRequest( inEciServiceQueueName, inEciServiceFlowReference
																			  , inGroupId
																			  , inEciServiceParameters );
	}

	/**
	 * Same as {@link #enqueueEciServiceRequest(String, String, String, Map)} with a {@code null} group id.
	 */
	@Deprecated
	public static void enqueueEciServiceRequest( final @NotNull String inEciServiceQueueName, final @NotNull String inEciServiceFlowReference
											, final @Nullable Map inEciServiceParameters )
	{
		// Delegates to the four-argument form with a null group id.
		enqueueEciServiceRequest( inEciServiceQueueName, inEciServiceFlowReference, null, inEciServiceParameters );
	}

	/**
	 * Private so the class is never instantiated; all its members are static.
	 */
	private EciEsbHelper() {}

	@NotNull
	private static IEciServiceInvoker getEciServiceInvoker()
	{
		// Looked up on every call with no caching; the cast throws ClassCastException if the bean
		// under that name is not an IEciServiceInvoker.
		return (IEciServiceInvoker)PortalApplicationContext.getBean( "eciServiceInvoker" );
	}
}
