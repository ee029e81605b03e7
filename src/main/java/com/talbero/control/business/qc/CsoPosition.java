package com.talbero.control.business.qc;

import java.io.Serializable;

/**
 * A CSO Position, wrapping its String value.
 */
public class CsoPosition implements Serializable {
	
	/**
	 * The string is stored as given; null is accepted and returned unchanged.
	 */
	public CsoPosition(String inPosition) {
		_position = inPosition;		
	}

	public String getPosition() {
		return _position;
	}
	
	private String _position;
}
