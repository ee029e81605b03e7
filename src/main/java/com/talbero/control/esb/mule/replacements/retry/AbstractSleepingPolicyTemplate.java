/*
 * Holds a sleep time for subclasses to read through getSleepTime; it is 5000 unless setSleepTime
 * replaces it.
 */
package com.talbero.control.esb.mule.replacements.retry;

import org.mule.retry.policies.AbstractPolicyTemplate;

public abstract class AbstractSleepingPolicyTemplate extends AbstractPolicyTemplate {

	public void setSleepTime(long inSleepTime) {
	    this._sleepTime = inSleepTime;
    }

    protected long getSleepTime() {
        return _sleepTime;
    }

    private long _sleepTime = 5000;
}
