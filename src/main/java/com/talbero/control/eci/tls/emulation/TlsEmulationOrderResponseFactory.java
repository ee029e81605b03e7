/*
 * Maps each received TLS order message to an emulation ID and creates a matching emulation
 * response object. The ID comes from the map's "ECIMESSAGETYPE" entry plus a group identifier
 * taken from the request bean under "tls_request_message", such as a job ID, container name, CHE
 * ID or request ID. Job orders, CHE status requests and drive time requests get a
 * TlsRequestEmulationResponse. Container requests, STS cycle events and drive time matrix requests
 * get a NullEciEmulationResponse. Each created response is registered under its ID, and the
 * request bean is recorded in an insertion-ordered map of received orders.
 */
package com.talbero.control.eci.tls.emulation;

import com.talbero.control.beans.tls.AddContainerRequest;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CHEStatusRequest;
import com.talbero.control.beans.tls.CancelJobOrderRequest;
import com.talbero.control.beans.tls.Container;
import com.talbero.control.beans.tls.ContainerIdentificationBase;
import com.talbero.control.beans.tls.ContainerInformationBase;
import com.talbero.control.beans.tls.ContainerName;
import com.talbero.control.beans.tls.ContainerUpdateInfo;
import com.talbero.control.beans.tls.DriveTimeMatrixRequest;
import com.talbero.control.beans.tls.DriveTimeQuery;
import com.talbero.control.beans.tls.DriveTimeRequest;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.JobStepUpdateInfo;
import com.talbero.control.beans.tls.QuadComposition;
import com.talbero.control.beans.tls.RemoveContainerInformationBase;
import com.talbero.control.beans.tls.RemoveContainerRequest;
import com.talbero.control.beans.tls.RemoveQuadComposition;
import com.talbero.control.beans.tls.RemoveSingleContainer;
import com.talbero.control.beans.tls.RemoveTandemComposition;
import com.talbero.control.beans.tls.RemoveTwinComposition;
import com.talbero.control.beans.tls.ReportingContainerIdentification;
import com.talbero.control.beans.tls.STSCycleEvent;
import com.talbero.control.beans.tls.SingleContainer;
import com.talbero.control.beans.tls.TandemComposition;
import com.talbero.control.beans.tls.TwinComposition;
import com.talbero.control.beans.tls.UpdateContainerRequest;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.AbstractEciEmulationOrderResponseFactory;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.control.eci.emulation.NullEciEmulationResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates and registers emulation responses for received TLS order messages.
 */
public class TlsEmulationOrderResponseFactory extends AbstractEciEmulationOrderResponseFactory {
	/**
	 * Constructs this factory.
	 *
	 * @param inEciEmulationContext
	 * @param inEciMessageRouter
	 */
	public TlsEmulationOrderResponseFactory(@NotNull EciEmulationContext inEciEmulationContext, @NotNull IEciMapProcessor<Object> inEciMessageRouter) {
		// The context and router are not used by the factory itself; they are handed on to every
		// TlsRequestEmulationResponse it creates.
		_eciEmulationContext = inEciEmulationContext;
		_eciMessageRouter = inEciMessageRouter;
		// A LinkedHashMap keeps received orders in arrival order for getReceivedOrders.
		_eciReceivedOrders = new LinkedHashMap<String, Object>();

		LOGGER.debug(String.format("created(%s)", this));
	}

