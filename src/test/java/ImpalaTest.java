import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs the jobs against the installed project3_5.sql and config.properties (H2 standing in for Impala).
public class ImpalaTest {

	private final Impala impala = new Impala();
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private ByteArrayOutputStream outBuf;
	private ByteArrayOutputStream errBuf;

	// Each test starts without the table, whatever an earlier run left, and leaves none.
	@Before
	@After
	public void dropTable() throws Exception {
		exec("Impala", "impala", "drop_tables");
	}

	// Runs a section as main does and keeps what it printed.
	private String capture(String title, boolean submit) {
		return capture(() -> impala.impala(title, submit));
	}

	// Runs the call with System.out and System.err kept in outBuf and errBuf; returns what it printed.
	private String capture(Runnable call) {
		outBuf = new ByteArrayOutputStream();
		errBuf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBuf, true));
		System.setErr(new PrintStream(errBuf, true));
		try {
			call.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return outBuf.toString();
	}

	@Test
	public void createTableThenQueryPrintsLabelsAndRows() {
		assertTrue(capture("create_table", false).matches("Impala create_table finished in \\d+msec\n"));
		assertEquals("", errBuf.toString());
		String printed = capture("q1_query", false);
		assertTrue(printed, printed.matches("ID\tNAME\tSALARY\n1\tAlice\t5000\n2\tBob\t6000\n3\tCarol\t7000\n\n"
				+ "Impala q1_query finished in \\d+msec\n"));
	}

	@Test
	public void submitPrintsOnlyHashOfPrefixAndValues() {
		capture("create_table", false);
		String expected = String.valueOf("q11Alice50002Bob60003Carol7000".hashCode());
		assertEquals(expected + "\n", capture("q1_query", true));
	}

	@Test
	public void dropTablesRemovesTable() throws Exception {
		capture("create_table", false);
		capture("drop_tables", false);
		String ended = exec("Impala", "impala", "q1_query");
		assertTrue(ended, ended.startsWith("1 ") && ended.contains("EMPLOYEE\" not found"));
	}

	@Test
	public void extractQueryJoinsLinesAndCutsAtDelimiter() {
		assertEquals(Arrays.asList("SELECT id, name, salary FROM employee WHERE dept = 'it' OR salary < 6000 ORDER BY id"),
				impala.extractQuery("q1_query"));
		capture(() -> assertTrue(impala.extractQuery("q9_query").isEmpty()));
		assertTrue(errBuf.toString().startsWith("q9_query section not found in sql script"));
	}

	@Test
	public void openConnectionOpensConfiguredUrl() throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream("/home/ubuntu/Project3_5/config.properties"));
		try (Connection con = impala.openConnection(props.getProperty("IMPALA_JDBC_URL"))) {
			assertFalse(con.isClosed());
		}
	}

	// Calls openConnection in a child process, since a failure exits.
	public static void main(String[] args) {
		new Impala().openConnection(args[0]);
	}

	// Runs a class's main in a child java process; returns its exit status and stderr.
	private static String exec(String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String stderr = new String(process.getErrorStream().readAllBytes());
		return process.waitFor() + " " + stderr;
	}

	@Test
	public void wrongUseAndBadUrlExitOne() throws Exception {
		assertTrue(exec("Impala", "impala").startsWith("1 runner: missing operands\nUsage: runner DBTYPE QUERY_TITLE"));
		assertTrue(exec("Impala", "mysql", "q1_query").startsWith("1 Unrecognized db type. Use impala only."));
		assertTrue(exec("ImpalaTest", "jdbc:none:x").startsWith("1 java.sql.SQLException: No suitable driver"));
	}
}
