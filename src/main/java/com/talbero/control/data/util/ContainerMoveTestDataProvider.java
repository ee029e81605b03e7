/*
 * Builds a test fixture for container-move tests. XML files, given by path, are parsed into move
 * data for each move kind, and the yard 1111 database is then cleared and reseeded so those moves
 * can run. The constructor first calls readXmlData, which fills the per-kind maps and lists and
 * the two combined lists. It then calls initTestData, which purges moves and equipment, derives
 * seed data through populateSeedData, sets up vessel classes, resolves CHE gkeys, creates each
 * move's units and lays out the yard. The combined lists and the carrier visit ids collected
 * during setup are shared state that restMoveAndUnitData and
 * associateDefaultBinModelWithVesselVisits reuse later, and each static factory builds a provider
 * for a single move kind.
 */
package com.talbero.control.data.util;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.provider.SingleCntrMoveDataProvider;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class populates container move related test data from XMLs
 *
 */
public class ContainerMoveTestDataProvider {


    /**
     * Built by populateSeedData during initTestData and used afterwards by restMoveAndUnitData and
     * getTestDataCreator, so it is set on any provider whose constructor has returned.
     */
    private TestDataCreator _testDataCreator;
    /**
     * Each move kind is kept twice: the map returned by the XML reader, and a list of that map's
     * values that the setup loops walk.
     */
    private List<BasicVesselLoadJobTestData> _vesselLoadMoveList = new ArrayList<BasicVesselLoadJobTestData>();
    private Map<String, BasicVesselLoadJobTestData> _vesselLoadMoveMap = new HashMap<String, BasicVesselLoadJobTestData>();

    private List<BasicVesselDschOnAgvJobTestData> _vesselDischargeMoveList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
    private Map<String, BasicVesselDschOnAgvJobTestData> _vesselDischargeMoveMap = new HashMap<String, BasicVesselDschOnAgvJobTestData>();

    private List<BasicInterBlockJobTestData> _interBlockMoveList = new ArrayList<BasicInterBlockJobTestData>();
    private Map<String, BasicInterBlockJobTestData> _interBlockMoveMap = new HashMap<String, BasicInterBlockJobTestData>();

    private List<BasicRailLoadJobTestData> _railLoadMoveList = new ArrayList<BasicRailLoadJobTestData>();
    private Map<String, BasicRailLoadJobTestData> _railLoadMoveMap = new HashMap<String, BasicRailLoadJobTestData>();

    private List<BasicRailDschJobTestData> _railDischargeMoveList = new ArrayList<BasicRailDschJobTestData>();
    private Map<String, BasicRailDschJobTestData> _railDischargeMoveMap = new HashMap<String, BasicRailDschJobTestData>();

    /**
     * Concatenation of the five single-container lists in the order vessel load, vessel discharge,
     * inter-block, rail load, rail discharge; seeding, gkey resolution and unit creation all
     * iterate this one list.
     */
    private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();

    private List<BasicVesselTwinLoadJobTestData> _vesselLoadTwinMoveList = new ArrayList<BasicVesselTwinLoadJobTestData>();
    private Map<String, BasicVesselTwinLoadJobTestData> _vesselLoadTwinMoveMap = new HashMap<String, BasicVesselTwinLoadJobTestData>();

    private List<BasicVesselTwinDschJobTestData> _vesselDischargeTwinMoveList = new ArrayList<BasicVesselTwinDschJobTestData>();
    private Map<String, BasicVesselTwinDschJobTestData> _vesselDischargeTwinMoveMap = new HashMap<String, BasicVesselTwinDschJobTestData>();

    private List<BasicInterBlockTwinJobTestData> _vesselInterBlockTwinMoveList = new ArrayList<BasicInterBlockTwinJobTestData>();
    private Map<String, BasicInterBlockTwinJobTestData> _vesselInterBlockTwinMoveMap = new HashMap<String, BasicInterBlockTwinJobTestData>();

    /**
     * Concatenation of the three twin lists (vessel load, vessel discharge, inter-block), used the
     * same way as the single-container combined list.
     */
    private List<BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<BaseTwinCntrMoveTestData>();

    /**
     * Kept as passed to the constructor; a null path is handed unchanged to the matching XML
     * reader.
     */
    private String _vesselLoadDataXmlFilePath;
    private String _vesselDischargeDataXmlFilePath;
    private String _interBlockDataXmlFilePath;
    private String _railLoadDataXmlFilePath;
    private String _railDischargeDataXmlFilePath;
    private String _vesselLoadTwinDataXmlFilePath;
    private String _vesselDischargeTwinDataXmlFilePath;
    private String _interBlockTwinDataXmlFilePath;

    /**
     * Replacement text that buildAscBlockData uses to derive the WS transfer-zone name from a CL
     * name.
     */
    private String _tzTypeWs = "WS";

    /**
     * Opens and closes each Hibernate session at yard 1111 that initTestData works in.
     */
    protected BaseArgoTestCase _baseArgoTestCase = new BaseArgoTestCase("");

    /**
     * Distinct non-blank carrier visit ids seen on vessel moves during initTestData. A vessel
     * class with a bin model is set up once per id, and associateDefaultBinModelWithVesselVisits
     * selects visits by this set.
     */
    private Set<String> _cvIds = new HashSet<String>();

