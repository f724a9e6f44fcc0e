/*
 * Holds a start and end offset; instances sort by start alone, but equality and hashing use both
 * values.
 */
package com.cyrivio.draico.jlex.jl_dict;

public class Pair implements Comparable{
	private long start, end;

	Pair(long start, long end){
		this.start = start;
		this.end = end;
	}

	long getStrat(){
		return start;
	}

	long getEnd(){
		return end;
	}

	@Override
	public int compareTo(Object o){
		if(o instanceof Pair){
			return Long.compare(getStrat(), ((Pair)o).getStrat());
		} else
			return 0;
	}

	@Override
	public boolean equals(Object obj){
		if(obj instanceof Pair)
			return getStrat() == ((Pair)obj).getStrat() && getEnd() == ((Pair)obj).getEnd();
		else return false;
	}

	@Override
	public int hashCode(){
		return Long.hashCode(start) * 31 + Long.hashCode(end);
	}
}
