package com.talbero.control.portal.dtm.waypoints;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An AHT waypoint that represents the position of a QC working a given work queue.
 *
 */
public class QcWorkQueueAhtWaypoint extends AhtWaypoint implements IAhtQuarantineExceptionAware {


    private Serializable _qcGkey;	//gkey of the QC CHE in the workqueue
    private String _qcName;			//name of the QC CHE in the workqueue
    private String _bollardNameKey; //bollard name key of this waypoint, used for bin backed coord system
    private List<String> _qcTzNameKeys; //nameKeys of the QC TZ bins used for finding preferred slots
    private Serializable _wqGkey;
    private String _wqName;
    private double _wqSeq;

    public QcWorkQueueAhtWaypoint(@NotNull final Serializable inWorkQueueGkey,
                                  @NotNull final String inWorkQueueName,
                                  @NotNull final Serializable inQcGkey,
                                  @NotNull final String inQcName) {
        // Uses DEFAULT_WQ_SEQ (0.0) and an undefined transfer type request.
        this(inWorkQueueGkey, inWorkQueueName, DEFAULT_WQ_SEQ, inQcGkey, inQcName);
    }

    public QcWorkQueueAhtWaypoint(@NotNull final Serializable inWorkQueueGkey,
                                  @NotNull final String inWorkQueueName,
                                  double inWqSeq,
                                  @NotNull final Serializable inQcGkey,
                                  @NotNull final String inQcName) {
        // With no transfer type given, this uses the undefined transfer type request.
        this(inWorkQueueGkey, inWorkQueueName, inWqSeq, inQcGkey, inQcName, QueueServerClass.getUndefinedTransferTypeRequest());
    }

    public QcWorkQueueAhtWaypoint(@NotNull final Serializable inWorkQueueGkey,
                                  @NotNull final String inWorkQueueName,
                                  @NotNull final Serializable inQcGkey,
                                  @NotNull final String inQcName,
                                  @NotNull final QueueServerClass inTransferType) {
        this(inWorkQueueGkey, inWorkQueueName, DEFAULT_WQ_SEQ, inQcGkey, inQcName, inTransferType);
    }

    public QcWorkQueueAhtWaypoint(@NotNull final Serializable inWorkQueueGkey,
                                  @NotNull final String inWorkQueueName,
                                  double inWqSeq,
                                  @NotNull final Serializable inQcGkey,
                                  @NotNull final String inQcName,
                                  @NotNull final QueueServerClass inTransferType) {
        // The gkey and the name key are both the QC name/WQ name compound key. The real WQ gkey is
        // kept only in _wqGkey.
        super(DriveTimeCacheAccessor.getCompoundKey(inQcName, inWorkQueueName), DriveTimeCacheAccessor.getCompoundKey(inQcName, inWorkQueueName));
        _agvWaypointType = AhtWaypointTypeEnum.QUAY_CRANE;
        _transferType = inTransferType;
        _qcGkey = inQcGkey;
        _qcName = inQcName;
        _wqGkey = inWorkQueueGkey;
        _wqName = inWorkQueueName;
        _wqSeq = inWqSeq;
    }

