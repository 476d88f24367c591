/*
 * Writes two greyscale TIFF files whose pixels follow the formulas grey and remote, has the web
 * app load them through ImageAction's queries, and compares the PNGs that the pages link with what
 * each formula predicts. loadImages runs once, before every test, so all tests rely on both images
 * already being loaded on the server. run sends a query's text, image downloads the picture a page
 * shows under a title, and check asserts the pixels of a rectangle.
 */
package org.qualaria.sciqldemo.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The actions of the Image page, on TIFF files that the test writes at the paths that the queries
 * name.
 */
public class ImageActionIT {

	/**
	 * Only used to read query names and texts; run relies on getQueries and getQueryStrings being
	 * aligned by index.
	 */
	private static final ImageAction ACTION = new ImageAction();

	/**
	 * The expected rectangles in the tests are built from these bounds, so they change with them.
	 */
	private static final int WIDTH = 16, HEIGHT = 12, REMOTE_WIDTH = 480, REMOTE_HEIGHT = 210;

	private static BufferedImage greyScale, remoteSensing;

	/**
	 * The modulo keeps every value in a byte's range 0..255; for example (2, 1) gives 26 + 29 =
	 * 55.
	 */
	private static int grey(int x, int y) {
		return (x * 13 + y * 29) % 256;
	}

	/**
	 * Values run 0..199, so both small "water" values and larger ones occur; for example (1, 1)
	 * gives 3.
	 */
	private static int remote(int x, int y) {
		return (x + 2 * y) % 200;
	}

	/**
	 * The files must exist before the load queries run, because those queries read the paths
	 * written here.
	 */
	@BeforeClass
	public static void loadImages() throws IOException {
		tiff("/tmp/GreyScale.tiff", WIDTH, HEIGHT, ImageActionIT::grey);
		tiff("/tmp/RemoteSensing.tiff", REMOTE_WIDTH, REMOTE_HEIGHT, ImageActionIT::remote);
		greyScale = image(run("LoadGreyScaleImage"), "LoadGreyScaleImage");
		remoteSensing = image(run("LoadRemoteSensingImage"), "LoadRemoteSensingImage");
	}

