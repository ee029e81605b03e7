/*
 * Builds CAS request strings by hand and sends them through the host's generic web service,
 * running as a given user and scope, then turns the response into plain text. Each message is
 * assembled raw, with every attribute value escaped once by appendAttribute, and wrapCasMessage
 * then escapes the whole message, so a builder must hand it an unescaped message and must wrap it
 * only once. The get... methods only return requests, while the invoke... methods build, send
 * through invokeGenericWebService and, in the ...AndVerify forms, pass the response text to
 * BaseCasWebServiceTestCase.verifyUnitCaptureResult. Unit capture and unit position update
 * messages share private builders for their outer element, their units and their positions.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.webservice.ArgoWebServicesFacade;
import com.talbero.argo.webservice.IArgoWebService;
import com.talbero.argo.webservice.types.v1_0.GenericInvokeResponseWsType;
import com.talbero.argo.webservice.types.v1_0.MessageCollectorType;
import com.talbero.argo.webservice.types.v1_0.MessageType;
import com.talbero.argo.webservice.types.v1_0.QueryResultType;
import com.talbero.argo.webservice.types.v1_0.ResponseType;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the requests that the crane automation system (CAS) sends to the host and sends them through the host's
 * generic web service.
 * <p>
 * A request is a {@code <cas-request>} element whose {@code <message>} element carries the CAS message as escaped
 * text. CAS messages use hyphenated names and single-quoted attributes, so inside a request a value such as
 * {@code rail-cone-status='UNKNOWN'} stands as {@code rail-cone-status=&apos;UNKNOWN&apos;}. An attribute whose value
 * is null is left out of the message.
 */
public class CasTestUtils {

	/**
	 * No instances are made: every member is static and no state is shared between calls.
	 */
	private CasTestUtils() {
	}

	/**
	 * Returns the request for the geometry of railcars, selected by a train visit, a track or a list of railcar
	 * visits. With no selection at all every railcar is asked for.
	 *
	 * @param inTrainVisitId train visit id, may be null
	 * @param inTrackName track name, may be null
	 * @param inRailcarVisitIds railcar visit ids joined by commas, may be null
	 * @return the request
	 */
	@NotNull
	public static String getCarrierGeometryRequestXmlStr(@Nullable final String inTrainVisitId, @Nullable final String inTrackName,
														 @Nullable final String inRailcarVisitIds) {
		// The start tag is left open so that the optional attributes can follow. Each null
		// argument adds nothing, so with all three null the message is a bare
		// <carrier-geometry-request/>.
		StringBuilder msg = new StringBuilder("<carrier-geometry-request");
		appendAttribute(msg, "train-visit-id", inTrainVisitId);
		appendAttribute(msg, "track-name", inTrackName);
		appendAttribute(msg, "railcar-visit-ids", inRailcarVisitIds);
		msg.append("/>");
		return wrapCasMessage(msg.toString());
	}

	/**
	 * Returns the request for the geometry of the railcars on a track, with the positions given relative to a yard
	 * origin.
	 *
	 * @param inTrackName track name
	 * @param inYardOriginId id of the yard origin transform
	 * @return the request
	 */
	@NotNull
	public static String getCarrierGeometryRequestXmlStrForTrackNameAndYardOriginId(@Nullable final String inTrackName,
																					@Nullable final String inYardOriginId) {
		// This builds the same element as getCarrierGeometryRequestXmlStr, but the railcars are
		// selected by track and yard origin; either argument that is null is dropped from the tag.
		StringBuilder msg = new StringBuilder("<carrier-geometry-request");
		appendAttribute(msg, "track-name", inTrackName);
		appendAttribute(msg, "yard-origin-id", inYardOriginId);
		msg.append("/>");
		return wrapCasMessage(msg.toString());
	}

	/**
	 * Returns the request for the list of containers on the railcars of a train visit.
	 *
	 * @param inTrainVisitId train visit id
	 * @param inCraneWorkListRequest true to ask for the crane work lists too
	 * @return the request
	 */
	@NotNull
	public static String getRailContainerListRequestXmlPayload(@Nullable final String inTrainVisitId, final boolean inCraneWorkListRequest) {
		StringBuilder msg = new StringBuilder("<container-list-request");
		appendAttribute(msg, "train-visit-id", inTrainVisitId);
		// String.valueOf always gives true or false, so this attribute is always present, while
		// the train visit id is dropped when it is null.
		appendAttribute(msg, "crane-work-list-request", String.valueOf(inCraneWorkListRequest));
		msg.append("/>");
		return wrapCasMessage(msg.toString());
	}

