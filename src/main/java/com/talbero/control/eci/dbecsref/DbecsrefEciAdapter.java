/*
 * A deprecated JDBC-based ECI adapter that adds no behaviour of its own; its constructor passes
 * the adapter id and property source straight to JdbcEciAdapter.
 */
package com.talbero.control.eci.dbecsref;

import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class DbecsrefEciAdapter extends JdbcEciAdapter {

    @Deprecated
    public DbecsrefEciAdapter(@NotNull String inAdapterId, @NotNull PropertyGettable<String> inStringPropertyGettable) throws BizViolation {
        super(inAdapterId, inStringPropertyGettable);
    }
}
