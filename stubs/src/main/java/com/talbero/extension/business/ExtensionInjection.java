package com.talbero.extension.business;

import java.io.Serializable;

/** Stand-in for the host platform's extension trigger (an extension run on changes of an entity): only what this module uses. */
public class ExtensionInjection extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _extinjGkey;
    private Extension _extinjExtension;
    private String _extinjEntityName;
    private Long _extinjScopeLevel;
    private String _extinjScopeGkey;

    /** Creates an empty trigger. */
    public ExtensionInjection() {
    }

    @Override
    public Serializable getPrimaryKey() {
        return _extinjGkey;
    }

    /** @return the key of this trigger */
    public Long getExtinjGkey() {
        return _extinjGkey;
    }

    /** Sets the key of this trigger. */
    public void setExtinjGkey(final Long inExtinjGkey) {
        _extinjGkey = inExtinjGkey;
    }

    /** @return the extension this trigger runs */
    public Extension getExtinjExtension() {
        return _extinjExtension;
    }

    /** Sets the extension this trigger runs. */
    public void setExtinjExtension(final Extension inExtinjExtension) {
        _extinjExtension = inExtinjExtension;
    }

    /** @return the name of the entity whose changes run the extension */
    public String getExtinjEntityName() {
        return _extinjEntityName;
    }

    /** Sets the name of the entity whose changes run the extension. */
    public void setExtinjEntityName(final String inExtinjEntityName) {
        _extinjEntityName = inExtinjEntityName;
    }

    /** @return the scope level this trigger is kept at */
    public Long getExtinjScopeLevel() {
        return _extinjScopeLevel;
    }

    /** Sets the scope level this trigger is kept at. */
    public void setExtinjScopeLevel(final Long inExtinjScopeLevel) {
        _extinjScopeLevel = inExtinjScopeLevel;
    }

    /** @return the key of the scope this trigger is kept at (null at the global level) */
    public String getExtinjScopeGkey() {
        return _extinjScopeGkey;
    }

    /** Sets the key of the scope this trigger is kept at. */
    public void setExtinjScopeGkey(final String inExtinjScopeGkey) {
        _extinjScopeGkey = inExtinjScopeGkey;
    }
}