	/**
	 * Returns the request for the list of containers of a visit together with the crane work list of a crane.
	 *
	 * @param inVisitId visit id
	 * @param inCraneId crane id
	 * @return the request
	 */
	@NotNull
	public static String getXmlPayloadForContainerListRequestWithCraneWorkListUpdate(@Nullable final String inVisitId,
																					 @Nullable final String inCraneId) {
		StringBuilder msg = new StringBuilder("<container-list-request");
		appendAttribute(msg, "visit-id", inVisitId);
		appendAttribute(msg, "crane-id", inCraneId);
		// The flag is fixed to true here, so this method cannot ask for the container list without
		// the crane work list.
		appendAttribute(msg, "crane-work-list-request", String.valueOf(true));
		msg.append("/>");
		return wrapCasMessage(msg.toString());
	}

	/**
	 * Returns the request that spots a railcar on a track. The spot is given by a meter mark, a transfer point or a
	 * latitude and longitude; the ones that are null are left out.
	 *
	 * @param inRailcarId railcar id
	 * @param inTrackName track name
	 * @param inSequenceOnTrack sequence of the railcar on the track
	 * @param inPlatformSequence sequence of the platform on the railcar
	 * @param inPlatformLabel label of the platform
	 * @param inMeterMark meter mark
	 * @param inTransferPoint transfer point
	 * @param inLatitude latitude
	 * @param inLongitude longitude
	 * @return the request
	 */
	@NotNull
	public static String getRailcarSpottingXmlRequest(@Nullable final String inRailcarId, @Nullable final String inTrackName,
													  @Nullable final String inSequenceOnTrack, @Nullable final String inPlatformSequence,
													  @Nullable final String inPlatformLabel, @Nullable final String inMeterMark,
													  @Nullable final String inTransferPoint, @Nullable final String inLatitude,
													  @Nullable final String inLongitude) {
		// Attributes are written in parameter order. Nothing checks that only one kind of spot is
		// given, so a meter mark, a transfer point and a latitude/longitude pair may all appear
		// together.
		StringBuilder msg = new StringBuilder("<railcar-spotting");
		appendAttribute(msg, "railcar-id", inRailcarId);
		appendAttribute(msg, "track-name", inTrackName);
		appendAttribute(msg, "sequence-on-track", inSequenceOnTrack);
		appendAttribute(msg, "platform-sequence", inPlatformSequence);
		appendAttribute(msg, "platform-label", inPlatformLabel);
		appendAttribute(msg, "meter-mark", inMeterMark);
		appendAttribute(msg, "transfer-point", inTransferPoint);
		appendAttribute(msg, "latitude", inLatitude);
		appendAttribute(msg, "longitude", inLongitude);
		msg.append("/>");
		return wrapCasMessage(msg.toString());
	}

	/**
	 * Returns the request that sets the rail cone status of units, one status for each unit.
	 *
	 * @param inUnitIds unit ids
	 * @param inRailConeStatuses rail cone statuses, matched to the unit ids by index
	 * @return the request, or null if the two lists differ in size
	 */
	@Nullable
	public static String getUnitXMLForUfvRailConeStatusUpdate(@NotNull final List<String> inUnitIds,
															  @NotNull final List<String> inRailConeStatuses) {
		// Statuses are paired with ids by index, so lists of unequal length cannot be paired and
		// the caller gets null instead of a request.
		if (inUnitIds.size() != inRailConeStatuses.size()) {
			return null;
		}
		// Two empty lists pass the check and give an update element with no unit children.
		StringBuilder msg = new StringBuilder("<rail-cone-status-update>");
		for (int idx = 0; idx < inUnitIds.size(); idx++) {
			msg.append("<unit");
			// A null id or status at some index drops only that attribute from that unit; the unit
			// element is still written.
			appendAttribute(msg, "unit-id", inUnitIds.get(idx));
			appendAttribute(msg, "rail-cone-status", inRailConeStatuses.get(idx));
			msg.append("/>");
		}
		msg.append("</rail-cone-status-update>");
		return wrapCasMessage(msg.toString());
	}

