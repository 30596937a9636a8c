package se.dradedex.jalbum;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * In-process FTP and SFTP servers on 127.0.0.1, on a free port, with one user whose home is the
 * given folder. Call stop() on what they return.
 */
public class TestServers {
	public static final String USER = "me";
	public static final String PASSWORD = "secret";

	/** Returns the started FTP server; its port is ftpPort(server). */
	public static FtpServer startFtp(File home) throws Exception {
		return startFtp(home, 0);
	}

	/** The same, taking uploads at no more than maxUploadRate bytes a second (0: no limit). */
	public static FtpServer startFtp(File home, int maxUploadRate) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; ftpPort reads the one it got.
		listener.setPort(0);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getAbsolutePath());
		// The arguments are the download rate, then the upload rate; 0 sets no limit.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new TransferRatePermission(0, maxUploadRate)));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	/**
	 * Works only on a server from startFtp: the cast fits what FtpServerFactory creates, and
	 * "default" is the listener name given there.
	 */
	public static int ftpPort(FtpServer server) {
		return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
	}

	/** Returns the started SFTP server; its port is getPort(). */
	public static SshServer startSftp(File home) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// With port 0 the system picks a free port, which getPort() gives after start.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((u, p, session) -> USER.equals(u) && PASSWORD.equals(p));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Remote paths resolve under home, so the remote directory "album" is home/album.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		sshd.start();
		return sshd;
	}
}