	/**
	 * Computes an eci emulation ID from given eci message map.  Ensures non-{@code null} result.
	 * <p/>
	 * In this implementation for Tls, this combines <code>"ECIMESSAGETYPE"</code> and the Tls message group identifier.
	 *
	 * @param inEciOrderMessageMap eci message map
	 * @return non-{@code null}, likely a {@link String}, eci emulation ID
	 */
	@Override
	@NotNull
	public Object getEciEmulationId(@NotNull final Map<String, Object> inEciOrderMessageMap) {
		// A missing type is not rejected here; it only shows up as "null" in the formatted ID.
		final String eciMessageType = (String)inEciOrderMessageMap.get("ECIMESSAGETYPE");
		String tlsMessageGroupIdentifier = null;

		// The request types are tested by separate if statements rather than else-if, so any check
		// that matches sets the identifier; a request that matches none leaves it null.
		final Object tlsRequestMessage = inEciOrderMessageMap.get("tls_request_message");
		// For an added job order the group is the bare job ID. For example, job "J7" gives
		// "<type>:J7".
		if (tlsRequestMessage instanceof AddJobOrderRequest) {//Add
			tlsMessageGroupIdentifier = getJobIdFromJobOrderRequest(tlsRequestMessage);
		}
		if (tlsRequestMessage instanceof UpdateJobOrderRequest) {
			UpdateJobOrderRequest updJobOrderRequest = (UpdateJobOrderRequest) tlsRequestMessage;
			JobIdentification jobID = updJobOrderRequest.getID();
			// Only the first job step is inspected; with an empty step list the update falls back
			// to the bare job ID.
			if (!updJobOrderRequest.getUpdateJobSteps().getJobStep().isEmpty()) {
				JobStepUpdateInfo jobStep = updJobOrderRequest.getUpdateJobSteps().getJobStep().get(0);
				// The Boolean is checked for null before unboxing, so an unset flag counts as
				// false. Job "J7" whose first step is allowed to complete gets "J7+AtoC", which
				// keeps it apart from a plain update of the same job.
				if (jobStep.isAllowedToComplete() != null && jobStep.isAllowedToComplete()) {//AtoC
					tlsMessageGroupIdentifier = jobID.getValue() + "+AtoC";
				}
			}

			// Any update that is not an allowed-to-complete step shares the bare job ID with the
			// original add order.
			if (tlsMessageGroupIdentifier == null) {
				tlsMessageGroupIdentifier = jobID.getValue();
			}
		}
		if (tlsRequestMessage instanceof CancelJobOrderRequest) {
			// The string concatenation always produces a non-null value, so a cancel request never
			// reaches the unsupported-message exception, even when its job ID is null.
			tlsMessageGroupIdentifier = getJobIdFromJobOrderRequest(tlsRequestMessage) + "+Cancel";
		}
		if (tlsRequestMessage instanceof AddContainerRequest) {//Add
			Container cntr;
			AddContainerRequest addContainerRequest = (AddContainerRequest) tlsRequestMessage;
			ContainerInformationBase contBase = addContainerRequest.getContainerInformation();
			// Only the first container of a twin, tandem or quad composition names the group. Any
			// other composition type leaves the identifier null, and the method then throws.
			if (contBase instanceof SingleContainer) {
			    cntr = ((SingleContainer)contBase).getContainer();

			}
			else if (contBase instanceof TwinComposition) {
				cntr = ((TwinComposition)contBase).getContainer1();
			}
			else if (contBase instanceof TandemComposition) {
				cntr = ((TandemComposition)contBase).getContainer1();
			}
			else if (contBase instanceof QuadComposition) {
				cntr = ((QuadComposition)contBase).getContainer1();
			}
			else cntr = null;
			if (cntr != null) {
				tlsMessageGroupIdentifier = cntr.getName().getName();
			}

		}
		if (tlsRequestMessage instanceof UpdateContainerRequest) {
			UpdateContainerRequest updContainerRequest = (UpdateContainerRequest) tlsRequestMessage;
			ContainerUpdateInfo updateInfo = updContainerRequest.getUpdateInfo();
			// Container updates are grouped by the container name in the update info.
			tlsMessageGroupIdentifier = updateInfo.getName().getName();
		}
		if (tlsRequestMessage instanceof RemoveContainerRequest) {
			RemoveContainerRequest removeContainerRequest = (RemoveContainerRequest) tlsRequestMessage;
			RemoveContainerInformationBase contBase = removeContainerRequest.getContainerInformation();
			ContainerIdentificationBase cntrId;
			// Mirrors the add-container case: the first container ID of the composition is used.
			if (contBase instanceof RemoveSingleContainer) {
				cntrId = ((RemoveSingleContainer)contBase).getContainerID();

			}
			else if (contBase instanceof RemoveTwinComposition) {
				cntrId = ((RemoveTwinComposition)contBase).getContainer1ID();
			}
			else if (contBase instanceof RemoveTandemComposition) {
				cntrId = ((RemoveTandemComposition)contBase).getContainer1ID();
			}
			else if (contBase instanceof RemoveQuadComposition) {
				cntrId = ((RemoveQuadComposition)contBase).getContainer1ID();
			}
			else cntrId = null;
			if (cntrId != null) {
				// The ID may be a plain name or a reporting identification that wraps a name. Any
				// other identification kind leaves the identifier null.
				if (cntrId instanceof ContainerName) tlsMessageGroupIdentifier = ((ContainerName)cntrId).getName();
				else if (cntrId instanceof ReportingContainerIdentification) {
					tlsMessageGroupIdentifier = ((ReportingContainerIdentification)cntrId).getContainerName().getName();

				}
			}
		}
		if (tlsRequestMessage instanceof CHEStatusRequest) {
			CHEStatusRequest cheStatusRequest = (CHEStatusRequest) tlsRequestMessage;
			String cheName = cheStatusRequest.getCHEID();
			tlsMessageGroupIdentifier = cheName;
		}
		if (tlsRequestMessage instanceof STSCycleEvent) {
			STSCycleEvent event = (STSCycleEvent) tlsRequestMessage;
			String cheName = event.getQCID();
			// STS cycle events are grouped by their getQCID value, in the same way CHE status
			// requests are grouped by CHE ID.
			tlsMessageGroupIdentifier = cheName;
		}
		if (tlsRequestMessage instanceof DriveTimeMatrixRequest) {
			DriveTimeMatrixRequest req = (DriveTimeMatrixRequest)tlsRequestMessage;
			tlsMessageGroupIdentifier = req.getRequestID();
		}
		if (tlsRequestMessage instanceof DriveTimeRequest) {
			DriveTimeRequest dtRequest = (DriveTimeRequest) tlsRequestMessage;
			List<DriveTimeQuery> queries = dtRequest.getDriveTimeQuery();
			// The first query's CHE ID groups drive time requests by equipment. Only when the list
			// is null or empty does the request ID take its place.
			if (queries != null && !queries.isEmpty()) tlsMessageGroupIdentifier = queries.get(0).getCHEID();
			else tlsMessageGroupIdentifier = dtRequest.getRequestID();
		}
		// This also covers a map with no "tls_request_message" entry, or one whose bean is of a
		// type not handled above.
		if (tlsMessageGroupIdentifier == null) throw newUnsupportedEciMessageException(inEciOrderMessageMap);
		// Example: type "T" with group "J7+Cancel" yields "T:J7+Cancel".
		return String.format("%s:%s", eciMessageType, tlsMessageGroupIdentifier);
	}