	/**
	 * Returns the request that sets one rail cone status on the platforms of railcars. The platforms are named by
	 * their labels or, when no labels are given, by their sequences; every railcar gets each of them.
	 *
	 * @param inRailcarIds railcar ids
	 * @param inRailConeStatus rail cone status
	 * @param inPlatformLabels platform labels, may be null
	 * @param inPlatformSequences platform sequences, used when there are no labels
	 * @return the request, or null if neither labels nor sequences are given
	 */
	@Nullable
	public static String getXMLForUfvRailConeStatusUpdateByPlatform(@NotNull final List<String> inRailcarIds,
																	@Nullable final String inRailConeStatus,
																	@Nullable final List<String> inPlatformLabels,
																	@Nullable final List<String> inPlatformSequences) {
		// Labels win whenever their list is not null, even when it is empty. With an empty label
		// list every railcar element is written with no platforms, and the sequences are ignored.
		String platformAttribute = inPlatformLabels != null ? "platform-label" : "platform-sequence";
		List<String> platforms = inPlatformLabels != null ? inPlatformLabels : inPlatformSequences;
		// Only when both lists are null is there nothing to name the platforms by.
		if (platforms == null) {
			return null;
		}
		StringBuilder msg = new StringBuilder("<rail-cone-status-update>");
		// Every railcar gets one platform element per entry. For example, two railcars and three
		// labels give six platform elements, all with the same status.
		for (String railcarId : inRailcarIds) {
			msg.append("<railcar");
			appendAttribute(msg, "railcar-id", railcarId);
			// The railcar element is opened here and closed only after its platforms, so these
			// steps must keep this order to nest correctly.
			msg.append(">");
			for (String platform : platforms) {
				msg.append("<platform");
				appendAttribute(msg, platformAttribute, platform);
				// A null status drops this attribute from every platform at once.
				appendAttribute(msg, "rail-cone-status", inRailConeStatus);
				msg.append("/>");
			}
			msg.append("</railcar>");
		}
		msg.append("</rail-cone-status-update>");
		return wrapCasMessage(msg.toString());
	}

	/**
	 * Returns the unit capture request with the placeholders %visitId%, %craneId%, %action%, %readyToTransfer% and
	 * %UNIT%. %UNIT% takes the unit elements from {@link #getUnitCaptureUnitElementXmlPayload}.
	 *
	 * @return the request template
	 */
	@NotNull
	public static String getUnitCaptureXmlTemplate() {
		// The placeholders go through the same escaping as real values. escapeXml leaves percent
		// signs alone, so each placeholder can still be found, for example as
		// visit-id=&apos;%visitId%&apos;. Because the template is already escaped, whatever
		// replaces %UNIT% must already be escaped once, and getUnitCaptureUnitElementXmlPayload
		// does that.
		return wrapCasMessage(getUnitCaptureMessage("%visitId%", "%craneId%", "%action%", "%readyToTransfer%", "%UNIT%"));
	}

	/**
	 * Returns a unit element for the %UNIT% placeholder of {@link #getUnitCaptureXmlTemplate()}, escaped as it stands
	 * inside a request.
	 *
	 * @param inUnitReference QC reference id of the unit
	 * @param inTranReference QC transaction id
	 * @param inUnitId unit id, may be null (Image)
	 * @param inDoorDirection door direction, may be null
	 * @param inWeight measured weight in kg, may be null
	 * @param inIsoCode ISO code of the unit, may be null
	 * @return the escaped unit element
	 */
	@NotNull
	public static String getUnitCaptureUnitElementXmlPayload(@Nullable final String inUnitReference, @Nullable final String inTranReference,
															 @Nullable final String inUnitId, @Nullable final DoorDirectionEnum inDoorDirection,
															 @Nullable final String inWeight, @Nullable final String inIsoCode) {
		// Escaping the raw element once here matches what wrapCasMessage does to the unit element
		// of a sent capture. A filled template therefore reads like a request from
		// invokeWSForUnitCapture. No bundled unit is passed, so the element always closes itself.
		return StringEscapeUtils.escapeXml(getUnitCaptureUnitElement(inUnitReference, inTranReference, inUnitId, inDoorDirection, inWeight,
																	 inIsoCode, null));
	}

	/**
	 * Sends a unit capture for one unit and returns the response.
	 *
	 * @param inVisitId visit id
	 * @param inUnitReference QC reference id of the unit
	 * @param inTranReference QC transaction id
	 * @param inCraneId crane id
	 * @param inAction Identify, Update, Create or Image
	 * @param inUnitId unit id, may be null (Image)
	 * @param inWeight measured weight in kg, may be null
	 * @param inDoorDirection door direction, may be null
	 * @param inIsoCode ISO code for a new unit, may be null
	 * @param inUserContext user the request runs as
	 * @param inScope scope the request runs at
	 * @param inReadyToTransfer ready to transfer value of the request
	 * @return the response
	 */
	public static String invokeWSForUnitCapture(@Nullable final String inVisitId, @Nullable final String inUnitReference,
												@Nullable final String inTranReference, @Nullable final String inCraneId,
												@Nullable final String inAction, @Nullable final String inUnitId,
												@Nullable final String inWeight, @Nullable final DoorDirectionEnum inDoorDirection,
												@Nullable final String inIsoCode, final UserContext inUserContext,
												final ScopeCoordinateIdsWsType inScope, @Nullable final String inReadyToTransfer) {
		// The unit element stays unescaped here, because the whole message is escaped by
		// wrapCasMessage below; escaping it here as well would escape it twice.
		String unit = getUnitCaptureUnitElement(inUnitReference, inTranReference, inUnitId, inDoorDirection, inWeight, inIsoCode, null);
		// A null inReadyToTransfer drops the ready-to-transfer attribute from the capture element.
		String msg = getUnitCaptureMessage(inVisitId, inCraneId, inAction, inReadyToTransfer, unit);
		return invokeGenericWebService(wrapCasMessage(msg), inUserContext, inScope);
	}

