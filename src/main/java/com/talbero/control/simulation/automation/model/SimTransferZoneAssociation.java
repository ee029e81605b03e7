/*
 * Links a stowage bin to a transfer bin with an association type. The constructor registers the
 * new object in the association lists of both bins and sets its "tzaGroupName" attribute to the
 * stowage bin id. Equality and hashing both ignore the association type and the order of the two
 * bins.
 */
package com.talbero.control.simulation.automation.model;

public class SimTransferZoneAssociation extends SimObject {
	public SimTransferZoneAssociation(SimBin inStowageBin, SimBin inTransferBin, AssociationType inAssociationType) {
		super(inStowageBin.getId() + "_" + inTransferBin.getId() + "_" + inAssociationType.name());
		_stowageBin = inStowageBin;
		// Both bin hash codes are captured once, here, so hashCode stays the same even if a bin's
		// own hash changes later.
		_stowageBinHashCode = _stowageBin.hashCode();
		_transferBin = inTransferBin;
		_transferBinHashCode = _transferBin.hashCode();
		_associationType = inAssociationType;
		_stowageBin.getTransferZoneAssociations().add(this);
		_transferBin.getTransferZoneAssociations().add(this);
		setAttribute("tzaGroupName", _stowageBin.getId());
 	}

	public SimBin getStowageBin() {
		return _stowageBin;
	}

	public SimBin getTransferBin() {
		return _transferBin;
	}

	public AssociationType getAssociationType() {
		return _associationType;
	}

	/**
	 * Each bin of this association must equal one of the other's two bins, and the type is not
	 * compared; for example, stowage S and transfer T with type ROWLOW equals stowage T and
	 * transfer S with type COLHIGH.
	 */
	@Override
	public boolean equals(Object inObject) {
		if (this == inObject) {
			return true;
		}

		if (!(inObject instanceof SimTransferZoneAssociation)) return false;

		SimTransferZoneAssociation that = (SimTransferZoneAssociation)inObject;

		if (!(getStowageBin().equals(that.getStowageBin())) &&
			!(getStowageBin().equals(that.getTransferBin()))) {
			return false;
		}

		if (!(getTransferBin().equals(that.getStowageBin())) &&
			!(getTransferBin().equals(that.getTransferBin()))) {
			return false;
		}

		return true;
	}

	/**
	 * Adding the two hashes makes the result the same when the bins are swapped, which matches
	 * equals; for example, hashes 3 and 5 give 31 * 8 = 248.
	 */
	@Override
	public int hashCode() {
		final int first = _stowageBinHashCode;
		final int second = _transferBinHashCode;
		int result;
		result = 31 * (first + second);
		return result;
	}
	private final SimBin _stowageBin;
	private final int _stowageBinHashCode;
	private final SimBin _transferBin;
	private final int _transferBinHashCode;
	private final AssociationType _associationType;

	public enum AssociationType {
		ROWLOW,
		ROWHIGH,
		COLLOW,
		COLHIGH
	}
}
