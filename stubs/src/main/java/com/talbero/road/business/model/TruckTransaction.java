package com.talbero.road.business.model;

import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.atoms.TranStatusEnum;
import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.util.TransactionTypeUtil;
import com.talbero.road.portal.configuration.CachedGateConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/** Stand-in for the host platform's truck transaction (one container job of a truck visit): only what this module calls. */
public class TruckTransaction extends HibernatingEntity {

    private Long _tranGkey;
    private TruckVisitDetails _tranTruckVisit;
    private TranSubTypeEnum _tranSubType;
    private TranStatusEnum _tranStatus;
    private Integer _tranSeqNbr;
    private String _tranStageId;
    private String _tranNextStageId;
    private String _tranExchangeAreaId;
    private ExchangeLane _tranAppointedExchangeLane;
    private ExchangeLane _tranExchangeLane;
    private EquipType _tranEquipType;
    private EquipNominalLengthEnum _tranEqoEqLength;
    private Double _tranCtrGrossWeight;
    private String _tranCtrNbr;
    private String _tranCtrNbrAssigned;
    private String _tranCtrTypeId;
    private String _tranLineId;
    private String _tranChsNbr;
    private Chassis _tranChassis;
    private Unit _tranUnit;
    private UnitFacilityVisit _tranUfv;
    private DoorDirectionEnum _tranCtrDoorDirection;
    private Integer _tranCtrTruckPosition;
    private Long _tranCtrCenterToChassisBackMm;
    private LocPosition _tranCtrPosition;
    private Date _tranHandled;
    private Date _tranCreated;
    private String _tranCreator;
    private String _tranNotes;
    private CarrierVisit _tranCarrierVisit;
    private String _tranTrkcId;
    private Integer _positionOnTruck;

    /** The statuses of a transaction still to be done. */
    public static final TranStatusEnum[] ACTIVE_STATUSES = {TranStatusEnum.OK};

    private static int _unitTranCreatedInterval;

