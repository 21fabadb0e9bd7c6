/*
 * Copies each listed table from a source schema into a target schema, opening a fresh connection
 * for every entry, and publishes progress through static lists that a polling thread reads. The
 * constructor resets the shared lists and the ended flag, so a new instance is built before each
 * run. For each entry with a table name and a usable status, run disables the target primary key,
 * truncates the target, enables the key again and inserts every source row. Each processed table
 * gets one entry in resultList, step failures go to errorList, and isEnded is set when the loop
 * finishes or a connection cannot be opened.
 */
package com.cw.copy;

import com.cw.core.TfMain;
import com.cw.db.DbConnect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartCopy implements Runnable {
	private static final Logger logger = LogManager.getLogger();
	/**
	 * One map per processed table, with seq, tableName and a status of "Finished." or "Error.",
	 * appended in entry order; the list is synchronized because a polling thread reads its size
	 * while run appends.
	 */
	static List<Map<String, String>> resultList;
	/**
	 * One map per failed step, holding seq, tableName and errorMsg, so one table can appear up to
	 * four times.
	 */
	static List<Map<String, String>> errorList;
	/**
	 * The input entries, shared with the poller, which applies the same skip rule to count how
	 * many results to expect.
	 */
	static List<Map<String, String>> execResultList;
	// Set when run has ended, also when it ended early on a failed connection.
	static volatile boolean isEnded;
	private String source;
	private String target;
	private String copyUser;
	private char[] copyPassword;

	// Constructor
	public StartCopy(List<Map<String, String>> execResultList, String copyUser, char[] copyPassword, String source,
			String target) {
		StartCopy.execResultList = execResultList;
		this.copyUser = copyUser;
		this.copyPassword = copyPassword;
		this.source = source;
		this.target = target;
		StartCopy.resultList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
		StartCopy.errorList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
		StartCopy.isEnded = false;
	}

	@Override
	public void run() {
		synchronized (this) {
			Connection copyConnection = null;
			PreparedStatement ps = null;

			execResultList.forEach(m -> logger.info(m.get("tableName")));
			logger.info("copyUser" + copyUser);
			logger.info("copyPassword" + copyPassword.toString());
			// The connection is opened before the skip check, so a failed connection ends the
			// whole run even on an entry that would be skipped; results already added stay in
			// resultList.
			for (Map<String, String> execResult : execResultList) {
				try {
					copyConnection = DbConnect.getCopyConnection(copyUser, copyPassword);
				} catch (ClassNotFoundException e) {
					TfMain.updateTextArea("執行環境缺少 Jdbc Driver.");
					TfMain.updateTextArea("終止複製...");
					isEnded = true;
					return;
				} catch (SQLException e) {
					TfMain.updateTextArea("以複製權限連線時發生錯誤,ERROR:" + e.getMessage());
					TfMain.updateTextArea("終止複製...");
					isEnded = true;
					return;
				}
				try {
					logger.info("Schema = " + copyConnection.getSchema());
				} catch (SQLException e1) {
					logger.error("conn getSchema Error", e1);
				}

				// Stays true once any step fails, and the later steps still run: if step 1 fails,
				// steps 2 to 4 are still tried and the table's status becomes "Error.".
				Boolean isError = false;
				Map<String, String> result = new HashMap<String, String>();
				String seq = execResult.get("seq");
				String tableName = execResult.get("tableName");
				String status = execResult.get("status");

				// 無資料表名稱、無狀態或有錯誤的資料跳過不處理
				if (tableName == null || tableName.isEmpty() || status == null || status.isEmpty()
						|| status.equals("Finished with Error.")) {
					logger.info("Skip ... " + tableName);
					try {
						if (copyConnection != null) {
							copyConnection.close();
						}
					} catch (SQLException e) {
						logger.error(e);
					}
					// Skipped entries add nothing to resultList, which keeps its size in line with
					// the count the poller expects.
					continue;
				}
				// 同步用的SQL
				String targetSchema = schemaName(target);
				String sourceSchema = schemaName(source);
				String quotedTable = quoteName(tableName);
				// The statements run in the order sql1 to sql4: the key is disabled with CASCADE
				// before the truncate and enabled again before the insert.
				String sql1 = "ALTER TABLE " + targetSchema + "." + quotedTable + " DISABLE PRIMARY KEY CASCADE";
				String sql2 = "TRUNCATE TABLE " + targetSchema + "." + quotedTable + " DROP STORAGE";
				String sql3 = "ALTER TABLE " + targetSchema + "." + quotedTable + " ENABLE PRIMARY KEY";
				String sql4 = "INSERT INTO " + targetSchema + "." + quotedTable + " SELECT * FROM " + sourceSchema + "."
						+ quotedTable;

				// Step 1
				try {
					ps = copyConnection.prepareStatement(sql1);
					logger.info("Execute " + seq + " sql1 = " + sql1);
					ps.executeQuery();
				} catch (SQLException e) {
					isError = true;
					Map<String, String> em = new HashMap<String, String>();
					em.put("seq", seq);
					em.put("tableName", tableName);
					em.put("errorMsg", e.getMessage());
					errorList.add(em);
					logger.error("sql1 " + sql1 + " error : ", e);
				}
				// Step 2
				try {
					ps = copyConnection.prepareStatement(sql2);
					logger.info("Execute " + seq + " sql2 = " + sql2);
					ps.executeQuery();
				} catch (SQLException e) {
					isError = true;
					Map<String, String> em = new HashMap<String, String>();
					em.put("seq", seq);
					em.put("tableName", tableName);
					em.put("errorMsg", e.getMessage());
					errorList.add(em);
					logger.error("sql2 " + sql2 + " error : ", e);
				}

				// Step 3
				try {
					ps = copyConnection.prepareStatement(sql3);
					logger.info("Execute " + seq + " sql3 = " + sql3);
					ps.executeQuery();
				} catch (SQLException e) {
					isError = true;
					Map<String, String> em = new HashMap<String, String>();
					em.put("seq", seq);
					em.put("tableName", tableName);
					em.put("errorMsg", e.getMessage());
					errorList.add(em);
					logger.error("sql3 " + sql3 + " error : ", e);
				}
				// Step 4
				try {
					ps = copyConnection.prepareStatement(sql4);
					logger.info("Execute " + seq + " sql4 = " + sql4);
					ps.executeQuery();
				} catch (SQLException e) {
					isError = true;
					Map<String, String> em = new HashMap<String, String>();
					em.put("seq", seq);
					em.put("tableName", tableName);
					em.put("errorMsg", e.getMessage());
					errorList.add(em);
					logger.error("sql4 " + sql4 + " error : ", e);
				}
				// 寫入 resultList
				result.put("seq", seq);
				result.put("tableName", tableName);
				if (isError) {
					result.put("status", "Error.");
				} else {
					result.put("status", "Finished.");
				}
				// Added only after all four steps, so the poller prints a table once its copy has
				// been tried in full.
				resultList.add(result);

				// 5. Close resources
				try {
					if (ps != null) {
						ps.close();
					}
				} catch (SQLException e) {
					logger.error(e);
				}
				try {
					if (copyConnection != null) {
						copyConnection.close();
					}
				} catch (SQLException e) {
					logger.error(e);
				}
			} // end of loop - Map<String, String> execResult : execResultList
			isEnded = true;
		} // end of Synchronized
	}

	/**
	 * Doubles embedded quotes and wraps the result, e.g. a"b becomes "a""b".
	 */
	private static String quoteName(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static String schemaName(String name) {
		// A null name is returned as null; a name such as my-schema fails the pattern and becomes
		// "my-schema".
		if (name != null && !name.matches("[\\p{L}\\p{N}_$#]+")) {
			return quoteName(name);
		}
		return name;
	}
}