    private static final Logger LOGGER = Logger.getLogger(ContainerMoveTestDataProvider.class);

    /**
     * Constructor
     * This constructor accepts all XML file paths as parameters, each of which may be null. The test case who wants a particular test data, can pass that
     * particular XML file location and for all other, they can pass null.
     * @param inVesselLoadDataXmlFilePath
     * @param inVesselDischargeDataXmlFilePath
     * @param inInterBlockDataXmlFilePath
     * @param inRailLoadDataXmlFilePath
     * @param inRailDischargeDataXmlFilePath
     * @param inVesselLoadTwinDataXmlFilePath
     * @param inVesselDischargeTwinDataXmlFilePath
     * @param inInterBlockTwinDataXmlFilePath
     */
    public ContainerMoveTestDataProvider(@Nullable String inVesselLoadDataXmlFilePath,
                                         @Nullable String inVesselDischargeDataXmlFilePath,
                                         @Nullable String inInterBlockDataXmlFilePath,
                                         @Nullable String inRailLoadDataXmlFilePath,
                                         @Nullable String inRailDischargeDataXmlFilePath,
                                         @Nullable String inVesselLoadTwinDataXmlFilePath,
                                         @Nullable String inVesselDischargeTwinDataXmlFilePath,
                                         @Nullable String inInterBlockTwinDataXmlFilePath) {
        // The paths must be stored before readXmlData runs, because it reads them from these
        // fields rather than from parameters.
        this._vesselLoadDataXmlFilePath = inVesselLoadDataXmlFilePath;
        this._vesselDischargeDataXmlFilePath = inVesselDischargeDataXmlFilePath;
        this._interBlockDataXmlFilePath = inInterBlockDataXmlFilePath;
        this._railLoadDataXmlFilePath = inRailLoadDataXmlFilePath;
        this._railDischargeDataXmlFilePath = inRailDischargeDataXmlFilePath;
        this._vesselLoadTwinDataXmlFilePath = inVesselLoadTwinDataXmlFilePath;
        this._vesselDischargeTwinDataXmlFilePath = inVesselDischargeTwinDataXmlFilePath;
        this._interBlockTwinDataXmlFilePath = inInterBlockTwinDataXmlFilePath;

        // XML must be read first, because initTestData and populateSeedData walk the lists this
        // call fills; with nothing read, nothing would be seeded and the plain yard layout would
        // be chosen.
        readXmlData();
        try {
            initTestData();
        } catch (BizViolation inBizViolation) {
            throw BizFailure.wrap(inBizViolation);
        }
    }

    /**
     * Loads each move kind from its path and mirrors the result into a list. The single and twin
     * combined lists are filled last, so they include every per-kind list.
     */
    private void readXmlData() {

        // The field's initial map is replaced by the reader's result, so the map getters return
        // the reader's map object itself.
        _vesselLoadMoveMap =
                SingleCntrMoveDataProvider.getVesselLoadTestData(_vesselLoadDataXmlFilePath);
        _vesselLoadMoveList.addAll(_vesselLoadMoveMap.values());
        _vesselDischargeMoveMap =
                SingleCntrMoveDataProvider.getVesselDischargeTestData(_vesselDischargeDataXmlFilePath);
        _vesselDischargeMoveList.addAll(_vesselDischargeMoveMap.values());
        _interBlockMoveMap =
                SingleCntrMoveDataProvider.getInterBlockTestData(_interBlockDataXmlFilePath);
        _interBlockMoveList.addAll(_interBlockMoveMap.values());
        _railLoadMoveMap =
                SingleCntrMoveDataProvider.getRailLoadTestData(_railLoadDataXmlFilePath);
        _railLoadMoveList.addAll(_railLoadMoveMap.values());
        _railDischargeMoveMap =
                SingleCntrMoveDataProvider.getRailDischargeTestData(_railDischargeDataXmlFilePath);
        _railDischargeMoveList.addAll(_railDischargeMoveMap.values());
        // This order fixes the order of every later loop over the combined list; for example, AGV
        // names are collected from vessel load moves first.
        _allMoveList.addAll(_vesselLoadMoveList);
        _allMoveList.addAll(_vesselDischargeMoveList);
        _allMoveList.addAll(_interBlockMoveList);
        _allMoveList.addAll(_railLoadMoveList);
        _allMoveList.addAll(_railDischargeMoveList);

        // Twin kinds are read the same way through TwinCntrMoveDataProvider and kept apart from
        // the single-container lists.
        _vesselLoadTwinMoveMap =
                TwinCntrMoveDataProvider.getVesselTwinLoadTestData(_vesselLoadTwinDataXmlFilePath);
        _vesselLoadTwinMoveList.addAll(_vesselLoadTwinMoveMap.values());
        _vesselDischargeTwinMoveMap =
                TwinCntrMoveDataProvider.getVesselTwinDischargeTestData(_vesselDischargeTwinDataXmlFilePath);
        _vesselDischargeTwinMoveList.addAll(_vesselDischargeTwinMoveMap.values());
        _vesselInterBlockTwinMoveMap =
                TwinCntrMoveDataProvider.getInterBlockTwinTestData(_interBlockTwinDataXmlFilePath);
        _vesselInterBlockTwinMoveList.addAll(_vesselInterBlockTwinMoveMap.values());
        _allTwinMoveList.addAll(_vesselLoadTwinMoveList);
        _allTwinMoveList.addAll(_vesselDischargeTwinMoveList);
        _allTwinMoveList.addAll(_vesselInterBlockTwinMoveList);
    }