	/**
	 * Sends a unit capture for one unit and checks that the response reports it handled, with the expected ready to
	 * transfer value unless that is "A".
	 *
	 * @param inVisitId visit id
	 * @param inUnitReference QC reference id of the unit
	 * @param inTranReference QC transaction id
	 * @param inCraneId crane id
	 * @param inAction Identify, Update, Create or Image
	 * @param inUnitId unit id, may be null (Image)
	 * @param inWeight measured weight in kg, may be null
	 * @param inDoorDirection door direction, may be null
	 * @param inIsoCode ISO code for a new unit, may be null
	 * @param inUserContext user the request runs as
	 * @param inScope scope the request runs at
	 * @param inExpectedReadyToTransferResult ready to transfer value of the request and of the response
	 * @return the response
	 */
	public static String invokeWSForUnitCaptureAndVerify(@Nullable final String inVisitId, @Nullable final String inUnitReference,
														 @Nullable final String inTranReference, @Nullable final String inCraneId,
														 @Nullable final String inAction, @Nullable final String inUnitId,
														 @Nullable final String inWeight, @Nullable final DoorDirectionEnum inDoorDirection,
														 @Nullable final String inIsoCode, final UserContext inUserContext,
														 final ScopeCoordinateIdsWsType inScope,
														 @Nullable final String inExpectedReadyToTransferResult) {
		// The expected value is also sent as the request's ready-to-transfer attribute, so the
		// check compares the response with what was asked for.
		String result = invokeWSForUnitCapture(inVisitId, inUnitReference, inTranReference, inCraneId, inAction, inUnitId, inWeight,
											   inDoorDirection, inIsoCode, inUserContext, inScope, inExpectedReadyToTransferResult);
		// The check runs on the text from getResponseText, and the same text is then returned so
		// that the caller can look at it further.
		BaseCasWebServiceTestCase.verifyUnitCaptureResult(inAction, result, inExpectedReadyToTransferResult);
		return result;
	}

	/**
	 * Sends a unit capture for one unit with neither door direction nor ISO code and checks the response as
	 * {@link #invokeWSForUnitCaptureAndVerify(String, String, String, String, String, String, String, DoorDirectionEnum,
	 * String, UserContext, ScopeCoordinateIdsWsType, String)} does.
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
		// Null is passed for door direction and ISO code, so neither attribute appears in the unit
		// element.
		return invokeWSForUnitCaptureAndVerify(inVisitId, inUnitReference, inTranReference, inCraneId, inAction, inUnitId, inWeight, null,
											   null, inUserContext, inScope, inExpectedReadyToTransferResult);
	}

	/**
	 * Sends a unit capture for a unit that carries a second unit as its payload, and checks the response as
	 * {@link #invokeWSForUnitCaptureAndVerify(String, String, String, String, String, String, String, DoorDirectionEnum,
	 * String, UserContext, ScopeCoordinateIdsWsType, String)} does.
	 *
	 * @param inVisitId visit id
	 * @param inUnitReference QC reference id of the unit
	 * @param inTranReference QC transaction id
	 * @param inCraneId crane id
	 * @param inAction Identify, Update, Create or Image
	 * @param inUnitId id of the carrying unit
	 * @param inBundledUnitId id of the unit it carries
	 * @param inWeight measured weight in kg, may be null
	 * @param inDoorDirection door direction, may be null
	 * @param inUserContext user the request runs as
	 * @param inScope scope the request runs at
	 * @param inExpectedReadyToTransferResult ready to transfer value of the request and of the response
	 * @return the response
	 */
	public static String invokeWSForBundledUnitCaptureAndVerify(@Nullable final String inVisitId, @Nullable final String inUnitReference,
																@Nullable final String inTranReference, @Nullable final String inCraneId,
																@Nullable final String inAction, @Nullable final String inUnitId,
																@Nullable final String inBundledUnitId, @Nullable final String inWeight,
																@Nullable final DoorDirectionEnum inDoorDirection,
																final UserContext inUserContext, final ScopeCoordinateIdsWsType inScope,
																@Nullable final String inExpectedReadyToTransferResult) {
		// The ISO code is always null here. A non-null bundled id makes the unit element open with
		// a nested bundled-unit child instead of closing itself; with a null bundled id the
		// element is the same as a plain unit's.
		String unit = getUnitCaptureUnitElement(inUnitReference, inTranReference, inUnitId, inDoorDirection, inWeight, null,
												inBundledUnitId);
		String msg = getUnitCaptureMessage(inVisitId, inCraneId, inAction, inExpectedReadyToTransferResult, unit);
		// The unit is built, wrapped and sent the way invokeWSForUnitCapture does it, but inline,
		// because that method has no bundled-unit parameter.
		String result = invokeGenericWebService(wrapCasMessage(msg), inUserContext, inScope);
		BaseCasWebServiceTestCase.verifyUnitCaptureResult(inAction, result, inExpectedReadyToTransferResult);
		return result;
	}

