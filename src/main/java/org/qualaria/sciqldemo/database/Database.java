package org.qualaria.sciqldemo.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The class Database is responsible for running array queries towards a
 * MonetDB database.
 */
public class Database {

	/**
	 * Specifies how many records should be included at most in the formatted
	 * output strings.
	 */
	private static int MAX_OUPUT_RESULTS = 500;

	// Only static helpers, no instances
	private Database() {
	}

	/**
	 * Cleanly shut a statement, a result set and a connection down.
	 * 
	 * @param statement
	 * @param resultset
	 * @param connection
	 */
	private static void closeAll(Statement statement, ResultSet resultset,
			Connection connection) {
		// Each close is tried on its own so one failure does not keep the others open; errors are
		// only printed.
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				System.err.println("database.error.statementclose");
			}
		}
		if (resultset != null) {
			try {
				resultset.close();
			} catch (SQLException e) {
				System.err.println("database.error.resultsetclose");
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				System.err.println("database.error.connectionclose");
			}
		}
	}

	/**
	 * Open a connection using the settings from the naming environment.
	 * 
	 * @return a connection
	 * @throws SQLException
	 */
	private static Connection getConnection() throws SQLException {
		try {
			// Obtain our environment naming context
			Context initContext = new InitialContext();
			Context envContext = (Context) initContext
					.lookup("java:/comp/env");

			// The connection string, user and password must be configured in the naming
			// environment under these names.
			String connectionString = (String) envContext
					.lookup("connectionString");
			String username = (String) envContext.lookup("dbUsername");
			String password = (String) envContext.lookup("dbPassword");

			// Load the jdbc driver
			Class.forName("nl.cwi.monetdb.jdbc.MonetDriver");

			// Connect with a database
			return DriverManager.getConnection(connectionString, username,
					password);
		} catch (NamingException e) {
			e.printStackTrace();
			// Naming and driver loading failures are wrapped so callers only handle SQLException.
			throw new SQLException(e);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new SQLException(e);
		}
	}

	/**
	 * Execute a series of sql statements that do not return result sets. for
	 * example (create array, insert into, drop array, etc)
	 * 
	 * @param query
	 * @throws SQLException
	 */
	public static void runQueryAsBatch(String query) throws SQLException {

		Connection con = null;
		Statement stmt = null;

		try {
			con = getConnection();
			stmt = con.createStatement();

			// submit the whole query as a batch
			for (String s : query.split(";")) {
				stmt.addBatch(s);
			}
			stmt.executeBatch();

			return;

		} catch (SQLException e) {
			// Batch failures often carry the real cause in the chained exception, so its message
			// is appended.
			SQLException n = e.getNextException();
			throw new SQLException("Database.runQueryAsBatch: " + e.getMessage()
					+ ((n != null) ? " -> " + n.getMessage() : ""));
		} finally {
			// A null result set is passed because a batch produces none.
			closeAll(stmt, null, con);
		}
	}

	/**
	 * Execute the sql statements one by one. If a statement produces a result
	 * set, pass the data from the result set into a list of Triplets
	 * 
	 * @param query
	 * @return the data from the result sets
	 * @throws SQLException
	 */
	public static List<Triplet> runQueryOneByOneAndGetData(String query)
			throws SQLException {

		Connection con = null;
		Statement stmt = null;
		ResultSet resultset = null;
		List<Triplet> result = new ArrayList<Triplet>();

		try {
			con = getConnection();
			stmt = con.createStatement();

			StringBuffer command = new StringBuffer();
			// submit the whole query one by one
			// and get the results
			for (String s : query.split(";")) {
				boolean ok = false;
				// A statement ending in END closes a function body collected since CREATE
				// FUNCTION, so the buffered text is run as one statement; splitting on ';' would
				// otherwise cut the body apart.
				if (s.trim().endsWith("END") && command.length() > 0) {
					command.append(s).append(';');
					ok = stmt.execute(command.toString());
					command.setLength(0);
				} else if (s.trim().startsWith("CREATE FUNCTION")
						|| command.length() > 0) {
					command.append(s).append(';');
					continue;
				} else {
					// Plain statements run alone, with the ';' removed by split added back.
					ok = stmt.execute(s + ';');
				}

				// check the results of this statement
				// and get the first return value
				if (ok) {
					resultset = stmt.getResultSet();
					if (resultset != null) {
						if (metaOk(resultset.getMetaData())) {
							// Columns may be BIGINT but are read with getInt and getShort, so
							// values outside those ranges do not survive.
							while (resultset.next()) {
								result.add(new Triplet(resultset.getInt(1),
										resultset.getInt(2), resultset
												.getShort(3)));
							}
						} else if (metaOkHistogram(resultset.getMetaData())) {
							while (resultset.next()) {
								result.add(new Triplet(resultset.getInt(1),
										resultset.getDouble(2), resultset
												.getInt(3)));
							}
						} else if (metaOkCoverage(resultset.getMetaData())) {
							while (resultset.next()) {
								result.add(new Triplet(resultset.getDouble(1)));
							}
						} else if (metaOkCountGroups(resultset.getMetaData())) {
							while (resultset.next()) {
								result.add(new Triplet(resultset.getInt(1),
										resultset.getInt(2)));
							}
						}
					}
					// Each result set is closed before the next statement runs; the finally block
					// may close the last one again.
					closeAll(null, resultset, null);
				}
			}

			return result;

		} catch (SQLException e) {
			SQLException n = e.getNextException();
			throw new SQLException("Database.runQueryOneByOneAndGetData: "
					+ e.getMessage()
					+ ((n != null) ? " -> " + n.getMessage() : ""));
		} finally {
			closeAll(stmt, resultset, con);
		}
	}

	/**
	 * Retrieve the dimensions of the matrix.
	 * 
	 * @param rawData
	 * @return the number of columns as x and the number of rows as y
	 */
	public static Triplet getDimensions(List<Triplet> rawData) {

		int columns = 0, rows = 0;
		for (Triplet t : rawData) {
			if (t.x > columns) {
				columns = t.x;
			}
			if (t.y > rows) {
				rows = t.y;
			}
		}

		// Indices are zero based, so the size is the largest index plus one; for a maximum x of 9
		// and y of 4 the result is 10 columns by 5 rows. An empty list gives 1 by 1. v is -1 as it
		// carries no meaning here.
		return new Triplet(columns + 1, rows + 1, -1);
	}

	/**
	 * Print the INT fields X, Y and V of all Triplets.
	 * 
	 * @param data
	 * @return the data formatted as string
	 */
	public static String dataToOutputString(List<Triplet> data) {

		StringBuilder s = new StringBuilder();
		s.append("   X    Y    V   |   X    Y    V   |   X    Y    V   |   X    Y    V \r\n");
		s.append("-----------------+-----------------+-----------------+---------------\r\n");
		int c = 1;
		for (Triplet t : data) {
			s.append(String.format("%4d %4d %4d", t.x, t.y, t.v));
			// Four triplets share one line; c counts printed triplets, so output stops after a
			// full line once more than MAX_OUPUT_RESULTS have been written, e.g. after 500 of
			// them.
			if (c++ % 4 != 0) {
				s.append("   |");
			} else {
				s.append("\r\n");
				if (c > MAX_OUPUT_RESULTS) {
					s.append("...\r\n");
					break;
				}
			}
		}

		return s.toString();
	}

	/**
	 * Print the fields X, D and Y of all Triplets.
	 * 
	 * @param data
	 * @return the data formatted as string
	 */
	public static String dataToOutputString3Columns(List<Triplet> data) {

		StringBuilder s = new StringBuilder();
		s.append("   V LOGCNT  -   |   V LOGCNT  -   |   V LOGCNT  -   |   V LOGCNT  - \r\n");
		s.append("-----------------+-----------------+-----------------+---------------\r\n");
		int c = 1;
		for (Triplet t : data) {
			s.append(String.format("%4d %6.2f %2d", t.x, t.d, t.y));
			if (c++ % 4 != 0) {
				s.append("   |");
			} else {
				s.append("\r\n");
				if (c > MAX_OUPUT_RESULTS) {
					s.append("...\r\n");
					break;
				}
			}
		}

		return s.toString();
	}

	/**
	 * Print the fields X and Y of all Triplets.
	 * 
	 * @param data
	 * @return the data formatted as string
	 */
	public static String dataToOutputString2IntegerColumns(List<Triplet> data) {

		StringBuilder s = new StringBuilder();
		s.append("   GID    CNT\r\n");
		s.append("-------------\r\n");
		int c = 1;
		for (Triplet t : data) {
			s.append(String.format("%6d %6d", t.x, t.y));
			s.append("\r\n");
			// One triplet per line; the limit stops output after MAX_OUPUT_RESULTS rows, e.g.
			// 500.
			if (++c > MAX_OUPUT_RESULTS) {
				s.append("...\r\n");
				break;
			}
		}

		return s.toString();
	}

	/**
	 * Check if the metadata of the given result set conforms the x,y,v format.
	 * 
	 * @param meta
	 * @return returns true if the metadata has the requested format, false
	 *         otherwise
	 * @throws SQLException
	 */
	private static boolean metaOk(ResultSetMetaData meta) throws SQLException {

		if (meta.getColumnCount() == 3
				&& (meta.getColumnType(1) == Types.SMALLINT
						|| meta.getColumnType(1) == Types.INTEGER || meta
						.getColumnType(1) == Types.BIGINT)
				&& (meta.getColumnType(2) == Types.SMALLINT
						|| meta.getColumnType(2) == Types.INTEGER || meta
						.getColumnType(2) == Types.BIGINT)
				&& (meta.getColumnType(3) == Types.SMALLINT
						|| meta.getColumnType(3) == Types.INTEGER || meta
						.getColumnType(3) == Types.BIGINT)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if the metadata of the given result set conforms the x,d,y format.
	 * 
	 * @param meta
	 * @return returns true if the metadata has the requested format, false
	 *         otherwise
	 * @throws SQLException
	 */
	private static boolean metaOkHistogram(ResultSetMetaData meta)
			throws SQLException {

		// Matches only the exact types SMALLINT, DOUBLE and TINYINT, unlike metaOk which accepts
		// any integer width.
		if (meta.getColumnCount() == 3
				&& meta.getColumnType(1) == Types.SMALLINT
				&& meta.getColumnType(2) == Types.DOUBLE
				&& meta.getColumnType(3) == Types.TINYINT) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean metaOkCoverage(ResultSetMetaData meta)
			throws SQLException {

		if (meta.getColumnCount() == 1
				&& meta.getColumnType(1) == Types.DOUBLE) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean metaOkCountGroups(ResultSetMetaData meta)
			throws SQLException {
		if (meta.getColumnCount() == 2
				&& meta.getColumnType(1) == Types.INTEGER
				&& meta.getColumnType(2) == Types.INTEGER) {
			return true;
		} else {
			return false;
		}
	}
}
