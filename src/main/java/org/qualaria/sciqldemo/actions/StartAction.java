/*
 * Drives a Game of Life demo on a SQL array named life. Each fixed query either changes the array
 * or reads it. runquery runs the chosen text and then reads the whole array into the board grid
 * for display. queries and queryStrings are matched by index: a submitted text found in
 * queryStrings keeps its selector name, and unknown text clears it. play and stop reuse runquery
 * with the Next or ViewBoard query and set the playing flag for the page.
 */
package org.qualaria.sciqldemo.actions;

import com.opensymphony.xwork2.Preparable;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.qualaria.sciqldemo.database.Database;
import org.qualaria.sciqldemo.database.Triplet;

public class StartAction implements Preparable{
	
    /**
     * Index 2 (ViewBoard), 7 (Next) and 8 (CountGroups) are referenced by position in this class.
     */
    private static List<String> queries = Arrays.asList(
        "[ Select an Action ]",//0
        "Create",//1
        "ViewBoard",//2
        "Glider",//3
        "Exploder",//4
        "Multigroups",//5
        "Clear",//6
        "Next",//7
        "CountGroups",//8
        "Flip",//9
        "ReduceBoardSize",//10
        "EnlargeBoardSize"//11
    );
    
    private static List<String> queryStrings = Arrays.asList(
    		"",//0
"-- how to CREATE a (2-D) array \r\n" +
"\r\n" +
"CREATE ARRAY life ( \r\n" +
"  x INT DIMENSION [20], \r\n" +
"  y INT DIMENSION [15], \r\n" +
"  v INT DEFAULT 0);",//1

"-- how to SELECT values from arrays \r\n" +
"\r\n" +
"SELECT [x], [y], v FROM life;",//2

"-- how to INSERT cell values \r\n" +
"\r\n" +
"INSERT INTO life VALUES \r\n" +
"  (6, 6, 1), (6, 7, 1), \r\n" +
"  (7, 6, 1), (7, 8, 1), \r\n" +
"  (8, 6, 1);",//3

"-- how to INSERT cell values \r\n" +
"\r\n" +
"INSERT INTO life VALUES \r\n" +
"  ( 8, 5, 1), ( 8, 6, 1), ( 8, 7, 1), \r\n" +
"  ( 8, 8, 1), ( 8, 9, 1), \r\n" +
"  (10, 5, 1), (10, 9, 1), \r\n" +
"  (12, 5, 1), (12, 6, 1), (12, 7, 1), \r\n" +
"  (12, 8, 1), (12, 9, 1);",//4

"-- how to INSERT cell values \r\n" +
"\r\n" +
"INSERT INTO life VALUES \r\n" +
"  (5,8,1), (5,9,1), \r\n" +
"  (6,9,1), (6,10,1), \r\n" +
"  (7,11,1),  \r\n" +
"  (13,5,1), (13,9,1), (14,6,1);",//5

"-- how to UPDATE cell values \r\n" +
"\r\n" +
"UPDATE life SET v = 0 WHERE v > 0;",//6

"-- support VIEW over arrays \r\n" +
"-- ARRAY TILING: group cells by position \r\n" +
"\r\n" +
"CREATE VIEW neighbours AS \r\n" +
"  SELECT [x], [y], \r\n" +
"         SUM(v)-v AS neighbour_cnt \r\n" +
"    FROM life \r\n" +
"    GROUP BY life[x-1:x+2][y-1:y+2];\r\n" +
"\r\n" +
"INSERT INTO life ( \r\n" +
"  SELECT [l.x], [l.y], 0 \r\n" +
"    FROM life AS l, neighbours AS n \r\n" +
"    WHERE l.x = n.x AND l.y = n.y \r\n" +
"      AND v = 1 \r\n" +
"      AND (neighbour_cnt < 2 OR \r\n" +
"           neighbour_cnt > 3) \r\n" +
"  UNION \r\n" +
"  SELECT [l.x], [l.y], 1 \r\n" +
"    FROM life AS l, neighbours AS n \r\n" +
"    WHERE l.x = n.x AND l.y = n.y \r\n" +
"      AND v = 0 \r\n" +
"      AND neighbour_cnt =3 \r\n" +
");\r\n" +
"\r\n" +
"DROP VIEW neighbours;",//7

"-- putting different features together: \r\n" +
"--  group neighbouring living cells, \r\n" +
"--   and compute group size  \r\n" +
"\r\n" +
"DECLARE width INT, height INT;\r\n" +
"SET width  = (SELECT MAX(x) +1 FROM life);\r\n" +
"SET height = (SELECT MAX(y) +1 FROM life);\r\n" +
"\r\n" +
"CREATE FUNCTION count_groups()\r\n" +
"RETURNS TABLE (groupid INT, cnt INT)\r\n" +
"BEGIN\r\n" +
"  DECLARE moreupdates INT;\r\n" +
"  SET moreupdates = 1;\r\n" +
"\r\n" +
"  CREATE ARRAY tmp ( \r\n" +
"    x   INT DIMENSION[width], \r\n" +
"    y   INT DIMENSION[height], \r\n" +
"    gid INT);\r\n" +
"  INSERT INTO tmp (\r\n" +
"    SELECT x, y, x * height + y FROM life \r\n" +
"    WHERE v = 1);\r\n" +
"\r\n" +
"  WHILE moreupdates > 0 DO\r\n" +
"    INSERT INTO tmp (\r\n" +
"      SELECT [x], [y], MAX(gid) FROM tmp \r\n" +
"        GROUP BY tmp[x-1:x+2][y-1:y+2] \r\n" +
"        HAVING gid IS NOT NULL);\r\n" +
"\r\n" +
"    SELECT SUM(res) INTO moreupdates \r\n" +
"      FROM (\r\n" +
"        SELECT MAX(gid) - MIN(gid) AS res \r\n" +
"          FROM tmp\r\n" +
"          GROUP BY tmp[x-1:x+2][y-1:y+2] \r\n" +
"          HAVING gid IS NOT NULL \r\n" +
"      ) AS updates;\r\n" +
"  END WHILE; \r\n" +
"\r\n" +
"  RETURN SELECT gid, COUNT(gid) AS cnt \r\n" +
"           FROM tmp WHERE gid > 0 \r\n" +
"           GROUP BY gid ORDER BY gid;\r\n" +
"END;\r\n" +
"\r\n" +
"SELECT * FROM count_groups();\r\n" +
"\r\n" +
"DROP function count_groups;\r\n",//8
"SELECT [y] AS x, [x] AS y, life[x][y].v \r\n" +
"  FROM life;",//9
"ALTER ARRAY life ALTER x \r\n" +
"      SET DIMENSION [1:1:4];\r\n" +
"ALTER ARRAY life ALTER y \r\n" +
"      SET DIMENSION [1:1:4];",//10
"ALTER ARRAY life ALTER x \r\n" +
"      SET DIMENSION [-1:1:7];\r\n" +
"ALTER ARRAY life ALTER y \r\n" +
"      SET DIMENSION [-1:1:7];"//11
    ); 
    