	/**
	 * Sends a unit position update for one unit: where the crane lifted or set it and where it was before.
	 *
	 * @param inVisitType visit type, e.g. VESSEL
	 * @param inVisitId visit id
	 * @param inCraneId crane id
	 * @param inAction Lift or Set
	 * @param inUnitReference QC reference id of the unit
	 * @param inTranReference QC transaction id
	 * @param inUnitId unit id, may be null
	 * @param inLocType location type
	 * @param inLocation location
	 * @param inBlock block
	 * @param inRow row
	 * @param inColumn column
	 * @param inTier tier
	 * @param inPrevLocType previous location type
	 * @param inPrevLocation previous location
	 * @param inPrevBlock previous block
	 * @param inPrevRow previous row
	 * @param inPrevColumn previous column
	 * @param inPrevTier previous tier
	 * @param inUserContext user the request runs as
	 * @param inScope scope the request runs at
	 * @return the response
	 */
	public static String invokeWSForUnitPositionUpdate(@Nullable final String inVisitType, @Nullable final String inVisitId,
													   @Nullable final String inCraneId, @Nullable final String inAction,
													   @Nullable final String inUnitReference, @Nullable final String inTranReference,
													   @Nullable final String inUnitId, @Nullable final String inLocType,
													   @Nullable final String inLocation, @Nullable final String inBlock,
													   @Nullable final String inRow, @Nullable final String inColumn,
													   @Nullable final String inTier, @Nullable final String inPrevLocType,
													   @Nullable final String inPrevLocation, @Nullable final String inPrevBlock,
													   @Nullable final String inPrevRow, @Nullable final String inPrevColumn,
													   @Nullable final String inPrevTier, final UserContext inUserContext,
													   final ScopeCoordinateIdsWsType inScope) {
		// The start helper leaves the outer element open, so the unit must be appended and the
		// closing tag added before wrapping. Without the closing tag the message would be
		// unbalanced.
		StringBuilder msg = getUnitPositionUpdateStart(inVisitType, inVisitId, inCraneId, inAction);
		appendPositionUpdateUnit(msg, inUnitReference, inTranReference, inUnitId, inLocType, inLocation, inBlock, inRow, inColumn, inTier,
								 inPrevLocType, inPrevLocation, inPrevBlock, inPrevRow, inPrevColumn, inPrevTier);
		msg.append("</unit-position-update>");
		return invokeGenericWebService(wrapCasMessage(msg.toString()), inUserContext, inScope);
	}

	/**
	 * Returns the unit position update request for two twin units moved together. They share the transaction and
	 * the position except for the column.
	 *
	 * @param inVisitType visit type, e.g. VESSEL
	 * @param inVisitId visit id
	 * @param inCraneId crane id
	 * @param inAction Lift or Set
	 * @param inTranReference QC transaction id
	 * @param inLocType location type
	 * @param inLocation location
	 * @param inUnitReference1 QC reference id of the first unit
	 * @param inUnitReference2 QC reference id of the second unit
	 * @param inBlock block
	 * @param inRow row
	 * @param inColumn1 column of the first unit
	 * @param inColumn2 column of the second unit
	 * @param inTier tier
	 * @param inPrevLocType previous location type
	 * @param inPrevLocation previous location
	 * @param inPrevBlock previous block
	 * @param inPrevRow previous row
	 * @param inPrevColumn previous column
	 * @param inPrevTier previous tier
	 * @return the request
	 */
	@NotNull
	public static String getTwinUnitPositionUpdateXmlPayload(@Nullable final String inVisitType, @Nullable final String inVisitId,
															 @Nullable final String inCraneId, @Nullable final String inAction,
															 @Nullable final String inTranReference, @Nullable final String inLocType,
															 @Nullable final String inLocation, @Nullable final String inUnitReference1,
															 @Nullable final String inUnitReference2, @Nullable final String inBlock,
															 @Nullable final String inRow, @Nullable final String inColumn1,
															 @Nullable final String inColumn2, @Nullable final String inTier,
															 @Nullable final String inPrevLocType, @Nullable final String inPrevLocation,
															 @Nullable final String inPrevBlock, @Nullable final String inPrevRow,
															 @Nullable final String inPrevColumn, @Nullable final String inPrevTier) {
		// Both units go into one open unit-position-update element, in argument order, and the
		// element is closed once, after the second unit.
		StringBuilder msg = getUnitPositionUpdateStart(inVisitType, inVisitId, inCraneId, inAction);
		// Unit ids are passed as null, so the twins are named only by their references. They share
		// the transaction, location type, location, block, row and tier, and the previous position
		// is written the same for both.
		appendPositionUpdateUnit(msg, inUnitReference1, inTranReference, null, inLocType, inLocation, inBlock, inRow, inColumn1, inTier,
								 inPrevLocType, inPrevLocation, inPrevBlock, inPrevRow, inPrevColumn, inPrevTier);
		appendPositionUpdateUnit(msg, inUnitReference2, inTranReference, null, inLocType, inLocation, inBlock, inRow, inColumn2, inTier,
								 inPrevLocType, inPrevLocation, inPrevBlock, inPrevRow, inPrevColumn, inPrevTier);
		msg.append("</unit-position-update>");
		// Unlike invokeWSForUnitPositionUpdate, this only returns the request; the caller sends
		// it, for example with invokeWSForXMLInput.
		return wrapCasMessage(msg.toString());
	}

