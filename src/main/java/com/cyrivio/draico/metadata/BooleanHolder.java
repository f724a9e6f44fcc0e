/*
 * Wraps one boolean in a mutable, serializable object that callers can share and update.
 */
package com.cyrivio.draico.metadata;

import java.io.Serializable;

public class BooleanHolder implements Serializable {
	public boolean value;

	public BooleanHolder(boolean value) {
		super();
		this.value = value;
	}
}
