/*
 * Represents a quay crane as an AGV waypoint, with its type fixed to QUAY_CRANE and its transfer
 * type fixed to the synchronous one. Under a BinBackedDriveDataProvider, its coordinate-system
 * name comes from the crane's bollard waypoint; every other provider gets the crane's own name.
 * The work queue name can be given at construction. Otherwise it is looked up from the crane's
 * point of work on first request and then kept in the object.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QcAgvWaypoint extends AgvWaypoint {

    public QcAgvWaypoint(@NotNull Serializable inQcGkey, @NotNull String inQcName, @Nullable String inWorkQueueName) {
        super(inQcGkey, inQcName);
        _agvWaypointType = AgvWaypointTypeEnum.QUAY_CRANE;
        _transferType = QueueServerClass.getSynchronousTransferType();
        _workQueueName = inWorkQueueName;
        LOGGER.info("Creating QcAgvWaypoint");
    }

    @Override
    @NotNull
    public String toString() {
        String superMsg = super.toString();
        // Drops the last character of the parent's text and closes with a brace again, so when
        // that text ends in '}' the work queue name appears inside the braces.
        return superMsg.substring(0, superMsg.length() - 1) + ", _workQueueName=" + _workQueueName + "}";
    }

    @Override
    @Nullable
    protected String getNameForCoordSystem(@NotNull IDriveDataProvider inDriveDataProvider) {
        // Only the bin-backed provider triggers the bollard lookup; other providers go straight to
        // the crane's own name.
        if (inDriveDataProvider instanceof BinBackedDriveDataProvider) {
            // the gkey is the QC's, not the bollard's
            Che qc = (Che) HibernateApi.getInstance().get(Che.class, getGkey());
            try {
                BollardBackedAhtWaypoint bmWaypoint = AgvModelHelper.getBollardWaypoint(qc);
                if (bmWaypoint != null) {
                    return bmWaypoint.getNameKey();
                }
            } catch (BizViolation inBizViolation) {
                LOGGER.error("Caught an exception while getting bollard name key for: " + this, inBizViolation);
            }
        }
        // Also reached when the crane has no bollard waypoint or the lookup threw, which is only
        // logged.
        return _nameKey;
    }

    @Override
    public<T> T getEndpoint() {
        // Unchecked cast: callers must ask for a type the name string can be assigned to, or they
        // get a ClassCastException.
        return (T) _nameKey;
   }

   /**
    * Provide cached access to WorkQueue name
    * @return work queue name
    */
    @Nullable
    public String getWorkQueueName() {
        // A null name means not yet resolved, so a waypoint whose lookup finds nothing repeats the
        // database queries on every call.
        if (_workQueueName == null) {
            IWorkFinder finder = (IWorkFinder) Roastery.getBean("workFinder");
            Che qc = (Che)HibernateApi.getInstance().get(Che.class, getGkey());
            if (qc != null) {
                PointOfWork pow = Che.findChePointOfWork(qc);
                if (pow != null) {
                   WorkQueue queue = finder.findCurrentWorkQueueForPOW(pow);
                   if (queue == null){
                       // No current WQ: fall back to the active WQ with the highest order
                       QueryResult qr = finder.findActiveWQsForPOW(pow, Ordering.desc(MovesField.WQ_ORDER));
                       if (qr != null && qr.getCurrentResultCount() > 0) {
                           // The name column is read only when it is among the query's fields;
                           // otherwise the name stays null.
                           if (IWorkFinder.WQ_QUERY_METAFIELDID_LIST.contains(MovesField.WQ_NAME)) {
                                _workQueueName = (String)qr.getValue(0, MovesField.WQ_NAME);
                           }
                       }
                   }
                   else {
                       _workQueueName = queue.getWqName();
                   }
                }
            }
        }
        return _workQueueName;
    }

    private static final Logger LOGGER = Logger.getLogger(QcAgvWaypoint.class);

    private String _workQueueName;
}