    /**
     * Resets the move and units data
     */
    public void restMoveAndUnitData() {
        // Clears moves and units through the creator built in initTestData, then calls initUnits
        // on every single and twin move so each move has units again; this method opens no
        // Hibernate session of its own.
        try {
            _testDataCreator.resetMoveAndUnitData();
            //Recreate the units for all moves
            for (BaseSingleCntrMoveTestData moveData : _allMoveList) {
                moveData.initUnits();
            }
            for (BaseTwinCntrMoveTestData moveData : _allTwinMoveList) {
                moveData.initUnits();
            }
        } catch (BizViolation inBizViolation) {
            // Wraps the checked violation the same way the constructor does, so callers need no
            // throws clause.
            throw BizFailure.wrap(inBizViolation);
        }
    }

    /**
     * Works in four session blocks, each closed by endHibernate before the next
     * startHibernateAtYard1111: purge, then seeding with vessel classes and gkeys, then units and
     * QC points of work, then yard layout.
     */
    private void initTestData() throws BizViolation {
        _baseArgoTestCase.startHibernateAtYard1111();
        //Get the yard bin model whose path model gets purged below
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        //Purge all the existing moves from the Moves Table
        ControlTestUtils.purgeMovesAndHistory();
        // Moves held by the ASC move manager are deleted after the moves and their history are
        // purged, and before AHTs, ASCs and the path model.
        IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        ascMoveManager.deleteMoves();
        //Purge ASCs and AHTs
        ControlTestUtils.purgeAllAhts();
        ControlTestUtils.purgeAllAscs();
        YardTestUtils.purgeYardPathModel(model);
        // Ends the purge session and starts a fresh one for seeding.
        _baseArgoTestCase.endHibernate();
        _baseArgoTestCase.startHibernateAtYard1111();
        //Now populate the seed data
        _testDataCreator = populateSeedData();
        HibernateApi hibernateApi = HibernateApi.getInstance();
        //Setup vessel class with bin model based upon cvid
        for (BasicVesselLoadJobTestData loadData : _vesselLoadMoveList) {
            String cvId = loadData.getCvId();
            if (!StringUtils.isBlank(cvId) && !_cvIds.contains(cvId)) {
                _cvIds.add(cvId);
                ControlTestUtils.setUpVesselClassWithBinModel(cvId);
                // Flushes after each new vessel class, so each setup is written before the next id
                // is handled.
                hibernateApi.flush();
            }

        }

        // Discharge ids share _cvIds with load ids, so an id already set up for a load is not set
        // up again.
        for (BasicVesselDschOnAgvJobTestData dschData : _vesselDischargeMoveList) {
            String cvId = dschData.getCvId();
            if (!StringUtils.isBlank(cvId) && !_cvIds.contains(cvId)) {
                _cvIds.add(cvId);
                ControlTestUtils.setUpVesselClassWithBinModel(cvId);
                hibernateApi.flush();
            }
        }


        // Twin loads contribute both destination carrier visit ids, and twin discharges both
        // origin ids; inter-block and rail moves add no ids.
        for (BasicVesselTwinLoadJobTestData loadData : _vesselLoadTwinMoveList) {
            String cv1Id = loadData.getDest1CvId();
            if (!StringUtils.isBlank(cv1Id) && !_cvIds.contains(cv1Id)) {
                _cvIds.add(cv1Id);
                ControlTestUtils.setUpVesselClassWithBinModel(cv1Id);
                hibernateApi.flush();
            }
            String cv2Id = loadData.getDest2CvId();
            if (!StringUtils.isBlank(cv2Id) && !_cvIds.contains(cv2Id)) {
                _cvIds.add(cv2Id);
                ControlTestUtils.setUpVesselClassWithBinModel(cv2Id);
                hibernateApi.flush();
            }
        }
        for (BasicVesselTwinDschJobTestData dischargeData : _vesselDischargeTwinMoveList) {
            String cv1Id = dischargeData.getOrigin1CvId();
            if (!StringUtils.isBlank(cv1Id) && !_cvIds.contains(cv1Id)) {
                _cvIds.add(cv1Id);
                ControlTestUtils.setUpVesselClassWithBinModel(cv1Id);
                hibernateApi.flush();
            }
            String cv2Id = dischargeData.getOrigin2CvId();
            if (!StringUtils.isBlank(cv2Id) && !_cvIds.contains(cv2Id)) {
                _cvIds.add(cv2Id);
                ControlTestUtils.setUpVesselClassWithBinModel(cv2Id);
                hibernateApi.flush();
            }
        }

        // resetTestData runs once the vessel classes exist, and only then is the CHE name-to-gkey
        // map read to fill in the moves' gkeys.
        _testDataCreator.resetTestData();
        //Populate the CHE gkeys of the moves
        populateCheGkeysIfNeeded(_testDataCreator.getCheNameGkeyMap());

        // A new session is opened before units are created and points of work are changed.
        _baseArgoTestCase.endHibernate();
        _baseArgoTestCase.startHibernateAtYard1111();
        for (BaseSingleCntrMoveTestData moveData : _allMoveList) {
            // Units are created for each move here, before its point of work is looked up.
            moveData.initUnits();
            PointOfWork pow = null;
            //for vessel discharge and vessel load clear the max PMS and set the push rate of the QC's point of work
            if (WiMoveKindEnum.VeslDisch.equals(moveData.getCarryWi().getWiMoveKind())) {
                // In a discharge the QC is the fetch CHE, while in a load it is the put CHE; moves
                // of other kinds leave pow null and are skipped.
                pow = PointOfWork.findPointOfWorkByQCCheId(moveData.getFetchChe().getCheId(), ContextHelper.getThreadYard());
            } else if (WiMoveKindEnum.VeslLoad.equals(moveData.getCarryWi().getWiMoveKind())) {
                pow = PointOfWork.findPointOfWorkByQCCheId(moveData.getPutChe().getCheId(), ContextHelper.getThreadYard());

            }
            if (pow != null) {
                pow.setPointofworkMaximumPms(null);
                // Each matching point of work gets a push rate of 30 and no PMS limit; a QC shared
                // by several moves simply receives the same values again.
                pow.setPointofworkPushRate(30L);
            }
        }

        // Twin moves choose the kind from the first carry work instruction, and use only the first
        // fetch or put CHE to find the QC.
        for (BaseTwinCntrMoveTestData moveData : _allTwinMoveList) {
            moveData.initUnits();
            PointOfWork pow = null;
            //for vessel discharge and vessel load clear the max PMS and set the push rate of the QC's point of work
            if (WiMoveKindEnum.VeslDisch.equals(moveData.getCarryWi1().getWiMoveKind())) {
                pow = PointOfWork.findPointOfWorkByQCCheId(moveData.getFetchChe1().getCheId(), ContextHelper.getThreadYard());
            } else if (WiMoveKindEnum.VeslLoad.equals(moveData.getCarryWi1().getWiMoveKind())) {
                pow = PointOfWork.findPointOfWorkByQCCheId(moveData.getPutChe1().getCheId(), ContextHelper.getThreadYard());

            }
            if (pow != null) {
                pow.setPointofworkMaximumPms(null);
                pow.setPointofworkPushRate(30L);
            }
        }


        // Layout runs in its own session, after all units exist.
        _baseArgoTestCase.endHibernate();
        _baseArgoTestCase.startHibernateAtYard1111();
        //If vessel load or vessel discharge test data exists, lay out the yard with parallel buffers.
        //Otherwise, use the plain yard layout.
        if (_vesselLoadMoveList.isEmpty() && _vesselDischargeMoveList.isEmpty() && _vesselLoadTwinMoveList.isEmpty()
                && _vesselDischargeTwinMoveList.isEmpty()) {
            // Reached only when all four vessel lists are empty, for example with rail-only or
            // inter-block-only data.
            ControlTestUtils.layoutYard();
        } else {
            ControlTestUtils.layoutYardWithParallelBuffers();
        }
        // No session is left open when the constructor returns.
        _baseArgoTestCase.endHibernate();
    }

