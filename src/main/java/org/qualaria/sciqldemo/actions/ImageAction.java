/*
 * Turns SQL array queries on two stored images into grayscale PNG snapshots, and lists the text
 * forms of those queries for a web page. runquery looks up the submitted text in queryStrings to
 * recover its name in queries, runs it through Database, and passes the rows to getGrayscale. It
 * then writes the picture into the image directory under a name from getNewImageName. getImages
 * and getPngImages read that directory back, in name order, for display. cleanup empties the
 * directory. The two query lists are matched by index, and both the rendering and the output
 * format are chosen by the name.
 */
package org.qualaria.sciqldemo.actions;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.qualaria.sciqldemo.database.Database;
import org.qualaria.sciqldemo.database.Triplet;

public class ImageAction implements ServletRequestAware {

	/**
	 * Fixed frame size for every rendered image. Each pixel coordinate must fall inside it; the
	 * Rotate query's 1023-x and 767-y rely on these values.
	 */
	private static final int IMAGE_WIDTH = 1024;
	private static final int IMAGE_HEIGHT = 768;

	/**
	 * Filler for pixels that no row sets. getGrayscale also uses it to find where content ends.
	 */
	public static final byte IMAGE_BACKGROUND_COLOR = (byte) 255;

	/**
	 * Resolved against the servlet context's real path, and also used as the URL path for the
	 * images.
	 */
	private static final String TMP_DIR = "/tmpimages";
	/**
	 * Put in front of every query, so unqualified names such as image1 resolve in the rs schema.
	 */
	private static final String SET_SCHEMA = "set schema rs;";
	public class Image {
		final String url;

		final String title;

		public Image(String url, String title) {
			this.url = url;
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public String getTitle() {
			return title;
		}

	}

	/**
	 * Orders files by path. The zero-padded number prefix from getNewImageName therefore sorts
	 * images in creation order.
	 */
	private static final class FileComparator implements Comparator<File> {
		@Override
		public int compare(File file1, File file2) {
			return file1.getPath().compareTo(file2.getPath());
		}
	}

	/**
	 * Names shown in the selector. The entry at each index belongs to the SQL at the same index in
	 * queryStrings. runquery and getGrayscale compare against entries 10 to 13 by index, so
	 * inserting an entry shifts those meanings.
	 */
	private static final List<String> queries = Arrays.asList(
			"[ Select an Action ]",//0
			"LoadGreyScaleImage",
			"InverseColor",
			"EdgeDetection",
			"Smooth",
			"Reduce",
			"Rotate180deg",
			"---",//7
			"LoadRemoteSensingImage",
			"Nowater",//9
			"Histogram",//10
			"WaterCoverage",//11
			"ZoomIn",
			"Brighter",
			"BitmaskImg",
			"Overlay",
			"AreasOfInterest"//16
    );

