/*
 * Builds, for one QC, a map from ECS position name to lists of ValueObjects that carry the
 * ControlBizMetafield CRANE_POS_* fields: unit reference, unit id, length, CHE name, move kind and
 * carry position. Callers pass that map in, and each populate method adds to it. The apron is
 * filled from apron-bin UFVs that have work instructions not yet complete, QCTP and QCLANE
 * positions from CHE and UFV queries on their bins, and platform, spreader and stack positions
 * from EcEvent rows read newest first. That event scan can also return the time of recent main
 * trolley activity, and other methods read a filled map to judge portal trolley and platform slot
 * availability.
 */
package com.talbero.control.business.qc;

import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.eci.EciQcPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueMap;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.InventoryCompoundField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collection of methods to help determine what is physically on the qc.
 *<p/>
 * There are two sources for the information reported:<br>
 * 1) Events being reported by ECS. <br>
 * 2) Inventory (CHEs, work instructions and unit positions) currently known at the QC positions.
 *
 */
@SuppressWarnings("unchecked")
public class CraneInventoryHelper {
    /**
     * Substring looked for in ECS operational position ids; an id holding both this and the
     * QCSPREADER name counts as main trolley activity in the activity checks below, as does any id
     * holding VESSEL.
     */
    public static final String MAIN_TROLLEY_DESIGNATION = ".M.";

    /**
     * Private so the class, which holds only static members, is never instantiated.
     */
    private CraneInventoryHelper() {
    }

    /**
     * This method will populate units in apron for the QC
     * @param inEcsEciQcPositionMap Map of ECS Qc to EciQCPositions
     * @param inOutPositionUnitVhMap ECS Position to UnitVoList map. It is an output param, would return all the units in apron against the QC
     * @param inQcName Name of the QC
     */
    public static void populateUnitsInApronForQc(@NotNull Map<String, EciQcPosition> inEcsEciQcPositionMap, @NotNull Map<String, List<ValueMap>> inOutPositionUnitVhMap, @NotNull String inQcName) {
        // The apron position comes from the QC's own position map; a QC without one gets no apron
        // entries and the output map is left untouched.
        String ecsApronPosition = CraneEciPositionHelper.getEcsApronPosition(inEcsEciQcPositionMap);
        if (ecsApronPosition == null) {
            return;
        }

        // The apron block is looked up under the bin model of the yard bound to the current
        // thread, so this must run with a thread yard set.
        Yard yard = ContextHelper.getThreadYard();
        AbstractBin ybm = yard.getYrdBinModel();
        AbstractBin apronBin = YardBinModel.findApronBlock(ybm.getAbnGkey());
        //get UFV's in the apron
        MetafieldIdList ufvMetaFieldIdList = new MetafieldIdList(
                new MetafieldId[]{
                        UnitField.UFV_GKEY
                        , UnitField.UFV_CAS_UNIT_REFERENCE
                        , UnitField.UFV_UNIT_ID
                }
        );

        MetafieldIdList wiMetaFieldIdList = new MetafieldIdList(
                new MetafieldId[]{
                        MovesCompoundField.WI_WQ_GKEY
                        , MovesField.WI_MOVE_KIND
                        , MovesCompoundField.WI_UYV_UFV_UNIT_ID
                        ,MovesCompoundField.WI_WQ_SHIFT_POW_NAME
                        ,MovesCompoundField.WI_UYV_UFV_UNIT_REFERENCE
                }
        );

        // The finder receives the union of both field lists; each positionable is then read back
        // through ufvMetaFieldIdList alone.
        MetafieldIdList mfidList = new MetafieldIdList();
        mfidList.addAll(ufvMetaFieldIdList);
        mfidList.addAll(wiMetaFieldIdList);


        // UFV gkey to that UFV's fields, limited to unit visits found in the apron bin; its key
        // set bounds the WI query below.
        Map<Long, ValueObject> ufvGkeyVaoMap = new HashMap<Long, ValueObject>();

        // Finder fetched by bean name; the positionables it returns include both unit visits and
        // work instructions, told apart by getType.
        IYardInventoryFinder yardInventoryFinder = (IYardInventoryFinder) Roastery.getBean("yardInventoryFinder");
        // Only the apron bin is searched, with TimeFrame.CURRENT.
        List<IPositionable> positionablesInApron = yardInventoryFinder.findVisiblePositionablesForYardBins(Arrays.asList(new Serializable[]{apronBin.getAbnGkey()}), TimeFrame.CURRENT, mfidList);
        for (IPositionable positionable : positionablesInApron) {
            if (IPositionable.PositionType.UNIT_FACILITY_VISIT == positionable.getType()) {
                ValueObject ufvVao = positionable.getValueObject(ufvMetaFieldIdList);
                if (ufvVao != null) {
                    // Keyed by gkey, so a UFV returned twice keeps one entry, the last one seen.
                    ufvGkeyVaoMap.put(ufvVao.getFieldLong(UnitField.UFV_GKEY), ufvVao);
                }
            } else if (IPositionable.PositionType.WORK_INSTRUCTION == positionable.getType()) {
            }
        }
        // No units in the apron means nothing to report, and the output map is not touched.
        if (ufvGkeyVaoMap.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("populateUnitsInApronForQc: ufvGkeyVaoMap is empty,QC[id=" + inQcName + "]");
            }
            return;
        }