    private String queryText;
	private String queryOutput;
    private String querySelector;
    private int playSpeed; 
    private boolean playing;
    private int board[][];

    public void prepare() throws Exception {
    	// Default delay used when no speed is set later.
    	playSpeed = 600;
    }
    
    /**
     * A SQL failure is swallowed here, which leaves board null and the output empty.
     */
    public String execute() {
    	try {
			getBoardState();
		} catch (SQLException e) {
		}
        return "success";
    }
    
	public String runquery() {
		try {
			int idx = queryStrings.indexOf(queryText);
			if (idx == -1)
				this.querySelector = null;
			if (StringUtils.isNotEmpty(queryText)) {
				// CountGroups returns rows of group id and count, so its result is formatted as
				// two integer columns. Every other query runs as a batch and returns nothing to
				// show.
				if(querySelector != null && querySelector.equals(queries.get(8))){
					List<Triplet> rawData = Database.runQueryOneByOneAndGetData(queryText);
					this.queryOutput = Database.dataToOutputString2IntegerColumns(rawData);
				} else {
					Database.runQueryAsBatch(queryText);
				}
			} else {
				// An empty submission shows the ViewBoard text. The board itself still comes from
				// getBoardState.
				queryText = queryStrings.get(2);
			}
			if (board == null)
				getBoardState();
		} catch (SQLException e) {
			this.queryOutput = "error: " + e.getMessage();
		}
		return "success";
	}

	/**
	 * Reads every cell with the ViewBoard query and maps it into board, so that row 0 is the top
	 * of the board.
	 */
	private void getBoardState() throws SQLException {
		List<Triplet> rawData = Database.runQueryOneByOneAndGetData(queryStrings.get(2));
		Triplet dimensions = Database.getDimensions(rawData);
		// cells may lie at negative coordinates, e.g. after EnlargeBoardSize
		int minX = 0, minY = 0;
		for (Triplet t : rawData) {
			minX = Math.min(minX, t.x);
			minY = Math.min(minY, t.y);
		}
		this.board = new int[dimensions.y - minY][dimensions.x - minX];
		for (Triplet t : rawData) {
			// Flips y so that higher y values appear higher up. For example, with dimensions.y of
			// 15 and minY of 0, y = 0 lands in row 14 and y = 14 in row 0.
			this.board[dimensions.y - t.y - 1][t.x - minX] = t.v;
		}
		// Keeps an existing CountGroups result or error message from being overwritten by the cell
		// listing.
		if (StringUtils.isBlank(this.queryOutput))
			this.queryOutput = Database.dataToOutputString(rawData);
	}

	/**
	 * Advances one generation, and sets the flag the page checks to keep playing.
	 */
	public String play() {
		playing = true;
		this.querySelector = queries.get(7);
		this.queryText = queryStrings.get(7);
		return runquery();
	}

	public String stop() {
		playing = false;
		this.querySelector = queries.get(2);
		this.queryText = queryStrings.get(2);
		return runquery();
	}

	public List<String> getQueries() {
		return queries;
	}

	public List<String> getQueryStrings() {
		return queryStrings;
	}

	public int[][] getBoard() {
		return board;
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

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public void setPlaySpeed(int playSpeed) {
		// Enforces a minimum delay. For example, 50 becomes 100.
		if (playSpeed < 100)
			playSpeed = 100;
		this.playSpeed = playSpeed;
	}
	
	public int getPlaySpeed() {
		return playSpeed;
	}

    public String getQuerySelector() {
        return this.querySelector;
    }

    public void setQuerySelector(String querySelector) {
        this.querySelector = querySelector;
    }
}
