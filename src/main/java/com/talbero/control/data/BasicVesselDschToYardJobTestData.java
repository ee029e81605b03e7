/*
 * Vessel-discharge-to-yard test data that holds the destination ASC block, TZ block and TZ
 * position, and sends CAS web service calls for the crane's container steps. Unit capture calls
 * (Identify, Image, Create) and unit position updates (Lift or Set with a CAS location type code)
 * each log in as admin and use the same fixed scope coordinates. The position updates fill the QC
 * lane target from overridable lane, bollard and tier getters and assert that the reply reports
 * success. The TZ position can be set as a string or as `PositionParts`, and only the second form
 * keeps the parts.
 */
package com.talbero.control.data;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public class BasicVesselDschToYardJobTestData extends BasicVesselDschJobTestData {

    // Key data
    public static final String UNIT_ID = "TEST0000002";

    // Operator names
    public static final String FETCH_CHE_NAME = "QC102";
    public static final String PUT_CHE_NAME = "ASC02";
    public static final String CARRY_CHE_NAME = "AGV01";

    // Origin / destination
    public static final String ORIGIN = "010282";
    public static final String DESTINATION = "020202.1";
    public static final String ASC_STOWAGE_BLOCK_NAME = "02ASC";
    public static final String ASC_WSTZ_BLOCK_NAME = "02WS";
    public static final String ASC_WSTZ_SLOT = "020421.1";

    // CV Ids
    public static final String CV_ID = "CLAD01";

    // QC TZ Locations
    public static final String LOC_SLOT_QC_PLATFORM = "QC102WC.1";
    public static final String LOC_SLOT_QC_MAIN_TROLLEY = "QC102";
    public static final String LOC_SLOT_QC_PORTAL_TROLLEY = "QC102";
    public static final String LOC_SLOT_QC_TZ = "QC1021";

    // QC transaction identities
    public static final String QC_REF_ID = "QC102_TEST0000002_REF";

    public BasicVesselDschToYardJobTestData() {
    }

    public void setDestinationAscBlockName(String inDestinationAscBlockName) {
        _destinationAscBlockName = inDestinationAscBlockName;
    }

    public void setDestinationAscBlockTzName(String inDestinationAscBlockTzName) {
        _destinationAscBlockTzName = inDestinationAscBlockTzName;
    }

    /**
     * Destination ASC TZ position. In standard format, not an AutoDb position.
     */
    public void setDestinationTzPosition(final String inDestinationTzPosition) {
        _destinationTzPosition = inDestinationTzPosition;
    }

    /**
     * Uses a Java `assert`, checked only when assertions are enabled; otherwise a null parts
     * object fails inside `getPart`.
     */
    public String getDestinationTzPosPart(int inDex) {
        assert _destinationTzPosParts != null : "destinationTzPos parts not set";
        return _destinationTzPosParts.getPart(inDex);
    }

    /**
     * Stores the parts and derives the string position from them; setting the string alone leaves
     * any earlier parts unchanged.
     */
    public void setDestinationTzPosParts(@NotNull PositionParts inParts) {
        _destinationTzPosParts = inParts;
        setDestinationTzPosition(inParts.format());
    }


    public String getDestinationAscBlockName() {
        return _destinationAscBlockName;
    }

    public String getDestinationAscBlockTzName() {
        return _destinationAscBlockTzName;
    }

    @Override
    public String getDestinationTzName() {
        // The TZ name is the TZ block name.
        return getDestinationAscBlockTzName();
    }

    /**
     * Destination ASC TZ position. In standard format, not an AutoDb position.
     */
    @Override
    public String getDestinationTzPosition() {
        return _destinationTzPosition;
    }

	/**
	 * Lane, bollard and tier of the QC lane target; subclasses can override them to drop
	 * elsewhere.
	 */
	protected String getQcTzLane() {
		return LANE_1;
	}

	protected String getQcTzBollardPos() {
		return CENTER;
	}

	protected String getQcTzTier() {
		return "";
	}

    public void performCasImageIdentify() {
        // No door direction is sent with the identify.
        performCasImageIdentify(null);
    }

	public void performCasImageIdentify(@Nullable DoorDirectionEnum inDoorDirectionEnum) {
        sendCasUnitCaptureAction(this, "Identify", inDoorDirectionEnum);
    }

    public void performCasImageCapture() {
        sendCasUnitCaptureAction(this, "Image");
    }

	public void performCasUnitCreate(@Nullable String inMeasuredWeight,
									 @Nullable DoorDirectionEnum inDoorDirectionEnum,
									 @Nullable String inIsoCode) {
		sendCasUnitCreateAction(this, inMeasuredWeight, inDoorDirectionEnum, inIsoCode);
	}

    public void performCasMoveFromTrolleyToQcLane() {
        // Sets the container in the QC lane from `getQcTzLane`, `getQcTzBollardPos` and
        // `getQcTzTier`.
        sendCasUnitPositionUpdate(this, "Set", "Q", getFetchCheName(), getQcTzLane(), getQcTzBollardPos(), getQcTzTier(), false);
    }

    public void performCasMoveFromPlatformToPortalTrolley() {
        // Every position update here passes false for the unit id flag, so the unit id is sent as
        // null.
        sendCasUnitPositionUpdate(this, "Lift", "O", getFetchCheName(), "C", "C", "", false);
    }

    public void performCasMoveFromTrolleyToPlatform() {
        sendCasUnitPositionUpdate(this, "Set", "P", getFetchCheName(), WATERSIDE, "C", "", false);
    }

    public void performCasMoveFromVesselToMainTrolley() {
        sendCasUnitPositionUpdate(this, "Lift", "S", getFetchCheName(), "C", "C", "", false);
    }

    /** The main trolley sets the container on the platform: {@link #performCasMoveFromTrolleyToPlatform()}. */
    public void performCasMoveFromMainTrolleyToPlatform() {
        performCasMoveFromTrolleyToPlatform();
    }

    /** The portal trolley sets the container in the QC lane: {@link #performCasMoveFromTrolleyToQcLane()}. */
    public void performCasMoveFromPortalTrolleyToQcLane() {
        performCasMoveFromTrolleyToQcLane();
    }

    private void sendCasUnitCaptureAction(final BasicVesselDschToYardJobTestData inData, final String inUnitCaptureOperation) {
        sendCasUnitCaptureAction(inData, inUnitCaptureOperation, null);
    }

    private void sendCasUnitCaptureAction(
            final BasicVesselDschToYardJobTestData inData,
            final String inUnitCaptureOperation,
			@Nullable final DoorDirectionEnum inDoorDirectionEnum) {

        // Logs in as admin with empty scope coordinates; the web service scope uses fixed
        // operator, complex, facility and yard ids.
        final UserContext uc = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));
        final ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

        // The operation name is passed both as the action and as the last argument; weight is the
        // fixture's measured weight as a string.
        CasTestUtils.invokeWSForUnitCaptureAndVerify(
                inData.getCvId(),
                inData.getQcRefId(),
                String.valueOf(inData.getQcTransId()),
                inData.getFetchCheName(),
                inUnitCaptureOperation,
                inData.getUnitId(),
                String.valueOf(inData.getContainerMeasuredWeightKg()),
				inDoorDirectionEnum,
				null,
                uc, wsType, inUnitCaptureOperation);
    }

	private void sendCasUnitCreateAction(final BasicVesselDschToYardJobTestData inData,
										 @Nullable final String inMeasuredWeight,
										 @Nullable DoorDirectionEnum inDoorDirectionEnum,
										 @Nullable String inIsoCode) {

		final UserContext uc = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));
		final ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

		// Unlike capture, the weight, door direction and ISO code come from the caller and may
		// each be null.
		CasTestUtils.invokeWSForUnitCaptureAndVerify(inData.getCvId(),
													 inData.getQcRefId(),
													 String.valueOf(inData.getQcTransId()),
													 inData.getFetchCheName(),
													 "Create",
													 inData.getUnitId(),
													 inMeasuredWeight,
													 inDoorDirectionEnum,
													 inIsoCode,
													 uc, wsType, "Create");
	}



    private void sendCasUnitPositionUpdate(final BasicVesselDschToYardJobTestData inData, final String inAction,
                                           final String inCasLocType, final String inBlock, final String inRow, final String inColumn, final String inTier, final boolean inIncludeUnitId) {
        final UserContext uc = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));
        final ScopeCoordinateIdsWsType wsType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

        // Fixed "VESSEL" carrier type and "YRD1111" yard, with the six trailing position fields
        // left empty.
        String result = CasTestUtils.invokeWSForUnitPositionUpdate(
                "VESSEL",
                inData.getCvId(),
                inData.getFetchCheName(),
                inAction,
                inData.getQcRefId(),
                String.valueOf(inData.getQcTransId()),
                (inIncludeUnitId ? inData.getUnitId() : null),
                inCasLocType,
                "YRD1111",
                inBlock,
                inRow,
                inColumn,
                inTier,
                "",
                "",
                "",
                "",
                "",
                "",
                uc, wsType);
        // Fails the test unless the reply contains the success message.
        Assert.assertTrue(result.contains("Unit position update handled successfully"));
    }

    // QC transaction parameters
    public static final Long QC_TRANS_ID = Long.valueOf(200);

    // Landing zone positions
    public static final String LANE_1 = "1";
    public static final String CENTER = "C";
    public static final String WATERSIDE  = "WS";

    /** The ASC block which is the unload destination of the primary stow slot, if there is one. */
    protected String _destinationAscBlockName;

    /** The ASC block which is the unload destination of the ASC TZ. */
    protected String _destinationAscBlockTzName;

    /** Standard format location slot position at destinationBlock which is to be the unload position of the ASC. */
    protected String _destinationTzPosition;
    /**
     * Null unless `setDestinationTzPosParts` was called; `getDestinationTzPosPart` depends on it.
     */
    protected PositionParts _destinationTzPosParts;
}
