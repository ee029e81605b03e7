package com.talbero.control.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Extracts regular expression matching groups from character sequences
 *
 */
public final class RegexpExtractor {
    /**
     * Compiles the supplied <code>inRegexp</code> pattern (<u>Pattern.DOTALL</u> option is always used) and extracts all
     * the first group expressions from the <code>inSourceText</code> input
     *
     * @param inRegexp     the regular expression to retrieve first group from
     * @param inSourceText the input text where the expression applies to
     * @return array of strings from first group matching
     */
    @NotNull
    public static String[] extractFirstMatchingGroup(@NotNull String inRegexp, @NotNull CharSequence inSourceText) {
        // DOTALL lets "." match line terminators, so a group can span lines.
        return extractFirstMatchingGroup(Pattern.compile(inRegexp, Pattern.DOTALL), inSourceText);
    }

    /**
     * Extracts all the first group expressions from the <code>inSourceText</code> input
     *
     * @param inPattern    the regular expression to retrieve first group from
     * @param inSourceText the input text where the expression applies to
     * @return array of strings from first group matching
     */
    @NotNull
    public static String[] extractFirstMatchingGroup(@NotNull Pattern inPattern, @NotNull CharSequence inSourceText) {
        Matcher matcher = inPattern.matcher(inSourceText);
        Collection<String> firstGroups = new ArrayList<String>(16);
        while (matcher.find()) {
            // group(1) is null when the first group did not take part in a match. A pattern with
            // no group throws here.
            firstGroups.add(matcher.group(1));
        }
        // Returns an empty array when nothing matches.
        return firstGroups.toArray(new String[firstGroups.size()]);
    }

    private RegexpExtractor() {
    }
}
