/*
 * Exercises the parameter caching and the component list of the RTG sequencer config provider
 * inside test sessions. Each parameter test changes the parameter between two calls on the same
 * provider instance and expects the second call to return the value cached by the first.
 */
package com.talbero.control.portal.optimization.rtg.config;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.reader.IRtgDataProviderComponent;
import com.talbero.control.business.rtg.reader.RtgPositionOnRoadTruckComponent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

public class BaseRtgSequencerConfigProviderSaTestSuite extends BaseN4Test {
    @Test
    public void testLadenGantryAllowed() {
        IRtgSequencerConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
        session().openAndRun(() -> {
            ArgoTestUtil.setPTTDTREcParameter("0");
            assert testConfigProvider.isLadenGantryAllowed();

            // Still expects true, because the first call cached the parameter and setting it to 1
            // afterwards has no effect on this instance.
            ArgoTestUtil.setPTTDTREcParameter("1");
            assert testConfigProvider.isLadenGantryAllowed();
        });
    }

    @Test
    public void testLadenGantryNotAllowed() {
        IRtgSequencerConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
        session().openAndRun(() -> {
            // Expects a value of 1 to make the parameter read as true, which isLadenGantryAllowed
            // inverts to false.
            ArgoTestUtil.setPTTDTREcParameter("1");
            Assert.assertFalse(testConfigProvider.isLadenGantryAllowed());

            ArgoTestUtil.setPTTDTREcParameter("0");
            Assert.assertFalse(testConfigProvider.isLadenGantryAllowed());
        });
    }

    @Test
    public void testGetAscdrtParameter() {
        IRtgSequencerConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
        session().openAndRun(() -> {
            ArgoTestUtil.setASCDRTEcParameter("5");
            Assert.assertEquals(5L, testConfigProvider.getAscdrtParameter());

            // Still expects 5, because the value read before the change is kept.
            ArgoTestUtil.setASCDRTEcParameter("0");
            Assert.assertEquals(5L, testConfigProvider.getAscdrtParameter());
        });
    }

    @Test
    public void testComponentIsNotPresent() {
        boolean isPresent = false;
        // Uses the single-WI test configuration and checks that its component list leaves out the
        // road truck positioning component, which the base list includes.
        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
        List<IRtgDataProviderComponent> components = configProvider.
                getDataProviderComponents().
                stream().
                filter(c -> c instanceof RtgPositionOnRoadTruckComponent).
                collect(Collectors.toList());
        Assert.assertTrue(components.isEmpty());
    }
}
