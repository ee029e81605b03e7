/*
 * Log event consumer loaded by ScriptLogEventConsumerFactory: reports each log line that tells of a deadlock
 * (of a JDBC transaction) and, when closed, how many such lines were seen. The script's result is the consumer.
 */
import com.talbero.control.portal.logging.PatternMatchingLogEventConsumer
import com.talbero.framework.util.LogUtils
import org.apache.log4j.Logger

import java.util.regex.Pattern

class MuleJdbcTxDeadlockFinder extends PatternMatchingLogEventConsumer {
    private static final Logger LOGGER = Logger.getLogger(MuleJdbcTxDeadlockFinder)

    private int _deadlockCount

    MuleJdbcTxDeadlockFinder() {
        getMappedSubscriptionsManager().addSubscription("deadlock", Pattern.compile("(?i)^(?<line>.*deadlock.*)\$"))
    }

    @Override
    void acceptMatch(String inSubscriptionName, Map<String, String> inValues) {
        _deadlockCount++
        LogUtils.forceLogAtInfo(LOGGER, String.format("%s: %s", inSubscriptionName, inValues.get("line")))
    }

    @Override
    void close() {
        LogUtils.forceLogAtInfo(LOGGER, String.format("deadlocks found(%s)", _deadlockCount))
    }
}

new MuleJdbcTxDeadlockFinder()
