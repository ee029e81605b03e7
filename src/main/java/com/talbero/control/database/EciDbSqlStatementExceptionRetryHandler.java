/*
 * Decides, one SQLException at a time, whether a failed SQL statement should be retried, returning
 * true to retry and false to give up. A per-instance counter caps approvals at the configured
 * maximum whatever the exception. An optional set of SQLStates narrows which exceptions qualify.
 * Each approved retry may first sleep for a fixed delay. The counter only grows, so one instance
 * serves one sequence of attempts.
 */
package com.talbero.control.database;

import com.talbero.control.util.ITypedHandler;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * DB retry handler for general SQL statement issues; this handler will honor the retry maximum
 * regardless of the SQLState and then, additionally, (if requested) throttle based on the actual state.
 */
public class EciDbSqlStatementExceptionRetryHandler implements ITypedHandler<Boolean, SQLException> {

    /**
     * A null state collection makes every exception retryable; a non-null one is wrapped read-only
     * but stays a view of the caller's collection, and a null delay means no sleep.
     */
    public EciDbSqlStatementExceptionRetryHandler(int inMaxRetries,
                                                  @Nullable Long inRetryDelayMsec,
                                                  @Nullable Collection<String> inSqlStatesHandled) {
        _maxRetries = inMaxRetries;
        _retryDelayMsec = inRetryDelayMsec;
        _sqlStatesHandled = (inSqlStatesHandled == null) ? null : Collections.unmodifiableCollection(inSqlStatesHandled);
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%x: created(maxRetries(%s), retryDelayMsec(%s), sqlStatesHandled(%s))",
                                       hashCode(),
                                       _maxRetries,
                                       _retryDelayMsec,
                                       _sqlStatesHandled));
        }
    }

    /**
     * With maxRetries 2, the first two eligible calls return true as _retryNo goes from 1 to 2 to
     * 3, and the third call sees 3 > 2 and returns false. Ineligible exceptions return false
     * without using up a retry, and a maximum of 0 or less refuses from the first call.
     */
    @Override
    @Nullable
    public Boolean handle(@Nullable SQLException inSqlException) {
        boolean result;
        if(_retryNo > _maxRetries) {
            LOGGER.error(String.format(LOGMSGTEMPLATE_MAX_RETRIES_S_EXCEEDED, hashCode(), _maxRetries));
            result = false;
        } else {
            if(_sqlStatesHandled == null) {  // handle all exceptions as retryable
                result = true;
            } else {
                boolean isExceptionEligible = false;
                SQLException sqlException = inSqlException;
                // Walks the chain via getNextException and stops at the first SQLState found in
                // the handled set; a null argument skips the loop and counts as ineligible.
                while(sqlException != null) {
                    String sqlState = sqlException.getSQLState();
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format(LOGMSGTEMPLATE_SQLERROR_CODE_S_SQLSTATE_S, hashCode(), sqlState, sqlException.getErrorCode()));
                    }
                    if(_sqlStatesHandled.contains(sqlState)) {
                        isExceptionEligible = true;
                        break;
                    }
                    sqlException = sqlException.getNextException();
                }
                result = isExceptionEligible;
                if(! result) {
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format(LOGMSGTEMPLATE_EXCEPTION_S_NOT_ELIGIBLE_S_FOR_RETRY,
                                                   hashCode(),
                                                   inSqlException,
                                                   String.format("SQLStates(%s)", _sqlStatesHandled)));
                    }
                }
            }
            if(result) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(LOGMSGTEMPLATE_RETRY_S_S, hashCode(), _retryNo, _maxRetries));
                }
                if(_retryDelayMsec != null) {
                    try {
                        if(LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format(LOGMSGTEMPLATE_RETRY_DELAY_S_MS, hashCode(), _retryDelayMsec));
                        }
                        // If the sleep is interrupted, the interrupt flag is restored for the
                        // caller, and the retry is still approved and counted.
                        Thread.sleep(_retryDelayMsec);
                    } catch (InterruptedException interruptedException) {
                        LOGGER.warn(LOGMSG_RETRY_DELAY_INTERRUPTED);
                        Thread.currentThread().interrupt();
                    }
                }
                ++_retryNo;
            }
        }
        return result;
    }

    private static final Logger LOGGER = Logger.getLogger(EciDbSqlStatementExceptionRetryHandler.class);

    private static final String LOGMSGTEMPLATE_EXCEPTION_S_NOT_ELIGIBLE_S_FOR_RETRY = "%x: exception(%s) is ineligible(%s) for retry";
    private static final String LOGMSGTEMPLATE_SQLERROR_CODE_S_SQLSTATE_S = "%x: handling SQLState(%s), SQLErrorCode(%s)";
    private static final String LOGMSGTEMPLATE_MAX_RETRIES_S_EXCEEDED = "%x: maximum retries(%s) exceeded";
    private static final String LOGMSGTEMPLATE_RETRY_S_S = "%x: retry(%s/%s)";
    private static final String LOGMSGTEMPLATE_RETRY_DELAY_S_MS = "%x: retry delay(%s ms)";
    private static final String LOGMSG_RETRY_DELAY_INTERRUPTED = "retry delay interrupted";

    private final int _maxRetries;
    private final Long _retryDelayMsec;
    private final Collection<String> _sqlStatesHandled;

    /**
     * Starts at 1 so it equals the number of the retry about to be approved; it advances only when
     * handle returns true.
     */
    private int _retryNo = 1;

}
