package com.cw.db;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Reads ./DataTransfer.properties (driver, url, user, password, timeout) into static fields and
 * opens connections with them. readProperties must run before the other methods.
 */
public class DbConnect {
	private static final String propertiesFilePath = "./DataTransfer.properties";
	private static String driver;
	private static String url;
	private static String user;
	private static String password;
	private static int timeout;

	public static void readProperties() throws IOException {
		Properties properties = new Properties();
		try (FileInputStream fis = new FileInputStream(propertiesFilePath)) {
			properties.load(fis);
		}
		driver = properties.getProperty("driver");
		url = properties.getProperty("url");
		user = properties.getProperty("user");
		password = properties.getProperty("password");
		timeout = Integer.parseInt(properties.getProperty("timeout").trim());
	}

	/**
	 * The transfer environment's account, which on Oracle is also its schema.
	 */
	public static String getUser() {
		return user;
	}

	/**
	 * Seconds that the progress refresher waits for a run.
	 */
	public static int getTimeout() {
		return timeout;
	}

	/**
	 * A connection with the settings' account; the caller closes it.
	 */
	public static Connection getConnection() throws ClassNotFoundException, SQLException {
		return getConnection(user, password);
	}

	public static Connection getCopyConnection(String copyUser, char[] copyPassword)
			throws ClassNotFoundException, SQLException {
		return getConnection(copyUser, new String(copyPassword));
	}

	private static Connection getConnection(String connectUser, String connectPassword)
			throws ClassNotFoundException, SQLException {
		Class.forName(driver);
		return DriverManager.getConnection(url, connectUser, connectPassword);
	}

	public static boolean hasConnection() throws ClassNotFoundException, SQLException {
		try (Connection connection = getConnection()) {
			return connection.isValid(0);
		}
	}

	public static String getConnectionStatus(boolean isConnected) {
		if (isConnected) {
			return new StringBuilder("連線成功,帳號:").append(user).toString();
		}
		return new StringBuilder("無法連線,帳號:").append(user).toString();
	}
}
