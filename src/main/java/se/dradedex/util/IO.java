package se.dradedex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Static helpers for file names, paths, text, property files and copying.
 * Text files and map files are read as UTF-8 when they are valid UTF-8, and
 * otherwise in a single-byte encoding (see readTextFile and readMapFile).
 */
public class IO {

    private IO() {
    }

    /**
     * Returns the name without its last extension, "Black.css" gives "Black".
     * A null name gives null.
     */
    public static String baseName(String name) {
        if(name == null) return null;
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "a.tar", and ".htaccess" gives "".
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    public static String baseName(File file) {
        return baseName(file.getName());
    }

    /**
     * Returns the text after the last '.', case kept, or "" if there is none.
     */
    public static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public static String extensionOf(File file) {
        return extensionOf(file.getName());
    }

    /**
     * Returns the '/'-separated path leading from the directory fromDir to
     * target, for example "../res", or "." for the directory itself. When no
     * relative path exists (other root) the absolute path of target is returned.
     */
    public static String relativePath(File target, File fromDir) {
        Path to = target.getAbsoluteFile().toPath().normalize();
        Path from = fromDir.getAbsoluteFile().toPath().normalize();
        try {
            // The separators become '/' so the result is the same on every platform.
            String rel = from.relativize(to).toString().replace(File.separatorChar, '/');
            // The directory itself relativizes to an empty path.
            return rel.length() == 0 ? "." : rel;
        } catch(IllegalArgumentException e) {
            return to.toString();
        }
    }

    /**
     * Reads a whole text file: as UTF-8 when it is valid UTF-8, else in the
     * encoding named by the file.encoding property (which AlbumBean sets to its
     * text encoding), or in ISO-8859-1 when that is UTF-8 or ASCII.
     */
    public static String readTextFile(File file) throws IOException {
        Charset fallback = Charset.forName("ISO-8859-1");
        try {
            // file.encoding may be unset or name an unknown charset; ISO-8859-1 then stays the
            // fallback.
            Charset cs = Charset.forName(System.getProperty("file.encoding"));
            // UTF-8 and US-ASCII would turn the failing bytes into replacement characters, whereas
            // ISO-8859-1 maps every byte.
            if(!cs.name().equals("UTF-8") && !cs.name().equals("US-ASCII")) fallback = cs;
        } catch(IllegalArgumentException e) {
        }
        return decode(Files.readAllBytes(file.toPath()), fallback);
    }

    private static String decode(byte[] data, Charset fallback) {
        try {
            // newDecoder reports malformed input instead of replacing it, and that is what
            // triggers the fallback. Pure ASCII passes as UTF-8.
            return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch(CharacterCodingException e) {
            return new String(data, fallback);
        }
    }

    /**
     * Writes text to a file in the given encoding.
     * @throws UnsupportedEncodingException if the encoding is unknown
     */
    public static void writeTextFile(String text, File file, String encoding) throws IOException {
        writeFile(text.getBytes(encoding), file);
    }

    /**
     * Like writeTextFile, but leaves the file untouched (keeping its date)
     * when it already holds exactly this text.
     * @throws UnsupportedEncodingException if the encoding is unknown
     */
    public static void writeChangedTextFile(String text, File file, String encoding) throws IOException {
        // Bytes are compared, not text, so a change of encoding alone also rewrites the file.
        byte[] data = text.getBytes(encoding);
        // The length is checked first, so a file of another size is never read.
        if(file.isFile() && file.length() == data.length
           && Arrays.equals(data, Files.readAllBytes(file.toPath()))) {
            return;
        }
        writeFile(data, file);
    }

    private static void writeFile(byte[] data, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file in .properties syntax into a mutable Map of Strings. The
     * file is read as UTF-8 when it is valid UTF-8, else as ISO-8859-1;
     * \\u escapes work in both.
     */
    public static Map readMapFile(File file) throws IOException {
        Properties props = new Properties();
        // The bytes are decoded to text before loading, so Properties never reads UTF-8 bytes as
        // ISO-8859-1.
        props.load(new StringReader(decode(Files.readAllBytes(file.toPath()),
                                           Charset.forName("ISO-8859-1"))));
        // The caller gets a plain mutable copy instead of the Properties.
        return new HashMap(props);
    }

    /**
     * Writes a Map of Strings in .properties syntax, readable by readMapFile.
     */
    public static void writeMapFile(Map map, File file) throws IOException {
        Properties props = new Properties();
        props.putAll(map);
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
    }

    /**
     * Reads a standard properties file (ISO-8859-1 with \\u escapes).
     */
    public static Properties readPropertyFile(File file) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return props;
    }

    /**
     * Percent-encodes a relative path as UTF-8, keeping letters, digits,
     * "-_.~" and '/'. A space becomes %20.
     */
    public static String urlEncode(String s) {
        byte[] data;
        try {
            data = s.getBytes("UTF-8");
        } catch(UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to happen.
            throw new Error(e);
        }
        StringBuffer buf = new StringBuffer(data.length + 16);
        for(int i=0; i<data.length; i++) {
            // Bytes are signed, so they are masked to 0..255; "é" is C3 A9 and becomes "%C3%A9".
            int c = data[i] & 0xff;
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
               || "-_.~/".indexOf(c) >= 0) {
                buf.append((char) c);
            } else {
                buf.append('%');
                // forDigit gives lower-case letters, which are upper-cased here, as in "%2F".
                buf.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
                buf.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return buf.toString();
    }

    /**
     * Joins two paths with exactly one separator between them. An empty part
     * gives the other one unchanged, so "" and "" give "".
     */
    public static String combinePaths(String a, String b, char separator) {
        if(a.length() == 0) return b;
        if(b.length() == 0) return a;
        boolean aEnds = a.charAt(a.length() - 1) == separator;
        boolean bStarts = b.charAt(0) == separator;
        // For example, "a/" and "/b" give "a/b". Only one separator is dropped, so "a/" and "//b"
        // give "a//b".
        if(aEnds && bStarts) return a + b.substring(1);
        if(aEnds || bStarts) return a + b;
        return a + separator + b;
    }

    /**
     * Copies the content of a file to destFile, replacing its content.
     */
    public static void copyFile(File src, File destFile) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // The output is opened inside the outer try, so the input is closed even if the output
            // cannot be created.
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buf = new byte[65536];
                // read returns -1 at the end of the file and, with a non-empty buffer, never 0, so
                // the loop stops only at the end.
                for(int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies a file into destDir under the same name. Unless overwrite is set,
     * a copy that is at least as new as the source is left as it is.
     */
    public static void copyFile(File src, File destDir, boolean overwrite) throws IOException {
        File dest = new File(destDir, src.getName());
        // A copy of the same date or newer counts as current; a missing copy is always made.
        if(!overwrite && dest.exists() && dest.lastModified() >= src.lastModified()) {
            return;
        }
        copyFile(src, dest);
    }

    public static void copyFile(String srcPath, File destDir, boolean overwrite) throws IOException {
        copyFile(new File(srcPath), destDir, overwrite);
    }

    /**
     * Copies the files and directories of src into destDir, recursively,
     * creating destDir if needed.
     */
    public static void copyDirectoryContent(File src, File destDir, boolean overwrite) throws IOException {
        // An existing destDir is fine, because mkdirs only creates what is missing.
        destDir.mkdirs();
        File[] files = src.listFiles();
        // listFiles returns null when src is not a directory or cannot be read.
        if(files == null) throw new IOException("Cannot list " + src);
        for(int i=0; i<files.length; i++) {
            if(files[i].isDirectory()) {
                copyDirectoryContent(files[i], new File(destDir, files[i].getName()), overwrite);
            } else {
                copyFile(files[i], destDir, overwrite);
            }
        }
    }

    /**
     * Returns the newest modification date of a file or directory and of
     * everything below it.
     */
    public static long deepLastModified(File file) {
        long newest = file.lastModified();
        // listFiles returns null for a plain file, and that ends the recursion.
        File[] files = file.listFiles();
        if(files != null) {
            for(int i=0; i<files.length; i++) {
                newest = Math.max(newest, deepLastModified(files[i]));
            }
        }
        return newest;
    }
}
