/*
 * Holds the persisted fields of a bin claim: gkey, claim text, owner, last-update time, yard and
 * bin. Its identity is based on the gkey, which also serves as the primary key.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.Date;

public abstract class BinClaimHbr extends HibernatingEntity implements Serializable{

    @Override
    public Serializable getPrimaryKey() {
        return getBclGkey();
    }

    @Override
    public boolean equals(Object other) {
        // The same instance is always equal, even before it has a gkey.
        if (this == other) {
          return true; 
        }
        
        // A BinClaimHbr equals another object if that other object is also a BinClaimHbr and the ids match.
        Object id = getBclGkey();
        // An object without a gkey is equal only to itself.
        if (id == null) {
          return false;
        }
        
        // Any BinClaimHbr subclass instance can match, provided the gkeys agree.
        if (!(other instanceof BinClaimHbr)) {
          return false;
        }
        BinClaimHbr that = (BinClaimHbr) other;
        return id.equals(that.getBclGkey());
        
    }

    @Override
    public int hashCode() {
        Object id = getBclGkey();
        // The hash changes once a gkey is set, so an instance put in a hash-based collection
        // before saving is not found there afterwards.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    /**
     * The primary key; it stays null until the entity is assigned one.
     */
    private Long bclGkey;
    public Long getBclGkey() {
        return bclGkey;
    }
    public void setBclGkey(Long bclGkey) {
        this.bclGkey = bclGkey;
    }

    private String bclClaim;
    public String getBclClaim() {
        return bclClaim;
    }
    public void setBclClaim(String bclClaim) {
        this.bclClaim = bclClaim;
    }

    private String bclClaimOwner;
    public String getBclClaimOwner() {
        return bclClaimOwner;
    }
    public void setBclClaimOwner(String bclClaimOwner) {
        this.bclClaimOwner = bclClaimOwner;
    }

    /**
     * Set at creation and on each claim update by BinClaim.
     */
    private Date bclLastUpdated;
    public Date getBclLastUpdated() {
        return bclLastUpdated;
    }
    public void setBclLastUpdated(Date bclLastUpdated) {
        this.bclLastUpdated = bclLastUpdated;
    }

    private Yard bclYard;
    public Yard getBclYard() {
        return bclYard;
    }
    public void setBclYard(Yard bclYard) {
        this.bclYard = bclYard;
    }

    private AbstractBin bclBin;
    public AbstractBin getBclBin() {
        return bclBin;
    }
    public void setBclBin(AbstractBin bclBin) {
        this.bclBin = bclBin;
    }


}