	/**
	 * Sends the ECS's request to swap the load work instructions of one or two units with those of others.
	 *
	 * @param inRequestId the ECS's id of the request
	 * @param inVisitId visit id
	 * @param inVisitType visit type, e.g. VESSEL
	 * @param inCraneId crane id
	 * @param inUnit1Id first unit
	 * @param inWi1Gkey work instruction of the first unit
	 * @param inSwapWithUnit1Id unit the first unit swaps with
	 * @param inSwapWithWi1Gkey work instruction of that unit
	 * @param inUnit2Id second unit, may be null
	 * @param inWi2Gkey work instruction of the second unit, may be null
	 * @param inSwapWithUnit2Id unit the second unit swaps with, may be null
	 * @param inSwapWithWi2Gkey work instruction of that unit, may be null
	 * @param inUserContext user the request runs as
	 * @param inScope scope the request runs at
	 * @return the response
	 */
	public static String invokeWSForLoadSwapRequestByEcs(@Nullable final String inRequestId, @Nullable final String inVisitId,
														 @Nullable final String inVisitType, @Nullable final String inCraneId,
														 @NotNull final String inUnit1Id, @NotNull final Long inWi1Gkey,
														 @NotNull final String inSwapWithUnit1Id, @NotNull final Long inSwapWithWi1Gkey,
														 @Nullable final String inUnit2Id, @Nullable final Long inWi2Gkey,
														 @Nullable final String inSwapWithUnit2Id, @Nullable final Long inSwapWithWi2Gkey,
														 final UserContext inUserContext, final ScopeCoordinateIdsWsType inScope) {
		// Header attributes come first, and a null request id, visit type, visit id or crane id is
		// dropped.
		StringBuilder msg = new StringBuilder("<load-swap-request");
		appendAttribute(msg, "request-id", inRequestId);
		appendAttribute(msg, "visit-type", inVisitType);
		appendAttribute(msg, "visit-id", inVisitId);
		appendAttribute(msg, "crane-id", inCraneId);
		msg.append(">");
		// The first pair is always written. The gkeys become decimal text, so a gkey of 42 is
		// written as wi-gkey='42'.
		appendSwap(msg, inUnit1Id, inWi1Gkey, inSwapWithUnit1Id, inSwapWithWi1Gkey);
		// Only the second unit id decides whether a second swap goes out. If that id is set but
		// its gkey or partner is null, the swap element is still written with those attributes
		// left out.
		if (inUnit2Id != null) {
			appendSwap(msg, inUnit2Id, inWi2Gkey, inSwapWithUnit2Id, inSwapWithWi2Gkey);
		}
		msg.append("</load-swap-request>");
		return invokeGenericWebService(wrapCasMessage(msg.toString()), inUserContext, inScope);
	}

	/**
	 * Sends a request through the host's generic web service and returns the response.
	 *
	 * @param inXmlRequest the request
	 * @param inUserContext user the request runs as
	 * @param inScope scope the request runs at
	 * @return the texts of the response's query results followed by its messages, one a line
	 */
	public static String invokeGenericWebService(@NotNull final String inXmlRequest, final UserContext inUserContext,
												 final ScopeCoordinateIdsWsType inScope) {
		// The request is logged as it is sent, already wrapped and escaped.
		LOGGER.debug("CAS request:\n" + inXmlRequest);
		// A new facade bound to the given user is made on every call, and nothing is kept between
		// calls.
		IArgoWebService ws = new ArgoWebServicesFacade(inUserContext);
		GenericInvokeResponseWsType response = ws.genericInvoke(inScope, inXmlRequest);
		// Only the common response is read, and getResponseText turns a null one into an empty
		// string.
		String result = getResponseText(response.getCommonResponse());
		LOGGER.debug("CAS response:\n" + result);
		return result;
	}

