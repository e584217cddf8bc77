/*
 * Runs one task as a standalone process. main reads the task's JSON inputs from the database by
 * the id given on the command line, then deciphers the credentials stored for the target platform.
 * It then moves one file over SFTP through SFTPFileTransfer and writes back Success or Failure
 * with updateTaskDetails. State lives in static fields set by main and read by updateTable34, so
 * main must run first. Once the arguments parse, the process ends with System.exit(0) whether the
 * task succeeded or failed.
 */
import com.edm.internal.CommonFunction;
import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class Data_Move {
	private static final Logger systemLogger = LoggerFactory.getLogger(Data_Move.class);
	private static Logger fileloger = LoggerFactory.getLogger("timeBased");
	private static Logger jdbcLogger = LoggerFactory.getLogger("Data_Move");
	/**
	 * updateTable34 unboxes taskId, so calling it before main sets the field throws
	 * NullPointerException.
	 */
	static Integer taskId;
	static Integer attempt_no;
	static String logLevel;

	private static final int service_no = 7004;
	/**
	 * Nothing shown changes it, so every query and the log file name use step 0.
	 */
	private static int step_no = 0;
	private static String sourcefilepath;
	private static String destfolderPath;
	private static String destfilename;
	private static int destplatformid;
	private static String userName;
	private static String password;
	private static String host;
	private static String port;
	private static String accessKey;
	private static String secretkeyAws;
	private static String region;
	private static String bucketName;

	public static void main(String[] args) throws Exception {

		// Every static field is cleared first, so no value from an earlier call of main carries
		// into this run.
		taskId = null;
		attempt_no = null;
		logLevel = null;
		sourcefilepath = null;
		destfolderPath = null;
		destfilename = null;
		destplatformid = 0;
		userName = null;
		password = null;
		host = null;
		port = null;
		accessKey = null;
		secretkeyAws = null;
		region = null;
		bucketName = null;
		boolean errorFlag = false;

		// The count check and parsing run outside the try, so a wrong count or a non-numeric id
		// throws out of main with no task update and no System.exit.
		if (args.length != 3) {
			throw new Exception("Service 7004 Check arguments for this program.");
		}
		taskId = Integer.parseInt(args[0]);
		attempt_no = Integer.parseInt(args[1]);
		logLevel = args[2];
		systemLogger.info("task id {}", taskId);
		systemLogger.info("attempt No {}", attempt_no);
		systemLogger.info("logLevel {}", logLevel);

		try {
			List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, taskId,
					attempt_no, step_no, "Getting args from bdiapp tasks",
					"select bdi_attrib_562 from bdi_tbl_34 where bdi_attrib_560 = " + taskId, null, 7005);
			// An empty result makes get(0) throw, and the catch records that as Failure.
			String inputs = result.get(0).get("bdi_attrib_562").toString();
			systemLogger.info("inputs from db=> {}", inputs);
			JSONObject obj = new JSONObject(inputs);
			// Keys map crosswise: dst_folder_path becomes the local source directory and file_path
			// the remote destination folder.
			sourcefilepath = obj.optString("dst_folder_path");
			destfolderPath = obj.optString("file_path");
			destfilename = obj.optString("file_name");
			destplatformid = obj.optInt("bdi_attrib_170");

			systemLogger.info("sourcefilepath {}", sourcefilepath);
			systemLogger.info("destfolderPath {}", destfolderPath);
			systemLogger.info("destfilename {}", destfilename);

			// When the paths match, the transfer is skipped and Success is reported. The JVM stops
			// here, before the log file name is put into MDC.
			if (sourcefilepath.equals(destfolderPath)) {
				System.out.println("src and dest is same ");
				JsonToMapConveter.updateTaskDetails(fileloger, "Success", taskId, "Transformation", null, 7005);
				System.exit(0);
			}

			String logfile_name = CommonFunction.getLogFile(service_no, taskId, attempt_no, step_no);
			MDC.put("logFileName", logfile_name);

			LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
			// Key 1 binds the platform id to the single ? in ENCRYPTED_DATA.
			params.put(1, destplatformid);

			List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(
					jdbcLogger, fileloger, taskId, attempt_no, step_no, "", ConstantParams.ENCRYPTED_DATA, params,
					7005);
			String encryptedCreds = getResult.get(0).get("bdi_attrib_3000").toString();
			systemLogger.info("encryptedCreds {}", encryptedCreds);
			String decipheredData = Decrypt.getDeciphered(encryptedCreds);
			systemLogger.info("decipheredData received");

			JSONObject decipheredJson = new JSONObject(decipheredData);

			// Without a username key no SFTP work happens and errorFlag stays false, so the task
			// is still reported Success.
			if (decipheredJson.has("username")) {
				userName = decipheredJson.optString("username");
				password = decipheredJson.optString("pwd");
				host = decipheredJson.optString("host");
				port = decipheredJson.optString("port");

				// Each SFTPFileTransfer call opens and closes its own session, so there are three
				// connections: create the folder, upload, then verify.
				SFTPFileTransfer.createDirectoryIfNotExist(userName, password, host, port, destfolderPath);
				systemLogger.info("#####Moving Source file to Destination#####");
				SFTPFileTransfer.upload(userName, password, host, port, destfilename, destfolderPath, sourcefilepath);
				// A failed upload throws; a skipped one (no local file) must not pass on an older
				// remote copy, so the local file is checked too.
				boolean isExists = SFTPFileTransfer.checkIfFileExist(userName, password, host, port, destfilename,
						destfolderPath);
				systemLogger.info("isExists {}", isExists);
				if (!isExists || !new File(sourcefilepath + "/" + destfilename).exists()) {
					errorFlag = true;
				}
			}

			if (errorFlag) {
				JsonToMapConveter.updateTaskDetails(fileloger, "Failure", taskId, "Transformation", "fail", 7005);
			}

			else {
				JsonToMapConveter.updateTaskDetails(fileloger, "Success", taskId, "Transformation", null, 7005);
			}
		} catch (Exception e) {
			// The return still runs the finally block, so the exit status stays 0 and the outcome
			// lives only in the task record.
			systemLogger.info("Exception While Executing Service 7004 {}", e);
			JsonToMapConveter.updateTaskDetails(fileloger, "Failure", taskId, "Transformation", e.getMessage(), 7005);

			return;
		} finally {
			System.exit(0);
		}
	}

	// *****Method to Creating the List Of Config Files*****//

	private static String[] listOfConfigFiles(String sourcePath) {
		try {
			// Directory path here
			File directoryPath = new File(sourcePath.concat("config"));

			return directoryPath.list();

		} catch (Exception e) {
			systemLogger.info("Exception while Genrating List of Source Config Files {}", e);
			return null;
		}
	}

	// *****Method to Updating the Processing Percentage*****//

	public static void updateTable34(String updateTask) throws JsonProcessingException {
		systemLogger.info("##updating the Table 34 Data###{}",updateTask);

		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		// taskId is bound as a String at position 1 of whatever single-parameter update is passed,
		// such as ConstantParams.UPDATE_TASK.
		params.put(1, Integer.toString(taskId));
		JsonToMapConveter.execUpdateSQL(jdbcLogger, fileloger, taskId, attempt_no, step_no, "", updateTask, params, 7005);

	}

}
