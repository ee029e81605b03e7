package com.talbero.control.portal.logging;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Skeletal base implementation for consumers of events as lines of {@link CharSequence} data,
 * where each line of data is <ul>
 *     <li>tested for matching a set of subscribed patterns,</li>
 *     <li>and whose corresponding named-group values (if any) are returned to the user by
 *     means of the {@link #acceptMatch(String, Map)} method.</li>
 *     </ul>
 *
 * @see java.util.regex.Pattern
 */
public abstract class PatternMatchingLogEventConsumer implements ILogEventConsumer {
    @Override
    public void accept(@NotNull final String inLineText) {
        // The view is live. Iterating a ConcurrentHashMap does not throw if subscriptions change
        // meanwhile, but those changes may or may not be seen.
        Map<String, Pattern> subscriptions = _mappedSubscriptionsManager.get();

        for (Map.Entry<String, Pattern> subscriptionEntry : subscriptions.entrySet()) {
            Matcher matcher = subscriptionEntry.getValue().matcher(inLineText);

            // Every match in the line is reported, so one line can cause several acceptMatch calls
            // for the same subscription.
            while (matcher.find()) {
                acceptMatch(subscriptionEntry.getKey(), getValues(matcher));
            }
        }
    }

    @Override
    public void close() {
        // not used in this basic implementation.
    }

    public abstract void acceptMatch(@NotNull final String inSubscriptionName,
            @NotNull final Map<String, String> inValues);

    @NotNull
    protected MappedSubscriptionsManager<String, Pattern> getMappedSubscriptionsManager() {
        return _mappedSubscriptionsManager;
    }

    /**
     * Get a collection of named capture groups (identifiers) found in a regular expression
     * represented by inRegExp.
     *
     * @param inRegExp regular expression.
     *
     * @return a collection of Strings representing named capture groups.
     */
    @NotNull
    private static Collection<String> getNamedGroupCandidates(@NotNull final CharSequence inRegExp) {
        // A TreeSet drops repeated group names and keeps them sorted.
        Collection<String> namedGroups = new TreeSet<>();

        Matcher matcher = REGEXP_GROUPS_PATTERN.matcher(inRegExp);
        while (matcher.find()) {
            namedGroups.add(matcher.group(1));
        }

        return namedGroups;
    }

    @NotNull
    private static Map<String, String> getValues(@NotNull final Matcher inCloseMatcher) {
        Collection<String> groupNames = getNamedGroupCandidates(inCloseMatcher.pattern().pattern());
        Map<String, String> values = new HashMap<>(groupNames.size());

        for (String groupName : groupNames) {
            String groupValue = inCloseMatcher.group(groupName);
            // Groups that took no part in this match are left out rather than mapped to null.
            if (groupValue == null) {
               continue;
            }
            values.put(groupName, groupValue);
        }
        return values;
    }

    /**
     * Matches "(?<name>" with a name that starts with a letter. Lookbehinds "(?<=" and "(?<!" are
     * skipped because "=" and "!" are not letters.
     */
    private static final Pattern REGEXP_GROUPS_PATTERN = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

    /**
     * Subscriptions for this event consumer.
     */
    private final MappedSubscriptionsManager<String, Pattern> _mappedSubscriptionsManager = new MappedSubscriptionsManager<>();
}
