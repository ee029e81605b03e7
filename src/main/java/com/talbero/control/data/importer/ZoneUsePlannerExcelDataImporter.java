/*
 * Loads extra test-scenario data from an Excel workbook after the base scenario import: ASC moves,
 * zone visit appointments and zone resource supplies, each from its own sheet and saved through
 * Hibernate. Each sheet import reads rows from index 1 on, turns every row into one new entity and
 * resolves blocks, CHEs, units and bins by the names and ids given in the cells. Any Throwable
 * inside a sheet import is handed to the message collector, which ends that sheet but lets the
 * remaining sheets run. Moves are imported and flushed first, so the appointment import can look
 * them up when it links an appointment to an AscMove.
 */
package com.talbero.control.data.importer;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscMoveTypeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.model.ZoneResourceSupply;
import com.talbero.control.business.model.ZoneVisitAppointment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.util.excel.ExcelHandler;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ZoneUsePlannerExcelDataImporter extends TestScenarioExcelDataImporter {

    public ZoneUsePlannerExcelDataImporter(String inExcelFilePath) {
        super(inExcelFilePath);
    }

    /**
     * The order matters: base scenario data must exist before blocks, CHEs and units can be
     * resolved, and moves must be saved before appointments try to link to them.
     */
    @Override
    protected void innerExecute(@NotNull ExcelHandler inHandler, @NotNull CodeTimer inCodeTimer) throws BizViolation {
        super.innerExecute(inHandler, inCodeTimer);
        importAscMove(inHandler);
        inCodeTimer.reportInterval("Finished AscMove...");
        importZoneVisitAppointment(inHandler);
        inCodeTimer.reportInterval("Finished ZoneVisitAppointment...");
        importZoneResourceSupply(inHandler);
        inCodeTimer.reportInterval("Finished ZoneResourceSupply...");
    }

    /**
     * Builds one ZoneVisitAppointment per sheet row and saves it. The block and unit must resolve;
     * a CHE is optional. Its instruction link is set only when the row names a known entity kind
     * and a matching instruction is found.
     */
    private void importZoneVisitAppointment(ExcelHandler inHandler) {
        HibernateApi ha = Roastery.getHibernateApi();

        try {
            Object[][] zvAppts = readExcelSheet(inHandler, VISIT_APPOINTMENT_SHEET);
            ZoneVisitAppointment zoneVisitAppointment = null;
            // Loop starts at 1, so row 0 is never turned into an appointment.
            for (int i = 1; i < zvAppts.length; i++) {
                Map<String, Object> zvApptMap = getRow(zvAppts, i);
                zoneVisitAppointment = ZoneVisitAppointment.createZoneVisitAppointment();
                String zoneId = (String) zvApptMap.get(ZONE_ID);
                zoneVisitAppointment.setZvaZoneId(zoneId);
                zoneVisitAppointment.setZvaResourceGroup((String) zvApptMap.get(RESOURCE_GROUP_ID));
                // An unknown block id makes findStackBlock's result null, the next line throws,
                // and the catch below ends the rest of this sheet.
                StackBlock block = StackBlock.findStackBlock((String) zvApptMap.get(BLOCK_ID));
                zoneVisitAppointment.setZvaBlockGkey(block.getAbnGkey());
                zoneVisitAppointment.setZvaCheKindEnum(CheKindEnum.getEnum((String) zvApptMap.get(CHE_KIND)));
                zoneVisitAppointment.setZvaMovePurposeEnum(WaMovePurposeEnum.getEnum((String) zvApptMap.get(MOVE_PURPOSE)));
                String vt = (String) zvApptMap.get(ZV_APPT_VISIT_TYPE);
                zoneVisitAppointment.setZvaVisitType(vt);
                String cheId = (String) zvApptMap.get(ZV_APPT_CHE_ID);
                // A blank CHE cell or an unknown CHE short name leaves the appointment's CHE key
                // unset instead of failing the row.
                if (cheId != null) {
                    Che che = Che.findCheByShortName(cheId, ContextHelper.getThreadYard());
                    if (che != null)
                        zoneVisitAppointment.setZvaCheGkey(che.getCheGkey());
                }
                // The primary key found for the unit id is stored as the UFV key and also used to
                // hydrate the visit needed for the instruction lookup.
                SearchResults sr = getUnitFinder().findUfvByExactDigits((String) zvApptMap.get(UNIT_ID), true, true);
                zoneVisitAppointment.setZvaUfvGkey((Long) sr.getFoundPrimaryKey());
                UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(sr.getFoundPrimaryKey());
                String instructionEntity = (String) zvApptMap.get(ZV_APPT_INSTRUCTION_ENTITY);
                // Uses the move purpose just set on the appointment, so the purpose column also
                // drives which AscMove is found.
                updateInstructionGkey(zoneVisitAppointment, instructionEntity, ufv, zoneVisitAppointment.getZvaMovePurposeEnum());

                // Preferred time is the moment of import, not a value read from the sheet.
                zoneVisitAppointment.setZvaPreferredTime(new Date());
                ha.save(zoneVisitAppointment);

            }
        } catch (Throwable inError) {
            _messageCollector.registerExceptions(inError);
        }
    }

    /**
     * Only the entity names "WorkInstruction" and "AscMove" are handled. Any other value, or no
     * matching instruction, leaves both the resource entity and the instruction key untouched.
     */
    private void updateInstructionGkey(ZoneVisitAppointment inOutZoneVisitAppointment, String inInstructionEntity, UnitFacilityVisit inUfv, WaMovePurposeEnum inMovePurposeEnum) {
        if ("WorkInstruction".equals(inInstructionEntity)) {
            WorkInstruction wi = findWi(inUfv);
            if (wi != null) {
                inOutZoneVisitAppointment.setZvaResourceEntity("WorkInstruction");
                inOutZoneVisitAppointment.setZvaInstructionGkey(wi.getWiGkey());
            }
        } else if ("AscMove".equals(inInstructionEntity)) {
            AscMove ascMove = findAscMove(inUfv, inMovePurposeEnum);
            if (ascMove != null) {
                inOutZoneVisitAppointment.setZvaResourceEntity("AscMove");
                inOutZoneVisitAppointment.setZvaInstructionGkey(ascMove.getAscmoveGkey());
            }
        }
    }

    /**
     * Picks the first WI in the unit's yard visit for the thread's yard, or null when that list is
     * null or empty; a missing yard visit for that yard throws.
     */
    private WorkInstruction findWi(UnitFacilityVisit inUfv) {
        WorkInstruction wi = null;
        UnitYardVisit uyv = inUfv.getUyvForYard(ContextHelper.getThreadYard());
        if (uyv.getUyvWiList() != null && !uyv.getUyvWiList().isEmpty())
            wi = (WorkInstruction) uyv.getUyvWiList().get(0);
        return wi;
    }

    /**
     * Looks up the ASC move manager bean on every call and asks it for the move of this unit visit
     * with the given purpose.
     */
    private AscMove findAscMove(UnitFacilityVisit inUfv, WaMovePurposeEnum inMovePurposeEnum) {
        IAscMoveManager moveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
        return moveManager.findAscMove(inUfv.getUfvGkey(), inMovePurposeEnum);
    }

    /**
     * Builds one ZoneResourceSupply per row from the zone, resource group, CHE kind and four count
     * columns, then saves it.
     */
    private void importZoneResourceSupply(ExcelHandler inHandler) {
        HibernateApi ha = Roastery.getHibernateApi();
        try {
            Object[][] resourceSupplyArray = readExcelSheet(inHandler, RESOURCE_SUPPLY_SHEET);
            ZoneResourceSupply zoneResourceSupply = null;
            for (int i = 1; i < resourceSupplyArray.length; i++) {
                Map<String, Object> supplyMap = getRow(resourceSupplyArray, i);
                zoneResourceSupply = ZoneResourceSupply.createZoneResourceSupply();
                String zoneId = (String) supplyMap.get(ZONE_ID);
                zoneResourceSupply.setZrsZoneId(zoneId);

                zoneResourceSupply.setZrsResourceGroup((String) supplyMap.get(RESOURCE_GROUP_ID));
                zoneResourceSupply.setZrsCheKindEnum(CheKindEnum.getEnum((String) supplyMap.get(CHE_KIND)));
                // Numeric cells arrive as Double and are truncated by intValue: a cell holding 3.7
                // becomes 3. An empty count cell gives null here and throws, which ends this
                // sheet.
                int allocated = ((Double) supplyMap.get(ZR_ALLOCATED)).intValue();
                int supplied = ((Double) supplyMap.get(ZR_SUPPLIED)).intValue();
                int excessSupply = ((Double) supplyMap.get(ZR_EXCESS_SUPPLY)).intValue();
                int zoneCapacity = ((Double) supplyMap.get(ZR_ZONE_CAPACITY)).intValue();
                zoneResourceSupply.setZrsAllocatedCount(allocated);
                zoneResourceSupply.setZrsSupplyCount(supplied);
                zoneResourceSupply.setZrsExcessSupplyCount(excessSupply);
                zoneResourceSupply.setZrsZoneCapacity(zoneCapacity);
                // Start and end are both set to the current time, so each imported period covers a
                // single instant.
                zoneResourceSupply.setZrsPeriodStart(new Date());
                zoneResourceSupply.setZrsPeriodEnd(new Date());
                ha.save(zoneResourceSupply);

            }
        } catch (Throwable inError) {
            _messageCollector.registerExceptions(inError);
        }
    }

    /**
     * Builds one AscMove per row from its block, enums, origin and destination slots, crane and
     * unit, and saves it. A flush follows only once every row has been saved.
     */
    private void importAscMove(ExcelHandler inHandler) {
        HibernateApi ha = Roastery.getHibernateApi();

        try {
            Object[][] movesArray = readExcelSheet(inHandler, ASC_MOVE_SHEET);
            AscMove ascMove = null;
            for (int i = 1; i < movesArray.length; i++) {
                Map<String, Object> moveMap = getRow(movesArray, i);
                StackBlock block = StackBlock.findStackBlock((String) moveMap.get(BLOCK_ID));
                ControlAscTimeHorizonEnum timeHorizonEnum = ControlAscTimeHorizonEnum.getEnum((String) moveMap.get(ASCMOVE_HORIZON));
                WaMovePurposeEnum movePurpose = WaMovePurposeEnum.getEnum((String) moveMap.get(MOVE_PURPOSE));
                ControlAscMoveTypeEnum moveType = ControlAscMoveTypeEnum.getEnum((String) moveMap.get(ASCMOVE_TYPE));
                ControlHorizTransferTypeEnum transferType = ControlHorizTransferTypeEnum.getEnum((String) moveMap.get(ASCMOVE_TRANSFER_TYPE));
                String origin = (String) moveMap.get(ASCMOVE_ORIGIN);
                // Each slot string gives both the bin, resolved through the yard bin model, and
                // the tier, parsed from the slot's tier name. A tier name that is not a number
                // makes Long.valueOf throw, ending this sheet.
                AbstractBin originBin = _yrdBinModel.findDescendantBinFromInternalSlotString(origin, null);
                Long originTier = Long.valueOf(LocPosition.getTierNameFromSlotName(origin));
                String destination = (String) moveMap.get(ASCMOVE_DESTINATION);
                AbstractBin destinationBin = _yrdBinModel.findDescendantBinFromInternalSlotString(destination, null);
                Long destinationTier = Long.valueOf(LocPosition.getTierNameFromSlotName(destination));
                // Constructor arguments go in this order: yard, block key, horizon, transfer type,
                // origin bin and tier, destination bin and tier, purpose.
                ascMove = new AscMove(ContextHelper.getThreadYard(), block.getAbnGkey(), timeHorizonEnum, transferType, originBin.getAbnGkey(), originTier, destinationBin.getAbnGkey(), destinationTier, movePurpose);

                // The crane id must name an existing CHE in the thread's yard; otherwise
                // getCheGkey fails on null.
                Che crane = Che.findCheByShortName((String) moveMap.get(ASCMOVE_CRANE_ID), ContextHelper.getThreadYard());
                ascMove.setAscmoveCraneGkey(crane.getCheGkey());
                ascMove.setAscmoveMoveType(moveType);
                SearchResults sr = getUnitFinder().findUfvByExactDigits((String) moveMap.get(UNIT_ID), true, true);
                ascMove.setAscmoveUfvGkey((Long) sr.getFoundPrimaryKey());
                ha.save(ascMove);
            }
            // Flushing pushes the saved moves to the database before the appointment import
            // searches for them. A failure on any row skips this flush.
            ha.flush();
        } catch (Throwable inError) {
            _messageCollector.registerExceptions(inError);
        }
    }

    /**
     * Fetches the unit finder bean anew on each call instead of caching it.
     */
    private UnitFinder getUnitFinder() {
        return (UnitFinder) Roastery.getBean("unitFinder");
    }

    /**
     * Sheet names as they must appear in the workbook.
     */
    private static final String VISIT_APPOINTMENT_SHEET = "VisitAppointment";
    private static final String RESOURCE_SUPPLY_SHEET = "ResourceSupply";
    private static final String ASC_MOVE_SHEET = "AscMove";


    /**
     * Column headers shared by more than one sheet.
     */
    private static final String ZONE_ID = "Zone Id";
    private static final String BLOCK_ID = "Block Id";
    private static final String RESOURCE_GROUP_ID = "Resource Group";
    private static final String CHE_KIND = "Che Kind";
    private static final String MOVE_PURPOSE = "Move Purpose";

    /**
     * Column headers of the visit appointment sheet.
     */
    private static final String ZV_APPT_VISIT_TYPE = "Visit Type";
    private static final String UNIT_ID = "Unit Id";
    private static final String ZV_APPT_CHE_ID = "Che Id";
    private static final String ZV_APPT_INSTRUCTION_ENTITY = "Instruction Entity";
    private static final String ZV_APPT_START_TIME = "Start";
    private static final String ZV_APPT_END_TIME = "End";
    private static final String ZV_APPT_PREFERRED_TIME = "Preferred";

    /**
     * Column headers of the resource supply sheet; the four counts must be numeric cells.
     */
    private static final String ZR_PERIOD_START = "Period Start";
    private static final String ZR_PERIOD_END = "Period End";
    private static final String ZR_ALLOCATED = "Allocated";
    private static final String ZR_SUPPLIED = "Supplied";
    private static final String ZR_EXCESS_SUPPLY = "Excess";
    private static final String ZR_ZONE_CAPACITY = "Zone Capacity";


    /**
     * Column headers of the AscMove sheet; origin and destination hold internal slot strings.
     */
    private static final String ASCMOVE_HORIZON = "Time Horizon";
    private static final String ASCMOVE_TYPE = "Move Type";
    private static final String ASCMOVE_TRANSFER_TYPE = "Transfer Type";
    private static final String ASCMOVE_CRANE_ID = "Crane Id";
    private static final String ASCMOVE_ORIGIN = "Origin";
    private static final String ASCMOVE_DESTINATION = "Destination";


}
