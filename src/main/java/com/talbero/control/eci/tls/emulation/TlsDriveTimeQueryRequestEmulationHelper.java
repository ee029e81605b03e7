/*
 * Answers a TLS drive time request taken from an ECI message map, inside a persistence transaction
 * that runs under the tls1 adapter's user context. The first DriveTimeQuery decides the reply
 * type. If there is no query, or the first query targets fixed stack area W09 with lane A, the
 * reply is an InvalidRequestResponse; otherwise createDriveTimeResponse handles every query. A
 * result is added only for a CHE that has a pending work assignment with an unladen driving step,
 * and its drive time is that step's end time plus two minutes. The reply is stored as the
 * transaction result and, if no error was collected, published to the TLS emulation send flow.
 */
package com.talbero.control.eci.tls.emulation;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.DriveTimeFixedStackPosition;
import com.talbero.control.beans.tls.DriveTimeQuery;
import com.talbero.control.beans.tls.DriveTimeRequest;
import com.talbero.control.beans.tls.DriveTimeResponse;
import com.talbero.control.beans.tls.DriveTimeResult;
import com.talbero.control.beans.tls.ErrorGeneric;
import com.talbero.control.beans.tls.InvalidRequestResponse;
import com.talbero.control.beans.tls.Response;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.jsm.JsmUtils;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TlsDriveTimeQueryRequestEmulationHelper
{
	/**
	 * Handle drive time query requests by generating appropriate drive time responses
	 * @param inEciOrderMessageMap DriveTimeRequest payload
	 */
	public void handleDriveTimeQueryRequest(
		@NotNull final Map<String, Object> inEciOrderMessageMap
	)
	{
		final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(resolveUserContext());
		final MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback()
		{
			@Override
			protected void doInTransaction()
			{
				// For a payload of any other type, setResult is never called, so no response is
				// built.
				final Object tlsRequestMessage = inEciOrderMessageMap.get("tls_request_message");
				if (tlsRequestMessage instanceof DriveTimeRequest)
				{
					// Handle drive times to known lanes by constructing appropriate response
					final DriveTimeRequest dtReq = (DriveTimeRequest) tlsRequestMessage;
					// Only the first query is inspected to decide on rejection; an empty query
					// list yields null, and the null query forces the invalid response.
					final DriveTimeQuery query = dtReq.getDriveTimeQuery().isEmpty()
						? null
						: dtReq.getDriveTimeQuery().get(0);
					boolean sendInvalidResponse = query == null;

					// Fail this request if the query was made for drive times to STS position
					if (query != null && query.getPosition() instanceof DriveTimeFixedStackPosition)
					{
						DriveTimeFixedStackPosition fixedPos = (DriveTimeFixedStackPosition) query.getPosition();
						// This replaces the default taken from the null check. Because query is
						// non-null here, the flag is true only for area W09 with lane A; positions
						// of any other type keep it false.
						sendInvalidResponse = "W09".equals(fixedPos.getAreaID()) && "A".equals(fixedPos.getLaneID());
					}

					final Response response;

					if (sendInvalidResponse)
					{
						response = createInvalidRequestResponse(dtReq, "Cannot query drive times to STS Positions");
					}
					else
					{
						response = createDriveTimeResponse(dtReq);
					}

					// The response becomes the callback's result, which is read back through
					// persistenceTemplate.getResult() after invoke returns.
					setResult(response);
				}
			}
		});

		// When an error was collected, the error is only logged and any response built before it
		// is not published.
		if (messageCollector.hasError())
		{
			LOGGER.error("An error occurred in handleDriveTimeQueryRequest :: " + messageCollector);
		}
		else
		{
			Object response = persistenceTemplate.getResult();
			// A null result means no response was built, for example because the payload was not a
			// DriveTimeRequest.
			if (response != null)
			{
				TlsControlTestUtils.publishPayloadToTlsEmulationSendFlow(response);
			}
		}
	}

	@Nullable
	private static UserContext resolveUserContext()
	{
		IEciAdapterFactory eciAdapterFactory = (IEciAdapterFactory) PortalApplicationContext.getBean("controlEciAdapterFactoryBean");
		IEciAdapter eciAdapter = eciAdapterFactory.getEciAdapter(IEciAdapter.class, "tls1");
		return eciAdapter.getUserContext();
	}

	@NotNull
	private static Response createDriveTimeResponse(final DriveTimeRequest inDriveTimeRequest)
	{
		/*
		 * <drive_time_response>
		 *    <header>
		 *        <requestID>REQ102</requestID>
		 *        <timestamp>2012-01-30T07:56:21.801-05:00</timestamp>
		 *    </header>
		 *    <drive_time_result>
		 *        <ID>1</ID>
		 *        <cheid>BAY01</cheid>
		 *        <driveTime>PT2M</driveTime>
		 *    </drive_time_result>
		 * </drive_time_response>
		 */

		try
		{
			DriveTimeResponse response = new DriveTimeResponse();
			// The reply carries the request's ID and a newly generated timestamp.
			response.setRequestID(inDriveTimeRequest.getRequestID());
			response.setTimestamp(TlsTransformerUtils.getTimestamp());

			// A query whose CHE has no pending driving step adds nothing, so the result list can
			// be shorter than the query list, or empty.
			for (DriveTimeQuery query : inDriveTimeRequest.getDriveTimeQuery())
			{
				DriveTimeResult result = handleDriveTimeQuery(query);
				if (result != null)
				{
					response.getDriveTimeResult().add(result);
				}
			}

			LogUtils.forceLogAtDebug(LOGGER, "Received DriveTimeQuery, emulator replies with DriveTimeResponse...");
			return response;
		}
		catch (BizViolation inViolation)
		{
			// A BizViolation from any query discards the partly built response and returns an
			// InvalidRequestResponse carrying the violation's message instead.
			LOGGER.debug(String.format("createDriveTimeResponse resulted in BizViolation %s, sending InvalidRequestResponse instead.", inViolation));
			return createInvalidRequestResponse(inDriveTimeRequest, inViolation.getMessage());
		}
	}

	@NotNull
	private static InvalidRequestResponse createInvalidRequestResponse(
		final DriveTimeRequest inDriveTimeRequest
		, final String inErrorMessage
	)
	{
		/*
		 * <invalid_request_response>
		 *    <header>
		 *       <requestID>REQ109</requestID>
		 *       <timestamp>2012-01-30T07:56:21.801-05:00</timestamp>
		 *    </header>
		 *    <error>
		 *       <msg>'position' is mandatory!</msg>
		 *    </error>
		 * </invalid_request_response>
		 */
		InvalidRequestResponse response = new InvalidRequestResponse();
		response.setRequestID(inDriveTimeRequest.getRequestID());
		response.setTimestamp(TlsTransformerUtils.getTimestamp());

		ErrorGeneric error = new ErrorGeneric();
		// The caller's message becomes the only error text; both rejection paths, the STS check
		// and a BizViolation, reach the requester this way.
		error.setMessage(inErrorMessage);
		response.setError(error);

		LogUtils.forceLogAtDebug(LOGGER, "Received DriveTimeQuery, emulator replies with InvalidRequestResponse...");

		return response;
	}

	// inQuery is nonNull, but return value may be null
	//noinspection ConstantConditions,ReturnOfNull
	@Nullable
	private static DriveTimeResult handleDriveTimeQuery(@NotNull DriveTimeQuery inQuery) throws BizViolation
	{
		// A BizViolation thrown by the lookup propagates to createDriveTimeResponse, which turns
		// the whole reply into an invalid request response.
		final JobStepProjection drivingStep = findDrivingStepOfPendingWa(inQuery.getCHEID());
		if (drivingStep == null)
		{
			return null;
		}

		// Arrival is two minutes after the driving step end time
		DriveTimeResult result = createDriveTimeResult(inQuery);
		// For example, a driving step ending at 10:00 gives an arrival at 10:02, which convert
		// turns into the driveTime value.
		final Date arrivalTime = ControlTestUtils.incrementByMinute(drivingStep.getEndTime(), 2);
		result.setDriveTime(TlsTransformerUtils.convert(arrivalTime));
		return result;
	}

	private static DriveTimeResult createDriveTimeResult(@NotNull DriveTimeQuery inQuery)
	{
		DriveTimeResult result;
		result = new DriveTimeResult();
		// Copying the query's ID and CHEID pairs each result with the query that produced it.
		result.setID(inQuery.getID());
		result.setCHEID(inQuery.getCHEID());
		return result;
	}

	// Result may be null
	//noinspection ConstantConditions,ReturnOfNull
	@Nullable
	private static JobStepProjection findDrivingStepOfPendingWa(@NotNull String inShuttleId) throws BizViolation
	{
		// Both beans are looked up on every call; the CHE is matched by short name within the
		// current thread's yard.
		final IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		Che aht = Che.findCheByShortName(inShuttleId, ContextHelper.getThreadYard());
		assert aht != null; // The user should always specify a valid shuttle

		// Only the first pending work assignment is considered. If there is none, or no unladen
		// driving step is resolved from it, the caller gets null and leaves the result out.
		final WorkAssignment pendingWa = controlFinder.findFirstPendingWorkAssignmentForChe(aht, null);
		return pendingWa != null ? JsmUtils.resolveUnladenDrivingStepProjection(pendingWa) : null;
	}


	private static final Logger LOGGER = Logger.getLogger(TlsDriveTimeQueryRequestEmulationHelper.class);
}
