/*
 * Sorts AGV job step names into six constants, each naming the event that ends its steps and
 * deciding which waypoint of a control action a step starts and ends at. Each constant also gives
 * a drive stage, "Fetch", "Put" or none, and a stale projection delay threshold, either the
 * driving value or the waiting value. Constants that read the worker's position or current step
 * depend on the action having a worker. The two getAdapter methods find the first constant whose
 * step names contain a given step name, ignoring case, and handle a name that matches nothing
 * differently.
 */
package com.talbero.control.portal.optimization.agv.jsm.estimators;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAgvControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public enum AgvJobStepTypeAdapter {
    /**
     * Both positions are the action's estimated start, so this step covers no distance; it is also
     * the fallback the IAgvJobStepType lookup returns for unlisted step names.
     */
    Idle() {
        public String getJobStepEventName() {
            return "AGV_FIND_NEXT_DISPATCH";
        }

        public IAgvWaypoint getJobStepStartPosition(final IAgvControlAction inAction) {
            return inAction.getEstimatedStartPosition();
        }

        public IAgvWaypoint getJobStepEndPosition(final IAgvControlAction inAction) {
            return inAction.getEstimatedStartPosition();
        }

        @Override
        public IAgvDriveStage getDriveStage() {
            return RECEIVE;
        }

        @Override
        public int getStaleProjectionDelayThreshold() {
            return WAITING_DELAY_THRESHOLD;
        }

        public String[] getSteps() {
            return _steps;
        }

        private String[] _steps = {"IDLE"};
    },
    EmptyToOrig() {
        public String getJobStepEventName() {
            return "AGV_UNLADEN_TRAVEL_COMPLETE";
        }

        public IAgvWaypoint getJobStepStartPosition(IAgvControlAction inAction) {
            IAgvWaypoint estimatedStartPosition;
            // For the second move of a twin pair with a related action, the empty drive starts
            // from the related action's origin instead of this action's estimated start.
            if(JobExecutionOrderEnum.TWIN_SECOND.equals(inAction.getMoveExecutionOrder()) && inAction.getRelatedControlAction() != null){
                estimatedStartPosition =   inAction.getRelatedControlAction().getOriginWaypoint();
            } else {
                estimatedStartPosition = inAction.getEstimatedStartPosition();
            }
            return estimatedStartPosition;
        }


        public IAgvWaypoint getJobStepEndPosition(IAgvControlAction inAction) {
            return inAction.getOriginWaypoint();
        }


        @Override
        public IAgvDriveStage getDriveStage() {
            return RECEIVE;
        }


        @Override
        public int getStaleProjectionDelayThreshold() {
            return DRIVING_DELAY_THRESHOLD;
        }

        public String[] getSteps() {
            return _steps;
        }

        // REPOSITIONING is grouped with the empty drives to a pickup, so it uses this constant's
        // positions and driving threshold.
        private String[] _steps = {"TORAILTOCOLLECTCNTR", "TOSHIPTOCOLLECTCNTR", "TOROWTOCOLLECTCNTR","REPOSITIONING"};
    },
    EmptyAtOrig() {
        public String getJobStepEventName() {
            return "AGV_FETCH_COMPLETE";
        }

        public IAgvWaypoint getJobStepStartPosition(final IAgvControlAction inAction) {
            return inAction.getOriginWaypoint();
        }

        public IAgvWaypoint getJobStepEndPosition(final IAgvControlAction inAction) {
            return inAction.getOriginWaypoint();
        }

        @Override
        public IAgvDriveStage getDriveStage() {
            return RECEIVE;
        }

        @Override
        public int getStaleProjectionDelayThreshold() {
            return WAITING_DELAY_THRESHOLD;
        }


        public String[] getSteps() {
            return _steps;
        }

        private String[] _steps = {"ATRAILTOCOLLECTCNTR", "ATSHIPTOCOLLECTCNTR", "ATROWTOCOLLECTCNTR"};
    },
    LadenToDest() {
        public String getJobStepEventName() {
            return "AGV_LADEN_TRAVEL_COMPLETE";
        }

        public IAgvWaypoint getJobStepStartPosition(IAgvControlAction inAction) {
            // Checks run in order and the first match wins. Example: a second twin move that is
            // underway, whose next step is ATRAILTODROPCNTR, starts at the worker's last known
            // waypoint rather than the related action's destination.
            if(inAction.isUnderway() && LadenAtDest.equals(getAdapter(inAction.getNextJobStepType()))){
                return inAction.getWorker().getLastKnownWaypoint();
            }
            if(JobExecutionOrderEnum.TWIN_FIRST.equals(inAction.getMoveExecutionOrder()) && inAction.getRelatedControlAction() != null){
                return inAction.getRelatedControlAction().getOriginWaypoint();
            }
            if(JobExecutionOrderEnum.TWIN_SECOND.equals(inAction.getMoveExecutionOrder()) && inAction.getRelatedControlAction() != null){
                return inAction.getRelatedControlAction().getDestinationWaypoint();
            }
            return inAction.getOriginWaypoint();
        }


        public IAgvWaypoint getJobStepEndPosition(final IAgvControlAction inAction) {
            return inAction.getDestinationWaypoint();
        }

        @Override
        public int getStaleProjectionDelayThreshold() {
            return DRIVING_DELAY_THRESHOLD;
        }

        @Override
        public IAgvDriveStage getDriveStage() {
            return DELIVER;
        }

        public String[] getSteps() {
            return _steps;
        }

        private String[] _steps = {"TORAILTODROPCNTR", "TOSHIPTODROPCNTR", "TOROWTODROPCNTR"};
    },
    LadenAtDest() {
        public String getJobStepEventName() {
            return "AGV_PUT_COMPLETE";
        }

        public IAgvWaypoint getJobStepStartPosition(final IAgvControlAction inAction) {
            return inAction.getDestinationWaypoint();
        }

        public IAgvWaypoint getJobStepEndPosition(final IAgvControlAction inAction) {
            return inAction.getDestinationWaypoint();
        }

        @Override
        public IAgvDriveStage getDriveStage() {
            return DELIVER;
        }

        @Override
        public int getStaleProjectionDelayThreshold() {
            return WAITING_DELAY_THRESHOLD;
        }

        public String[] getSteps() {
            return _steps;
        }

        private String[] _steps = {"ATRAILTODROPCNTR", "ATSHIPTODROPCNTR", "ATROWTODROPCNTR"};
    },
    WaitAtPBuffer() {

        public String getJobStepEventName() {
            return "AGV_BUFFER_WAIT_COMPLETE";
        }

        @Override
        public IAgvWaypoint getJobStepStartPosition(final IAgvControlAction inAction) {
            return inAction.getWorker().getLastKnownWaypoint();
        }

        @Override
        public IAgvWaypoint getJobStepEndPosition(final IAgvControlAction inAction) {
            // The end depends on the worker's current step. A step whose constant has the "Fetch"
            // stage ends at the origin, and that includes unlisted names, which resolve to Idle. A
            // null step, or a step with this constant's null stage or "Put", ends at the
            // destination.
            AgvJobStepTypeAdapter currentAdapter = AgvJobStepTypeAdapter.getAdapter(inAction.getWorker()
                    .getJobStepType());
            IAgvDriveStage currentDriveStage = currentAdapter == null ? null : currentAdapter.getDriveStage();
            if (currentDriveStage != null && "Fetch".equals(currentDriveStage.getNameKey())) {
                return inAction.getOriginWaypoint();
            } else {
                return inAction.getDestinationWaypoint();
            }
        }

        // No drive stage; callers reading it, such as getJobStepEndPosition above, must allow for
        // null.
        public IAgvDriveStage getDriveStage() {
            return null;
        }

        @Override
        public int getStaleProjectionDelayThreshold() {
            return WAITING_DELAY_THRESHOLD;
        }

        public String[] getSteps() {
            return _steps;
        }

        private String[] _steps = {"ATPARALLELBUFFER"};
    };

    public abstract String getJobStepEventName();

    public abstract IAgvWaypoint getJobStepStartPosition(final IAgvControlAction inAction);

    public abstract IAgvWaypoint getJobStepEndPosition(final IAgvControlAction inAction);

    public abstract String[] getSteps();

    public abstract IAgvDriveStage getDriveStage();

    public abstract int getStaleProjectionDelayThreshold();

    /**
     * Returns null for a null step type but Idle for a non-null name that no constant lists.
     */
    public static AgvJobStepTypeAdapter getAdapter(IAgvJobStepType inJobStepType) {
        if (inJobStepType == null) {
            return null;
        }
        for (AgvJobStepTypeAdapter item : AgvJobStepTypeAdapter.values()) {
            for (String s : item.getSteps()) {
                // Constants are tried in declaration order, so a name listed by two constants
                // would resolve to the earlier one.
                if (s.equalsIgnoreCase(inJobStepType.getEnum().getName())) {
                    return item;
                }
            }
        }
        return AgvJobStepTypeAdapter.Idle;
    }

    /**
     * Unlike the other lookup, this one returns null for an unlisted name and has no null check on
     * its argument.
     */
    public static AgvJobStepTypeAdapter getAdapter(CheJobStepStateEnum inJobStepType) {
        for (AgvJobStepTypeAdapter item : AgvJobStepTypeAdapter.values()) {
            for (String s : item.getSteps()) {
                if (s.equalsIgnoreCase(inJobStepType.getName())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * "Fetch" is the stage name that WaitAtPBuffer compares against when choosing between origin
     * and destination.
     */
    private static final IAgvDriveStage RECEIVE = new AgvDriveStage("Fetch");
    private static final IAgvDriveStage DELIVER = new AgvDriveStage("Put");

    /**
     * Drive constants (EmptyToOrig, LadenToDest) use 120 and the waiting ones use 20; the unit is
     * set by whatever reads getStaleProjectionDelayThreshold.
     */
    private static int DRIVING_DELAY_THRESHOLD = 120;
    private static int WAITING_DELAY_THRESHOLD = 20;


    private static Logger LOGGER = LogManager.getLogger(AgvJobStepTypeAdapter.class);
}