	/**
	 * Shared with TlsRequestEmulationResponse.update to match later updates by job. It returns
	 * null for any object that is not one of the three job order request types.
	 */
	@Nullable
	public static String getJobIdFromJobOrderRequest(@NotNull final Object inJobOrderRequest) {
		if (inJobOrderRequest instanceof AddJobOrderRequest) {
			AddJobOrderRequest addJobOrderRequest = (AddJobOrderRequest) inJobOrderRequest;
			return addJobOrderRequest.getJob().getID().getValue();
		}
		if (inJobOrderRequest instanceof UpdateJobOrderRequest) {
			UpdateJobOrderRequest updJobOrderRequest = (UpdateJobOrderRequest) inJobOrderRequest;
			return updJobOrderRequest.getID().getValue();
		}
		if (inJobOrderRequest instanceof CancelJobOrderRequest) {
			CancelJobOrderRequest cancelRequest = (CancelJobOrderRequest) inJobOrderRequest;
			return cancelRequest.getJobID();
		}
		return null;
	}


	@Override
	@NotNull
	public IEciEmulationResponse createAndRegisterEmulationResponse(@NotNull Map<String, Object> inEciOrderMessageMap) {
		// The ID is computed first, so a message with no group identifier throws before a response
		// object is built or registered.
		final Object emulationId = getEciEmulationId(inEciOrderMessageMap);

		final IEciEmulationResponse eciEmulationResponse = createTlsEciEmulationOrderResponse(inEciOrderMessageMap);
		// Registration uses the object ID, while the received-orders map below is keyed by its
		// string form.
		registerEciEmulationResponse(emulationId, eciEmulationResponse);

		LOGGER.debug(String.format("created emulationId(%s) with initial response(%s)", emulationId, eciEmulationResponse));

		// A later message with the same ID replaces the stored bean but keeps its original
		// position in the LinkedHashMap.
		_eciReceivedOrders.put(emulationId.toString(), inEciOrderMessageMap.get("tls_request_message"));
        return eciEmulationResponse;
    }

