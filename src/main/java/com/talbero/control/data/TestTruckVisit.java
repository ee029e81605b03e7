/*
 * Holds the data for one test truck visit: truck license, chassis id and lengths, and an ordered
 * list of TestTruckTransaction entries that each point back to this visit. createTruckVisit
 * persists a TruckVisitDetails and keeps its gkey, which getTv later uses to reload it.
 * Transactions are walked one exchange area at a time. setNextExchangeArea groups consecutive
 * transactions by area and places a cursor before the next group.
 * getNextTransactionDataForExchangeArea then moves that cursor through the group, and
 * getCurrentExchangeAreaLane and arriveTruckAtTp read the current group. stageDone and
 * arriveTruckAtTp fill XML gate message templates and send them through a generic web service
 * call.
 */
package com.talbero.control.data;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ArgoControlTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.road.RoadField;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.model.ChassisProfile;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Data to drive truck visit testing.
 */
public class TestTruckVisit {

    /**
     * Only stores the arguments. A null TEU value counts as zero in getChassisTotalLengthTeu and
     * is passed unchanged to ChassisProfile.findOrCreate in createTruckVisit.
     */
    public TestTruckVisit(@NotNull String inTruckLicenseNbr,
                          @NotNull String inChassisId,
                          @Nullable Integer inChassis1Teu,
                          @Nullable Integer inChassis2Teu,
                          @Nullable String inDeliveryEcsReference,
                          @Nullable String inManualWorkQueueId) {
        _licenseNbr = inTruckLicenseNbr;
        _chassisId = inChassisId;
        _chassis1Teu = inChassis1Teu;
        _chassis2Teu = inChassis2Teu;
        _deliveryEcsReference = inDeliveryEcsReference;
        _manualWorkQueueId = inManualWorkQueueId;
    }

    @Override
    public String toString() {
        // The current area comes from the first transaction of the current group, found through
        // the index stored in _exchAreaList; -1 means no walk is in progress.
        String exchArea = _currentExchAreaIndex < 0
                          ? "<not set>"
                          : _tranDataList.get(_exchAreaList.get(_currentExchAreaIndex))._exchangeAreaId;
        String tranData = _currentTranIndex < 0 ? "<not set>" : _tranDataList.get(_currentTranIndex).toString();
        return String.format("TvData: licenseNbr=%s, tvGkey=%s, currentExchArea=%s, currentTran=%s",
                             _licenseNbr,
                             _tvGkey,
                             exchArea,
                             tranData);
    }

    /**
     * Links the transaction to this visit and gives it a 1-based sequence number equal to the list
     * size after adding, so the third transaction added gets 3.
     */
    public void addTranData(@NotNull TestTruckTransaction inTranData) {
        inTranData.setTvData(this);

        _tranDataList.add(inTranData);
        inTranData.setSeqNo(_tranDataList.size());
        _cheNameSet.add(inTranData.getCheName());
    }

    /**
     * Returns the live list, so changes made through it shift the indices used by the
     * exchange-area walk.
     */
    public List<TestTruckTransaction> getTranDataList() {
        return _tranDataList;
    }

    /**
     * Builds a new set on each call from the transactions that have a CHE name; transactions with
     * a null name are skipped, and duplicates collapse by Che equality.
     */
    @NotNull
    public Set<Che> getCheSet() {
        Set<Che> ches = new HashSet<Che>();
        for (TestTruckTransaction tranData : getTranDataList()) {
            if (tranData.getCheName() != null) {
                ches.add(tranData.getChe());
            }
        }
        return ches;
    }

    /**
     * The index is 0-based while sequence numbers are 1-based, so index 0 returns sequence number
     * 1. The assertion checks only the upper bound and runs only when Java assertions are enabled.
     */
    public TestTruckTransaction getTranData(int inDex) {
        assert inDex < _tranDataList.size() : "Requesting unknown TruckTransactionTranData (not added to the list)";
        return _tranDataList.get(inDex);
    }

