package com.cyrivio.draico.jlex.jl_dict;

/** A scroll position of the dictionary's page, kept with each history entry. */
public class Point {
	private int x, y;

	public Point(int x, int y) {
		setXY(x, y);
	}

	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