	/**
	 * Sends a request, such as one from {@link #getXMLForUfvRailConeStatusUpdateByPlatform}, and returns the
	 * response as {@link #invokeGenericWebService} does.
	 *
	 * @param inXmlRequest the request
	 * @param inUserContext user the request runs as
	 * @param inScope scope the request runs at
	 * @return the response
	 */
	public static String invokeWSForXMLInput(@NotNull final String inXmlRequest, final UserContext inUserContext,
											 final ScopeCoordinateIdsWsType inScope) {
		// Nothing is wrapped or escaped here, so the argument must already be a complete request,
		// such as the get... methods return.
		return invokeGenericWebService(inXmlRequest, inUserContext, inScope);
	}

	/**
	 * Puts a CAS message into a request, escaped.
	 */
	@NotNull
	private static String wrapCasMessage(@NotNull final String inCasMessage) {
		// Quotes in the message become &apos;, and the entities already written by appendAttribute
		// are escaped again. A value A&B therefore reads A&amp;amp;B in the request, and A&amp;B
		// once the message text is unescaped.
		return "<cas-request><message>" + StringEscapeUtils.escapeXml(inCasMessage) + "</message></cas-request>";
	}

	/**
	 * Writes the unit-capture element around unit elements that are appended as given, without
	 * escaping, so they must be raw XML such as getUnitCaptureUnitElement returns. A null header
	 * value drops its attribute.
	 */
	@NotNull
	private static String getUnitCaptureMessage(@Nullable final String inVisitId, @Nullable final String inCraneId,
												@Nullable final String inAction, @Nullable final String inReadyToTransfer,
												@NotNull final String inUnitElements) {
		StringBuilder msg = new StringBuilder("<unit-capture");
		appendAttribute(msg, "visit-id", inVisitId);
		appendAttribute(msg, "crane-id", inCraneId);
		appendAttribute(msg, "action", inAction);
		appendAttribute(msg, "ready-to-transfer", inReadyToTransfer);
		msg.append(">").append(inUnitElements).append("</unit-capture>");
		return msg.toString();
	}

	/**
	 * Writes one unit element of a capture, with attributes in parameter order. A null door
	 * direction becomes a null value and drops its attribute; otherwise the enum's key is written.
	 */
	@NotNull
	private static String getUnitCaptureUnitElement(@Nullable final String inUnitReference, @Nullable final String inTranReference,
													@Nullable final String inUnitId, @Nullable final DoorDirectionEnum inDoorDirection,
													@Nullable final String inWeight, @Nullable final String inIsoCode,
													@Nullable final String inBundledUnitId) {
		StringBuilder unit = new StringBuilder("<unit");
		appendAttribute(unit, "unit-reference", inUnitReference);
		appendAttribute(unit, "tran-reference", inTranReference);
		appendAttribute(unit, "unit-id", inUnitId);
		appendAttribute(unit, "door-direction", inDoorDirection == null ? null : inDoorDirection.getKey());
		appendAttribute(unit, "measured-weight-kg", inWeight);
		appendAttribute(unit, "iso-code", inIsoCode);
		// Without a bundled id the element closes itself. With one, it holds a single bundled-unit
		// child that carries only that id, and it is closed with </unit>.
		if (inBundledUnitId == null) {
			unit.append("/>");
		} else {
			unit.append("><bundled-unit");
			appendAttribute(unit, "unit-id", inBundledUnitId);
			unit.append("/></unit>");
		}
		return unit.toString();
	}

	/**
	 * Returns the builder with the unit-position-update start tag already ended by '>'. Callers
	 * append unit elements to it and must add the closing tag themselves.
	 */
	@NotNull
	private static StringBuilder getUnitPositionUpdateStart(@Nullable final String inVisitType, @Nullable final String inVisitId,
															@Nullable final String inCraneId, @Nullable final String inAction) {
		StringBuilder msg = new StringBuilder("<unit-position-update");
		appendAttribute(msg, "visit-type", inVisitType);
		appendAttribute(msg, "visit-id", inVisitId);
		appendAttribute(msg, "crane-id", inCraneId);
		appendAttribute(msg, "action", inAction);
		msg.append(">");
		return msg;
	}