    /**
     * SQL text matched to queries by index. runquery and getNewImageName look submitted text up
     * here with indexOf, so any edit to the text makes it count as a custom query.
     */
    private static final List<String> queryStrings = Arrays.asList(
    		"",//0
"-- geotiff DATA VAULT \r\n" +
"--  load an image into dbms as a 2-D array \r\n" +
"\r\n" +
"CALL rs.attach('/tmp/GreyScale.tiff');\r\n" +
"CALL rs.import(1); \r\n" +
"\r\n" +
"SELECT [x], [y], v FROM rs.image1;",//1

"-- modify pixel intensity \r\n" +
"--  in dbms image manipulation \r\n" +
"\r\n" +
"SELECT [x], [y], 255 - v FROM image1;",//2


"-- detecting building edges \r\n" +
"--  in dbms image analysis \r\n" +
"\r\n" +
"SELECT [a.x], [a.y], \r\n" +
"       255 - ABS(a.v*2-b.v-c.v) * 2 AS v \r\n" +
"  FROM image1 AS a, image1 AS b, image1 AS c \r\n" +
"  WHERE a.x -1 = b.x AND a.y    = b.y \r\n" +
"    AND a.x    = c.x AND a.y -1 = c.y;",//3


"-- 7x7 ARRAY TILEs to smooth image \r\n" +
"\r\n" +
"SELECT [x], [y], \r\n" +
"       CAST(AVG(v) AS SMALLINT) AS v \r\n" +
"  FROM image1 \r\n" +
"  GROUP BY image1[x-3:x+4][y-3:y+4];",//4


"-- SLICE array to reduce image size \r\n" +
"\r\n" +
"SELECT [x/2], [y/2], v \r\n" +
"  FROM image1[*:2:*][*:2:*];",//5


"-- modify array dimensions to rotate image \r\n" +
"\r\n" +
"SELECT [1023-x], [767-y], v FROM image1;",//6
"",//7

"-- geotiff DATA VAULT \r\n" +
"--  load an image into dbms as a 2-D array \r\n" +
"\r\n" +
"CALL rs.attach('/tmp/RemoteSensing.tiff');\r\n" +
"CALL rs.import(2);\r\n" +
"\r\n" +
"SELECT [x], [y], v FROM rs.image2;",//8


"-- select SUB-ARRAY by pixel intensity \r\n" +
"--  ~30% of original image data\r\n" +
"\r\n" +
"SELECT [x], [y], v FROM image2 WHERE v > 4;",//9


"-- normal SQL FEATURES on arrays \r\n" +
"--  in dbms image analysis \r\n" +
"\r\n" +
"SELECT v, LOG(COUNT(*)) AS logcnt, 1 \r\n" +
"  FROM image2 \r\n" +
"  GROUP BY v ORDER BY v;",//10


"-- in dbms image analysis \r\n" +
"--  minimize data transfer \r\n" +
"\r\n" +
"SELECT CAST(COUNT(v) AS DOUBLE) / \r\n" +
"       (SELECT c.width * c.length \r\n" +
"          FROM catalog AS c \r\n" +
"          WHERE imageid = 2 \r\n" +
"       ) * 100 AS water_pct \r\n" +
"  FROM image2 \r\n" +
"  WHERE v < 4;",//11


"-- cut out a slab of original image \r\n" +
"\r\n" +
"SELECT [x-150], [y-110], v \r\n" +
"  FROM image2[150:350][110:200];",//12


"-- cut out a slab of original image \r\n" +
"--  and modify pixel intensities \r\n" +
"\r\n" +
"SELECT [x-150], [y-110], \r\n" +
"       CASE WHEN v+100 < 256 THEN v+100 \r\n" +
"            ELSE 255 \r\n" +
"       END AS v \r\n" +
"  FROM image2[150:350][110:200];",//13


"-- a bit-mask image, \r\n" +
"--  marking two areas-of-interest \r\n" +
"\r\n" +
"CREATE ARRAY mask( \r\n" +
"  x INT DIMENSION[1024],  \r\n" +
"  y INT DIMENSION[512],  \r\n" +
"  v SMALLINT DEFAULT 0 \r\n" +
");\r\n" +
"\r\n" +
"INSERT INTO mask ( \r\n" +
"  SELECT x, y, 255 \r\n" +
"    FROM image2[470:670][30:170] \r\n" +
"  UNION \r\n" +
"  SELECT x, y, 255 \r\n" +
"    FROM image2[150:350][110:200] \r\n" +
");\r\n" +
"\r\n" +
"SELECT [x], [y], v FROM mask;",//14


"-- overlay original image with bitmask image \r\n" +
"\r\n" +
"SELECT [i.x], [i.y], \r\n" +
"       CASE WHEN m.v > 0 THEN i.v\r\n" + 
"            ELSE 255 \r\n" +
"       END AS v \r\n" +
"  FROM image2 AS i, mask AS m \r\n" +
"  WHERE i.x = m.x AND i.y = m.y;",//15


"-- store areas-of-interest in table \r\n" +
"\r\n" +
"CREATE TABLE maskt ( \r\n" +
"  xmin INT, xmax INT, ymin INT, ymax INT \r\n" +
");\r\n" +
"INSERT INTO maskt VALUES \r\n" +
"  (470,670,30,170), (150,350,110,200);\r\n" +
"\r\n" +
"-- JOIN array and table \r\n" +
"\r\n" +
"SELECT [i.x], [i.y], i.v \r\n" +
"  FROM image2 AS i, maskt AS mt \r\n" +
"  WHERE i.x BETWEEN mt.xmin AND mt.xmax \r\n" +
"    AND i.y BETWEEN mt.ymin AND mt.ymax;\r\n" +
"\r\n" +
"DROP TABLE maskt;"//16


    );

