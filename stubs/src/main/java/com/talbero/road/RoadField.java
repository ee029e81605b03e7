package com.talbero.road;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's RoadField field ids: the ones this module uses. */
public final class RoadField {

    /** The chproChassis1Crane field. */
    public static final MetafieldId CHPRO_CHASSIS1_CRANE = MetafieldIdFactory.valueOf("chproChassis1Crane");

    /** The chproChassis1Teu field. */
    public static final MetafieldId CHPRO_CHASSIS1_TEU = MetafieldIdFactory.valueOf("chproChassis1Teu");

    /** The chproChassis2Crane field. */
    public static final MetafieldId CHPRO_CHASSIS2_CRANE = MetafieldIdFactory.valueOf("chproChassis2Crane");

    /** The chproChassis2Teu field. */
    public static final MetafieldId CHPRO_CHASSIS2_TEU = MetafieldIdFactory.valueOf("chproChassis2Teu");

    /** The chproLengthOverall field. */
    public static final MetafieldId CHPRO_LENGTH_OVERALL = MetafieldIdFactory.valueOf("chproLengthOverall");

    /** The gateId field. */
    public static final MetafieldId GATE_ID = MetafieldIdFactory.valueOf("gateId");

    /** The tranCarrierVisit field. */
    public static final MetafieldId TRAN_CARRIER_VISIT = MetafieldIdFactory.valueOf("tranCarrierVisit");

    /** The tranChassis field. */
    public static final MetafieldId TRAN_CHASSIS = MetafieldIdFactory.valueOf("tranChassis");

    /** The tranChsNbr field. */
    public static final MetafieldId TRAN_CHS_NBR = MetafieldIdFactory.valueOf("tranChsNbr");

    /** The tranCreated field. */
    public static final MetafieldId TRAN_CREATED = MetafieldIdFactory.valueOf("tranCreated");

    /** The tranCreator field. */
    public static final MetafieldId TRAN_CREATOR = MetafieldIdFactory.valueOf("tranCreator");

    /** The tranCtrCenterToChassisBackMm field. */
    public static final MetafieldId TRAN_CTR_CENTER_TO_CHASSIS_BACK_MM = MetafieldIdFactory.valueOf("tranCtrCenterToChassisBackMm");

    /** The tranCtrDoorDirection field. */
    public static final MetafieldId TRAN_CTR_DOOR_DIRECTION = MetafieldIdFactory.valueOf("tranCtrDoorDirection");

    /** The tranCtrNbr field. */
    public static final MetafieldId TRAN_CTR_NBR = MetafieldIdFactory.valueOf("tranCtrNbr");

    /** The tranCtrNbrAssigned field. */
    public static final MetafieldId TRAN_CTR_NBR_ASSIGNED = MetafieldIdFactory.valueOf("tranCtrNbrAssigned");

    /** The tranCtrTruckPosition field. */
    public static final MetafieldId TRAN_CTR_TRUCK_POSITION = MetafieldIdFactory.valueOf("tranCtrTruckPosition");

    /** The tranCtrTypeId field. */
    public static final MetafieldId TRAN_CTR_TYPE_ID = MetafieldIdFactory.valueOf("tranCtrTypeId");

    /** The tranExchangeAreaId field. */
    public static final MetafieldId TRAN_EXCHANGE_AREA_ID = MetafieldIdFactory.valueOf("tranExchangeAreaId");

    /** The tranLineId field. */
    public static final MetafieldId TRAN_LINE_ID = MetafieldIdFactory.valueOf("tranLineId");

    /** The tranNotes field. */
    public static final MetafieldId TRAN_NOTES = MetafieldIdFactory.valueOf("tranNotes");

    /** The tranSeqNbr field. */
    public static final MetafieldId TRAN_SEQ_NBR = MetafieldIdFactory.valueOf("tranSeqNbr");

    /** The tranStageId field. */
    public static final MetafieldId TRAN_STAGE_ID = MetafieldIdFactory.valueOf("tranStageId");

    /** The tranSubType field. */
    public static final MetafieldId TRAN_SUB_TYPE = MetafieldIdFactory.valueOf("tranSubType");

    /** The tranTrkcId field. */
    public static final MetafieldId TRAN_TRKC_ID = MetafieldIdFactory.valueOf("tranTrkcId");

    /** The tranTruckVisit field. */
    public static final MetafieldId TRAN_TRUCK_VISIT = MetafieldIdFactory.valueOf("tranTruckVisit");

    /** The tvdtlsCreated field. */
    public static final MetafieldId TVDTLS_CREATED = MetafieldIdFactory.valueOf("tvdtlsCreated");

    /** The tvdtlsCreator field. */
    public static final MetafieldId TVDTLS_CREATOR = MetafieldIdFactory.valueOf("tvdtlsCreator");

    /** The tvdtlsDriverCardId field. */
    public static final MetafieldId TVDTLS_DRIVER_CARD_ID = MetafieldIdFactory.valueOf("tvdtlsDriverCardId");

    /** The tvdtlsDriverLicenseNbr field. */
    public static final MetafieldId TVDTLS_DRIVER_LICENSE_NBR = MetafieldIdFactory.valueOf("tvdtlsDriverLicenseNbr");

    /** The tvdtlsDriverName field. */
    public static final MetafieldId TVDTLS_DRIVER_NAME = MetafieldIdFactory.valueOf("tvdtlsDriverName");

    /** The tvdtlsEntryLane field. */
    public static final MetafieldId TVDTLS_ENTRY_LANE = MetafieldIdFactory.valueOf("tvdtlsEntryLane");

    /** The tvdtlsExchangeLane field. */
    public static final MetafieldId TVDTLS_EXCHANGE_LANE = MetafieldIdFactory.valueOf("tvdtlsExchangeLane");

    /** The tvdtlsExitLane field. */
    public static final MetafieldId TVDTLS_EXIT_LANE = MetafieldIdFactory.valueOf("tvdtlsExitLane");

    /** The tvdtlsGate field. */
    public static final MetafieldId TVDTLS_GATE = MetafieldIdFactory.valueOf("tvdtlsGate");

    /** The tvdtlsNextExchangeArea field. */
    public static final MetafieldId TVDTLS_NEXT_EXCHANGE_AREA = MetafieldIdFactory.valueOf("tvdtlsNextExchangeArea");

    /** The tvdtlsNextStageId field. */
    public static final MetafieldId TVDTLS_NEXT_STAGE_ID = MetafieldIdFactory.valueOf("tvdtlsNextStageId");

    /** The tvdtlsPosition field. */
    public static final MetafieldId TVDTLS_POSITION = MetafieldIdFactory.valueOf("tvdtlsPosition");

    /** The tvdtlsStatus field. */
    public static final MetafieldId TVDTLS_STATUS = MetafieldIdFactory.valueOf("tvdtlsStatus");

    /** The tvdtlsTrkCompany field. */
    public static final MetafieldId TVDTLS_TRK_COMPANY = MetafieldIdFactory.valueOf("tvdtlsTrkCompany");

    /** The tvdtlsTruckId field. */
    public static final MetafieldId TVDTLS_TRUCK_ID = MetafieldIdFactory.valueOf("tvdtlsTruckId");

    /** The tvdtlsTruckLicenseNbr field. */
    public static final MetafieldId TVDTLS_TRUCK_LICENSE_NBR = MetafieldIdFactory.valueOf("tvdtlsTruckLicenseNbr");

    private RoadField() {
    }
}
