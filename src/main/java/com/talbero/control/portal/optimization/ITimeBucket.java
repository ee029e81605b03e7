package com.talbero.control.portal.optimization;

import java.util.Date;

/**
 * A range of time of an optimisation model.
 */
public interface ITimeBucket extends IIndexableObject {

    /**
     * Returns the start of the bucket.
     */
    Date getBucketStart();

    /**
     * Returns the end of the bucket.
     */
    Date getBucketEnd();

    /**
     * Returns the length of the bucket in seconds.
     */
    int getBucketDurationSeconds();

}