    @Override
    @NotNull
    public String toString() {
        String superMsg = super.toString();
        // Assumes the superclass string ends with "}". That character is cut off so the QC and WQ
        // names sit inside the same braces.
        return superMsg.substring(0, superMsg.length() - 1) + ", _qcName=" + _qcName + ", _wqName=" + _wqName
            + "}";
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    protected String getNameForCoordSystem(@NotNull final IDriveDataProvider inProvider) {
        //If we have a zone coordinate system, we need to derive the bollard name for the active work queue on this QC
        if (inProvider instanceof BinBackedDriveDataProvider) {
            // A resolved bollard name is cached. A failed or null lookup is not cached, so it is
            // tried again on the next call.
            if (_bollardNameKey != null) {
                return _bollardNameKey;
            }

            // Either exception is logged and the method falls back to the plain name key below.
            try {
                BollardBackedAhtWaypoint result;
                final WorkQueue wq = getWorkQueue();

                //If we have a WQ, have the AgvModelHelper find us its associated bollard. If we don't have a WQ
                //(WI scenario), get the QC's MAIN bollard.
                if (wq != null) {
                    result = AgvModelHelper.getBollardWaypoint(wq);
                } else {
                    // getQc throws BizFailure when the CHE row is missing; that is caught below.
                    result = AgvModelHelper.getBollardWaypoint(getQc());
                }
                if (result != null) {
                    _bollardNameKey = result.getNameKey();
                    return _bollardNameKey;
                }
            } catch (BizViolation inBizViolation) {
                LOGGER.error("Caught an exception while getting bollard name key for: " + this, inBizViolation);
            } catch (BizFailure bf) {
                LOGGER.error("Could not get the QC for the waypoint: " + this, bf);
            }
        }

        //If we don't have a bollard (as in excel backed coordinate system), just run with the regular name key
        return _nameKey;
    }

    /**
     * During route generation, we need to filter the parallel bins to return only preferred slots for this QC. Return
     * the name keys for the QC TZ bins associated with this QC so we can filter against these.
     *
     * @return	list of name keys, or an empty list
     */
    @SuppressWarnings("unchecked")
    public List<String> getQcTzNameKeys() {
        // Resolved lazily once. After a BizViolation the empty list is cached, so later calls do
        // not retry.
        if (_qcTzNameKeys == null) {
            try {
                _qcTzNameKeys = findTzBinsCoveredByQc();
            } catch (BizViolation inBizViolation) {
                LOGGER.error("Caught an exception while resolving QC TZ for: " + this, inBizViolation);
                _qcTzNameKeys = Collections.emptyList();
            }
        }
        return _qcTzNameKeys;
    }

    /**
     * Iterate over all of the QC transfer zone bins in the yard and filter out the ones that can be reached by this QC.
     *
     * @return list of name keys for the QC TZ bins that are reachable
     * @throws BizViolation
     */
    @SuppressWarnings("unchecked")
    private List<String> findTzBinsCoveredByQc() throws BizViolation {
        final List<String> result = new ArrayList<String>();
        // Each QC transfer zone section for this QC name adds its ABN name.
        for (YardSection section : ControlUtils.getQcTransferZoneSections(_qcName)) {
            result.add(section.getAbnName());
        }
        return result;
    }

    /**
     * Returns the work queue associated with the waypoint
     * @return the work queue if it can be found, or null
     */
    @Nullable
    public WorkQueue getWorkQueue() {
        try {
			/*
			 * Tuple ids are a compound key of qc name + work queue name. If the wq name is the same as the
			 * qc name, we do not have a work queue for this tuple (WI scenario)
			 */
            if (getWqName().equals(getQcName())) {
                return null;
            }
            return (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, getWqGkey());
        } catch (Exception e) {
            LOGGER.error("Caught an exception while finding work queue for the gkey = " + getGkey(), e);
            return null;
        }
    }

    /**
     * @see com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware#getRelatedEntityClass()
     */
    @Override
    public Class<? extends Entity> getRelatedEntityClass() {
        return AbstractBin.class;
    }

    /**
     * @see com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware#getRelatedEntityPrimaryKey()
     */
    @Override
    @Nullable
    public Serializable getRelatedEntityPrimaryKey() {
        // The bean is looked up on each call.
        IArgoYardUtils yardUtils = (IArgoYardUtils)Roastery.getBean("argoYardUtils");
        try{
            return yardUtils.getQcTransferZoneBlockGkey(getQcName());
        }
        catch (BizViolation inBizViolation){
            // The exception itself is not logged. A null key is returned so the caller can go on.
            LOGGER.error("Failed to find TZ bin key for AHT Scheduler quarantine of the WQ:  " + getWqName());
            return null;

        }
    }

    /**
     * @see com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware#getEcAlarmCheKey()
     */
    @Override
    @Nullable
    public Serializable getEcAlarmCheKey() {
        return getQcGkey();
    }

    /**
     * @see com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware#getQuarantineDescription()
     */
    @Override
    public String getQuarantineDescription() {
        return getWqName();
    }

    @NotNull
    public Che getQc() {
        // Unlike getWorkQueue, a missing row throws BizFailure instead of returning null.
        Che qc = (Che) HibernateApi.getInstance().get(Che.class, _qcGkey);
        if (qc == null) {
            throw BizFailure.create(ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null, "Che", _qcGkey);
        }
        return qc;
    }
    
    public double getWqSeq() {
		return _wqSeq;
	}

    @SuppressWarnings("unchecked")
    public <T> T getEndpoint() {
        return (T) _nameKey;
    }

    public String getQcName() {
        return _qcName;
    }

    public Serializable getQcGkey() {
        return _qcGkey;
    }

    public Serializable getWqGkey() {
        return _wqGkey;
    }

    public String getWqName() {
        return _wqName;
    }

    /**
     * Returns the internal map itself, so callers see and make changes to this waypoint's data.
     * Nothing in this class fills it.
     */
    public Map<Serializable, String> getAssociatedParallelBufferRecordData() {
        return _associatedPbNameKeys;
    }

    /**
     * Boxed, and unboxed to a double when passed to the constructors.
     */
    private final static Double DEFAULT_WQ_SEQ = 0.0D;
    private final Map<Serializable, String> _associatedPbNameKeys = new HashMap<Serializable, String>();
    private static final Logger LOGGER = Logger.getLogger(QcWorkQueueAhtWaypoint.class);

}
