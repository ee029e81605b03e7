/*
 * Holds the persistent columns of a job step configuration: a generated key, a business id, the
 * scope level and scope key that place it in the scope tree, the job type, a system-provided flag,
 * description and audit fields, plus references to estimator and job step provider extensions and
 * a saved filter predicate. The subclass builds queries and behaviour on these accessors. Identity
 * rests solely on the generated key, so equality and hashing change meaning once the entity has
 * been saved.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.extension.business.Extension;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.query.business.SavedPredicate;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("unused")

public abstract class JobStepConfigurationHbr
extends HibernatingEntity
implements Serializable {

    /**
* @serial
*/
 	private Long jscGkey;

    /**
* @serial
*/
 	private String jscId;

    /**
* @serial
*/
 	private Long jscScopeLevel;

    /**
* @serial
*/
 	private String jscScopeGkey;

    /**
* @serial
*/
 	private CheInstructionTypeEnum jscJobType;

    /**
* @serial
*/
 	private Boolean jscSystemProvided;

    /**
* @serial
*/
 	private String jscDescription;

    /**
* @serial
*/
 	private String jscCreator;

    /**
* @serial
*/
 	private Date jscCreated;

    /**
* @serial
*/
 	private Date jscChanged;

    /**
* @serial
*/
 	private String jscChanger;

    /**
* @serial
*/
 	private Extension jscEstimator;

    /**
* @serial
*/
 	private Extension jscJobStepProvider;

    /**
* @serial
*/
 	private SavedPredicate jscFilterPredicate;



    /**
     * The framework sees the generated key as the primary key; it is null until a key is assigned.
     */
    public Serializable getPrimaryKey() {
        return getJscGkey();
    }

    /**
     * Equal when it is the same instance, or when both objects have the same non-null generated
     * key; an unsaved entity equals only itself.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        Object id = getJscGkey();
        if (id == null) {
            return false;
        }

        // The instanceof test also rejects null and lets any subclass instance match by key.
        if (!(other instanceof JobStepConfigurationHbr)) {
            return false;
        }

        JobStepConfigurationHbr that = (JobStepConfigurationHbr) other;
        return id.equals(that.getJscGkey());
    }

    /**
     * Matches equals: an unsaved entity hashes by identity, so its hash changes once a key is set,
     * e.g. from an identity value to Long 7's hash of 7.
     */
    public int hashCode() {
        Object id = getJscGkey();
        return id == null
                ? System.identityHashCode(this)
                : id.hashCode();
    }

    public Long getJscGkey() {
        return jscGkey;
    }
    public void setJscGkey(Long aValue) {
        jscGkey = aValue;
    }

    public String getJscId() {
        return jscId;
    }
    public void setJscId(String aValue) {
        jscId = aValue;
    }

    public Long getJscScopeLevel() {
        return jscScopeLevel;
    }
    public void setJscScopeLevel(Long aValue) {
        jscScopeLevel = aValue;
    }

    /**
     * Scope key is kept as a String, unlike the Long generated key; the subclass returns it as the
     * scope key for flexible scoping.
     */
    public String getJscScopeGkey() {
        return jscScopeGkey;
    }
    public void setJscScopeGkey(String aValue) {
        jscScopeGkey = aValue;
    }

    public CheInstructionTypeEnum getJscJobType() {
        return jscJobType;
    }
    public void setJscJobType(CheInstructionTypeEnum aValue) {
        jscJobType = aValue;
    }

    /**
     * May be null here; the subclass constructor sets FALSE, and its isSystemProvided unboxes this
     * value.
     */
    public Boolean getJscSystemProvided() {
        return jscSystemProvided;
    }
    public void setJscSystemProvided(Boolean aValue) {
        jscSystemProvided = aValue;
    }

    public String getJscDescription() {
        return jscDescription;
    }
    public void setJscDescription(String aValue) {
        jscDescription = aValue;
    }

    public String getJscCreator() {
        return jscCreator;
    }
    public void setJscCreator(String aValue) {
        jscCreator = aValue;
    }

    public Date getJscCreated() {
        return jscCreated;
    }
    public void setJscCreated(Date aValue) {
        jscCreated = aValue;
    }

    public Date getJscChanged() {
        return jscChanged;
    }
    public void setJscChanged(Date aValue) {
        jscChanged = aValue;
    }

    public String getJscChanger() {
        return jscChanger;
    }
    public void setJscChanger(String aValue) {
        jscChanger = aValue;
    }

    public Extension getJscEstimator() {
        return jscEstimator;
    }
    public void setJscEstimator(Extension aValue) {
        jscEstimator = aValue;
    }

    public Extension getJscJobStepProvider() {
        return jscJobStepProvider;
    }
    public void setJscJobStepProvider(Extension aValue) {
        jscJobStepProvider = aValue;
    }

    /**
     * The subclass replaces this via updateFilterPredicate, which deletes the previous saved
     * predicate first.
     */
    public SavedPredicate getJscFilterPredicate() {
        return jscFilterPredicate;
    }
    public void setJscFilterPredicate(SavedPredicate aValue) {
        jscFilterPredicate = aValue;
    }



}