    /**
     * Returns the first transaction, in insertion order, at the given position on the truck that
     * is a through move or matches the direction (receival when inReceival is true, delivery
     * otherwise); returns null when none matches.
     */
    @Nullable
    public TestTruckTransaction findTranDataByPot(int inPot, boolean inReceival) {
        for (TestTruckTransaction data : _tranDataList) {
            if (data.getPositionOnTruck() == inPot) {
                if (data.isThrough() ||
                    (inReceival && data.isReceival()) ||
                    (!inReceival && data.isDelivery())) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Clears both flags on every transaction so that the next step starts with nothing marked as
     * needing or having validation.
     */
    public void resetTranDataValidation() {
        for (TestTruckTransaction data : _tranDataList) {
            data.setNeedsValidation(false);
            data.setValidated(false);
        }
    }

    /**
     * Fails the JUnit test at the first transaction whose isValidatedWhenNeeded is false.
     */
    public void assertAllTranDataValidated() {
        // Verify all the tran data were validated.
        for (TestTruckTransaction data : _tranDataList) {
            Assert.assertTrue(data + " not validated ", data.isValidatedWhenNeeded());
        }
    }

    /**
     * On the first call, records the start index of each group of consecutive transactions that
     * share an area id. Null ids are skipped and do not end a group. Areas [A, A, null, B, A] give
     * starts [0, 3, 4], and [A, null, A] gives only [0].
     */
    public void setNextExchangeArea() {
        if (_exchAreaList == null) {
            // Initialize the list of exchange areas and current index.
            _exchAreaList = new ArrayList<Integer>();
            _currentExchAreaIndex = -1;
            String lastExchArea = null;
            for (int i = 0; i < _tranDataList.size(); i++) {
                TestTruckTransaction tran = _tranDataList.get(i);
                if (tran.getExchangeAreaId()!=null) {
                    if (lastExchArea == null || !lastExchArea.equals(tran.getExchangeAreaId())) {
                        lastExchArea = tran.getExchangeAreaId();
                        _exchAreaList.add(i);
                    }
                }
            }
        }

        // On the first call this moves from -1 to 0, which selects the first group.
        _currentExchAreaIndex++;

        if (_currentExchAreaIndex < _exchAreaList.size()) {
            // Set the tran data transaction to the transaction just before it reaches a new exchange area.
            _currentTranIndex = _exchAreaList.get(_currentExchAreaIndex) - 1;
        } else {
            // done. Reset indices.
            _exchAreaList = null;
            _currentExchAreaIndex = -1;
        }
    }

    /**
     * Returns {area id, lane id} taken from the first transaction of the current group, or null
     * when no group is selected.
     */
    public String[] getCurrentExchangeAreaLane() {
        if (_currentExchAreaIndex >= 0) {
            TestTruckTransaction tran = _tranDataList.get(_exchAreaList.get(_currentExchAreaIndex));
            return new String[]{tran.getExchangeAreaId(), tran.getExchangeLaneId()};
        }
        return null;
    }

    /**
     * The current group ends at the start of the next group, or at the end of the list for the
     * last group. With starts [0, 3] and group 0 selected, successive calls return indexes 0, 1
     * and 2, and the call that reaches 3 returns null. Transactions with a null area id inside
     * that range are returned too.
     */
    public TestTruckTransaction getNextTransactionDataForExchangeArea() {

        if (_currentExchAreaIndex < 0) {
            // Uninitialized
            return null;
        }

        int nextExchTranIndex = _currentExchAreaIndex + 1 < _exchAreaList.size()
                                ? _exchAreaList.get(_currentExchAreaIndex + 1)
                                : _tranDataList.size();
        _currentTranIndex++;
        if (_currentTranIndex == nextExchTranIndex) {
            // no more tran data for the current exchange area is available
            return null;
        }
        return _tranDataList.get(_currentTranIndex);
    }

    /**
     * Returns TRUE if any container or chassis handled by the truck visit requires automated handling.
     */
    public boolean needsAutomatedHandling() {
        // Stops at the first automated transaction; an empty list gives false.
        for (TestTruckTransaction tran : _tranDataList) {
            if (tran.isExchangeAutomated()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Creates the visit at gate "TEST_GATE" with next stage "ingate" and the license as truck id,
     * then stores its gkey for getTv. Any exception during creation ends the test through
     * Assert.fail instead of propagating. The chassis profile is then found or created from the
     * chassis id and the two TEU values.
     */
    public TruckVisitDetails createTruckVisit() throws BizViolation {
        TruckVisitDetails tvdtls = null;
        try {
            FieldChanges fcs = new FieldChanges();
            fcs.setFieldChange(RoadField.GATE_ID, "TEST_GATE");
            fcs.setFieldChange(RoadField.TVDTLS_NEXT_STAGE_ID, "ingate");
            fcs.setFieldChange(RoadField.TVDTLS_TRUCK_ID, _licenseNbr);
            tvdtls = RoadTestUtils.createTruckVisit(_licenseNbr, null, fcs);
            Assert.assertNotNull(tvdtls);
            _tvGkey = tvdtls.getCvdGkey();

        } catch (Exception inEx) {
            Assert.fail("Error Creating Truck Visit [" + inEx.toString() + " ]");
        }
        ChassisProfile chassisProfile = ChassisProfile.findOrCreate(_chassisId, _chassis1Teu, _chassis2Teu, null, null, null);
        Assert.assertNotNull(tvdtls);
        tvdtls.setTvdtlsChassisProfile(chassisProfile);
        return tvdtls;
    }

    //------------------------------------------------------
    // Gate messaging
    //------------------------------------------------------
    public void stageDone(@NotNull String inStageId) throws BizViolation {
        // Each %name% token is replaced with String.replace, so every occurrence of a token in the
        // template is filled.
        String msg = STAGE_DONE_MESSAGE.replace("%gateId%", "TEST_GATE")
                                       .replace("%stageId%", inStageId)
                                       .replace("%licenseNbr%", _licenseNbr);
        ArgoControlTestUtils.genericInvokeArgoWebService(msg);
    }

    /**
     * Does nothing when no exchange area is selected. The lane id sent is the area id joined to
     * the lane id, so area "X1" with lane "2" gives "X1" + "2" = "X12".
     */
    public void arriveTruckAtTp() throws BizViolation {
        String[] currentExchAreaLane = getCurrentExchangeAreaLane();
        if (currentExchAreaLane != null) {
            String msg = NOTIFY_ARRIVAL_MESSAGE.replace("%gateId%", "TEST_GATE")
                                               .replace("%stageId%", "yard")
                                               .replace("%exchAreaId%", currentExchAreaLane[0])
                                               .replace("%laneId%", currentExchAreaLane[0] + currentExchAreaLane[1])
                                               .replace("%truckId%", _licenseNbr);
            ArgoControlTestUtils.genericInvokeArgoWebService(msg);
        }
    }

    //------------------------------------------------------
    // Object Retrieval
    //------------------------------------------------------
    public Serializable getTvGkey() {
        return _tvGkey;
    }

    /**
     * Reloads the visit from the stored gkey, so createTruckVisit must have run first. Both checks
     * run only when Java assertions are enabled.
     */
    @NotNull
    public TruckVisitDetails getTv() {
        assert (_tvGkey != null) : "Can't retrieve TvDtls because tvGkey is not set yet";
        TruckVisitDetails tv = TruckVisitDetails.hydrate(_tvGkey);
        assert (tv != null) : "Can't find TvDtls for gkey " + _tvGkey;
        return tv;
    }

    //------------------------------------------------------
    // Getters/Setters
    //------------------------------------------------------
    public String getLicenseNbr() {
        return _licenseNbr;
    }

    public String getChassisId() {
        return _chassisId;
    }

    /**
     * Treats a null length as 0, so lengths 2 and null give a total of 2.
     */
    public int getChassisTotalLengthTeu() {
        return (_chassis1Teu != null ? _chassis1Teu : 0) + (_chassis2Teu != null ? _chassis2Teu : 0);
    }

    String getDeliveryEcsReference() {
        return _deliveryEcsReference;
    }

    String getManualWorkQueueId() {
        return _manualWorkQueueId;
    }

    private String _licenseNbr;
    private String _chassisId;
    private Integer _chassis1Teu;
    private Integer _chassis2Teu;
    private String _deliveryEcsReference;
    private String _manualWorkQueueId;

    // Internal
    private List<TestTruckTransaction>  _tranDataList  = new ArrayList<TestTruckTransaction>();
    /**
     * Set by createTruckVisit and null until then.
     */
    private Serializable                _tvGkey        = null;
    private Set<String>                 _cheNameSet    = new HashSet<String>();
    /**
     * Start indices of the exchange-area groups; null before the first setNextExchangeArea call
     * and again after the walk passes the last group.
     */
    private List<Integer>               _exchAreaList  = null;
    private int                         _currentExchAreaIndex = -1;
    /**
     * Index of the last transaction returned by the walk; it can equal a group boundary after a
     * null result.
     */
    private int                         _currentTranIndex     = -1;

    // Truck visit messages.
    private static final String STAGE_DONE_MESSAGE =
            "<gate>\n" +
            "   <stage-done>\n" +
            "       <gate-id>%gateId%</gate-id>\n" +
            "       <stage-id>%stageId%</stage-id>\n" +
            "       <truck license-nbr=\"%licenseNbr%\"/>\n" +
            "   </stage-done>\n" +
            "</gate>";

    /**
     * Template for the arrival message that arriveTruckAtTp fills with stage "yard" and the
     * current area and lane.
     */
    private static final String NOTIFY_ARRIVAL_MESSAGE =
            "<gate> \n" +
            "    <notify-arrival> \n" +
            "       <gate-id>%gateId%</gate-id> \n" +
            "       <stage-id>%stageId%</stage-id> \n" +
            "       <exchange-area-id>%exchAreaId%</exchange-area-id> \n" +
            "       <lane-id>%laneId%</lane-id> \n" +
            "       <truck id=\"%truckId%\"/> " +
            "  </notify-arrival> \n" +
            "</gate>";

    private static final Logger LOGGER = Logger.getLogger(TestTruckVisit.class);
}
