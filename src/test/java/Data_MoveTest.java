/*
 * Tests the data move program end to end: each case stores a task row with its inputs as JSON,
 * runs the program in a separate JVM, and reads the outcome back from that row. Before the cases,
 * an SFTP server is started on a free localhost port over a temporary folder, and its host key is
 * written to known_hosts under the same folder, which the child JVM uses as its home directory.
 * Credentials are stored enciphered per platform, in the same AES form that Decrypt reverses. The
 * folders and server are shared by all cases, so each case uses its own task id and target folder.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.edm.internal.CommonFunction;
import com.edm.internal.JsonToMapConveter;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs Data_Move as its own java process against the MariaDB of schema.sql and the SFTP stand-in,
 * and reads each outcome from the task's row. Platform 700 holds the stand-in's credentials.
 */
public class Data_MoveTest {

	private static final Logger log = LoggerFactory.getLogger("test");
	/**
	 * Static, so one temporary folder serves every test in the class and files written by one test
	 * stay visible to the others.
	 */
	@TempDir
	static Path dir;
	static Path local;
	static Path remote;
	static SshServer sftp;

	@BeforeAll
	static void startSftp() throws Exception {
		remote = Files.createDirectories(dir.resolve("remote"));
		local = Files.createDirectories(dir.resolve("local"));
		Files.writeString(local.resolve("a.txt"), "payload");
		// Port 0 lets the server pick any free port; later code reads the chosen one through
		// sftp.getPort().
		sftp = SftpServer.start(0, "mover", "secret", remote);
		Files.createDirectories(dir.resolve(".ssh"));
		// Written under the temporary home so that child processes started with user.home set to
		// dir accept this server's key.
		Files.writeString(dir.resolve(".ssh/known_hosts"), SftpServer.knownHostsLine(sftp) + "\n");
		// The port is stored as a string, for example "40123", inside the JSON object that gets
		// enciphered.
		credentials(700, new JSONObject(Map.of("username", "mover", "pwd", "secret", "host", "localhost", "port",
				"" + sftp.getPort())));
	}

	@AfterAll
	static void stopSftp() throws Exception {
		sftp.stop();
	}

	@Test
	void wrongArgumentCountThrowsBeforeAnyTaskUpdate() {
		// Two arguments instead of the three that move passes, so the program must reject the call
		// before touching any task row.
		Exception e = assertThrows(Exception.class, () -> Data_Move.main(new String[] { "1", "1" }));
		assertEquals("Service 7004 Check arguments for this program.", e.getMessage());
	}

	@Test
	void moveFileIntoNewNestedFoldersAndLogTheRun() throws Exception {
		Map<String, Object> task = move(7001, local.toString(), "/in/deep", "a.txt", 700);
		assertEquals("Success", task.get("bdi_attrib_565"));
		assertEquals("payload", Files.readString(remote.resolve("in/deep/a.txt")));
		// Log names join service, task, attempt and step, so service 7004, task 7001, attempt 1
		// and step 0 give logs/7004_7001_1_0.log.
		String logged = Files.readString(Path.of("logs", CommonFunction.getLogFile(7004, 7001, 1, 0)));
		assertTrue(logged.contains("isExists true"), logged);
	}

	@Test
	void deniedUploadOverAnOlderCopyIsFailure() throws Exception {
		Files.createDirectories(remote.resolve("old"));
		Files.writeString(remote.resolve("old/a.txt"), "older");
		// The server has exactly one subsystem factory, set in SftpServer.start, so index 0 is the
		// SFTP one.
		SftpSubsystemFactory factory = (SftpSubsystemFactory) sftp.getSubsystemFactories().get(0);
		factory.setFileSystemAccessor(new SftpFileSystemAccessor() {
			@Override
			public SeekableByteChannel openFile(SftpSubsystemProxy subsystem, FileHandle fileHandle, Path file,
					String handle, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
				// Any open for writing is refused while reads pass through, so the upload fails
				// while the older copy can still be read.
				if (options.contains(StandardOpenOption.WRITE)) {
					throw new AccessDeniedException(file.toString());
				}
				return SftpFileSystemAccessor.super.openFile(subsystem, fileHandle, file, handle, options, attrs);
			}
		});
		try {
			assertEquals("Failure", move(7007, local.toString(), "/old", "a.txt", 700).get("bdi_attrib_565"));
		} finally {
			// Restored in finally because the server is shared, and later tests need to upload
			// again.
			factory.setFileSystemAccessor(SftpFileSystemAccessor.DEFAULT);
		}
		assertEquals("older", Files.readString(remote.resolve("old/a.txt")));
	}

	@Test
	void missingLocalFileIsFailureWithFail() throws Exception {
		Map<String, Object> task = move(7002, local.toString(), "/out", "missing.txt", 700);
		assertEquals("Failure", task.get("bdi_attrib_565"));
		assertEquals("fail", task.get("bdi_attrib_566"));
		assertFalse(Files.exists(remote.resolve("out/missing.txt")));
		// A second run with an existing remote copy must still report fail.
		Files.writeString(remote.resolve("out/missing.txt"), "older");
		assertEquals("fail", move(7008, local.toString(), "/out", "missing.txt", 700).get("bdi_attrib_566"));
	}

