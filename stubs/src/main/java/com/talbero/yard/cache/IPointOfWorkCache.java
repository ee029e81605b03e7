package com.talbero.yard.cache;

import com.talbero.argo.business.atoms.PowMonitorJobStatusTypeEnum;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.ValueHolder;
import rx.Observable;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for the host platform's yard cache of points of work: only what this module calls. */
public interface IPointOfWorkCache {

    /**
     * @return the cached points of work by primary key
     */
    Map<Serializable, ValueHolder> getCachedEntityMap();

    /**
     * @return the job statuses by point of work and job status
     */
    Map<Tuple<Long, PowMonitorJobStatusTypeEnum>, PointOfWorkCache.PowJobStatus> getPowJobStatusMap();

    /**
     * @return the changes of job statuses: pairs of new and prior status
     */
    Observable<Tuple<PointOfWorkCache.PowJobStatus, PointOfWorkCache.PowJobStatus>> getPowJobStatusObservable();

    /**
     * @return the changes of current and next work queues: pairs of new and prior value
     */
    Observable<Tuple<PointOfWorkCache.PowCurrentAndNextWq, PointOfWorkCache.PowCurrentAndNextWq>> getPowCurrentAndNextWqObservable();
}
