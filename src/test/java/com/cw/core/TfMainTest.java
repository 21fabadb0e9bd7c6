/*
 * Drives the program's Swing window end to end against an H2 database reached through the
 * jdbc:standin driver, checking the text area's messages, the row counts in each schema and the
 * result workbook. startProgram clears old database and result files, copies the fixture files in
 * and opens the window once, and the tests share that window and database. Helpers click buttons
 * and poll the text area from the test thread, and after each test the text area must never have
 * been edited from a thread other than the event thread.
 */
package com.cw.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cw.tf.ExecFlow;
import com.cw.util.ExcelUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Drives the window against the Oracle stand-in of stubs/oracle, in the working folder that
 * pom.xml gives the tests (target/standin). Each test goes on from the state the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TfMainTest {
	/**
	 * This order fixes the order of the counts helper's output, as in "DEPT=3 EMP=4 PRODUCT=2
	 * SALE=0".
	 */
	private static final String[] TABLES = { "DEPT", "EMP", "PRODUCT", "SALE" };
	/**
	 * Index 0, the properties file, is copied back by test1 after it deletes it.
	 */
	private static final String[] STAND_IN_FILES = { "DataTransfer.properties", "BatchMain.xlsx", "setup.sql" };
	private static Container window;
	private static JTextArea textArea;
	/**
	 * Set by the document listener when an edit comes from another thread; it stays true until
	 * clearText resets it.
	 */
	private static volatile boolean changedOffEventThread;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Deleting the H2 files makes the driver rebuild the database from setup.sql on the first
		// connection, and deleting old result workbooks lets test2 expect the numbering to start
		// at _001.
		for (File f : new File(".").listFiles((d, n) -> n.matches("standin\\..*|output\\.log|DataTransfer_Result_.*"))) {
			f.delete();
		}
		for (String name : STAND_IN_FILES) {
			// Fixtures come from stubs/oracle under the basedir system property and go into the
			// working folder, where DbConnect and the driver read them.
			Files.copy(Paths.get(System.getProperty("basedir"), "stubs", "oracle", name), Paths.get(name),
					StandardCopyOption.REPLACE_EXISTING);
		}
		TfMain.main(new String[0]);
		// An empty task waited for on the event thread returns only after every task queued there
		// before it has run, so window setup that main hands to that thread is done before the
		// frames are searched.
		SwingUtilities.invokeAndWait(() -> {
		});
		for (Frame frame : Frame.getFrames()) {
			// If several frames carry this title, the last one found is used.
			if (frame.getTitle().equals("資料轉換 DataTransfer")) {
				window = frame;
			}
		}
		textArea = find(JTextArea.class, 0);
		// Undoable edit events fire on the thread that changed the document; the |= keeps the flag
		// set once any edit came from elsewhere.
		textArea.getDocument().addUndoableEditListener(e -> changedOffEventThread |= !SwingUtilities.isEventDispatchThread());
	}

	@Before
	public void clearText() throws Exception {
		// Cleared on the event thread, then the flag is reset, so the clearing itself never fails
		// the test.
		SwingUtilities.invokeAndWait(() -> textArea.setText(""));
		changedOffEventThread = false;
	}

	@After
	public void textChangedOnEventThreadOnly() {
		assertFalse(changedOffEventThread);
	}

	@Test
	public void test1ConnectionCheckFailures() throws Exception {
		// With a wrong password the run must stop after the connection check, before the procedure
		// list is read.
		Files.write(Paths.get("DataTransfer.properties"),
				String.join("\n", "driver=standin.OracleStandInDriver", "url=jdbc:standin:./standin", "user=TFDB",
						"password=wrong", "timeout=60").getBytes());
		click("執行轉換程式");
		waitFor("終止...");
		assertTrue(textArea.getText().contains("連線時發生錯誤,ERROR:"));
		assertFalse(textArea.getText().contains("取得轉換程式清單"));

		// Without the file the settings cannot be read; the copy afterwards gives later tests
		// their settings back.
		new File("DataTransfer.properties").delete();
		click("執行轉換程式");
		waitFor("系統找不到指定的檔案");
		Files.copy(Paths.get(System.getProperty("basedir"), "stubs", "oracle", STAND_IN_FILES[0]),
				Paths.get(STAND_IN_FILES[0]));
	}

	@Test
	public void test2RunTransfer() throws Exception {
		// The first combo box sets the maximum thread count, checked below as 最多同時執行數:4.
		SwingUtilities.invokeAndWait(() -> find(JComboBox.class, 0).setSelectedItem("4"));
		click("執行轉換程式");
		waitFor("結果檔:");
		String text = textArea.getText();
		assertTrue(text, text.contains("連線成功"));
		assertTrue(text, text.contains("轉換程式清單總支數 = 4"));
		assertTrue(text, text.contains("最多同時執行數:4"));
		// Only SALE's procedure fails, so its row ends "Finished with Error." and SALE holds no
		// rows.
		assertTrue(text, text.contains("4.Usp_Tf_Sale_Ins執行結果:Finished with Error."));
		assertTrue(text, text.contains("轉換程式執行完畢,執行有錯誤: 4.Usp_Tf_Sale_Ins"));
		assertEquals("DEPT=3 EMP=4 PRODUCT=2 SALE=0", counts("TFDB"));

		// Group 2 (EMP, SALE) starts when group 1 (DEPT, PRODUCT) has ended. The workbook keeps the
		// times to the millisecond.
		LocalDateTime group1End = LocalDateTime.MIN;
		LocalDateTime group2Start = LocalDateTime.MAX;
		DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
		// Row 0 is the header; rows from 1 follow the result list's order, with the start time in
		// column 3 and the end time in column 4.
		XSSFSheet sheet = new XSSFWorkbook(Files.newInputStream(Paths.get(ExcelUtil.getOutputFilePath()))).getSheetAt(0);
		int rowNum = 1;
		for (Map<String, String> result : ExecFlow.getResultList()) {
			LocalDateTime start = LocalDateTime.parse(result.get("jobStartTime"), timeFormat);
			LocalDateTime end = LocalDateTime.parse(result.get("jobEndTime"), timeFormat);
			assertEquals(start, sheet.getRow(rowNum).getCell(3).getLocalDateTimeCellValue());
			assertEquals(end, sheet.getRow(rowNum++).getCell(4).getLocalDateTimeCellValue());
			if (result.get("tableName").matches("DEPT|PRODUCT")) {
				group1End = end.isAfter(group1End) ? end : group1End;
			} else {
				group2Start = start.isBefore(group2Start) ? start : group2Start;
			}
		}
		// Equal times pass, since group 2 may start in the same millisecond that group 1 ended.
		assertFalse(group2Start.isBefore(group1End));

		// The result file, as the copy reads it back after a restart.
		List<Map<String, String>> saved = ExcelUtil.getExecResultList();
		assertTrue(ExcelUtil.getOutputFilePath().endsWith("_001.xlsx"));
		assertEquals(4, saved.size());
		for (Map<String, String> row : saved) {
			String expected = row.get("tableName").equals("SALE") ? "Finished with Error." : "Finished.";
			assertEquals(expected, row.get("status"));
			// errorMsg is non-empty exactly for SALE; the other rows read back an empty string.
			assertEquals(row.get("tableName").equals("SALE"), !row.get("errorMsg").isEmpty());
		}
		assertEquals("3", saved.stream().filter(m -> m.get("tableName").equals("DEPT")).findFirst().get().get("insCnt"));
	}

	@Test
	public void test3CopyToUat() throws Exception {
		click("開始複製");
		waitFor("終止複製...");
		assertTrue(textArea.getText().contains("複製目的是空的..."));

		try (Connection uat = DriverManager.getConnection("jdbc:standin:./standin", "UAT", "uat")) {
			// UAT gets rows that TFDB lacks; the checks below pass only if the copy removes them.
			uat.createStatement().execute("INSERT INTO DEPT VALUES ('D99', '舊資料')");
			uat.createStatement().execute("INSERT INTO EMP VALUES (9999, 'D99', '舊資料', 1)");
		}
		SwingUtilities.invokeAndWait(() -> {
			find(JTextField.class, 0).setText("UAT");
			find(JTextField.class, 1).setText("COPYUSER");
			find(JPasswordField.class, 0).setText("wrong");
		});
		// A failed copy connection ends the status refresh too.
		click("開始複製");
		// The text must end with a waiting line followed by 終止複製..., each line ending in \r\n, so
		// no progress line came after the failure.
		waitFor("waiting[ .]*\r\n終止複製\\.\\.\\.\r\n$");
		assertFalse(textArea.getText().contains("複製完成"));

		SwingUtilities.invokeAndWait(() -> find(JPasswordField.class, 0).setText("copy"));
		click("開始複製");
		waitFor("複製完成");
		String text = textArea.getText();
		assertTrue(text, text.contains("來源:TFDB"));
		// Three rows, since SALE's procedure failed in test2 and SALE is left out.
		assertTrue(text, text.contains("共有3筆"));
		assertFalse(text, text.contains("4.SALE"));
		assertTrue(text, text.contains("1.DEPT複製結果:Finished."));
		for (String table : TABLES) {
			int rows = count("SELECT COUNT(*) FROM TFDB." + table);
			// The union has TFDB's count only if every UAT row is also in TFDB; with equal counts
			// the tables then match.
			assertEquals(table, rows, count("SELECT COUNT(*) FROM (SELECT * FROM TFDB." + table + " UNION SELECT * FROM UAT." + table + ")"));
			assertEquals(table, rows, count("SELECT COUNT(*) FROM UAT." + table));
		}
	}

	@Test
	public void test4StopDuringRunThenCopyNothing() throws Exception {
		// Holding DEPT's and PRODUCT's rows keeps group 1 running for the stand-in's lock timeout (one
		// second), and then both of its procedures fail.
		try (Connection tfdb = DriverManager.getConnection("jdbc:standin:./standin", "TFDB", "tfdb")) {
			// With autocommit off the two updates keep their row locks until the connection closes
			// at the end of the try.
			tfdb.setAutoCommit(false);
			tfdb.createStatement().execute("UPDATE DEPT SET DEPT_NAME = DEPT_NAME");
			tfdb.createStatement().execute("UPDATE PRODUCT SET PRICE = PRICE");
			click("執行轉換程式");
			// 300 ms lets group 1 start before the stop; group 2's tasks then return at once
			// without adding results.
			Thread.sleep(300);
			click("停止轉換程式");
			waitFor("轉換程式已停止.");
			// Two seconds outlasts the one-second lock timeout, so both group 1 procedures end
			// with errors while the locks are still held.
			Thread.sleep(2000);
		}
		assertFalse(textArea.getText().contains("轉換程式執行完畢"));
		assertEquals(2, ExecFlow.getResultList().size());
		for (Map<String, String> result : ExecFlow.getResultList()) {
			assertTrue(result.get("tableName").matches("DEPT|PRODUCT"));
		}

		// No table of that run is copied, and the copy still ends.
		click("開始複製");
		waitFor("複製完成");
		// Zero rows, since both tables of the last run failed.
		assertTrue(textArea.getText().contains("共有0筆"));
	}

	private static String counts(String schema) throws Exception {
		StringBuilder counts = new StringBuilder();
		for (String table : TABLES) {
			// Schema-qualified names let the one COPYUSER account read TFDB and UAT alike.
			counts.append(counts.length() == 0 ? "" : " ").append(table).append("=")
					.append(count("SELECT COUNT(*) FROM " + schema + "." + table));
		}
		return counts.toString();
	}

	private static int count(String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:standin:./standin", "COPYUSER", "copy");
				ResultSet rs = connection.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static void click(String text) throws Exception {
		// doClick runs the button's listeners on the event thread, and invokeAndWait returns once
		// they have run.
		SwingUtilities.invokeAndWait(() -> find(AbstractButton.class, text).doClick());
	}

	private static void waitFor(String regex) throws Exception {
		Pattern pattern = Pattern.compile(regex);
		// Polls every 100 ms for at most 300 tries, about 30 seconds; find matches anywhere in the
		// text, and "." in a pattern matches any character.
		for (int i = 0; i < 300 && !pattern.matcher(textArea.getText()).find(); i++) {
			Thread.sleep(100);
		}
		// On a timeout the whole text becomes the failure message.
		assertTrue(textArea.getText(), pattern.matcher(textArea.getText()).find());
	}

	private static <T extends Component> T find(Class<T> type, Object key) {
		// An Integer key picks the n-th match of the type in depth-first order, 0 being the first;
		// the one-element array carries the count through the recursive calls. A String key
		// matches button text instead.
		int[] index = { key instanceof Integer ? (Integer) key : -1 };
		return find(window, type, key, index);
	}

	private static <T extends Component> T find(Container container, Class<T> type, Object key, int[] index) {
		for (Component c : container.getComponents()) {
			// The cast to AbstractButton means a String key works only with button types.
			if (type.isInstance(c) && (key instanceof String ? key.equals(((AbstractButton) c).getText()) : index[0]-- == 0)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, key, index);
				if (found != null) {
					return found;
				}
			}
		}
		// null tells the caller to go on searching the next sibling.
		return null;
	}
}
