package com.talbero.rail.business.entity;

import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.test.TestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's base of full-rail tests: only what this module's tests call. Making train visits and
 * units and loading units onto trains need the host platform, so outside it those helpers fail.
 */
public abstract class BaseFullRailTestCase extends BaseArgoTestCase {

    /** The id of the test railroad. */
    protected static final String TEST_RAILROAD_ID = "TESTRR";

    /** Creates an unnamed test case. */
    protected BaseFullRailTestCase() {
        super();
    }

    /** Creates the named test case. */
    protected BaseFullRailTestCase(final String inName) {
        super(inName);
    }

    /** @return the test railroad, made when there is none */
    @NotNull
    protected Railroad getTestRailRoad() {
        return Railroad.findOrCreateRailroad(TEST_RAILROAD_ID, TEST_RAILROAD_ID);
    }

    /** Fails unless the response holds no error. */
    protected static void assertTrueResponseSuccess(@Nullable final BizResponse inResponse) {
        assertNotNull("no response", inResponse);
        TestUtils.assertTrueResponseSuccess(inResponse.getMessageCollector());
    }

    /** @return the key of the visit of the railcar with the given key added to the train visit with the given key */
    @NotNull
    protected Long addRailcarToTv(@NotNull final Long inTvGkey, @NotNull final Long inRailcarGkey) {
        TrainVisitDetails trainVisit = TrainVisitDetails.hydrate(inTvGkey);
        Railcar railcar = Railcar.hydrate(inRailcarGkey);
        assertNotNull("no train visit " + inTvGkey, trainVisit);
        assertNotNull("no railcar " + inRailcarGkey, railcar);
        long sequence = RailcarVisit.findRailcarsOnTrain(trainVisit).size() + 1L;
        RailcarVisit visit = TrainDirectionEnum.INBOUND.equals(trainVisit.getRvdtlsdDirection())
                             ? trainVisit.assignInboundRailcar(railcar, null, sequence)
                             : trainVisit.assignOutboundRailcar(railcar, null, sequence);
        return visit.getRcarvGkey();
    }

    /** Moves the carrier visit of the train visit with the given key to the phase. */
    protected void transitionTVPhase(@NotNull final Long inTvGkey, @NotNull final CarrierVisitPhaseEnum inPhase) {
        TrainVisitDetails trainVisit = TrainVisitDetails.hydrate(inTvGkey);
        assertNotNull("no train visit " + inTvGkey, trainVisit);
        assertNotNull("train visit " + inTvGkey + " has no carrier visit", trainVisit.getCvdCv());
        trainVisit.getCvdCv().setCvVisitPhase(inPhase);
    }

    /** Deletes the stored visits of the railcar with the given id. */
    protected void purgeRailcarVisits(@NotNull final String inRailcarId) {
        for (RailcarVisit visit : RailcarVisit.findAllRailcarVisits()) {
            if (visit.getRcarvRailcar() != null && inRailcarId.equals(visit.getRcarvRailcar().getRcarId())) {
                HibernateApi.getInstance().delete(visit);
            }
        }
    }

    /** Deletes the stored railcar with the given id and its platforms. */
    protected void purgeRailcar(@NotNull final String inRailcarId) {
        Railcar railcar = Railcar.findRailcar(inRailcarId);
        if (railcar != null) {
            for (RailcarPlatform platform : RailcarPlatform.findPlatformsForRailcar(railcar.getRcarGkey())) {
                HibernateApi.getInstance().delete(platform);
            }
            HibernateApi.getInstance().delete(railcar);
        }
    }

    /** Deletes the stored train visit details whose carrier visit has the given id. */
    protected void purgeTrainVisit(@NotNull final String inTrainVisitId) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(
                com.talbero.framework.portal.QueryUtils.createDomainQuery("TrainVisitDetails"))) {
            TrainVisitDetails trainVisit = (TrainVisitDetails) found;
            if (trainVisit.getCvdCv() != null && inTrainVisitId.equals(trainVisit.getCvdCv().getCvId())) {
                HibernateApi.getInstance().delete(trainVisit);
            }
        }
    }

    /** Makes an outbound train visit with the given id. @return the key of its details */
    @NotNull
    protected Long createOutboundTrainVisit(@NotNull final String inTrainVisitId) {
        throw new UnsupportedOperationException("creating train visit " + inTrainVisitId + " needs the host platform");
    }

    /** Makes a unit of the given equipment in the yard. @return its facility visit */
    @NotNull
    protected UnitFacilityVisit createYardUnit(@NotNull final String inEqId, @NotNull final String inEqTypeId, @Nullable final EquipBasicLengthEnum inLength,
                                               final boolean inIsEmpty) throws BizViolation {
        throw new UnsupportedOperationException("creating unit " + inEqId + " needs the host platform");
    }

    /** Deletes the units of the equipment with the given id. */
    protected void purgeUnitsByEqId(@NotNull final String inEqId) {
        throw new UnsupportedOperationException("purging the units of " + inEqId + " needs the host platform");
    }

    /** Loads the unit onto the railcar of the train visit at the slot. @return the response */
    @NotNull
    protected BizResponse loadUnitToTrainVisit(@NotNull final Long inTvGkey, @NotNull final String inUnitId, @NotNull final String inRailcarId,
                                               @NotNull final String inSlot) {
        throw new UnsupportedOperationException("loading unit " + inUnitId + " onto a train needs the host platform");
    }
}
