package com.talbero.road.business.model;

import com.talbero.argo.business.api.Serviceable;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.atoms.TruckVisitStatusGroupEnum;
import com.talbero.road.portal.configuration.CachedGateConfiguration;
import com.talbero.road.portal.configuration.CachedGateStage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Stand-in for the host platform's truck visit details: only what this module calls. */
public class TruckVisitDetails extends VisitDetails implements Serviceable {

    private TruckVisitStatusEnum _tvdtlsStatus;
    private String _tvdtlsTruckId;
    private String _tvdtlsTruckLicenseNbr;
    private String _tvdtlsTruck;
    private TruckingCompany _tvdtlsTrkCompany;
    private Gate _tvdtlsGate;
    private String _tvdtlsDriverName;
    private String _tvdtlsDriverCardId;
    private String _tvdtlsDriverLicenseNbr;
    private GateLane _tvdtlsEntryLane;
    private GateLane _tvdtlsExitLane;
    private ExchangeLane _tvdtlsExchangeLane;
    private ExchangeArea _tvdtlsNextExchangeArea;
    private String _tvdtlsNextStageId;
    private LocPosition _tvdtlsPosition;
    private ChassisProfile _tvdtlsChassisProfile;
    private Double _tvdtlsChassisLengthOverall;
    private Date _tvdtlsEnteredYard;
    private Date _tvdtlsCallUpTime;
    private Date _tvdtlsChanged;
    private Date _tvdtlsCreated;
    private String _tvdtlsCreator;
    private Date _tvdtlsArrived;
    private Date _lastMoveDateTime;
    private TruckVisitStats _stats;
    private Set<TruckTransaction> _tvdtlsTruckTrans;

    /** The statuses of a truck visit still in progress. */
    public static final TruckVisitStatusEnum[] ACTIVE_STATUSES = {TruckVisitStatusEnum.OK, TruckVisitStatusEnum.TROUBLE};

    /** Creates empty details with no transactions. */
    public TruckVisitDetails() {
        _tvdtlsTruckTrans = new LinkedHashSet<>();
    }