	@Test
	void missingCredentialsRowIsFailureWithTheExceptionMessage() throws Exception {
		// Removing the row makes the credentials lookup for platform 799 come back empty.
		update("delete from bdi_tbl_1018 where bdi_attrib_170 = 799");
		Map<String, Object> task = move(7003, local.toString(), "/none", "a.txt", 799);
		assertEquals("Failure", task.get("bdi_attrib_565"));
		// The exception's message itself is expected as the task message.
		assertEquals("Index 0 out of bounds for length 0", task.get("bdi_attrib_566"));
	}

	@Test
	void sameSourceAndTargetIsSuccess() throws Exception {
		assertEquals("Success", move(7004, "/same", "/same", "a.txt", 799).get("bdi_attrib_565"));
	}

	@Test
	void credentialsWithoutUsernameIsSuccessWithoutTransfer() throws Exception {
		// The JSON has "user" but no "username" key, so the run must succeed without creating any
		// remote folder.
		credentials(703, new JSONObject(Map.of("user", "mover")));
		assertEquals("Success", move(7005, local.toString(), "/nouser", "a.txt", 703).get("bdi_attrib_565"));
		assertFalse(Files.exists(remote.resolve("nouser")));
	}

	@Test
	void updateTable34SetsProgressAndTime() throws Exception {
		update("replace into bdi_tbl_34 (bdi_attrib_560) values (7006)");
		// updateTable34 takes no task id, and row 7006 is checked afterwards, so the static field
		// must name that row before the call.
		Data_Move.taskId = 7006;
		Data_Move.updateTable34(ConstantParams.UPDATE_TASK);
		Map<String, Object> task = task(7006);
		assertEquals(100, task.get("bdi_attrib_569"));
		assertNotNull(task.get("bdi_attrib_568"));
	}

	@Test
	void renameFileRenamesOnTheHost() throws Exception {
		Files.writeString(remote.resolve("old.txt"), "x");
		// Same reason as the child processes' -Duser.home: the host key check reads known_hosts
		// under the home directory.
		System.setProperty("user.home", dir.toString());
		SFTPFileTransfer.renameFile("mover", "secret", "localhost", "" + sftp.getPort(), "old.txt", "/", "new.txt");
		assertTrue(Files.exists(remote.resolve("new.txt")));
		assertFalse(Files.exists(remote.resolve("old.txt")));
	}

	// Stores a task with these inputs, runs Data_Move on it as its own process (its lines: logs/) and
	// returns the task's row.
	private static Map<String, Object> move(int taskId, String source, String target, String name, int platform)
			throws Exception {
		JSONObject inputs = new JSONObject(
				Map.of("dst_folder_path", source, "file_path", target, "file_name", name, "bdi_attrib_170", platform));
		// "replace into" lets a rerun reuse the same task id; the inputs go into bdi_attrib_562 as
		// JSON text.
		update("replace into bdi_tbl_34 (bdi_attrib_560, bdi_attrib_562) values (?, ?)", taskId, inputs.toString());
		// Same JVM binary and classpath as the tests, with arguments task id, 1 and INFO; stderr
		// is merged into stdout and both are discarded.
		Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), "Data_Move", "" + taskId, "1",
				"INFO").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		// Exit code 0 is expected even for Failure outcomes, which are read from the row instead.
		assertEquals(0, run.waitFor());
		return task(taskId);
	}

	private static Map<String, Object> task(int taskId) throws Exception {
		// No parameters are bound, and get(0) throws if the task row does not exist.
		return JsonToMapConveter.getQueryResult(log, log, taskId, 0, 0, "test",
				"select * from bdi_tbl_34 where bdi_attrib_560 = " + taskId, null, 0).get(0);
	}

	private static void update(String query, Object... values) {
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		for (Object value : values) {
			// Indexes follow argument order from 1, so update(q, 7001, "x") binds {1=7001, 2="x"}.
			params.put(params.size() + 1, value);
		}
		JsonToMapConveter.execUpdateSQL(log, log, 0, 0, 0, "test", query, params, 0);
	}

	// Enciphers the credentials as they are stored: AES with the configured key, Base64.
	private static void credentials(int platform, JSONObject json) throws Exception {
		Properties settings = new Properties();
		settings.load(Data_MoveTest.class.getResourceAsStream("/config.properties"));
		// Must match Decrypt: same transformation and key; the basic Base64 written here is also
		// valid input to the MIME decoder that Decrypt uses.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				new SecretKeySpec(HexFormat.of().parseHex(settings.getProperty("aes.key")), "AES"));
		update("replace into bdi_tbl_1018 values (?, ?)", platform,
				Base64.getEncoder().encodeToString(cipher.doFinal(json.toString().getBytes(UTF_8))));
	}

}
