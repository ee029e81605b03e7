package com.talbero.control.portal.optimization.agv.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Supplies the configuration a simple Excel-backed scheduling model is read with.
 */
public interface IAgvSimpleExcelFileConfigProvider {

    /**
     * @return the time of the snapshot
     */
    Date getSnapshotTime();

    /**
     * @return the names of the move kinds
     */
    List<String> getMoveKinds();

    /**
     * @return the names of the drive stages
     */
    List<String> getDriveStages();

    /**
     * @return the names of the transfer types
     */
    List<String> getTransferTypes();

    /**
     * @return the names of the job step types
     */
    List<String> getJobStepTypes();

    /**
     * @return the names of the job step models
     */
    ArrayList<String> getJobStepModelNames();

    /**
     * @return the workflow assigned to each job step model
     */
    ArrayList<Integer> getWorkflowAssignments();

    /**
     * @return the job step model configuration matrix
     */
    ArrayList<ArrayList<Integer>> getJobStepModelConfiguration();

    /**
     * @return the names of the control action types
     */
    List<String> getControlActionTypes();

    /**
     * @return the names of the zone types
     */
    List<String> getZoneTypes();

    /**
     * @return the names of the periods
     */
    List<String> getPeriods();

    /**
     * @return the names of the parking types
     */
    List<String> getParkingTypes();

    /**
     * @return the names of the deferral types
     */
    List<String> getDeferralTypes();

    /**
     * @return the names of the scheduler parameter profiles
     */
    List<String> getProfileNames();

    /**
     * @return the names of the traffic regimes
     */
    List<String> getTrafficRegimeNames();

    /**
     * @return the names of the drive operations (manoeuvres)
     */
    ArrayList<String> getDriveOperations();

    /**
     * @return the speed characteristics of each drive operation
     */
    ArrayList<ArrayList<Double>> getSpeedCharacteristics();

    /**
     * @return the data of the calculator of the name
     */
    Object[][] getDataForCalculator(String inCalculatorName);

    /**
     * @return the transfer type number (from 1) of each move kind in each zone type
     */
    ArrayList<ArrayList<Integer>> getZoneTransferTypeAssignment();

    /**
     * @return the latency of each transfer type in each zone type
     */
    ArrayList<ArrayList<Integer>> getTransferTypeLatency();

    /**
     * @return the deferral value of the move kind
     */
    double getDeferralValForMoveKind(String inMoveKindName);
}
