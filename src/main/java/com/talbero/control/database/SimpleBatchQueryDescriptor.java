/*
 * Immutable holder pairing a required body query with an optional header query, both returned
 * unchanged through `IBatchQueryDescriptor`.
 */
package com.talbero.control.database;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleBatchQueryDescriptor implements IBatchQueryDescriptor {

    public SimpleBatchQueryDescriptor(@NotNull String inBodyText) {
        // With no header given, `getHeaderQuery` returns null.
        this(inBodyText, null);
    }

    public SimpleBatchQueryDescriptor(@NotNull String inBodyText, @Nullable String inHeaderText) {
        _bodyText = inBodyText;
        _headerText = inHeaderText;
    }

    @NotNull
    @Override
    public String getBodyQuery() {
        return _bodyText;
    }

    @Nullable
    @Override
    public String getHeaderQuery() {
        return _headerText;
    }

    @NotNull
    private final String _bodyText;

    @Nullable
    private final String _headerText;
}
