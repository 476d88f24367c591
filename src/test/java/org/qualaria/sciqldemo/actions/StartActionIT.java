/*
 * Drives the Life page over HTTP, reading the drawn board back from the page's HTML table and the
 * text output from its pre block. Before each test the life array is dropped and created again, so
 * every test starts from a fresh, empty board. run sends one of StartAction's named queries, and
 * typed sends free text with an empty selector.
 */
package org.qualaria.sciqldemo.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/** The actions of the Life page. */
public class StartActionIT {

	private static final StartAction ACTION = new StartAction();

	/**
	 * A board row is 20 cells wide.
	 */
	private static final String EMPTY_ROW = "....................";

	/** Run one of StartAction's queries as the page's selector and Run button send it. */
	private static String run(String name) throws IOException {
		// The query text is looked up by the name's index, so both lists must be aligned.
		return Pages.open("runquery.action", "querySelector", name, "queryText",
				ACTION.getQueryStrings().get(ACTION.getQueries().indexOf(name)));
	}

	private static String typed(String query) throws IOException {
		return Pages.open("runquery.action", "querySelector", "", "queryText", query);
	}

	/** The drawn board, a row a string from the top (the largest y), '#' for a live cell. */
	private static List<String> board(String page) {
		List<String> rows = new ArrayList<String>();
		// There is no DOTALL flag, so a row must sit on one line of HTML to be found.
		Matcher m = Pattern.compile("<tr>(.*?)</tr>").matcher(page);
		while (m.find()) {
			rows.add(m.group(1).replace("<td class=\"live\"></td>", "#").replace("<td></td>", "."));
		}
		return rows;
	}

	private static int live(String page) {
		// Removing the dots leaves one '#' for each live cell, and its length is the count.
		return String.join("", board(page)).replace(".", "").length();
	}

	/** Rows 6 to 9 of the board, y 8 to 5, where the glider moves first. */
	private static List<String> middle(String page) {
		List<String> rows = board(page);
		// The full board has 15 rows; any other size fails here before the sublist is taken.
		assertEquals(15, rows.size());
		return rows.subList(6, 10);
	}

	@Before
	public void createLife() throws IOException {
		// The drop's output is ignored so a missing array does no harm; Create must then succeed.
		typed("DROP ARRAY life;");
		assertFalse(Pages.output(run("Create")).contains("error"));
	}

	@Test
	public void pageOpensWithTheQueriesAndTheBoardOrWithoutIt() throws IOException {
		String page = Pages.open("");
		for (String query : ACTION.getQueries()) {
			assertTrue(page.contains("<option value=\"" + query + "\""));
		}
		assertEquals(Arrays.asList(EMPTY_ROW, EMPTY_ROW, EMPTY_ROW, EMPTY_ROW), middle(page));
		// The last triplet listed has x 19 and y 14, which matches a 20 x 15 board.
		assertTrue(Pages.output(page).contains("  19   14    0"));
		typed("DROP ARRAY life;");
		// Once the array is gone, the start page draws no table.
		assertFalse(Pages.open("index.action").contains("<table"));
	}

	@Test
	public void createTwiceIsAnError() throws IOException {
		// @Before has already created the array, so a second Create fails.
		assertTrue(Pages.output(run("Create")).startsWith("error: "));
	}

	@Test
	public void patternsSetTheirCellsAndClearResetsThem() throws IOException {
		assertEquals(Arrays.asList(".......#............", "......#.............", "......###...........", EMPTY_ROW),
				middle(run("Glider")));
		assertEquals(0, live(run("Clear")));
		// Clear comes between patterns so their live cells do not add up.
		assertEquals(12, live(run("Exploder")));
		run("Clear");
		assertEquals(8, live(run("Multigroups")));
	}

	@Test
	public void nextAndPlayRunAGenerationUntilStop() throws IOException {
		run("Glider");
		assertEquals(Arrays.asList(EMPTY_ROW, "......#.#...........", "......##............", ".......#............"),
				middle(run("Next")));
		String page = Pages.open("play.action", "playSpeed", "50");
		// The page schedules the next play.action with playSpeed 100 after 100 ms; this is the
		// second generation after Glider.
		assertTrue(page.contains("location = 'play.action?playSpeed=100'; }, 100);"));
		List<String> second = Arrays.asList(EMPTY_ROW, "......#.............", "......#.#...........", "......##............");
		assertEquals(second, middle(page));
		page = Pages.open("stop.action");
		// Stop removes the timer but leaves the board as it was.
		assertFalse(page.contains("setTimeout"));
		assertEquals(second, middle(page));
	}

	@Test
	public void countGroupsCountsTheCellsOfEachGroup() throws IOException {
		run("Glider");
		run("Multigroups");
		String groups = "   GID    CNT\r\n-------------\r\n   126     10\r\n   204      1\r\n   216      2\r\n";
		// Running it twice shows that the grouping gives the same result each time.
		assertEquals(groups, Pages.output(run("CountGroups")));
		assertEquals(groups, Pages.output(run("CountGroups")));
	}

	@Test
	public void flipKeepsTheBoard() throws IOException {
		List<String> glider = board(run("Glider"));
		String page = run("Flip");
		assertFalse(Pages.output(page).contains("error"));
		assertEquals(glider, board(page));
	}

	@Test
	public void boardIsReducedThenEnlarged() throws IOException {
		assertEquals(Arrays.asList("....", "....", "....", "...."), board(run("ReduceBoardSize")));
		String page = run("EnlargeBoardSize");
		assertEquals(8, board(page).size());
		assertEquals(8 * 8, String.join("", board(page)).length());
		// A cell at (-1, -1) shows that the enlarged range starts below zero.
		assertTrue(Pages.output(page).contains("  -1   -1    0"));
	}

	@Test
	public void emptyAndTypedQueries() throws IOException {
		// An empty query falls back to showing the whole board, and its text is put into the
		// textarea.
		String page = typed("");
		assertEquals(15, board(page).size());
		assertTrue(page.contains("SELECT [x], [y], v FROM life;</textarea>"));
		assertEquals(15, board(run("ViewBoard")).size());
		// Two statements in one text; the page draws the board after the update, with the single
		// live cell.
		assertEquals(1, live(typed("UPDATE life SET v = 1 WHERE x = 0 AND y = 0;SELECT v FROM life;")));
		assertTrue(Pages.output(typed("SELEC v FROM life;")).startsWith("error: "));
	}
}
