/*
 * Builds a fixed-size Swing window that runs a list of transfer jobs and then copies their results
 * to another schema, logging progress to one shared text area. Each button handler first loads the
 * database settings through DbConnect, checks its inputs, and hands the long work to a two-thread
 * pool so the event thread stays free. In each pool, one task does the work and the other
 * refreshes its status. The transfer's pool, ExecFlow and RefreshFlow are kept in fields so the
 * stop button can reach the latest run. The static updateTextArea and updateTextAreaWaiting let
 * worker code write to the window from any thread.
 */
package com.cw.core;

import com.cw.copy.RefreshCopyStatus;
import com.cw.copy.StartCopy;
import com.cw.db.DbConnect;
import com.cw.tf.ExecFlow;
import com.cw.tf.RefreshFlow;
import com.cw.util.ExcelUtil;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.EncryptedDocumentException;

public class TfMain {
	private static final Logger logger = LogManager.getLogger();
	private JFrame frmDatatransfer;
	/**
	 * Static so the static logging methods can reach it without an instance; if a second window
	 * were built, both would write to the one built last.
	 */
	private static JTextArea textArea;
	/**
	 * Reused as the output buffer for getBounds on every repaint, so no Rectangle is created per
	 * line; it is only touched on the event thread.
	 */
	private static Rectangle rectangle = new Rectangle();
	private JButton btnExecTfUsp;
	private JButton btnStopTfUsp;

	/**
	 * Set only by checkDbConnection and read right after it by the transfer handler.
	 */
	boolean isConnected = false;
	private static List<Map<String, String>> batchMain;
	private JTextField textTarget;
	private JTextField textCopyUser;
	private JPasswordField textCopyPassword;
	private final Font font = new Font("微軟正黑體", Font.PLAIN, 14);

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built on the event thread, as Swing requires; a failure while building it
		// is only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					TfMain window = new TfMain();
					window.frmDatatransfer.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public TfMain() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmDatatransfer = new JFrame();
		frmDatatransfer.setResizable(false);
		frmDatatransfer.setTitle("資料轉換 DataTransfer");
		frmDatatransfer.setBounds(100, 100, 800, 600);
		frmDatatransfer.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout, every component is placed by the absolute setBounds calls below, and
		// the frame cannot be resized, so nothing reflows.
		frmDatatransfer.getContentPane().setLayout(null);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(14, 13, 560, 539);
		frmDatatransfer.getContentPane().add(scrollPane);

		textArea = new JTextArea();
		textArea.setFont(font);
		scrollPane.setViewportView(textArea);

		DefaultCaret caret = (DefaultCaret) textArea.getCaret();
		// ALWAYS_UPDATE moves the caret with every change, even one made off the event thread, so
		// the view stays on the newest line.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

		textArea.setLineWrap(true);

		textArea.setAutoscrolls(true);

		btnExecTfUsp = new JButton("執行轉換程式");
		btnExecTfUsp.setFont(font);
		btnExecTfUsp.setToolTipText("執行轉換程式(Usp_Tf_xxxxxx_Ins)");
		btnExecTfUsp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateTextArea("準備連線測試...");
				updateTextArea("讀取設定檔(DataTransfer.properties)...");
				try {
					// Settings must be loaded before the connection check and before getUser and
					// getTimeout are read below.
					DbConnect.readProperties();
				} catch (IOException e1) {
					updateTextArea("系統找不到指定的檔案");
					logger.error("DbConnect readProperties Error:", e1);
					return;
				}
				updateTextArea("開始連線測試...");
				// When checkDbConnection leaves isConnected false, it has already written the
				// reason to the text area.
				checkDbConnection();
				if (!isConnected) {
					return;
				}

				batchMain = new ArrayList<Map<String, String>>();
				updateTextArea("取得轉換程式清單...");
				try {
					batchMain = ExcelUtil.getBatchMain();
				} catch (IOException | EncryptedDocumentException e1) {
					updateTextArea("讀BatchMain發生錯誤.");
					logger.error("get BatchMain Error:", e1);
					return;
				}
				// A null or empty list ends the click before any thread or pool is created.
				if (batchMain == null || batchMain.isEmpty()) {
					updateTextArea("轉換程式清單是空的...");
					return;
				}

