/*
 * Adapts a JSch SSH session and its single sftp channel to the RemoteFS interface. connect opens
 * the session on the stored port, answering JSch's prompts through MyUserInfo, and then opens the
 * sftp channel. File and directory calls go through that channel, so they need a prior successful
 * connect; before it, channelSftp is null. Port, UTF-8 and passive settings are plain fields here.
 * The progress monitor is wrapped once and then used by each putFile.
 */
package info.cqs.remotefs.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import info.cqs.remotefs.RemoteFS;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * SFTP implementation of the RemoteFS interface.
 * 
 */
public class SftpAdapter implements RemoteFS {
    /**
     * Null until connect succeeds; all remote file operations go through it.
     */
    private ChannelSftp channelSftp;
    private boolean connected;
    private boolean forceUTF8;
    private SftpProgressMonitor monitor;
    private boolean passiveMode;
    /**
     * Read only when connect builds the session, so setPort must come before connect to take
     * effect.
     */
    private int port = 22;
    /**
     * Kept so disconnect can close it; it is replaced on each fresh connect.
     */
    private Session session = null;

    /**
     * Creates a new instance of SftpAdapter.
     */
    public SftpAdapter() {
        channelSftp = null;
        monitor = null;
    }

    public void connect(String server, String user, String password)
            throws IOException, RemoteFSException {

        // A second connect while connected returns without doing anything, keeping the existing
        // session.
        if (!connected) {
            JSch jsch = new JSch();

            try {
                session = jsch.getSession(user, server, port);
                // JSch asks this object for the password during session.connect, and for yes/no
                // answers such as accepting a host key.
                UserInfo ui = new MyUserInfo(password);
                session.setUserInfo(ui);
                session.connect();

                // The channel can only be opened on a connected session; the "sftp" type yields a
                // ChannelSftp, which makes the cast valid.
                Channel channel = session.openChannel("sftp");
                channel.connect();
                channelSftp = (ChannelSftp) channel;

                connected = true;
            }
            catch (JSchException e) {
                // A session that connected before the sftp channel failed is closed again.
                if (session != null)
                    session.disconnect();
                // The JSchException is kept as the cause; connected stays false.
                throw new RemoteFSException(e);
            }
        }
    }

    public void createDirectory(String name) throws IOException,
            RemoteFSException {

        try {
            channelSftp.mkdir(name);
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void disconnect() throws IOException, RemoteFSException {
        // Disconnecting when not connected is an error here rather than a no-op. Closing the
        // session also ends its channel.
        if (connected) {
            connected = false;
            session.disconnect();
        }
        else {
            throw new RemoteFSException("Not connected to remote server");
        }
    }

    public String getDirectory() throws RemoteFSException, IOException {
        try {
            // Returns the current remote path, not a listing.
            return channelSftp.pwd();
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        try {
            Vector ls = channelSftp.ls(".");
            // Each entry is parsed into an SftpFile at once, so a malformed long line fails the
            // whole listing.
            RemoteFile[] files = new SftpFile[ls.size()];

            for (int i = 0; i < ls.size(); i++) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) ls.get(i);
                files[i] = new SftpFile(entry);
            }

            return files;
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public int getPort() throws RemoteFSException {
        return port;
    }

    public boolean isConnected() throws RemoteFSException {
        return connected;
    }

    public boolean isForceUTF8() throws RemoteFSException {
        return forceUTF8;
    }

    public boolean isPassiveMode() throws RemoteFSException {
        return passiveMode;
    }

    public void putFile(File file) throws IOException, RemoteFSException {
        String src = file.getAbsolutePath();

        // "." uploads into the current remote directory under the local file's name; OVERWRITE
        // replaces any file already there.
        String dest = ".";
        int mode = ChannelSftp.OVERWRITE;

        try {
            // The monitor field is only set by setProgressMonitor, so before that uploads run
            // unmonitored.
            if (monitor != null) {
                channelSftp.put(src, dest, monitor, mode);
            }
            else {
                channelSftp.put(src, dest, mode);
            }
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void removeDirectory(String name) throws IOException,
            RemoteFSException {

        try {
            channelSftp.rmdir(name);
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void removeFile(String filename) throws IOException, RemoteFSException {
        try {
            channelSftp.rm(filename);
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void setDirectory(String directory) throws RemoteFSException,
            IOException {
        try {
            channelSftp.cd(directory);
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void setForceUTF8(boolean force) throws RemoteFSException {
        forceUTF8 = force;
    }

    public void setPassiveMode(boolean mode) throws RemoteFSException {
        passiveMode = mode;
    }

    public void setPort(int port) throws RemoteFSException {
        this.port = port;
    }

    public void setProgressMonitor(final RemoteFSProgressMonitor monitor) {
        // Only count does work. Returning true tells JSch to keep transferring, since false would
        // cancel it.
        this.monitor = new SftpProgressMonitor() {
            public void end() {}

            public void init(int op, String src, String dest, long max) {}

            public boolean count(long count) {
                if (monitor != null)
                    monitor.bytesTransferred(count);
                return true;
            }
        };
    }

    public void toParentDirectory() throws RemoteFSException, IOException {
        try {
            channelSftp.cd("..");
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    /**
     * Supplies the stored password to JSch for password login and shows any questions or messages
     * as Swing dialogs.
     */
    public static class MyUserInfo implements UserInfo {
        private String passwd;

        public MyUserInfo(String password) {
            this.passwd = password;
        }

        /**
         * Null passphrase: no key passphrase is offered.
         */
        public String getPassphrase() {
            return null;
        }

        public String getPassword() {
            return passwd;
        }

        public boolean promptPassphrase(String message) {
            return true;
        }

        /**
         * Returning true lets JSch go on and call getPassword.
         */
        public boolean promptPassword(String message) {
            return true;
        }

        public boolean promptYesNo(String message) {
            // Modal dialog with no parent: it blocks the calling thread until answered, and only
            // Yes returns true.
            int answer = JOptionPane.showConfirmDialog(null, message, "Warning",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            return answer == JOptionPane.YES_OPTION;
        }

        public void showMessage(String message) {
            JOptionPane.showMessageDialog(null, message);
        }
    }
}
