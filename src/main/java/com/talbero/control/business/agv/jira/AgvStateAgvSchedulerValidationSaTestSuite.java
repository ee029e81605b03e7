package com.talbero.control.business.agv.jira;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.StackStatusTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The test harness for validation of the several AGV states. They are:
 * 1. Online Repair CHE state.
 * 2. Battery state RED and is charging.
 * 3. Battery state RED and is not charging.
 * 4. Battery state YELLOW and is charging.
 * 5. Battery state YELLOW and is not charging.
 * <p>
 * 6. AGV is at a location in recharging zone and battery state is YELLOW and is not charging.
 * </p>
 */
public class AgvStateAgvSchedulerValidationSaTestSuite extends BaseAgvSchedulerValidationTestCase {
    /**
     * The AGV transfer position used as the test location.
     */
    private static final String AGV_LOCATION_TP = "020412";
    /**
     * The transfer zone whose associations get the recharge group name.
     */
    private static final String AGV_LOCATION_TZ = "02WS";

    public AgvStateAgvSchedulerValidationSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        // super.setUp switches the yard model, so the cache clear below has to follow it, or
        // positions cached under the earlier model could be read.
        super.setUp();
        // clear the live positionable cache for the yard so that the transfer zone data is read fresh.
        sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).
                throwIfError();

    }

    /**
     * Sets the AGV CHE status to online repair and asserts that jobs are still dispatched.
     */
    public void testOnlineRepairCheStatus() throws BizViolation {
        // Reset the test data.
        resetTestData();
        // Set the AGV CHE status to online repair.
        updateAgvCheStatusEnumToOnlineRepair();

        // The status change above was made and ended in its own session, and the scheduler runs
        // and the dispatched jobs are read in this new one.
        startHibernateAtYard1111();
        runAgvScheduler();
        // Expect to find dispatched jobs to the given AGV pool.
        checkDispatchedJobsListNotEmpty();
        endHibernate();
    }


    /**
     * Set the AGV battery state to RED and also CHARGING flag ON. assert that there are NO dispatched jobs.
     * then  set the battery state to RED and CHARGING flag to OFF. Assert that there are NO dispatched jobs.
     * then set the battery state to YELLOW and CHARGING flag to ON. Assert that there are NO dispatched jobs.
     * then also set the battery state to YELLOW and CHARGING flag TO OFF. Assert that there are dispatched jobs.
     *
     * @throws BizViolation
     */
    public void testAgvBatteryAndChargingState() throws BizViolation {
        // Reset the test data.
        resetTestData();
        // Of the four combinations, only the last one, YELLOW and not charging, is expected to
        // dispatch. Each step updates every carry CHE in the test data, not just the first AGV.
        updateAgvBatteryAndChargingStates(BatteryStateEnum.RED, Boolean.TRUE);

        // Expect to find zero dispatched jobs to the given AGV pool.
        startHibernateAtYard1111();
        runAgvScheduler();
        checkDispatchedJobsListEmpty();
        // Each run ends its session because the next state update opens and ends a session of its
        // own.
        endHibernate();

        updateAgvBatteryAndChargingStates(BatteryStateEnum.RED, Boolean.FALSE);
        // Expect to find zero dispatched jobs to the given AGV pool.
        startHibernateAtYard1111();
        runAgvScheduler();
        checkDispatchedJobsListEmpty();
        endHibernate();

        updateAgvBatteryAndChargingStates(BatteryStateEnum.YELLOW, Boolean.TRUE);
        // Expect to find zero dispatched jobs to the given AGV pool.
        startHibernateAtYard1111();
        runAgvScheduler();
        checkDispatchedJobsListEmpty();
        endHibernate();

        // This is the only combination expected to dispatch, so it shows the same data can be
        // scheduled once the battery is YELLOW and not charging.
        updateAgvBatteryAndChargingStates(BatteryStateEnum.YELLOW, Boolean.FALSE);
        // Expect to find dispatched jobs to the given AGV pool.
        startHibernateAtYard1111();
        runAgvScheduler();
        checkDispatchedJobsListNotEmpty();
        endHibernate();
    }


    /**
     * Exercises the case where the AGV is at the recharging zone and with a YELLOW battery state and the
     * charging flag is OFF. It is expected that the test jobs will not be scheduled.
     *
     * The transfer position is first obstructed by setting its stack status to "         C".
     *
     * @throws BizViolation
     */
    public void testAgvRechargeLocation() throws BizViolation {
        // Reset the test data.
        resetTestData();
        // YELLOW and not charging dispatches when nothing else gets in the way, so an empty result
        // below comes from where the AGV is placed.
        updateAgvBatteryAndChargingStates(BatteryStateEnum.YELLOW, Boolean.FALSE);

        startHibernateAtYard1111();
        // Set the AGV to be in AHT Transfer position.
        DriveTimeTestUtils.placeAgvInPosition(_agvGkey, AGV_LOCATION_TP);

        // Obstruct the AHT Transfer position.
        StackStatusTestUtils.setStackStatus(AGV_LOCATION_TP, "         C");
        // Ending the session here means the placement and obstruction are done before the
        // scheduler runs in a new session.
        endHibernate();

        startHibernateAtYard1111();
        // Expect to find zero dispatched jobs to the given AGV pool.
        runAgvScheduler();
        checkDispatchedJobsListEmpty();
        // Reset the obstruction
        StackStatusTestUtils.setStackStatus(AGV_LOCATION_TP, "          ");
        // The blank value has the same ten-character width as the obstructed one. Clearing it here
        // means the second half tests the recharge group alone.
        endHibernate();

        // This opens and ends its own session, which is why it sits between the two sessions.
        updateAgvBatteryAndChargingStates(BatteryStateEnum.YELLOW, Boolean.FALSE);

        startHibernateAtYard1111();
        // Set the AGV to be in AHT Transfer position.
        DriveTimeTestUtils.placeAgvInPosition(_agvGkey, AGV_LOCATION_TP);

        // Gives every association of the test transfer zone the RECHARGE group name. The session
        // is then ended and reopened so the scheduler runs in a new session.
        setAgvLocationTzaGroupName("RECHARGE");

        endHibernate();
        startHibernateAtYard1111();
        // Expect to find zero dispatched jobs to the given AGV pool.
        runAgvScheduler();
        checkDispatchedJobsListEmpty();
        // Clears the group name again so the transfer zone is not left as a recharge zone for
        // later tests.
        setAgvLocationTzaGroupName(null);


        // reset the AGV position to an invalid location.
        Che agv = (Che) HibernateApi.getInstance().get(Che.class, _agvGkey);
        // With no last known position, the AGV is no longer left at the transfer position for
        // later tests.
        agv.setCheLastKnownLocPos(null);

        endHibernate();
    }

    /**
     * Sets the battery state and charging flag on the carry CHE of every test job. It opens and
     * ends its own session, so call it only while no session is open.
     */
    private void updateAgvBatteryAndChargingStates(@NotNull final BatteryStateEnum inBatteryStateEnum,
                                                   @NotNull final Boolean inIsCharging) {
        startHibernateAtYard1111();

        for (BasicInterBlockJobTestData data : _dataList) {
            Che agv = data.getCarryChe();
            //Set the battery state and charging state.
            agv.setCheEnergyStateEnum(inBatteryStateEnum);
            agv.setCheIsCharging(inIsCharging);

            _hibernateApi.flush();
        }
        endHibernate();
    }

    /**
     * Sets ONLINEREPAIR on the carry CHE of every test job. It opens and ends its own session,
     * like the battery update.
     */
    private void updateAgvCheStatusEnumToOnlineRepair() {
        startHibernateAtYard1111();

        for (BasicInterBlockJobTestData data : _dataList) {
            Che agv = data.getCarryChe();

            //Set the CHE status to online repair.
            agv.setCheStatusEnum(CheStatusEnum.ONLINEREPAIR);

            _hibernateApi.flush();
        }
        endHibernate();
    }

    /**
     * Enable or Disable the recharge zone on recharging zone on the designated test transfer zone.
     *
     * @param inTzaGroupName charging group name to set. May be null to unset.
     */
    private void setAgvLocationTzaGroupName(@Nullable final String inTzaGroupName) {
        // If no bin matches the transfer zone slot string, nothing is changed and the non-empty
        // assertion is skipped.
        AbstractBin bin = ContextHelper.getThreadYard().getYrdBinModel().findDescendantBinFromInternalSlotString(AGV_LOCATION_TZ, null);

        // Find all transfer zone associations.
        if (bin != null) {
            List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(bin.getPrimaryKey());
            // Ensure that the list is not empty.
            assertFalse(tzas.isEmpty());

            for (TransferZoneAssociation tza : tzas) {
                // A null group name clears the value, which is how the recharge zone is switched
                // off again.
                tza.setFieldValue(YardField.TZA_GROUP_NAME, inTzaGroupName);
                _hibernateApi.flush();
            }
        }
    }
    //----------------------------------------------------------------------------------
    //Logger
    //----------------------------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(AgvStateAgvSchedulerValidationSaTestSuite.class);
}
