package com.cyrivio.draico.metadata;

import java.io.Serializable;

/**
 * Mutable box; value may be null, which KanjiListEntry.getNumber() reports as -1.
 */
public class IntegerHolder implements Serializable {
	public Integer value;

	public IntegerHolder(Integer value) {
		super();
		this.value = value;
	}
}