    /**
     * Derives seed data only from the move lists. AGV names come from carry CHEs; ASC blocks from
     * a block, transfer zone and CHE at each yard end; QC entries from the quay CHE and its
     * transfer point; RGC names and track plans from rail moves. Each list gains an entry only if
     * contains finds no equal one, so duplicates are judged by equals of those types and
     * first-seen order is kept.
     */
    private TestDataCreator populateSeedData() {
        TestDataCreator testDataCreator = new TestDataCreator();
        //Populate the list of AGV names
        for (BaseCntrMoveTestData moveData : _allMoveList) {
            // Every single-container move, whatever its kind, adds its carry CHE as an AGV name.
            if (!testDataCreator.getAgvCheNames().contains(moveData.getCarryCheName())) {
                testDataCreator.getAgvCheNames().add(moveData.getCarryCheName());
            }
        }

        // For a vessel load, the yard end is the origin ASC block served by the fetch CHE, and the
        // QC is the put CHE.
        for (BasicVesselLoadJobTestData loadData : _vesselLoadMoveList) {
            AscBlockData ascBlockData = buildAscBlockData(loadData.getOriginAscBlockName(),
                    loadData.getOriginAscBlockTzName(),
                    loadData.getFetchCheName());

            if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                testDataCreator.getAscBlocks().add(ascBlockData);
            }

            QcData qcData = new QcData(loadData.getPutCheName(), loadData.getLocSlotQcTz());
            if (!testDataCreator.getQcData().contains(qcData)) {
                testDataCreator.getQcData().add(qcData);
            }
        }

