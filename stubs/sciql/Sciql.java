/*
 * STAND-IN: the SciQL side of the MonetDB stand-in (MonetServer), for development and tests only.
 * It gives arrays, tiles, slices, cell references, declared variables, SQL functions and the TIFF
 * data vault (rs.attach, rs.import) their meaning by rewriting them to H2 SQL, as far as the demo's
 * queries use them; all other SQL goes to H2 as it is.
 */
package sciql;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class Sciql {

	/** A dimension of an array: start, start + step, ... below stop. */
	record Dim(String name, int start, int step, int stop) {
	}

	/** An array: its dimensions and all of its columns, in table order. */
	record Array(List<Dim> dims, List<String> columns) {
	}

	/** The arrays of the database, by name. */
	static final Map<String, Array> ARRAYS = new ConcurrentHashMap<>();

	/** The functions of the database: name and whole CREATE FUNCTION text. */
	static final Map<String, String> FUNCTIONS = new ConcurrentHashMap<>();

	/** A tile query: GROUP BY a[x-1:x+2][y-1:y+2], with its select list and HAVING. */
	private static final Pattern TILE = Pattern.compile("(?is)SELECT\\s+((?:(?!SELECT).)*?)\\s+FROM\\s+(\\w+)"
			+ "\\s+GROUP\\s+BY\\s+\\w+\\s*((?:\\[[^\\]]*\\]\\s*)+)(HAVING\\s[^)]*?)?(?=\\s*(?:\\)|$))");

	/** A cell reference a[x][y].v */
	private static final Pattern CELL = Pattern.compile("(\\w+)((?:\\[[^\\]]*\\])+)\\.(\\w+)");

	/** A slice a[150:350][*:2:*], with the AS of an alias. */
	private static final Pattern SLICE = Pattern.compile("(?i)((?:\\w+\\.)?(\\w+))((?:\\[[^\\]]*\\])+)(\\s+AS\\b)?");

	private static final String DONE = "&3\n";

	private static int queryId;

	private final Connection h2;

	/** The variables declared on this connection, kept as H2 session variables. */
	private final Set<String> variables = new HashSet<>();

	/** The arrays made by the running function, dropped when it returns. */
	private List<String> made;

	Sciql(Connection h2) {
		this.h2 = h2;
	}

	/** Run each statement of the text and answer each in turn; a failure ends the answer. */
	String run(String text) {
		StringBuilder answer = new StringBuilder();
		try {
			for (String statement : split(text)) {
				answer.append(execute(statement));
			}
		} catch (Exception e) {
			answer.append('!').append(String.valueOf(e.getMessage()).split("; SQL statement")[0]
					.replaceAll("\\s+", " ")).append('\n');
		}
		return answer.toString();
	}

	/**
	 * Split on ';' outside quotes and outside a CREATE FUNCTION ... END body; comments and empty
	 * statements are dropped.
	 */
	static List<String> split(String text) {
		List<String> statements = new ArrayList<>();
		StringBuilder s = new StringBuilder();
		boolean quoted = false;
		for (char c : (text.replaceAll("--[^\n]*", "") + ';').toCharArray()) {
			quoted ^= c == '\'';
			String t = c == ';' && !quoted ? s.toString().trim() : null;
			if (t != null && !(t.matches("(?is)CREATE\\s+FUNCTION.*") && !t.matches("(?is).*\\bEND"))) {
				if (!t.isEmpty()) {
					statements.add(t);
				}
				s.setLength(0);
			} else {
				s.append(c);
			}
		}
		return statements;
	}

	private static Matcher match(String regex, String s) {
		Matcher m = Pattern.compile("(?is)" + regex).matcher(s);
		return m.matches() ? m : null;
	}

	private String execute(String s) throws Exception {
		Matcher m;
		if ((m = match("DECLARE\\s+(.*)", s)) != null) {
			for (String declaration : splitTop(m.group(1))) {
				variables.add(declaration.split("\\s+")[0].toLowerCase());
			}
			return DONE;
		}
		if ((m = match("SET\\s+(\\w+)\\s*=(.*)", s)) != null && variables.contains(m.group(1).toLowerCase())) {
			return sql("SET @" + m.group(1) + " = " + translate(m.group(2)), null);
		}
		if ((m = match("SELECT\\s+(.*?)\\s+INTO\\s+(\\w+)\\s+(FROM\\s.*)", s)) != null) {
			return sql("SET @" + m.group(2) + " = (" + translate("SELECT " + m.group(1) + " " + m.group(3)) + ")", null);
		}
		if ((m = match("CREATE\\s+FUNCTION\\s+(\\w+).*", s)) != null) {
			if (FUNCTIONS.putIfAbsent(m.group(1).toLowerCase(), s) != null) {
				throw new SQLException("function " + m.group(1) + " already exists");
			}
			return DONE;
		}
		if ((m = match("DROP\\s+FUNCTION\\s+(\\w+)", s)) != null) {
			if (FUNCTIONS.remove(m.group(1).toLowerCase()) == null) {
				throw new SQLException("no such function: " + m.group(1));
			}
			return DONE;
		}
		if ((m = match("SELECT\\s+\\*\\s+FROM\\s+(\\w+)\\s*\\(\\s*\\)", s)) != null
				&& FUNCTIONS.containsKey(m.group(1).toLowerCase())) {
			return call(FUNCTIONS.get(m.group(1).toLowerCase()));
		}
		if ((m = match("CREATE\\s+ARRAY\\s+(\\w+)\\s*\\((.*)\\)", s)) != null) {
			return createArray(m.group(1), m.group(2));
		}
		if ((m = match("DROP\\s+ARRAY\\s+(\\w+)", s)) != null) {
			sql("DROP TABLE " + m.group(1), null);
			ARRAYS.remove(m.group(1).toLowerCase());
			return DONE;
		}
		if ((m = match("ALTER\\s+ARRAY\\s+(\\w+)\\s+ALTER\\s+(\\w+)\\s+SET\\s+DIMENSION\\s*\\[(.*)\\]", s)) != null) {
			return alter(m.group(1), m.group(2), m.group(3));
		}
		if ((m = match("CALL\\s+rs\\.attach\\s*\\(\\s*'(.*)'\\s*\\)", s)) != null) {
			return attach(m.group(1));
		}
		if ((m = match("CALL\\s+rs\\.import\\s*\\(\\s*(\\d+)\\s*\\)", s)) != null) {
			return importImage(Integer.parseInt(m.group(1)));
		}
		// an INSERT into an array overwrites the cells at those coordinates
		if ((m = match("INSERT\\s+INTO\\s+((?:\\w+\\.)?(\\w+))\\s+(VALUES\\s.*|\\(.*)", s)) != null
				&& ARRAYS.containsKey(m.group(2).toLowerCase())) {
			Array a = array(m.group(2));
			String answer = sql("MERGE INTO " + m.group(1) + " KEY (" + dimensions(a) + ") " + translate(m.group(3)), null);
			trim(m.group(1), a);
			return answer;
		}
		return sql(translate(s), null);
	}

	/** Rewrite SciQL to H2 SQL: variables, tiles, cell references, slices and dimension marks. */
	private String translate(String s) {
		for (String variable : variables) {
			s = s.replaceAll("(?i)(?<![\\w.@])" + variable + "\\b", "@" + variable);
		}
		s = TILE.matcher(s).replaceAll(m -> Matcher.quoteReplacement(tile(m)));
		s = CELL.matcher(s).replaceAll(m -> {
			Array a = array(m.group(1));
			List<String> index = brackets(m.group(2));
			List<String> where = new ArrayList<>();
			for (int i = 0; i < index.size(); i++) {
				where.add("C_." + a.dims().get(i).name() + " = " + prefix(index.get(i), m.group(1) + ".", a));
			}
			return "(SELECT C_." + m.group(3) + " FROM " + m.group(1) + " C_ WHERE " + String.join(" AND ", where) + ")";
		});
		s = SLICE.matcher(s).replaceAll(m -> {
			Array a = array(m.group(2));
			List<String> slice = brackets(m.group(3));
			List<String> where = new ArrayList<>();
			for (int i = 0; i < slice.size(); i++) {
				Dim d = a.dims().get(i);
				String[] p = slice.get(i).split(":");
				String low = p[0].trim(), high = p[p.length - 1].trim(), step = p.length == 3 ? p[1].trim() : "1";
				if (p.length == 1) {
					where.add(d.name() + " = " + low);
					continue;
				}
				if (!low.equals("*")) {
					where.add(d.name() + " >= " + low);
				}
				if (!high.equals("*")) {
					where.add(d.name() + " < " + high);
				}
				if (!step.equals("1")) {
					where.add("MOD(" + d.name() + " - " + (low.equals("*") ? d.start() : low) + ", " + step + ") = 0");
				}
			}
			return "(SELECT * FROM " + m.group(1) + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
					+ ") " + (m.group(4) != null ? m.group(4) : m.group(2));
		});
		// what is left in brackets marks a dimension of the result: its value is the expression's
		return s.replaceAll("(?<![\\w\\]])\\[([^\\[\\]]*)\\]", "$1");
	}

	/**
	 * A tile query gives each cell of the array (the anchor) aggregates over the cells around it:
	 * window functions over one dimension at a time, in nested queries, then the select list and
	 * HAVING on their results. A plain column is the anchor cell's.
	 */
	private static String tile(MatchResult m) {
		Array a = array(m.group(2));
		List<String> bounds = brackets(m.group(3));
		List<String[]> aggregates = new ArrayList<>();
		String select = aggregates(m.group(1), aggregates), having = m.group(4) == null ? "" : aggregates(m.group(4), aggregates);
		String from = m.group(2);
		for (int i = 0; i < bounds.size(); i++) {
			String[] range = bounds.get(i).split(":");
			String d = a.dims().get(i).name();
			List<String> others = a.dims().stream().map(Dim::name).filter(o -> !o.equals(d)).toList();
			String window = " OVER (" + (others.isEmpty() ? "" : "PARTITION BY " + String.join(", ", others)) + " ORDER BY "
					+ d + " RANGE BETWEEN " + frame(offset(range[0])) + " AND " + frame(offset(range[1]) - 1) + ")";
			List<String> items = new ArrayList<>(a.columns());
			for (int k = 0; k < aggregates.size(); k++) {
				String function = aggregates.get(k)[0].toUpperCase(), argument = aggregates.get(k)[1];
				// the first pass aggregates the cells, the next ones the first pass's results
				String again = function.matches("MIN|MAX") ? function : "SUM";
				items.add((i > 0 ? again + "(G" + k + "_)" : function.replace("AVG", "SUM") + "(" + argument + ")") + window + " G" + k + "_");
				if (function.equals("AVG")) {
					items.add((i > 0 ? "SUM(N" + k + "_)" : "COUNT(" + argument + ")") + window + " N" + k + "_");
				}
			}
			from = "(SELECT " + String.join(", ", items) + " FROM " + from + ") T" + i + "_";
		}
		return "SELECT " + select + " FROM " + from + having.replaceFirst("(?i)^HAVING", " WHERE");
	}

	/** Put placeholders G0_, G1_, ... for the aggregate calls, which are added to the list. */
	private static String aggregates(String s, List<String[]> aggregates) {
		Matcher m = Pattern.compile("(?i)\\b(SUM|AVG|MIN|MAX|COUNT)\\s*\\(").matcher(s);
		StringBuilder out = new StringBuilder();
		int at = 0;
		while (m.find(at)) {
			int end = close(s, m.end() - 1);
			int k = aggregates.size();
			aggregates.add(new String[] { m.group(1), s.substring(m.end(), end) });
			out.append(s, at, m.start()).append(m.group(1).equalsIgnoreCase("AVG") ? "(CAST(G" + k + "_ AS DOUBLE) / N" + k + "_)" : "G" + k + "_");
			at = end + 1;
		}
		return out.append(s.substring(at)).toString();
	}

	private static String frame(int offset) {
		return offset < 0 ? -offset + " PRECEDING" : offset + " FOLLOWING";
	}

	/** Put the table before each bare column of the array. */
	private static String prefix(String s, String table, Array a) {
		return Pattern.compile("(?<![\\w.@])\\w+").matcher(s)
				.replaceAll(m -> (a.columns().contains(m.group().toLowerCase()) ? table : "") + m.group());
	}

	/** The index of the bracket that closes the one at open. */
	private static int close(String s, int open) {
		int depth = 0, i = open;
		do {
			char c = s.charAt(i++);
			depth += c == '(' || c == '[' ? 1 : c == ')' || c == ']' ? -1 : 0;
		} while (depth > 0 && i < s.length());
		return i - 1;
	}

	/** Split at the commas outside brackets. */
	private static List<String> splitTop(String s) {
		List<String> parts = new ArrayList<>();
		int from = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '(' || s.charAt(i) == '[') {
				i = close(s, i);
			} else if (s.charAt(i) == ',') {
				parts.add(s.substring(from, i).trim());
				from = i + 1;
			}
		}
		parts.add(s.substring(from).trim());
		return parts;
	}

	private static List<String> brackets(String s) {
		return Pattern.compile("\\[([^\\]]*)\\]").matcher(s).results().map(r -> r.group(1)).toList();
	}

	/** The constant in a tile bound such as x-1 */
	private static int offset(String bound) {
		Matcher m = Pattern.compile("([+-])\\s*(\\d+)\\s*$").matcher(bound);
		return m.find() ? Integer.parseInt(m.group(1) + m.group(2)) : 0;
	}

	private static Array array(String name) {
		Array a = ARRAYS.get(name.toLowerCase());
		if (a == null) {
			throw new IllegalArgumentException("no such array: " + name);
		}
		return a;
	}

	private static String dimensions(Array a) {
		return String.join(", ", a.dims().stream().map(Dim::name).toList());
	}

	private String createArray(String name, String body) throws SQLException {
		List<Dim> dims = new ArrayList<>();
		List<String> columns = new ArrayList<>(), definitions = new ArrayList<>();
		for (String definition : splitTop(body)) {
			Matcher m = match("(\\w+\\s+\\w+)\\s*DIMENSION\\s*\\[(.*)\\]", definition);
			columns.add(definition.split("\\s+")[0].toLowerCase());
			if (m != null) {
				dims.add(dimension(columns.get(columns.size() - 1), m.group(2)));
			}
			definitions.add(m != null ? m.group(1) : definition);
		}
		Array a = new Array(dims, columns);
		sql("CREATE TABLE " + name + " (" + String.join(", ", definitions) + ", PRIMARY KEY (" + dimensions(a) + "))", null);
		ARRAYS.put(name.toLowerCase(), a);
		if (made != null) {
			made.add(name);
		}
		fill("INSERT INTO ", name, a);
		return DONE;
	}

	/** DIMENSION[n] is 0..n-1; DIMENSION[start:step:stop] is start, start+step, ... below stop. */
	private Dim dimension(String name, String range) throws SQLException {
		String[] p = range.split(":");
		int[] v = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			v[i] = ((Number) first("SELECT " + translate(p[i]))).intValue();
		}
		return p.length == 1 ? new Dim(name, 0, 1, v[0]) : new Dim(name, v[0], p.length == 3 ? v[1] : 1, v[p.length - 1]);
	}

	/** Give each combination of the dimensions' values a cell; other columns take their defaults. */
	private void fill(String verb, String name, Array a) throws SQLException {
		List<String> select = new ArrayList<>(), from = new ArrayList<>();
		for (Dim d : a.dims()) {
			select.add(d.name() + "_.X");
			from.add("SYSTEM_RANGE(" + d.start() + ", " + (d.stop() - 1) + ", " + d.step() + ") " + d.name() + "_");
		}
		String dims = dimensions(a);
		sql(verb + name + " (" + dims + ") " + (verb.startsWith("MERGE") ? "KEY (" + dims + ") " : "") + "SELECT "
				+ String.join(", ", select) + " FROM " + String.join(", ", from), null);
	}

	/** The cells outside the new range go; new values of the dimension get cells with the defaults. */
	private String alter(String name, String column, String range) throws SQLException {
		Array a = array(name);
		Dim d = dimension(column.toLowerCase(), range);
		a.dims().replaceAll(o -> o.name().equals(d.name()) ? d : o);
		trim(name, a);
		fill("MERGE INTO ", name, a);
		return DONE;
	}

	/** An array holds no cells outside its dimensions. */
	private void trim(String name, Array a) throws SQLException {
		List<String> inside = new ArrayList<>();
		for (Dim d : a.dims()) {
			inside.add(d.name() + " >= " + d.start() + " AND " + d.name() + " < " + d.stop() + " AND MOD(" + d.name()
					+ " - " + d.start() + ", " + d.step() + ") = 0");
		}
		sql("DELETE FROM " + name + " WHERE NOT (" + String.join(" AND ", inside) + ")", null);
	}

	/** Run a function's body; answer with the rows of its RETURN, typed as RETURNS TABLE declares. */
	private String call(String function) throws Exception {
		Matcher m = match("CREATE\\s+FUNCTION.*?RETURNS\\s+TABLE\\s*\\((.*?)\\)\\s*BEGIN(.*)END", function);
		String[] types = splitTop(m.group(1)).stream()
				.map(c -> c.split("\\s+")[1].toLowerCase().replace("integer", "int")).toArray(String[]::new);
		made = new ArrayList<>();
		try {
			String answer = block(split(m.group(2)), types);
			return answer != null ? answer : DONE;
		} finally {
			for (String array : made) {
				sql("DROP TABLE " + array, null);
				ARRAYS.remove(array.toLowerCase());
			}
			made = null;
		}
	}

	/** Run statements of a body: a WHILE repeats its statements up to END WHILE; RETURN ends it. */
	private String block(List<String> body, String[] types) throws Exception {
		for (int i = 0; i < body.size(); i++) {
			Matcher loop = match("WHILE\\s+(.*?)\\s+DO\\s+(.*)", body.get(i));
			if (loop != null) {
				List<String> statements = new ArrayList<>(List.of(loop.group(2)));
				while (!body.get(++i).matches("(?i)END\\s+WHILE")) {
					statements.add(body.get(i));
				}
				while (Boolean.TRUE.equals(first("SELECT " + translate(loop.group(1))))) {
					String answer = block(statements, types);
					if (answer != null) {
						return answer;
					}
				}
			} else if (body.get(i).matches("(?is)RETURN\\s.*")) {
				return sql(translate(body.get(i).substring(6)), types);
			} else {
				execute(body.get(i));
			}
		}
		return null;
	}

	/** The data vault: record a TIFF file in rs.catalog; a file attached before keeps its id. */
	private String attach(String path) throws Exception {
		BufferedImage image = read(path);
		if (first("SELECT imageid FROM rs.catalog WHERE path = ?", path) == null) {
			sql("INSERT INTO rs.catalog VALUES ((SELECT COALESCE(MAX(imageid), 0) + 1 FROM rs.catalog), ?, ?, ?)",
					null, path, image.getWidth(), image.getHeight());
		}
		return DONE;
	}

	/** Make an attached TIFF the array rs.image[id]: x over the columns, y over the rows, v the grey value. */
	private String importImage(int id) throws Exception {
		Object path = first("SELECT path FROM rs.catalog WHERE imageid = ?", id);
		if (path == null) {
			throw new SQLException("no image " + id + " is attached");
		}
		Raster raster = read((String) path).getRaster();
		String name = "rs.image" + id;
		sql("DROP TABLE IF EXISTS " + name, null);
		sql("CREATE TABLE " + name + " (x INT, y INT, v SMALLINT, PRIMARY KEY (x, y))", null);
		try (PreparedStatement insert = h2.prepareStatement("INSERT INTO " + name + " VALUES (?, ?, ?)")) {
			for (int x = 0; x < raster.getWidth(); x++) {
				for (int y = 0; y < raster.getHeight(); y++) {
					insert.setInt(1, x);
					insert.setInt(2, y);
					insert.setInt(3, raster.getSample(x, y, 0));
					insert.addBatch();
				}
				insert.executeBatch();
			}
		}
		ARRAYS.put("image" + id, new Array(new ArrayList<>(List.of(new Dim("x", 0, 1, raster.getWidth()),
				new Dim("y", 0, 1, raster.getHeight()))), List.of("x", "y", "v")));
		return DONE;
	}

	private static BufferedImage read(String path) throws IOException {
		BufferedImage image = ImageIO.read(new File(path));
		if (image == null) {
			throw new IOException("not an image: " + path);
		}
		return image;
	}

	/** The first value of a query's first row, or null. */
	private Object first(String query, Object... parameters) throws SQLException {
		try (PreparedStatement st = prepare(query, parameters); ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private PreparedStatement prepare(String query, Object... parameters) throws SQLException {
		PreparedStatement st = h2.prepareStatement(query);
		for (int i = 0; i < parameters.length; i++) {
			st.setObject(i + 1, parameters[i]);
		}
		return st;
	}

	/** Run on H2 and answer: rows, typed by types where given, a count of changes, or done. */
	private String sql(String query, String[] types, Object... parameters) throws SQLException {
		try (PreparedStatement st = prepare(query, parameters)) {
			if (!st.execute()) {
				return "&2 " + st.getUpdateCount() + " -1\n";
			}
			ResultSet rs = st.getResultSet();
			ResultSetMetaData meta = rs.getMetaData();
			int n = meta.getColumnCount(), rows = 0;
			List<String> items = splitTop(query.replaceAll("(?is)^\\s*SELECT\\s+(.*?)(\\sFROM\\s.*)?$", "$1"));
			String[] tables = new String[n], names = new String[n], typeNames = new String[n], lengths = new String[n];
			for (int i = 0; i < n; i++) {
				// Every column is reported as coming from table sys.t in this stub; MonetDB names
				// each column's own table.
				tables[i] = "sys.t";
				names[i] = meta.getColumnLabel(i + 1).toLowerCase().replaceAll("\\s+", " ");
				typeNames[i] = types != null ? types[i] : type(meta.getColumnType(i + 1), n == items.size() ? items.get(i) : "");
				// Every column length is fixed at 1 in this stub; MonetDB reports each column's
				// display width.
				lengths[i] = "1";
			}
			StringBuilder body = new StringBuilder();
			for (; rs.next(); rows++) {
				body.append("[ ");
				for (int i = 0; i < n; i++) {
					String v = rs.getString(i + 1);
					body.append(v == null ? "NULL" : typeNames[i].equals("varchar") ? '"' + v.replace("\\", "\\\\")
							.replace("\"", "\\\"") + '"' : v).append(i < n - 1 ? ",\t" : "\t");
				}
				body.append("]\n");
			}
			return "&1 " + (++queryId) + " " + rows + " " + n + " " + rows + "\n% " + String.join(",\t", tables)
					+ " # table_name\n% " + String.join(",\t", names) + " # name\n% " + String.join(",\t", typeNames)
					+ " # type\n% " + String.join(",\t", lengths) + " # length\n" + body;
		}
	}

	/** MonetDB's name of a result type; a bare integer literal takes the smallest type that holds it. */
	private static String type(int jdbcType, String item) {
		if (item.matches("\\d{1,18}")) {
			long v = Long.parseLong(item);
			return v < 128 ? "tinyint" : v < 32768 ? "smallint" : v < 1L << 31 ? "int" : "bigint";
		}
		switch (jdbcType) {
		case Types.INTEGER:
			return "int";
		case Types.SMALLINT:
			return "smallint";
		case Types.TINYINT:
			return "tinyint";
		case Types.BIGINT:
			return "bigint";
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return "double";
		default:
			return "varchar";
		}
	}
}
