package com.talbero.control.business.model;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.Date;

/**
 * Persistent fields of a transfer time history record. Identity is by tthistoryGkey.
 */
public abstract class TransferTimeHistoryHbr extends HibernatingEntity implements Serializable {

	/**
	 * The gkey serves as the primary key that the query predicates compare against.
	 */
	public Serializable getPrimaryKey() {
		return getTthistoryGkey();
	}

	/**
	 * Two instances are equal when they share a non-null gkey, even if they are different objects.
	 * An unsaved instance with a null gkey equals only itself.
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		Object id = getTthistoryGkey();
		if (id == null) {
			return false;
		}
		if (!(other instanceof TransferTimeHistoryHbr)) {
			return false;
		}
		TransferTimeHistoryHbr that = (TransferTimeHistoryHbr) other;
		return id.equals(that.getTthistoryGkey());
	}

	public int hashCode() {
		Object id = getTthistoryGkey();
		// This keeps hashCode consistent with equals. The hash changes once a gkey is assigned, so
		// an instance stored in a hash collection before it is saved cannot be found there
		// afterwards.
		return (id == null) ? System.identityHashCode(this) : id.hashCode();
	}


//
//--- Default constructor
//
	/**
	 * <i>Default public no-argument constructor</i>.
	 */
	public TransferTimeHistoryHbr() {
		super();
	}


//
//--- Property definitions
//
	/**
	 * Returns the tthistoryGkey property.
	 *
	 * @return Returns the tthistoryGkey.
	 */
	public Long getTthistoryGkey() {
		return this.tthistoryGkey;
	}

	/**
	 * Sets the tthistoryGkey property.
	 *
	 * @param inNew The new value for tthistoryGkey.
	 */
	public void setTthistoryGkey(Long inNew) {
		this.tthistoryGkey = inNew;
	}

	/**
	 * Returns the tthistoryBeginTime property.
	 *
	 * @return Returns the tthistoryBeginTime.
	 */
	public Date getTthistoryBeginTime() {
		return this.tthistoryBeginTime;
	}

	/**
	 * Sets the tthistoryBeginTime property.
	 *
	 * @param inNew The new value for tthistoryBeginTime.
	 */
	public void setTthistoryBeginTime(Date inNew) {
		this.tthistoryBeginTime = inNew;
	}

	/**
	 * Returns the tthistoryEndTime property.
	 *
	 * @return Returns the tthistoryEndTime.
	 */
	public Date getTthistoryEndTime() {
		return this.tthistoryEndTime;
	}

	/**
	 * Sets the tthistoryEndTime property.
	 *
	 * @param inNew The new value for tthistoryEndTime.
	 */
	public void setTthistoryEndTime(Date inNew) {
		this.tthistoryEndTime = inNew;
	}

	/**
	 * Returns the tthistoryDuration property.
	 *
	 * @return Returns the tthistoryDuration.
	 */
	public Long getTthistoryDuration() {
		return this.tthistoryDuration;
	}

	/**
	 * Sets the tthistoryDuration property.
	 *
	 * @param inNew The new value for tthistoryDuration.
	 */
	public void setTthistoryDuration(Long inNew) {
		this.tthistoryDuration = inNew;
	}

	/**
	 * Returns the tthistoryTransferType property.
	 *
	 * @return Returns the tthistoryTransferType.
	 */
	public ControlHorizTransferTypeEnum getTthistoryTransferType() {
		return this.tthistoryTransferType;
	}

	/**
	 * Sets the tthistoryTransferType property.
	 *
	 * @param inNew The new value for tthistoryTransferType.
	 */
	public void setTthistoryTransferType(ControlHorizTransferTypeEnum inNew) {
		this.tthistoryTransferType = inNew;
	}

	/**
	 * Returns the tthistoryType property.
	 *
	 * @return Returns the tthistoryType.
	 */
	public TransferTimeHistoryTypeEnum getTthistoryType() {
		return this.tthistoryType;
	}

	/**
	 * Sets the tthistoryType property.
	 *
	 * @param inNew The new value for tthistoryType.
	 */
	public void setTthistoryType(TransferTimeHistoryTypeEnum inNew) {
		this.tthistoryType = inNew;
	}

	/**
	 * Returns the tthistoryCheTripHistorySegment property.
	 *
	 * @return Returns the tthistoryCheTripHistorySegment.
	 */
	public Long getTthistoryCheTripHistorySegment() {
		return this.tthistoryCheTripHistorySegment;
	}

	/**
	 * Sets the tthistoryCheTripHistorySegment property.
	 *
	 * @param inNew The new value for tthistoryCheTripHistorySegment.
	 */
	public void setTthistoryCheTripHistorySegment(Long inNew) {
		this.tthistoryCheTripHistorySegment = inNew;
	}

	/**
	 * Returns the tthistoryBin property.
	 *
	 * @return Returns the tthistoryBin.
	 */
	public AbstractBin getTthistoryBin() {
		return this.tthistoryBin;
	}

	/**
	 * Sets the tthistoryBin property.
	 *
	 * @param inNew The new value for tthistoryBin.
	 */
	public void setTthistoryBin(AbstractBin inNew) {
		this.tthistoryBin = inNew;
	}

	/**
	 * Returns the tthistoryChe property.
	 *
	 * @return Returns the tthistoryChe.
	 */
	public Che getTthistoryChe() {
		return this.tthistoryChe;
	}

	/**
	 * Sets the tthistoryChe property.
	 *
	 * @param inNew The new value for tthistoryChe.
	 */
	public void setTthistoryChe(Che inNew) {
		this.tthistoryChe = inNew;
	}


//
//--- Data members
//
	private Long tthistoryGkey;
	/**
	 * Every finder filters on this value, and it must be non-null for updateEndTime.
	 */
	private Date tthistoryBeginTime;
	/**
	 * A null end time marks an open record, which is the only kind the duplicate removal matches.
	 */
	private Date tthistoryEndTime;
	/**
	 * Time from begin to end in ms. Null while the end time is unknown.
	 */
	private Long tthistoryDuration;

	private ControlHorizTransferTypeEnum tthistoryTransferType;
	private TransferTimeHistoryTypeEnum tthistoryType;

	private Long tthistoryCheTripHistorySegment;

	private AbstractBin tthistoryBin;
	/**
	 * The duplicate removal and the CHE-based finders dereference this without a null check.
	 */
	private Che tthistoryChe;

}
