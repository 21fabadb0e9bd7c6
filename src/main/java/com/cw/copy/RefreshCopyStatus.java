package com.cw.copy;

import com.cw.core.TfMain;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Polls the static lists of StartCopy once a second and writes progress to the text area until
 * every table that StartCopy copies has a result printed, or StartCopy has ended without them.
 */
public class RefreshCopyStatus implements Runnable {
	private static final Logger logger = LogManager.getLogger();

	@Override
	public void run() {
		synchronized (this) {
			int i = 0;
			int maxSize = 0;
			// Counts the entries that StartCopy copies: a table name and a status that is neither
			// empty nor "Finished with Error.". Waits until there is at least one or StartCopy has
			// ended.
			do {
				// 確認 execResultList 的計數後才開始顯示結果
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
					logger.error(e);
				}
				for (Map<String, String> execResult : StartCopy.execResultList) {
					String tableName = execResult.get("tableName");
					String status = execResult.get("status");
					if (tableName == null || tableName.isEmpty() || status == null || status.isEmpty()
							|| status.equals("Finished with Error.")) {
						continue;
					}
					maxSize++;
				}
			} while (maxSize == 0 && !StartCopy.isEnded);
			// 共有? 筆
			TfMain.updateTextArea("共有" + maxSize + "筆");
			logger.info("maxSize = " + maxSize);
			// Prints results until maxSize are printed, or StartCopy has ended early and every
			// result it added is printed.
			int waitingCount = 0;
			do {
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
					logger.error(e);
				}
				// 顯示 等待資料處理中
				TfMain.updateTextAreaWaiting(waitingCount);
				waitingCount++;
				// Cycles the waiting indicator through 1 to 5. It resets to 0 whenever a new
				// result is printed.
				if (waitingCount > 5) {
					waitingCount = 1;
				}

				// 顯示資料已處理部分
				if (StartCopy.resultList != null) {
					int tmpSize = StartCopy.resultList.size();
					if (tmpSize > 0) {
						// i is the index of the next result not yet printed, so each result is
						// printed exactly once.
						for (int k = i; k <= tmpSize - 1; k++) {
							Map<String, String> m = StartCopy.resultList.get(k);
							TfMain.updateTextArea(m.get("seq") + "." + m.get("tableName") + "複製結果:" + m.get("status"));
							logger.info(m.get("seq") + "." + m.get("tableName") + "複製結果:" + m.get("status"));
							i++;
							waitingCount = 0;
						}
					}
				}
			} while (i <= maxSize - 1 && !(StartCopy.isEnded && i >= StartCopy.resultList.size()));

			if (i <= maxSize - 1) {
				TfMain.updateTextArea("終止複製...");
			} else if (StartCopy.errorList != null && !StartCopy.errorList.isEmpty()) {
				// 顯示處理中有錯誤的項目
				TfMain.updateTextArea("複製結束,輸出錯誤清單:");
				for (Map<String, String> error : StartCopy.errorList) {
					logger.error(error.get("seq") + "." + error.get("tableName") + " , Error MSG : " + error.get("errorMsg"));
				}
				TfMain.updateTextArea("錯誤清單輸出完成.");
			} else {
				TfMain.updateTextArea("複製完成");
			}
		}
	}
}
