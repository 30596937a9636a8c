/*
 * Adapts one FTPClient to the RemoteFS interface so a remote FTP server can be listed, browsed and
 * changed. The constructor sets the control encoding and the locale used to parse listings.
 * connect then sets the host, logs in and switches to binary transfers. Every later call goes
 * through the same shared client and turns each FTPException into a RemoteFSException. Port,
 * encoding and connect mode live in the client, so the getters read them back from it; only the
 * connected flag is kept here.
 */
package info.cqs.remotefs.ftp;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPTransferType;

import info.cqs.remotefs.RemoteFS;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * FTP implementation of the RemoteFS interface.
 * 
 */
public class FtpAdapter implements RemoteFS {
    /**
     * Control encoding used from construction on; setForceUTF8(false) restores it.
     */
    public static final String DEFAULT_ENCODING = "ISO-8859-1";
    
    /**
     * True only after connect has logged in and set binary mode; disconnect clears it before
     * quitting, so it reads false even if quit fails.
     */
    private boolean connected;

    /**
     * The single client behind every call, created with the adapter and reused across connect and
     * disconnect.
     */
    private FTPClient ftpClient = new FTPClient();

    /**
     * Creates a new instance of FtpAdapter.
     */
    public FtpAdapter() {
        connected = false;
        
        try {
            ftpClient.setControlEncoding(DEFAULT_ENCODING);
            
            // Setting the system property ftp.locale to "de", for example, gives new Locale("de")
            // for parsing month names in listings; without the property, English names are
            // expected.
            String ftpLocale = System.getProperty("ftp.locale");
            if (ftpLocale != null) {
                ftpClient.setParserLocale(new Locale(ftpLocale));
            } else {
                ftpClient.setParserLocale(Locale.ENGLISH);
            }
        }
        catch (FTPException ex) {
            // can safely be ignored
        }
    }

    /**
     * Connects to the FTP server.
     * 
     * @param server Server name
     * @param user Login
     * @param password Password
     */
    public void connect(String server, String user, String password) throws 
        IOException, RemoteFSException {

        try {
            // The host must be set before connect opens the control connection; the port last
            // given to setPort is used there too.
            ftpClient.setRemoteHost(server);
            ftpClient.connect();
            ftpClient.login(user, password);
            // Binary type makes uploads copy bytes unchanged instead of converting line endings.
            ftpClient.setType(FTPTransferType.BINARY);
            
            connected = true;
        }
        catch (FTPException ex) {
            // A refused login or type closes the control connection that connect opened.
            try {
                if (ftpClient.connected())
                    ftpClient.quit();
            }
            catch (Exception quitEx) {
            }
            // The original FTPException is kept as the cause.
            throw new RemoteFSException(ex);
        }
    }

    public void createDirectory(String name) throws IOException, RemoteFSException {
        try {
            ftpClient.mkdir(name);
        }
        catch (FTPException ex) {
            throw new RemoteFSException(ex);
        }
    }

    public void disconnect() throws IOException, RemoteFSException {
        // Cleared first, so the adapter counts as disconnected even when quit throws.
        connected = false;
        
        try {
            ftpClient.quit();
        }
        catch (FTPException ex) {
            throw new RemoteFSException(ex);
        }
    }

    /**
     * Returns the lines from dir() joined, not a path: each line is followed by '\n', so lines "a"
     * and "b" give "a\nb\n", and an empty listing gives "".
     */
    public String getDirectory() throws RemoteFSException, IOException {
        try {
            StringBuffer buf = new StringBuffer();
            String[] lines = ftpClient.dir();
            
            for (int i = 0; i < lines.length; i++) {
                buf.append(lines[i]);
                buf.append('\n');
            }
            
            return buf.toString();
        }
        catch (FTPException ex) {
            throw new RemoteFSException(ex);
        }
    }

    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        try {
            // The detailed listing is parsed with the locale chosen in the constructor; a line
            // that cannot be parsed surfaces as ParseException, wrapped below.
            FTPFile[] files = ftpClient.dirDetails(".");
            FtpFile[] finalFiles = new FtpFile[files.length];
            
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                long size = files[i].size();
                Date date = files[i].lastModified();
                // The one last-modified date fills both the creation and the modification date of
                // the FtpFile.
                finalFiles[i] = new FtpFile(name, size, date, files[i].isDir());
            }
            
            return finalFiles;
        }
        catch (ParseException e) {
            throw new RemoteFSException(e);
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
    }

    public int getPort() {
        return ftpClient.getRemotePort();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Derived from the client, so it reflects whatever setForceUTF8 last applied successfully.
     */
    public boolean isForceUTF8() {
        return "UTF-8".equals(ftpClient.getControlEncoding());
    }

    public boolean isPassiveMode() {
        return ftpClient.getConnectMode() == FTPConnectMode.PASV;
    }

    public void putFile(File file) throws IOException, RemoteFSException {
        try {
            ftpClient.put(file.getAbsolutePath(), file.getName());
        }
        catch (FTPException ex) {
            throw new RemoteFSException(ex);
        }
    }

    public void removeDirectory(String name) throws IOException, RemoteFSException {
        try {
            ftpClient.rmdir(name);
        }
        catch (FTPException ex) {
            throw new RemoteFSException(ex);
        }
    }

    public void removeFile(String filename) throws IOException, RemoteFSException {
        try {
            ftpClient.delete(filename);
        }
        catch (FTPException ex) {
            throw new RemoteFSException(ex);
        }
    }

    public void setDirectory(String directory) throws RemoteFSException, IOException {
        try {
            ftpClient.chdir(directory);
        }
        catch (FTPException ex) {
            throw new RemoteFSException(ex);
        }
    }

    /**
     * Takes effect on commands sent after the change; false returns to ISO-8859-1. The client
     * refuses the change while connected.
     */
    public void setForceUTF8(boolean force) throws RemoteFSException {
        try {
            if (force) {
                ftpClient.setControlEncoding("UTF-8");
            }
            else {
                ftpClient.setControlEncoding(DEFAULT_ENCODING);
            }
        }
        catch (FTPException ex) {
            throw new RemoteFSException(ex);
        }
    }

    /**
     * false selects active mode; the client applies it to later data transfers.
     */
    public void setPassiveMode(boolean mode) {
        ftpClient.setConnectMode(mode ? FTPConnectMode.PASV : FTPConnectMode.ACTIVE);
    }

    public void setPort(int port) throws RemoteFSException {
        try {
            ftpClient.setRemotePort(port);
        }
        catch (FTPException ex) {
            throw new RemoteFSException(ex);
        }
    }

    public void setProgressMonitor(final RemoteFSProgressMonitor monitor) {
        // The wrapper forwards byte counts to the caller's monitor, if any; a later call replaces
        // the earlier monitor.
        ftpClient.setProgressMonitor(new FTPProgressMonitor() {
            // Called by the client with running byte counts; a null monitor simply drops them.
            public void bytesTransferred(long count) {
                if (monitor != null)
                    monitor.bytesTransferred(count);
            }
        });
    }

    public void toParentDirectory() throws IOException, RemoteFSException {
        try {
            // Moves one level up from the current remote directory.
            ftpClient.cdup();
        }
        catch (FTPException ex) {
            throw new RemoteFSException(ex);
        }
    }
}