        // UFV gkey to the single WI row chosen for it on this QC.
        Map<Long, ValueHolder> ufvGkeyWiVhMap = new HashMap<Long, ValueHolder>();
        // Fetches every WI of the apron UFVs not yet PUT_COMPLETE or COMPLETE, lowest move number
        // first, so the first row met for a UFV is its earliest pending move.
        DomainQuery wiDq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqField(MovesCompoundField.WI_UYV_UFV)
                .addDqField(MovesField.WI_MOVE_KIND)
                .addDqField(MovesField.WI_ITV_DISPATCH_ORDER)
                .addDqField(MovesCompoundField.WI_WQ_SHIFT_POW_NAME)
                .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_UYV_UFV, ufvGkeyVaoMap.keySet()))
                .addDqPredicate(PredicateFactoryBase.not(PredicateFactory.in(MovesField.WI_MOVE_STAGE, Arrays.asList(WiMoveStageEnum.PUT_COMPLETE, WiMoveStageEnum.COMPLETE))))
                .addDqOrdering(Ordering.asc(MovesField.WI_MOVE_NUMBER));
        QueryResult wiQr = HibernateApi.getInstance().findValuesByDomainQuery(wiDq);
        // A null or empty result falls through to the empty-map check below.
        if (wiQr != null && wiQr.getTotalResultCount() != 0) {
            for (int j = 0; j < wiQr.getTotalResultCount(); j++) {
                Long wiUfvGkey = (Long) wiQr.getValue(j, MovesCompoundField.WI_UYV_UFV);
                String wiWqPowName = (String) wiQr.getValue(j, MovesCompoundField.WI_WQ_SHIFT_POW_NAME);
                // Keeps, per UFV, the first row whose work queue shift POW name equals the QC
                // name; rows for other QCs are skipped without claiming the UFV. Example: UFV 10
                // with move 3 on POW QC2 and move 5 on POW QC1, for QC1, keeps move 5.
                if (!ufvGkeyWiVhMap.containsKey(wiUfvGkey) && inQcName.equals(wiWqPowName)) {
                    ufvGkeyWiVhMap.put(wiUfvGkey, wiQr.getValueHolder(j));
                }
            }
        }

        // Apron units with no pending WI for this QC are not reported; if none has one, the apron
        // key is not even created.
        if (ufvGkeyWiVhMap.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("populateUnitsInApronForQc: ufvGkeyWiVhMap is empty, QC[id=" + inQcName + "]");
            }
            return;
        }

        // The apron list is created only now, and reused if an earlier call already stored one
        // under the apron position.
        List<ValueMap> valueMapList = inOutPositionUnitVhMap.get(ecsApronPosition);
        if (valueMapList == null) {
            valueMapList = new ArrayList<ValueMap>();
            inOutPositionUnitVhMap.put(ecsApronPosition, valueMapList);
        }

        // One entry per UFV that passed both filters; entries follow HashMap iteration order, not
        // move number.
        for (Map.Entry<Long, ValueHolder> ufvGkeyWiVhEntry : ufvGkeyWiVhMap.entrySet()) {
            ValueHolder wiVh = ufvGkeyWiVhEntry.getValue();
            // Never null, because the WI query was restricted to the keys of ufvGkeyVaoMap.
            ValueObject ufvVao = ufvGkeyVaoMap.get(ufvGkeyWiVhEntry.getKey());
            ValueObject vao = new ValueObject("");
            vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_REFERENCE, ufvVao.getFieldValue(UnitField.UFV_CAS_UNIT_REFERENCE));
            vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_ID, ufvVao.getFieldValue(UnitField.UFV_UNIT_ID));
            // Length, CHE name and carry position are not known from apron inventory and are set
            // to null explicitly, so every entry carries the same six keys.
            vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_EQUIPMENT_LENGTH, null);
            vao.setFieldValue(ControlBizMetafield.CRANE_POS_CHE_NAME, null);
            vao.setFieldValue(ControlBizMetafield.CRANE_POS_MOVE_KIND, wiVh.getFieldValue(MovesCompoundField.WI_MOVE_KIND));
            vao.setFieldValue(ControlBizMetafield.CRANE_POS_CARRY_POSITION, null);
            valueMapList.add(vao);
        }
    }


    /**
     * This method will ascertain what equipment is on the QCTP or QCLANE Cranes positions
     * @param inEcsEciQcPositionMap Map of ECE EciQcPosition to ECS Position
     * @param inOutPositionUnitVhMap Container for keeping track of EciQcPosition to Unit
     * @param inPositionUnitReferenceMap Optional map whose keys are unit references reported by ECS; keys containing
     * a CHE name are used as the references of the units on that CHE when it has no work instruction.
     */
    public static void populateChesAndUnitsAtQcTp(@NotNull Map<String, EciQcPosition> inEcsEciQcPositionMap,
                                                  @NotNull Map<String, List<ValueMap>> inOutPositionUnitVhMap,
                                                  @Nullable Map<String, String> inPositionUnitReferenceMap) {
        //get the QCTP and QCLANE positions, then figure out if there's a CHE there, if so get list of units on that che.
        List<EciPosType> qcPosTypes = new ArrayList<>();
        // Only QCTP and QCLANE positions are handled here; the filter drops every other type.
        qcPosTypes.add(EciPosType.QCTP);
        qcPosTypes.add(EciPosType.QCLANE);

        //Filtering for only QCTP and QCLANE positions
        Map<String, EciQcPosition> ecsEciQcPositionMap = CraneEciPositionHelper.filterQcPositionsForType(inEcsEciQcPositionMap, qcPosTypes);

        // With no such position there are no bins to query, so the method returns before any
        // database access.
        if (ecsEciQcPositionMap.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("populateChesAndUnitsAtQcTp: No QCTP position in the parameter map");
            }
            return;
        }

        // map of LocPosition.posName and ECSPosition
        Map<String, String> locPositionNameEcsPositionMap = new HashMap(ecsEciQcPositionMap.size());
        //List of bin gkey's for the positions
        List<Long> qcTpBinGkeys = new ArrayList(ecsEciQcPositionMap.size());
        // Positions whose LocPosition is null are skipped entirely; a LocPosition without a bin is
        // still mapped by name but adds no bin to the queries.
        for (Map.Entry<String, EciQcPosition> ecsEciQcPositionEntry : ecsEciQcPositionMap.entrySet()) {
            EciQcPosition eciQcPosition = ecsEciQcPositionEntry.getValue();
            //May be invalid.  Just log it but not throw the error.
            if (eciQcPosition.getLocPosition() != null) {
                locPositionNameEcsPositionMap.put(eciQcPosition.getLocPosition().getPosName(), ecsEciQcPositionEntry.getKey());
                //May be invalid.  Just log it but not throw the error.
                if (eciQcPosition.getLocPosition().getPosBin() != null) {
                    qcTpBinGkeys.add(eciQcPosition.getLocPosition().getPosBin().getAbnGkey());
                } else {
                    LOGGER.error("The loc position posBin is null for EciQcPosition [" + eciQcPosition + "].  Skipping the position.");
                }
            } else {
                LOGGER.error("The loc position is null for EciQcPosition [" + eciQcPosition + "].  Skipping the position.");
            }
        }
        //query for all CHEs in those bins currently
        DomainQuery cheLastPositionQuery = QueryUtils.createDomainQuery("Che")
                .addDqField(ArgoField.CHE_GKEY)
                .addDqField(ArgoField.CHE_ID)
                .addDqField(ArgoField.CHE_SHORT_NAME)
                .addDqField(ArgoField.CHE_LAST_KNOWN_LOC_POS)
                .addDqPredicate(PredicateFactory.in(ArgoCompoundField.CHE_LAST_BIN, qcTpBinGkeys));
        // The show-active filter limits the result to active CHEs.
        cheLastPositionQuery.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        QueryResult cheQueryResult = HibernateApi.getInstance().findValuesByDomainQuery(cheLastPositionQuery);
        // With no CHEs both CHE passes are skipped, but the UFV query below still runs for the
        // same bins.
        if (cheQueryResult.getTotalResultCount() > 0) {
            // CHE id to the name of its last known LocPosition; a CHE without one is absent here
            // and is placed by neither pass.
            Map<Long, String> cheIdLocPositionNameMap = new HashMap<>();
            //CHEs found with no work instruction.
            Map<Long, String> cheIdsWithoutWis = new HashMap();
            // Every CHE starts as one without a WI; the WI pass removes those it finds carrying
            // something.
            for (int i = 0; i < cheQueryResult.getTotalResultCount(); i++) {
                ValueHolder cheVh = cheQueryResult.getValueHolder(i);
                Long cheId = (Long) cheVh.getFieldValue(ArgoField.CHE_ID);
                LocPosition cheLastKnownPos = (LocPosition) cheVh.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
                //A CHE may have no last known position, if brand new, or some such reason.  So just check.
                if (cheLastKnownPos != null) {
                    cheIdLocPositionNameMap.put(cheId, cheLastKnownPos.getPosName());
                }
                // Holds the short name, used both to match ECS references and as the
                // CRANE_POS_CHE_NAME of the entries built in the second pass.
                cheIdsWithoutWis.put(cheId, (String) cheVh.getFieldValue(ArgoField.CHE_SHORT_NAME));
            }
            // WIs in CARRY_UNDERWAY whose carrying CHE is one of the placed CHEs, ordered by WI
            // gkey so entries are added in a stable order.
            DomainQuery wisCarriedByCheQuery = QueryUtils.createDomainQuery("WorkInstruction")
                    //ID of the che carrying
                    .addDqField(MovesField.MVHS_CARRY_CHE_INDEX)
                    .addDqField(MovesField.WI_TWIN_WITH)
                    .addDqField(MovesCompoundField.WI_ITV_SHORT_NAME)
                    .addDqField(MovesCompoundField.WI_UYV_UFV_UNIT_ID)
                    .addDqField(MovesCompoundField.WI_UYV_UFV_UNIT_REFERENCE)
                    .addDqField(MovesCompoundField.WI_MOVE_KIND)
                    .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY))
                    .addDqPredicate(PredicateFactory.in(MovesField.MVHS_CARRY_CHE_INDEX, cheIdLocPositionNameMap.keySet()))
                    .addDqOrdering(Ordering.asc(MovesField.WI_GKEY));
            QueryResult wisCarriedBychesQr = HibernateApi.getInstance().findValuesByDomainQuery(wisCarriedByCheQuery);
            for (int i = 0; i < wisCarriedBychesQr.getTotalResultCount(); i++) {
                ValueHolder wiVh = wisCarriedBychesQr.getValueHolder(i);
                // The carrying CHE's id links the WI back to that CHE's position name and to
                // cheIdsWithoutWis.
                Long wiCheId = (Long) wiVh.getFieldValue(MovesField.MVHS_CARRY_CHE_INDEX);
                ValueObject vao = new ValueObject("");
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_REFERENCE, wiVh.getFieldValue(MovesCompoundField.WI_UYV_UFV_UNIT_REFERENCE));
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_ID, wiVh.getFieldValue(MovesCompoundField.WI_UYV_UFV_UNIT_ID));
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_EQUIPMENT_LENGTH, null);
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_CHE_NAME, wiVh.getFieldValue(MovesCompoundField.WI_ITV_SHORT_NAME));
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_MOVE_KIND, wiVh.getFieldValue(MovesCompoundField.WI_MOVE_KIND));
                TwinWithEnum twinWithEnum = (TwinWithEnum) wiVh.getFieldValue(MovesField.WI_TWIN_WITH);
                CarryPositionEnum carryPosition;
                // A WI that is not twinned is placed at CENTER; twinned ones go through
                // figureOutCarryPosition.
                if (twinWithEnum == null || TwinWithEnum.NONE.equals(twinWithEnum)) {
                    carryPosition = CarryPositionEnum.CENTER;
                    LOGGER.error("The wiItvDispatchOrder is null for WI gkey [" + wiVh.getFieldValue(MovesField.WI_GKEY) + "].  Assume position is CENTER.");
                } else {
                    carryPosition = figureOutCarryPosition(twinWithEnum);
                }
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_CARRY_POSITION, carryPosition);
                // Always found for rows of this query, whose predicate used this map's keys.
                String locPositionName = cheIdLocPositionNameMap.get(wiCheId);
                if (locPositionName != null) {
                    // Null if the CHE's position name matches no filtered ECS position; the entry
                    // is then stored under the null key, if the caller's map accepts one.
                    String ecsPosition = locPositionNameEcsPositionMap.get(locPositionName);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("populateChesAndUnitsAtQcTp: CHE " + wiVh.getFieldValue(MovesCompoundField.WI_ITV_SHORT_NAME) + " carrying WI: "
                                + wiVh.getFieldValue(MovesCompoundField.WI_UYV_UFV_UNIT_ID) + " has ecsPosition " + ecsPosition);
                    }
                    // Appends, so several WIs carried by one CHE, or by CHEs at the same position,
                    // share one list.
                    if (inOutPositionUnitVhMap.containsKey(ecsPosition)) {
                        List<ValueMap> valueMapList = inOutPositionUnitVhMap.get(ecsPosition);
                        valueMapList.add(vao);
                    } else {
                        List<ValueMap> valueMapList = new ArrayList();
                        valueMapList.add(vao);
                        inOutPositionUnitVhMap.put(ecsPosition, valueMapList);
                    }

                }
                //The CHE has a WI, so it is no longer one without work instructions.
                if (cheIdsWithoutWis.containsKey(wiCheId)) {
                    // A CHE carrying at least one WI leaves the second pass, so it never also gets
                    // a reference-only entry.
                    cheIdsWithoutWis.remove(wiCheId);
                }
            }
            //process those without work instructions
            for (Map.Entry<Long, String> cheIdShortNameEntry : cheIdsWithoutWis.entrySet()) {
                // Only CHEs with a known last position name can be placed; the others are left
                // out.
                String locPositionName = cheIdLocPositionNameMap.get(cheIdShortNameEntry.getKey());
                if (locPositionName != null) {
                    //find out if there is a unit reference in the map for this CHE.
                    List<String> unidentifiedUnits = getUnidentifiedReferences(inPositionUnitReferenceMap, cheIdShortNameEntry.getValue());
                    // May be null, as in the WI pass.
                    String ecsPosition = locPositionNameEcsPositionMap.get(locPositionName);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("populateChesAndUnitsAtQcTp: CHE " + cheIdShortNameEntry.getValue() + " without a WI, has ecsPosition " + ecsPosition);
                    }
                    // Each CHE builds a fresh list that is then stored with put, which takes the
                    // place of any list already under ecsPosition, including WI entries from the
                    // pass above for another CHE at the same position.
                    List<ValueMap> valueMapList = new ArrayList();
                    //If the list is > 1 we will assume that there is one in the fore and one in the aft.
                    for (String unitReference : unidentifiedUnits) {
                        // getUnidentifiedReferences returns at least one element, so each CHE
                        // yields at least one entry, with a null reference when nothing matched.
                        // With one reference the carry position is null; with more, the first is
                        // FWD and the rest AFT, so three references give FWD, AFT, AFT.
                        ValueObject vao = new ValueObject("");
                        vao.setFieldValue(ControlBizMetafield.CRANE_POS_CHE_NAME, cheIdShortNameEntry.getValue());
                        vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_REFERENCE, unitReference);
                        vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_ID, null);
                        vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_EQUIPMENT_LENGTH, null);
                        vao.setFieldValue(ControlBizMetafield.CRANE_POS_MOVE_KIND, null);
                        //If only one, we don't know where it is so set as null.
                        vao.setFieldValue(ControlBizMetafield.CRANE_POS_CARRY_POSITION, unidentifiedUnits.size() == 1 ? null : (!valueMapList.isEmpty() ? CarryPositionEnum.AFT : CarryPositionEnum.FWD));
                        valueMapList.add(vao);
                    }
                    inOutPositionUnitVhMap.put(ecsPosition, valueMapList);
                }
            }
        }

        // Units whose position bin is one of the QCTP/QCLANE bins, read whether or not any CHE was
        // found; these entries carry unit id and length but no CHE.
        DomainQuery ufvLastPositionQuery = QueryUtils.createDomainQuery("UnitFacilityVisit")
                .addDqField(InventoryField.UFV_GKEY)
                .addDqField(InventoryField.UFV_LAST_KNOWN_POSITION)
                .addDqField(InventoryCompoundField.UFV_PRIMARY_EQ_ID_FULL)
                .addDqField(InventoryCompoundField.UFV_PRIMARY_EQ_BASIC_LENGTH)
                .addDqPredicate(PredicateFactory.in(UnitField.UFV_POS_BIN, qcTpBinGkeys));
        // Same show-active filter as the CHE query.
        ufvLastPositionQuery.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        QueryResult ufvQueryResult = HibernateApi.getInstance().findValuesByDomainQuery(ufvLastPositionQuery);
        if (ufvQueryResult.getTotalResultCount() > 0) {
            for (int i = 0; i < ufvQueryResult.getTotalResultCount(); i++) {
                ValueHolder ufvVh = ufvQueryResult.getValueHolder(i);

                if (LOGGER.isDebugEnabled()) {
                    String eqId = (String)ufvVh.getFieldValue(InventoryCompoundField.UFV_PRIMARY_EQ_ID_FULL);
                    LOGGER.debug("populateChesAndUnitsAtQcTp: Processing ufvQueryResult at " + i + " as unit " + eqId);
                }

                // A UFV without a last known position is skipped.
                LocPosition locPosition = (LocPosition) ufvVh.getFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("populateChesAndUnitsAtQcTp: Processing ufvQueryResult at " + i + " with position " + locPosition);
                }

                if (locPosition != null) {
                    String ecsPosition = locPositionNameEcsPositionMap.get(locPosition.getPosName());
                    Object unitId = ufvVh.getFieldValue(InventoryCompoundField.UFV_PRIMARY_EQ_ID_FULL);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("populateChesAndUnitsAtQcTp: ECSPosition for locPosition " + locPosition + " is " + ecsPosition);
                    }
                    //Note that a null position can occur if the QC does not have a position defined that exactly matches
                    //the one defined.  Regardless, since we know the unit is there, we shall let it be shown.
                    ValueObject vao = new ValueObject("");
                    // Reference, CHE, move kind and carry position are left null, as this
                    // inventory query does not supply them.
                    vao.setFieldValue(ControlBizMetafield.CRANE_POS_CHE_NAME, null);
                    vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_REFERENCE, null);
                    vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_ID, unitId);
                    vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_EQUIPMENT_LENGTH, ufvVh.getFieldValue(InventoryCompoundField.UFV_PRIMARY_EQ_BASIC_LENGTH));
                    vao.setFieldValue(ControlBizMetafield.CRANE_POS_MOVE_KIND, null);
                    vao.setFieldValue(ControlBizMetafield.CRANE_POS_CARRY_POSITION, null);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("populateChesAndUnitsAtQcTp: Setting VaO for unit " + unitId + " as at position " + ecsPosition);
                    }

                    // Appends to any list already there, including those filled by the CHE passes
                    // above.
                    if (inOutPositionUnitVhMap.containsKey(ecsPosition)) {
                        List<ValueMap> valueMapList = inOutPositionUnitVhMap.get(ecsPosition);
                        valueMapList.add(vao);
                    } else {
                        List<ValueMap> valueMapList = new ArrayList();
                        valueMapList.add(vao);
                        inOutPositionUnitVhMap.put(ecsPosition, valueMapList);
                    }
                }
            }
        }
    }


    /**
     * Collects keys of the reference map that contain the CHE short name as a substring, so a name
     * such as T1 also matches keys containing T12. With no map or no match it returns a
     * one-element list holding null, which the caller turns into one entry with no unit reference.
     */
    private static List<String> getUnidentifiedReferences(@Nullable Map<String, String> inPositionUnitReferenceMap, @NotNull String inCheName) {
        List<String> unitReferences = new ArrayList<>();
        if (inPositionUnitReferenceMap != null) {
            for (String unitReferenceInMap : inPositionUnitReferenceMap.keySet()) {
                if (unitReferenceInMap.contains(inCheName)) {
                    unitReferences.add(unitReferenceInMap);
                }
            }
        }
        if (unitReferences.isEmpty()) {
            unitReferences.add(null);
        }
        return unitReferences;
    }


    /**
     * Maps a twin flag to a carry position: NEXT gives FWD, PREV gives AFT, and null or any other
     * value gives UNKNOWN.
     */
    private static CarryPositionEnum figureOutCarryPosition(@Nullable TwinWithEnum inTwinWithEnum) {
        CarryPositionEnum cpEnum = CarryPositionEnum.UNKNOWN;
        if (inTwinWithEnum != null) {
            if (TwinWithEnum.NEXT.equals(inTwinWithEnum)) {
                cpEnum = CarryPositionEnum.FWD;
            } else if (TwinWithEnum.PREV.equals(inTwinWithEnum)) {
                cpEnum = CarryPositionEnum.AFT;
            }
        }
        return cpEnum;
    }


    /**
     * This method will determine what units are on the QC for CraneRate.  This uses a different query from the
     * conventional populateUnitsOnPlatformTrolleyAndApron method, based on the latest occupancy of the positions.
     *
     * This method will also return lastMainTrolleyActivityTime as Date if that positions is among the ones sending ECS
     * messages for the qc, and if that qc is considered "active" (has had a move of its main trolley in some specified
     * length of time in the past.)
     * @param inQcActivityThresholdInSecs Time in seconds within which a main trolley move makes the QC active; null to skip the check
     */
    public static Date populateUnitsOnPlatformTrolleyAndApronForPushrate(Map<String, EciQcPosition> inEcsEciQcPositionMap,
                                                                         Map<String, List<ValueMap>> inOutPositionUnitVhMap,
                                                                         String inQcName, @Nullable Integer inQcActivityThresholdInSecs) {
        // Occupancy is tracked for platform and spreader positions; stack positions are filtered
        // separately.
        List<EciPosType> qcPosTypes = Lists.newArrayList(EciPosType.QCPLATFORM, EciPosType.QCSPREADER);
        Map<String, EciQcPosition> qcEcsEciPositionMap = CraneEciPositionHelper.filterQcPositionsForType(inEcsEciQcPositionMap, qcPosTypes);
        List<EciPosType> qcStackPosTypes = Lists.newArrayList(EciPosType.QCSTACK);
        Map<String, EciQcPosition> qcEcsStackPositionMap = CraneEciPositionHelper.filterQcPositionsForType(inEcsEciQcPositionMap, qcStackPosTypes);
        // Drops the apron key from the stack map in place, so the stack key set taken below
        // excludes it too.
        Set<String> ecsQcStackPositionSet = removeGeneralApronPositions(inEcsEciQcPositionMap, qcEcsStackPositionMap);

        // Reverse lookup from EciQcPosition to ECS name for the incompatibility checks; if two ECS
        // names share one EciQcPosition, invertMap keeps only one of them.
        Map<EciQcPosition, String> qcEciEcsPositionMap = MapUtils.invertMap(qcEcsEciPositionMap);
        Set<String> qcPlatformTrolleyPositions = qcEcsEciPositionMap.keySet();
        Set<String> qcSpecificStackPositions = qcEcsStackPositionMap.keySet();
        // Events of the latest occupant references of these positions, newest first, which the
        // scan in populateQcPositionsWithUnitInfo relies on.
        QueryResult qr = getEcEventsForLatestOccupancy(inQcName, qcPlatformTrolleyPositions);
        Date qcLastActivityDate = null;
        // true selects de-duplicated reference tracking; a non-null threshold turns on the
        // activity check whose result is returned.
        qcLastActivityDate = populateQcPositionsWithUnitInfo(inOutPositionUnitVhMap, true, inQcActivityThresholdInSecs, qcEcsEciPositionMap, ecsQcStackPositionSet, qcEciEcsPositionMap, qcPlatformTrolleyPositions, qcSpecificStackPositions, qr);
        return qcLastActivityDate;
    }


    /**
     * Same flow as the push-rate variant, but events come from incomplete work assignments of the
     * QC, references are tracked without de-duplication, and no activity check runs, so the
     * returned date is ignored.
     */
    public static void populateUnitsOnPlatformTrolleyAndApron(Map<String, EciQcPosition> inEcsEciQcPositionMap,
                                                              Map<String, List<ValueMap>> inOutPositionUnitVhMap, String inQcName) {
        List<EciPosType> qcPosTypes = new ArrayList<>();
        qcPosTypes.add(EciPosType.QCPLATFORM);
        qcPosTypes.add(EciPosType.QCSPREADER);
        Map<String, EciQcPosition> qcEcsEciPositionMap = CraneEciPositionHelper.filterQcPositionsForType(inEcsEciQcPositionMap, qcPosTypes);
        // The type list is cleared and reused for the stack filter.
        qcPosTypes.clear();
        qcPosTypes.add(EciPosType.QCSTACK);
        Map<String, EciQcPosition> qcEcsStackPositionMap = CraneEciPositionHelper.filterQcPositionsForType(inEcsEciQcPositionMap, qcPosTypes);
        Set<String> ecsQcStackPositionSet = removeGeneralApronPositions(inEcsEciQcPositionMap, qcEcsStackPositionMap);

        Map<EciQcPosition, String> qcEciEcsPositionMap = MapUtils.invertMap(qcEcsEciPositionMap);
        Set<String> qcPlatformTrolleyPositions = qcEcsEciPositionMap.keySet();
        Set<String> qcSpecificStackPositions = qcEcsStackPositionMap.keySet();
        QueryResult qr = getEcEventsOnQcFilteredByIncompleteQcWorkAssignments(inQcName);
        populateQcPositionsWithUnitInfo(inOutPositionUnitVhMap, false, null, qcEcsEciPositionMap,
                                        ecsQcStackPositionSet, qcEciEcsPositionMap, qcPlatformTrolleyPositions, qcSpecificStackPositions, qr);
    }

    /**
     * Returns the stack ECS names other than the apron one and, as a side effect, removes the
     * apron entry from inQcEcsStackPositionMap. If the QC has no apron position, equals(null) is
     * false and nothing is removed.
     */
    @NotNull
    protected static Set<String> removeGeneralApronPositions(Map<String, EciQcPosition> inEcsEciQcPositionMap, Map<String, EciQcPosition> inQcEcsStackPositionMap) {
        String ecsApronPosition = CraneEciPositionHelper.getEcsApronPosition(inEcsEciQcPositionMap);

        Set<String> ecsQcStackPositionSet = new HashSet<>();
        //removing general "Apron" position from latest QCStack positions
        Iterator<Map.Entry<String, EciQcPosition>> ecsEciPositionIterator = inQcEcsStackPositionMap.entrySet().iterator();
        // Removal goes through the iterator so the map can change while it is walked.
        while (ecsEciPositionIterator.hasNext()) {
            Map.Entry<String, EciQcPosition> ecsEciQcPositionEntry = ecsEciPositionIterator.next();
            if (ecsEciQcPositionEntry.getKey().equals(ecsApronPosition)) {
                //since the Certain QCStack position maps to same Apron position, remove it from the map
                ecsEciPositionIterator.remove();
            } else {
                ecsQcStackPositionSet.add(ecsEciQcPositionEntry.getKey());
            }
        }
        return ecsQcStackPositionSet;
    }

    /**
     * Adds at most one entry per unit reference. The first row for a platform or spreader position
     * claims it and its incompatible positions; later rows for those positions only record their
     * reference, which keeps that unit from being shown anywhere. At QC specific stack positions
     * only events without a unit id produce entries. With a threshold, it returns the timestamp of
     * the newest main trolley or vessel event later than now minus the threshold, else null.
     */
    protected static Date populateQcPositionsWithUnitInfo(Map<String, List<ValueMap>> inOutPositionUnitVhMap,
                                                          boolean inUsingLatestOccupancyQuery, @Nullable Integer inIsQcActiveThresholdInSecs, Map<String, EciQcPosition> inQcEcsEciPositionMap,
                                                          Set<String> inEcsQcStackPositionSet,
                                                          Map<EciQcPosition, String> inQcEciEcsPositionMap,
                                                          Set<String> inQcPlatformTrolleyPositions, Set<String> inQcSpecificStackPositions,
                                                          QueryResult inQr) {
        boolean isQcActive = false;
        Date lastMainTrolleyActivityTime = null;
        // Example: a 240 s threshold at 10:00:00 gives 09:56:00; a null threshold turns the
        // activity check off.
        Date timeThreshold = inIsQcActiveThresholdInSecs == null ? null :  DateUtils.addSeconds(ArgoUtils.timeNow(), -inIsQcActiveThresholdInSecs);
        // References already placed or suppressed; once a reference is here, no later row for it
        // produces an entry.
        List<String> unitReferenceList = new ArrayList<>();
        // ECS positions whose occupant is settled: those seen in a newer row and those made
        // incompatible by one.
        List<String> latestOccupiedPositionsList = new ArrayList<>();
        // Rows are used in query order; both query helpers sort newest first, so the first row for
        // a reference or a position is its latest.
        for (int i = 0; i < inQr.getTotalResultCount(); i++) {
            String position = (String) inQr.getValue(i, ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID);
            String unitReference = (String) inQr.getValue(i, ArgoField.ECEVENT_UNIT_REFERENCE);
            Date timeStamp = (Date) inQr.getValue(i, ArgoField.ECEVENT_TIMESTAMP);
            // Rows without a position or reference can be neither placed nor tracked.
            if (position == null || unitReference == null) {
                continue;
            }

            // Checked until the first hit, after which isQcActive stops further checks; since rows
            // come newest first, that hit is the newest qualifying event.
            if (timeThreshold != null && !isQcActive &&
                ((position.contains(EciPosType.QCSPREADER.name()) && position.contains(MAIN_TROLLEY_DESIGNATION)) ||
                 position.contains(EciPosType.VESSEL.name()))) {
                // A null timestamp, or one not after the threshold, does not count and scanning
                // goes on.
                if (timeStamp != null && timeStamp.after(timeThreshold)) {
                    lastMainTrolleyActivityTime = timeStamp;
                    isQcActive = true;
                }
            }

            // Occupancy rules apply only to platform and spreader positions; other rows go
            // straight to the display check.
            if (inQcEcsEciPositionMap.containsKey(position)) {
                // A newer row already settled this position, so this older occupant is only
                // recorded. Example: rows (P1, A) then (P1, B) show A at P1, while B is recorded
                // and so hidden.
                if (latestOccupiedPositionsList.contains(position)) {
                    //as we already consider position info, we don't want the previous occupants to be shown
                    if (inUsingLatestOccupancyQuery) {
                        // Latest-occupancy mode keeps each reference once; the other mode may add
                        // duplicates, which only affect contains checks.
                        if (!unitReferenceList.contains(unitReference)) {
                            unitReferenceList.add(unitReference);
                        }
                    } else {
                        unitReferenceList.add(unitReference);
                    }
                } else {
                    //remember the position for which we have valid info
                    latestOccupiedPositionsList.add(position);
                    //we also need to now mark information of all the ECS Positions incompatible to above ecsPosition
                    List<String> incompatiblePositions = getIncompatibleEcsPositions(inQcEcsEciPositionMap.get(position),
                                                                                     inQcEciEcsPositionMap);
                    // Example: a centred platform position claims the non-centred platform
                    // positions with the same hoist position on the same QC, so their older
                    // occupants are hidden.
                    for (String incompatiblePosition : incompatiblePositions) {
                        //only add the incompatible ecsPosition to list if there is no valid info about incompatible positions already
                        if (!latestOccupiedPositionsList.contains(incompatiblePosition)) {
                            // Positions already settled are not added twice.
                            latestOccupiedPositionsList.add(incompatiblePosition);
                        }
                    }
                }
            }

            // Skips the row if its position already has a list that is not a QC specific stack
            // list, whether from this loop or from the caller, or if the unit was already placed
            // or suppressed; stack positions can thus collect several units.
            if ((inOutPositionUnitVhMap.containsKey(position) && !inQcSpecificStackPositions.contains(position)) ||
                (unitReferenceList.contains(unitReference))) {
                // Recording the reference keeps the unit suppressed for the later, older rows.
                if (!unitReferenceList.contains(unitReference)) {
                    unitReferenceList.add(unitReference);
                }
                continue;
            } else {
                // Added before the stack check, so a unit skipped at a stack position below is
                // still not shown anywhere later.
                unitReferenceList.add(unitReference);
                Object unitId = inQr.getValue(i, ArgoField.ECEVENT_UNIT_ID_NAME);
                // At QC specific stack positions, only events without a unit id produce an entry.
                if (inEcsQcStackPositionSet.contains(position) && unitId != null) {
                    continue;
                }
                ValueObject vao = new ValueObject("");
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_REFERENCE, inQr.getValue(i, ArgoField.ECEVENT_UNIT_REFERENCE));
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_ID, unitId);
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_UNIT_EQUIPMENT_LENGTH, null);
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_CHE_NAME, inQr.getValue(i, ArgoField.ECEVENT_CHE_NAME));
                // The event holds the move kind as text; it becomes a WiMoveKindEnum, or null when
                // absent.
                String moveKindStr = (String) inQr.getValue(i, ArgoField.ECEVENT_MOVE_KIND);
                WiMoveKindEnum moveKindEnum;
                if (moveKindStr == null) {
                    moveKindEnum = null;
                } else {
                    try {
                        // If getEnum throws, the value is logged and stored as null, so one bad
                        // row does not stop the scan.
                        moveKindEnum = WiMoveKindEnum.getEnum(moveKindStr);
                    } catch (Exception ex) {
                        moveKindEnum = null;
                        LOGGER.error("Problem getting WiMoveKindEnum for [" + moveKindStr + "]  Assume move kind is null." + ex);
                    }
                }
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_MOVE_KIND, moveKindEnum);
                vao.setFieldValue(ControlBizMetafield.CRANE_POS_CARRY_POSITION, null);
                // Creates the list on first use for this position and stores it back each time.
                List<ValueMap> valueMapList = inOutPositionUnitVhMap.get(position);
                if (valueMapList == null) {
                    valueMapList = new ArrayList<>();
                }
                valueMapList.add(vao);
                inOutPositionUnitVhMap.put(position, valueMapList);
            }
        }
        //Keep only the platform/trolley and QC specific stack positions in the result.
        Iterator<Map.Entry<String, List<ValueMap>>> entryIterator = inOutPositionUnitVhMap.entrySet().iterator();
        // Runs after the scan: any key outside the platform/spreader and QC specific stack sets is
        // removed, including keys the caller stored earlier, for example under the apron or QCTP
        // positions, which still took part in the checks above.
        while (entryIterator.hasNext()) {
            Map.Entry<String, List<ValueMap>> entry = entryIterator.next();
            String ecsPosition = entry.getKey();
            if (!inQcPlatformTrolleyPositions.contains(ecsPosition) && !inQcSpecificStackPositions.contains(ecsPosition)) {
                entryIterator.remove();
            }
        }
        // Null when no threshold was given or no qualifying event was later than it.
        return lastMainTrolleyActivityTime;
    }

    /*
     * Finds the latest unit reference for each given platform/trolley position of the QC, then returns the QCFL/QCPL
     * events of the QC for those unit references, latest first.
     */
    @NotNull
    protected static QueryResult getEcEventsForLatestOccupancy(String inQcName, Set<String> inQcPlatformTrolleyPositions) {
        String[] eventTypes = new String[]{"QCFL", "QCPL"};

        // First query: this QC's QCFL and QCPL events at the given positions, newest first, to
        // learn each position's latest occupant.
        DomainQuery latestQcPosOccupancyDq = QueryUtils.createDomainQuery("EcEvent")
                .addDqField(ArgoField.ECEVENT_UNIT_REFERENCE)
                .addDqField(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID)
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inQcName))
                .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID, inQcPlatformTrolleyPositions))
                .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, eventTypes))
                .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP));
        QueryResult qcLatestOccupiedPositions = HibernateApi.getInstance().findValuesByDomainQuery(latestQcPosOccupancyDq);
        if (qcLatestOccupiedPositions.getCurrentResultCount() > 0) {
            //Add position and unit reference as map to maintain the list
            Map<String, String> occupiedPositions = new HashMap<>();
            for (int i = 0; i < qcLatestOccupiedPositions.getCurrentResultCount(); i++) {
                String unitReference = (String) qcLatestOccupiedPositions.getValue(i, ArgoField.ECEVENT_UNIT_REFERENCE);
                String posId = (String) qcLatestOccupiedPositions.getValue(i, ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID);
                // putIfAbsent keeps the first, newest reference per position. Example: rows (P1,
                // A, 10:05), (P2, C, 10:03), (P1, B, 10:01) give {P1: A, P2: C}.
                occupiedPositions.putIfAbsent(posId, unitReference);
            }
            // Second query: all of this QC's QCFL and QCPL events for those references at any
            // position, newest first, with every field the scan reads, so each unit is placed at
            // its newest position.
            DomainQuery domainQuery = QueryUtils.createDomainQuery("EcEvent")
                    .addDqField(ArgoField.ECEVENT_UNIT_REFERENCE)
                    .addDqField(ArgoField.ECEVENT_UNIT_ID_NAME)
                    .addDqField(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID)
                    .addDqField(ArgoField.ECEVENT_MOVE_KIND)
                    .addDqField(ArgoField.ECEVENT_CHE_NAME)
                    .addDqField(ArgoField.ECEVENT_TIMESTAMP)
                    .addDqField(ArgoField.ECEVENT_TYPE_DESCRIPTION)
                    .addDqField(ArgoField.ECEVENT_GKEY)
                    .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inQcName))
                    .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_UNIT_REFERENCE, occupiedPositions.values()))
                    .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, eventTypes))
                    .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP));
            return HibernateApi.getInstance().findValuesByDomainQuery(domainQuery);
        }
        // With no occupancy rows the empty first result is returned, which gives the scan nothing
        // to place.
        return qcLatestOccupiedPositions;
    }

    /*
     * Returns the QCFL/QCPL events of the QC whose work assignment is not completed, rejected or aborted, latest first.
     */
    protected static QueryResult getEcEventsOnQcFilteredByIncompleteQcWorkAssignments(String inQcName) {
        String[] eventTypes = new String[]{"QCFL", "QCPL"};
        // Work assignments in these statuses count as finished, and events tied to them are left
        // out.
        WaStatusEnum[] waStatuses = new WaStatusEnum[]{WaStatusEnum.COMPLETED, WaStatusEnum.REJECTED, WaStatusEnum.ABORTED};
        // Correlated subquery: matches the work assignment whose gkey equals the outer event's
        // work assignment gkey and whose status is not one of the finished ones.
        DomainQuery existsNotCompleteWaSubQuery = QueryUtils.createDomainQuery("WorkAssignment")
                .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY,
                        OuterQueryMetafieldId.valueOf(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)))
                .addDqPredicate(PredicateFactoryBase.not(
                        PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, waStatuses)));
        // Only this QC's QCFL and QCPL events with such a work assignment, newest first, with
        // event gkey breaking timestamp ties so the scan order is fixed.
        DomainQuery domainQuery = QueryUtils.createDomainQuery("EcEvent")
                .addDqField(ArgoField.ECEVENT_UNIT_REFERENCE)
                .addDqField(ArgoField.ECEVENT_UNIT_ID_NAME)
                .addDqField(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID)
                .addDqField(ArgoField.ECEVENT_MOVE_KIND)
                .addDqField(ArgoField.ECEVENT_CHE_NAME)
                .addDqField(ArgoField.ECEVENT_TIMESTAMP)
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inQcName))
                .addDqPredicate(PredicateFactoryBase.subQueryExists(existsNotCompleteWaSubQuery))
                .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, eventTypes))
                .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP))
                .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_GKEY));
        return HibernateApi.getInstance().findValuesByDomainQuery(domainQuery);
    }

    /**
     * The method returns the last main trolley activity date if the QC has been active within the threshold, else null.
     *
     * @param inTimeOutLimit Time in seconds back from now for which events are queried
     * @param inIsQcActiveThresholdInSecs Time in seconds to determine whether QC has been active in the last e.g. 240 seconds, 5 mins, etc.
     */
    @Nullable
    public static Date determineQcActivityThroughEcEvents(int inTimeOutLimit, String inQcName, int inIsQcActiveThresholdInSecs) {
        // Times the query and logs the interval at DEBUG.
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        String[] eventTypes = new String[]{"QCFL", "QCPL"};
        // Lower bound on the events read; the activity threshold is applied separately, so a limit
        // shorter than the threshold narrows the window further.
        Date cutoff = DateUtils.addSeconds(ArgoUtils.timeNow(), -inTimeOutLimit);
        // Same event types and ordering as the incomplete work assignment query, but bounded by
        // the cutoff instead of a work assignment filter.
        DomainQuery domainQuery = QueryUtils.createDomainQuery("EcEvent")
                .addDqField(ArgoField.ECEVENT_UNIT_REFERENCE)
                .addDqField(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID)
                .addDqField(ArgoField.ECEVENT_CHE_NAME)
                .addDqField(ArgoField.ECEVENT_TIMESTAMP)
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inQcName))
                .addDqPredicate(PredicateFactory.ge(ArgoField.ECEVENT_TIMESTAMP, cutoff))
                .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, eventTypes))
                .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP))
                .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_GKEY));
        QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(domainQuery);
        ct.reportInterval("Time taken to query EcEvent table");
        boolean isQcActive = false;
        Date lastMainTrolleyActivityTime = null;
        // Example: timeout 600 s, threshold 240 s, now 12:00:00 reads events from 11:50:00 and
        // counts one after 11:56:00; a main trolley event at 11:57:30 is returned, while one at
        // 11:53:00 gives null.
        Date qcConsideredActiveDate = DateUtils.addSeconds(ArgoUtils.timeNow(), -inIsQcActiveThresholdInSecs);
        for (int i = 0; i < qr.getTotalResultCount(); i++) {
            String position = (String) qr.getValue(i, ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID);
            String unitReference = (String) qr.getValue(i, ArgoField.ECEVENT_UNIT_REFERENCE);
            Date timeStamp = (Date) qr.getValue(i, ArgoField.ECEVENT_TIMESTAMP);
            if (position == null || unitReference == null) {
                continue;
            }
            // Same main trolley test as in populateQcPositionsWithUnitInfo: QCSPREADER with the
            // main trolley designation, or any VESSEL position.
            if ((position.contains(EciPosType.QCSPREADER.name()) && position.contains(MAIN_TROLLEY_DESIGNATION))
                    || position.contains(EciPosType.VESSEL.name())) {
                if (timeStamp != null && timeStamp.after(qcConsideredActiveDate)) {
                    lastMainTrolleyActivityTime = timeStamp;
                    isQcActive = true;
                    // Rows are newest first, so the first qualifying row is the newest and the
                    // scan can stop.
                    break;
                }
            }
        }
        // Null when no main trolley or vessel event in the window is later than the activity
        // threshold.
        return lastMainTrolleyActivityTime;
    }

    /**
     * Returns the ECS names in the map that cannot be occupied together with the given position.
     * Another position qualifies only if it has a known orientation and the same QC name, position
     * type and hoist position, spreader positions also needing the same trolley type, and exactly
     * one of the two has a CENTER spreader position.
     */
    public static List<String> getIncompatibleEcsPositions(EciQcPosition inEciQcPosition, Map<EciQcPosition, String> inQcEciEcsPositionMap) {
        List<String> incompatibleEcsPositions = new ArrayList<>();
        // A position with no or unknown orientation conflicts with nothing.
        if (inEciQcPosition == null || inEciQcPosition.getQcSpreaderOrientation() == null ||
             inEciQcPosition.getQcSpreaderOrientation().isUnknownOrientation()) {
            return incompatibleEcsPositions;
        }
        //all incompatible positions has same "hoistPosition" and they have "Center" spreader orientation
        //also there are certain rules based on the Position types
        SpreaderOrientation.HoistPositionEnum thisHoistPosition = inEciQcPosition.getQcSpreaderOrientation().getHoistPosition();
        // Example: a landside CENTER platform position conflicts with a landside LOWBOLLARD
        // platform on the same QC but not with a waterside one; LOWBOLLARD and HIGHBOLLARD on the
        // same side do not conflict.
        SpreaderOrientation.SpreaderPositionEnum thisSpreaderPosition = inEciQcPosition.getQcSpreaderOrientation().getSpreaderPosition();
        String thisQcName = inEciQcPosition.getQcName();
        EciPosType thisPosType = inEciQcPosition.getEciPosType();
        EciCraneTrolleyType thisCraneTrolleyType = inEciQcPosition.getEciCraneTrolleyType();

        // The given position itself is in the map but never matches itself, since its spreader
        // positions are equal.
        for (Map.Entry<EciQcPosition, String> eciQcPositionStringEntry : inQcEciEcsPositionMap.entrySet()) {
            EciQcPosition eciQcPosition = eciQcPositionStringEntry.getKey();
            if (eciQcPosition.getQcSpreaderOrientation() == null || eciQcPosition.getQcSpreaderOrientation().isUnknownOrientation()) {
                continue;
            }
            if (thisQcName.equals(eciQcPosition.getQcName()) && thisPosType.equals(eciQcPosition.getEciPosType()) &&
                 thisHoistPosition.equals(eciQcPosition.getQcSpreaderOrientation().getHoistPosition()) &&
                 ((EciPosType.QCSPREADER == thisPosType && thisCraneTrolleyType == eciQcPosition.getEciCraneTrolleyType()) ||
                  EciPosType.QCPLATFORM == thisPosType || EciPosType.QCSTACK == thisPosType)) {
                //for QCSpreader both should have the same trolley type; for QCPlatform/QCStack the trolley type is not compared
                //now if one of them is having "Center" spreader orientation then another should not have the same
                //if "Center" spreader orientation matches to that of the other position, both of them are compatible
                if ((SpreaderOrientation.SpreaderPositionEnum.CENTER == thisSpreaderPosition &&
                     SpreaderOrientation.SpreaderPositionEnum.CENTER != eciQcPosition.getQcSpreaderOrientation().getSpreaderPosition()) ||
                    (SpreaderOrientation.SpreaderPositionEnum.CENTER != thisSpreaderPosition &&
                     SpreaderOrientation.SpreaderPositionEnum.CENTER == eciQcPosition.getQcSpreaderOrientation().getSpreaderPosition())) {
                    //incompatible
                    incompatibleEcsPositions.add(eciQcPositionStringEntry.getValue());
                }
                //Special case for the main trolley spreader: center and non-center hoist positions are incompatible
                if (EciPosType.QCSPREADER == thisPosType && EciCraneTrolleyType.MAIN == thisCraneTrolleyType &&
                     ((SpreaderOrientation.HoistPositionEnum.CENTER == thisHoistPosition &&
                       SpreaderOrientation.HoistPositionEnum.CENTER != eciQcPosition.getQcSpreaderOrientation().getHoistPosition()) ||
                      (SpreaderOrientation.HoistPositionEnum.CENTER != thisHoistPosition &&
                       SpreaderOrientation.HoistPositionEnum.CENTER == eciQcPosition.getQcSpreaderOrientation().getHoistPosition()))) {
                    //incompatible
                    incompatibleEcsPositions.add(eciQcPositionStringEntry.getValue());
                }
            }
        }
        return incompatibleEcsPositions;
    }

    /**
     * Returns false as soon as any QCSPREADER position of trolley type PORTAL has a non-empty
     * occupancy list; otherwise true, also when there is no portal position.
     */
    public static Boolean isPortalTrolleyAvailable(Map<String, EciQcPosition> inQcPositionsMap, Map<String, List<ValueMap>> inQcOccupancyMap) {
        for (Map.Entry<String, EciQcPosition> entry : inQcPositionsMap.entrySet()) {
            EciQcPosition eciQcPosition = entry.getValue();
            if (EciPosType.QCSPREADER.equals(eciQcPosition.getEciPosType()) && EciCraneTrolleyType.PORTAL.equals(eciQcPosition.getEciCraneTrolleyType())) {
                List<ValueMap> occupancyList = inQcOccupancyMap.get(entry.getKey());
                if (occupancyList != null && !occupancyList.isEmpty()) {
                    LOGGER.debug("Portal trolley is occupied");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts free platform slots per side from occupied QCPLATFORM positions and returns the 20ft
     * total if inCheckFor20ftPlatforms, else the 40ft total. Returns 0 at once if any occupied
     * platform has no spreader orientation.
     */
    public static Integer determineNumPlatformsAvailable(boolean inCheckFor20ftPlatforms, Map<String, EciQcPosition> inQcPositionsMap, Map<String, List<ValueMap>> inQcOccupancyMap) {
        // There are 2 sides on each qc  - "landside" and "waterside"
        // each of these sides can hold 2 20ft containers or 1 40ft container
        int landSide40Available = 1;
        // Each side starts with one 40ft slot and two 20ft slots.
        int waterSide40Available = 1;
        int landSide20Available = 2;
        int waterSide20Available = 2;
        @SuppressWarnings("unused")
        int num20ftPlatformSlotsAvailable = 0;
        @SuppressWarnings("unused")
        int num40ftPlatformSlotsAvailable = 0;

        for (Map.Entry<String, EciQcPosition> entry : inQcPositionsMap.entrySet()) {
            EciQcPosition eciQcPosition = entry.getValue();
            if (EciPosType.QCPLATFORM.equals(eciQcPosition.getEciPosType())) {
                List<ValueMap> occupancyList = inQcOccupancyMap.get(entry.getKey());
                // Unoccupied platform positions never reduce a count.
                if (occupancyList != null && !occupancyList.isEmpty()) {
                    if (eciQcPosition.getQcSpreaderOrientation() == null) {
                        LOGGER.debug("Could not determine number of platforms available on qc due to null spreader orientation");
                        return 0;
                    }
                    // check if landside - each landside 20ft position occupation means 1 less available slot
                    if (SpreaderOrientation.HoistPositionEnum.LANDSIDE.equals(eciQcPosition.getQcSpreaderOrientation().getHoistPosition())) {
                        // if this is spread then it means both 20ft platform slots on this side are occupied
                        if (SpreaderOrientation.SpreaderPositionEnum.CENTER.equals(eciQcPosition.getQcSpreaderOrientation().getSpreaderPosition())) {
                            // A centred unit fills the whole side: both 20ft slots and the 40ft
                            // slot.
                            landSide40Available--;
                            landSide20Available -= 2;
                        } else if (is20ftQcSpreaderPosition(eciQcPosition.getQcSpreaderOrientation().getSpreaderPosition())) {
                            // A bollard position fills one 20ft slot and blocks the 40ft slot; two
                            // on one side take the 40ft count to -1, which the clamping below
                            // turns into 0.
                            landSide40Available--;
                            landSide20Available--;
                        }
                        continue;
                    }

                    // Hoist positions other than LANDSIDE and WATERSIDE, and spreader positions
                    // other than CENTER or a bollard, change no count.
                    if (SpreaderOrientation.HoistPositionEnum.WATERSIDE.equals(eciQcPosition.getQcSpreaderOrientation().getHoistPosition())) {
                        if (SpreaderOrientation.SpreaderPositionEnum.CENTER.equals(eciQcPosition.getQcSpreaderOrientation().getSpreaderPosition())) {
                            waterSide40Available--;
                            waterSide20Available -= 2;
                        } else if (is20ftQcSpreaderPosition(eciQcPosition.getQcSpreaderOrientation().getSpreaderPosition())) {
                            waterSide40Available--;
                            waterSide20Available--;
                        }
                    }
                }
            }
        }

        // TODO Take care of a scenario of duplicate land/water side or duplicate 40/20 or 20/20 trailers
        num20ftPlatformSlotsAvailable = Math.max(0, waterSide20Available) + Math.max(0, landSide20Available);
        // Negative counts are clamped to 0 per side before summing. Example: landside LOWBOLLARD
        // and waterside CENTER occupied give 20ft 1 + 0 = 1 and 40ft 0 + 0 = 0.
        num40ftPlatformSlotsAvailable = Math.max(0, waterSide40Available) + Math.max(0, landSide40Available);

        LOGGER.debug("40ft Landside platform available: " + landSide40Available + " 40ft waterside platform available: " + waterSide40Available +
                " 20ft Landside platform available: " + landSide20Available + " 20ft waterside platform available: " + waterSide20Available);
        return inCheckFor20ftPlatforms ? num20ftPlatformSlotsAvailable : num40ftPlatformSlotsAvailable;
    }

    /**
     * True only for LOWBOLLARD and HIGHBOLLARD, the spreader positions counted above as filling
     * one 20ft slot.
     */
    public static boolean is20ftQcSpreaderPosition(@NotNull SpreaderOrientation.SpreaderPositionEnum inSpreaderPositionEnum) {
        return (SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD.equals(inSpreaderPositionEnum)
                || SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD.equals(inSpreaderPositionEnum));
    }

    /**
     * Declared last but set when the class is initialised, before any static method runs.
     */
    private static final Logger LOGGER = Logger.getLogger(CraneInventoryHelper.class);

}
