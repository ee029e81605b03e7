package com.talbero.framework.configuration;

import java.io.Serializable;

/** Stand-in for the host platform's stored setting entity: only what this module reads. */
public class ConfigSetting {

    private long _cnfigScope;
    private Serializable _cnfigScopeGkey;
    private String _cnfigValue;

    /** @return the scope level the value is stored at */
    public long getCnfigScope() {
        return _cnfigScope;
    }

    /** @return the scope key the value is stored at */
    public Serializable getCnfigScopeGkey() {
        return _cnfigScopeGkey;
    }

    /** @return the stored value */
    public String getCnfigValue() {
        return _cnfigValue;
    }
}
