/*
 * Builds a RemoteFile from one sftp directory entry. The name is taken from the entry's file name,
 * and the rest comes from the entry's ls-style long line, which the constructor parses at once.
 * The getters check the parsed flag and reparse the saved line when it is unset.
 */
package info.cqs.remotefs.sftp;

import com.jcraft.jsch.ChannelSftp;

import info.cqs.remotefs.RemoteFile;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * SFTP implementation of the RemoteFile class.
 * 
 */
public class SftpFile extends RemoteFile {
    private int count;
    private String group;
    private String line;
    private String owner;

    private boolean parsed = false;
    private String permissions;

    public SftpFile(ChannelSftp.LsEntry entry) {
        this.name = entry.getFilename();
        // Kept so the getters can reparse it if needed.
        this.line = entry.getLongname();

        parseUnixLine(line);
    }

    public Date getCreationDate() {
        if (!isParsed()) {
            parseUnixLine(line);
        }

        return super.getCreationDate();
    }

    public Date getModificationDate() {
        if (!isParsed()) {
            parseUnixLine(line);
        }

        return super.getModificationDate();
    }

    public boolean isDirectory() {
        if (!isParsed()) {
            parseUnixLine(line);
        }

        // Only a leading 'd' counts as a directory; a symbolic link ("l...") is reported as a
        // file.
        return permissions.startsWith("d");
    }

    public boolean isFile() {
        if (!isParsed()) {
            parseUnixLine(line);
        }

        return !permissions.startsWith("d");
    }

    private boolean isParsed() {
        return parsed;
    }

    // sample: drwxr-xr-x 4 owner adm 4096 Sep 5 00:15
    private void parseUnixLine(String line) {
        // StringTokenizer merges runs of spaces, so column padding in the long line yields no
        // empty tokens.
        StringTokenizer st = new StringTokenizer(line, " ");

        permissions = st.nextToken();

        // With the sample line, the fields get "drwxr-xr-x", 4, "owner", "adm" and 4096. A missing
        // or non-numeric column throws NoSuchElementException or NumberFormatException.
        count = Integer.parseInt(st.nextToken());

        owner = st.nextToken();
        group = st.nextToken();

        size = Long.parseLong(st.nextToken());

        // Three tokens, e.g. "Sep 5 00:15", are joined with single spaces for parseDate. Tokens
        // after them are ignored, since the name was taken from the entry itself.
        StringBuffer date = new StringBuffer();
        date.append(st.nextToken());
        date.append(" ").append(st.nextToken());
        date.append(" ").append(st.nextToken());

        Date d = parseDate(date.toString());
        creationDate = d;
        modificationDate = d;

        // Set only after every field parsed, so a failed parse leaves the flag false.
        parsed = true;
    }

    public long size() {
        if (!isParsed()) {
            parseUnixLine(line);
        }

        return super.size();
    }
}
