package info.cqs.remotefs.ftp;

import info.cqs.remotefs.RemoteFile;

import java.util.Date;

/**
 * Implementation of the RemoteFile class for FTP.
 * 
 */
public class FtpFile extends RemoteFile {
    /**
     * FTP listings give only one date, so it serves as both creation and modification date.
     */
    private boolean isDirectory;

    /**
     * Creates a new instance of FtpFile.
     */
    public FtpFile(String name, long size, Date date, boolean isDirectory) {
        this.name = name;
        this.size = size;
        this.creationDate = date;
        // FTP listings carry no separate creation time, so both dates share the one value.
        this.modificationDate = date;

        this.isDirectory = isDirectory;
    }

    public boolean isDirectory() {
        return this.isDirectory;
    }

    public boolean isFile() {
        return !isDirectory;
    }
}
