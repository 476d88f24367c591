/*
 * Checks how Database formats triplet lists as text, cuts long lists off with "...", and derives
 * array dimensions.
 */
package org.qualaria.sciqldemo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DatabaseTest {

	private static List<Triplet> triplets(int count) {
		List<Triplet> data = new ArrayList<Triplet>();
		for (int i = 0; i < count; i++) {
			data.add(new Triplet(i, i + 1, i + 2));
		}
		return data;
	}

	@Test
	public void outputHasFourTripletsALineAndStopsAfterTheLimit() {
		String[] lines = Database.dataToOutputString(triplets(6)).split("\r\n");
		// Two header lines come first, then four triplets a line, so six triplets need two rows.
		assertEquals(4, lines.length);
		assertEquals("   0    1    2   |   1    2    3   |   2    3    4   |   3    4    5", lines[2]);
		assertEquals("   4    5    6   |   5    6    7   |", lines[3]);
		String cut = Database.dataToOutputString(triplets(1000));
		// The cut comes after 125 full lines, that is 500 triplets, with the last one being 499
		// 500 501.
		assertEquals(2 + 125 + 1, cut.split("\r\n").length);
		assertTrue(cut.endsWith("| 499  500  501\r\n...\r\n"));
	}

	@Test
	public void groupOutputHasOneRowEachAndStopsAfterTheLimit() {
		String[] lines = Database.dataToOutputString2IntegerColumns(triplets(3)).split("\r\n");
		assertEquals("   GID    CNT", lines[0]);
		// Each row shows a triplet's x and y, so (2, 3, 4) prints 2 and 3.
		assertEquals("     2      3", lines[4]);
		String cut = Database.dataToOutputString2IntegerColumns(triplets(1000));
		// Here 500 rows are shown before the "..." line.
		assertEquals(2 + 500 + 1, cut.split("\r\n").length);
		assertTrue(cut.endsWith("   499    500\r\n...\r\n"));
	}

	@Test
	public void dimensionsAreTheLargestIndicesPlusOne() {
		List<Triplet> data = new ArrayList<Triplet>();
		data.add(new Triplet(9, 0, 1));
		data.add(new Triplet(3, 4, 0));
		Triplet dimensions = Database.getDimensions(data);
		assertEquals(10, dimensions.x);
		assertEquals(5, dimensions.y);
		// An empty list still gives an x of 1.
		assertEquals(1, Database.getDimensions(new ArrayList<Triplet>()).x);
	}
}