    private String queryText;
	private String queryOutput;
    private String querySelector;
	private HttpServletRequest request;

	public String execute() {
		return "success";
	}

	public String cleanup() {
		File dir = new File(ServletActionContext.getServletContext()
				.getRealPath(TMP_DIR));
		try {
			FileUtils.cleanDirectory(dir);
		} catch (IOException e) {
			e.printStackTrace();
			this.queryOutput = "error: " + e.getMessage();
		}
		return "success";
	}

	/**
	 * An empty queryText skips the database call, leaves rawData null, and leaves the output
	 * unchanged. SQL and image-writing errors both end up in queryOutput as an "error:" message.
	 */
	public String runquery() {
		try {
			int idx = queryStrings.indexOf(queryText);
			// Custom text clears the selector, so it gets plain pixel rendering and plain output,
			// whatever name was submitted.
			if (idx == -1)
				this.querySelector = null;
			List<Triplet> rawData = null;
			if (StringUtils.isNotEmpty(queryText))
				rawData = Database.runQueryOneByOneAndGetData(SET_SCHEMA+queryText);
			if (rawData != null) {
				// WaterCoverage returns only a percentage, so no image is rendered for it.
				if(querySelector==null || !querySelector.equals(queries.get(11))) {
					BufferedImage bi = getGrayscale(rawData, querySelector);
					File dir = new File(ServletActionContext.getServletContext()
							.getRealPath(TMP_DIR));
					if (!dir.exists())
						dir.mkdirs();
					// The name is computed before the file is written, so the new file's number is
					// the current PNG count plus one.
					ImageIO.write(bi, "PNG", new File(dir, getNewImageName()));
				}
				if (querySelector != null && querySelector.equals(queries.get(10))) {
					this.queryOutput = Database.dataToOutputString3Columns(rawData);
				} else if (querySelector != null && querySelector.equals(queries.get(11))){
					// Shows only the first row's d value, the single water_pct figure.
					this.queryOutput = new StringBuilder("water_pct \r\n[").append(rawData.get(0).d).append(']').toString();
				} else {
					this.queryOutput = Database.dataToOutputString(rawData);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			this.queryOutput = "error: " + e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			this.queryOutput = "error: " + e.getMessage();
		}
		return "success";
	}

	/**
	 * Builds an 8-bit gray image over a byte buffer that the raster uses directly, so pixels
	 * written into buffer appear in the result. Histogram rows are drawn as bars; all other rows
	 * are drawn as single pixels.
	 */
	public static BufferedImage getGrayscale(List<Triplet> rawData, String q) {
		byte[] buffer = new byte[IMAGE_HEIGHT * IMAGE_WIDTH];
		Arrays.fill(buffer, IMAGE_BACKGROUND_COLOR);
		if (q != null && q.equals(queries.get(10))) {
			for (Triplet t : rawData) {
				// Bar top from d scaled against 13. For example, d = 6.5 gives y = 768 - 384 - 1 =
				// 383, so the bar fills rows 383 to 767.
				int y = IMAGE_HEIGHT - (int) (t.d / 13.0 * IMAGE_HEIGHT) - 1;
				for (int w = 0; w < 4; w++) {
					for (int h = y; h < IMAGE_HEIGHT; h++) {
						// Each bar is 4 pixels wide, starting at t.x*4. A t.x of 255 reaches
						// column 1023, the last column. The gray level is t.x/2.
						buffer[h * IMAGE_WIDTH + t.x * 4 + w] = (byte) (t.x / 2);
					}
				}
			}
		}
		else {
			for (Triplet t : rawData) {
				// Row-major layout: pixel (x, y) sits at y*1024 + x. The byte cast keeps values
				// 128 to 255 as unsigned gray levels under this color model.
				buffer[t.y * IMAGE_WIDTH + t.x] = (byte) t.v;
			}
		}
		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		ColorModel cm = new ComponentColorModel(cs, new int[] { 8 }, false, true, 
				Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		SampleModel sm = cm.createCompatibleSampleModel(IMAGE_WIDTH, IMAGE_HEIGHT);
		DataBufferByte db = new DataBufferByte(buffer, buffer.length);
		WritableRaster raster = Raster.createWritableRaster(sm, db, null);
		BufferedImage result = new BufferedImage(cm, raster, false, null);
		// ZoomIn and Brighter shift their slab to the origin, so the image is cropped to end at
		// the last non-background pixel. For the 200x90 slab, the last such pixel is at index
		// 89*1024 + 199, giving h = 90 and w = 200. A value-255 pixel counts as background. If
		// every pixel is background, the full frame is kept.
		if (q != null && (q.equals(queries.get(12)) || q.equals(queries.get(13)))) {
			int w = IMAGE_WIDTH, h = IMAGE_HEIGHT;
			for (int i = buffer.length - 1; i >= 0; i--) {
				if (buffer[i] != IMAGE_BACKGROUND_COLOR) {
					h = i / IMAGE_WIDTH + 1;
					w = i % IMAGE_WIDTH + 1;
					break;
				}
			}
			result = result.getSubimage(0, 0, w, h);
		}
		return result;
	}

	public List<String> getQueries() {
		return queries;
	}

	public List<String> getQueriesGreyscale() {
		// A view over entries 0 to 6: the placeholder plus the greyscale actions.
		return queries.subList(0, 7);
	}
	public List<String> getQueriesRemoteSensing() {
		List<String> result = new ArrayList<String>();
		// The placeholder plus entries 8 onward, leaving out the "---" separator.
		// getQueryStringsRemoteSensing builds the same shape, so positions still match.
		result.add(0, queries.get(0));
		result.addAll(queries.subList(8, queries.size()));
		return result;
	}
	public List<String> getQueryStrings() {
		return queryStrings;
	}

	public List<String> getQueryStringsGreyscale() {
		return queryStrings.subList(0, 7);
	}
	public List<String> getQueryStringsRemoteSensing() {
		List<String> result = new ArrayList<String>();
		result.add(0, queryStrings.get(0));
		result.addAll(queryStrings.subList(8, queryStrings.size()));
		return result;
	}
	public String getQueryText() {
		return queryText;
	}

	public void setQueryText(String queryText) {
		this.queryText = queryText;
	}

	public String getQueryOutput() {
		return queryOutput;
	}

	public List<Image> getImages() {
		List<Image> result = new ArrayList<Image>();
		for (File file : getPngImages()) {
			// The title drops the 3-character number prefix and the ".PNG" suffix. For example,
			// "05_Smooth.PNG" becomes "Smooth".
			result.add(new Image(request.getContextPath() + TMP_DIR + '/'
					+ file.getName(), file.getName().substring(3,
					file.getName().length() - 4)));
		}
		return result;
	}

	public File[] getPngImages() {
		File dir = new File(ServletActionContext.getServletContext()
				.getRealPath(TMP_DIR));
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The suffix match is case-sensitive, matching the ".PNG" names that
				// getNewImageName produces.
				return name.endsWith(".PNG");
			}
		});
		// the image directory does not exist until the first image is written
		if (files == null)
			return new File[0];
		Arrays.sort(files, new FileComparator());
		return files;
	}

	public String getNewImageName() {
		int idx = queryStrings.indexOf(queryText);
		String queryName = idx == -1 ? "CUSTOM" : queries.get(idx);
		// For example, with 4 PNGs present and the Smooth text submitted, the name is
		// "05_Smooth.PNG".
		return String.format("%02d_%s.PNG", getPngImages().length + 1,
				queryName);
	}

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public String getQuerySelector() {
		return this.querySelector;
	}

	public void setQuerySelector(String querySelector) {
		this.querySelector = querySelector;
	}


}
