/*
 * Builds berth and bollard layouts in the yard model for yard 1111 and prints them for inspection.
 * Two tests run a layout creator in one Hibernate session and then read every bollard back in a
 * second session. Each bollard's one-dimensional quay offset is computed, the list is sorted by
 * that offset, and each entry is logged with the gap to the one before it. A third test berths a
 * vessel visit between two bollards and adds a work queue, then logs the quay offset the control
 * manager resolves for that queue and the bollard closest to it. Apart from the non-null checks,
 * results are only logged.
 */
package com.talbero.control.data.vessel;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.YardBinModel;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Class to support interactive verification of berth and bollard layout data, run on yard 1111.
 */
@SuppressWarnings("JavaDoc")
public class VesselDataLayoutFor3CTests extends BaseControlTestCase {

    public VesselDataLayoutFor3CTests(@NotNull String inS) {
        super(inS);
    }

    /**
     * The creating session is ended before the read-back, because getBollardsAndOffsets opens its
     * own session at yard 1111.
     */
    public void testRwgData() throws BizViolation {
        startHibernateAtYard1111();
        CODE_TIMER.report("creating the 3C berths and bollards");
        VesselDataLayoutFor3C.create3cBerthsWithBollards();
        endHibernate();
        assertBollardsAndOffsets(getBollardsAndOffsets());
    }

    /**
     * Same flow as testRwgData, but with the APMT layout creator.
     */
    public void testApmtDataForArgo65301() throws BizViolation {
        startHibernateAtYard1111();
        CODE_TIMER.report("creating the APMT berths and bollards for ARGO-65301");
        VesselDataLayoutForApmtMvII.createBerthsWithBollards();
        endHibernate();
        assertBollardsAndOffsets(getBollardsAndOffsets());
    }

    /**
     * Chain of setup: a QC machine, a purged and recreated unit in the yard, a vessel visit set as
     * the unit's outbound carrier, a berthing between bollards BM017 and BM038 on berth DS2, and a
     * work queue for the QC. The queue's resolved berth offset and nearest bollard are then
     * logged.
     */
    public void testTwo() throws BizViolation {
        startHibernateAtYard1111();
        String qcCheName = "QC101";
        String unitId = "TEST000001";
        Che qcChe = ControlTestUtils.initQcChe(qcCheName, qcCheName + 'T');
        ControlTestUtils.purgeUnit(unitId);
        String cvId = "CVID";
        ControlTestUtils.purgeCarrierVisit(cvId);
        String origin = "010281";
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(unitId, "2200", origin);
        UnitFacilityVisit ufv = uyv.getUyvUfv();
        Facility threadFacility = ContextHelper.getThreadFacility();
        assertNotNull(threadFacility);
        String lineOpId = "POPEYE";
        CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(cvId, lineOpId, threadFacility);
        ufv.updateObCv(vesselVisit);
        // The visit is moved to ARRIVED only from CREATED or INBOUND; a visit already in any later
        // phase is left as it is.
        if (vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED || vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND) {
            vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
        }
        Yard yard = ContextHelper.getThreadYard();
        assertNotNull(yard);
        YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
        assertNotNull(yardBinModel);

        String berthName = "DS2";
        Berth berth = Berth.findBerthFromModelAndCode(yardBinModel, berthName);
        assertNotNull(berth);
        String aftBollardName = "BM017";
        BerthMarker aftBollard = BerthMarker.findBollardInYardModelFromName(yardBinModel, aftBollardName);
        assertNotNull(aftBollard);
        String foreBollardName = "BM038";
        BerthMarker foreBollard = BerthMarker.findBollardInYardModelFromName(yardBinModel, foreBollardName);
        assertNotNull(foreBollard);
        double aftBollardQuayOffsetCm = ControlTestUtils.getBollardOffset(yardBinModel, aftBollard);
        double foreBollardQuayOffsetCm = ControlTestUtils.getBollardOffset(yardBinModel, foreBollard);
        // The berth offset is the midpoint of the two bollards, so an aft bollard at 10000 cm and
        // a fore bollard at 40000 cm give 25000 cm.
        double berthQuayOffsetCm = ((aftBollardQuayOffsetCm) + (foreBollardQuayOffsetCm)) / 2.0d;
        long vesselLengthCm = 34900L;
        // 8725 cm is one quarter of the 34900 cm vessel length.
        double wqVesselOffsetCm = 8725.0d;
        // The long casts truncate the fractional centimetres, for display only.
        LogUtils.forceLogAtInfo(LOGGER, String.format("aft(%s) fore(%s) berth(%s) wqVesselLcg(%s)", (long) aftBollardQuayOffsetCm, (long) foreBollardQuayOffsetCm, (long) (berthQuayOffsetCm), (long) wqVesselOffsetCm));
        VesselVisitDetails vesselVisitDetails = ControlTestUtils.resolveVesselVisitDetailsAsDeepseaOfLength(vesselVisit, vesselLengthCm);
        // The berth offset is truncated to whole centimetres when it is passed to the berthing.
        VesselVisitBerthing vesselVisitBerthing = ControlTestUtils.createVesselVisitBerthingOnQuay(vesselVisitDetails, berth, (long) berthQuayOffsetCm, berth.getAbnName(), foreBollard, aftBollard);
        assertNotNull(vesselVisitBerthing);
        LogUtils.forceLogAtInfo(LOGGER, String.format("created vvb(%s)", vesselVisitBerthing));
        LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, origin, DoorDirectionEnum.AFT.getKey());
        WorkQueue wq = ControlTestUtils.createWorkQueueForVesselVisit(vesselVisit, vesselPosition, qcChe.getChePointOfWork(), false, (long) wqVesselOffsetCm, false);
        LogUtils.forceLogAtInfo(LOGGER, String.format("created wq(%s)", wq));

