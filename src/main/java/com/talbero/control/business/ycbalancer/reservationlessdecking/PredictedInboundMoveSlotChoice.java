package com.talbero.control.business.ycbalancer.reservationlessdecking;

/**
 * A response is a pairing of one inbound move and one predicted open slot.
 * This results in a map of wiGkeys to binGkeys
 */
public class PredictedInboundMoveSlotChoice {
	/**
	 * Neither key is checked, so a null passed in is kept as it is.
	 */
	private final Long _wiGkey;
	private final Long _binGkey;

	public PredictedInboundMoveSlotChoice(Long inWiGkey, Long inBinGkey) {
		_wiGkey = inWiGkey;
		_binGkey = inBinGkey;
	}

	public Long getWiGkey() {
		return _wiGkey;
	}

	public Long getBinGkey() {
		return _binGkey;
	}
}