        // Discharge mirrors load: the QC is the fetch CHE, and the ASC block is the destination
        // served by the put CHE.
        for (BasicVesselDschOnAgvJobTestData dschData : _vesselDischargeMoveList) {
            QcData qcData = new QcData(dschData.getFetchCheName(), dschData.getLocSlotQcTz());
            if (!testDataCreator.getQcData().contains(qcData)) {
                testDataCreator.getQcData().add(qcData);
            }
            AscBlockData ascBlockData = buildAscBlockData(dschData.getDestinationAscBlockName(),
                    dschData.getDestinationAscBlockTzName(),
                    dschData.getPutCheName());
            if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                testDataCreator.getAscBlocks().add(ascBlockData);
            }
        }

        // Inter-block moves add two ASC blocks, the origin with the fetch CHE and the destination
        // with the put CHE, and no QC entry.
        for (BasicInterBlockJobTestData interBlockMoveData : _interBlockMoveList) {
            AscBlockData originAscBlockData = buildAscBlockData(interBlockMoveData.getOriginAscBlockName(),
                    interBlockMoveData.getOriginAscBlockTzName(),
                    interBlockMoveData.getFetchCheName());

            if (!testDataCreator.getAscBlocks().contains(originAscBlockData)) {
                testDataCreator.getAscBlocks().add(originAscBlockData);
            }
            AscBlockData destAscBlockData = buildAscBlockData(interBlockMoveData.getDestinationAscBlockName(),
                    interBlockMoveData.getDestinationAscBlockTzName(),
                    interBlockMoveData.getPutCheName());

            if (!testDataCreator.getAscBlocks().contains(destAscBlockData)) {
                testDataCreator.getAscBlocks().add(destAscBlockData);
            }
        }

        // For a rail load the RGC is the put CHE, and the track plan is identified by its name and
        // transfer zone.
        for (BasicRailLoadJobTestData loadData : _railLoadMoveList) {
            String rgcName = loadData.getPutCheName();
            if (!testDataCreator.getRgcCheNames().contains(rgcName)) {
                testDataCreator.getRgcCheNames().add(rgcName);
            }
            AscBlockData ascBlockData = buildAscBlockData(loadData.getOriginAscBlockName(),
                    loadData.getOriginAscBlockTzName(),
                    loadData.getFetchCheName());

            if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                testDataCreator.getAscBlocks().add(ascBlockData);
            }
            String trackPlanName = loadData.getTrackPlanName();
            String tzName = loadData.getTrackPlanTzName();
            TrackPlanData trackPlanData = new TrackPlanData(trackPlanName, tzName);
            if (!testDataCreator.getTrackPlans().contains(trackPlanData)) {
                testDataCreator.getTrackPlans().add(trackPlanData);
            }
        }

        // For a rail discharge the RGC is the fetch CHE, and the ASC block is the destination
        // served by the put CHE.
        for (BasicRailDschJobTestData dschData : _railDischargeMoveList) {
            String rgcName = dschData.getFetchCheName();
            if (!testDataCreator.getRgcCheNames().contains(rgcName)) {
                testDataCreator.getRgcCheNames().add(rgcName);
            }
            AscBlockData ascBlockData = buildAscBlockData(dschData.getDestinationAscBlockName(),
                    dschData.getDestinationAscBlockTzName(),
                    dschData.getPutCheName());
            if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                testDataCreator.getAscBlocks().add(ascBlockData);
            }
            String trackPlanName = dschData.getTrackPlanName();
            String tzName = dschData.getTrackPlanTzName();
            TrackPlanData trackPlanData = new TrackPlanData(trackPlanName, tzName);
            if (!testDataCreator.getTrackPlans().contains(trackPlanData)) {
                testDataCreator.getTrackPlans().add(trackPlanData);
            }
        }

        // Twin carry CHEs go into the same AGV list as single-move carry CHEs, so an AGV used by
        // both kinds appears once.
        for (BaseTwinCntrMoveTestData moveData : _allTwinMoveList) {
            if (!testDataCreator.getAgvCheNames().contains(moveData.getCarryCheName())) {
                testDataCreator.getAgvCheNames().add(moveData.getCarryCheName());
            }
        }

        // Each container of a twin load contributes its own origin block and QC entry, so one twin
        // load can add up to two of each.
        for (BasicVesselTwinLoadJobTestData loadData : _vesselLoadTwinMoveList) {
            AscBlockData asc1BlockData = buildAscBlockData(loadData.getOrigin1AscBlockName(),
                    loadData.getOrigin1AscBlockTzName(),
                    loadData.getFetchChe1Name());

            if (!testDataCreator.getAscBlocks().contains(asc1BlockData)) {
                testDataCreator.getAscBlocks().add(asc1BlockData);
            }

            AscBlockData asc2BlockData = buildAscBlockData(loadData.getOrigin2AscBlockName(),
                    loadData.getOrigin2AscBlockTzName(),
                    loadData.getFetchChe2Name());

            if (!testDataCreator.getAscBlocks().contains(asc2BlockData)) {
                testDataCreator.getAscBlocks().add(asc2BlockData);
            }
            QcData qc1Data = new QcData(loadData.getPutChe1Name(), loadData.getDest1QcTp());
            if (!testDataCreator.getQcData().contains(qc1Data)) {
                testDataCreator.getQcData().add(qc1Data);
            }
            QcData qc2Data = new QcData(loadData.getPutChe2Name(), loadData.getDest2QcTp());
            if (!testDataCreator.getQcData().contains(qc2Data)) {
                testDataCreator.getQcData().add(qc2Data);
            }
        }

        // Twin discharges add both origin QC entries and both destination ASC blocks, each subject
        // to the same duplicate check.
        for (BasicVesselTwinDschJobTestData dschData : _vesselDischargeTwinMoveList) {
            QcData qc1Data = new QcData(dschData.getFetchChe1Name(), dschData.getOrigin1QcTp());
            if (!testDataCreator.getQcData().contains(qc1Data)) {
                testDataCreator.getQcData().add(qc1Data);
            }
            QcData qc2Data = new QcData(dschData.getFetchChe2Name(), dschData.getOrigin2QcTp());
            if (!testDataCreator.getQcData().contains(qc2Data)) {
                testDataCreator.getQcData().add(qc2Data);
            }
            AscBlockData asc1BlockData = buildAscBlockData(dschData.getDest1AscBlockName(),
                    dschData.getDest1AscBlockTzName(),
                    dschData.getPutChe1Name());

            if (!testDataCreator.getAscBlocks().contains(asc1BlockData)) {
                testDataCreator.getAscBlocks().add(asc1BlockData);
            }

            AscBlockData asc2BlockData = buildAscBlockData(dschData.getDest2AscBlockName(),
                    dschData.getDest2AscBlockTzName(),
                    dschData.getPutChe2Name());

            if (!testDataCreator.getAscBlocks().contains(asc2BlockData)) {
                testDataCreator.getAscBlocks().add(asc2BlockData);
            }
        }

        // Twin inter-block moves can add up to four ASC blocks: two origins and two destinations.
        for (BasicInterBlockTwinJobTestData interBlockMoveData : _vesselInterBlockTwinMoveList) {
            AscBlockData origin1AscBlockData = buildAscBlockData(interBlockMoveData.getOrigin1AscBlockName(),
                    interBlockMoveData.getOrigin1AscBlockTzName(),
                    interBlockMoveData.getFetchChe1Name());

            if (!testDataCreator.getAscBlocks().contains(origin1AscBlockData)) {
                testDataCreator.getAscBlocks().add(origin1AscBlockData);
            }
            AscBlockData origin2AscBlockData = buildAscBlockData(interBlockMoveData.getOrigin2AscBlockName(),
                    interBlockMoveData.getOrigin2AscBlockTzName(),
                    interBlockMoveData.getFetchChe2Name());

            if (!testDataCreator.getAscBlocks().contains(origin2AscBlockData)) {
                testDataCreator.getAscBlocks().add(origin2AscBlockData);
            }
            AscBlockData dest1AscBlockData = buildAscBlockData(interBlockMoveData.getDest1AscBlockName(),
                    interBlockMoveData.getDest1AscBlockTzName(),
                    interBlockMoveData.getPutChe1Name());

            if (!testDataCreator.getAscBlocks().contains(dest1AscBlockData)) {
                testDataCreator.getAscBlocks().add(dest1AscBlockData);
            }
            AscBlockData dest2AscBlockData = buildAscBlockData(interBlockMoveData.getDest2AscBlockName(),
                    interBlockMoveData.getDest2AscBlockTzName(),
                    interBlockMoveData.getPutChe2Name());

            if (!testDataCreator.getAscBlocks().contains(dest2AscBlockData)) {
                testDataCreator.getAscBlocks().add(dest2AscBlockData);
            }
        }
        return testDataCreator;
    }

    /**
     * Builds an AscBlockData.
     * @param inAscBlockName
     * @param inAscTzName
     * @param inAscCheName
     * @return
     */
    protected AscBlockData buildAscBlockData(String inAscBlockName, String inAscTzName, String inAscCheName) {

        AscBlockData result = null;
        // CL is checked before LS, so a name containing both takes the CL branch. For example,
        // "B1-CL" gives the WS name "B1-WS" and the LS name "B1-LS" and keeps "B1-CL"; replace
        // swaps every occurrence of CL.
        if (inAscTzName.contains("CL")) {
            //if the TZ name contains CL assumes there's 3 TZs (TZ-CL, TZ-LS and TZ-WS)
            // Replaces CL with WS and LS to create those names.
            result = new AscBlockData(inAscBlockName, inAscTzName.replace("CL", _tzTypeWs), inAscTzName.replace("CL", "LS"), inAscTzName, inAscCheName);
        } else if (inAscTzName.contains("LS")) {

            // An LS name fills only the LS slot, and the WS and CL slots stay null.
            result = new AscBlockData(inAscBlockName, null, inAscTzName, null, inAscCheName);
        } else {

            // Any other name, such as "B1-WS", goes into the slot that takes the WS name in the CL
            // case, with the LS and CL slots null.
            result = new AscBlockData(inAscBlockName, inAscTzName, null, null, inAscCheName);
        }

        return result;
    }

    /**
     * Populates the CHE gkeys from the inCheNameGkeyMap for each CHE name of the moves.
     * Blank fetch and put CHE names are skipped.
     * @param inCheNameGkeyMap
     */
    private void populateCheGkeysIfNeeded(Map<String, Serializable> inCheNameGkeyMap) {
        // For each move, a non-blank fetch or put name is looked up in the map. The carry gkey is
        // set with no blank check, so a carry name missing from the map gets whatever the map
        // returns for an unknown key.
        for (BaseSingleCntrMoveTestData moveData : _allMoveList) {
            if (!StringUtils.isBlank(moveData.getFetchCheName())) {
                moveData.setFetchCheGkey(inCheNameGkeyMap.get(moveData.getFetchCheName()));
            }
            moveData.setCarryCheGkey(inCheNameGkeyMap.get(moveData.getCarryCheName()));
            if (!StringUtils.isBlank(moveData.getPutCheName())) {
                moveData.setPutCheGkey(inCheNameGkeyMap.get(moveData.getPutCheName()));
            }
        }

        // Twin moves look up both fetch CHEs and both put CHEs separately, and set their single
        // carry CHE unconditionally.
        for (BaseTwinCntrMoveTestData moveData : _allTwinMoveList) {
            if (!StringUtils.isBlank(moveData.getFetchChe1Name())) {
                moveData.setFetchChe1Gkey(inCheNameGkeyMap.get(moveData.getFetchChe1Name()));
            }
            if (!StringUtils.isBlank(moveData.getFetchChe2Name())) {
                moveData.setFetchChe2Gkey(inCheNameGkeyMap.get(moveData.getFetchChe2Name()));
            }
            moveData.setCarryCheGkey(inCheNameGkeyMap.get(moveData.getCarryCheName()));
            if (!StringUtils.isBlank(moveData.getPutChe1Name())) {
                moveData.setPutChe1Gkey(inCheNameGkeyMap.get(moveData.getPutChe1Name()));
            }
            if (!StringUtils.isBlank(moveData.getPutChe2Name())) {
                moveData.setPutChe2Gkey(inCheNameGkeyMap.get(moveData.getPutChe2Name()));
            }
        }
    }

    /**
     * Each getter returns the internal collection itself, so a caller's changes are seen by this
     * provider and by restMoveAndUnitData.
     */
    public Map<String, BasicVesselDschOnAgvJobTestData> getVesselDischargeMoveMap() {
        return _vesselDischargeMoveMap;
    }

    public Map<String, BasicRailLoadJobTestData> getRailLoadMoveMap() {
        return _railLoadMoveMap;
    }

    public Map<String, BasicRailDschJobTestData> getRailDischargeMoveMap() {
        return _railDischargeMoveMap;
    }

    public Map<String, BasicInterBlockJobTestData> getInterBlockMoveMap() {
        return _interBlockMoveMap;
    }

    public Map<String, BasicVesselLoadJobTestData> getVesselLoadMoveMap() {
        return _vesselLoadMoveMap;
    }

    public Map<String, BasicVesselTwinLoadJobTestData> getVesselLoadTwinMoveMap() {
        return _vesselLoadTwinMoveMap;
    }

    public Map<String, BasicVesselTwinDschJobTestData> getVesselDischargeTwinMoveMap() {
        return _vesselDischargeTwinMoveMap;
    }

    /**
     * Backed by the map filled from the twin inter-block XML path.
     */
    public Map<String, BasicInterBlockTwinJobTestData> getInterBlockTwinMoveMap() {
        return _vesselInterBlockTwinMoveMap;
    }

    public List<BasicVesselLoadJobTestData> getVesselLoadMoveList() {
        return _vesselLoadMoveList;
    }

    public List<BasicVesselDschOnAgvJobTestData> getVesselDischargeMoveList() {
        return _vesselDischargeMoveList;
    }

    public List<BasicInterBlockJobTestData> getInterBlockMoveList() {
        return _interBlockMoveList;
    }

    public List<BasicRailLoadJobTestData> getRailLoadMoveList() {
        return _railLoadMoveList;
    }

    public List<BasicRailDschJobTestData> getRailDischargeMoveList() {
        return _railDischargeMoveList;
    }

    public List<BasicVesselTwinLoadJobTestData> getVesselLoadTwinMoveList() {
        return _vesselLoadTwinMoveList;
    }

    public List<BasicVesselTwinDschJobTestData> getVesselDischargeTwinMoveList() {
        return _vesselDischargeTwinMoveList;
    }

    public List<BasicInterBlockTwinJobTestData> getInterBlockTwinMoveList() {
        return _vesselInterBlockTwinMoveList;
    }

    /**
     * This is the same list restMoveAndUnitData walks, so a move added here also has its units
     * recreated on reset.
     */
    public List<BaseSingleCntrMoveTestData> getAllMoveList() {
        return _allMoveList;
    }

    public List<BaseTwinCntrMoveTestData> getAllTwinMoveList() {
        return _allTwinMoveList;
    }

    /**
     * Assigned during construction, so it is non-null on any provider that was built successfully.
     */
    public TestDataCreator getTestDataCreator() {
        return _testDataCreator;
    }

    /**
     * Method to get vessel load data provider instance
     * @param inVesselLoadDataXmlFilePath
     * @return
     */
    public static ContainerMoveTestDataProvider getVesselLoadDataProvider(@NotNull String inVesselLoadDataXmlFilePath) {
        // Each factory passes its one path and null for the other seven, so only that move kind is
        // loaded and seeded.
        return new ContainerMoveTestDataProvider(inVesselLoadDataXmlFilePath, null, null, null, null, null, null, null);
    }

    /**
     * Method to get vessel discharge data provider instance
     * @param inVesselDischargeDataXmlFilePath
     * @return
     */
    public static ContainerMoveTestDataProvider getVesselDischargeDataProvider(@NotNull String inVesselDischargeDataXmlFilePath) {
        // Vessel discharge data on its own still counts as vessel data, so the yard gets the
        // parallel-buffer layout.
        return new ContainerMoveTestDataProvider(null, inVesselDischargeDataXmlFilePath, null, null, null, null, null, null);
    }

    /**
     * Method to get inter block data provider instance
     * @param inInterBlockDataXmlFilePath
     * @return
     */
    public static ContainerMoveTestDataProvider getInterBlockDataProvider(@NotNull String inInterBlockDataXmlFilePath) {
        // Inter-block data on its own leads to the plain yard layout and records no carrier visit
        // ids.
        return new ContainerMoveTestDataProvider(null, null, inInterBlockDataXmlFilePath, null, null, null, null, null);
    }

    /**
     * Method to get rail load data provider instance
     * @param inRailLoadDataXmlFilePath
     * @return
     */
    public static ContainerMoveTestDataProvider getRailLoadDataProvider(@NotNull String inRailLoadDataXmlFilePath) {
        // Rail load data seeds RGC names and track plans and uses the plain yard layout.
        return new ContainerMoveTestDataProvider(null, null, null, inRailLoadDataXmlFilePath, null, null, null, null);
    }

    /**
     * Method to get rail discharge data provider instance
     * @param inRailDischargeDataXmlFilePath
     * @return
     */
    public static ContainerMoveTestDataProvider getRailDischargeDataProvider(@NotNull String inRailDischargeDataXmlFilePath) {
        return new ContainerMoveTestDataProvider(null, null, null, null, inRailDischargeDataXmlFilePath, null, null, null);
    }

    /**
     * Method to get vessel twin load data provider instance
     * @param inVesselLoadTwinDataXmlFilePath
     * @return
     */
    public static ContainerMoveTestDataProvider getVesselLoadTwinDataProvider(@NotNull String inVesselLoadTwinDataXmlFilePath) {
        // Twin load data records both destination carrier visit ids and uses the parallel-buffer
        // layout.
        return new ContainerMoveTestDataProvider(null, null, null, null, null, inVesselLoadTwinDataXmlFilePath, null, null);
    }

    /**
     * Method to get vessel twin discharge data provider instance
     * @param inVesselDischargeTwinDataXmlFilePath
     * @return
     */
    public static ContainerMoveTestDataProvider getVesselDischargeTwinDataProvider(@NotNull String inVesselDischargeTwinDataXmlFilePath) {
        return new ContainerMoveTestDataProvider(null, null, null, null, null, null, inVesselDischargeTwinDataXmlFilePath, null);
    }

    /**
     * Method to get twin inter block data provider instance
     * @param inInterBlockTwinDataXmlFilePath
     * @return
     */
    public static ContainerMoveTestDataProvider getInterBlockTwinDataProvider(@NotNull String inInterBlockTwinDataXmlFilePath) {
        return new ContainerMoveTestDataProvider(null, null, null, null, null, null, null, inInterBlockTwinDataXmlFilePath);
    }

    /**
     * Associates default bin model with vessel visits
     *
     * @param inDefaultVesselClassId
     * @param inDefaultShipFileLocation
     */
    public void associateDefaultBinModelWithVesselVisits(String inDefaultVesselClassId, String inDefaultShipFileLocation) {
        try {
            // Does nothing when no vessel move supplied a carrier visit id, as with a provider
            // built only from rail data.
            if (!_cvIds.isEmpty()) {
                //update the vessel class with the default bin model
                VesselClass vesselClass = ControlTestUtils.setUpVesselClassWithBinModelFromShipFile(inDefaultVesselClassId,
                        inDefaultShipFileLocation,
                        ContextHelper.getThreadUserContext());
                // Pending changes are flushed before the assertion and the visit query run.
                HibernateApi.getInstance().flush();
                // A Java assert is checked only when assertions are enabled, so otherwise a
                // missing bin model goes unnoticed here.
                assert (vesselClass.getVesclassBinModel() != null);
                // Compound path from visit details to the id of its carrier visit, used to select
                // visits whose id is in _cvIds.
                MetafieldId vesselVisitDetailsCarrierVisitId = MetafieldIdFactory.getCompoundMetafieldId(ArgoField.CVD_CV, ArgoField.CV_ID);
                //Get the vesselvisit details
                DomainQuery vvdDq = QueryUtils.createDomainQuery(VesselVisitDetails.class.getSimpleName())
                                              .addDqPredicate(PredicateFactory.in(vesselVisitDetailsCarrierVisitId, _cvIds));
                List<VesselVisitDetails> vvdList = HibernateApi.getInstance().findEntitiesByDomainQuery(vvdDq);
                //Set the bin model for the given VesselVisitDetails
                for (VesselVisitDetails vesselVisitDetails : vvdList) {
                    // The vessel class of each matching visit's vessel is updated with the default
                    // class's bin model, after it was first set up in initTestData.
                    vesselVisitDetails.getVvdVessel().getVesVesselClass().updateBinModel(vesselClass.getVesclassBinModel());
                    LOGGER.info("associateDefaultBinModelWithVesselVisits: Bin Model updated for cvid[" + vesselVisitDetails.getCvdCv().getCvId() + "]");
                }
            }

        } catch (BizViolation inBizViolation) {
            // The violation is rethrown through BizFailure.wrap, so the method does not need to
            // declare it.
            throw BizFailure.wrap(inBizViolation);
        }


    }

}