    /** @return the stored truck visit details */
    @NotNull
    public static List<TruckVisitDetails> findAllTruckVisits() {
        List<TruckVisitDetails> result = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("TruckVisitDetails"))) {
            result.add((TruckVisitDetails) found);
        }
        return result;
    }

    /** Makes a truck visit at the gate; making its carrier visit needs the host platform. */
    @NotNull
    public static TruckVisitDetails create(@Nullable final Gate inGate, @Nullable final TruckingCompany inTruckingCompany, @Nullable final String inTruckLicenseNbr) {
        throw new UnsupportedOperationException("creating a truck visit needs the host platform");
    }

    /** @return the stored truck visit details with the given key, or null */
    @Nullable
    public static TruckVisitDetails hydrate(@Nullable final Serializable inGkey) {
        return HibernateApi.getInstance().get(TruckVisitDetails.class, inGkey);
    }

    /** @return the stored truck visit details with the given key, or null */
    @Nullable
    public static TruckVisitDetails hydrate(@Nullable final Long inGkey) {
        return hydrate((Serializable) inGkey);
    }

    /** @return the stored truck visit details with the given key, or null */
    @Nullable
    public static TruckVisitDetails findTruckVisitByGkey(@Nullable final Serializable inGkey) {
        return hydrate(inGkey);
    }

    /** @return the truck visit details of the carrier visit, or null when it has none */
    @Nullable
    public static TruckVisitDetails resolveFromCv(@Nullable final CarrierVisit inCv) {
        return inCv != null && inCv.getCvCvd() instanceof TruckVisitDetails ? (TruckVisitDetails) inCv.getCvCvd() : null;
    }

    /** @return the stored truck visits still in progress */
    @NotNull
    public static List<TruckVisitDetails> findTVActive() {
        List<TruckVisitDetails> result = new ArrayList<>();
        for (TruckVisitDetails visit : findAllTruckVisits()) {
            if (visit.isActive()) {
                result.add(visit);
            }
        }
        return result;
    }

    /** @return at most the given number of stored truck visits in progress of the truck with the given id, latest key first */
    @NotNull
    public static List<TruckVisitDetails> findTruckVisitByTruckId(@Nullable final String inTruckId, final int inMaxResults) {
        List<TruckVisitDetails> result = new ArrayList<>();
        for (TruckVisitDetails visit : findTVActive()) {
            if (inTruckId != null && inTruckId.equals(visit.getTvdtlsTruckId())) {
                result.add(visit);
            }
        }
        result.sort(Comparator.comparing(TruckVisitDetails::getCvdGkey, Comparator.nullsLast(Comparator.<Long>reverseOrder())));
        return result.size() > inMaxResults ? new ArrayList<>(result.subList(0, inMaxResults)) : result;
    }

    /** @return the stored truck visits of the status group whose given field holds the value */
    @NotNull
    public static List<TruckVisitDetails> findTruckVisitsByField(@NotNull final MetafieldId inField, @Nullable final Object inValue,
                                                                 @Nullable final TruckVisitStatusGroupEnum inStatusGroup) {
        List<TruckVisitDetails> result = new ArrayList<>();
        for (TruckVisitDetails visit : inStatusGroup == null ? findAllTruckVisits() : findTVActive()) {
            if (Objects.equals(visit.getFieldValue(inField), inValue)) {
                result.add(visit);
            }
        }
        return result;
    }

    /** @return the logical entity type: truck visit */
    @Override
    public LogicalEntityEnum getLogicalEntityType() {
        return LogicalEntityEnum.TV;
    }

    /** Records the arrival of the truck at the facility. */
    public void arriveToFacility(@Nullable final Date inArrivalTime) {
        setTvdtlsArrived(inArrivalTime);
    }

    /** @return whether the visit's status is one still in progress */
    public boolean isActive() {
        return Arrays.asList(ACTIVE_STATUSES).contains(_tvdtlsStatus);
    }

    /** @return the key of the visit's carrier visit, or null */
    @Nullable
    public Long getCvGkey() {
        return getCvdCv() == null ? null : getCvdCv().getCvGkey();
    }

    /** @return the truck's licence number */
    public String getTruckLicenseNbr() {
        return _tvdtlsTruckLicenseNbr;
    }

    /** @return the exchange lane the truck is at */
    public ExchangeLane getTruckExchangeLane() {
        return _tvdtlsExchangeLane;
    }

    /** @return the id of the next exchange area, or null */
    @Nullable
    public String getTvdtlsNextExchangeAreaId() {
        return _tvdtlsNextExchangeArea == null ? null : _tvdtlsNextExchangeArea.getXchareaId();
    }

    /** Sets the next gate stage. */
    public void setNextStageId(@Nullable final String inStageId) {
        setTvdtlsNextStageId(inStageId);
    }

    /** @return the configuration of the visit's gate, or null */
    @Nullable
    public CachedGateConfiguration getGateConfiguration() {
        return _tvdtlsGate == null || _tvdtlsGate.getGateConfig() == null ? null : new CachedGateConfiguration(_tvdtlsGate.getGateConfig());
    }

    /** @return the visit's active transactions, in sequence */
    @NotNull
    public Set<TruckTransaction> getActiveTransactions() {
        List<TruckTransaction> result = new ArrayList<>();
        for (TruckTransaction transaction : _tvdtlsTruckTrans) {
            if (transaction.isActive()) {
                result.add(transaction);
            }
        }
        result.sort(Comparator.comparing(TruckTransaction::getTranSeqNbr, Comparator.nullsLast(Comparator.<Integer>naturalOrder())));
        return new LinkedHashSet<>(result);
    }

    /** @return the handled transaction with the latest handling time, or null */
    @Nullable
    public TruckTransaction getLastHandledTransaction() {
        TruckTransaction last = null;
        for (TruckTransaction transaction : _tvdtlsTruckTrans) {
            if (transaction.wasHandled() && (last == null || !transaction.getTranHandled().before(last.getTranHandled()))) {
                last = transaction;
            }
        }
        return last;
    }

    /** Cancels the visit (its transactions are left as they are). */
    public void cancelTruckVisit() throws BizViolation {
        setTvdtlsStatus(TruckVisitStatusEnum.CANCEL);
    }

    /** Cancels the visit and its active transactions. */
    public void cancelTruckVisitAndTransactions() {
        for (TruckTransaction transaction : getActiveTransactions()) {
            transaction.setTranStatus(com.talbero.road.business.atoms.TranStatusEnum.CANCEL);
        }
        setTvdtlsStatus(TruckVisitStatusEnum.CANCEL);
    }

    /** @return the number of the visit's active transactions */
    public long getActiveTransactionCount() {
        return getActiveTransactions().size();
    }

    /** @return the visit's active transactions not yet handled */
    @NotNull
    public Set<TruckTransaction> getTransactionsInProgress() {
        Set<TruckTransaction> result = new LinkedHashSet<>();
        for (TruckTransaction transaction : getActiveTransactions()) {
            if (!transaction.wasHandled()) {
                result.add(transaction);
            }
        }
        return result;
    }

    /** @return the first active transaction in sequence not yet handled, or null */
    @Nullable
    public TruckTransaction getNextTransactionToBeHandled() {
        Set<TruckTransaction> inProgress = getTransactionsInProgress();
        return inProgress.isEmpty() ? null : inProgress.iterator().next();
    }

    /** @return the active transactions not yet handled whose next stage is the given one, at the given exchange area when one is given */
    @NotNull
    public List<TruckTransaction> getPendingJobsForStage(@Nullable final CachedGateStage inStage, @Nullable final String inExchangeAreaId) {
        List<TruckTransaction> result = new ArrayList<>();
        for (TruckTransaction transaction : getTransactionsInProgress()) {
            boolean atStage = inStage != null && inStage.getId().equals(transaction.getTranNextStageId());
            boolean atArea = inExchangeAreaId == null || inExchangeAreaId.equals(transaction.getTranExchangeAreaId());
            if (atStage && atArea) {
                result.add(transaction);
            }
        }
        return result;
    }

    /** @return the tvdtls status */
    public TruckVisitStatusEnum getTvdtlsStatus() {
        return _tvdtlsStatus;
    }

    /** Sets the tvdtls status. */
    public void setTvdtlsStatus(final TruckVisitStatusEnum inValue) {
        _tvdtlsStatus = inValue;
    }

    /** @return the tvdtls truck id */
    public String getTvdtlsTruckId() {
        return _tvdtlsTruckId;
    }

    /** Sets the tvdtls truck id. */
    public void setTvdtlsTruckId(final String inValue) {
        _tvdtlsTruckId = inValue;
    }

    /** @return the tvdtls truck license nbr */
    public String getTvdtlsTruckLicenseNbr() {
        return _tvdtlsTruckLicenseNbr;
    }

    /** Sets the tvdtls truck license nbr. */
    public void setTvdtlsTruckLicenseNbr(final String inValue) {
        _tvdtlsTruckLicenseNbr = inValue;
    }

    /** @return the tvdtls truck */
    public String getTvdtlsTruck() {
        return _tvdtlsTruck;
    }

    /** @return the tvdtls trk company */
    public TruckingCompany getTvdtlsTrkCompany() {
        return _tvdtlsTrkCompany;
    }

    /** Sets the tvdtls trk company. */
    public void setTvdtlsTrkCompany(final TruckingCompany inValue) {
        _tvdtlsTrkCompany = inValue;
    }

    /** @return the tvdtls gate */
    public Gate getTvdtlsGate() {
        return _tvdtlsGate;
    }

    /** Sets the tvdtls gate. */
    public void setTvdtlsGate(final Gate inValue) {
        _tvdtlsGate = inValue;
    }

    /** @return the tvdtls driver name */
    public String getTvdtlsDriverName() {
        return _tvdtlsDriverName;
    }

    /** Sets the tvdtls driver name. */
    public void setTvdtlsDriverName(final String inValue) {
        _tvdtlsDriverName = inValue;
    }

    /** @return the tvdtls driver card id */
    public String getTvdtlsDriverCardId() {
        return _tvdtlsDriverCardId;
    }

    /** Sets the tvdtls driver card id. */
    public void setTvdtlsDriverCardId(final String inValue) {
        _tvdtlsDriverCardId = inValue;
    }

    /** @return the tvdtls driver license nbr */
    public String getTvdtlsDriverLicenseNbr() {
        return _tvdtlsDriverLicenseNbr;
    }

    /** Sets the tvdtls driver license nbr. */
    public void setTvdtlsDriverLicenseNbr(final String inValue) {
        _tvdtlsDriverLicenseNbr = inValue;
    }

    /** @return the tvdtls entry lane */
    public GateLane getTvdtlsEntryLane() {
        return _tvdtlsEntryLane;
    }

    /** Sets the tvdtls entry lane. */
    public void setTvdtlsEntryLane(final GateLane inValue) {
        _tvdtlsEntryLane = inValue;
    }

    /** @return the tvdtls exit lane */
    public GateLane getTvdtlsExitLane() {
        return _tvdtlsExitLane;
    }

    /** Sets the tvdtls exit lane. */
    public void setTvdtlsExitLane(final GateLane inValue) {
        _tvdtlsExitLane = inValue;
    }

    /** @return the tvdtls exchange lane */
    public ExchangeLane getTvdtlsExchangeLane() {
        return _tvdtlsExchangeLane;
    }

    /** Sets the tvdtls exchange lane. */
    public void setTvdtlsExchangeLane(final ExchangeLane inValue) {
        _tvdtlsExchangeLane = inValue;
    }

    /** @return the tvdtls next exchange area */
    public ExchangeArea getTvdtlsNextExchangeArea() {
        return _tvdtlsNextExchangeArea;
    }

    /** Sets the tvdtls next exchange area. */
    public void setTvdtlsNextExchangeArea(final ExchangeArea inValue) {
        _tvdtlsNextExchangeArea = inValue;
    }

    /** @return the tvdtls next stage id */
    public String getTvdtlsNextStageId() {
        return _tvdtlsNextStageId;
    }

    /** Sets the tvdtls next stage id. */
    public void setTvdtlsNextStageId(final String inValue) {
        _tvdtlsNextStageId = inValue;
    }

    /** @return the tvdtls position */
    public LocPosition getTvdtlsPosition() {
        return _tvdtlsPosition;
    }

    /** Sets the tvdtls position. */
    public void setTvdtlsPosition(final LocPosition inValue) {
        _tvdtlsPosition = inValue;
    }

    /** @return the tvdtls chassis profile */
    public ChassisProfile getTvdtlsChassisProfile() {
        return _tvdtlsChassisProfile;
    }

    /** Sets the tvdtls chassis profile. */
    public void setTvdtlsChassisProfile(final ChassisProfile inValue) {
        _tvdtlsChassisProfile = inValue;
    }

    /** @return the tvdtls chassis length overall */
    public Double getTvdtlsChassisLengthOverall() {
        return _tvdtlsChassisLengthOverall;
    }

    /** Sets the tvdtls chassis length overall. */
    public void setTvdtlsChassisLengthOverall(final Double inValue) {
        _tvdtlsChassisLengthOverall = inValue;
    }

    /** @return the tvdtls entered yard */
    public Date getTvdtlsEnteredYard() {
        return _tvdtlsEnteredYard;
    }

    /** Sets the tvdtls entered yard. */
    public void setTvdtlsEnteredYard(final Date inValue) {
        _tvdtlsEnteredYard = inValue;
    }

    /** Sets the tvdtls call up time. */
    public void setTvdtlsCallUpTime(final Date inValue) {
        _tvdtlsCallUpTime = inValue;
    }

    /** @return the tvdtls changed */
    public Date getTvdtlsChanged() {
        return _tvdtlsChanged;
    }

    /** Sets the tvdtls changed. */
    public void setTvdtlsChanged(final Date inValue) {
        _tvdtlsChanged = inValue;
    }

    /** @return the tvdtls created */
    public Date getTvdtlsCreated() {
        return _tvdtlsCreated;
    }

    /** Sets the tvdtls created. */
    public void setTvdtlsCreated(final Date inValue) {
        _tvdtlsCreated = inValue;
    }

    /** @return the tvdtls creator */
    public String getTvdtlsCreator() {
        return _tvdtlsCreator;
    }

    /** Sets the tvdtls creator. */
    public void setTvdtlsCreator(final String inValue) {
        _tvdtlsCreator = inValue;
    }

    /** Sets the tvdtls arrived. */
    public void setTvdtlsArrived(final Date inValue) {
        _tvdtlsArrived = inValue;
    }

    /** @return the last move date time */
    public Date getLastMoveDateTime() {
        return _lastMoveDateTime;
    }

    /** @return the stats */
    public TruckVisitStats getStats() {
        return _stats;
    }

    /** Sets the stats. */
    public void setStats(final TruckVisitStats inValue) {
        _stats = inValue;
    }

    /** @return the tvdtls truck trans */
    public Set<TruckTransaction> getTvdtlsTruckTrans() {
        return _tvdtlsTruckTrans;
    }
}
