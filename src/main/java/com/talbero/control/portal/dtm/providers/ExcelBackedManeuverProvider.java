/*
 * Loads AGV maneuver times from a spreadsheet and answers two kinds of query. resetFile opens the
 * workbook, and loadManeuvers reads the named ranges DriveOperations, CarryStages and
 * SpeedCharacteristics. It stores them as a per-worker-class map from operation name plus "_Laden"
 * or "_Unladen" to a time, filled only for AhtWorker, and as per-context sums in
 * ManeuverContextEnum. getManeuverTime sums the entries whose key substrings fit the job step
 * state and the waypoint types, and getManeuverTimeForContext returns a context's sum or 0.0. A
 * null file clears everything and makes getManeuverTime return 0.0.
 */
package com.talbero.control.portal.dtm.providers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.ManeuverContextEnum;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ExcelBackedManeuverProvider implements IManeuverProvider {
    public static final String BEAN_ID = "excelBackedManeuverProvider";

    private File _file;
    private ExcelHandler _excelHandler;

    /**
     * Keyed by exact worker class; each inner map holds operation names with a "_Laden" or
     * "_Unladen" suffix.
     */
    protected final Map<Class<? extends IWorker>, Map<String, Double>> _allCheManeuvers;
    /**
     * Running sums per context; registerManeuver adds to them instead of replacing, which is why
     * resetFile clears them before a reload.
     */
    protected final Map<ManeuverContextEnum, Double> _allRegisteredManeuvers;

    public ExcelBackedManeuverProvider() {
        _allCheManeuvers = new HashMap<Class<? extends IWorker>, Map<String, Double>>();
        _allRegisteredManeuvers = new HashMap<ManeuverContextEnum, Double>();
    }

    /**
     * With a file, the AhtWorker map is replaced by an empty one and the context sums are cleared
     * before loading, so a reload does not add values twice; map entries for other worker classes
     * are kept.
     */
    public void resetFile(File inFile) {
        _file = inFile;
        if (_file == null) {
            _excelHandler = null;
            _allCheManeuvers.clear();
            _allRegisteredManeuvers.clear();
        } else {
            try {
                _excelHandler = ExcelHandler.open(_file.getPath());
                _allCheManeuvers.put(AhtWorker.class, new HashMap<String, Double>());
                _allRegisteredManeuvers.clear();
                loadManeuvers();
            } catch (BizViolation inBizViolation) {
                throw BizFailure.wrap(inBizViolation);
            }
        }
    }


    @Override
    public Double getManeuverTime(IWorker inWorker,
                                  IWaypoint inWaypointOrig,
                                  IWaypoint inWaypointDest,
                                  CheJobStepStateEnum inJobStepState) throws BizViolation {
        Double maneuverTime = 0.0;
        Map<String, Double> maneuverMap;

        if (_file == null) {
            return maneuverTime;
        }

        maneuverMap = null;
        // The class must match exactly by reference, so a subclass of AhtWorker finds no map and
        // the call throws below.
        for (Map.Entry<Class<? extends IWorker>, Map<String, Double>> entry : _allCheManeuvers.entrySet()) {
            if (entry.getKey() == inWorker.getClass()) {
                maneuverMap = entry.getValue();
            }
        }

        if (maneuverMap == null) {
            throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null,
                    new Object[]{new String("Drive time manager: Maneuvers not registered for class type.")});
        }

        // The pair is rejected only when neither waypoint is an AhtWaypoint.
        if (!(inWaypointOrig instanceof AhtWaypoint) && !(inWaypointDest instanceof AhtWaypoint)) {
            throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null,
                    new Object[]{new String("Drive time manager: Maneuvers only supported " +
                                            "between AgvWaypoints.")});
        }

        // IDLE is never laden. Laden means one of the six DROPCNTR states; "to" and "at" are the
        // six TO and the six AT states. Any other state sets all four flags false, so no entry
        // matches and 0.0 is returned.
        boolean jsIsLaden = false;
        boolean jsIsIdle = false;
        boolean jsIsAt = false;
        boolean jsIsTo = false;
        if (CheJobStepStateEnum.IDLE == inJobStepState) {
            jsIsIdle = true;
        } else {
            if (CheJobStepStateEnum.TOROWTODROPCNTR == inJobStepState ||
                    CheJobStepStateEnum.ATROWTODROPCNTR == inJobStepState ||
                    CheJobStepStateEnum.TOSHIPTODROPCNTR == inJobStepState ||
                    CheJobStepStateEnum.ATSHIPTODROPCNTR == inJobStepState ||
                    CheJobStepStateEnum.TORAILTODROPCNTR == inJobStepState ||
                    CheJobStepStateEnum.ATRAILTODROPCNTR == inJobStepState) {
                jsIsLaden = true;
            }
            if (CheJobStepStateEnum.TOROWTODROPCNTR == inJobStepState ||
                    CheJobStepStateEnum.TOROWTOCOLLECTCNTR == inJobStepState ||
                    CheJobStepStateEnum.TOSHIPTODROPCNTR == inJobStepState ||
                    CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR == inJobStepState ||
                    CheJobStepStateEnum.TORAILTODROPCNTR == inJobStepState ||
                    CheJobStepStateEnum.TORAILTOCOLLECTCNTR == inJobStepState) {
                jsIsTo = true;
            }
            if (CheJobStepStateEnum.ATROWTODROPCNTR == inJobStepState ||
                    CheJobStepStateEnum.ATROWTOCOLLECTCNTR == inJobStepState ||
                    CheJobStepStateEnum.ATSHIPTODROPCNTR == inJobStepState ||
                    CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR == inJobStepState ||
                    CheJobStepStateEnum.ATRAILTODROPCNTR == inJobStepState ||
                    CheJobStepStateEnum.ATRAILTOCOLLECTCNTR == inJobStepState) {
                jsIsAt = true;
            }
        }

        boolean wpOrigIsQC = AhtWaypointTypeEnum.QUAY_CRANE ==
                ((IAhtWaypoint) inWaypointOrig).getAgvWaypointType();
        boolean wpDestIsQC = AhtWaypointTypeEnum.QUAY_CRANE ==
                ((IAhtWaypoint) inWaypointDest).getAgvWaypointType();
        boolean wpOrigIsASC = isASCWaypoint((IAhtWaypoint) inWaypointOrig);
        boolean wpDestIsASC = isASCWaypoint((IAhtWaypoint) inWaypointDest);

        // The laden test compares an entry's suffix with the step; contains is case-sensitive, so
        // "_Unladen" does not count as "_Laden".
        for (Map.Entry<String, Double> entry : maneuverMap.entrySet()) {
            String key = entry.getKey();
            Double time = entry.getValue();

            boolean entryIsASC = key.contains("ASC");
            boolean entryIsQC = key.contains("QC");
            boolean entryIsPark = key.startsWith("Park");
            boolean entryIsLaden = key.contains("_Laden");
            boolean entryIsPullOut = key.contains("pull-out");
            boolean entryIsPullIn = key.contains("pull-in");
            boolean entryIsManeuver = key.contains("maneuver");

            // Only Park entries matching the destination type count, and since IDLE is never
            // laden, only their _Unladen variants are added.
            if (jsIsIdle) {
                if (entryIsPark && (entryIsASC && wpDestIsASC || entryIsQC && wpDestIsQC)) {
                    if ((entryIsLaden && jsIsLaden) || (!entryIsLaden && !jsIsLaden)) {
                        maneuverTime += time;
                    }
                }
            } else if (jsIsAt) {
                // At the crane, maneuver entries are judged by the destination type only.
                if (entryIsManeuver && (entryIsASC && wpDestIsASC || entryIsQC && wpDestIsQC)) {
                    if ((entryIsLaden && jsIsLaden) || (!entryIsLaden && !jsIsLaden)) {
                        maneuverTime += time;
                    }
                }
            } else if (jsIsTo) {
                // Pull-in is judged at the destination and pull-out at the origin, so an ASC-to-QC
                // trip can add both. Only the variant of the step's laden state is added.
                if (entryIsPullIn && (entryIsASC && wpDestIsASC || entryIsQC && wpDestIsQC) ||
                        entryIsPullOut && (entryIsASC && wpOrigIsASC || entryIsQC && wpOrigIsQC)) {
                    if ((entryIsLaden && jsIsLaden) || (!entryIsLaden && !jsIsLaden)) {
                        maneuverTime += time;
                    }
                }
            }
        }
        return maneuverTime;
    }

    private boolean isASCWaypoint(IAhtWaypoint inWaypoint) {
        // YARD_TZ and YARD_TP waypoints both count as ASC; QUAY_CRANE is the only QC type.
        return AhtWaypointTypeEnum.YARD_TZ.equals(inWaypoint.getAgvWaypointType()) ||
                AhtWaypointTypeEnum.YARD_TP.equals(inWaypoint.getAgvWaypointType());
    }

    protected void loadManeuvers() throws BizViolation {
        CellRangeIterator opIter, stgIter, valIter;

        // The non-Drive rows of DriveOperations must line up, in order, with the rows of
        // SpeedCharacteristics, and CarryStages names the two value columns.
        opIter = _excelHandler.readRange("DriveOperations");
        stgIter = _excelHandler.readRange("CarryStages");
        valIter = _excelHandler.readRange("SpeedCharacteristics");

        Map<String, Double> agvMap = _allCheManeuvers.get(AhtWorker.class);

        // Row index into the maneuver value matrix
        int row = 0;

        // Only the two carry stages laden and unladen are supported
        int numStages = stgIter.getNbrCols();
        if (numStages != 2) {
            throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null,
                    new Object[]{new String("Drive time manager: Code supports only laden and unladen maneuver values at this time.")});
        }
        Double[][] maneuverValues = valIter.createDoubleMatrix();

        int ladenCol, unladenCol;

        // When the first stage is "empty" (any case), column 0 holds unladen values and column 1
        // laden ones; otherwise the columns are swapped.
        boolean emptyFirst = stgIter.nextString().equalsIgnoreCase("empty");
        if (emptyFirst) {
            ladenCol = 1;
            unladenCol = 0;
        } else {
            ladenCol = 0;
            unladenCol = 1;
        }

        while (opIter.hasNext()) {
            String opName = opIter.nextString();

            // Make sure to ignore drive rows, for now
            if (opName.startsWith("Drive")) {
                continue;
            }

            // Apply all agv values
            agvMap.put(opName + "_Unladen", maneuverValues[row][unladenCol]);
            agvMap.put(opName + "_Laden", maneuverValues[row][ladenCol]);

            boolean entryIsASC = opName.contains("ASC");
            boolean entryIsQC = opName.contains("QC");
            boolean entryIsPark = opName.startsWith("Park");
            boolean entryIsPullOut = opName.contains("pull-out");
            boolean entryIsPullIn = opName.contains("pull-in");
            boolean entryIsManeuver = opName.contains("maneuver");

            // ASC is tested before QC, so a name containing both counts as ASC. ASC names that are
            // not park, pull-out or pull-in register no context. Park and QC lane moves take only
            // the unladen value.
            if (entryIsASC) {
                if (entryIsPark) {
                    registerManeuver(ManeuverContextEnum.AGV_PARK_AT_ASC, maneuverValues[row][unladenCol]);
                } else if (entryIsPullOut) {
                    registerManeuver(ManeuverContextEnum.AGV_LADEN_ASC_PULLOUT, maneuverValues[row][ladenCol]);
                    registerManeuver(ManeuverContextEnum.AGV_UNLADEN_ASC_PULLOUT, maneuverValues[row][unladenCol]);
                } else if (entryIsPullIn) {
                    registerManeuver(ManeuverContextEnum.AGV_LADEN_ASC_PULLIN, maneuverValues[row][ladenCol]);
                    registerManeuver(ManeuverContextEnum.AGV_UNLADEN_ASC_PULLIN, maneuverValues[row][unladenCol]);
                }
            } else if (entryIsQC) {
                if (entryIsPullOut) {
                    registerManeuver(ManeuverContextEnum.AGV_LADEN_QC_PULLOUT, maneuverValues[row][ladenCol]);
                    registerManeuver(ManeuverContextEnum.AGV_UNLADEN_QC_PULLOUT, maneuverValues[row][unladenCol]);
                } else if (entryIsPullIn) {
                    registerManeuver(ManeuverContextEnum.AGV_LADEN_QC_PULLIN, maneuverValues[row][ladenCol]);
                    registerManeuver(ManeuverContextEnum.AGV_UNLADEN_QC_PULLIN, maneuverValues[row][unladenCol]);
                } else if (!entryIsPullOut && !entryIsPullIn) {
                    registerManeuver(ManeuverContextEnum.AGV_LANEMOVE_AT_QC, maneuverValues[row][unladenCol]);
                }
            }

            row++;
        }
    }

    public Map<Class<? extends IWorker>, Map<String, Double>> getAllCheManeuvers() {
        // The internal map itself is returned, so changes made by a caller affect later
        // getManeuverTime lookups.
        return _allCheManeuvers;
    }

    @Override
    public void registerManeuver(ManeuverContextEnum inContextEnum, Double inManeuverTime) {
        // Repeated contexts add up: registering 5.0 and then 3.0 for one context stores 8.0.
        Double currentValue = _allRegisteredManeuvers.get(inContextEnum);
        if (null == currentValue) {
            _allRegisteredManeuvers.put(inContextEnum, inManeuverTime);
        } else {
            _allRegisteredManeuvers.put(inContextEnum, (currentValue + inManeuverTime));
        }
    }

    @Override
    public Double getManeuverTimeForContext(ManeuverContextEnum inContextEnum) {
        Double returnVal = _allRegisteredManeuvers.get(inContextEnum);
        // A context with nothing registered reports 0.0 instead of null.
        if (null == returnVal) {
            returnVal = 0.0;
        }
        return returnVal;
    }
}
