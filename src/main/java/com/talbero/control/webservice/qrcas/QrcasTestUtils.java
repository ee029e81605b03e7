/*
 * Gives QC-side tests one entry point for the crane automation unit capture request. Its single
 * static method hands every argument unchanged to CasTestUtils, which builds, sends and checks the
 * request, and returns that response. The class keeps no state and cannot be instantiated, so
 * callers reach it only through this method.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.Nullable;

/**
 * QrcasTestUtils: the QC side of the crane automation system's requests; they are built and sent by
 * {@link CasTestUtils}.
 */
public class QrcasTestUtils {

	/**
	 * Private, so the class serves only as a holder for its static forwarding method.
	 */
	private QrcasTestUtils() {
	}

	/**
	 * Sends a unit capture for one unit and checks that the response reports it handled, with the expected ready to
	 * transfer value unless that is "A"; see
	 * {@link CasTestUtils#invokeWSForUnitCaptureAndVerify(String, String, String, String, String, String, String,
	 * UserContext, ScopeCoordinateIdsWsType, String)}.
	 *
	 * @param inVisitId visit id
	 * @param inUnitReference QC reference id of the unit
	 * @param inTranReference QC transaction id
	 * @param inCraneId crane id
	 * @param inAction Identify, Update, Create or Image
	 * @param inUnitId unit id, may be null (Image)
	 * @param inWeight measured weight in kg, may be null
	 * @param inUserContext user the request runs as
	 * @param inScope scope the request runs at
	 * @param inExpectedReadyToTransferResult ready to transfer value of the request and of the response
	 * @return the response
	 */
	public static String invokeWSForUnitCaptureAndVerify(@Nullable final String inVisitId, @Nullable final String inUnitReference,
														 @Nullable final String inTranReference, @Nullable final String inCraneId,
														 @Nullable final String inAction, @Nullable final String inUnitId,
														 @Nullable final String inWeight, final UserContext inUserContext,
														 final ScopeCoordinateIdsWsType inScope,
														 @Nullable final String inExpectedReadyToTransferResult) {
		// Arguments pass through in the same order and are not checked here, so nulls reach
		// CasTestUtils as given. Any change to that method's signature must be mirrored in this
		// one.
		return CasTestUtils.invokeWSForUnitCaptureAndVerify(inVisitId, inUnitReference, inTranReference, inCraneId, inAction, inUnitId,
															inWeight, inUserContext, inScope, inExpectedReadyToTransferResult);
	}
}