        // This offset is the input to the closest-bollard lookup below.
        long wqBayBerthLocCm = getControlManager().findWQBayBerthLocationCm(wq);
        LogUtils.forceLogAtInfo(LOGGER, String.format("bay berth quay offset for WQ(%s) is(%s)", wq, wqBayBerthLocCm));

        BerthMarker closestBollard = BerthMarker.findClosestBollard(wqBayBerthLocCm, wq.getWqYard());
        LogUtils.forceLogAtInfo(LOGGER, String.format("closest bollard to quay offset(%s) is(%s)", wqBayBerthLocCm, closestBollard.getBhmName()));
        endHibernate();
    }

    @Override
    protected void setUp() throws Exception {
        // Log levels are set before super.setUp so that the base setup already logs at these
        // levels.
        LOGGER.setLevel(Level.INFO);
        Logger.getLogger(BerthMarker.class).setLevel(Level.DEBUG);
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
        CODE_TIMER.report(String.format("setUp(%s) started", getName()));
        super.setUp();
        CODE_TIMER.report(String.format("setUp(%s) base complete", getName()));
        // The yard model is switched only after the base setup has completed.
        changeModelForYard1111(YARD_MODEL_CODE);
        CODE_TIMER.report(String.format("setUp(%s) complete", getName()));
    }

    @Override
    protected void tearDown() throws Exception {
        CODE_TIMER.report(String.format("tearDown(%s) started", getName()));
        super.tearDown();
        CODE_TIMER.report(String.format("tearDown(%s) complete", getName()));
    }

    /**
     * Logs each entry with its index and its gap from the previous offset; nothing is asserted.
     * The first gap is measured from 0, so it equals the first offset. For example, offsets 500
     * and 1700 log gaps of 500 and 1200. An empty array logs nothing.
     */
    private static void assertBollardsAndOffsets(@NotNull IBollardInfo[] inBollardNamesAndOffsets) {
        int i = 0;
        double o0 = 0.0d;
        for (IBollardInfo bollardNameAndOffset : inBollardNamesAndOffsets) {
            double o1 = bollardNameAndOffset.getOffset();
            double d = o1 - o0;
            LogUtils.forceLogAtInfo(LOGGER, String.format("%d.) %.0f %s", i, (d), bollardNameAndOffset));
            o0 = o1;
            ++i;
        }
    }

    @NotNull
    private IBollardInfo[] getBollardsAndOffsets() {
        startHibernateAtYard1111();
        CODE_TIMER.report("calculating the 1d positions of the bollards");
        Yard yard = ContextHelper.getThreadYard();
        assertNotNull(yard);
        YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
        @SuppressWarnings("unchecked")
        Iterable<BerthMarker> bollardList = BerthMarker.findAllBollardsInYardModel(yardBinModel.getAbnGkey());
        List<IBollardInfo> bollardNamesAndOffsets = new ArrayList<IBollardInfo>(64);
        for (BerthMarker bollard : bollardList) {
            // These are captured as finals so the anonymous IBollardInfo keeps the name and offset
            // after the loop moves on.
            final String bollardName = bollard.getBhmName();
            final double bollardOffset = ControlTestUtils.getBollardOffset(yardBinModel, bollard);
            IBollardInfo bollardNameAndOffset = new IBollardInfo() {
                @Override
                public double getOffset() {
                    return bollardOffset;
                }

                @Override
                public String toString() {
                    // The coordinate is read from the BerthMarker each time toString is called,
                    // not when the entry is built.
                    Coordinate coordinate = bollard.getBhmLocation().getCoordinate();
                    return String.format("%s@%.0f[%.0f,%.0f]", bollardName, bollardOffset, coordinate.x, coordinate.y);
                }
            };
            bollardNamesAndOffsets.add(bollardNameAndOffset);
        }
        endHibernate();
        // order the bollards by their 1d quay offset
        Collections.sort(bollardNamesAndOffsets, new Comparator<IBollardInfo>() {
            @SuppressWarnings("FloatingPointEquality")
            @Override
            public int compare(@NotNull IBollardInfo inO1, @NotNull IBollardInfo inO2) {
                // Double.compare sorts NaN after every number and -0.0 before 0.0.
                // Collections.sort is stable, so bollards with equal offsets keep their query
                // order.
                return Double.compare(inO1.getOffset(), inO2.getOffset());
            }
        });
        return bollardNamesAndOffsets.toArray(new IBollardInfo[bollardNamesAndOffsets.size()]);
    }

    /**
     * Holds one bollard's offset for sorting and gap printing. The anonymous implementations also
     * override toString as name@offset[x,y].
     */
    private interface IBollardInfo {
        double getOffset();
    }

    /**
     * This model code is applied to yard 1111 in setUp before every test.
     */
    private static final String YARD_MODEL_CODE = "21798";
    private static final Logger LOGGER = Logger.getLogger(VesselDataLayoutFor3CTests.class);
    /**
     * This timer is shared by all tests and reports through LOGGER, which setUp sets to INFO.
     */
    private static final CodeTimer CODE_TIMER = new CodeTimer(LOGGER);
}