    /** @return the stored TruckTransaction entities */
    @NotNull
    public static java.util.List<TruckTransaction> findAllTruckTransactions() {
        java.util.List<TruckTransaction> result = new java.util.ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("TruckTransaction"))) {
            result.add((TruckTransaction) found);
        }
        return result;
    }

    /** Sets the interval kept between the creation of a unit and that of its transaction. */
    public static void setUnitTranCreatedInterval(final int inInterval) {
        _unitTranCreatedInterval = inInterval;
    }

    /** @return a new stored transaction of the given kind on the truck visit, active and last in its sequence */
    @NotNull
    public static TruckTransaction create(@NotNull final TruckVisitDetails inTruckVisit, @NotNull final TranSubTypeEnum inSubType) {
        TruckTransaction transaction = new TruckTransaction();
        transaction.setTranTruckVisit(inTruckVisit);
        transaction.setTranSubType(inSubType);
        transaction.setTranStatus(TranStatusEnum.OK);
        transaction.setTranSeqNbr(inTruckVisit.getTvdtlsTruckTrans().size());
        transaction.setTranCreated(new Date());
        HibernateApi.getInstance().save(transaction);
        inTruckVisit.getTvdtlsTruckTrans().add(transaction);
        return transaction;
    }

    /** @return the stored transaction with the given key, or null */
    @Nullable
    public static TruckTransaction hydrate(@Nullable final Serializable inGkey) {
        return HibernateApi.getInstance().get(TruckTransaction.class, inGkey);
    }

    /** @return the stored transaction with the given key, or null */
    @Nullable
    public static TruckTransaction findTruckTransactionByGkey(@Nullable final Serializable inGkey) {
        return hydrate(inGkey);
    }

    /** @return the stored transaction with the given key, or null */
    @Nullable
    public static TruckTransaction loadByGkey(@Nullable final Serializable inGkey) {
        return hydrate(inGkey);
    }

    /**
     * @return the latest created (then highest keyed) stored transaction of the container whose status and whose truck visit's status are
     * among the given ones, or null
     */
    @Nullable
    public static TruckTransaction findLatestTruckTransactionByCtrNbr(@Nullable final String inCtrNbr,
                                                                      @NotNull final com.talbero.road.business.atoms.TruckVisitStatusEnum[] inTruckVisitStatuses,
                                                                      @NotNull final TranStatusEnum[] inTranStatuses) {
        TruckTransaction latest = null;
        for (TruckTransaction transaction : findAllTruckTransactions()) {
            boolean sameCtr = inCtrNbr != null && (inCtrNbr.equals(transaction.getTranCtrNbr()) || inCtrNbr.equals(transaction.getTranCtrNbrAssigned()));
            boolean tranStatusOk = Arrays.asList(inTranStatuses).contains(transaction.getTranStatus());
            boolean visitStatusOk = transaction.getTranTruckVisit() != null
                                    && Arrays.asList(inTruckVisitStatuses).contains(transaction.getTranTruckVisit().getTvdtlsStatus());
            if (sameCtr && tranStatusOk && visitStatusOk && (latest == null || isLater(transaction, latest))) {
                latest = transaction;
            }
        }
        return latest;
    }

    private static boolean isLater(@NotNull final TruckTransaction inFirst, @NotNull final TruckTransaction inSecond) {
        if (inFirst.getTranCreated() != null && inSecond.getTranCreated() != null && !inFirst.getTranCreated().equals(inSecond.getTranCreated())) {
            return inFirst.getTranCreated().after(inSecond.getTranCreated());
        }
        return inFirst.getTranGkey() != null && inSecond.getTranGkey() != null && inFirst.getTranGkey() > inSecond.getTranGkey();
    }

    /** Sets the sequence of the transaction on its truck visit. */
    public void setTranSeqNbr(final int inSeqNbr) {
        _tranSeqNbr = inSeqNbr;
    }

    /** Sets the sequence of the transaction on its truck visit. */
    public void setTranSeqNbr(final Integer inSeqNbr) {
        _tranSeqNbr = inSeqNbr;
    }

    /** @return the gate configuration of the transaction's truck visit, or null */
    @Nullable
    public CachedGateConfiguration getGateConfiguration() {
        return _tranTruckVisit == null ? null : _tranTruckVisit.getGateConfiguration();
    }

    /** @return the container number: the assigned one, else the one given */
    @Nullable
    public String getEqNbr() {
        return _tranCtrNbrAssigned != null ? _tranCtrNbrAssigned : _tranCtrNbr;
    }

    /** @return whether the transaction's status is an active one */
    public boolean isActive() {
        return Arrays.asList(ACTIVE_STATUSES).contains(_tranStatus);
    }

    /** @return whether the transaction delivers a container */
    public boolean isDelivery() {
        return TransactionTypeUtil.isDelivery(_tranSubType);
    }

    /** @return whether the transaction receives a container */
    public boolean isReceival() {
        return TransactionTypeUtil.isReceival(_tranSubType);
    }

    /** @return whether the transaction passes a container through */
    public boolean isThrough() {
        return TransactionTypeUtil.isThrough(_tranSubType);
    }

    /** @return whether the transaction is active and has entered a gate stage */
    public boolean isUnderway() {
        return isActive() && _tranStageId != null;
    }

    /** @return whether the transaction has been handled (at the yard) */
    public boolean wasHandled() {
        return _tranHandled != null;
    }

    /** @return whether the yard has processed the transaction: whether it was handled */
    public boolean isTransactionProcessedAtYard() {
        return wasHandled();
    }

    @Override
    public Serializable getPrimaryKey() {
        return _tranGkey;
    }

    /** @return the tran gkey */
    public Long getTranGkey() {
        return _tranGkey;
    }

    /** Sets the tran gkey. */
    public void setTranGkey(final Long inValue) {
        _tranGkey = inValue;
    }

    /** @return the tran truck visit */
    public TruckVisitDetails getTranTruckVisit() {
        return _tranTruckVisit;
    }

    /** Sets the tran truck visit. */
    public void setTranTruckVisit(final TruckVisitDetails inValue) {
        _tranTruckVisit = inValue;
    }

    /** @return the tran sub type */
    public TranSubTypeEnum getTranSubType() {
        return _tranSubType;
    }

    /** Sets the tran sub type. */
    public void setTranSubType(final TranSubTypeEnum inValue) {
        _tranSubType = inValue;
    }

    /** @return the tran status */
    public TranStatusEnum getTranStatus() {
        return _tranStatus;
    }

    /** Sets the tran status. */
    public void setTranStatus(final TranStatusEnum inValue) {
        _tranStatus = inValue;
    }

    /** @return the tran seq nbr */
    public Integer getTranSeqNbr() {
        return _tranSeqNbr;
    }

    /** @return the tran stage id */
    public String getTranStageId() {
        return _tranStageId;
    }

    /** Sets the tran stage id. */
    public void setTranStageId(final String inValue) {
        _tranStageId = inValue;
    }

    /** @return the tran next stage id */
    public String getTranNextStageId() {
        return _tranNextStageId;
    }

    /** Sets the tran next stage id. */
    public void setTranNextStageId(final String inValue) {
        _tranNextStageId = inValue;
    }

    /** @return the tran exchange area id */
    public String getTranExchangeAreaId() {
        return _tranExchangeAreaId;
    }

    /** Sets the tran exchange area id. */
    public void setTranExchangeAreaId(final String inValue) {
        _tranExchangeAreaId = inValue;
    }

    /** @return the tran appointed exchange lane */
    public ExchangeLane getTranAppointedExchangeLane() {
        return _tranAppointedExchangeLane;
    }

    /** Sets the tran appointed exchange lane. */
    public void setTranAppointedExchangeLane(final ExchangeLane inValue) {
        _tranAppointedExchangeLane = inValue;
    }

    /** @return the tran ctr nbr */
    public String getTranCtrNbr() {
        return _tranCtrNbr;
    }

    /** Sets the tran ctr nbr. */
    public void setTranCtrNbr(final String inValue) {
        _tranCtrNbr = inValue;
    }

    /** @return the tran ctr nbr assigned */
    public String getTranCtrNbrAssigned() {
        return _tranCtrNbrAssigned;
    }

    /** Sets the tran ctr nbr assigned. */
    public void setTranCtrNbrAssigned(final String inValue) {
        _tranCtrNbrAssigned = inValue;
    }

    /** @return the tran ctr type id */
    public String getTranCtrTypeId() {
        return _tranCtrTypeId;
    }

    /** Sets the tran ctr type id. */
    public void setTranCtrTypeId(final String inValue) {
        _tranCtrTypeId = inValue;
    }

    /** @return the tran line id */
    public String getTranLineId() {
        return _tranLineId;
    }

    /** Sets the tran line id. */
    public void setTranLineId(final String inValue) {
        _tranLineId = inValue;
    }

    /** @return the tran chs nbr */
    public String getTranChsNbr() {
        return _tranChsNbr;
    }

    /** Sets the tran chs nbr. */
    public void setTranChsNbr(final String inValue) {
        _tranChsNbr = inValue;
    }

    /** @return the tran chassis */
    public Chassis getTranChassis() {
        return _tranChassis;
    }

    /** Sets the tran chassis. */
    public void setTranChassis(final Chassis inValue) {
        _tranChassis = inValue;
    }

    /** Sets the tran unit. */
    public void setTranUnit(final Unit inValue) {
        _tranUnit = inValue;
    }

    /** @return the tran ufv */
    public UnitFacilityVisit getTranUfv() {
        return _tranUfv;
    }

    /** @return the tran ctr door direction */
    public DoorDirectionEnum getTranCtrDoorDirection() {
        return _tranCtrDoorDirection;
    }

    /** Sets the tran ctr door direction. */
    public void setTranCtrDoorDirection(final DoorDirectionEnum inValue) {
        _tranCtrDoorDirection = inValue;
    }

    /** @return the tran ctr truck position */
    public Integer getTranCtrTruckPosition() {
        return _tranCtrTruckPosition;
    }

    /** Sets the tran ctr truck position. */
    public void setTranCtrTruckPosition(final Integer inValue) {
        _tranCtrTruckPosition = inValue;
    }

    /** @return the tran ctr center to chassis back mm */
    public Long getTranCtrCenterToChassisBackMm() {
        return _tranCtrCenterToChassisBackMm;
    }

    /** Sets the tran ctr center to chassis back mm. */
    public void setTranCtrCenterToChassisBackMm(final Long inValue) {
        _tranCtrCenterToChassisBackMm = inValue;
    }

    /** @return the tran handled */
    public Date getTranHandled() {
        return _tranHandled;
    }

    /** Sets the tran handled. */
    public void setTranHandled(final Date inValue) {
        _tranHandled = inValue;
    }

    /** @return the tran created */
    public Date getTranCreated() {
        return _tranCreated;
    }

    /** Sets the tran created. */
    public void setTranCreated(final Date inValue) {
        _tranCreated = inValue;
    }

    /** @return the tran creator */
    public String getTranCreator() {
        return _tranCreator;
    }

    /** Sets the tran creator. */
    public void setTranCreator(final String inValue) {
        _tranCreator = inValue;
    }

    /** @return the tran notes */
    public String getTranNotes() {
        return _tranNotes;
    }

    /** Sets the tran notes. */
    public void setTranNotes(final String inValue) {
        _tranNotes = inValue;
    }

    /** @return the tran carrier visit */
    public CarrierVisit getTranCarrierVisit() {
        return _tranCarrierVisit;
    }

    /** Sets the tran carrier visit. */
    public void setTranCarrierVisit(final CarrierVisit inValue) {
        _tranCarrierVisit = inValue;
    }

    /** @return the tran trkc id */
    public String getTranTrkcId() {
        return _tranTrkcId;
    }

    /** Sets the tran trkc id. */
    public void setTranTrkcId(final String inValue) {
        _tranTrkcId = inValue;
    }

    /** @return the position on truck */
    public Integer getPositionOnTruck() {
        return _positionOnTruck;
    }

    /** Sets the position on truck. */
    public void setPositionOnTruck(final Integer inValue) {
        _positionOnTruck = inValue;
    }

    /** @return the tran exchange lane */
    public ExchangeLane getTranExchangeLane() {
        return _tranExchangeLane;
    }

    /** Sets the tran exchange lane. */
    public void setTranExchangeLane(final ExchangeLane inValue) {
        _tranExchangeLane = inValue;
    }

    /** @return the tran equip type */
    public EquipType getTranEquipType() {
        return _tranEquipType;
    }

    /** @return the tran eqo eq length */
    public EquipNominalLengthEnum getTranEqoEqLength() {
        return _tranEqoEqLength;
    }

    /** @return the tran ctr gross weight */
    public Double getTranCtrGrossWeight() {
        return _tranCtrGrossWeight;
    }

    /** Sets the position of the transaction's container. */
    public void updateCtrPosition(@Nullable final LocPosition inPosition) {
        _tranCtrPosition = inPosition;
    }
}
