import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for the remote SFTP host, for tests and tries only (test sources, not in the jar):
 * Apache MINA SSHD on localhost at a given port (0: any free one), one user and password, a local
 * folder as its root. Run by hand with: PORT USER PASSWORD ROOT; it prints its known_hosts line.
 */
public class SftpServer {

	public static SshServer start(int port, String user, String password, Path root) throws IOException {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("localhost");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((name, pwd, session) -> name.equals(user) && pwd.equals(password));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
		server.start();
		return server;
	}

	// The line for ~/.ssh/known_hosts, since SFTPFileTransfer checks the host key strictly.
	public static String knownHostsLine(SshServer server) throws Exception {
		PublicKey key = server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
		return "[localhost]:" + server.getPort() + " " + PublicKeyEntry.toString(key);
	}

	public static void main(String[] args) throws Exception {
		SshServer server = start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
		System.out.println(knownHostsLine(server));
		Thread.currentThread().join();
	}

}
