package com.talbero.control.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dynamic property reference resolver
 */
public class PropertyReferenceResolver {
    /**
     * Replaces property references specified within <code>inBrackets</code> in <code>inString</code> with
     * respective values obtained from <code>inGettableBean</code><br>
     * Example: with brackets ( and ), this:is:a:(property):reference
     * may be resolved to this:is:a:value:reference. <i>property</i> will be used to obtain the
     * value with <code>inGettableBean.getProperty()</code> method; a missing value is replaced with an empty string
     *
     * @param inString       the string that may contain property references within brackets
     * @param inGettableBean the input object to query for property values
     * @param inBrackets     a pair of strings that specify the opening and closing brackets
     * @return the output string where all properties specified inside brackets are replaced
     * with respective values obtained from <code>inGettableBean</code>
     */
    @Nullable
    public String resolvePropertyReferences(@Nullable String inString, @NotNull PropertyGettable<String> inGettableBean,
                                            @NotNull String... inBrackets) {
        // A null input passes through unchanged; the bracket spec is checked only for non-null
        // input.
        if (inString == null) return null;
        if (inBrackets.length != 2 || inBrackets[0] == null || inBrackets[1] == null)
            throw new IllegalArgumentException("invalid brackets spec");

        int exprStartPos = inString.indexOf(inBrackets[0]);
        if (exprStartPos < 0) return inString;

        // Searching for the closing bracket after the opening one lets both brackets be the same
        // string. For example, with "%" and "%", "a%x%b" names property "x".
        int exprEndPos = inString.indexOf(inBrackets[1], exprStartPos + inBrackets[0].length());
        if (exprEndPos < 0) {
            throw new IllegalArgumentException(String.format("missing closing bracket(%s) for property reference at offset(%s) in(%s)",
                    inBrackets[1], exprStartPos, inString));
        }

        // Nesting is not matched. With "(" and ")", "((p))" names "(p".
        String propertyPathName = inString.substring(exprStartPos + inBrackets[0].length(), exprEndPos);

        String propertyValue = inGettableBean.getProperty(propertyPathName);
        // The recursion rescans the whole rebuilt string from the start, so a value that itself
        // contains the opening bracket gets resolved in turn.
        return resolvePropertyReferences(inString.substring(0, exprStartPos) +
                (propertyValue == null ? "" : propertyValue) + inString.substring(exprEndPos + inBrackets[1].length()), inGettableBean, inBrackets);
    }
}
