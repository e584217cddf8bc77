import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method opens its own session through checkConnection and disconnects the channel and the
 * session in finally; the shared static fields allow one transfer at a time.
 */
public class SFTPFileTransfer {

	private static final Logger systemLogger = LoggerFactory.getLogger(SFTPFileTransfer.class);
	static Session session = null;
	static Channel channel = null;
	static ChannelSftp sftpChannel = null;

	// *****Method to Establishing the Connection****//

	public static ChannelSftp checkConnection(String userName, String password, String host, String port,
			String nameOfJarTobeMoved, String folderPath) {
		systemLogger.info("#####Establishing Connection ######");
		try {
			JSch jsch = new JSch();
			// With StrictHostKeyChecking "yes" the host must already be listed in
			// ~/.ssh/known_hosts or connect fails.
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
			session = jsch.getSession(userName, host, Integer.parseInt(port));
			session.setConfig("StrictHostKeyChecking", "yes");
			session.setPassword(password);
			session.connect();
			channel = session.openChannel("sftp");
			channel.connect();
			sftpChannel = (ChannelSftp) channel;

			systemLogger.info("###Connected Successfully###");

		} catch (Exception e) {
			// Failures are only printed; the caller gets the previous sftpChannel, possibly null
			// or disconnected, and later calls fail inside their own try.
			System.out.println("Exception while Making the SFTP Connection " + e.getMessage());
		}

		return sftpChannel;
	}

	// *****Method to Uploading the File to the Target Folder****//

	public static void upload(String userName, String password, String host, String port, String nameOfJarTobeMoved,
			String folderPath, String fileDirectory) {
		FileInputStream fis = null;
		systemLogger.info("Source Directory = {}", fileDirectory);

		checkConnection(userName, password, host, port, nameOfJarTobeMoved, folderPath);

		try {
			sftpChannel.cd(folderPath);
			systemLogger.info("Output Destination Directory {}", sftpChannel.pwd());
			// Local path is directory + "/" + name; a missing local file is skipped silently and
			// left for the caller to report.
			File tempFile = new File(fileDirectory + "/" + nameOfJarTobeMoved);
			boolean fileExist = tempFile.exists();
			systemLogger.info("fileExist {}", fileExist);
			systemLogger.info("File NAme {}", nameOfJarTobeMoved);

			if (fileExist) {
				sftpChannel.put(fileDirectory + "/" + nameOfJarTobeMoved, nameOfJarTobeMoved);
				systemLogger.info("File Copied Successfully!!!");
			}
		} catch (Exception e) {
			systemLogger.info("Error Occured While Transffer{}", e);
			throw new IllegalStateException(e.getMessage(), e);
		}

		finally {
			// The channel is closed, then its session.
			sftpChannel.disconnect();
			session.disconnect();
		}
	}

	// *****Method to Checking whether The File Exists or not****//

	public static boolean checkIfFileExist(String userName, String password, String host, String port,
			String nameOfJarTobeMoved, String folderPath) {

		boolean result = false;
		try {

			checkConnection(userName, password, host, port, nameOfJarTobeMoved, folderPath);

			sftpChannel.cd(folderPath);

			systemLogger.info("current path {}", sftpChannel.pwd());
			// get returns a stream for an existing file and throws for a missing one, so a missing
			// file lands in the catch and result stays false.
			if (sftpChannel.get(nameOfJarTobeMoved) != null) {

				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			systemLogger.info("Error While Checking The path @ {}", folderPath);
		}

		finally {
			sftpChannel.disconnect();
			session.disconnect();
		}

		return result;
	}

	// *****Method to creating Directory if Target path does not exist****//

	public static void createDirectoryIfNotExist(String userName, String password, String host, String port,
			String folderPath) {
		try {
			checkConnection(userName, password, host,port, null, folderPath);
			String parentStructure = "";
			String newPath = "";
			// A path without "/" is never created. A relative path is taken from the home directory;
			// the split puts an empty string first for the leading "/", so the loop starts at index
			// 1; "/a/b" builds "/a" then "/a/b".
			if (folderPath.length() > 0 && folderPath.contains("/")) {
				String[] multipleFolder = (folderPath.startsWith("/") ? folderPath
						: sftpChannel.pwd() + "/" + folderPath).split("/+");
					for (int i = 1; i <= multipleFolder.length - 1; i++) {
					System.out.println(multipleFolder[i]);
					newPath = newPath + "/" + multipleFolder[i];
					System.out.println("Path Name {}" + newPath);
					System.out.println("parentStructure {}" + parentStructure);
					System.out.println("Current Working directory {}" + sftpChannel.pwd());
					try {
						// A failed cd means the level is missing; mkdir creates it relative to the
						// current directory, which is the parent reached on the previous step.
						sftpChannel.cd(newPath);
					} catch (SftpException e) {
						sftpChannel.mkdir(multipleFolder[i]);
						sftpChannel.cd(newPath);
					}

				}
			}

		} catch (Exception e) {
			systemLogger.info("Exception while Checking or Creating Folder Path {}", e);
		}

		finally {
			sftpChannel.disconnect();
			session.disconnect();
		}

	}

	// *****Method to Renaming the File****//

	public static void renameFile(String userName, String password, String host, String port, String configFile,
			String folderPath, String toBeRenamed) {

		try {

			checkConnection(userName, password, host, port, configFile, folderPath);
			sftpChannel.cd(folderPath);
			// Both names are relative to folderPath after the cd.
			sftpChannel.rename(configFile, toBeRenamed);

		} catch (Exception e) {
			systemLogger.info("Excetion While Renaming {}", e);
		}

		finally {
			sftpChannel.disconnect();
			session.disconnect();
		}
	}

}
