/*
 * Copies the variables of a script-driven album build into typed public fields, so Java code can
 * read them directly instead of looking each one up by name. The constructor stores the engine and
 * calls quickUpdate, which reads album-wide values from the engine's globalVariables map and takes
 * the interpreter's current namespace. updateVars runs quickUpdate again, then reads per-page
 * values from that namespace through getVariable. The fields are snapshots: they only change when
 * updateVars or quickUpdate runs, so callers must call updateVars before reading page values such
 * as current, imageNum or nextPage.
 */
package se.dradedex.jalbum;

import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

import se.dradedex.util.SmartResourceBundle;

public class CompiledScript {

    protected CompiledScript(AlbumBean e) {
        engine = e;
        quickUpdate();
    }

    /**
     * Namespace of the engine's interpreter, taken again on every quickUpdate so per-page lookups
     * always go to the namespace the engine currently uses.
     */
    private NameSpace namespace;

    /**
     * Set by the constructor, then replaced in quickUpdate by the "engine" entry of the global
     * variables map.
     */
    public AlbumBean engine;
    public JAlbumFrame window;
    public PrintWriter out;
    public SmartResourceBundle texts; // Skin resource bundle

    // Strings
    public String generator;
    public String generatorUrl;
    public String internalVersion;
    public String styleFile;
    public String skin;
    public String style;
    public String currentDate;
    public String textEncoding; // Character encoding used for output files
    public String language;
    public String label;
    public String fileName;

    // Numbers
    public int maxImageWidth;
    public int maxImageHeight;
    public int maxThumbWidth;
    public int maxThumbHeight;
    public int rows;
    public int cols;
    public int totalAlbumImages; // Total number of images in the whole album
    public int totalImages; // Total number of images in this index
    public int totalIndexes; // Total number of indexes
    public int indexNum;
    public int imageNum;
    public int originalWidth;
    public int originalHeight;
    public int imageWidth; // Width for scaled image
    public int imageHeight; // Height for scaled image
    public int thumbWidth; // Width for thumbnails
    public int thumbHeight; // Height for thumbnails

    // Dirs and files
    public File programDirectory;
    public File skinDirectory;
    public File rootImageDirectory;
    public File rootOutputDirectory;
    public File resDirectory;
    public File skinResDirectory;
    public File outputDirectory;
    public File imageDirectory;
    public File currentFile;
    public File[] files;

    // Paths
    public String resPath;
    public String rootPath;
    public String originalPath;
    public String thumbPath; // Path to thumbnails dir
    public String closeupPath;
    public String imagePath; // Path to scaled images dir
    public String iconPath;

    // Pages
    public String nextIndexPage;
    public String previousIndexPage;
    public String parentIndexPage;
    public String firstIndexPage;
    public String lastIndexPage;
    public String nextPage;
    public String currentPage;
    public String previousPage;

    // Collections
    public Map current, previous, next, meta, application, album, fileVariables;

    /**
     * Looks up any script variable by name and returns it with BeanShell primitive wrappers
     * removed, for names that have no field of their own.
     */
    public Object get(String v) {
        try {
            return getVariable(v);
        } catch (UtilEvalError ex) {
            return new RuntimeException(ex.toString());
        }
    }

    /**
     * Turns a missing value into a default, for example getInt(null, 1) gives 1 and getInt(7, 1)
     * gives 7.
     */
    private int getInt(Integer i, int def) {
        return (i != null) ? i.intValue() : def;
    }

    private int getInt(Integer i) {
        return getInt(i, 0);
    }

    /**
     * Primitive.unwrap turns a BeanShell-wrapped primitive into its boxed Java value, so the
     * Integer casts in updateVars get an Integer rather than a wrapper.
     */
    private Object getVariable(String name) throws UtilEvalError {
        Object o = namespace.getVariable(name);
        return Primitive.unwrap(o);
    }