	@Override
	@NotNull
	public Map<String, Object> getReceivedOrders() {
		// Returns the live internal map, so callers see orders added afterwards.
		return _eciReceivedOrders;
	}


	/**
	 * Returns rather than throws, so callers write "throw newUnsupportedEciMessageException(...)"
	 * and the compiler sees the branch end.
	 */
	@NotNull
	private static RuntimeException newUnsupportedEciMessageException(@NotNull final Map<String, Object> inUnsupportedEciMessageMap) {
		return new IllegalArgumentException(String.format("unsupported eci message(%s)", inUnsupportedEciMessageMap));
	}

	@NotNull
	private IEciEmulationResponse createTlsEciEmulationOrderResponse(@NotNull final Map<String, Object> inEciOrderMessageMap) {
		final Object tlsRequestMessage = inEciOrderMessageMap.get("tls_request_message");
		if (tlsRequestMessage instanceof AddJobOrderRequest) {//Add
			return new TlsRequestEmulationResponse(_eciEmulationContext, _eciMessageRouter, inEciOrderMessageMap);
		}
		if (tlsRequestMessage instanceof UpdateJobOrderRequest) {
			return new TlsRequestEmulationResponse(_eciEmulationContext, _eciMessageRouter, inEciOrderMessageMap);
		}

		if (tlsRequestMessage instanceof CancelJobOrderRequest) {
			return new TlsRequestEmulationResponse(_eciEmulationContext, _eciMessageRouter, inEciOrderMessageMap);
		}
		if (tlsRequestMessage instanceof AddContainerRequest) {//Add container
			return new NullEciEmulationResponse();
		}
		if (tlsRequestMessage instanceof UpdateContainerRequest) {//Update container
			return new NullEciEmulationResponse();
		}
		if (tlsRequestMessage instanceof RemoveContainerRequest) {//Remove container
			return new NullEciEmulationResponse();
		}
		if (tlsRequestMessage instanceof STSCycleEvent) {
			return new NullEciEmulationResponse();
		}
		if (tlsRequestMessage instanceof CHEStatusRequest) {
			return new TlsRequestEmulationResponse(_eciEmulationContext, _eciMessageRouter, inEciOrderMessageMap);
		}
		if (tlsRequestMessage instanceof DriveTimeMatrixRequest) {
			return new NullEciEmulationResponse();
		}
		if (tlsRequestMessage instanceof DriveTimeRequest) {
			return new TlsRequestEmulationResponse(_eciEmulationContext, _eciMessageRouter, inEciOrderMessageMap);
		}
		// Reached only for types that none of the checks above handles.
		throw newUnsupportedEciMessageException(inEciOrderMessageMap);
	}

	private static final Logger LOGGER = Logger.getLogger(TlsEmulationOrderResponseFactory.class);

	private final EciEmulationContext _eciEmulationContext;
	private final IEciMapProcessor<Object> _eciMessageRouter;

	/**
	 * Keyed by emulation ID string; the value is the raw TLS request bean.
	 */
	private final Map<String, Object> _eciReceivedOrders;

}
