/*
 * Runs SQL against the database whose URL, user and password come from config.properties, opening
 * a new connection for each call and closing it before returning. Every call first logs its
 * description to the file logger and its query with parameters to the JDBC logger, then binds the
 * parameters by index in prepare. getQueryResult turns each row into a map, execUpdateSQL reports
 * only the updated-row count, and updateTaskDetails builds its three parameters and hands them to
 * execUpdateSQL.
 */
package com.edm.internal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * JDBC access to the service database named in config.properties. Parameters are bound by their
 * index; a null map binds none.
 */
public class JsonToMapConveter {

	/**
	 * Placeholders in order: status into bdi_attrib_565, message into bdi_attrib_566, then the
	 * task id matched against bdi_attrib_560; bdi_attrib_568 takes the database clock, not a bound
	 * value.
	 */
	private static final String UPDATE_TASK_DETAILS = "update bdi_tbl_34 set bdi_attrib_565=?, bdi_attrib_566=?, bdi_attrib_568=now() where bdi_attrib_560=?";

	// *****Method to Running a Select and Returning its Rows by Column Label*****//

	public static List<Map<String, Object>> getQueryResult(Logger jdbcLogger, Logger fileLogger, Integer taskId,
			Integer attemptNo, Integer stepNo, String description, String query, LinkedHashMap<Integer, Object> params,
			Integer serviceNo) throws Exception {
		// A query that matches nothing returns this empty list, not null.
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		fileLogger.info("Service {} task {} attempt {} step {}: {}", serviceNo, taskId, attemptNo, stepNo, description);
		jdbcLogger.info("query {} params {}", query, params);
		// Resources close in reverse order (result set, statement, connection), including when
		// reading a row throws.
		try (Connection connection = connect();
				PreparedStatement statement = prepare(connection, query, params);
				ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData metaData = resultSet.getMetaData();
			while (resultSet.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				// JDBC columns count from 1, and labels are used so aliases become the keys; with
				// two columns of the same label, the later value overwrites the earlier one but
				// keeps the first one's position.
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
				}
				rows.add(row);
			}
		}
		// Reached only when the query succeeds; failures propagate as thrown, without this line.
		jdbcLogger.info("rows {}", rows.size());
		return rows;
	}

	// *****Method to Running an Update*****//

	public static void execUpdateSQL(Logger jdbcLogger, Logger fileLogger, Integer taskId, Integer attemptNo,
			Integer stepNo, String description, String query, LinkedHashMap<Integer, Object> params,
			Integer serviceNo) {
		fileLogger.info("Service {} task {} attempt {} step {}: {}", serviceNo, taskId, attemptNo, stepNo, description);
		jdbcLogger.info("query {} params {}", query, params);
		try (Connection connection = connect(); PreparedStatement statement = prepare(connection, query, params)) {
			// A count of zero, as when no row matches, is logged and not treated as an error.
			jdbcLogger.info("rows updated {}", statement.executeUpdate());
		} catch (Exception e) {
			// Config, connection and SQL failures all become unchecked here, with the original
			// exception as cause, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	// *****Method to Recording the Status and Message of a Task*****//

	public static void updateTaskDetails(Logger fileLogger, String status, Integer taskId, String taskType,
			String message, Integer serviceNo) {
		// Keys 1 to 3 follow the placeholder order of UPDATE_TASK_DETAILS.
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		params.put(1, status);
		params.put(2, message);
		params.put(3, taskId);
		// The file logger serves as both loggers, and attempt and step are null, so the log line
		// prints them as null; taskType Move with status Success is described as "Move Success".
		execUpdateSQL(fileLogger, fileLogger, taskId, null, null, taskType + " " + status, UPDATE_TASK_DETAILS, params,
				serviceNo);
	}

	private static Connection connect() throws Exception {
		// Settings are reloaded from the classpath on every connection, with no caching.
		Properties settings = CommonFunction.settings();
		return DriverManager.getConnection(settings.getProperty("db.url"), settings.getProperty("db.user"),
				settings.getProperty("db.password"));
	}

	private static PreparedStatement prepare(Connection connection, String query, LinkedHashMap<Integer, Object> params)
			throws SQLException {
		PreparedStatement statement = connection.prepareStatement(query);
		// With a null map nothing is bound, so the query must contain no placeholders; otherwise
		// each key is the 1-based parameter index.
		if (params != null) {
			for (Map.Entry<Integer, Object> param : params.entrySet()) {
				statement.setObject(param.getKey(), param.getValue());
			}
		}
		return statement;
	}

}
