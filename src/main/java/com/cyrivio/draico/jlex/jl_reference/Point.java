package com.cyrivio.draico.jlex.jl_reference;

/** A touch point of a drawn stroke. */
public class Point {
	private final float x, y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
