package com.cyrivio.draico.jlex.jl_reference;

/** One state of the reference: the characters browsed and the position of the one shown. */
public class RefState {
	public final String chars;
	public final int position;

	public RefState(String chars, int position) {
		this.chars = chars;
		this.position = position;
	}
}
