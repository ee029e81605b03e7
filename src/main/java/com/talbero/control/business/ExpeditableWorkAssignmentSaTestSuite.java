/*
 * Tests whether the control facade reports a vessel-load carry work assignment as expeditable,
 * depending on where the AGV is. setUp installs the load job data and switches yard 1111 to its
 * own model. It records two crane hatch-clerk settings for tearDown to restore, raises several
 * loggers to DEBUG and turns off event distribution, which tearDown turns back on. Each test
 * resets the data, enables the allow-any-AGV setting, dispatches the carry work instruction and
 * brings the AGV to the ASC. It then queries isExpeditableWorkAssignment after its Hibernate
 * session has ended. Every data change runs inside its own startHibernateAtYard1111/endHibernate
 * pair.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.util.ExpediterUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.vessel.VesselConfig;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Test cases for isExpeditableWorkAssignment
 */
public class ExpeditableWorkAssignmentSaTestSuite extends BaseControlTestCase {

    public ExpeditableWorkAssignmentSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        // setTestData asserts that no data is set yet, so this runs at most once per suite
        // instance.
        setTestData(BasicVesselLoadJobTestData.getVesselLoadJobTestData());

        changeModelForYard1111(YARD_MODEL_NAME);

        startHibernateAtYard1111();
        // The original values are read in a short session so tearDown can write them back after
        // the tests have changed them.
        _allowAnyAgvSetting = (Boolean) getSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER);
        _allowSwappingSetting = (Boolean) getSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS);
        endHibernate();

        // DEBUG output from the expediter, control manager, dispatcher and transfer-zone classes
        // shows why an assignment was judged expeditable or not.
        LOGGER.getLogger(ExpediterUtils.class.getName()).setLevel(Level.DEBUG);
        LOGGER.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
        LOGGER.getLogger(ControlUtils.class.getName()).setLevel(Level.DEBUG);
        LOGGER.getLogger(ControlDispatcherPea.class.getName()).setLevel(Level.DEBUG);
        LOGGER.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);

        super.setUp();
        // Event distribution is turned off only after the base setup has finished.
        EventBusTestUtils.setEventDistribution(false);
    }


    @Override
    protected void tearDown() throws Exception {
        // Event distribution is turned back on first, and the saved settings are restored in a
        // separate session before the base teardown runs.
        EventBusTestUtils.setEventDistribution(true);
        startHibernateAtYard1111();
        setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, _allowAnyAgvSetting);
        setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, _allowSwappingSetting);
        endHibernate();
        super.tearDown();
    }

    /**
     * Tests expediting WA of unit to be loaded with AGV not at parallel buffer.
     * @throws BizViolation
     */
    public void testAgvNotAtParallelBuffer() throws BizViolation {
        LOGGER.warn("Testing AGV *not* at parallel buffer.");
        resetTestData();
        // With this setting on in both tests, the two tests differ only in the AGV's job step
        // state.
        setAllowAllAgvsSetting(true);

        startHibernateAtYard1111();
        UserContext userContext = ContextHelper.getThreadUserContext();
        _data.dispatchCarryWi();
        _data.arriveAgvAtAscToLoad(_data.getCarryWaFromWi());
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        endHibernate();

        assert !(userContext == null);
        // The facade is called outside any open session, passing the user context and the message
        // collector obtained inside the session.
        Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc,  _data.getCarryWaGkey());
        LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " expeditable? " + isExpeditable);

        // Boolean.TRUE.equals makes both false and null count as not expeditable.
        assertTrue("WorkAssignment " + _data.getCarryWaGkey() + " is expeditable when it should not be.", !Boolean.TRUE.equals(isExpeditable));
    }

    /**
     * Tests expediting WA of unit to be loaded with AGV at parallel buffer.
     * @throws BizViolation
     */
    public void testAgvAtParallelBuffer() throws BizViolation {
        LOGGER.warn("Testing AGV at parallel buffer.");
        resetTestData();
        setAllowAllAgvsSetting(true);

        startHibernateAtYard1111();
        UserContext userContext = ContextHelper.getThreadUserContext();
        _data.dispatchCarryWi();
        _data.arriveAgvAtAscToLoad(_data.getCarryWaFromWi());
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        endHibernate();

        // This saves the AGV with job step state ATPARALLELBUFFER before the query, which is the
        // only change from the previous test.
        moveAgvToParallelBuffer();

        assert !(userContext == null);
        Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc,  _data.getCarryWaGkey());
        LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " expeditable? " + isExpeditable);

        // The Boolean result is unboxed, so only TRUE passes.
        assertTrue("WorkAssignment " + _data.getCarryWaGkey() + " is not expeditable when it should be.", isExpeditable);
    }

    //Disabled. Under Construction
    public void notestNextUnitUnderway() throws BizViolation {
        LOGGER.warn("Testing expediting unit to be loaded being underway on AGV with another being available in PB and its slot being available for load.");
    }

    // =======================
    // TestData Alterations
    // =======================

    private void setAllowAllAgvsSetting(boolean inEnableFlag) {
        startHibernateAtYard1111();
        // The setting is written and its session ended before the test opens the session that
        // dispatches.
        setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, inEnableFlag);
        endHibernate();
    }

    private void moveAgvToParallelBuffer() {
        startHibernateAtYard1111();
        Che agv = _data.getCarryChe();
        // Setting the job step state directly puts the AGV at the parallel buffer without driving
        // it there.
        agv.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
        _hibernateApi.save(agv);
        endHibernate();
    }

    // =========================
    // TestData Setup and Reset
    // =========================

    public void setTestData(@NotNull BasicVesselLoadJobTestData inData) {
        assertNull(_data);
        _data = inData;
    }

    private void resetTestData() throws BizViolation {
        startHibernateAtYard1111();
        // The data reset is followed by a yard layout that has parallel buffers, so the
        // parallel-buffer state these tests rely on exists in the yard.
        _data.reset();
        ControlTestUtils.layoutYardWithParallelBuffers();
        endHibernate();
    }

    public BasicVesselLoadJobTestData getTestData() {
        return _data;
    }

    final String USER_ID = ArgoTestUtil.getUniqueId("USR",5);
    final String ROLE_ID = ArgoTestUtil.getUniqueId("ROLE",5);

    boolean _allowAnyAgvSetting = false;    // for restoring original setting in tearDown
    /**
     * This holds the original value of the stow-factor unit swapping setting, which tearDown
     * restores.
     */
    boolean _allowSwappingSetting = false;

    private BasicVesselLoadJobTestData _data;

    /**
     * This is the yard model that setUp switches yard 1111 to.
     */
    private static final String YARD_MODEL_NAME             = "EXPWA1";
    private static final Logger LOGGER = LogManager.getLogger(ExpeditableWorkAssignmentSaTestSuite.class);

}
