/*
 * Stand-in for the Oracle server, for running DataTransfer where no Oracle database can be had.
 * A JDBC driver for URLs jdbc:standin:<file> that hands the work to an H2 file database in Oracle
 * mode. A new database is set up with ./setup.sql. As on Oracle, an account's current schema is
 * its own. It changes only what H2 lacks: StartCopy's three Oracle statements become H2's
 * equivalents, and executeQuery on a statement that returns no rows answers an empty result set.
 */
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import org.h2.tools.SimpleResultSet;

public class OracleStandInDriver implements Driver {
	private static final String PREFIX = "jdbc:standin:";
	private static final String[][] ORACLE_TO_H2 = {
			{ "(?is)^\\s*ALTER\\s+TABLE\\s+(.+?)\\s+DISABLE\\s+PRIMARY\\s+KEY\\s+CASCADE\\s*$", "ALTER TABLE $1 SET REFERENTIAL_INTEGRITY FALSE" },
			{ "(?is)^\\s*TRUNCATE\\s+TABLE\\s+(.+?)\\s+DROP\\s+STORAGE\\s*$", "TRUNCATE TABLE $1" },
			// Oracle leaves the keys that reference the table disabled, so nothing is checked here.
			{ "(?is)^\\s*ALTER\\s+TABLE\\s+(.+?)\\s+ENABLE\\s+PRIMARY\\s+KEY\\s*$", "ALTER TABLE $1 SET REFERENTIAL_INTEGRITY TRUE NOCHECK" } };

	static {
		try {
			DriverManager.registerDriver(new OracleStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String file = url.substring(PREFIX.length());
		String h2Url = "jdbc:h2:" + file + ";MODE=Oracle";
		org.h2.Driver h2 = new org.h2.Driver();
		synchronized (OracleStandInDriver.class) {
			if (!new File(file + ".mv.db").exists()) {
				Properties admin = new Properties();
				admin.setProperty("user", "SA");
				admin.setProperty("password", "");
				h2.connect(h2Url + ";INIT=RUNSCRIPT FROM 'setup.sql'", admin).close();
			}
		}
		Connection connection = h2.connect(h2Url + ";IFEXISTS=TRUE", info);
		connection.setSchema(info.getProperty("user").toUpperCase());
		return (Connection) wrap(connection, Connection.class);
	}

	private static Object wrap(Object target, Class<?> type) {
		return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					if (type == Connection.class && args != null && args[0] instanceof String) {
						for (String[] rule : ORACLE_TO_H2) {
							args[0] = ((String) args[0]).replaceAll(rule[0], rule[1]);
						}
					}
					if (type == PreparedStatement.class && method.getName().equals("executeQuery") && args == null) {
						PreparedStatement statement = (PreparedStatement) target;
						return statement.execute() ? statement.getResultSet() : new SimpleResultSet();
					}
					Object result;
					try {
						result = method.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					if (method.getName().equals("prepareStatement")) {
						return wrap(result, PreparedStatement.class);
					}
					return result;
				});
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