	/**
	 * Each value goes into band 0 of a one-byte grey raster, so a formula must stay within 0..255.
	 */
	private static void tiff(String path, int width, int height, IntBinaryOperator grey) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.getRaster().setSample(x, y, 0, grey.applyAsInt(x, y));
			}
		}
		ImageIO.write(image, "TIFF", new File(path));
	}

	/** Run one of ImageAction's queries as the page's selector and Run button send it. */
	private static String run(String name) throws IOException {
		// An unknown name gives indexOf -1, and get(-1) then throws instead of sending a query.
		return Pages.open("imagequery.action", "querySelector", name, "queryText",
				ACTION.getQueryStrings().get(ACTION.getQueries().indexOf(name)));
	}

	/** The newest image of that title that the page shows. */
	private static BufferedImage image(String page, String title) throws IOException {
		// The loop keeps the last match on the page; url stays null when nothing matches.
		Matcher m = Pattern.compile("<h3>" + title + "</h3><img src=\"(/tmpimages/\\d\\d_" + title + ".PNG)\"").matcher(page);
		String url = null;
		while (m.find()) {
			url = m.group(1);
		}
		return ImageIO.read(new URL(Pages.SITE + url));
	}

	/** Compare the pixels of a width x height area from (left, top) with the expected values. */
	private static void check(BufferedImage image, int left, int top, int width, int height, IntBinaryOperator expected) {
		for (int x = left; x < left + width; x++) {
			for (int y = top; y < top + height; y++) {
				assertEquals("pixel " + x + "," + y, expected.applyAsInt(x, y), image.getRaster().getSample(x, y, 0));
			}
		}
	}

	/**
	 * The limit of -1 keeps trailing empty pieces, so pieces minus one is the count: "a<img b<img"
	 * splits into "a", " b" and "", which gives 2.
	 */
	private static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void pageListsTheQueriesAndTheImagesWithTheirTitles() throws IOException {
		// Running a query first makes sure the listing page has at least one titled image to
		// match.
		run("InverseColor");
		String page = Pages.open("image.action");
		List<String> queries = new ArrayList<String>(ACTION.getQueriesGreyscale());
		queries.addAll(ACTION.getQueriesRemoteSensing());
		for (String query : queries) {
			assertTrue(query, page.contains("<option>" + query + "</option>"));
		}
		assertTrue(page.matches("(?s).*<h3>InverseColor</h3><img src=\"/tmpimages/\\d\\d_InverseColor.PNG\".*"));
	}

	@Test
	public void loadedImagesAreDrawnOnWhite() {
		// The loaded image is drawn on a 1024 x 768 canvas whatever its source size, and pixels
		// beyond the source are white, as the check at (16, 0) shows.
		assertEquals(1024, greyScale.getWidth());
		assertEquals(768, greyScale.getHeight());
		check(greyScale, 0, 0, WIDTH, HEIGHT, ImageActionIT::grey);
		check(greyScale, WIDTH, 0, 1, 1, (x, y) -> 255);
		check(remoteSensing, 0, 0, REMOTE_WIDTH, REMOTE_HEIGHT, ImageActionIT::remote);
	}

	@Test
	public void greyScaleQueriesComputeFromImage1() throws IOException {
		check(image(run("InverseColor"), "InverseColor"), 0, 0, WIDTH, HEIGHT, (x, y) -> 255 - grey(x, y));
		// The & binds last, so a negative difference wraps into 0..255; for example at (1, 1) the
		// value is 42·2 − 29 − 13 = 42, then 255 − 84 = 171.
		check(image(run("EdgeDetection"), "EdgeDetection"), 0, 0, WIDTH, HEIGHT, (x, y) -> x == 0 || y == 0 ? 255
				: 255 - Math.abs(grey(x, y) * 2 - grey(x - 1, y) - grey(x, y - 1)) * 2 & 0xff);
		// A mean over a 7 x 7 window clipped at the edges, rounded; at (0, 0) the window holds
		// only 4 x 4 = 16 cells.
		check(image(run("Smooth"), "Smooth"), 0, 0, WIDTH, HEIGHT, (x, y) -> {
			int sum = 0, cells = 0;
			for (int i = Math.max(0, x - 3); i <= Math.min(WIDTH - 1, x + 3); i++) {
				for (int j = Math.max(0, y - 3); j <= Math.min(HEIGHT - 1, y + 3); j++) {
					sum += grey(i, j);
					cells++;
				}
			}
			return (int) Math.round((double) sum / cells);
		});
		// The halved image takes every second pixel, starting from the even coordinates.
		check(image(run("Reduce"), "Reduce"), 0, 0, WIDTH / 2, HEIGHT / 2, (x, y) -> grey(x * 2, y * 2));
		// The rotated image lies in the canvas's bottom-right corner, so pixel (1023, 767) holds
		// grey(0, 0) = 0.
		check(image(run("Rotate180deg"), "Rotate180deg"), 1024 - WIDTH, 768 - HEIGHT, WIDTH, HEIGHT,
				(x, y) -> grey(1023 - x, 767 - y));
	}

	@Test
	public void remoteSensingQueriesComputeFromImage2AndMask() throws IOException {
		// Value 4 itself turns white as well, because only values above 4 are kept.
		check(image(run("Nowater"), "Nowater"), 0, 0, REMOTE_WIDTH, REMOTE_HEIGHT,
				(x, y) -> remote(x, y) > 4 ? remote(x, y) : 255);
		BufferedImage zoom = image(run("ZoomIn"), "ZoomIn");
		assertEquals(200, zoom.getWidth());
		assertEquals(90, zoom.getHeight());
		check(zoom, 0, 0, 200, 90, (x, y) -> remote(x + 150, y + 110));
		// The cap matters because remote can reach 199, and 199 + 100 exceeds 255.
		check(image(run("Brighter"), "Brighter"), 0, 0, 200, 90, (x, y) -> Math.min(255, remote(x + 150, y + 110) + 100));
		// the mask takes its cells from image2's slices
		IntBinaryOperator mask = (x, y) -> x >= 470 && x < Math.min(670, REMOTE_WIDTH) && y >= 30 && y < 170
				|| x >= 150 && x < 350 && y >= 110 && y < 200 ? 255 : 0;
		// Because REMOTE_WIDTH is 480, the first rectangle covers only x 470..479; everything
		// outside both rectangles is 0 across the whole 1024 x 512 result.
		check(image(run("BitmaskImg"), "BitmaskImg"), 0, 0, 1024, 512, mask);
		check(image(run("Overlay"), "Overlay"), 0, 0, REMOTE_WIDTH, REMOTE_HEIGHT,
				(x, y) -> mask.applyAsInt(x, y) > 0 ? remote(x, y) : 255);
		// These bounds are inclusive, unlike the mask's, so (350, 150) keeps its value here but is
		// white in Overlay.
		check(image(run("AreasOfInterest"), "AreasOfInterest"), 0, 0, REMOTE_WIDTH, REMOTE_HEIGHT,
				(x, y) -> x >= 470 && x <= 670 && y >= 30 && y <= 170 || x >= 150 && x <= 350 && y >= 110 && y <= 200
						? remote(x, y) : 255);
	}

	@Test
	public void histogramListsTheLogCountsAndDrawsBars() throws IOException {
		int[] counts = new int[256];
		for (int x = 0; x < REMOTE_WIDTH; x++) {
			for (int y = 0; y < REMOTE_HEIGHT; y++) {
				counts[remote(x, y)]++;
			}
		}
		String page = run("Histogram");
		String output = Pages.output(page);
		assertTrue(output.startsWith("   V LOGCNT  -   |"));
		assertTrue(output.contains(String.format("%4d %6.2f %2d", 0, Math.log(counts[0]), 1)));
		assertEquals(768, image(page, "Histogram").getHeight());
	}

	@Test
	public void waterCoverageIsThePercentageOfCellsBelowFour() throws IOException {
		int water = 0;
		for (int x = 0; x < REMOTE_WIDTH; x++) {
			for (int y = 0; y < REMOTE_HEIGHT; y++) {
				water += remote(x, y) < 4 ? 1 : 0;
			}
		}
		int images = count(Pages.open("image.action"), "<img");
		String page = run("WaterCoverage");
		// Dividing before multiplying by 100 reproduces the exact double the page prints; the
		// other order can differ in the last digit.
		assertEquals("water_pct \r\n[" + (double) water / (REMOTE_WIDTH * REMOTE_HEIGHT) * 100 + "]", Pages.output(page));
		// Comparing against the image count taken before the query shows that WaterCoverage adds
		// no image.
		assertEquals(images, count(page, "<img"));
	}

	@Test
	public void typedQueryMakesACustomImageAndCleanUpDeletesAll() throws IOException {
		String page = Pages.open("imagequery.action", "querySelector", "", "queryText",
				"SELECT [x], [y], v FROM image1 WHERE x < 2;");
		// The third column checks that cells outside the WHERE stay white.
		check(image(page, "CUSTOM"), 0, 0, 3, HEIGHT, (x, y) -> x < 2 ? grey(x, y) : 255);
		assertTrue(Pages.output(Pages.open("imagequery.action", "queryText", "SELEC 1")).startsWith("error: "));
		// After cleanup the page shows no images at all.
		assertEquals(0, count(Pages.open("cleanup.action"), "<img"));
	}
}