    /**
     * Reads album-wide settings from the engine's globalVariables map; each cast throws
     * ClassCastException if a key holds a value of another type, and missing integer keys read as
     * 0.
     */
    private void quickUpdate() {
        Map c = engine.globalVariables;
        namespace = engine.interpreter.getNameSpace();

        generator = (String) c.get("generator"); // String
        generatorUrl = (String) c.get("generatorUrl"); // String

        internalVersion = (String) c.get("internalVersion"); // String

        styleFile = (String) c.get("styleFile"); // String
        skin = (String) c.get("skin"); // String
        style = (String) c.get("style"); // String

        maxImageWidth = getInt((Integer) c.get("maxImageWidth"));
        maxImageHeight = getInt((Integer) c.get("maxImageHeight"));
        maxThumbWidth = getInt((Integer) c.get("maxThumbWidth"));
        maxThumbHeight = getInt((Integer) c.get("maxThumbHeight"));

        rows = getInt((Integer) c.get("rows"));
        cols = getInt((Integer) c.get("cols"));

        // The engine field is reassigned here, before files and fileVariables are read below, so
        // those two come from the engine found in the map, not necessarily from the one given to
        // the constructor.
        engine = (AlbumBean) c.get("engine"); // AlbumBean
        window = (JAlbumFrame) c.get("window"); // JAlbumFrame

        album = (Map) c.get("album"); // Map
        application = (Map) c.get("application"); // Map
        programDirectory = (File) c.get("programDirectory"); // File
        skinDirectory = (File) c.get("skinDirectory"); // File
        rootImageDirectory = (File) c.get("rootImageDirectory");
        rootOutputDirectory = (File) c.get("rootOutputDirectory");
        resDirectory = (File) c.get("resDirectory"); // File

        skinResDirectory = (File) c.get("skinResDirectory"); // File
        currentDate = (String) c.get("currentDate"); // String

        totalAlbumImages = getInt((Integer) c.get("totalAlbumImages"));
        textEncoding = (String) c.get("textEncoding"); // String

        texts = (SmartResourceBundle) c.get("texts"); // SmartResourceBundle

        // From engine session
        files = engine.files; // File[]
        fileVariables = engine.fileVariables; // Map
    }

    /**
     * quickUpdate must run first so that namespace points at the interpreter's current namespace
     * before the per-page reads. A lookup error stops the reads partway, so fields assigned before
     * the failing name hold new values and later ones keep their old values, and the error is
     * rethrown as a RuntimeException.
     */
    public void updateVars() {
        quickUpdate();
        try {
            out = (PrintWriter) getVariable("out");
            files = (File[]) getVariable("files");
            resPath = (String) getVariable("resPath");
            current = (Map) getVariable("current");
            previous = (Map) getVariable("previous");
            next = (Map) getVariable("next");
            meta = (Map) getVariable("meta");
            outputDirectory = (File) getVariable("outputDirectory");
            imageDirectory = (File) getVariable("imageDirectory");
            // These two default to 1, so a build that never set them reads as one index page,
            // numbered 1; the size and position values below default to 0.
            totalIndexes = getInt((Integer) getVariable("totalIndexes"), 1);
            indexNum = getInt((Integer) getVariable("indexNum"), 1);
            nextIndexPage = (String) getVariable("nextIndexPage");
            previousIndexPage = (String) getVariable("previousIndexPage");
            parentIndexPage = (String) getVariable("parentIndexPage");
            firstIndexPage = (String) getVariable("firstIndexPage");
            lastIndexPage = (String) getVariable("lastIndexPage");
            rootPath = (String) getVariable("rootPath");
            language = (String) getVariable("language");
            imageNum = getInt((Integer) getVariable("imageNum"), 0);
            currentFile = (File) getVariable("currentFile");
            originalWidth = getInt((Integer) getVariable("originalWidth"), 0);
            originalHeight = getInt((Integer) getVariable("originalHeight"), 0);
            imageWidth = getInt((Integer) getVariable("imageWidth"), 0);
            imageHeight = getInt((Integer) getVariable("imageHeight"), 0);
            thumbWidth = getInt((Integer) getVariable("thumbWidth"), 0);
            thumbHeight = getInt((Integer) getVariable("thumbHeight"), 0);
            totalImages = getInt((Integer) getVariable("totalImages"));
            nextPage = (String) getVariable("nextPage");
            currentPage = (String) getVariable("currentPage");
            previousPage = (String) getVariable("previousPage");
            originalPath = (String) getVariable("originalPath");
            thumbPath = (String) getVariable("thumbPath");
            closeupPath = (String) getVariable("closeupPath");
            imagePath = (String) getVariable("imagePath");
            iconPath = (String) getVariable("iconPath");
            fileName = (String) getVariable("fileName");
            label = (String) getVariable("label");
        } catch (UtilEvalError err) {
            throw new RuntimeException(err.toString());
        }

    }
}
