/*
 * Records a batch run in a dated, numbered Excel result file and reads such workbooks back as
 * lists of maps keyed by header name. output first calls getTodayAndSeq, which reads and rewrites
 * output.log to pick today's sequence number. It then calls checkFileExist to build the result
 * path, and only then writes one row per result plus a summary row. getBatchMain and
 * getExecResultList both go through readExcel and readCell. All state sits in static fields shared
 * by every caller, so the path and sequence seen by getOutputFilePath are whatever the last output
 * or getExecResultList call set.
 */
package com.cw.util;

import com.cw.core.TfMain;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtil {
	private static final Logger logger = LogManager.getLogger();
	/**
	 * Set by checkFileExist or getExecResultList; stays null until one of them runs.
	 */
	private static String outputFilePath;
	private static final String batchMainFilePath = "./BatchMain.xlsx";
	private static final String outputLogFilePath = "./output.log";
	/**
	 * Loaded from output.log by readLog and replaced by writeLog; if the log file is absent they
	 * keep their previous values, null on first use.
	 */
	private static String lastOutputDate;
	private static String lastOutputSeq;
	private static String outputDate;
	private static String outputSeq;
	
	/**
	 * output.log is rewritten with the new sequence before the existence check, so a run that
	 * fails because the file exists has still used up that number.
	 */
	public static void output(List<Map<String, String>> execResultList) throws Exception {
		getTodayAndSeq();
		checkFileExist();
		XSSFWorkbook workbook = new XSSFWorkbook();
		// The sheet is named after today's date in yyyyMMdd form.
		XSSFSheet sheet = workbook.createSheet(outputDate);
		XSSFRow headerRow = sheet.createRow(0);
		headerRow.createCell(0).setCellValue("seq");
		headerRow.createCell(1).setCellValue("uspName");
        headerRow.createCell(2).setCellValue("tableName");
        headerRow.createCell(3).setCellValue("jobStartTime");
        headerRow.createCell(4).setCellValue("jobEndTime");
        headerRow.createCell(5).setCellValue("insCnt");
        headerRow.createCell(6).setCellValue("errorMsg");
        headerRow.createCell(7).setCellValue("usedTime");
        headerRow.createCell(8).setCellValue("status");
        XSSFCellStyle usedTimeStyle = workbook.createCellStyle();
        XSSFDataFormat format = workbook.createDataFormat();
        // Time formats are applied only through cell styles; the cells hold Excel serial date
        // numbers.
        usedTimeStyle.setDataFormat(format.getFormat("hh:mm:ss.000"));
        XSSFCellStyle dateTimeStyle = workbook.createCellStyle();
        dateTimeStyle.setDataFormat(format.getFormat("yyyy-mm-dd hh:mm:ss.000"));
        int i = 1;
        if (execResultList != null && execResultList.size() > 0) {
        	for (Map<String, String> excelResult : execResultList) {
        		XSSFRow detailRow = sheet.createRow(i);
        		// A seq or insCnt value that is not an integer string makes parseInt throw
        		// NumberFormatException and aborts the whole export.
        		int seq = excelResult.get("seq") == null ? 0 : Integer.parseInt(excelResult.get("seq"));
        		String uspName = excelResult.get("uspName") == null ? "" : excelResult.get("uspName");
        		String tableName = excelResult.get("tableName") == null ? "" : excelResult.get("tableName");
        		String jobStartTime = excelResult.get("jobStartTime") == null ? "" : excelResult.get("jobStartTime");
        		String jobEndTime = excelResult.get("jobEndTime") == null ? "" : excelResult.get("jobEndTime");
        		int insCnt = excelResult.get("insCnt") == null ? 0 : Integer.parseInt(excelResult.get("insCnt"));
        		String errorMsg = excelResult.get("errorMsg") == null ? "" : excelResult.get("errorMsg");
        		String status = excelResult.get("status") == null ? "" : excelResult.get("status");
        		detailRow.createCell(0).setCellValue(seq);
        		detailRow.createCell(1).setCellValue(uspName);
        		detailRow.createCell(2).setCellValue(tableName);
        		XSSFCell cell3 = detailRow.createCell(3);
        		cell3.setCellStyle(dateTimeStyle);
        		if (jobStartTime != null && !jobStartTime.isEmpty()) {
        			// A non-empty time must be in the timestamp form yyyy-mm-dd hh:mm:ss[.f...] or valueOf
        			// throws IllegalArgumentException; an empty one leaves a styled blank cell.
        			cell3.setCellValue(Timestamp.valueOf(jobStartTime).toLocalDateTime());
        		}
        		XSSFCell cell4 = detailRow.createCell(4);
        		cell4.setCellStyle(dateTimeStyle);
        		if (jobEndTime != null && !jobEndTime.isEmpty()) {
        			cell4.setCellValue(Timestamp.valueOf(jobEndTime).toLocalDateTime());
        		}
        		detailRow.createCell(5).setCellValue(insCnt);
        		detailRow.createCell(6).setCellValue(errorMsg);
        		XSSFCell cell = detailRow.createCell(7);
        		cell.setCellStyle(usedTimeStyle);
                // POI rows are zero-based and Excel rows one-based, so detail row i is sheet row
                // i+1; the first detail row gets "E2-D2", its end time minus its start time.
                cell.setCellFormula("E" + (i + 1) + "-D" + (i + 1));
        		detailRow.createCell(8).setCellValue(status);
        		i++;
        	}
        }
        // Summary row: earliest start, latest end and the elapsed time between them
        XSSFRow footerRow = sheet.createRow(i);
        XSSFCell cell3 = footerRow.createCell(3);
		cell3.setCellStyle(dateTimeStyle);
		// COUNTIF counts the positive start times, and LARGE picks that k-th largest value, which
		// is the smallest positive one, the earliest start. Blank starts are skipped. With three
		// detail rows, i is 4, the range is D1:D4 and the footer is sheet row 5.
		cell3.setCellFormula("LARGE(D1:D" + i +",COUNTIF(D1:D" + i +",\">0\"))");
		
		XSSFCell cell4 = footerRow.createCell(4);
		cell4.setCellStyle(dateTimeStyle);
		// Largest value in the end column, the latest job end.
		cell4.setCellFormula("LARGE(E1:E" + i + ",1)");
		
		XSSFCell cell7 = footerRow.createCell(7);
        cell7.setCellStyle(usedTimeStyle);
        // Elapsed time of the whole batch: the footer's latest end minus its earliest start.
        cell7.setCellFormula("E" + (i + 1) + "-D" + (i + 1));
        
        FileOutputStream fos = new FileOutputStream(outputFilePath);
        workbook.write(fos);
		workbook.close();
		fos.close();
	}

	private static void checkFileExist() throws Exception {
		// The placeholders are filled in by plain text replacement; sequence 12 on the current day
		// gives a file name ending in _012.xlsx.
		outputFilePath = "./DataTransfer_Result_YYYYMMDD_999.xlsx";
		outputFilePath = outputFilePath.replace("YYYYMMDD", outputDate);
		outputFilePath = outputFilePath.replace("999", outputSeq);
		File outputFile = new File(outputFilePath);
        if (outputFile.exists()) {
            throw new Exception("檔案已存在,無法繼續(" + outputFilePath + ")");
        }
	}

	/**
	 * If the log's last date equals today, the sequence is the last one plus one; otherwise it
	 * restarts at 001. A last sequence of 007 on today's date gives 008. The format sets a minimum
	 * width of 3, so 999 is followed by 1000.
	 */
	private static void getTodayAndSeq() throws IOException {
		outputDate = null;
		outputSeq = null;
		readLog();
		Date todayDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		outputDate = sdf.format(todayDate);
		if (lastOutputDate != null && lastOutputSeq != null && lastOutputDate.equals(outputDate)) {
			outputSeq = String.format("%03d", Integer.parseInt(lastOutputSeq) + 1);
		} else {
			outputSeq = String.format("%03d", 1);
		}
		writeLog();
	}

	/**
	 * A missing log file is only logged, and the last date and sequence fields keep their current
	 * values.
	 */
	public static void readLog() {
		File outputLogFile = new File(outputLogFilePath);
		FileInputStream fis;
		try {
			fis = new FileInputStream(outputLogFile);
		} catch (FileNotFoundException e) {
			logger.error(e);
			return;
		}
		InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
		BufferedReader br = new BufferedReader(isr);
		try {
			while (br.ready()) {
				String thisLine = br.readLine();
				setting(thisLine);
			}
		} catch (IOException e) {
			logger.error(e);
		}
		try {
			br.close();
			isr.close();
			fis.close();
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * Lines with no '=', or with '=' as their first character, are ignored. The key is split at
	 * the last '=', so "a=b=c" gives key "a=b" and value "c". Unknown keys are dropped.
	 */
	private static void setting(String thisLine) {
		if (thisLine.lastIndexOf("=") <= 0) {
			return;
		}
		String key = thisLine.substring(0, thisLine.lastIndexOf("="));
		String value = thisLine.substring(thisLine.lastIndexOf("=") + 1);
		switch (key) {
		case "lastOutputDate":
			lastOutputDate = value;
			break;
		case "lastOutputSeq":
			lastOutputSeq = value;
			break;
		}
	}
	
	private static void writeLog() throws IOException {
		File outputLogFile = new File(outputLogFilePath);
		// With append set to false, the log holds only the two current entries, separated by CRLF.
		FileOutputStream fos = new FileOutputStream(outputLogFile, false);
		OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
		BufferedWriter bw = new BufferedWriter(osw);
		lastOutputDate = outputDate;
		lastOutputSeq = outputSeq;
		bw.write("lastOutputDate=" + lastOutputDate + "\r\n");
		bw.write("lastOutputSeq=" + lastOutputSeq);
		bw.close();
		osw.close();
		fos.close();
	}
	
	/**
	 * Needs output or getExecResultList to have set the path first; new File(null) throws
	 * NullPointerException.
	 */
	public static String getOutputFilePath() {
		File outputFile = new File(outputFilePath);
		return outputFile.getAbsolutePath();
	}

	public static List<Map<String, String>> getBatchMain() throws EncryptedDocumentException, IOException {
		List<Map<String, String>> resultList = readExcel(batchMainFilePath);
		// Keeps only the rows whose enableFg is exactly "Y"; rows with no such cell are removed.
		resultList.removeIf(m -> m.get("enableFg") == null || !m.get("enableFg").equals("Y"));
		return resultList;
	}

	public static List<Map<String, String>> getExecResultList() throws EncryptedDocumentException, IOException {
		readLog();
		// Builds the name of the previous result file from output.log. The log must have supplied
		// both values, because String.replace throws NullPointerException on a null replacement.
		outputFilePath = "./DataTransfer_Result_YYYYMMDD_999.xlsx";
		outputFilePath = outputFilePath.replace("YYYYMMDD", lastOutputDate);
		outputFilePath = outputFilePath.replace("999", lastOutputSeq);
		TfMain.updateTextArea("上次轉換日期:" + lastOutputDate);
		TfMain.updateTextArea("上次轉換流水號:" + lastOutputSeq);
		TfMain.updateTextArea("上次轉換結果檔:" + outputFilePath);
		List<Map<String, String>> resultList = readExcel(outputFilePath);
		// Drops rows without a tableName. This includes the summary row written by output, which
		// fills only the time columns.
		resultList.removeIf(m -> m.get("tableName") == null || m.get("tableName").isEmpty());
		return resultList;
	}
	
	private static List<Map<String, String>> readExcel(String excelFilePath) throws IOException {
		List<Map<String, String>> resultList = new ArrayList<>();
		// Closed also when reading throws, for example on a cell to the right of the last header cell.
		try (FileInputStream fileInputStream = new FileInputStream(excelFilePath);
				XSSFWorkbook wb = new XSSFWorkbook(fileInputStream)) {
			XSSFSheet sheet = wb.getSheetAt(0);
			XSSFRow headerRow = sheet.getRow(0);
			List<String> columnName = new ArrayList<>();
			// Column names come from the header row in cell order and map to cell indexes by
			// position, so a gap in the header shifts the names of the columns after it.
			for (Cell cell : headerRow) {
				if (cell == null) {
					break;
				}
				columnName.add(cell.getStringCellValue());
			}
			// Reading stops at the first row that does not exist, so rows after a fully empty row
			// are ignored.
			for (int r = 1; r <= sheet.getLastRowNum(); r++) {
				XSSFRow detailRow = sheet.getRow(r);
				if (detailRow == null) {
					break;
				}
				Map<String, String> result = new HashMap<>();
				// getLastCellNum is one past the last cell index, so the final pass gets null and
				// is skipped. Missing cells leave their key absent from the map, not empty.
				for (int c = 0; c <= detailRow.getLastCellNum(); c++) {
					XSSFCell cell = detailRow.getCell(c);
					if (cell != null) {
						result.put(columnName.get(c), readCell(cell));
					}
				}
				resultList.add(result);
			}
		}
		return resultList;
	}

	/**
	 * Returns "" for null, blank, boolean and error cells.
	 */
	public static String readCell(Cell cell) {
		String cellValue = "";
		if (cell != null) {
			switch (cell.getCellType()) {
			case STRING:
				cellValue = cell.getRichStringCellValue().getString();
				break;
			case NUMERIC:
				// A MathContext with precision 0 means unlimited precision, so nothing is rounded
				// and the text is the exact decimal form of the double: 42.0 gives "42".
				cellValue = String.valueOf(new BigDecimal(cell.getNumericCellValue()).round(new MathContext(0)));
				break;
			case FORMULA:
				if (cell.getCachedFormulaResultType().toString().equals("STRING")) {
					cellValue = cell.getRichStringCellValue().getString();
				} else if (cell.getCachedFormulaResultType().toString().equals("NUMERIC")) {
					cellValue = String.valueOf(new BigDecimal(cell.getNumericCellValue()).round(new MathContext(0)));
				} else {
					// For other cached result types, such as BOOLEAN or ERROR, the type name
					// itself is returned, not the cell's value.
					cellValue = cell.getCachedFormulaResultType().toString();
				}
				break;
			}
		}
		return cellValue;
	}
}