				batchMain.forEach(m -> {
					logger.info(new StringBuilder("No.").append(m.get("seq")).append(",UspName:")
							.append(m.get("uspName")).append(",TableName:").append(m.get("tableName")).append(",GroupNo:")
							.append(m.get("groupNo")).toString());
				});

				updateTextArea(new StringBuilder("轉換程式清單總支數 = ").append(batchMain.size()).toString());
				updateTextArea("執行轉換程式...");
				updateTextArea(new StringBuilder("轉換環境:").append(DbConnect.getUser()).toString());
				// maxThread is the combo box value as a string, such as "4". It is read once here,
				// so a later change to the combo box only affects the next run.
				execFlow = new ExecFlow(batchMain, maxThread);
				refreshFlow = new RefreshFlow(DbConnect.getTimeout());

				updateTextArea(new StringBuilder("最多同時執行數:").append(maxThread).toString());

				// Two threads, so the transfer and its status refresh run side by side and off the
				// event thread. Each click makes a new pool, and the fields keep only the latest
				// one for the stop button; the one before is shut down once its tasks end.
				if (fixedThreadPool != null) {
					fixedThreadPool.shutdown();
				}
				fixedThreadPool = Executors.newFixedThreadPool(2);
				fixedThreadPool.submit(execFlow);
				fixedThreadPool.submit(refreshFlow);
			}
		});
		btnExecTfUsp.setBounds(584, 75, 192, 27);
		frmDatatransfer.getContentPane().add(btnExecTfUsp);

		btnStopTfUsp = new JButton("停止轉換程式");
		btnStopTfUsp.setFont(font);
		btnStopTfUsp.setToolTipText("強制停止轉換程式");
		btnStopTfUsp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				updateTextArea("停止轉換程式...");
				try {
					// Before the first run, execFlow and refreshFlow are null. The
					// NullPointerException is caught here and logged, and the null pool check
					// below then returns.
					execFlow.stopExecution();
				} catch (Exception e1) {
					logger.info(new StringBuilder("execflow stopExecution error = ").append(e1.getMessage()).toString());
				}

				try {
					refreshFlow.stopRefresh();
				} catch (Exception e1) {
					logger.info(new StringBuilder("refreshFlow stopRefresh error = ").append(e1.getMessage()).toString());
				}

				if (fixedThreadPool == null) {
					logger.info("TfMain stopExecution execFlow fixedThreadPool is null. ");
					return;
				}
				// This is only logged: shutdownNow still runs, and on a pool already shut down it
				// still interrupts any task that is running.
				if (fixedThreadPool.isShutdown()) {
					logger.info("TfMain stopExecution execFlow fixedThreadPool is already shut down. ");
				}
				logger.info("shutting down TfMain fixedThreadPool ...");
				// Interrupts both workers and drops tasks not yet started; whether a running task
				// actually stops depends on it reacting to the interrupt or to the stop calls
				// above.
				fixedThreadPool.shutdownNow();
				logger.info("TfMain fixedThreadPool is shut down.");

				updateTextArea("轉換程式已停止.");
			}
		});
		btnStopTfUsp.setBounds(584, 125, 192, 27);
		frmDatatransfer.getContentPane().add(btnStopTfUsp);

		JLabel labelCopyTarget = new JLabel("目的地DB(Schema):");
		labelCopyTarget.setFont(font);
		labelCopyTarget.setBounds(584, 337, 192, 19);
		frmDatatransfer.getContentPane().add(labelCopyTarget);

		JButton btnStartCopy = new JButton("開始複製");
		btnStartCopy.setFont(font);
		btnStartCopy.setToolTipText("從轉換環境複製資料到目的環境");
		btnStartCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateTextArea("準備開始複製...");

				// then read properties to get environment and copy to target
				// database
				String copySourceDb;
				try {
					DbConnect.readProperties();
				} catch (IOException e1) {
					updateTextArea("系統找不到指定的檔案");
					logger.error("DbConnect readProperties Error:", e1);
					return;
				}
				// The copy source is the user name from the settings, the same value the transfer
				// handler shows as its environment.
				copySourceDb = DbConnect.getUser();
				String copyTargetDb = textTarget.getText();
				updateTextArea(new StringBuilder("來源:").append(copySourceDb).toString());
				updateTextArea(new StringBuilder("目的:").append(copyTargetDb).toString());

				// Results of a run in this process come first, and the spreadsheet from an earlier
				// run is read only when there are none. A read error is shown and leaves the list
				// empty, so the check below ends the copy.
				List<Map<String, String>> execResultList = ExecFlow.getResultList();
				if (execResultList == null || execResultList.isEmpty()) {
					updateTextArea("轉換結果是空的...");
					updateTextArea("讀取上一次轉換結果...");
					try {
						execResultList = ExcelUtil.getExecResultList();
					} catch (EncryptedDocumentException e1) {
						updateTextArea("讀取錯誤");
						logger.error("ExcelUtil getExecResultList Error:", e1);
					} catch (IOException e1) {
						updateTextArea("讀取錯誤");
						logger.error("ExcelUtil getExecResultList Error:", e1);
					}
					if (execResultList == null || execResultList.isEmpty()) {
						updateTextArea("終止複製...");
						return;
					}
				}

				// Results are checked before source and target, so a missing result list is
				// reported even when the target field is also empty.
				if (copySourceDb == null || copySourceDb.isEmpty()) {
					updateTextArea("複製來源是空的...");
					updateTextArea("終止複製...");
					return;
				} else if (copyTargetDb == null || copyTargetDb.isEmpty()) {
					updateTextArea("複製目的是空的...");
					updateTextArea("終止複製...");
					return;
				}

				String copyUser = textCopyUser.getText();
				// getPassword returns a char array, which is passed to StartCopy as it is.
				char[] copyPassword = textCopyPassword.getPassword();
				StartCopy startCopy = new StartCopy(execResultList, copyUser, copyPassword, copySourceDb, copyTargetDb);
				RefreshCopyStatus refreshCopyStatus = new RefreshCopyStatus();
				// This local pool shadows the field, so the stop button never reaches a running
				// copy.
				ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2);
				fixedThreadPool.submit(startCopy);
				fixedThreadPool.submit(refreshCopyStatus);
				// Its threads end when both tasks have ended.
				fixedThreadPool.shutdown();
			}
		});
		btnStartCopy.setBounds(584, 525, 192, 27);
		frmDatatransfer.getContentPane().add(btnStartCopy);

		textTarget = new JTextField();
		textTarget.setFont(font);
		textTarget.setBounds(584, 366, 192, 25);
		frmDatatransfer.getContentPane().add(textTarget);
		textTarget.setColumns(10);

		JLabel labelCopyUser = new JLabel("有複製權限的帳號:");
		labelCopyUser.setFont(font);
		labelCopyUser.setBounds(584, 401, 192, 19);
		frmDatatransfer.getContentPane().add(labelCopyUser);

		textCopyUser = new JTextField();
		textCopyUser.setFont(font);
		textCopyUser.setColumns(10);
		textCopyUser.setBounds(584, 430, 192, 25);
		frmDatatransfer.getContentPane().add(textCopyUser);

		JLabel labelCopyPassword = new JLabel("密碼:");
		labelCopyPassword.setFont(font);
		labelCopyPassword.setBounds(584, 465, 192, 19);
		frmDatatransfer.getContentPane().add(labelCopyPassword);

		textCopyPassword = new JPasswordField();
		textCopyPassword.setFont(font);
		textCopyPassword.setBounds(584, 494, 192, 21);
		frmDatatransfer.getContentPane().add(textCopyPassword);

		JLabel labelCopy = new JLabel("將轉換後資料複製到其他環境");
		labelCopy.setFont(font);
		labelCopy.setBounds(584, 308, 192, 19);
		frmDatatransfer.getContentPane().add(labelCopy);

		JLabel labelTransfer = new JLabel("資料轉換");
		labelTransfer.setFont(font);
		labelTransfer.setBounds(584, 13, 192, 19);
		frmDatatransfer.getContentPane().add(labelTransfer);

		JComboBox<String> comboBox = new JComboBox<String>();
		comboBox.setBounds(710, 42, 66, 23);
		comboBox.addItem("2");
		comboBox.addItem("4");
		comboBox.addItem("8");
		comboBox.addItem("16");
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stored as the displayed string; nothing reads it until the next transfer click.
				maxThread = (String) comboBox.getSelectedItem();
			}
		});
		frmDatatransfer.getContentPane().add(comboBox);

		JLabel labelMaxThread = new JLabel("最多同時執行數:");
		labelMaxThread.setFont(font);
		labelMaxThread.setBounds(584, 42, 120, 19);
		frmDatatransfer.getContentPane().add(labelMaxThread);

	}

	/**
	 * Instance field initializers run before the constructor body, so these fields, including
	 * maxThread set to "2" to match the first combo item, are set before initialize builds the
	 * handlers, even though they are declared after it.
	 */
	private ExecutorService fixedThreadPool;
	private ExecFlow execFlow;
	private RefreshFlow refreshFlow;
	private String maxThread = "2";

	/**
	 * Appends one line and repaints at once, because callers on the event thread would otherwise
	 * see the repaint wait until the handler returns. A call from another thread is handed to the
	 * event thread, in call order. Requires initialize() to have created textArea first.
	 */
	public static void updateTextArea(String message) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> updateTextArea(message));
			return;
		}
		// The whole text is rebuilt on each call, so every new line costs time in proportion to
		// what is already shown.
		textArea.setText(new StringBuilder(textArea.getText()).append(message).append("\r\n").toString());
		textArea.paintImmediately(textArea.getBounds(rectangle));
	}

	private void checkDbConnection() {
		// Reset first so an exception leaves it false; in that case the status line below is
		// skipped and the error is shown instead.
		isConnected = false;
		try {
			isConnected = DbConnect.hasConnection();
		} catch (ClassNotFoundException e1) {
			updateTextArea("執行環境缺少 Jdbc Driver.");
			updateTextArea("終止...");
			return;
		} catch (SQLException e2) {
			updateTextArea(new StringBuilder("連線時發生錯誤,ERROR:").append(e2.getMessage()).toString());
			updateTextArea("終止...");
			return;
		}
		updateTextArea(DbConnect.getConnectionStatus(isConnected));
	}

	/**
	 * Snapshot of the text taken when a waiting sequence starts; it is shared by all calls, so
	 * only one sequence can run at a time.
	 */
	private static String lastText = "";

	/**
	 * Redraws a single waiting line in place. i == 0 saves the text as it is; each later call
	 * rewrites that saved text plus "waiting" and i dots, e.g. i = 3 gives "waiting . . .". Calls
	 * must start at 0, or an older snapshot is reused. Like updateTextArea, it runs on the event
	 * thread.
	 */
	public static void updateTextAreaWaiting(int i) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> updateTextAreaWaiting(i));
			return;
		}
		// Lines added by updateTextArea after the snapshot are overwritten by the next waiting
		// call, because the text is rebuilt from lastText. A negative i gives plain "waiting" and
		// takes no new snapshot.
		if (i == 0) {
			lastText = textArea.getText();
		}
		String waitingProgress = "waiting";
		for (int n = 1; n <= i; n++) {
			waitingProgress = new StringBuilder(waitingProgress).append(" .").toString();
		}
		textArea.setText(new StringBuilder(lastText).append(waitingProgress).append("\r\n").toString());
		textArea.paintImmediately(textArea.getBounds(rectangle));
	}
}
