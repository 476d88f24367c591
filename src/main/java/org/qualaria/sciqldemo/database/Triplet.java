package org.qualaria.sciqldemo.database;

/**
 * Triplet holds the data from queries to a database, e.g., for (x,y,v) it is a
 * triplet of 3 integers
 */
public class Triplet {

	/**
	 * Unused fields are set to zero, so a zero cannot tell a missing value from a real one.
	 */
	public final int x, y, v;
	public final double d;

	public Triplet(int x, int y, int v) {
		this.x = x;
		this.y = y;
		this.v = v;
		this.d = 0.0;
	}

	/**
	 * The double sits in the middle to give this constructor a distinct signature from the
	 * three-int one.
	 */
	public Triplet(int x, double d, int y) {
		this.x = x;
		this.y = y;
		this.v = 0;
		this.d = d;
	}

	public Triplet(double d) {
		this.x = 0;
		this.y = 0;
		this.v = 0;
		this.d = d;
	}

	public Triplet(int x, int y) {
		this.x = x;
		this.y = y;
		this.v = 0;
		this.d = 0.0;
	}
}