	/**
	 * Appends one unit of a position update to the shared builder. The unit's header attributes
	 * come first, then a position child and a previous-position child; both children are always
	 * written, always in that order, even when all their values are null.
	 */
	private static void appendPositionUpdateUnit(@NotNull final StringBuilder inOutMsg, @Nullable final String inUnitReference,
												 @Nullable final String inTranReference, @Nullable final String inUnitId,
												 @Nullable final String inLocType, @Nullable final String inLocation,
												 @Nullable final String inBlock, @Nullable final String inRow,
												 @Nullable final String inColumn, @Nullable final String inTier,
												 @Nullable final String inPrevLocType, @Nullable final String inPrevLocation,
												 @Nullable final String inPrevBlock, @Nullable final String inPrevRow,
												 @Nullable final String inPrevColumn, @Nullable final String inPrevTier) {
		inOutMsg.append("<unit");
		appendAttribute(inOutMsg, "unit-reference", inUnitReference);
		appendAttribute(inOutMsg, "tran-reference", inTranReference);
		appendAttribute(inOutMsg, "unit-id", inUnitId);
		inOutMsg.append(">");
		appendPosition(inOutMsg, "position", inLocType, inLocation, inBlock, inRow, inColumn, inTier);
		appendPosition(inOutMsg, "previous-position", inPrevLocType, inPrevLocation, inPrevBlock, inPrevRow, inPrevColumn, inPrevTier);
		inOutMsg.append("</unit>");
	}

	/**
	 * Writes a self-closing element with the given name and up to six location attributes. With
	 * all six values null it is just <position/> or <previous-position/>.
	 */
	private static void appendPosition(@NotNull final StringBuilder inOutMsg, @NotNull final String inElementName,
									   @Nullable final String inLocType, @Nullable final String inLocation,
									   @Nullable final String inBlock, @Nullable final String inRow,
									   @Nullable final String inColumn, @Nullable final String inTier) {
		inOutMsg.append("<").append(inElementName);
		appendAttribute(inOutMsg, "loc-type", inLocType);
		appendAttribute(inOutMsg, "location", inLocation);
		appendAttribute(inOutMsg, "block", inBlock);
		appendAttribute(inOutMsg, "row", inRow);
		appendAttribute(inOutMsg, "column", inColumn);
		appendAttribute(inOutMsg, "tier", inTier);
		inOutMsg.append("/>");
	}

	/**
	 * Writes one self-closing swap element. Each Long gkey becomes text only when it is not null,
	 * so a null gkey drops its attribute instead of being written as null.
	 */
	private static void appendSwap(@NotNull final StringBuilder inOutMsg, @Nullable final String inUnitId, @Nullable final Long inWiGkey,
								   @Nullable final String inSwapWithUnitId, @Nullable final Long inSwapWithWiGkey) {
		inOutMsg.append("<swap");
		appendAttribute(inOutMsg, "unit-id", inUnitId);
		appendAttribute(inOutMsg, "wi-gkey", inWiGkey == null ? null : String.valueOf(inWiGkey));
		appendAttribute(inOutMsg, "swap-with-unit-id", inSwapWithUnitId);
		appendAttribute(inOutMsg, "swap-with-wi-gkey", inSwapWithWiGkey == null ? null : String.valueOf(inSwapWithWiGkey));
		inOutMsg.append("/>");
	}

	/**
	 * Appends name='value'; a null value is left out.
	 */
	private static void appendAttribute(@NotNull final StringBuilder inOutMsg, @NotNull final String inName, @Nullable final String inValue) {
		// A null value writes nothing, not even the name, and this is how every optional field in
		// this class is left out. An empty string is still written as name=''.
		if (inValue != null) {
			// The leading space separates this attribute from the tag name or from the attribute
			// before it. Escaping the value keeps a quote inside it from ending the attribute, so
			// O'Neil is written as 'O&apos;Neil'.
			inOutMsg.append(' ').append(inName).append("='").append(StringEscapeUtils.escapeXml(inValue)).append('\'');
		}
	}

	/**
	 * Flattens a response into text: the text of each query result on its own line, then each
	 * message as its severity, a colon and its text. A null response, or null arrays, give an
	 * empty string or no lines. For example, one result R and one message with severity S and text
	 * x give "R\nS: x\n".
	 */
	@NotNull
	private static String getResponseText(@Nullable final ResponseType inResponse) {
		StringBuilder text = new StringBuilder();
		if (inResponse == null) {
			return text.toString();
		}
		QueryResultType[] queryResults = inResponse.getQueryResults();
		if (queryResults != null) {
			for (QueryResultType queryResult : queryResults) {
				// A null result text is appended by StringBuilder as the four letters null.
				text.append(queryResult.getResult()).append('\n');
			}
		}
		MessageCollectorType messageCollector = inResponse.getMessageCollector();
		// A missing collector is treated like a collector with no messages.
		MessageType[] messages = messageCollector == null ? null : messageCollector.getMessages();
		if (messages != null) {
			for (MessageType message : messages) {
				text.append(message.getSeverityLevel()).append(": ").append(message.getMessage()).append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * The logger is used only inside methods, so declaring it last is enough: static
	 * initialisation has finished before any of those methods runs.
	 */
	private static final Logger LOGGER = Logger.getLogger(CasTestUtils.class);
}
