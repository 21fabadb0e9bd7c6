package com.cw.tf;

import com.cw.core.TfMain;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Polls the static fields of ExecFlow once a second and writes the run's progress to the text area
 * until the run has ended and every result is printed, the timeout has passed or stopRefresh is
 * called. ExecFlow itself writes nothing there, since the waiting line would overwrite it.
 */
public class RefreshFlow implements Runnable {
	private static final Logger logger = LogManager.getLogger();
	private int timeout;
	private volatile boolean isStopped = false;

	// Constructor
	public RefreshFlow(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void run() {
		TfMain.updateTextArea(new StringBuilder("共有").append(ExecFlow.batchMain.size()).append("支轉換程式待執行").toString());
		StringBuilder errorUsp = new StringBuilder();
		int i = 0;
		int waitingCount = 0;
		int seconds = 0;
		do {
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				logger.info("RefreshFlow interrupted.");
			}
			if (isStopped) {
				return;
			}
			seconds++;
			if (seconds > timeout) {
				TfMain.updateTextArea(new StringBuilder("等待超過").append(timeout).append("秒,停止顯示執行進度.").toString());
				return;
			}
			// 顯示 等待資料處理中
			TfMain.updateTextAreaWaiting(waitingCount);
			waitingCount++;
			if (waitingCount > 5) {
				waitingCount = 1;
			}
			// 顯示已執行完的轉換程式, each once
			for (int k = i; k < ExecFlow.resultList.size(); k++) {
				Map<String, String> m = ExecFlow.resultList.get(k);
				String usp = new StringBuilder(m.get("seq")).append(".").append(m.get("uspName")).toString();
				TfMain.updateTextArea(new StringBuilder(usp).append("執行結果:").append(m.get("status")).toString());
				if ("Finished with Error.".equals(m.get("status"))) {
					errorUsp.append(" ").append(usp);
					logger.error(new StringBuilder(usp).append(" , Error MSG : ").append(m.get("errorMsg")).toString());
				}
				i++;
				waitingCount = 0;
			}
		} while (ExecFlow.endMessage == null || i < ExecFlow.resultList.size());

		if (errorUsp.length() > 0) {
			TfMain.updateTextArea(new StringBuilder("轉換程式執行完畢,執行有錯誤:").append(errorUsp).toString());
		} else {
			TfMain.updateTextArea("轉換程式執行完畢");
		}
		TfMain.updateTextArea(ExecFlow.endMessage);
	}

	public void stopRefresh() {
		isStopped = true;
		logger.info("RefreshFlow stopRefresh.");
	}
}
