/*
 * Helpers for drive-time tests that work against the thread's yard context. They create a
 * reposition work assignment for a CHE, place an AGV at a yard position, pick sections of the
 * parallel buffers block, and build a parking-decker test configuration provider around a default
 * provider loaded from a Groovy script. JUnit assertions fail the test when a lookup returns null.
 * A BizViolation from dispatch or from position creation is logged and not rethrown, so the test
 * carries on.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.control.portal.parking.IParkingDeckerConfigurationProvider;
import com.talbero.control.portal.parking.ParkingDeckerTestConfigurationProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.List;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Static utility methods for drive time tests.
 */
public class DriveTimeTestUtils {

    public static void createRepositionWa(@NotNull Serializable inCheGkey, @NotNull String inDestinationStr) {
        // The destination string is resolved in the thread yard, with an empty string as the third
        // argument.
        LocPosition locDestination = LocPosition.createLocPosition(ContextHelper.getThreadYard(), inDestinationStr, "");
        Assert.assertNotNull(locDestination);
        try {
            // The dispatcher pre-dispatches a REPOSITION driving move for the CHE, stamped with
            // the current time, and a null result fails the test.
            WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchDrivingMove(
                    new CheDriveAssignment(locDestination, DriveInstructionTypeEnum.REPOSITION), inCheGkey, ArgoUtils.timeNow());
            Assert.assertNotNull(wa);

        } catch (BizViolation bv) {
            // When dispatch throws, the assertion on the assignment is skipped and the caller gets
            // no signal beyond this log entry.
            LOGGER.error(bv.getMessage(),bv);
        }
    }


    @NotNull
    public static YardSection getFirstParallelBufferBin() {
        List parallelBuffers = getParallelBufferBlockSections();
        // The assertion catches a null first element but not an empty list, which makes get(0)
        // throw IndexOutOfBoundsException first.
        YardSection pb1Bin = (YardSection) parallelBuffers.get(0);
        Assert.assertNotNull(pb1Bin);
        return pb1Bin;
    }

    @NotNull
    public static YardSection getParallelBufferBinBySectionIndex(int sectionIndex) {
        List parallelBuffers = getParallelBufferBlockSections();
        // sectionIndex is 1-based, so index 1 reads element 0. An index of 0, or one above the
        // list size, throws IndexOutOfBoundsException.
        YardSection pbBin = (YardSection) parallelBuffers.get(sectionIndex - 1);
        Assert.assertNotNull(pbBin);
        return pbBin;
    }

    public static void placeAgvInPosition(@NotNull Serializable inAgvGkey, @NotNull String inPosStr) {
        // The CHE is loaded by primary key in the current Hibernate session, so a session must
        // already be open.
        Che agv = (Che) HibernateApi.getInstance().get(Che.class, inAgvGkey);
        placeAgvInPosition(agv, inPosStr);
    }

    public static void placeAgvInPosition(@NotNull Che inAgv, @NotNull String inPosStr) {

            try {
                // The position is built with a 20-foot basic length and the flag set to true. Only
                // the AGV's last known position field is changed, and no save call is made here.
                LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                        inPosStr, "", EquipBasicLengthEnum.BASIC20, true);
                Assert.assertNotNull(yardPosition);
                inAgv.setCheLastKnownLocPos(yardPosition);
            } catch (BizViolation bv) {
                LOGGER.warn("could not create yard position " + inPosStr, bv);
            }
    }

    private static YardBinModel getYardBinModel() {
        // This uses the thread's default yard, while the other helpers use
        // ContextHelper.getThreadYard().
        Yard yard = ContextHelper.getThreadDefaultYard();
        Assert.assertNotNull(yard);
        YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
        Assert.assertNotNull(yardBinModel);
        return yardBinModel;
    }

    @NotNull
    private static List<YardSection> getParallelBufferBlockSections() {
        StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
        Assert.assertNotNull(parallelBuffersBlock);
        // The block is found from the yard's bin model, and its sections are then looked up by the
        // block's primary key. The raw list is returned as List<YardSection> without a check.
        List parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey((Serializable) parallelBuffersBlock.getPrimaryKey());
        Assert.assertNotNull(parallelBuffers);
        return parallelBuffers;
    }

    public static ParkingDeckerTestConfigurationProvider getParkingDeckerTestConfigurationProvider() {
        // Each call builds a new provider and reloads the Groovy default.
        return new ParkingDeckerTestConfigurationProvider(getDefaultParkingDeckerConfigProvider());
    }

    private static IParkingDeckerConfigurationProvider getDefaultParkingDeckerConfigProvider() {
        try {
            // Any exception while loading the script is logged with its path and rethrown as the
            // BizFailure built by BizFailure.wrap.
            return (IParkingDeckerConfigurationProvider) ArgoTestUtil.createGroovyClassInstance(PARKING_DECKER_CONFIG_PROVIDER_PATH);

        } catch (Exception e) {
            LOGGER.error("failed to load " + PARKING_DECKER_CONFIG_PROVIDER_PATH, e);
            throw BizFailure.wrap(e);
        }
    }

    private static final String PARKING_DECKER_CONFIG_PROVIDER_PATH = "extension/system/parking/ParkingDeckerConfigurationProvider.groovy";

    private static final Logger LOGGER = Logger.getLogger(DriveTimeTestUtils.class);

}
