/*
 * Persistent transfer-time history records for a bin and a CHE. Each record holds a begin time, an
 * optional end time, a duration derived from the two, a transfer type and a record type
 * (occupancy, arrival or departure). Records are built by the constructor and saved by create. The
 * update methods stamp the current time and write the change back. The static finders build domain
 * queries on type, bin, CHE and begin-time windows and run them through the Roastery Hibernate
 * API. For an occupancy record, deleteDuplicateOccupancyAndArrivalRecords removes
 * near-simultaneous open records on the same bin and passes the arrival records to a private
 * helper that thins them.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransferTimeHistory extends TransferTimeHistoryHbr {

    //two hours = 7200000
    static final long OCCUPANCY_HISTORY_AGE = 7200000;
    /**
     * Half-width of the duplicate window around a base record's begin time. A base record
     * beginning at 12:00:00.000 is compared with records beginning between 11:59:55.000 and
     * 12:00:05.000.
     */
    public static final long DUPLICATE_REMOVAL_TIME_THRESHOLD = 5000; //in ms

    //Constructors
	public TransferTimeHistory() {
		super();
	}

    /**
     * Builds the record but does not save it; create does that. The duration is set only when an
     * end time is given: begin 1000 ms and end 4500 ms give a duration of 3500. With no end time
     * the duration stays null until updateEndTime sets it.
     */
    public TransferTimeHistory(@NotNull AbstractBin inTthistoryBin,
                               @NotNull Che inTthistoryChe,
                               @NotNull Date inTthistoryBeginTime,
                               @Nullable Date inTthistoryEndTime,
                               @Nullable ControlHorizTransferTypeEnum inTthistoryTransferType,
                               @NotNull TransferTimeHistoryTypeEnum inTthistoryType) {
        setTthistoryBin(inTthistoryBin);
        setTthistoryChe(inTthistoryChe);
        setTthistoryBeginTime(inTthistoryBeginTime);
        setTthistoryEndTime(inTthistoryEndTime);
        if(inTthistoryEndTime != null) {
            setTthistoryDuration(inTthistoryEndTime.getTime() - inTthistoryBeginTime.getTime());
        }
        setTthistoryTransferType(inTthistoryTransferType);
        setTthistoryType(inTthistoryType);
    }

    /**
     * Builds the record through the constructor and saves it at once, so the returned record is
     * already persisted.
     */
    @SuppressWarnings({"HardcodedFileSeparator"})
    public static TransferTimeHistory create(@NotNull AbstractBin inTthistoryBin,
                                               @NotNull Che inTthistoryChe,
                                               @NotNull Date inTthistoryBeginTime,
                                               @Nullable Date inTthistoryEndTime,
                                               @Nullable ControlHorizTransferTypeEnum inTthistoryTransferType,
                                               @NotNull TransferTimeHistoryTypeEnum inTthistoryType) {

		TransferTimeHistory ttHistoryRecord = new TransferTimeHistory(inTthistoryBin,
				inTthistoryChe,
				inTthistoryBeginTime,
				inTthistoryEndTime,
				inTthistoryTransferType,
				inTthistoryType);

        HibernateApi.getInstance().save(ttHistoryRecord);
        return ttHistoryRecord;
    }

	/**
	 * Passes a null CHE, so the three-argument overload adds no CHE filter.
	 */
	public static TransferTimeHistory findLatestRecord(@NotNull AbstractBin inBin, @NotNull TransferTimeHistoryTypeEnum inRecordType) {
        return findLatestRecord(inBin, inRecordType, null);
    }

	/**
	 * Matches the type, the bin's gkey and a non-null begin time newer than OCCUPANCY_HISTORY_AGE
	 * (two hours), sorted newest first, and returns the first row. A bin whose only matching
	 * records began more than two hours ago yields null.
	 */
	@SuppressWarnings("unchecked")
	public static TransferTimeHistory findLatestRecord(@NotNull AbstractBin inBin,
                                                       @NotNull TransferTimeHistoryTypeEnum inRecordType,
                                                       @Nullable Che inChe) {

		DomainQuery dq = QueryUtils.createDomainQuery("TransferTimeHistory")
				.addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_TYPE, inRecordType))
				.addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_BIN, inBin.getAbnGkey()))
				.addDqPredicate(PredicateFactory.isNotNull(ControlField.TTHISTORY_BEGIN_TIME))
				.addDqPredicate(PredicateFactory.newerThan(ControlField.TTHISTORY_BEGIN_TIME, OCCUPANCY_HISTORY_AGE))
				.addDqOrdering(Ordering.desc(ControlField.TTHISTORY_BEGIN_TIME));

        // The CHE filter is added after the ordering, but it still narrows the same query before
        // it runs.
        if(inChe != null) {
            dq.addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_CHE, inChe.getPrimaryKey()));
        }

        List<TransferTimeHistory> result = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
		// A null or empty result both come back as null.
		if(result != null && !result.isEmpty()) {
			return result.get(0); //may return null
		}

		return null;
	}

	/**
	 * Unlike findLatestRecord, the age limit is supplied by the caller, in seconds, and several
	 * bins can be queried at once. A horizon of 3600 becomes 3,600,000 ms, so only records begun
	 * within the last hour are returned, newest first.
	 */
	@SuppressWarnings("unchecked")
	public static List<TransferTimeHistory> findRecordsForTimePeriod(@NotNull List<Serializable> inBinKeys,
					@NotNull TransferTimeHistoryTypeEnum inRecordType,
					long inTimeHorizonSec) {

		DomainQuery dq = QueryUtils.createDomainQuery("TransferTimeHistory")
				.addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_TYPE, inRecordType))
				.addDqPredicate(PredicateFactory.in(ControlField.TTHISTORY_BIN, inBinKeys))
				.addDqPredicate(PredicateFactory.isNotNull(ControlField.TTHISTORY_BEGIN_TIME))
				.addDqPredicate(PredicateFactory.newerThan(ControlField.TTHISTORY_BEGIN_TIME, (inTimeHorizonSec * 1000)))
				.addDqOrdering(Ordering.desc(ControlField.TTHISTORY_BEGIN_TIME));

		return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
	}


    /**
     * Closes the record at the current time: a begin of 10:00:00 and a now of 10:00:42 give a
     * duration of 42000 ms. The begin time must be set, or the subtraction fails. The change is
     * written with update, so the record must already be persisted.
     */
    public void updateEndTime() {
        Date now = new Date();
        setTthistoryEndTime(now);
        setTthistoryDuration(now.getTime() - getTthistoryBeginTime().getTime());
        HibernateApi.getInstance().update(this);
    }

    /**
     * Restarts the record at the current time under a new CHE. The end time and duration are left
     * as they were, so any earlier duration no longer matches the new begin time.
     */
    public void updateStartTimeAndChe(Che inTthistoryChe) {
        Date now = new Date();
        setTthistoryBeginTime(now);
        setTthistoryChe(inTthistoryChe);
        HibernateApi.getInstance().update(this);
    }



    /*
	 * For an occupancy record, find other occupancy and/or arrival records without an end time that begin
     * within DUPLICATE_REMOVAL_TIME_THRESHOLD ms before or after inBaseTTHOccRecord. If any are found,
     * delete the duplicates.
	 */
    @SuppressWarnings({"unchecked"})
    public static boolean deleteDuplicateOccupancyAndArrivalRecords(@NotNull TransferTimeHistory inBaseTTHOccRecord) {

        // Only occupancy base records are processed; for any other type no query runs and false is
        // returned.
        if(!TransferTimeHistoryTypeEnum.OCCUPANCY.equals(inBaseTTHOccRecord.getTthistoryType())) {
            return false;
        }

        // Both bounds come from the base record's begin time, which must be non-null.
        Date loTime = new Date(inBaseTTHOccRecord.getTthistoryBeginTime().getTime() - DUPLICATE_REMOVAL_TIME_THRESHOLD);
        Date hiTime = new Date(inBaseTTHOccRecord.getTthistoryBeginTime().getTime() + DUPLICATE_REMOVAL_TIME_THRESHOLD);

        // Here the bin is matched by its primary key, while the finders below use getAbnGkey.
        Serializable tpKey = inBaseTTHOccRecord.getTthistoryBin().getPrimaryKey();

        // Looks for open records (null end time) on the same bin that begin within the window,
        // excluding the base record by gkey. No type filter is applied, so the loop sorts rows by
        // type, and no ordering is requested.
        DomainQuery dq = QueryUtils.createDomainQuery("TransferTimeHistory")
                .addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_BIN, tpKey))
                .addDqPredicate(PredicateFactory.isNotNull(ControlField.TTHISTORY_BEGIN_TIME))
                .addDqPredicate(PredicateFactory.between(ControlField.TTHISTORY_BEGIN_TIME, loTime, hiTime))
                .addDqPredicate(PredicateFactory.isNull(ControlField.TTHISTORY_END_TIME))
                .addDqPredicate(PredicateFactory.ne(ControlField.TTHISTORY_GKEY, inBaseTTHOccRecord.getPrimaryKey()));

        List<TransferTimeHistory> tthRecList = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);

        List<TransferTimeHistory> tthArrivalList = new ArrayList<>();
        boolean occRecordWasDeleted = false;
        // Matching occupancy records are deleted at once, and arrival records are collected for
        // the helper. Records of any other type, such as departures, are left alone.
        for(TransferTimeHistory tthRec : tthRecList) {
            if(TransferTimeHistoryTypeEnum.OCCUPANCY.equals(tthRec.getTthistoryType())) {
                Roastery.getHibernateApi().delete(tthRec);
                occRecordWasDeleted = true;
            } else if(TransferTimeHistoryTypeEnum.ARRIVAL.equals(tthRec.getTthistoryType())){
                tthArrivalList.add(tthRec);
            }
        }

        // The arrival pass runs even when occupancy records were already deleted. The method
        // reports true if either pass deleted anything.
        boolean arrivalRecordWasDeleted = deleteDuplicateArrivalRecords(tthArrivalList);
        return (occRecordWasDeleted || arrivalRecordWasDeleted);
    }

    /**
     * Does nothing unless there are at least two records. If the arrivals include both an AGV or
     * auto-truck and an ASC, every arrival whose CHE is not an AGV or auto-truck is deleted.
     * Otherwise the first arrival in list order is kept and the rest are deleted. The list order
     * is the unordered query order from the caller.
     */
    private static boolean deleteDuplicateArrivalRecords(List<TransferTimeHistory> inArvRecList) {
        boolean recordWasDeleted = false;
        if(inArvRecList.size() > 1) {
            boolean hasAGVs = false;
            boolean hasASCs = false;
            Che theChe;
            // The first pass only sets the two flags, and it stops early once both kinds have been
            // seen.
            for(TransferTimeHistory tthArvRec : inArvRecList) {
                if(!TransferTimeHistoryTypeEnum.ARRIVAL.equals(tthArvRec.getTthistoryType())) {
                    continue;
                }
                if(hasAGVs && hasASCs) {
                    break;
                }

                theChe = tthArvRec.getTthistoryChe();
                if(theChe.isAgvOrAutoTruck()) {
                    hasAGVs = true;
                } else if(CheKindEnum.ASC.equals(theChe.getCheKindEnum())) {
                    hasASCs = true;
                }

            }

            // Arrivals [ASC, AGV, ASC] set both flags, so the two ASC records are deleted and the
            // AGV record is kept. Arrivals [ASC, ASC] fall to the else branch, which deletes the
            // second one.
            if(hasAGVs && hasASCs) {
                // prefer AGV records
                for(TransferTimeHistory tthArvRec : inArvRecList) {
                    if(!TransferTimeHistoryTypeEnum.ARRIVAL.equals(tthArvRec.getTthistoryType())) {
                        continue;
                    }
                    theChe = tthArvRec.getTthistoryChe();
                    // Deletes any CHE kind that is not an AGV or auto-truck, including kinds that
                    // are not ASC either.
                    if(!theChe.isAgvOrAutoTruck()) {
                        Roastery.getHibernateApi().delete(tthArvRec);
                        recordWasDeleted = true;
                    }
                }
            } else {
                //delete all but first
                boolean firstRecord = true;
                // Records that are not arrivals are skipped and do not clear the first-record
                // flag, so the record kept is the first arrival.
                for(TransferTimeHistory tthArvRec : inArvRecList) {
                    if(!TransferTimeHistoryTypeEnum.ARRIVAL.equals(tthArvRec.getTthistoryType())) {
                        continue;
                    }
                    if(!firstRecord) {
                        Roastery.getHibernateApi().delete(tthArvRec);
                        recordWasDeleted = true;
                    }
                    firstRecord = false;
                }
            }
        }
        return recordWasDeleted;
    }


    /**
     * Returns the earliest record of the given type on the bin that began between inAfterTime and
     * the current time, sorted oldest first, or null if there is none.
     */
    public static TransferTimeHistory findNextRecordForBin(@NotNull AbstractBin inBin,
                                                           @NotNull Date inAfterTime,
                                                           @NotNull TransferTimeHistoryTypeEnum inTthType) {

        Date hiTime = new Date();
        DomainQuery dq = QueryUtils.createDomainQuery("TransferTimeHistory")
                .addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_TYPE, inTthType))
                .addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_BIN, inBin.getAbnGkey()))
                .addDqPredicate(PredicateFactory.isNotNull(ControlField.TTHISTORY_BEGIN_TIME))
                .addDqPredicate(PredicateFactory.between(ControlField.TTHISTORY_BEGIN_TIME, inAfterTime, hiTime))
                .addDqOrdering(Ordering.asc(ControlField.TTHISTORY_BEGIN_TIME));

        List<TransferTimeHistory> result = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        if(result != null && !result.isEmpty()) {
            return result.get(0); //may return null
        }

        return null;
    }


    /**
     * Searches from this record's own begin time up to now for the same type and bin, so the
     * result can include the input record itself. The loop skips it through the superclass equals,
     * which compares gkeys.
     */
    public static TransferTimeHistory findNextRecordForSameBin(@NotNull TransferTimeHistory inTtHistoryData) {
        Date hiTime = new Date();
        Date loTime = inTtHistoryData.getTthistoryBeginTime();

        //attempt to find another record of the same type and the same bin, begun between this record's begin time and now
        TransferTimeHistoryTypeEnum tthType = inTtHistoryData.getTthistoryType();

        DomainQuery dq = QueryUtils.createDomainQuery("TransferTimeHistory")
                .addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_TYPE, tthType))
                .addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_BIN, inTtHistoryData.getTthistoryBin().getAbnGkey()))
                .addDqPredicate(PredicateFactory.isNotNull(ControlField.TTHISTORY_BEGIN_TIME))
                .addDqPredicate(PredicateFactory.between(ControlField.TTHISTORY_BEGIN_TIME, loTime, hiTime))
                .addDqOrdering(Ordering.asc(ControlField.TTHISTORY_BEGIN_TIME));

        List<TransferTimeHistory> result = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        if(result != null && !result.isEmpty()) {
            // Returns the first row in ascending begin order that is not the input record. A
            // different record with exactly the same begin time therefore counts as the next one.
            for(int index=0; index<result.size(); index++) {
                if(!inTtHistoryData.equals(result.get(index))) {
                    return result.get(index);
                }
            }
        }
        return null;
    }

    /**
     * Pairs an arrival with its departure: returns the earliest departure record for the same bin
     * and the same CHE that began between the arrival's begin time and now. Returns null for any
     * non-arrival record or a missing begin time.
     */
    public static TransferTimeHistory findNextRecordForSameBinAndChe(@NotNull TransferTimeHistory inTthRec) {

        if(!TransferTimeHistoryTypeEnum.ARRIVAL.equals(inTthRec.getTthistoryType())
                    || (inTthRec.getTthistoryBeginTime() == null)) {
            return null;
        }

        Date loTime = inTthRec.getTthistoryBeginTime();
        Date hiTime = new Date();

        DomainQuery dq = QueryUtils.createDomainQuery("TransferTimeHistory")
                .addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_TYPE, TransferTimeHistoryTypeEnum.DEPARTURE))
                .addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_BIN, inTthRec.getTthistoryBin().getAbnGkey()))
                .addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_CHE, inTthRec.getTthistoryChe().getPrimaryKey()))
                .addDqPredicate(PredicateFactory.isNotNull(ControlField.TTHISTORY_BEGIN_TIME))
                .addDqPredicate(PredicateFactory.between(ControlField.TTHISTORY_BEGIN_TIME, loTime, hiTime))
                .addDqOrdering(Ordering.asc(ControlField.TTHISTORY_BEGIN_TIME));

        List<TransferTimeHistory> result = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        if(result != null && !result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Returns every non-occupancy record for the same CHE, at any bin, that began between this
     * record's begin time and now, oldest first. A non-occupancy input record can appear in its
     * own result. Unlike the method above, there is no guard for a null begin time.
     */
    public static List<TransferTimeHistory> findNextArrivalOrDepartureRecordsForSameChe(@NotNull TransferTimeHistory inTthRec) {
        Date loTime = inTthRec.getTthistoryBeginTime();
        Date hiTime = new Date();

        DomainQuery dq = QueryUtils.createDomainQuery("TransferTimeHistory")
                .addDqPredicate(PredicateFactory.eq(ControlField.TTHISTORY_CHE, inTthRec.getTthistoryChe().getPrimaryKey()))
                .addDqPredicate(PredicateFactory.ne(ControlField.TTHISTORY_TYPE, TransferTimeHistoryTypeEnum.OCCUPANCY))
                .addDqPredicate(PredicateFactory.isNotNull(ControlField.TTHISTORY_BEGIN_TIME))
                .addDqPredicate(PredicateFactory.between(ControlField.TTHISTORY_BEGIN_TIME, loTime, hiTime))
                .addDqOrdering(Ordering.asc(ControlField.TTHISTORY_BEGIN_TIME));

        return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    }

}
