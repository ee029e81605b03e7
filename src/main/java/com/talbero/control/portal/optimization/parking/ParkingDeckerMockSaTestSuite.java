/*
 * Tests single decisions of ParkingDeckerDataProvider in isolation with EasyMock and PowerMock.
 * PowerMock replaces static helpers of AgvModelHelper and ParkingDeckerUtils, and also static
 * methods of the provider itself. createMockBuilder makes partial provider mocks, so only the
 * methods that are not listed run real code. Each test builds a solve context or mock Che and
 * AbstractBin objects and records expectations. It then switches the mocks to replay, calls one
 * provider method, asserts on the answer and verifies the mocks. Expectations that throw
 * AssertionFailedError turn a call that should not happen into a test failure.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * This file has mock test cases to judge the functional correctness of ParkingDeckerDataProvider API.  
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({AgvModelHelper.class, ParkingDeckerUtils.class, ParkingDeckerDataProvider.class})
@PowerMockIgnore({"javax.management.*", "com.yourkit.*", "org.apache.log4j.*"})
public class ParkingDeckerMockSaTestSuite extends TestCase {
    private static final Logger LOGGER = Logger.getLogger(ParkingDeckerMockSaTestSuite.class);

    @SuppressWarnings("unused")
    public static TestSuite suite() throws Exception {
        // Wraps the class in a PowerMockSuite so that the JUnit 3 runner loads it through
        // PowerMock, which the static mocking of the @PrepareForTest classes needs.
        return new PowerMockSuite(
                "Unit tests for " + ParkingDeckerMockSaTestSuite.class.getSimpleName(),
                new Class[]{ParkingDeckerMockSaTestSuite.class});
    }

    /**
     * Method to test the optional config property in checkCurrentLocation attribute. If the property is set to false,
     * the data provider code will not invoke AgvModelHelper method isItvDrivingStep(.)
     *
     * @throws IOException
     * @throws BizViolation
     */
    public void testShouldIgnoreAgvLocation() throws IOException, BizViolation {
        LOGGER.debug("testShouldIgnoreAgvLocation");
        List<Serializable> tzKeyList = new ArrayList<Serializable>();
        // The solve context gets one transfer-zone key, 0, and 0 as its first constructor
        // argument.
        tzKeyList.add(0);
        IOptionalProperties properties = new BasicOptionalProperties();
        // With checkCurrentLocation false, the provider is expected to answer true without asking
        // AgvModelHelper.
        properties.setOptionalProperty("checkCurrentLocation", false);
        ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(0, tzKeyList, properties);

        PowerMock.mockStatic(AgvModelHelper.class);

        // Any call to isItvDrivingStep throws, so the assertion below can pass only if the
        // provider returns true without calling it.
        EasyMock.expect(AgvModelHelper.isItvDrivingStep((CheJobStepStateEnum) EasyMock.anyObject()))
                .andThrow(new AssertionFailedError("isAgvLocationOk method invoked")).anyTimes();
        PowerMock.replayAll();
        ParkingDeckerDataProvider dp = new ParkingDeckerDataProvider();
        assertTrue("ParkingDeckerDataProvider.shouldIgnoreAgvLocation method returning incorrect value",
                dp.shouldIgnoreAgvLocation(CheJobStepStateEnum.TOROWTOCOLLECTCNTR, solveContext));
        PowerMock.verify();

    }

    /**
     * Method to test the optional config property in checkCurrentLocation attribute. If the property is set to true or
     * not set at all, the data provider code will invoke AgvModelHelper method isItvDrivingStep(.)
     *
     * @throws IOException
     * @throws BizViolation
     */
    public void testShouldIgnoreAgvLocation1() throws IOException, BizViolation {
        LOGGER.debug("testShouldIgnoreAgvLocation1");
        List<Serializable> tzKeyList = new ArrayList<Serializable>();
        tzKeyList.add(0);
        IOptionalProperties properties = new BasicOptionalProperties();
        // No optional property is set, so the provider must take the path that calls
        // isItvDrivingStep.
        ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(0, tzKeyList, properties);
        ParkingDeckerDataProvider dp = new ParkingDeckerDataProvider();
        PowerMock.mockStatic(AgvModelHelper.class);
        // The stub returns true exactly once, and verifyAll fails if the provider calls it zero
        // times or more than once.
        EasyMock.expect(AgvModelHelper.isItvDrivingStep((CheJobStepStateEnum) EasyMock.anyObject())).andReturn(true).once();
        PowerMock.replayAll();
        assertTrue("ParkingDeckerDataProvider.shouldIgnoreAgvLocation method returning incorrect value",
                dp.shouldIgnoreAgvLocation(CheJobStepStateEnum.TOROWTOCOLLECTCNTR, solveContext));
        PowerMock.verifyAll();
    }

    /**
     * Method to test if the removeAgvLocationFromSolutionBinKeys method in the data provider is being invoked when
     * checkCurrentLocation attribute is set false.
     *
     * @throws BizViolation
     */
    public void testIfAgvLocationInvoked() throws BizViolation {
        LOGGER.debug("testIfAgvLocationInvoked");
        List<Serializable> tzKeyList = new ArrayList<Serializable>();
        tzKeyList.add(0);
        IOptionalProperties properties = new BasicOptionalProperties();
        properties.setOptionalProperty("checkCurrentLocation", false);
        ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(0, tzKeyList, properties);
        Che agv = EasyMock.createMock(Che.class);
        EasyMock.expect(agv.getCheShortName()).andReturn("testAgv").anyTimes();
        EasyMock.expect(agv.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.GREEN).anyTimes();
        EasyMock.expect(agv.getCheJobStepStateEnum()).andReturn(null).anyTimes();

        // Only the four listed methods are mocked, so checkPropertiesAndGetCompletionEvent itself
        // runs real code against these stubs.
        ParkingDeckerDataProvider dp = EasyMock.createMockBuilder(ParkingDeckerDataProvider.class).addMockedMethods("removeAgvLocationFromSolutionBinKeys",
                "getCompletionEvent", "isAgvLocationOk", "createAgvWaypoint").createMock();

        // Records a void call: it must happen exactly once, with any list and any bin.
        dp.removeAgvLocationFromSolutionBinKeys((List) EasyMock.anyObject(), (AbstractBin)EasyMock.anyObject());
        EasyMock.expectLastCall().once();
        // The arguments are matched by equality, so the provider must pass this Che, an empty
        // list, nulls and three false flags to match this expectation.
        EasyMock.expect(dp.getCompletionEvent(agv, null, new ArrayList<Serializable>(), null, false, false, false, null)).andReturn(null).once();
        // isAgvLocationOk throws if it is reached, which shows that the false checkCurrentLocation
        // property skips the location check.
        EasyMock.expect(dp.isAgvLocationOk((Che)EasyMock.anyObject(), EasyMock.anyBoolean())).andThrow(new AssertionFailedError("isAgvLocationOk method invoked")).anyTimes();
        EasyMock.expect(dp.createAgvWaypoint((AbstractBin)EasyMock.anyObject(), (Che)EasyMock.anyObject())).andReturn(null).anyTimes();
        AbstractBin abstractBin = EasyMock.createMock(AbstractBin.class);
        EasyMock.expect(abstractBin.getAbnName()).andReturn("testAbnName").anyTimes();
        EasyMock.expect(abstractBin.getPrimaryKey()).andReturn(null).anyTimes();
        // abstractBin is replayed but left out of verify, so its anyTimes stubs may go unused.
        EasyMock.replay(dp, agv, abstractBin);
        dp.checkPropertiesAndGetCompletionEvent(agv, null, new ArrayList<Serializable>(), false, abstractBin, solveContext);
        EasyMock.verify(dp, agv);
    }

    /**
     * Method to test that the TP location of a green AGV at a battery TP dedicated for block recharge
     * is not OK.
     *
     * @throws BizViolation
     */
    public void testAgvTpLocationIsNotOkAtBatteryTp() throws BizViolation {
        LOGGER.debug("testAgvTpLocationIsNotOkAtBatteryTp");
        List<Serializable> tzKeyList = new ArrayList<Serializable>();
        Che agv = EasyMock.createMock(Che.class);
        // A green, idle AGV at a bin whose stubs report block recharge and TP location key 1.
        EasyMock.expect(agv.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.GREEN).anyTimes();
        EasyMock.expect(agv.getCheJobStepStateEnum()).andReturn(CheJobStepStateEnum.IDLE).anyTimes();
        EasyMock.expect(agv.getCheShortName()).andReturn("AGV").anyTimes();
        AbstractBin mockBin = EasyMock.createMock(AbstractBin.class);
        EasyMock.expect(mockBin.getAbnName()).andReturn("BatteryTp").anyTimes();
        ParkingDeckerDataProvider parkingDeckerDataProvider = EasyMock.createMockBuilder(ParkingDeckerDataProvider.class)
                .addMockedMethods("isBlockRecharge", "getTpLocationKey").createMock();

        EasyMock.expect(parkingDeckerDataProvider.isBlockRecharge((AbstractBin) EasyMock.anyObject())).andReturn(true).anyTimes();
        EasyMock.expect(parkingDeckerDataProvider.getTpLocationKey((AbstractBin) EasyMock.anyObject())).andReturn(1L).anyTimes();

        EasyMock.replay(agv, parkingDeckerDataProvider, mockBin);

        // A green AGV at a TP used for block recharge is expected to be rejected.
        assertFalse(parkingDeckerDataProvider.isAgvTpLocationOk(agv, mockBin, false));
        EasyMock.verify(agv, parkingDeckerDataProvider, mockBin);
    }

    @SuppressWarnings("unchecked")
	public void testAgvTpLocationIsOkAtBatteryTpForNonGreenAgv() throws BizViolation {
        LOGGER.debug("testAgvTpLocationIsOkAtBatteryTpForNonGreenAgv");
        List<Serializable> tzKeyList = new ArrayList<Serializable>();
        Che agv = EasyMock.createMock(Che.class);
        // Same setup as the previous test but with a yellow AGV, and the bin now also reports
        // primary key 1.
        EasyMock.expect(agv.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.YELLOW).anyTimes();
        EasyMock.expect(agv.getCheJobStepStateEnum()).andReturn(CheJobStepStateEnum.IDLE).anyTimes();
        EasyMock.expect(agv.getCheShortName()).andReturn("AGV").anyTimes();
        AbstractBin mockBin = EasyMock.createMock(AbstractBin.class);
        EasyMock.expect(mockBin.getAbnName()).andReturn("BatteryTp").anyTimes();
        EasyMock.expect(mockBin.getPrimaryKey()).andReturn(1L).anyTimes();
        ParkingDeckerDataProvider parkingDeckerDataProvider = EasyMock.createMockBuilder(ParkingDeckerDataProvider.class)
                .addMockedMethods("isBlockRecharge", "getTpLocationKey").createMock();
        // Mocks only getAvailableStackRecordInTz among the provider's static methods, so its other
        // statics keep their real code.
        PowerMock.mockStaticPartial(ParkingDeckerDataProvider.class, "getAvailableStackRecordInTz");
        Method[] getTzDataMethod = new Method[1];
        try {
            // getTzData is looked up by reflection so that only this static method of
            // ParkingDeckerUtils is mocked; if the lookup throws, the error is only logged and
            // that class keeps its real code.
            getTzDataMethod[0] = ParkingDeckerUtils.class.getMethod("getTzData", Serializable.class, List.class);
            PowerMock.mockStatic(ParkingDeckerUtils.class, getTzDataMethod);
            Map tzData = new HashMap<String, Object>();
            tzData.put(1L, EasyMock.anyObject());
            EasyMock.expect(ParkingDeckerUtils.getTzData(1L, (List) EasyMock.anyObject())).andReturn(tzData).anyTimes();
        } catch (Exception inException) {
            LOGGER.error(inException.getMessage());
        }
        // The mocked stack-record lookup returns an empty map for any arguments.
        Map<String, Object> result = new HashMap<String, Object>();
        EasyMock.expect(ParkingDeckerDataProvider.getAvailableStackRecordInTz((Map<String, Object>) EasyMock.anyObject(),
                (Che) EasyMock.anyObject(), (Serializable) EasyMock.anyObject(), EasyMock.anyBoolean(),
                EasyMock.anyBoolean(), EasyMock.anyBoolean())).andReturn(result).anyTimes();

        EasyMock.expect(parkingDeckerDataProvider.isBlockRecharge((AbstractBin) EasyMock.anyObject())).andReturn(true).anyTimes();
        EasyMock.expect(parkingDeckerDataProvider.getTpLocationKey((AbstractBin) EasyMock.anyObject())).andReturn(1L).anyTimes();

        EasyMock.replay(agv, parkingDeckerDataProvider, mockBin);
        // The static mocks need PowerMock.replay in addition to EasyMock.replay of the instance
        // mocks, or they would still be in record state during the call.
        PowerMock.replay(ParkingDeckerUtils.class, ParkingDeckerDataProvider.class);

        // A non-green AGV at the same block-recharge TP is expected to be accepted.
        assertTrue(parkingDeckerDataProvider.isAgvTpLocationOk(agv, mockBin, false));
        EasyMock.verify(agv, parkingDeckerDataProvider, mockBin);
    }
}
