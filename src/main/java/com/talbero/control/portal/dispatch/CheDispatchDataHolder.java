/*
 * Holds the dispatch data for one CHE: its gkey plus a set of named properties, kept in a
 * PropertyHolder and reached through setProperty and getProperty. The string constants are the
 * property keys for job data, cancel job data, a work assignment gkey and decking history gkeys
 * and position names.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.framework.util.property.IPropertyHolder;
import com.talbero.framework.util.property.PropertyHolder;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheDispatchDataHolder implements IPropertyHolder {
    public CheDispatchDataHolder(Serializable inCheGkey) {
        _cheGkey = inCheGkey;
    }

    public Serializable getCheGkey() {
        return _cheGkey;
    }

    public void setCheGkey(Serializable inCheGkey) {
        _cheGkey = inCheGkey;
    }

    @Override
    public void setProperty(@NotNull String inKey, @Nullable Object inValue) {
        _propertyHolder.setProperty(inKey, inValue);
    }

    @Override
    public Object getProperty(@NotNull String inKey) {
        return _propertyHolder.getProperty(inKey);
    }

    /**
     * Created with the instance and never replaced, so properties set earlier stay readable for
     * the holder's whole life.
     */
    private IPropertyHolder _propertyHolder = new PropertyHolder();
    private Serializable _cheGkey;

    public static final String CHE_JOB_DATA = "CHE_JOB_DATA";
    public static final String CHE_CANCEL_JOB_DATA = "CHE_CANCEL_JOB_DATA";
    public static final String WORK_ASSIGNMENT_GKEY = "WORK_ASSIGNMENT_GKEY";
    public static final String DECKING_HISTORY_GKEY = "DECKING_HISTORY_GKEY";
    public static final String DECKING_HISTORY_TWIN_GKEY = "DECKING_HISTORY_TWIN_GKEY";
    public static final String DECKING_HISTORY_POS_NAME = "DECKING_HISTORY_POS_NAME";
    public static final String DECKING_HISTORY_TWIN_POS_NAME = "DECKING_HISTORY_TWIN_POS_NAME";
}
