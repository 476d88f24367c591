/*
 * Calls ImageAction.getGrayscale directly on hand-built Triplet lists, with no server, to check
 * how histogram bars and zoomed images are drawn.
 */
package org.qualaria.sciqldemo.actions;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;
import org.qualaria.sciqldemo.database.Triplet;

public class ImageActionTest {

	@Test
	public void histogramIsDrawnAsBarsFourPixelsWide() {
		BufferedImage image = ImageAction.getGrayscale(Arrays.asList(new Triplet(10, 6.5, 1)), "Histogram");
		// a log count of 6.5 is half of 13, the full height
		assertEquals(255, image.getRaster().getSample(40, 382, 0));
		// Value 10 spans columns 40..43, four pixels for each value, and the bar starts at row
		// 383.
		assertEquals(5, image.getRaster().getSample(40, 383, 0));
		assertEquals(5, image.getRaster().getSample(43, 767, 0));
		assertEquals(255, image.getRaster().getSample(44, 767, 0));
	}

	@Test
	public void zoomedImagesAreCutAtTheLastCell() {
		BufferedImage image = ImageAction.getGrayscale(
				Arrays.asList(new Triplet(0, 0, 3), new Triplet(5, 3, 7)), "ZoomIn");
		// The size is the largest coordinates plus one: 5 + 1 and 3 + 1.
		assertEquals(6, image.getWidth());
		assertEquals(4, image.getHeight());
		assertEquals(7, image.getRaster().getSample(5, 3, 0));
	}
}
