package com.cw.tf;

import com.cw.db.DbConnect;
import com.cw.util.ExcelUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the procedures of BatchMain group by group, in groupNo order, with at most maxThread of one
 * group side by side, then writes the result workbook. It publishes progress through static fields
 * that RefreshFlow reads.
 */
public class ExecFlow implements Runnable {
	private static final Logger logger = LogManager.getLogger();
	// The timestamp form that ExcelUtil.output parses back.
	private static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	static List<Map<String, String>> batchMain;
	static List<Map<String, String>> resultList;
	// Set last, when the run has ended: the result file's path or the error that kept it unwritten.
	static volatile String endMessage;
	private String maxThread;
	private volatile boolean isStopped = false;

	// Constructor
	public ExecFlow(List<Map<String, String>> batchMain, String maxThread) {
		// Every new instance replaces these static fields, so progress always refers to the most
		// recently constructed ExecFlow.
		ExecFlow.batchMain = batchMain;
		this.maxThread = maxThread;
		ExecFlow.resultList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
		ExecFlow.endMessage = null;
	}

	public static List<Map<String, String>> getResultList() {
		return resultList;
	}

	@Override
	public void run() {
		TreeMap<Integer, List<Map<String, String>>> groups = new TreeMap<Integer, List<Map<String, String>>>();
		for (Map<String, String> batch : batchMain) {
			groups.computeIfAbsent(Integer.valueOf(batch.get("groupNo")), k -> new ArrayList<Map<String, String>>())
					.add(batch);
		}
		ExecutorService uspThreadPool = Executors.newFixedThreadPool(Integer.parseInt(maxThread));
		try {
			for (List<Map<String, String>> group : groups.values()) {
				List<Future<?>> futures = new ArrayList<Future<?>>();
				for (Map<String, String> batch : group) {
					futures.add(uspThreadPool.submit(() -> execUsp(batch)));
				}
				// The next group starts when every row of this one has ended.
				for (Future<?> future : futures) {
					future.get();
				}
			}
		} catch (InterruptedException | ExecutionException e) {
			logger.error("ExecFlow run Error:", e);
		}
		uspThreadPool.shutdown();
		try {
			ExcelUtil.output(resultList);
			endMessage = new StringBuilder("結果檔:").append(ExcelUtil.getOutputFilePath()).toString();
		} catch (Exception e) {
			logger.error("ExcelUtil output Error:", e);
			endMessage = new StringBuilder("輸出結果檔發生錯誤,ERROR:").append(e.getMessage()).toString();
		}
	}

	private void execUsp(Map<String, String> batch) {
		if (isStopped) {
			return;
		}
		String uspName = batch.get("uspName");
		String tableName = batch.get("tableName");
		Map<String, String> result = new HashMap<String, String>();
		result.put("seq", batch.get("seq"));
		result.put("uspName", uspName);
		result.put("tableName", tableName);
		result.put("jobStartTime", LocalDateTime.now().format(timeFormatter));
		logger.info(new StringBuilder("Execute ").append(batch.get("seq")).append(".").append(uspName).toString());
		try (Connection connection = DbConnect.getConnection()) {
			try (CallableStatement cs = connection.prepareCall(new StringBuilder("{call ").append(uspName).append("()}").toString())) {
				cs.execute();
			} catch (SQLException e) {
				result.put("errorMsg", e.getMessage());
				logger.error(new StringBuilder(uspName).append(" error : ").toString(), e);
			}
			// Counts the table's rows after the call, also when the call failed.
			if (tableName != null && !tableName.isEmpty()) {
				try (PreparedStatement ps = connection.prepareStatement(new StringBuilder("SELECT COUNT(*) FROM \"")
						.append(tableName.replace("\"", "\"\"")).append("\"").toString());
						ResultSet rs = ps.executeQuery()) {
					rs.next();
					result.put("insCnt", rs.getString(1));
				}
			}
		} catch (ClassNotFoundException | SQLException e) {
			result.putIfAbsent("errorMsg", e.getMessage());
			logger.error(new StringBuilder(uspName).append(" error : ").toString(), e);
		}
		result.put("jobEndTime", LocalDateTime.now().format(timeFormatter));
		result.put("status", result.containsKey("errorMsg") ? "Finished with Error." : "Finished.");
		resultList.add(result);
	}

	/**
	 * No procedure starts after this call; those already running go on to their end.
	 */
	public void stopExecution() {
		isStopped = true;
		logger.info("ExecFlow stopExecution.");
	}
}
