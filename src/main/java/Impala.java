import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

public class Impala {

	private static final String IMPALA = "impala";
	private static final String SQL_SCRIPT = "/home/ubuntu/Project3_5/project3_5.sql";
	private static final String CONFIG_FILE = "/home/ubuntu/Project3_5/config.properties";
	private static final String CREATE_TABLE = "create_table";
	private static final String DROP_TABLE = "drop_tables";
	private static final String DELIMITER = ";";

	// return a list of sqls based on a sql block identified by queryTitle
	public ArrayList<String> extractQuery(String queryTitle) {
		ArrayList<String> queries = new ArrayList<String>();
		BufferedReader br = null;
		StringBuffer queryBuf = new StringBuffer();
		boolean sectionFound = false;
		try { 
			br = new BufferedReader(new FileReader(SQL_SCRIPT));
			String line = null;

			// Loop through each line of the file to extract the sqls
			while ((line = br.readLine()) != null) {
				// start of the sql block
				if (line.trim().equalsIgnoreCase("-- start " + queryTitle)) {
					// read sql lines delimited by the sql delimiter until reach the end of sql block
					while ((line = br.readLine()) != null) {
						// This flag is set only once a line after the start marker has been read,
						// even if that line is the end marker, so a start marker on the last line
						// of the file counts as not found.
						sectionFound = true;
						if (line.trim().equalsIgnoreCase("-- end " + queryTitle)) {
							// a last sql that is not terminated by ; ends at the end marker
							if (queryBuf.toString().trim().length() > 0)
								queries.add(queryBuf.toString().trim());
							break;
						}
						// handles sqls that are terminated by ;
						if(line.trim().endsWith(DELIMITER)) {
							// The line was tested trimmed, but the cut keeps its leading
							// whitespace and drops everything from the last ";" on, e.g. "  SELECT
							// 1;  " becomes "  SELECT 1".
							queryBuf.append(line.substring(0, line.lastIndexOf(DELIMITER)));
							queries.add(queryBuf.toString());
							queryBuf.setLength(0);
						} else { // accumulate sql line till the delimiter is reached
							queryBuf.append(line.trim());
							queryBuf.append(" ");
						}
					}
					// only the first matching section is read
					break;
				}
			}

			// In case of queryTitle is mis-entered or if its not found in the sql script, notify caller.
			if (!sectionFound) {
				System.err.println(queryTitle + " section not found in sql script " + SQL_SCRIPT);
				System.err.println("Ensure that the section is found in the sql script.");
				System.err.println("A section starts with the comment line, \"-- START <section>\" and ends with comment line, \"-- END <section>\"");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The list is empty when the section is missing or the file cannot be read, and callers
		// then run nothing.
		return queries;		
	}

	/**
	 * Open a JDBC connection based on the url; exits the program on failure.
	 * @param url the JDBC url
	 * @return the open connection
	 */
	public Connection openConnection(String url) {

		Connection con = null;
		try {
			con = DriverManager.getConnection(url);
		} catch (SQLException ex) {
			ex.printStackTrace();
			// The process exits here, so a normal return always yields a non-null connection.
			System.exit(1);
		}
		return con;
	}

	/**
	 * Run the specified query in Impala.
	 * @param queryTitle title of the section in the sql script
	 * @param submit whether to print only the hash of the results
	 */
	public void impala(String queryTitle, boolean submit) {

		String url = null;
		ArrayList<String> queries = null;
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null; 
		Properties props = new Properties(); 
		InputStream propStream = null;

		// StringBuffer to hold query result for text hashing
		StringBuffer sb = new StringBuffer(queryTitle.split("_")[0]);
		long start = System.currentTimeMillis();
		try {
			// Load configuration properties, which includes jdbc url
			propStream = new FileInputStream(CONFIG_FILE);
			props.load(propStream);
			url = props.getProperty("IMPALA_JDBC_URL");

			// Load Hive driver using reflection. 
			// Hive driver works for connection to Impala too.
			Class.forName("org.apache.hive.jdbc.HiveDriver");

			// Open connection to Impala, using the URL read from config file 
			con = openConnection(url);

			// Read the sql(s) based on query title from the sql script.
			queries = extractQuery(queryTitle);

			// If sql(s) are create_table or drop_table, then execute them using executeUpdate command.
			// And no results to show.
			if (queryTitle.contains(CREATE_TABLE) || queryTitle.equals(DROP_TABLE)) {
				for (int i = 0; i < queries.size(); i++) {
					st = con.createStatement();
					st.executeUpdate(queries.get(i));
					st.close();
				}
			} else { // Execute queries using executeQuery command.
				for (int i = 0; i < queries.size(); i++) {
					st = con.createStatement();
					rs = st.executeQuery(queries.get(i));
					rsmd = rs.getMetaData();
					if (!submit) {
						// Display column headers in the results
						for (int columnNum = 1; columnNum <= rsmd.getColumnCount(); columnNum++) {
							if (columnNum > 1) 
								System.out.print("\t");
							System.out.print(rsmd.getColumnLabel(columnNum));
						}
						System.out.println("");
					}
					while (rs.next()) {
						// Display values
						for (int columnNum = 1; columnNum <= rsmd.getColumnCount(); columnNum++) {
							if (!submit) {
								if (columnNum > 1) 
									System.out.print("\t");
								System.out.print(rs.getString(columnNum));
							}
							// Values are collected even when not in submit mode. A SQL NULL is
							// appended as "null".
							sb.append(rs.getString(columnNum));
						}
						if (!submit) {
							System.out.println("");
						} 
					}
					if (!submit) {
						System.out.println("");
					}
					st.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			try {
				if (propStream != null)
					propStream.close();
				// Each statement was already closed in the loop, and closing it again has no
				// effect under JDBC.
				if (st != null)
					st.close();
				if (con != null)
					con.close();
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
			} catch (SQLException ex) {
				ex.printStackTrace();
				System.exit(1);
			}
		}

		// In submit mode, print the hash of the collected results for query sections.
		if (submit && queryTitle.contains("query")) {
			// This prints the int String.hashCode of all collected text, which can be negative.
			System.out.println(sb.toString().hashCode());
		}

		if (!submit) {
			// The elapsed time includes loading the config, connecting and reading the script.
			System.out.println("Impala " + queryTitle + " finished in " + (System.currentTimeMillis() - start) + "msec");
		}
	}

	public static void main(String[] args) {

		// Runner method instance
		Impala impala = new Impala();

		// Basic checking of runner command, to make sure the required arguments are passed.
		if (args.length < 2) {
			System.err.println("runner: missing operands");
			System.err.println("Usage: runner DBTYPE QUERY_TITLE");
			System.err.println("Run query titled QUERY_TITLE in database DBTYPE");
			System.exit(1);
		}

		boolean submit = false;
		String dbType = args[0]; // database to execute query against.

		String queryTitle = args[1]; 

		// Enable submit mode if the third argument matches the expected value.
		if (args.length > 2 && args[2].hashCode() == 225985831) {
			submit = true;
		}

		// Only impala is supported.
		if (dbType.equalsIgnoreCase(IMPALA)) {
			impala.impala(queryTitle, submit);
		} else { // sanity check for correct specification of database name. If not, exit.
			System.err.println("Unrecognized db type. Use impala only.");
			System.err.println("Usage: runner DBTYPE QUERY_TITLE");
			System.err.println("Run query titled QUERY_TITLE in database DBTYPE");
			System.exit(1);
		}
	}
}
