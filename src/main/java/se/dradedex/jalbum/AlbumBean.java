package se.dradedex.jalbum;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.ParseException;
import bsh.Primitive;
import bsh.TargetError;
import bsh.UtilEvalError;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDescriptor;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.iptc.IptcDirectory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import marcoschmidt.ImageInfo;

import se.dradedex.explorer.JAlbumObject;
import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Replacer;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;
import se.dradedex.util.SmartResourceBundle;

/**
 * The AlbumBean is a raw engine without any GUI included.
 * It is meant to be used by for example batch scripts.
 * <p>
 * Configure the engine with its setters and call
 * <code>makeAlbum</code> to do the actual generation.
 * <p>
 * Listening to the progress is done using the
 * <code>addAlbumBeanListener</code>.
 * 
 */
public class AlbumBean implements java.io.Serializable, java.awt.image.ImageObserver {
    private static final String FOLDER_FILE = "folder.gif";
    private static final String STYLES_FILE = "styles.css";
    private static final String DEFAULT_INDEX_PAGE_NAME = "index";

    private String characterEncoding;
    
    private String directory;
    private String outputDirectory;
    private String thumbDirectory;
    private String imageLinking;
    private String slideDirectory;
    private String closeupDirectory;
    private String skin;
    private String style;
    private String resourceDirectory;
    private String thumbnailPrefix;
    private String closeupPrefix;
    private String pageExtension;
    private String indexPageName;
    private String remoteDirectory;
    private String webRoot;
    private String ftpWebDirectory;   
    private String ftpUser;
    private String ftpPassword;
    private String ftpServer;
    private String imageOrdering;
    private String thumbSize;
    private String imageSize;
    private String textEncoding;
    private String dateFormat;
    private String ignorePattern;

    private String lastThumbSize;
    private String lastImageSize;
    
    private boolean useThumbForFolderIcon;
    private boolean copyOriginals;
    private boolean sameDirectory;
    private boolean highQualityScaling;
    boolean  highQualityThumbs;
    private boolean excludeByDefault;
    private boolean ftpForceUTF8;
    private boolean savePassword;
    private boolean secureFtp;
    private boolean passiveMode;
    private boolean alwaysUploadPages;
    private boolean includeDirectories;
    private boolean reverseOrder;
    private boolean updatedDirsOnly;
    private boolean directoriesFirst;
    private boolean metaData;
    private boolean slides;
    private boolean writeUTF8;

    private boolean subdirs;
    private boolean urlEncode;
    private boolean appendImages;
    private boolean progressiveMode;
    private boolean classicReaders;
    private boolean useLayoutHints;

    boolean textFileComment;
    boolean jpegComment;
    boolean iptcCaption;
    boolean exifUserComment;    
    boolean exifImageDescription;    
    
    private int qualityPercent;
    private int cols;
    private int rows;
    int indexNum;
    private int ftpPort;
    private int totalFiles;
    private int processedFiles;
    private int nThreads;

    Dimension thumbDim;
    Dimension imageDim;
    
    private Map album;
    private Map userVariables;
    private Map skinVariables;

    private Map extras;
    Map fileVariables;

    static Image filmImage;
    
    File[] files;
    private File rootImageDir;
    private File rootOutputDir;    
    private File resDir;
    private File srcResDir;
    private File skinDir;
    private File slidesDir;

    private LinkedList filters;
    private Comparator customImageOrdering;

    Scope indexVariables;
    Scope globalVariables;
    
    TemplateParser parser;
    AlbumObjectFactory albumObjectFactory;
    private ImageInfoFormatter formatter = new ImageInfoFormatter();


    private boolean frames;
    private String framesetPageName;

    /**
     * Listeners are not serialized, so the field is null after deserialization; every use checks
     * for that.
     */
    private transient Vector albumBeanListeners;
    private DateFormat df;

    static final String GIFS_DIR = "gifs";
    public static final String LINK_SCALED = "LinkScaled";
    public static final String LINK_ORIGINALS = "LinkOriginals";
    public static final String LINK_ORIGINALS_VIA_SCALED = "LinkOriginalsViaScaled";
    public static final String ORDER_BY_NAME = "OrderByName";
    public static final String ORDER_BY_SIMPLE_NAME = "OrderBySimpleName";
    public static final String ORDER_BY_DATE = "OrderByDate";

    public static final String PRODUCT_DISPLAY_VERSION = "6.4";
    public static final String PRODUCT_INTERNAL_VERSION = "6.4";
    public static final String CUSTOM_ORDER_FILE = "albumfiles.txt";

    int indexImageCount;
    int currentRows;
    int imagesPerIndex;
    
    Interpreter interpreter;
    Object using;
    
    private Config cfg;

    /**
     * Creates a new album engine, using default values for all parameters.
     */
    public AlbumBean() {
        cfg = Config.getConfig();
        thumbSize = "120x120";
        imageSize = "800x800";
        thumbDim = new Dimension(120,120);
        imageDim = new Dimension(800,800);
        cols = 6;
        rows = 4;
        qualityPercent = 75;
        progressiveMode = false;
        classicReaders = true;
        useThumbForFolderIcon = false;
        // This default equals the cap that setNThreads enforces.
        nThreads = Runtime.getRuntime().availableProcessors();
        slides = true;
        dateFormat = "";
        highQualityScaling = false;
        subdirs = true;
        appendImages = false;	
        updatedDirsOnly = false;
        excludeByDefault = false;
        indexPageName = DEFAULT_INDEX_PAGE_NAME;
        urlEncode = false;
        imageOrdering = ORDER_BY_DATE;
        metaData = true;
        sameDirectory = false;	
        outputDirectory = "album";
        imageLinking = LINK_SCALED;
        skin = "Chameleon";
        style = "Black.css";
        resourceDirectory = "res";
        thumbDirectory = "thumbs";
        closeupDirectory = "slides";
        slideDirectory = "slides";
        thumbnailPrefix = "";
        closeupPrefix = "";
        pageExtension = ".html";
        includeDirectories = true;
        userVariables = new PrintSafeHashMap();
        skinVariables = new PrintSafeHashMap();
        extras = new PrintSafeHashMap();
        remoteDirectory = "album";
        webRoot = "http://www.yoursite.com";   
        ftpWebDirectory = "";
        ftpForceUTF8 = false;
        savePassword = true;
        secureFtp = false;	
        passiveMode = true;
        alwaysUploadPages = true;
        filters = new LinkedList();	
        ftpPort = 21;
        writeUTF8 = false;
        useLayoutHints = true;
        directoriesFirst = true;
        ignorePattern = "\\..*";
        textFileComment = true;
        jpegComment = false;
        iptcCaption = true;
        exifUserComment = true;
        highQualityThumbs = true;
        exifImageDescription = false;
        df = new SimpleDateFormat();
        skinDir = new File(cfg.skinsDir, skin);        
        textEncoding = System.getProperty("file.encoding");
        // These two platform defaults are mapped to ISO-8859-1 through setTextEncoding, which also
        // updates the system property.
        if (textEncoding.equals("MacRoman") || textEncoding.equals("Cp1252")) {
            setTextEncoding("ISO-8859-1");
        }
        // Runs last because the plugin class loader is built from skinDir.
        initInterpreter();
    }
    
    /**
     * Appends the given AlbumBeanListener.
     * @param l the listener
     */
    public synchronized void addAlbumBeanListener(AlbumBeanListener l) {
        // Copy-on-write: the fire methods iterate whichever Vector they read, so listeners added
        // or removed during an event take effect from the next event. Adding a listener that is
        // already registered does nothing.
        Vector v = albumBeanListeners == null ? new Vector(2) : (Vector) albumBeanListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            albumBeanListeners = v;
        }
    }

    /**
     * Adds a filter at the specified stage.
     * @param filter the new filter
     * @param stage the stage this filter will be applied at
	 * @return true if the filter was successfully added
     */
    public boolean addFilter(JAFilter filter, int stage) {
    	// Always returns true. Duplicates are allowed, and filters of one stage run in the order
    	// they were added.
    	filters.addLast(new JAFilterNode(filter, stage));
        return true;
    }

    /**
     * Adds a filter at stage 2 (scaled image).
     * @param filter the new filter
     */
    public void addFilter(JAFilter filter) {
        addFilter(filter, JAFilter.ALL_POSTSCALE_STAGE);
    }

    /**
     * Fills imageWidth/Height and thumbWidth/Height as they will be after scaling and filtering.
     * It requires originalWidth, originalHeight and optionally orientation to be in vars already;
     * registerVariables puts them there.
     */
    private void addFilteredImageSizes(File file, Scope vars) throws java.io.IOException {
        boolean hasIcon = FileFilters.hasIcon(file);

        // A .THM sidecar beside the file means the thumbnail is made from a real image, so the
        // filter stages apply even for files that have a type icon.
        File repFile = new File(file.getParentFile(), IO.baseName(file.getName())+ ".THM");
        if (repFile.exists()) hasIcon = false;

        int originalWidth = ((Integer)vars.get("originalWidth")).intValue();
        int originalHeight = ((Integer)vars.get("originalHeight")).intValue();
        String orientation = (String) vars.get("orientation");
        Dimension imageDim;
        Dimension closeupDim;
        // A non-normal orientation on a landscape-stored image means the picture is shown upright,
        // so width and height swap. For example, 3000x2000 becomes 2000x3000 before fitting. The
        // test must stay in step with the rotation condition in makeThumbs.
        if (orientation != null && !orientation.equals("normal") && originalWidth > originalHeight) {
            imageDim = new Dimension (originalHeight, originalWidth);
        } else {
            imageDim = new Dimension (originalWidth, originalHeight);
        }
        closeupDim = imageDim;
        // The constructor and setImageLinking only ever store one of the three LINK_ constants
        // themselves. That is why imageLinking can be compared by identity here and elsewhere in
        // this class. Assigning the field any other String instance, even an equal one, would send
        // these checks down the wrong branch.
        if (imageLinking != LINK_ORIGINALS) {
            imageDim = closeupDim = calcDimension (imageDim.width, imageDim.height, this.imageDim);

            if (!hasIcon) {
                imageDim = getFilteredSize (imageDim, vars, JAFilter.ALL_PRESCALE_STAGE);
                imageDim = getFilteredSize (imageDim, vars, JAFilter.ALL_POSTSCALE_STAGE);
                // Closeup filters act on the already post-scaled size, just as stage 3 filters in
                // makeThumbs act on the post-scaled image.
                closeupDim = getFilteredSize (imageDim, vars, JAFilter.CLOSEUPS_POSTSCALE_STAGE);
            }
            vars.put ("imageWidth", new Integer(closeupDim.width));
            vars.put ("imageHeight", new Integer(closeupDim.height));
        } else {
            vars.put ("imageWidth", new Integer(originalWidth));
            vars.put ("imageHeight", new Integer(originalHeight));
        }
        // The thumbnail box is fitted to the scaled, filtered image size, not the original. With
        // LINK_ORIGINALS, imageDim is the unscaled original (after any orientation swap).
        Dimension thumbDim = calcDimension (imageDim.width, imageDim.height, this.thumbDim);

        if (!hasIcon) {
            // The thumbnail pre-scale filters may change the size, so the thumbnail is re-fitted
            // to the result before the post-scale filters run.
            imageDim = getFilteredSize(imageDim, vars, JAFilter.THUMBNAILS_PRESCALE_STAGE);
            thumbDim = calcDimension (imageDim.width, imageDim.height, this.thumbDim);

            thumbDim = getFilteredSize(thumbDim, vars, JAFilter.THUMBNAILS_POSTSCALE_STAGE);
        }
        vars.put ("thumbWidth", new Integer(thumbDim.width));
        vars.put ("thumbHeight", new Integer(thumbDim.height));
    }

    /**
     * The global variables are built freshly on each run. "window" may be null, and "explorer" is
     * added only when it is not; then it must be a JAlbumFrame.
     */
    void addGlobals(Map vars) {
        vars.put ("generator", "JAlbum " + PRODUCT_DISPLAY_VERSION);
        vars.put ("generatorUrl", "http://photo-generator.example");
        vars.put ("internalVersion", PRODUCT_INTERNAL_VERSION);
        vars.put ("styleFile", STYLES_FILE);

        vars.put ("skin", skin);
        if (style != null) {
            vars.put ("style", style);
        }
        vars.put ("maxImageWidth", new Integer(imageDim.width));
        vars.put ("maxImageHeight", new Integer(imageDim.height));
        vars.put ("maxThumbWidth", new Integer(thumbDim.width));
        vars.put ("maxThumbHeight", new Integer(thumbDim.height));
        vars.put ("rows", new Integer(rows));
        vars.put ("cols", new Integer(cols));

        vars.put ("engine", this);

        vars.put ("window", JAlbum.comp);
        if (JAlbum.comp != null) {
            vars.put ("explorer", ((JAlbumFrame)JAlbum.comp).editPanel.explorer);
        }
        vars.put ("album", album);
        vars.put ("application", application);

        vars.put ("programDirectory", cfg.progDir.getAbsoluteFile());
        vars.put ("skinDirectory", skinDir);
        vars.put ("rootImageDirectory", rootImageDir);
        vars.put ("rootOutputDirectory", rootOutputDir);  
        if (resDir != null) vars.put ("resDirectory", resDir);        
        if (srcResDir != null) vars.put ("skinResDirectory", srcResDir);
        vars.put ("currentDate", df.format(new Date()));
        vars.put ("totalAlbumImages", new Integer(totalFiles));
        // Reports the encoding pages are actually written in, which is UTF-8 whenever writeUTF8 is
        // set.
        vars.put ("textEncoding", writeUTF8 ? "UTF-8" : textEncoding);
        
        addInternationalTexts(vars);
    }

    /**
     * Same comment precedence as readComment for EXIF and IPTC. The comment is set to null when
     * EXIF holds neither value.
     */
    private void addImageInfo(File file, Metadata metadata, Map variables) throws MetadataException {
        formatter.setMetadata(metadata);
        formatter.setDateFormat(df);
        if (metadata.containsDirectory(ExifDirectory.class)) {
            Directory dir = metadata.getDirectory(ExifDirectory.class);
            ExifDescriptor desc = new ExifDescriptor(dir);
            String comment = null;
            if (exifUserComment) comment = desc.getUserCommentDescription ();
            if (exifImageDescription) {
                if (!exists(comment)) {
                    comment = (String) formatter.format (ExifDirectory.TAG_IMAGE_DESCRIPTION);
                }
            }
            variables.put ("comment", comment);
            variables.put ("originalDate",  formatter.format (ExifDirectory.TAG_DATETIME_ORIGINAL));
            variables.put ("resolution",  formatter.format (ExifDirectory.TAG_EXIF_IMAGE_WIDTH) + " x "
                    + formatter.format (ExifDirectory.TAG_EXIF_IMAGE_HEIGHT));
            variables.put ("flash",  desc.getFlashDescription());
            variables.put ("focalLength",  formatter.format (ExifDirectory.TAG_FOCAL_LENGTH));
            variables.put ("exposureTime",  formatter.format (ExifDirectory.TAG_EXPOSURE_TIME));
            variables.put ("aperture",  formatter.format (ExifDirectory.TAG_FNUMBER));
            variables.put ("focusDistance",  formatter.format(ExifDirectory.TAG_SUBJECT_DISTANCE));
            variables.put ("meteringMode", desc.getDescription (ExifDirectory.TAG_METERING_MODE));
            variables.put ("cameraMake", formatter.format(ExifDirectory.TAG_MAKE));
            variables.put ("cameraModel", formatter.format(ExifDirectory.TAG_MODEL));
            variables.put ("sensorType", formatter.format(ExifDirectory.TAG_SENSING_METHOD));
            variables.put ("compressionLevel", formatter.format(ExifDirectory.TAG_COMPRESSION_LEVEL));

            variables.put ("originalWidthDpi", formatter.format(ExifDirectory.TAG_X_RESOLUTION));
            variables.put ("originalHeightDpi", formatter.format(ExifDirectory.TAG_Y_RESOLUTION));
            variables.put ("isoEquivalent", formatter.format(ExifDirectory.TAG_ISO_EQUIVALENT));

            variables.put ("orientation", dir.getString(ExifDirectory.TAG_ORIENTATION));
        }
        // The five IPTC keys are always present, as empty strings when the image has no IPTC
        // directory.
        String author                 = "";
        String objectName             = "";
        String keywords               = "";
        String copyright              = "";
        String category               = "";
        if (metadata.containsDirectory(IptcDirectory.class)) {
            Directory dir = metadata.getDirectory(IptcDirectory.class);
            String iptcComment = dir.getString(IptcDirectory.TAG_CAPTION);
            if (iptcCaption && exists(iptcComment)) {
                variables.put ("comment", iptcComment);
            }
            author          = dir.getString(IptcDirectory.TAG_WRITER);
            objectName      = dir.getString(IptcDirectory.TAG_OBJECT_NAME);
            keywords        = dir.getString(IptcDirectory.TAG_KEYWORDS);
            copyright       = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE);
            category        = dir.getString(IptcDirectory.TAG_CATEGORY);
        }
        variables.put ("author", author);
        variables.put ("objectName", objectName);
        variables.put ("keywords", keywords);
        variables.put ("copyright", copyright);
        variables.put ("category", category);
        if (metadata.containsDirectory(ExifDirectory.class) ||
                metadata.containsDirectory(IptcDirectory.class)) {
            // "meta" is set only when EXIF or IPTC data exists, so templates can test it for
            // existence.
            variables.put("meta", new MetaObjectCache(file, null));
        }
    }

    /**
     * Puts the link variables for one entry into vars and returns the file whose pixels represent
     * it (the image, its .THM sidecar, a folder icon or a type icon). The returned file is what
     * sizes are measured from.
     */
    private File addImageLinks(File file, Scope vars, File outputDir, File fromDir, boolean inSlides) throws IOException {
        // From index pages, images live under the slides folder. From slide pages (inSlides),
        // everything else is one level up. For a.png: index page thumbPath "thumbs/a.jpg" and
        // imagePath "slides/a.jpg"; slide page "../thumbs/a.jpg" and "a.jpg".
        String toSlides = inSlides ? "" : (slideDirectory + "/");
        String fromSlides = inSlides ? "../" : "";

        File representationFile;
        String fileName = file.getName();
        String label = IO.baseName(fileName);

        String imagePath = null;
        String closeupPath = null;
        String originalPath = null;
        String iconPath = null;
        String resPath = resDir != null ? IO.relativePath (resDir, fromDir) : fromSlides + "gifs";

        File thmFile = new File(file.getParentFile(), IO.baseName(file.getName())+ ".THM");
        String thumbPath;
        if (file.isDirectory()) {
            closeupPath = fromSlides + encode(file.getName()) + "/" + getJAlbumWeb();
            AlbumObject ao = albumObjectFactory.createInstance(file);
            representationFile = ao.getRepresentingIconFile();
            // Skins whose name contains "ExhibitPlus" always get the generic folder icon.
            if (representationFile != null && skin.indexOf("ExhibitPlus") < 0) {
                // The representing image's thumbnail is found by mirroring its path from the image
                // root into the output root and taking the thumbnail folder beside it.
                String relPart = IO.relativePath (representationFile, rootImageDir);
                File f = new File(rootOutputDir, relPart).getParentFile();
                f = new File(f, thumbDirectory);
                f = new File(f, thumbnailPrefix + jpegName(representationFile.getName()));
                thumbPath = imagePath = encode(IO.relativePath (f, fromDir));
            } else {
                iconPath = thumbPath = imagePath = resPath + '/' + FOLDER_FILE;
                representationFile = new File (srcResDir, FOLDER_FILE);
            }
        } else if (!isSupported(file)) {
            originalPath = getOriginalPath(file, fromDir, inSlides);
            closeupPath = originalPath;
            // An unsupported file with a .THM sidecar gets a thumbnail and scaled image made from
            // the sidecar, while its closeup links to the original.
            if (thmFile.exists()) {
                thumbPath = fromSlides + thumbDirectory + "/" + thumbnailPrefix + encode(jpegName(fileName));
                imagePath = toSlides + encode(jpegName(fileName));
                representationFile = thmFile;
            } else {
                // The type icon is copied into the resource folder so that resPath can reach it.
                representationFile = FileFilters.getIconFor(file);
                IO.copyFile(representationFile, resDir, false);
                iconPath = thumbPath = imagePath = resPath + '/' + representationFile.getName();
            }
        } else {
            thumbPath = fromSlides + thumbDirectory + "/" + thumbnailPrefix + encode(jpegName(fileName));
            if (thmFile.exists()) {
                representationFile = thmFile;
            } else {
                representationFile = file;
            }
            // A slide page exists whenever slides are on or originals are reached via scaled
            // images, so the closeup points at that page.
            if (slides || imageLinking == LINK_ORIGINALS_VIA_SCALED) {
                closeupPath = toSlides + encode(label)  + pageExtension;
            }
            // Image
            if (imageLinking == LINK_ORIGINALS) {
                imagePath = getOriginalPath(file, fromDir, inSlides);
                // Without slide pages, the closeup link goes straight to the image itself.
                if (!slides) {
                    closeupPath = imagePath;
                }
            } else if (imageLinking == LINK_ORIGINALS_VIA_SCALED) {
                imagePath = toSlides + encode(jpegName(fileName));
                originalPath = getOriginalPath(file, fromDir, inSlides);
            } else {
                imagePath = toSlides + encode(jpegName(fileName));
                if (!slides) {
                    closeupPath = toSlides + encode(jpegName(fileName));
                }
            }
        }
        vars.put ("thumbPath", thumbPath);
        if (iconPath != null) {
            vars.put ("iconPath", iconPath);
        }
        vars.put ("closeupPath", closeupPath);
        vars.put ("imagePath", imagePath);

        if (originalPath != null) {
            vars.put ("originalPath", originalPath);
        }

        return representationFile;
    }

    /**
     * Adds the texts from the skin resource files.
     * These resource files are saved in a texts directory of the skin directory.
     * <ul>
     * <li>texts.properties (default resources if no specific language file is found)</li>
     * <li>texts<i>.XX</i>.properties (<i>XX</i> is language id, such as en, fr, or ja)</li>
     * </ul>
     * All texts are put into the variables with text. prepended to the keyname, for example text.mykey.
     * The locale is taken from the extras value "language".
     * If no value exists for the attribute "language", the default locale will be used.
     * @param vars the variables into which all texts will be put
     */
     private void addInternationalTexts(Map vars) {
        try {
            Locale locale;
            // "language" in the user or skin variables picks the locale; otherwise the JVM default
            // is used.
            if (extras.containsKey("language")) {
                locale = new Locale((String)extras.get("language"), "");
            } else {
                locale = Locale.getDefault();
            }
            SmartResourceBundle texts = null;
            // The skin's "texts" subfolder is tried first, then the skin folder itself. If neither
            // holds the bundle, the outer catch leaves vars without any text entries.
            try {
                texts = SmartResourceBundle.getBundle (new File (skinDir, "texts"), "texts", locale);
            } catch (java.util.MissingResourceException ex) {
                texts = SmartResourceBundle.getBundle(skinDir, "texts", locale);
            }
            Iterator it = texts.getKeys().iterator();
            while (it.hasNext()) {
                String k = (String) it.next();
                vars.put("text." + k, texts.getString(k));
            }
            vars.put("texts", texts);
        } catch (java.util.MissingResourceException ex) {
        }
    }

    private void addOldJPEGComment(File file, Map vars) {
        try {
            ImageInfo ii = getImageInfo (file);
            String comment = "";
            int ncomm = ii.getNumberOfComments();
            for (int i=0; i<ncomm; i++) {
                // Several comments are joined with ", ". Any failure leaves vars unchanged.
                if (i > 0) comment += ", ";
                comment += ii.getComment(i);
            }
            if (exists(comment)) {
                // Comments starting with one of the known software or camera stamps are not used
                // as captions.
                if (!isCopyright(comment)) {
                    vars.put ("comment", comment);
                }
            }
        } catch (Throwable t) {
            // Ignore any exceptions or errors here
        }

    }

    /**
     * This runs after makeIndexPages has written the index pages. For each file it overwrites
     * thumbPath, imagePath, closeupPath, originalPath, resPath and stylePath with paths relative
     * to the slides directory, which the slide pages rendered later in makeThumbs need. Running it
     * before the index pages would put slide-relative links on them.
     */
    private void adjustImageLinks(File outputDir, File[] files) throws IOException {
        if (slides) {
            File slidesDir = new File(outputDir, this.slideDirectory);

            // Slide pages sit one level below the folder's pages, so the fallback resource path
            // climbs one level.
            String resPath =  resDir != null ? IO.relativePath (resDir, slidesDir) : "../gifs";
            String stylePath = resDir != null ? IO.relativePath (resDir, slidesDir) + '/' + STYLES_FILE : "../styles.css";
             
            // Only files are passed here, so slide navigation (previous, next, first, last) skips
            // folders.
            for (int i=0 ; i< files.length ; i++) {
                Scope locals = (Scope)fileVariables.get(files[i]);
                locals.put("resPath", resPath);
                locals.put("stylePath", stylePath);
                addImageLinks (files[i], locals, outputDir, new File (outputDir, slideDirectory), true);
                locals.put ("files", files);
                locals.put ("current", fileVariables.get(files[i]));
                if (i > 0) locals.put ("previous", fileVariables.get(files[i-1]));
                if (i<files.length-1) locals.put ("next", fileVariables.get(files[i+1]));
                locals.put ("imageNum", new Integer(i+1));
                locals.put ("currentFile", files[i]);
                locals.put ("totalImages", new Integer(files.length));

                if (i > 0) locals.put ("previousPage", encode(getSlideName(files[i-1])));
                locals.put ("currentPage", encode(getSlideName(files[i])));
                if (i < files.length-1) locals.put ("nextPage", encode(getSlideName(files[i+1])));

                locals.put ("firstPage", encode(getSlideName(files[0])));
                locals.put ("lastPage", encode(getSlideName(files[files.length-1])));
            }
        }
    }
    
    private String attemptRelativePath(File file, File fromDir) {
        String rel = IO.relativePath (file, fromDir);
        File relativeFile = new File(rel);
        // When no relative path exists, for instance across drives, the absolute path becomes a
        // file: URL without URL encoding.
        if (relativeFile.isAbsolute())
            return "file:" + rel;
        return encode(rel);
    }

    /**
     * Fits width x height inside the box, keeping the aspect ratio, and never enlarges. For
     * example, 3000x2000 in 800x800 gives scales 3.75 and 2.5; dividing by 3.75 gives 800x533,
     * with the fraction truncated. scaleToFit uses the same arithmetic, so predicted and real
     * sizes agree.
     */
    static Dimension calcDimension (int width, int height, Dimension boundingBox) {
        if (width > boundingBox.width || height > boundingBox.height) {
            double widthScale = (double) width / (double) boundingBox.width;
            double heightScale = (double) height / (double) boundingBox.height;
            double maxScale = Math.max(widthScale, heightScale);
            return new Dimension ((int) (width / maxScale), (int) (height / maxScale));

        } else {
            return new Dimension(width, height);
        }
    }

    /**
     * Drawing onto TYPE_INT_RGB drops any alpha channel. The result shares no pixels with the
     * input, so later drawing on it leaves the input unchanged.
     */
    private static BufferedImage copyImage(BufferedImage im) {
        BufferedImage bi = new BufferedImage (im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage (im, 0, 0, null);
        return bi;
    }

    /**
     * Counts all images in the directory and optionally all subdirectories.
     * @param dir the directory to count images in
     * @return the number of files
     */
    public int countFiles (File dir) throws IOException {
        int counter = 0;
        FileCollection fc = new FileCollection (this, dir);
        File [] filesDirs = fc.listFiles(new AlbumFileFilter (this, getInterpretedOutputDirectory (), ignorePattern));
        // A null listing counts as zero.
        if (filesDirs == null) return 0;
        for (int i=0; i<filesDirs.length; i++) {
            if (filesDirs[i].isDirectory()) {
                // Folders themselves are not counted, only the files under them, and only when
                // subfolders are processed.
                if (subdirs) {
                    counter += countFiles (filesDirs[i]);
                }
            } else {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Counts exactly as countFiles does, and recurses through it.
     */
    int countFilesAndlinkDirectories(File dir) throws IOException {
         int counter = 0;
        FileCollection fc = new FileCollection (this, dir);
        File [] filesDirs = fc.listFiles(new AlbumFileFilter (this, getInterpretedOutputDirectory (), ignorePattern));
        if (filesDirs == null) return 0;
        for (int i=0; i<filesDirs.length; i++) {
            if (filesDirs[i].isDirectory()) {
                if (subdirs) {
                    counter += countFiles (filesDirs[i]);
                }
            } else {
                counter++;
            }
        }
        return counter;
    }

    BufferedImage createBufferedImage (Image img, int iw, int ih) {
        BufferedImage bi = new BufferedImage (iw, ih, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage (img, 0, 0, this);
        return bi;
    }

    BufferedImage createBufferedImage (Image img) {
        // The image must already report its size; AWT's getWidth and getHeight return -1 until it
        // is known.
        int iw = img.getWidth(this);
        int ih = img.getHeight(this);
        return createBufferedImage (img, iw, ih);
    }


    /**
     * meta.properties "folderIcon" names the image. An optional "folderIconDirectory" is taken
     * relative to the folder. A name that points to a folder is followed recursively. Any IO
     * failure yields null.
     */
    private File doGetFolderThumbnailFile(File file) {
        try {
            Map props = getFolderProperties (file);
            String fileName = (String)props.get("folderIcon");
            if (!exists(fileName)) return null;
            String directoryName = (String)props.get("folderIconDirectory");
            File dir = file;
            if (exists(directoryName)) {
                dir = new File (file, directoryName);
            }
            File f = new File (dir, fileName);
            if (!f.exists()) return null;
            if (f.isDirectory()) {
                return getFolderThumbnailFile (f);
            } else {
                return f;
            }
        } catch (IOException ex) {
        }
        return null;
    }

    /**
     * ParseException and TargetError are subclasses of EvalError in BeanShell, so they must be
     * caught first. An OperationAbortedException thrown inside a script is passed on unwrapped, so
     * an abort stops generation instead of showing up as a template error.
     */
    Object doProcessExpression (String expr) throws ElementException {
        try {
            return interpreter.eval (expr);
        } catch (ParseException e) {
            throw new ElementException (e.getMessage() + "\n\nDetails:\n" + e.getErrorSourceFile());
        } catch (TargetError e) {
        	Throwable t = e.getTarget();
        	if (t instanceof OperationAbortedException)
        		throw ((OperationAbortedException)t);
            String s = "Exception caused by line " + e.getErrorLineNumber() + ": "
                    + e.getTarget() + "\n\nDetails:\n"
                    + e.getMessage();
            StringWriter sw = new StringWriter ();
            PrintWriter out = new PrintWriter (sw);
            e.getTarget().printStackTrace (out);
            out.close();
            throw new ElementException (s + "\n\nStack trace:\n" + sw.toString());
        } catch (EvalError e) {
            throw new ElementException ("Evaluation error on line " + e.getErrorLineNumber() + ":\n\nDetails:\n"
                    + e.getMessage());
        }
    }

    private String encode (String s) {
        if (!urlEncode) return s;
        return IO.urlEncode(s);
    }

    /**
     * Order is kept, and File.equals decides what matches. With no errors, the same array is
     * returned.
     */
    private File[] excludeErrorFiles(File[] files, Collection errorFiles) {
        if (errorFiles.size() == 0) return files;

        LinkedList remainingFiles = new LinkedList();
        for (int i=0; i<files.length; i++) {
            remainingFiles.addLast(files[i]);
        }
        remainingFiles.removeAll(errorFiles);
        files = new File[remainingFiles.size()];
        Iterator it = remainingFiles.iterator();
        int i=0;
        while (it.hasNext()) {
            files[i] = (File)it.next();
            i++;
        }
        return files;
    }

    /**
     * A whitespace-only string counts as absent.
     */
    private static boolean exists(String s) {
       return s != null && s.trim().length() > 0;
    }

    static Replacer fillReplacer (Replacer replacer, Map variables) {
        Iterator it = variables.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            // Null values and Map values get no $ replacement; maps are reachable only from
            // scripts.
            if (e.getValue() != null && !(e.getValue() instanceof Map)) {
                replacer.add("$" + e.getKey(), e.getValue().toString());
            }
        }
        return replacer;
    }

    /**
     * Returns an Iterator of all filters at the specified stage.
     * @param stage the stage to return filters for
     * @return an Iterator of JAFilters, without their stage
     * @see JAFilter
     */
    public Iterator filterIterator (int stage) {
        // The result is a snapshot holding the filters only, so later changes to the filter list
        // do not affect it.
        Iterator all = filters.iterator();
        LinkedList matching = new LinkedList();
        while (all.hasNext()) {
            JAFilterNode node = (JAFilterNode) all.next();
            if (node.stage == stage) {
                matching.addLast(node.filter);
            }
        }
        return matching.iterator();
    }

    protected void fireErrorOccured (Throwable t, File f) {
        if (albumBeanListeners != null) {
            // The Vector is replaced, never changed, once published, so indexing this local
            // reference sees a fixed list.
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((AlbumBeanListener)listeners.elementAt(i)).errorOccured (t, f);
            }
        }
    }

    protected void fireImageProcessingFinished (AlbumBeanEvent e) {
        if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((AlbumBeanListener)listeners.elementAt(i)).imageProcessingFinished(e);
            }
        }
    }

    protected void fireImageProcessingStarted (AlbumBeanEvent e) {
        if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((AlbumBeanListener)listeners.elementAt(i)).imageProcessingStarted(e);
            }
        }
    }

    /**
     * Returns the character encoding.
     * @return the character encoding.
     * @see #setCharacterEncoding
     */
    public String getCharacterEncoding () {
        return characterEncoding;
    }

    /**
     * Returns the closeup directory.
     * @return the closeup directory.
     */
    public String getCloseupDirectory () {
        return closeupDirectory;
    }

    /**
     * Returns the closeup prefix.
     * @return the closeup prefix.
     */
    public String getCloseupPrefix () {
        return closeupPrefix;
    }

    /**
     * Returns the number of columns on each page.
     * @return the number of columns.
     * @see #setCols
     */
    public int getCols () {
        return cols;
    }

    /**
     * Returns the image order that is used to order the images.
     * This is not used unless the image order is set to a value
     * that allows custom orderings.
     * @return the custom image order
     * @see #setCustomImageOrdering
     * @see #getImageOrdering
     * @see #setImageOrdering
     */
    public Comparator getCustomImageOrdering() {
        return customImageOrdering;
    }

    /**
     * Returns the date format used to format dates in templates.
     * @return the date format
     * @see #setDateFormat
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * Returns the image directory.
     * @return the image directory
     * @see #setDirectory
     */
    public String getDirectory () {
        return directory;
    }

    /**
     * Checks if the specified directory contains one of the known index files.
     * @param dir the directory to check for index files
     * @return the first matching file found or null if no index file exists in specified directory
     */
    private String getExistingWeb (File dir) {
        // The first existing name in this order wins, with the album's own page name first.
        String [] indexFiles = {getJAlbumWeb(), "index.htm" , "index.html", "index.jsp", "index.asp", "index.php3"};
        for (int i=0; i<indexFiles.length; i++) {
            File test = new File (dir, indexFiles[i]);
            if (test.exists()) {
                return indexFiles[i];
            }
        }
        return null;
    }

    /**
     * This mirrors processFilters for one stage, but only ModifiesSize filters take part, in the
     * order they were added. Predicted page sizes match the written images only if each such
     * filter reports the size its filter call produces.
     */
    Dimension getFilteredSize(Dimension size, Scope vars, int stage)
    {
        vars.put("stage", new Integer(stage));
        vars = vars.push(extras);
        Iterator it = filters.iterator();
        while (it.hasNext())
        {
            JAFilterNode node = (JAFilterNode)it.next();
            if (node.stage == stage && node.filter instanceof ModifiesSize)
                size = ((ModifiesSize)node.filter).getModifiedSize(size, vars);
        }
        return size;
    }

    /**
     * A folder without meta.properties yields an empty, mutable map, which registerFolderVariables
     * then changes.
     */
    static Map getFolderProperties(File dir) throws IOException {
        File mapFile = new File (dir, "meta.properties");

        if (mapFile.exists()) {
            return IO.readMapFile(mapFile);
        } else {
            return new HashMap();
        }
    }

    File getFolderThumbnailFile(File file) {
        File f = doGetFolderThumbnailFile(file);
        if (f == null  && useThumbForFolderIcon) {
            try {
                // With useThumbForFolderIcon, the first supported file in the folder's own
                // ordering stands in when no icon is configured. Folders are not searched.
                File [] files = listFiles (file, false, rootOutputDir);
                for (int i=0; i<files.length; i++) {
                    if (FileFilters.isFileSupported(files[i])) {
                        return files[i];
                    }
                }
                return f;
            } catch (IOException ex) {
            }
        }
        return f;
    }

    /**
     * Returns the FTP password.
     * @return the FTP password
     * @see #setFtpPassword
     */
    public String getFtpPassword () {
        return ftpPassword;
    }

    /**
     * Returns the FTP port.
     * @return the FTP port
     * @see #setFtpPort
     */
    public int getFtpPort () {
        return ftpPort;
    }

    /**
     * Returns the FTP server.
     * @return the FTP server
     * @see #setFtpServer
     */
    public String getFtpServer () {
        return ftpServer;
    }

    /**
     * Returns the FTP user.
     * @return the FTP user
     * @see #setFtpUser
     */
    public String getFtpUser () {
        return ftpUser;
    }

    /**
     * Returns the web directory on the FTP site.
     * @return the FTP web directory
     * @see #setFtpWebDirectory
     */
    public String getFtpWebDirectory () {
        return ftpWebDirectory;
    }

    /**
     * Returns the ignore file pattern.
     * For details about the pattern syntax see <code>AlbumFileFilter</code>.
     * @return the ignore pattern
     * @see #setIgnorePattern
     * @see se.dradedex.jalbum.AlbumFileFilter
     */
    public String getIgnorePattern () {
        return ignorePattern;
    }

    /**
     * The stream is closed right after parsing; the returned ImageInfo keeps what it read.
     * Comments are decoded with textEncoding.
     */
    ImageInfo getImageInfo(File file) throws IOException {
        ImageInfo ii = new ImageInfo();
        FileInputStream fis = new FileInputStream (file);
        ii.setCollectComments(true);
        ii.setInput(fis);
        ii.setEncoding(textEncoding);
        try {
            if (!ii.check()) throw new IOException (Msg.getString("engine.unsupportedFileFormatError") + file.getName());
        } finally {
            fis.close();
        }
        return ii;
    }

    /**
     * Returns the image linking method.
     * The possible values can be found as constants in this class.
     * @return the image linking method
     * @see #setImageLinking
     */
    public String getImageLinking () {
        return imageLinking;
    }

    /**
     * Returns the image order.
     * The possible values can be found as constants in this class.
     * @return the image order
     * @see #setImageOrdering
     */
    public String getImageOrdering () {
        return imageOrdering;
    }

    /**
     * Returns the maximum image size.
     * @return the maximum image size
     * @see #setImageSize
     */
    public String getImageSize () {
        return imageSize;
    }

    /**
     * Page numbering skips 1: with "index" and ".html", pages are index.html, index2.html,
     * index3.html.
     */
    private String getIndexName (int indexNum) {
        if (indexNum == 0) return indexPageName + pageExtension;
        return indexPageName + (indexNum+1) + pageExtension;
    }

    /**
     * Returns the index page name.
     * @return the index page name
     * @see #setIndexPageName
     */
    public String getIndexPageName () {
        return indexPageName;
    }

    /**
     * A relative output directory is taken under the image directory: "/photos" with "album" gives
     * "/photos/album".
     */
    File getInterpretedOutputDirectory () {
        File f = new File(getOutputDirectory());
        if (!f.isAbsolute()) {
            f = new File(directory, outputDirectory);
        }
        return f;
    }

    /**
     * For frame pages the JAlbum web includes the frames. 
     */
    private String getJAlbumWeb() {
        // During a frames run indexPageName carries the "-frame" suffix, so the page that links
        // back into an album is the frameset.
        return (framesetPageName != null ? framesetPageName : indexPageName) + pageExtension;
    }

    String getLastImageSize () {
        return lastImageSize;
    }

    String getLastThumbSize () {
        return lastThumbSize;
    }

    /**
     * A tag in a directory named "Exif" (any case) is keyed by its tag name alone; tags in other
     * directories get "<directory name>." in front. Tags whose description fails are skipped.
     */
    static Map getMetaObjectContent(Metadata imageInfo) {
        HashMap meta = new PrintSafeHashMap();
        Iterator dirs = imageInfo.getDirectoryIterator();
        while (dirs.hasNext()) {
            Directory dir = (Directory) dirs.next();
            String prefix = dir.getName() + ".";
            if (prefix.equalsIgnoreCase("exif.")) prefix = "";
            Iterator it = dir.getTagIterator();
            while (it.hasNext()) {
                Tag tag = (Tag) it.next();
                try {
                    meta.put(prefix + tag.getTagName(), tag.getDescription());
                } catch (MetadataException mex) {}
            }
        }
        return meta;
    }

	/**
	 * Returns the number of threads to use in thumbnail generation.
	 * The default value is the number of available processors as reported by <code>Runtime.availableProcessors()</code>.
	 * @return the number of threads
	 * @see #setNThreads
     */
    public int getNThreads() {
        return nThreads;
    }

    /**
     * When the original sits beside the pages (same folder, copied, or LINK_SCALED, which copies
     * unsupported files), it is linked by bare name. Otherwise a path back to the source file is
     * computed.
     */
    private String getOriginalPath(File file, File fromDir, boolean inSlides) {
        String fromSlides = inSlides ? "../" : "";
        String path;
        if (outputDirectory.equals(directory) || copyOriginals || imageLinking == LINK_SCALED) {
            path = fromSlides + encode(file.getName());
        } else {
            path = attemptRelativePath (file, fromDir);
        }
        return path;
    }

    /**
     * Returns the output directory.
     * @return the output directory
     * @see #setOutputDirectory
     */
    public String getOutputDirectory () {
        return sameDirectory ? directory : outputDirectory;
    }

    /**
     * Returns the extension used for all generated HTML pages.
     * @return the extension used for all generated HTML pages
     * @see #setPageExtension
     */
    public String getPageExtension () {
        return pageExtension;
    }

    /**
     * Returns the quality of the scaled JPEG images.
     * @return the quality of the scaled JPEG images
     * @see #setQualityPercent
     */	
    public int getQualityPercent () {
        return qualityPercent;
    }

    /**
     * Returns the remote directory.
     * @return the remote directory
     * @see #setRemoteDirectory
     */	
    public String getRemoteDirectory () {
        return remoteDirectory;
    }

    /**
     * Returns the resource directory.
     * @return the resource directory
     */	
    public String getResourceDirectory () {
        return resourceDirectory;
    }

    /**
     * Returns the rows on each page.
     * To calculate the number of indexes pages needed, just
     * multiply this value by the number of columns, and use
     * this as the denominator when calculating the number of pages.
     * @return the number of rows on each page.
     * @see #setRows
     */
    public int getRows () {
        return rows;
    }

    /**
     * Returns the selected skin.
     * @return the selected skin
     * @see #setSkin
     */	
    public String getSkin () {
        return skin;
    }

    /**
     * Returns the customized skin variables.
     * @return the customized skin variables.
     * @see #setSkinVariables
     */
    public Map getSkinVariables() {
        return skinVariables;
    }

    /**
     * Returns the slide directory.
     * @return the slide directory
     */	
    public String getSlideDirectory () {
        return slideDirectory;
    }

    private String getSlideName (File file) {
        return IO.baseName(file.getName()) + pageExtension;
    }

    /**
     * Returns the web style.
     * Only applicable to skins that support more than one style.
     * @return the web style
     * @see #setStyle
     */	
    public String getStyle () {
        return style;
    }

    /**
     * Returns the text encoding for the generated files.
     * @return the text encoding
     * @see #setTextEncoding
     * @see java.io.InputStreamReader
     * @see java.io.OutputStreamWriter
     */
    public String getTextEncoding () {
        return textEncoding;
    }

    /**
     * Returns the maximum thumbnail size.
     * @return the maximum thumbnail size.
     * @see #setThumbSize
     */	
    public String getThumbSize () {
        return thumbSize;
    }

    /**
     * Returns the thumbnail directory.
     * @return the thumbnail directory
     */	
    public String getThumbnailDirectory () {
        return thumbDirectory;
    }

    /**
     * Returns the thumbnail prefix.
     * @return the thumbnail prefix
     */	
    public String getThumbnailPrefix () {
        return thumbnailPrefix;
    }

    /**
     * Returns the customized user variables.
     * @return the customized user variables.
     * @see #setUserVariables
     */
    public Map getUserVariables() {
        return userVariables;
    }

    /**
     * Returns the web root of the generated web.
     * @return the web root of the generated web
     * @see #setWebRoot
     */	
    public String getWebRoot () {
        return webRoot;
    }


    /**
     * Called automatically by the Toolkit.
     * @param img the image to observe
     * @param infoflags the flags
     * @param x the destination x
     * @param y the destination y
     * @param width the destination width
     * @param height the destination height
     */
    public boolean imageUpdate (Image img, int infoflags, int x, int y, int width, int height) {
        // Returning false once ALLBITS is reported tells AWT no further updates are needed for
        // this image.
        if ((infoflags & ALLBITS) != 0) return false;
        return true;
    }

	/**
	 * Validates the settings and prepares the engine without
	 * generating any pages or images.
	 * @see #makeAlbum
	 * @throws IOException
	 * @throws ParameterException
	 * @throws se.dradedex.jalbum.OperationAbortedException
	 * @throws se.dradedex.tags.ElementException
	 */
	public void init() throws ParameterException, IOException, OperationAbortedException, ElementException {
		makeAlbum(false);
	}
	
	/**
	 * Skin plugins come before the global plugins directory in the class path. A malformed URL
	 * leaves the interpreter with its default class loader.
	 */
	void initInterpreter() {
    	interpreter = new Interpreter();
		File skinPluginsDir = new File(skinDir, "plugins");
		ClassLoader loader = null;
		try {
			if (skinPluginsDir.exists()) {
				loader = new URLClassLoader(new URL[] {skinPluginsDir.toURL(), Config.getConfig().pluginsDir.toURL()});
			} else {
				loader = new URLClassLoader(new URL[] {Config.getConfig().pluginsDir.toURL()});
			}
			interpreter.setClassLoader(loader);
		} catch (MalformedURLException ex) {}
    }

	/**
	 * Values are tried in this order: quoted string, boolean, Integer, Double, plain string. "12"
	 * becomes Integer 12 and "1.5" a Double, while a value starting with a quote loses its first
	 * and last characters and is not converted further, so "\"12\"" stays the string 12.
	 */
	private Object interpretDataType(String s) {
        if (s.length() >= 2 && s.charAt(0) == '"') {
            return s.substring(1, s.length()-1);
        }
        if (s.equals("true")) {
            return new Boolean (true);
        }
        if (s.equals("false")) {
            return new Boolean (false);
        }
        try {
            return new Integer (s);
        } catch (NumberFormatException ex) {
        }
        try {
            return new Double(s);
        } catch (NumberFormatException ex) {
        }
        return s;
    }

    /**
     * Returns true if it is always required to upload the pages, not
     * just the images.
     * @return true if it is always required to upload the pages, not
     * just the images
     * @see #setAlwaysUploadPages
     */
    public boolean isAlwaysUploadPages () {
        return alwaysUploadPages;
    }

    /**
     * Returns true if images that are already up to date
     * will be kept instead of being regenerated.
     * @return true if up to date images will be kept
     * @see #setAppendImages
     */
    public boolean isAppendImages () {
        return appendImages;
    }

    /**
     * Returns true if classic Java readers should be used.
     * The initial value is <code>true</code>.
     * @return true to use classic Java readers
     * @see #setClassicReaders(boolean)
     */
    public boolean isClassicReaders() {
        return classicReaders;
    }

    /**
     * Returns true if the original images should be copied to the output directory.
     * @return true if the original images should be copied to the output directory.
     * @see #setCopyOriginals
     */
    public boolean isCopyOriginals () {
        return copyOriginals;
    }

    /**
     * Matching is by exact, case-sensitive prefix.
     */
    private static boolean isCopyright(String s) {
        return (s.startsWith("ACD Systems Digital Imaging")
                || s.startsWith("LEAD Technologies")
                || s.startsWith("AppleMark")
                || s.startsWith("Intel(R) JPEG Library")
                || s.startsWith("Created with The GIMP")
                || s.startsWith("ASCII")
                || s.startsWith("OLYMPUS DIGITAL CAMERA")
                || s.startsWith("KONICA MINOLTA")
                || s.startsWith("File written by Adobe Photoshop")
        );
    }

    /**
     * Returns true if the folders should be displayed first
     * when ordering images.
     * @return true if the folders should be displayed first
     * @see #setDirectoriesFirst
     */
    public boolean isDirectoriesFirst () {
        return directoriesFirst;
    }

    /**
     * A missing target is dirty. Equal timestamps count as up to date.
     */
    private static boolean isDirty(File dest, File source) {
        if (!dest.exists()) return true;
        return source.lastModified() > dest.lastModified();
    }

    /**
     * Returns true if excludes images by default.
     * @return true if excludes images by default
     * @see #setExcludeByDefault
     */
    public boolean isExcludeByDefault () {
        return excludeByDefault;
    }

    /**
     * Returns true if Exif image description should be used for image comments.
     * @return true if Exif image descriptions should be used for image comments.
     * @see #setExifImageDescription
     */
    public boolean isExifImageDescription () {
        return exifImageDescription;
    }

    /**
     * Returns true if Exif user comment should be used for image comments.
     * @return true if Exif user comment should be used for image comments.
     * @see #setExifUserComment
     */
    public boolean isExifUserComment () {
        return exifUserComment;
    }

    /**
     * Returns true if the current skin uses frames.
     * @return true if frames are used.
     */
	private boolean isFrames() {
        return frames;
    }

    /**
     * Returns true if UTF-8 will be added in FTP commands.
     * @return true if UTF-8 will be added in FTP commands.
     * @see #setFtpForceUTF8
     */
    public boolean isFtpForceUTF8() {
        return ftpForceUTF8;
    }

    /**
     * Returns true if the scaled images will be scaled to higher quality.
     * This will result in a proportional increase in the time it takes to generate the thumbnails.
     * The default value is <code>false</code>.
     * @return true if the scaled images will be scaled to higher quality
     * @see #setHighQualityScaling
     */
    public boolean isHighQualityScaling () {
        return highQualityScaling;
    }

    /**
     * Returns true if thumbnails with increased quality and detail should be used.
     * This is default and requires one additional scaling, but will result in better image
     * quality at small sizes.
     * @return true if thumbnails with higher quality should be used
     * @see #setHighQualityThumbs
     */
    public boolean isHighQualityThumbs () {
        return highQualityThumbs;
    }

    /**
     * Returns true if directories will be included in the index pages.
     * @return true if directories will be included in the index pages
     * @see #setIncludeDirectories
     */
    public boolean isIncludeDirectories () {
        return includeDirectories;
    }

    /**
     * Returns true if IPTC should be used for image captions.
     * @return true if IPTC should be used for image captions.
     * @see #setIptcCaption
     */
    public boolean isIptcCaption () {
        return iptcCaption;
    }

    /**
     * Returns true if the jpeg comment should be used for image comments.
     * Default is false.
     * @return true if the jpeg comment should be used for image comments.
     * @see #setJpegComment
     */
    public boolean isJpegComment () {
        return jpegComment;
    }

    /**
     * Returns true if meta data should be included.
     * @return true if meta data should be generated.
     * @see #setMetaData
     */
    public boolean isMetaData () {
        return metaData;
    }

    /**
     * Returns passive mode setting
     * @return true if passive mode will be used
     * @see #setPassiveMode
     */
    public boolean isPassiveMode () {
        return passiveMode;
    }

    /**
     * Returns true if progressive JPEG mode will be used, false otherwise.
     * @return true if progressive JPEG mode
     * @see #setProgressiveMode
     */
    public boolean isProgressiveMode() {
        return progressiveMode;
    }

    /**
     * Returns true if the order should be reversed.
     * @return true if the order should be reversed
     * @see #setReverseOrder
     */
    public boolean isReverseOrder () {
        return reverseOrder;
    }

    /**
     * Returns true if the output directory is the same
     * as the image directory.
     * @return true if the image directory is also used as output directory
     * @see #setSameDirectory
     */
    public boolean isSameDirectory () {
        return sameDirectory;
    }

    /**
     * Returns true if the FTP password should be saved and used
     * in the uploads.
     * @return true if the FPT password should be saved
     * @see #setSavePassword
     */
    public boolean isSavePassword () {
        return savePassword;
    }

    /**
     * Returns true if the connection is a secure FTP connection.
     * @see #setSecureFtp
     * @return true if secure FTP connection, or false for unsecure FTP
     */
    public boolean isSecureFtp () {
        return secureFtp;
    }

    /**
     * Returns true if slides will be generated.
     * @return true if slides will be generated
     * @see #setSlides
     */
    public boolean isSlides() {
        return slides;
    }

    /**
     * Returns true if subdirectories will be processed.
     * @return true if subdirectories will be processed
     * @see #setSubdirs
     */
    public boolean isSubdirs () {
        return subdirs;
    }

    static boolean isSupported(File file) {
        return FileFilters.isFileSupported(file);
    }

    /**
     * Returns true if text file comment is used.
     * Default is true.
     * @return true if text file comments are used.
     * @see #setTextFileComment
     */
    public boolean isTextFileComment() {
        return textFileComment;
    }

    /**
     * Returns true if only subdirectories that have been modified
     * since the last generation will be processed.
     * @return true if only updated directories will be processed
     * @see #setUpdatedDirsOnly
     */
    public boolean isUpdatedDirsOnly () {
        return updatedDirsOnly;
    }

    /**
     * Returns true if generated links are URL encoded.
     * @return true if generated links are URL encoded.
     * @see #setUrlEncode
     * @see se.dradedex.util.IO#urlEncode
     */
	public boolean isUrlEncode() {
		return urlEncode;
	}

    /**
     * Returns true if the first image should be used for representing
     * the folder if no folder icon is specified.
     * The default value is <code>false</code>.
     * @return true if the first image should be used for representing
     * the folder if no folder icon is specified
     * @see #setUseThumbForFolderIcon
     * @see #getFolderThumbnailFile
     */
    public boolean isUseThumbForFolderIcon () {
        return useThumbForFolderIcon;
    }

    /**
     * Returns true if the generated files are written in UTF-8 encoding.
     * @return true if the generated files are UTF-8 encoded.
     * @see #setWriteUTF8
     */
    public boolean isWriteUTF8 () {
        return writeUTF8;
    }

    /**
     * Names ending in .jpg or .jpeg (any case) are kept; others get .jpg. For example, "IMG.PNG"
     * becomes "IMG.jpg" and "README" stays unchanged.
     */
    public static String jpegName(String name) {
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex == -1) return name;
        String ext = name.substring (dotIndex+1).toLowerCase();
        if (ext.equals("jpg") || ext.equals("jpeg")) return name;
        return name.substring(0, dotIndex) + ".jpg";
    }

    /**
     * Lists files optionally including directories.
     * @param dir the directory to read
     * @param includeDirs true if directories should be included
     * @param outputDir the output directory which should be excluded (if includeDirs is true)
     * @return the files of the directory
     */
    public File[] listFiles (File dir, boolean includeDirs, File outputDir) throws IOException {
        FileCollection fc = new FileCollection (this, dir);
        fc.useJAlbumOrdering(true);
        FileFilter filter;
        if (includeDirs) {
            filter = new AlbumFileFilter (this, outputDir, ignorePattern);
        } else {
            filter = new AlbumFileFilter (this, null, ignorePattern);
        }
        return fc.listFiles (filter);
    }

	/**
	 * With doMake false this only validates settings, resolves directories, counts files and
	 * prepares the date format; no interpreter, parser or output pages are created.
	 */
	private void makeAlbum (boolean doMake) throws ParameterException, IOException, OperationAbortedException, ElementException {
		myAssert (directory != null, Msg.getString("engine.missingDirectoryError"));
		if (!sameDirectory) {
			myAssert(outputDirectory != null, Msg.getString("engine.missingOutputDirectoryError"));
		} else {
			// With sameDirectory, outputDirectory is overwritten with the image directory and
			// keeps that value after the run.
			outputDirectory = directory;
		}
		myAssert(thumbSize != null, Msg.getString("engine.missingThumbSizeError"));
		myAssert(imageSize != null, Msg.getString("engine.missingImageSizeError"));

        File dir = new File (directory);
		if (!dir.isDirectory()) throw new IOException (Msg.getString("engine.notADirectoryError"));
		File outputDir = getInterpretedOutputDirectory();
        if (!outputDir.exists()) outputDir.mkdirs();
		rootImageDir = dir;
		rootOutputDir = outputDir;
		srcResDir = new File(skinDir, "res");
		// A skin with a "res" directory gets one shared resource folder under the output root.
		// Otherwise resDir stays null, resources come from the skin's "gifs" folder, and pages
		// link to a "gifs" folder beside them.
		if (srcResDir.exists()) {
			resDir = new File(rootOutputDir, resourceDirectory);
		} else {
			resDir = null;
			srcResDir = new File (skinDir, GIFS_DIR);
		}
        processedFiles = 0;
        // totalFiles is fixed before generation starts, and progress events report against it.
        totalFiles = countFiles(dir);
        fileVariables = new PrintSafeHashMap();
        album = new PrintSafeHashMap();

        // The date format must be in place before addGlobals formats currentDate and before file
        // dates are registered.
        if (dateFormat != null && !dateFormat.equals("")) {
            df = new SimpleDateFormat (dateFormat);
        } else {
            df = new SimpleDateFormat();
        }

        if (!doMake) return;

        albumObjectFactory = new AlbumObjectFactory(this);
        // The interpreter is rebuilt on every run, so the class loader follows the current skin's
        // plugins and no script state carries over from an earlier run.
        initInterpreter();
        parser = new TemplateParser();
        globalVariables = new Scope();
        addGlobals(globalVariables);
        globalVariables = globalVariables.push(extras);

        // The program's init.bsh runs before the parser holds any variables. The skin's init.bsh
        // runs after, and can therefore override values set by the program script.
        processBeanShellFile(new File(cfg.progDir, "init.bsh"), globalVariables);

        parser.putAll(globalVariables);
        processBeanShellFile(new File(skinDir, "init.bsh"), globalVariables);
        // This comes after the skin's init.bsh, so originals-via-scaled linking always gets slide
        // pages, whatever the skin script set.
        if (imageLinking == LINK_ORIGINALS_VIA_SCALED) {
            setSlides(true);
        }

        // For a frames skin, index pages are written as e.g. "index-frame.html" and the frameset
        // takes "index.html". The finally block restores indexPageName even when generation fails,
        // so the bean's configured name survives the run.
        try {
            File framesetFile = new File(skinDir, "frameset.htt");
            if (framesetFile.exists()) {
                frames = true;
                framesetPageName = indexPageName;
                indexPageName += "-frame";
            }
            makeAlbumForDirectory(dir, outputDir, 0);
        } finally {
          if (frames) {
              frames = false;
              indexPageName = framesetPageName;
              framesetPageName = null;
          }
        }
        dir = null;
        System.gc();    
	}

	/**
	 * This method will initiate the album generation process.
	 * @throws java.io.IOException  
	 * @throws se.dradedex.jalbum.ParameterException 
	 * @throws se.dradedex.jalbum.OperationAbortedException 
	 * @throws se.dradedex.tags.ElementException
	 */
	public void makeAlbum () throws ParameterException, IOException, OperationAbortedException, ElementException {
        makeAlbum(true);
	}

    private void makeAlbumForDirectory(File dir, File outputDir, int level) throws ParameterException, IOException, OperationAbortedException, ElementException {
        if (!dir.isDirectory()) throw new ParameterException (Msg.getString("engine.invalidDirectoryError"));
        // files never includes folders. filesDirs includes them when subfolders are processed or
        // shown. Slide navigation and thumbnails use files only.
        File[] files = listFiles (dir, false, null);
        File[] filesDirs = files;
        if (subdirs || includeDirectories) {
            filesDirs = listFiles (dir, true, outputDir);
        }
        // An empty folder returns before its output directory is created.
        if (filesDirs.length == 0) return;

        outputDir.mkdirs();

        File styleResDir = new File (skinDir, "styles/" + IO.baseName(style));
        // Shared resources and the style sheet are copied only once, for the top folder. A skin's
        // "gifs" folder, by contrast, is copied into every output folder.
        if (resDir != null && level == 0) {
            IO.copyDirectoryContent (srcResDir, resDir, true);
            if (styleResDir.exists()) {
               IO.copyDirectoryContent (styleResDir, resDir, true);
            }
            File styleFile = new File(skinDir, "styles/" + style);
            if (style != null && styleFile.exists()) {
                processTemplateFile(styleFile, new File(resDir, STYLES_FILE), globalVariables);
            }
        }

        File gifsDir = new File(skinDir, GIFS_DIR);
        if (gifsDir.exists()) {
            IO.copyDirectoryContent (gifsDir, new File(outputDir, GIFS_DIR), true);
        }

        AlbumBeanEvent eventObject = new AlbumBeanEvent (this, dir, Msg.getString("engine.readingMetadataInfo"), 0, files.length, processedFiles, totalFiles);
        fireImageProcessingStarted (eventObject);
        // Files whose variables could not be registered are dropped from both lists, so no page,
        // slide or thumbnail refers to them.
        Collection errorFiles = registerVariables (dir, filesDirs, outputDir);
        filesDirs = excludeErrorFiles (filesDirs, errorFiles);
        files = excludeErrorFiles (files, errorFiles);
        eventObject = new AlbumBeanEvent (this, dir, Msg.getString("engine.makingIndexPages"), 0, files.length, processedFiles, totalFiles);
        fireImageProcessingStarted (eventObject);
        // Index pages have to be rendered here: after registerVariables has filled every file's
        // scope, and before adjustImageLinks rewrites those scopes for the slide pages.
        makeIndexPages (dir, outputDir, includeDirectories ? filesDirs : files, level);
        if (slides || imageLinking != LINK_ORIGINALS) {
            // slidesDir is a field that makeSlide and makeThumbs read, so it has to point into
            // this folder before images are processed.
            slidesDir = new File(outputDir, this.slideDirectory);
            slidesDir.mkdir();
        }
        adjustImageLinks(outputDir, files);
        Counter c = new Counter(0);
        // Every thread runs makeThumbs over the same array and draws indexes from the shared
        // Counter, so each file is processed by exactly one thread. Zero or a negative nThreads
        // takes the single-threaded path below.
        if (nThreads > 1) {
            ThreadGroup threads = new ThreadGroup("Image processing threads");
            ImageProcessingThread [] processThreads = new ImageProcessingThread[nThreads];
            for (int i=0; i<nThreads; i++) {
                    processThreads[i] = new ImageProcessingThread(threads, "Processing thread " + i,
                    	c, outputDir, files);
                processThreads[i].start();
            }
            // An interrupted join is ignored and the loop moves on to the next thread.
            for (int i=0; i<nThreads; i++) {
                try {
                    processThreads[i].join();
                } catch (InterruptedException ex) {
                }
            }
            // All threads are joined before any failure is rethrown. The first thread in creation
            // order that recorded a Throwable decides which exception propagates, and later
            // failures are dropped.
            for (int i=0; i<nThreads; i++) {
                Throwable t = processThreads[i].throwable;
                if (t != null) {
                	if (t instanceof ElementException)
                		throw((ElementException)t);
                	if (t instanceof IOException)
                		throw((IOException)t);
                	if (t instanceof OperationAbortedException)
                		throw((OperationAbortedException)t);
                	if (t instanceof RuntimeException)
                		throw((RuntimeException)t);
                	if (t instanceof Error)
                		throw((Error)t);
                	// Should never happen
                	throw new RuntimeException(t);
                }
            }
        } else {
                makeThumbs(c, outputDir, files);
        }
		// Remove the thumbnail and slide folders if they are empty
		removeIfEmpty(new File(outputDir, thumbDirectory));
		removeIfEmpty(new File(outputDir, slideDirectory));

        if (subdirs) {
            for (int i=0; i<filesDirs.length; i++) {
                if (filesDirs[i].isDirectory()) {
                    File outputSubDir = new File(outputDir, filesDirs[i].getName());
                    // With updatedDirsOnly, a subfolder is rebuilt only when its output folder is
                    // missing or the newest file under the source is newer than the newest under
                    // the output.
                    if (!updatedDirsOnly || !outputSubDir.exists() || IO.deepLastModified(filesDirs[i]) > IO.deepLastModified(outputSubDir)) {
                        makeAlbumForDirectory(filesDirs[i], new File(outputDir, filesDirs[i].getName()), level + 1);
                    }
                }
            }
        }
    }

    private void makeIndexPages (File imageDir, File outputDir, File[] files, int level) throws IOException, ElementException {
        // The template parser's iterators read the fields files, indexNum, imagesPerIndex,
        // currentRows and cols, not variables. These fields must hold this directory's values
        // before any parseElements call. Because of that, index pages are built only on the
        // calling thread, never inside the image threads.
        this.files = files;
        imagesPerIndex = rows * cols;
        // Zero rows means a single page of up to 999 files, whatever cols is.
        if (rows == 0) imagesPerIndex = MAX_ROWS;
        // For example, 50 files with 6 columns and 4 rows make 24 per page and 3 pages. The last
        // page gets indexImageCount 2 and currentRows 1.
        int totalIndexes = (int) Math.ceil((double) files.length/(double) imagesPerIndex);
        if (files.length == 0) {
            return;
        }

        Scope dirVars = new Scope (globalVariables);
        dirVars.put("level", new Integer(level)); // 0 is top directory

        registerFolderVariables(imageDir, dirVars);

        dirVars.put("imageDirectory", imageDir);
        dirVars.put("outputDirectory", outputDir);
        dirVars.put("firstIndexPage", encode(getIndexName(0)));
        dirVars.put("lastIndexPage", encode(getIndexName(totalIndexes-1)));
        dirVars.put("files", files);
        dirVars.put("fileVariables", fileVariables);
        dirVars.put("totalImages", new Integer (files.length));
        dirVars.put("currentDate", df.format(new Date()));

        // The folder's own scope exists only when its parent listed it as an entry. Without it
        // (top folder, or a frames skin), the link goes to whatever index page already exists in
        // the parent output folder.
        Map parentVars = (Map)fileVariables.get(imageDir);

        if (parentVars != null && !frames) {
            dirVars.put ("parentIndexPage", "../" + parentVars.get("indexPage"));
        } else {
            // Otherwise link to an existing index page of the parent directory, if any
            String parentWeb = getExistingWeb(outputDir.getParentFile());
            if (parentWeb != null) {
                dirVars.put ("parentIndexPage", "../" + parentWeb);
            }
        }
        dirVars.put ("rootPath", IO.relativePath (rootOutputDir, outputDir));
        dirVars.put ("resPath", resDir != null ? IO.relativePath (resDir, outputDir) : GIFS_DIR);
        dirVars.put ("stylePath", resDir != null ? IO.relativePath (resDir, outputDir) + '/' + STYLES_FILE : "styles.css");
        
        // Without a shared resource folder, the style sheet is rendered into every output folder
        // using that folder's variables.
        if (resDir == null) {        
        	File styleFile = new File(skinDir, "styles/" + style);
					if (style != null && styleFile.exists()) {
							processTemplateFile(styleFile, new File(outputDir, "styles.css"), dirVars.push(extras));
					}
        }

        // Process the frame template, if it exists
        File framesetFile = new File(skinDir, "frameset.htt");

        if (framesetFile.exists()) {
            processTemplateFile(framesetFile,
              new File(outputDir, framesetPageName + pageExtension),
              dirVars.push(extras));
        }

        // indexNum is a field because the parser's iterators read it to find the page's first
        // file.
        for (indexNum=0; indexNum<totalIndexes; indexNum++) {
            indexVariables = new Scope(dirVars);
            indexVariables.put ("indexPage", encode(getIndexName(indexNum)));
            indexImageCount = Math.min(imagesPerIndex, files.length-(indexNum*imagesPerIndex));
			indexVariables.put ("indexImageCount", new Integer(indexImageCount));
            currentRows = (int) Math.ceil((double)indexImageCount/cols);
			indexVariables.put ("currentRows", new Integer(currentRows));

            if (totalIndexes > 1) {
                indexVariables.put ("indexNum", new Integer(indexNum+1));
                indexVariables.put ("totalIndexes", new Integer(totalIndexes));
                if (indexNum > 0) indexVariables.put ("previousIndexPage", encode(getIndexName(indexNum-1)));
                if (indexNum<totalIndexes-1) indexVariables.put ("nextIndexPage", encode(getIndexName(indexNum+1)));
           }
           for (int i=indexNum*imagesPerIndex; i<files.length && i<(imagesPerIndex)*(indexNum+1); i++) {
                Scope locals = (Scope)fileVariables.get(files[i]);
                // The per-file scope is re-parented to this page's scope each time. That way
                // lookups that miss in the file scope fall through to indexPage, indexNum and the
                // other page-level values while this page is rendered.
                locals.setOuter (indexVariables);
                locals.put ("imageNum", new Integer(i+1));
                locals.put ("currentFile", files[i]);
                locals.put ("current", fileVariables.get(files[i]));
                if (i > 0) locals.put ("previous", fileVariables.get(files[i-1]));
                if (i<files.length-1) locals.put ("next", fileVariables.get(files[i+1]));
                // Sizes are computed here, not at registration (the registering call passes
                // calculateSizes as false). So the ModifiesSize filters run with the file scope
                // already attached to its index page.
                addFilteredImageSizes(files[i], locals);
            }

            // Each page is rendered in two passes: $variables are replaced first, then ja:
            // elements and scriptlets are parsed, so variable values can themselves contain
            // elements.
            Replacer replacer = fillReplacer (new Replacer(), indexVariables.push(extras));            
            String template = IO.readTextFile (new File (skinDir, "index.htt"));
            template = replacer.replace(template);
			StringBuffer buf = new StringBuffer();
            parser.reset();
            parser.putAll(indexVariables.push(extras));
            parser.parseElements(template, buf);
			String indexContent = buf.toString();
            File f = new File (outputDir, getIndexName(indexNum));
            IO.writeChangedTextFile(indexContent, f, writeUTF8 ? "UTF-8" : textEncoding);
        }
    }

    private void makeSlide (File[] files, int i) throws IOException, ElementException {
        Scope locals = (Scope) fileVariables.get(files[i]);
        Scope allLocals = locals.push(extras);
        // The date format, which the file dates also print with, and the parser are shared by
        // the image processing threads.
        synchronized (parser) {
            locals.put ("currentDate", df.format(new Date()));
            Replacer replacer = fillReplacer (new Replacer(), allLocals);
            String template = IO.readTextFile (new File (skinDir, "slide.htt"));
            template = replacer.replace(template);
            parser.reset();
            parser.putAll(allLocals);
            String slideContent = parser.parseElements(template);
            File f = new File(this.slidesDir, getSlideName(files[i]));
            IO.writeChangedTextFile(slideContent, f, writeUTF8 ? "UTF-8" : textEncoding);
        }
    }
    
    /**
     * Runs on each image thread, drawing file indexes from the shared counter. Each index gets at
     * most one slide page, one scaled image and one thumbnail.
     */
    private void makeThumbs (Counter c, File outputDir, File[] files) throws IOException, OperationAbortedException , ElementException {
        File thumbsDir = new File(outputDir, thumbDirectory);
        thumbsDir.mkdir();
        int i = c.next();
        while (i < files.length) {
            Scope locals = (Scope) fileVariables.get(files[i]);
            // && binds tighter than ||. The original is copied when the output folder differs from
            // the source folder, and either originals are requested under a linking other than
            // LINK_SCALED, or the linking is LINK_SCALED and the file is unsupported. In both
            // cases getOriginalPath links the file by bare name in the output folder.
            if ( !outputDirectory.equals(directory) &&
                (copyOriginals && imageLinking != LINK_SCALED || imageLinking == LINK_SCALED && !isSupported(files[i]))) {                
                IO.copyFile(files[i].getAbsolutePath(), outputDir, !appendImages);
            }
            // The slide page is written before the image-type check, so unsupported files still
            // get one.
            if (slides) {
                makeSlide(files, i);
            }
            File file = files[i];
            File repFile = new File(file.getParentFile(), IO.baseName(file.getName())+ ".THM");
            // Unsupported files with no .THM sidecar get a slide page (when slides are on) and are
            // counted as processed, but get no thumbnail or scaled image.
            if (!repFile.exists() && !isSupported(files[i])) {
                i = c.next();
                // processedFiles is shared by the image threads, so it is only incremented while
                // holding the counter's lock.
                synchronized (c) { processedFiles++; }
                continue;
            } else {
                if (repFile.exists()) {
                    file = repFile;
                }
            }

            AlbumBeanEvent eventObject = new AlbumBeanEvent (this, outputDir, files[i].getName(), i+1, files.length, processedFiles+1, totalFiles);
            fireImageProcessingStarted (eventObject);
            // A listener can abort from the started event as well as the finished one. The
            // OperationAbortedException stops this thread's loop, and makeAlbumForDirectory
            // rethrows it after all threads are joined.
            if (eventObject.isAborted()) throw new OperationAbortedException();

            File thumbFile = new File(thumbsDir, thumbnailPrefix + jpegName(files[i].getName()));
            File scaledFile = new File(this.slidesDir, this.closeupPrefix + jpegName(files[i].getName()));
            try {				
                BufferedImage original = null;
                // With appendImages, an image is reloaded only if its thumbnail is missing or
                // older than the source, or, when scaled images are made, if the scaled file is.
                // Equal timestamps count as up to date.
                if (!appendImages || isDirty(thumbFile, file) || (imageLinking != LINK_ORIGINALS && isDirty(scaledFile, file))) {
                    original = FileFilters.loadImage(file, this);
                    // Only images stored wider than tall are rotated. This matches
                    // addFilteredImageSizes, which swaps width and height under the same
                    // condition, so the predicted sizes agree with the written files.
                    if (original.getWidth() > original.getHeight()) {
                        original = RotationSupport.adjustOrientation(original, (String) locals.get("orientation"));
                    }
                    if (imageLinking != LINK_ORIGINALS) {
						BufferedImage bi = processFilters (original, locals, JAFilter.ALL_PRESCALE_STAGE);
						bi = scaleToFit (bi, imageDim, highQualityScaling);
                        bi = processFilters(bi, locals, JAFilter.ALL_POSTSCALE_STAGE);
                        // From here on the thumbnail comes from the scaled, filtered image, not
                        // the full original. With LINK_ORIGINALS, "original" stays the full loaded
                        // image.
                        original = bi;
						BufferedImage tmpImage = processFilters (bi, locals, JAFilter.CLOSEUPS_POSTSCALE_STAGE);
						if (repFile.exists()) {
							// processFilters hands back the very same image when no closeup filter
							// ran. Copying first keeps the film overlay off bi, which stays in
							// "original" and is the source of the thumbnail below.
							if (tmpImage == bi) tmpImage = copyImage(bi);
							Graphics g = tmpImage.getGraphics();
							g.drawImage(filmImage, 1, 2, null);
						}
	                    FileFilters.saveJPEG(tmpImage, scaledFile, this);
	                    // These record the size settings of the last scaled image and thumbnail
	                    // actually written, and are left unchanged when appendImages skips
	                    // regeneration.
	                    lastImageSize = imageSize;
	                }
                }
                
                if (!appendImages || isDirty(thumbFile, file)) {
					BufferedImage bi = processFilters (original, locals, JAFilter.THUMBNAILS_PRESCALE_STAGE);
                    // When the scaled image was made with fast scaling, this does a fast pass to
                    // twice the thumbnail box and then a smooth pass to the box. For 120x120
                    // thumbnails the intermediate box is 240x240. When highQualityScaling is on,
                    // the single smooth pass below is used directly.
                    if (highQualityThumbs) {
                        if (!highQualityScaling) {
                            Dimension doubleThumbDim = new Dimension (thumbDim.width * 2, thumbDim.height * 2);
                            bi = scaleToFit(bi, doubleThumbDim, false);
                        }
                    }
					BufferedImage thumb = scaleToFit(bi, thumbDim, highQualityScaling || highQualityThumbs);
					if (repFile.exists()) {
						Graphics g = thumb.getGraphics();
						g.drawImage(filmImage, 1, 2, null);
					}
					bi = processFilters (thumb, locals, JAFilter.THUMBNAILS_POSTSCALE_STAGE);
					FileFilters.saveJPEG(bi, thumbFile, this);
                    lastThumbSize = thumbSize;
                }
            } catch (Exception ex) {
                // A failure on one image is reported to the listeners, and the loop goes on with
                // the next index.
                fireErrorOccured (ex, files[i]);
            }
            fireImageProcessingFinished (eventObject);
            if (eventObject.isAborted()) throw new OperationAbortedException();
            i = c.next();
            synchronized (c) { processedFiles++; }
        }
    }

    private void myAssert(boolean test, String msg) throws ParameterException {
        if (!test) throw new ParameterException(msg);
    }

    /**
     * Accepts "800x600", "800X600" or "800 600". Tokens after the second are ignored. A missing or
     * non-numeric token, or a negative value, raises ParameterException with the original text.
     * Zero is accepted.
     */
    private static Dimension parseSize(String sizeString) throws ParameterException {
        String size = sizeString.toLowerCase();
        StringTokenizer tokens = new StringTokenizer(size, "x ");
        try {
            int w = Integer.parseInt(tokens.nextToken());
            int h = Integer.parseInt(tokens.nextToken());
            if (w < 0 || h < 0) throw new Exception();
            return new Dimension(w, h);
        } catch (Exception ex) {
            throw new ParameterException(
              MessageFormat.format(Msg.getString("engine.invalidSizeError"), new Object [] {sizeString}));
        }
    }

    /**
     * A missing file is ignored without error.
     */
    void processBeanShellFile(File f, Map vars) throws ElementException, IOException {
        if (f.exists()) {
            String content = IO.readTextFile(f);
            processExpression(content, vars);
        }
    }

    /**
     * Processes a file with BeanShell commands using global variables.
     * @param f the file to read BeanShell commands from
     */
    public void processBeanShellFile(File f) throws ElementException, IOException {
    	// This replaces any global variables kept from an earlier run.
    	globalVariables = new Scope();
        addGlobals(globalVariables);
        globalVariables = globalVariables.push(extras);    	
        processBeanShellFile(f, globalVariables);
    }

    Object processExpression(String expr, Map vars) throws ElementException {
        // The variables are copied into the shared interpreter and stay set there after the
        // expression has run.
        setVars (vars, interpreter);
        return doProcessExpression (expr);
    }

    Object processExpression(String expr) throws ElementException {
        Scope vars = new Scope (globalVariables);
        vars = vars.push(extras);
        return processExpression(expr, vars);
    }

    BufferedImage processFilters (BufferedImage im, Scope vars, int stage) {
        // "stage" is written into the caller's scope, not the pushed one, so it is still visible
        // there after the call. getFilteredSize does the same, so size prediction and image
        // filtering see the same variables.
        vars.put("stage", new Integer(stage));
        vars = vars.push(extras);
        boolean isACopy = false;
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            JAFilterNode node = (JAFilterNode)it.next();
            if (node.stage == stage) {
				// The copy is made at most once per call, just before the first stage 3 filter.
				// With no stage 3 filter, the input image itself is returned.
				if (stage == JAFilter.CLOSEUPS_POSTSCALE_STAGE && !isACopy) {
					// Stage 3 must use a copy to be sure that the
					// stage 2 image is not modified
					im = copyImage(im);
					isACopy = true;
				}
                im = node.filter.filter(im, vars);
            }
        }
        return im;
    }

    /**
     * Processes a template, replacing variables and parsing content.
     * @param template the template text
     * @return the processed template
     */		
    public String processTemplate (String template) throws ElementException {
        String data = template;
        // This uses the parser's current variables without a reset, unlike
        // processTemplateFile(File, File, Map).
        Replacer replacer = fillReplacer (new Replacer(), parser.getVariables());
        data = replacer.replace(data);
        data = parser.parseElements(data);
        return data;
    }

     /**
     * Processes a template, replacing variables and parsing content.
     * @param source the template to process
     * @param dest the destination file, will be overwritten
     * @param vars the variables to use when processing templates
     */		
    public void processTemplateFile (File source, File dest, Map vars) throws IOException, ElementException {
        String data = IO.readTextFile (source);
        Replacer replacer = fillReplacer (new Replacer(), vars);
        data = replacer.replace(data);
        // Variables from the previous template are dropped first, so only vars apply here.
        parser.reset();
        parser.putAll(vars);
        data = parser.parseElements(data);
        IO.writeTextFile(data, dest, writeUTF8 ? "UTF-8" : textEncoding);
    }

    /**
     * Processes a template, replacing variables and parsing content.
     * @param source the template to process
     * @param dest the destination file, will be overwritten
     */		
    public void processTemplateFile (File source, File dest) throws IOException, ElementException {
        String data = IO.readTextFile (source);
        data = processTemplate(data);
        IO.writeTextFile(data, dest, writeUTF8 ? "UTF-8" : textEncoding);
    }

    /**
     * Sources are applied in rising priority, each later non-empty one replacing the earlier: EXIF
     * user comment, EXIF description (only when the user comment is empty), IPTC caption, JPEG
     * comment, and finally the folder's comments.properties entry. The result is never null.
     */
    String readComment(File file, File imageDir, Metadata metadata) {
        String comment = null;

        try {
            if (metadata != null) {
                if (metadata.containsDirectory(ExifDirectory.class)) {
                    formatter.setMetadata(metadata);
                    formatter.setDateFormat(df);
                    Directory directory = metadata.getDirectory (ExifDirectory.class);
                    ExifDescriptor desc = new ExifDescriptor (directory);
                    if (exifUserComment) comment = desc.getUserCommentDescription();
                    if (exifImageDescription && !exists(comment)) comment = (String) formatter.format (ExifDirectory.TAG_IMAGE_DESCRIPTION);
                }
                if (iptcCaption && metadata.containsDirectory(IptcDirectory.class)) {
                    Directory directory = metadata.getDirectory(IptcDirectory.class);
                    String iptcComment = directory.getString(IptcDirectory.TAG_CAPTION);
                    if (exists(iptcComment)) comment = iptcComment;
                }
            }
        } catch (MetadataException mex) {
        }
        if (this.jpegComment) {
        	try {
                ImageInfo ii = getImageInfo (file);
                String jpegComment = "";
                int ncomm = ii.getNumberOfComments();
                for (int i=0; i<ncomm; i++) {
                    if (i > 0) jpegComment += ", ";
                    jpegComment += ii.getComment(i);
                }
                if (exists(jpegComment)) {
                    if (!isCopyright(jpegComment)) {
                        comment = jpegComment;
                    }
                }
        	} catch (Throwable t) {
        		// Ignore any exceptions or errors here
        	}
        }

        if (this.textFileComment) {
            File commentFile = new File(imageDir, "comments.properties");
            if (commentFile.exists()) {
                try {
                    Map comments = IO.readMapFile(commentFile);
                    String textFileComment = (String) comments.get(file.getName());
                    if (textFileComment != null) comment = textFileComment;
                } catch (IOException ex) {
                }
            }
        }

        return comment != null ? comment : "";
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
    }

    /**
     * meta.properties "descript" is renamed to "description". A "title" is also offered as
     * "folderTitle", and a folder without one takes its folder name as title.
     */
    private void registerFolderVariables (File file, Scope vars) throws IOException {
        if (skin.indexOf("ExhibitPlus") >= 0)
            return;
        Map fp = getFolderProperties(file);
        String desc = (String)fp.get("descript");
        if (desc != null) {
            fp.put("description", desc);
        }
        fp.remove("descript");
        String title = (String)fp.get("title");
        if (title != null) {
            fp.put("folderTitle", title);
        } else {
            fp.put("title", file.getName());
        }
        vars.putAll(fp);
    }

    /**
     * Every entry gets a scope before its own registration, so a failure leaves an empty scope
     * behind. The failing file is returned for exclusion and reported to the listeners, and the
     * loop continues.
     */
    private Collection registerVariables (File imageDir, File[] files, File outputDir) {
        LinkedList errorFiles = new LinkedList();
        File commentFile = new File(imageDir, "comments.properties");
        Map comments = new HashMap();
        if (commentFile.exists()) {
            try {
                comments = IO.readMapFile(commentFile);
            } catch (IOException ex) {
            }
        }
        for (int i=0; i<files.length; i++) {
            try {
                Scope vars = new Scope(globalVariables);
                fileVariables.put(files[i], vars);
                registerVariables(files[i], outputDir, false);
                if (textFileComment) {
                    String comment = (String)comments.get(files[i].getName());
                    // The comments.properties entry, read once per folder, overrides whatever
                    // comment the metadata produced.
                    if (comment != null) vars.put("comment", comment);
                }
            } catch (Throwable t) {
                t.printStackTrace(System.err);
                errorFiles.add(files[i]);
                fireErrorOccured (t, files[i]);
            }
        }
        return errorFiles;
    }

    private void registerVariables(File file, File outputDir, boolean calculateSizes) throws IOException {
        Scope vars = (Scope)fileVariables.get(file);
        if (vars == null) {
            vars = new Scope(globalVariables);
            fileVariables.put(file, vars);
        }
        String fileName = file.getName();
        vars.put ("fileName", fileName);
		vars.put("fileDate", new FormattedDate(file.lastModified(), df));
        if (!file.isDirectory()) {
        	vars.put("fileSize", new Long(file.length()));
            vars.put ("label", IO.baseName(fileName));
        } else {
            vars.put ("folder", new Boolean(true));
            vars.put ("label", fileName);
            registerFolderVariables(file, vars);
        }
        if (isSupported(file)) {
            if (metaData) {
				try {
                                    Metadata imageInfo = JpegMetadataReader.readMetadata(file);
                                    if (imageInfo != null) {
                                        addImageInfo(file, imageInfo, vars);
                                        // This orientation replaces the raw EXIF value stored by
                                        // addImageInfo, and is the form that addFilteredImageSizes
                                        // and makeThumbs compare with "normal".
                                        vars.put("orientation", RotationSupport.getOrientationAsString (file));
                                    }
				} catch (MetadataException ex) {
                                } catch (JpegProcessingException ex) {
                                    System.err.println(ex);
                                } catch (ArrayIndexOutOfBoundsException ex) {
                                    System.err.println(ex);
                                } catch (IOException ex) {
					System.err.println(ex);
				}
            } else {
        		try {
                    vars.put ("orientation", RotationSupport.getOrientationAsString (file));
				} catch (IOException ex) {
                                } catch (ArrayIndexOutOfBoundsException ex) {
                                    System.err.println(ex);
                                }
            }
        }
        File representationFile = addImageLinks (file, vars, outputDir, outputDir, false);
        String ext = FileFilters.getExtensionOf(representationFile);
        int originalWidth, originalHeight;
        // Dimensions are read from the representing file, not the listed file: the sidecar, the
        // icon, or the folder's chosen image.
        if (ext.equals("gif")) {
            ImageInfo ii = getImageInfo(representationFile);
            originalWidth = ii.getWidth();
            originalHeight = ii.getHeight();
            vars.put("formatName", ii.getFormatName());
        } else {
            ImageInputStream iis = new FileImageInputStream(representationFile);
            Iterator it = ImageIO.getImageReaders(iis);
            if (!it.hasNext()) {
                iis.close();
                throw new IOException ("Unsupported file format for " + representationFile);
            }
            ImageReader reader = (ImageReader)it.next();
            try {
                // Only the first image's size is read, with metadata ignored, so the pixels are
                // not decoded here.
                reader.setInput(iis, true, true);
                
                int minIndex = reader.getMinIndex();
                originalWidth = reader.getWidth(minIndex);
                originalHeight = reader.getHeight(minIndex);
                vars.put("formatName", reader.getFormatName());
            } finally {
                reader.dispose();
                iis.close();
            }
        }
        if (jpegComment) addOldJPEGComment(representationFile, vars);
        vars.put ("originalWidth", new Integer (originalWidth));
        vars.put ("originalHeight", new Integer (originalHeight));

        if (calculateSizes) addFilteredImageSizes(file, vars);
    }

    /**
     * Creates all variables for this file, including the
     * image and thumbnail sizes after filtering.
     * @param file the file to get variables for
     * @param outputDir the output folder for the folder of this file
     * @throws java.io.IOException
     */
    public void registerVariables (File file, File outputDir) throws IOException {
        registerVariables (file, outputDir, true);
    }

    /**
     * Removes the given AlbumBeanListener.
     * @param l the listener
     */
    public synchronized void removeAlbumBeanListener(AlbumBeanListener l) {
        if (albumBeanListeners != null && albumBeanListeners.contains(l)) {
            Vector v = (Vector) albumBeanListeners.clone();
            v.removeElement(l);
            albumBeanListeners = v;
        }
    }

    public void removeAllFilters() {
    	filters = new LinkedList();
    }

   /**
     * Removes the specified filter at the specified stage.
     * @param filter the filter to remove
     * @param stage the stage this filter will be removed from
     * @return true if the filter was successfully removed
     */
    public boolean removeFilter(JAFilter filter, int stage) {
    	// LinkedList.remove compares with equals, so this removes the first node that JAFilterNode
    	// considers equal to one built from this filter and stage.
    	return filters.remove(new JAFilterNode (filter, stage));
    }

    /**
     * Only an empty folder is deleted.
     */
    private static void removeIfEmpty(File dir) throws IOException {
        if (dir.exists()) {
            File [] files = dir.listFiles();
            if (files.length == 0) dir.delete();
        }
    }

    /**
     * Same fitting arithmetic as calcDimension. An image already inside the box is not enlarged,
     * but it is still redrawn into a new TYPE_INT_RGB image.
     */
    BufferedImage scaleToFit (Image image, Dimension boundingBox, boolean highQualityScaling) {
        int width = image.getWidth(this);
        int height = image.getHeight(this);

        if (width > boundingBox.width || height > boundingBox.height) {
            double widthScale = (double) width / (double) boundingBox.width;
            double heightScale = (double) height / (double) boundingBox.height;
            double maxScale = Math.max(widthScale, heightScale);

            int scaleType =  highQualityScaling ? Image.SCALE_SMOOTH : Image.SCALE_FAST;

            int newWidth = (int) (width / maxScale);
            int newHeight = (int) (height / maxScale);
            return createBufferedImage(image.getScaledInstance(newWidth, newHeight, scaleType), newWidth, newHeight);
        } else {
            return createBufferedImage(image);
        }
    }

    /**
     * Determines if it is always required to upload the pages.
     * Default value is <code>true</code>.
     * @param newAlwaysUploadPages the new parameter
     * @see #isAlwaysUploadPages
     */
    public void setAlwaysUploadPages (boolean newAlwaysUploadPages) {
        alwaysUploadPages = newAlwaysUploadPages;
    }

    /**
     * Determines if images that are already up to date
     * will be kept instead of being regenerated.
     * @param newAppendImages the new parameter
     * @see #isAppendImages
     */
    public void setAppendImages (boolean newAppendImages) {
        appendImages = newAppendImages;
    }

    /**
     * Sets the character encoding.
     * @param newCharacterEncoding the new character encoding.
     * @see #getCharacterEncoding
     */
    public void setCharacterEncoding (String newCharacterEncoding) {
        characterEncoding = newCharacterEncoding;
    }

    /**
     * Sets classic reader usage. 
     * @param newClassicReaders true to use classic readers
     * @see #isClassicReaders()
    */
    public void setClassicReaders(boolean newClassicReaders) {
        classicReaders = newClassicReaders;
    }

    /**
     * Sets the number of columns of each index page.
     * @param newCols the new number of columns
     * @see #getCols
     */
    public void setCols (int newCols) {
        cols = newCols;
    }

    /**
     * Should the original files be copied?
     * @param newCopyOriginals true if the original files also should be copied
     * @see #isCopyOriginals
     */
    public void setCopyOriginals (boolean newCopyOriginals) {
        copyOriginals = newCopyOriginals;
    }

    /**
     * Sets the custom image order.
     * This is an optional extra that is only used if
     * the image order is set to a value that allows it.
     * Setting this value doesn't have any effect by itself.
     * @param fileComparator the comparator used for ordering the images
     * @see #getCustomImageOrdering
     * @see #getImageOrdering
     * @see #setImageOrdering
     */
    public void setCustomImageOrdering(Comparator fileComparator) {
        this.customImageOrdering = fileComparator;
    }

    /**
     * Sets the date format used when formatting dates in templates.
     * Format must be according to java.text.SimpleDateFormat.
     * @param newDateFormat the new date format
     * @see #getDateFormat
     */
    public void setDateFormat(String newDateFormat) {
        dateFormat = newDateFormat;
    }

    /**
     * Determines if the folders should be displayed first
     * when ordering images.
     * @param newDirectoriesFirst true if the folders should be displayed first
     * @see #isDirectoriesFirst
     */
    public void setDirectoriesFirst(boolean newDirectoriesFirst) {
        directoriesFirst = newDirectoriesFirst;
    }

    /**
     * Sets the image directory.
     * @param newDirectory the new image directory
     * @see #getDirectory
     */
    public void setDirectory(String newDirectory) {
        directory = newDirectory;
    }

    /**
     * Determines if files should be excluded by default.
     * @param newExcludeByDefault true if files by default should be excluded
     * @see #isExcludeByDefault
     */
    public void setExcludeByDefault(boolean newExcludeByDefault) {
        excludeByDefault = newExcludeByDefault;
    }

    /**
     * Set to true if the Exif image description should be
     * used for the image comments.
     * @param newexifImageDescription true if the Exif image description should be used for the image comments
     * @see #isExifImageDescription
     * @see #setExifUserComment
     */
    public void setExifImageDescription(boolean newexifImageDescription) {
        exifImageDescription = newexifImageDescription;
    }

    /**
     * Set to true if the user Exif comment should be
     * used for the image comments.
     * @param newexifUserComment new value for whether Exif should be used for image comments
     * @see #isExifUserComment
     * @see #setExifImageDescription
     */
    public void setExifUserComment(boolean newexifUserComment) {
        exifUserComment = newexifUserComment;
    }

    /**
     * Determines if UTF-8 will be added in the FTP commands.
     * @param force if UTF-8 will be added
     * @see #isFtpForceUTF8
     */
    public void setFtpForceUTF8(boolean force) {
        ftpForceUTF8 = force;
    }

    /**
     * Sets the FTP password.
     * @param newFtpPassword the new FTP password
     * @see #getFtpPassword
     */
    public void setFtpPassword (String newFtpPassword) {
        // Leading and trailing spaces are removed.
        ftpPassword = newFtpPassword.trim();
    }

    /**
     * Sets the FTP port.
     * @param newFtpPort the new port
     * @see #getFtpPort
     */
    public void setFtpPort (int newFtpPort) {
        ftpPort = newFtpPort;
    }

    /**
     * Sets the FTP server.
     * This may be prepended by a protocol such as "ftp://", and that prefix
     * will be removed.
     * @param newFtpServer the new server
     * @see #getFtpServer
     */
    public void setFtpServer (String newFtpServer) {
        ftpServer = newFtpServer.trim();
        int colonIndex = ftpServer.indexOf("://");
        if (colonIndex != -1) {
            ftpServer = ftpServer.substring(colonIndex+3);
        }
    }

    /**
     * Sets the FTP user.
     * @param newFtpUser the new FTP user
     * @see #getFtpUser
     */
    public void setFtpUser (String newFtpUser) {
        ftpUser = newFtpUser.trim();
    }

    /**
     * Sets the web directory on the FTP site.
     * @param newFtpWebDirectory the new FTP web directory
     * @see #getFtpWebDirectory
     */
    public void setFtpWebDirectory (String newFtpWebDirectory) {
        ftpWebDirectory = newFtpWebDirectory.trim();
    }

    /**
     * Sets if the scaled images will be scaled to higher quality.
     * This will result in a proportional increase in the time it takes to generate the thumbnails.
     * The default value is <code>false</code>.
     * @param newhighQualityScaling the setting
     * @see #isHighQualityScaling
     */
    public void setHighQualityScaling (boolean newhighQualityScaling) {
        highQualityScaling = newhighQualityScaling;
    }

    /**
     * Sets if thumbnails with higher quality will be generated.
     * This is default and requires one additional scaling, but will result in better image
     * quality at small sizes.
     * @param newhighQualityThumbs the new setting
     * @see #isHighQualityThumbs
     */
    public void setHighQualityThumbs(boolean newhighQualityThumbs) {
        highQualityThumbs = newhighQualityThumbs;
    }

    /**
     * Sets a pattern for filename that will be ignored.
     * This pattern is a <i>regular expression</i>. This pattern will be tested for
     * every single file, and if it identifies that file it
     * will be disregarded altogether.
     * For details about the pattern syntax see <code>AlbumFileFilter</code>.
     * @param ignorePattern the ignore pattern
     * @see se.dradedex.jalbum.AlbumFileFilter
     * @see #getIgnorePattern
     */
    public void setIgnorePattern (String ignorePattern) {
        this.ignorePattern = ignorePattern;
    }

    /**
     * Sets the image linking method.
     * @param newImageLinking the new image linking method
     * @see #getImageLinking
     */
    public void setImageLinking (String newImageLinking) {
        if (newImageLinking.equals(LINK_ORIGINALS)) {
            imageLinking = LINK_ORIGINALS;
        } else if (newImageLinking.equals(LINK_ORIGINALS_VIA_SCALED)) {
            imageLinking = LINK_ORIGINALS_VIA_SCALED;
        } else {
            imageLinking = LINK_SCALED;
        }
    }

	/**
	 * Sets the image order.
     * See the possible values using the constants in this class.
	 * @param newImageOrdering the new image order
     * @see #getImageOrdering
	 */
    public void setImageOrdering (String newImageOrdering) {
        if (newImageOrdering.equals(ORDER_BY_DATE)) {
            imageOrdering = ORDER_BY_DATE;
        } else if (newImageOrdering.equals(ORDER_BY_NAME)) {
            imageOrdering = ORDER_BY_NAME;
		} else {
			imageOrdering = ORDER_BY_SIMPLE_NAME;
        }
        // Any custom comparator is cleared, so setCustomImageOrdering has to be called after this.
        customImageOrdering = null;
    }

    /**
     * Sets the maximum image size.
     * The resulting image will fit within this size.
     * @param newImageSize the maximum image size
     * @see #getImageSize
     * @exception ParameterException if the size parameter is invalid
     */
    public void setImageSize (String newImageSize) throws ParameterException {
        imageSize = newImageSize;
        imageDim = parseSize(imageSize);
    }

    /**
     * Determines if directories will be included in the index pages.
     * Default is true.
     * @param newIncludeDirectories true if directories will be included in the index pages
     * @see #isIncludeDirectories
     */
    public void setIncludeDirectories(boolean newIncludeDirectories) {
        includeDirectories = newIncludeDirectories;
    }

    /**
     * Sets the index page name.
     * This is without any extension.
     * The default value is <i>index</i>.
     * @param newIndexPageName the new index page name
     * @see #getIndexPageName
     */
    public void setIndexPageName (String newIndexPageName) {
        indexPageName = newIndexPageName;
    }

    /**
     * Sets if IPTC should be used for image captions.
     * @param newiptcCaption true if IPTC captions should be used
     * @see #isIptcCaption
     */
    public void setIptcCaption(boolean newiptcCaption) {
        iptcCaption = newiptcCaption;
    }

    /**
     * Set to true if the old JPEG comment should be
     * used for the image comments.
     * @param newjpegComment true if the old JPEG comment should be used for the image comments
     * @see #isJpegComment
     */
    public void setJpegComment(boolean newjpegComment) {
        jpegComment = newjpegComment;
    }

     /**
     * Sets if meta data is used.
     * By default, meta data is included.
     * @param newMetaData true if meta data should be included
     * @see #isMetaData
     */
    public void setMetaData(boolean newMetaData) {
        metaData = newMetaData;
    }

	/**
	 * Sets the number of threads to use in thumbnail generation.
	 * 
	 * @param nThreads the number of threads (must be equal to the number
	 * of available processors - <code>Runtime.availableProcessors()</code>, or less)
	 * @see #getNThreads
     */
    public void setNThreads(int nThreads) {
    	// Values above the processor count are ignored and the old value is kept.
    	if (nThreads <= Runtime.getRuntime().availableProcessors())
    		this.nThreads = nThreads;
    }

    /**
     * Sets the output directory.
     * @param newOutputDirectory the new output directory
     * @see #getOutputDirectory
     */
    public void setOutputDirectory (String newOutputDirectory) {
        outputDirectory = newOutputDirectory;
    }

    /**
     * Sets the extension used for all generated HTML pages.
     * The default value is <i>.html</i>.
     * @param newPageExtension the new extension
     * @see #getPageExtension
     */
    public void setPageExtension (String newPageExtension) {
        pageExtension = newPageExtension;
    }

    /**
     * Determines if passive mode will be used in FTP connections.
     * @param newPassiveMode true if passive mode will be used
     * @see #isPassiveMode
     * @see #setSecureFtp
     */
    public void setPassiveMode (boolean newPassiveMode) {
        passiveMode = newPassiveMode;
    }

    /**
     * Sets if progressive JPEG mode will be used, false otherwise.
     * Default is non-progressive JPEG files.
     * @param newProgressiveMode true if progressive mode should be used
     * @see #isProgressiveMode
     */
    public void setProgressiveMode(boolean newProgressiveMode) {
        progressiveMode = newProgressiveMode;
    }

    /**
     * Sets the quality of the scaled JPEG images.
     * This value should be between 0 and 100.
     * A value near 100 produces a big and good quality file.
     * The default value is 75.
     * @param newQualityPercent the new quality value, 0 &lt;= value &lt;= 100
     * @see #getQualityPercent
     */
    public void setQualityPercent (int newQualityPercent) {
    	qualityPercent = newQualityPercent;
    }

    /**
     * Sets the name of the remote directory.
     * This field usually matches the name of the local output directory.
     * The remote directory field is used in the FTP upload.
     * For example, output directory may be D:\test and remote directory
     * could be test.
     * @param newRemoteDirectory the remote directory
     * @see #getRemoteDirectory
     */
    public void setRemoteDirectory (String newRemoteDirectory) {
        remoteDirectory = newRemoteDirectory.trim();
    }

    /**
     * Determines if the order should be reversed.
     * A reversed order orders files descending instead of the default
     * ascending order.
     * @param newReverseOrder true if the order should be reversed.
     * @see #isReverseOrder
     */
    public void setReverseOrder(boolean newReverseOrder) {
        reverseOrder = newReverseOrder;
    }

    /**
     * Sets the number of rows of each index page.
     * @param newRows the new number of rows
     * @see #getRows
     */
    public void setRows (int newRows) {
    	rows = newRows;
    }

    /**
     * Determines if output and input directories are equal.
     * If true, this overrides <code>outputDirectory</code> with the new
     * name set to <code>directory</code>.
     * @param newSameDirectory true if directory and outputDirectory is equal
     */
    public void setSameDirectory(boolean newSameDirectory) {
        sameDirectory = newSameDirectory;
    }

    /**
     * Determines whether the FTP password should be saved and used
     * in the uploads.
     * Default is true.
     * @param newSavePassword true if the FPT password should be saved
     * @see #isSavePassword
     */
    public void setSavePassword(boolean newSavePassword) {
        savePassword = newSavePassword;
    }
    
    /**
     * Determines if the connection is a secure FTP connection.
     * @param newSecureFtp true if secure FTP connection, false otherwise
     * @see #isSecureFtp
     */
    public void setSecureFtp (boolean newSecureFtp) {
        secureFtp = newSecureFtp;
    }

    /**
     * Sets the skin that will be used in this album.
     * @param newSkin the new skin
     * @see #getSkin
     */
    public void setSkin (String newSkin) {
        skin = newSkin;
        // The interpreter's plugin class loader still uses the previous skin until initInterpreter
        // runs again, as makeAlbum does.
        skinDir = new File (cfg.skinsDir, skin);
        srcResDir = new File (skinDir, "res");
    }

    /**
     * Sets the skin's customized variables.
     * All string values will be interpreted first.
     * @param newSkinVariables the skin-related variables
     * @see #getSkinVariables
     */
    public void setSkinVariables(Map newSkinVariables) {
    	// The given map's String values are replaced in place with typed values. On equal keys in
    	// extras, skin variables win over user variables because they are added last.
    	skinVariables = newSkinVariables;
    	Iterator it = skinVariables.entrySet().iterator();
    	while (it.hasNext()) {
    		Map.Entry e = (Map.Entry) it.next();
    		if (e.getValue() instanceof String) {
    			e.setValue(interpretDataType((String) e.getValue()));
    		}
    	}
    	extras = new PrintSafeHashMap();
    	extras.putAll(userVariables);
    	extras.putAll(skinVariables);
    }

    /**
     * Determines if slides will be generated.
     * @param newSlides the new setting
     * @see #isSlides
     */
    public void setSlides (boolean newSlides) {
        slides = newSlides;
    }

    /**
     * Sets the web style.
     * This is only applicable if the skin supports more than one style.
     * @param newStyle the new web style
     * @see #getStyle
     */
    public void setStyle (String newStyle) {
        style = newStyle;
    }

    /**
     * Determines if sub-directories will be processed.
     * Default is true.
     * @param newSubdirs true if subdirectories will be processed
     * @see #isSubdirs
     */
    public void setSubdirs (boolean newSubdirs) {
        subdirs = newSubdirs;
    }

    /**
     * Sets the text encoding used for writing the
     * output files, and for reading
     * image comments. The system property file.encoding is set as well.
     * Default is the system default encoding.
     * @param newTextEncoding the new text encoding
     * @see #getTextEncoding
     * @see java.io.InputStreamReader
     * @see java.io.OutputStreamWriter
     */
    public void setTextEncoding (String newTextEncoding) {
        textEncoding = newTextEncoding;
        // This changes the JVM-wide file.encoding property, not just this bean's setting.
        System.setProperty ("file.encoding", textEncoding);
    }

    /**
     * Sets if text file comments should be used.
     * @param newtextFileComment true if text file comments should be used.
     * @see #isTextFileComment
     */
    public void setTextFileComment(boolean newtextFileComment) {
        textFileComment = newtextFileComment;
    }

    /**
     * Sets the maximum thumbnail size.
     * This is usually a square like 100x100.
     * @param newThumbSize the maximum thumbnail size
     * @see #getThumbSize
     * @exception ParameterException if the size parameter is invalid
     */
    public void setThumbSize (String newThumbSize) throws ParameterException {
        thumbSize = newThumbSize;
        thumbDim = parseSize(thumbSize);
    }

     /**
     * Determines if only subdirectories that have been modified
     * since the last generation will be processed.
     * @param newUpdatedDirsOnly true if only updated directories should be processed
     * @see #isUpdatedDirsOnly
     */
    public void setUpdatedDirsOnly (boolean newUpdatedDirsOnly) {
        updatedDirsOnly = newUpdatedDirsOnly;
    }

    
    /**
     * Determines if generated links should be URL encoded.
     * @param newUrlEncode true if generated links should be URL encoded
     * @see #isUrlEncode
     * @see se.dradedex.util.IO#urlEncode
     */
    public void setUrlEncode(boolean newUrlEncode) {
        urlEncode = newUrlEncode;
    }

    /**
     * Sets if a thumbnail image should be used for folder icon if no
     * folder icon is specified.
     * @param newUseThumbForFolderIcon true if a thumbnail image should be used instead of the default one.
     * @see #isUseThumbForFolderIcon
     */
    public void setUseThumbForFolderIcon (boolean newUseThumbForFolderIcon) {
        useThumbForFolderIcon = newUseThumbForFolderIcon;
    }

    /**
     * Sets the customized variables with the user variables as
     * specified in the user interface for custom variables.
     * String values are interpreted if the skin has an onload.bsh file.
     * @param newUserVariables the user variables
     * @see #getUserVariables
     */
     public void setUserVariables(Map newUserVariables) {
    	userVariables = newUserVariables;
    	// Conversion depends on onload.bsh in the current skin, so setSkin has to be called before
    	// this.
    	File f = new File (skinDir, "onload.bsh");
    	if (f.exists()) {
            Iterator it = userVariables.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() instanceof String) {
                    e.setValue(interpretDataType((String) e.getValue()));
                }
            }
        }
    	extras = new PrintSafeHashMap();
    	extras.putAll(userVariables);
    	extras.putAll(skinVariables);
    }

    /**
     * Sets an object whose public fields can be accessed in templates
     * in the form of ${fieldName}. Names that are not fields of this
     * object are looked up in the interpreter instead.
     * @param using the object to take field values from
     */
    public void setUsing(Object using) {
    	this.using = using;
    }

   /**
     * Sets a list of named values.
     * @param variables the variables to set
     * @param interpreter the interpreter to set the variables in
     */
    static void setVars(Map variables, Interpreter interpreter) throws ElementException {
        Iterator it = variables.entrySet().iterator();
        try {
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				String name = (String) e.getKey();
				// Keys such as text.mykey or Exif.Tag are not valid BeanShell names. They remain
				// reachable through $ replacement only.
				if (name.indexOf('.') != -1) {
					// Mapped property, this cannot be accessed by BeanShell
					continue;
				}
				Object val = e.getValue();
				// Wrapper values are unwrapped, so scripts see primitive int, long, float, double
				// and boolean rather than their object forms.
				if (val instanceof Integer) {
					interpreter.set(name, ((Integer) val).intValue());
				} else if (val instanceof Long) {
					interpreter.set(name, ((Long) val).longValue());
				} else if (val instanceof Float) {
					interpreter.set(name, ((Float) val).floatValue());
				} else if (val instanceof Double) {
					interpreter.set(name, ((Double) val).doubleValue());
				} else if (val instanceof Boolean) {
					interpreter.set(name, ((Boolean) val).booleanValue());
				} else {
					interpreter.set(name, val);
				}
			}
		} catch (bsh.EvalError e) {
			throw new ElementException(e.getMessage());
		}
    }

    /**
     * Sets the web root.
     * @param newWebRoot the new web root
     * @see #getWebRoot
     */
    public void setWebRoot (String newWebRoot) {
        webRoot = newWebRoot.trim();
    }

    /**
     * Determines if the generated files should be written in UTF-8 encoding.
     * @param newWriteUTF8 true if the generated files should be UTF-8 encoded
     * @see #isWriteUTF8
     */
    public void setWriteUTF8 (boolean newWriteUTF8) {
        writeUTF8 = newWriteUTF8;
    }

    private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }

    static {
        // application is static, so one map is shared by every bean in the JVM. The film overlay
        // image is loaded once, when the class is initialized.
        application = new PrintSafeHashMap();
        filmImage = new ImageIcon (JAlbumObject.class.getResource("images/bigfilm.png")).getImage();
    }

    protected static final Map application;
    private static final int MAX_ROWS = 999;

    private class ImageProcessingThread extends Thread {
        private Counter counter;
        private File outputDir;
        private File[] files;
        Throwable throwable;

        public ImageProcessingThread (ThreadGroup tg, String name, Counter counter, File outputDir,
        	File[] files) {
            super(tg, name);
            this.counter = counter;
            this.outputDir = outputDir;
            this.files = files;
            // As daemon threads they do not keep the JVM alive on their own. makeAlbumForDirectory
            // joins them all before it returns.
            setDaemon (true);
        }

        public void run() {
            try {
                makeThumbs(counter, outputDir, files);
            } catch (Throwable t) {
                throwable = t;
                // An abort is recorded without a stack trace. Any other Throwable is both printed
                // and recorded.
                if (!(t instanceof OperationAbortedException)) {
                    t.printStackTrace(System.err);
                }
            }
        }
    }

    /**
     * Hands out each integer exactly once across threads. Two threads drawing from a counter
     * started at 0 receive 0, 1, 2 and so on between them. Each thread stops after drawing a value
     * at or past files.length.
     */
    static class Counter {
        private int x;

        public Counter (int startValue) {
            x = startValue;
        }

        public synchronized int next() {
            return x++;
        }

    };

	/**
	 * One parser serves the whole run and shares the engine's interpreter, so variables set for
	 * one page stay visible to scripts until reset or removeAll removes them.
	 */
	class TemplateParser {
		/** Absolute paths of the pages included so far. */
    	Set includedPages;
    	/** Only definitions with different hash will be evaluated. */
    	Set evaluatedDefinitions;
    	/** Index of the first file of the current row. */
        int imageNum;
        private final String [] names = {"ja:ignore", "ja:if", "ja:eval", "%", "ja:include", "ja:rowiterator", "ja:coliterator", "ja:fileiterator"};
        private Map variables = new HashMap();
        
        public TemplateParser(Map variables) throws ElementException {
        	this();
        	putAll(variables);
        }
        
		public TemplateParser () {
			includedPages = new HashSet();
			evaluatedDefinitions = new HashSet();
		}

        /**
         * "out" is rebound for every evaluation, so script output goes to the writer of the
         * element being handled.
         */
        private String eval(String expr, Writer writer) throws ElementException {
			PrintWriter out = new PrintWriter(writer);
            try {
				interpreter.set("out", out);
				Object ret = doProcessExpression(expr);
				out.flush();
                return ret != null ? ret.toString() : "";
            } catch (bsh.EvalError e) {
                throw new ElementException ("Evaluation error on line " + e.getErrorLineNumber() + ":\n\nDetails:\n"
                    + e.getMessage());
            }
        }

		/**
		 * Only null and empty strings count as absent. Boolean false, zero and empty collections
		 * all count as existing.
		 */
		private boolean exists (Object o) {
            if (o == null) return false;
            if (o instanceof String || o instanceof StringBuffer)
                return o.toString().length() > 0;
            return true;
        }

        public Map getVariables() {
        	return variables;
        }
        
        /**
         * Renders the element once per file of the current row: cols files starting at imageNum,
         * which handleRowIterator advances. Each file's variables are added for its pass and
         * removed afterwards, so they do not leak into the next file.
         */
        private void handleColIterator(Element colsElement, StringBuffer buf) throws ElementException {
            for (int i = imageNum; i < files.length && i < imageNum + cols; i++) {
				Scope locals = (Scope)fileVariables.get(files[i]);
				Map allLocals = locals.push(extras).flatten();
                putAll (allLocals);
            	Replacer replacer = fillReplacer (new Replacer(), allLocals);
                parseElements(replacer.replace(colsElement.getContent()), buf);
                removeAll(allLocals.keySet());
            }
            // removeAll above also drops keys the file scope shares with the index scope, such as
            // imageNum. Re-adding the index variables restores them before the text after the
            // element is parsed.
            putAll(indexVariables.push(extras));
            parseElements(colsElement.getPostElement(), buf);       
        }

		private void handleEval(Element evalElem, StringBuffer buf) throws ElementException {
            StringWriter sw = new StringWriter();
            String result = eval (evalElem.getContent(), sw);
            buf.append (sw.toString());
            buf.append (result);
            parseElements(evalElem.getPostElement(), buf);
        }
		
		/**
		 * For a dotted name like a.b.c, the first part comes from the interpreter. Each further
		 * part is a Map lookup or a get/is getter on a bean. Once a step yields null, the rest of
		 * the path yields nothing.
		 */
		private void handleExpressionLanguage(Element exprElem, StringBuffer buf) throws ElementException {
        	try {
                String expr = exprElem.getContent();
        		Object o = null;
			    if (expr.indexOf('.') != -1) {
    	            StringTokenizer tokens = new StringTokenizer(expr, ".");
	                String token = tokens.nextToken(); 
	                // A name such as "a." has only one token, so this nextToken throws. The catch
	                // below turns that into an ElementException.
	                String next = tokens.nextToken();
	                o = interpreter.get(token);
	                while (true) {
	                	if (o instanceof Map) {
	                		o = ((Map)o).get(next);
	                	} else if (o != null) {
		                	// It is a bean
							o = invokeGetter(o, next);
		                }
						if (!tokens.hasMoreTokens()) break;
						next = tokens.nextToken();
	                }
            	} else if (using != null) {
            		try {
		            	Field f = using.getClass().getField(expr);
		            	o = f.get(using);
            		} catch (NoSuchFieldException ex) {
            			// Try to see if it is in the global scope
            			NameSpace ns = interpreter.getNameSpace();
						o = ns.getVariable(expr);
            		}
            	} else {
                    NameSpace ns = interpreter.getNameSpace();
                    o = ns.getVariable(expr);
            	}
                // BeanShell's NULL and VOID markers, like Java null, produce no output.
                if (o != null && o != Primitive.NULL && o != Primitive.VOID)
                    buf.append(o.toString());
        	} catch (Exception ex) {
        		throw new ElementException(ex.toString());
			}
			parseElements(exprElem.getPostElement(), buf);
		}
			
		/**
		 * imageNum is reset to the page start, so a fileiterator is not offset by an earlier
		 * rowiterator.
		 */
		private void handleFileIterator(Element fileIterator, StringBuffer buf) throws ElementException {
            imageNum = indexNum * imagesPerIndex;
            File[] filteredFiles = files;
            boolean dirs = fileIterator.getAttributes().containsKey("dirs");
            boolean nodirs = fileIterator.getAttributes().containsKey("nodirs");
            if (dirs || nodirs) {
            	LinkedList list = new LinkedList();
	            for (int i=0; i<files.length; i++) {
    	        	if (files[i].isDirectory()) {
    	        		if (dirs) list.addLast(files[i]);
    	        	} else {
    	        		if (nodirs) list.addLast(files[i]);
    	        	}
	            }
	            filteredFiles = (File[]) list.toArray(new File[list.size()]); 
    	    }
    	    // The start offset is the unfiltered page start (indexNum * imagesPerIndex), but it
    	    // indexes into the filtered array. With dirs or nodirs, page two of a 24-per-page
    	    // album starts at filtered position 24. The loop stops after currentRows * cols
    	    // entries or at the array's end.
    	    for (int i = imageNum; i < filteredFiles.length && i-imageNum < currentRows*cols; i++) {
    	        Scope locals = (Scope)fileVariables.get(filteredFiles[i]);
                Scope imageNumFix = new Scope(locals);
				// A wrapper scope carries the position in the filtered list as imageNum, so the
				// shared per-file scope keeps the number set in makeIndexPages.
				imageNumFix.put("imageNum", new Integer(i+1));
				Map allLocals = imageNumFix.push(extras).flatten();
        	    putAll (allLocals);
            	Replacer replacer = fillReplacer (new Replacer(), allLocals);
                parseElements(replacer.replace(fileIterator.getContent()), buf);
                removeAll (allLocals.keySet());
            }
            putAll(indexVariables.push(extras));
            parseElements(fileIterator.getPostElement(), buf);
       }

		
		/** 
         * If an else block exists, there cannot be anything in between the if and 
         * the else (except for white space).
         */        
        private void handleIfElse(Element ifElem, StringBuffer buf) throws ElementException {
            String existTest = ifElem.getAttribute("exists");
            String testExpression = ifElem.getAttribute("test");
            boolean not = ifElem.getAttributes().containsKey("not");
            if (existTest == null && testExpression == null) {
                throw new ElementException(Msg.getString("scripting.missingAttibutesForJaIfElement"));
            }
            Element elseElem = null;
            Element nextElem = Elements.getElementByName("ja:", ifElem.getPostElement(), true);
            // ja:else is recognised only as the next ja: element after the ja:if, with nothing but
            // whitespace between them; anything else between them raises an error.
            if (nextElem != null && nextElem.getName().equals("ja:else")) {
                elseElem = nextElem;
                String whiteCheck = elseElem.getPreElement();            
                StringTokenizer testTokenizer = new StringTokenizer (whiteCheck);
                if (testTokenizer.hasMoreTokens()) {
                    throw new ElementException(Msg.getString("scripting.elseNotFollowingIfError"));
                }
            }
            try {
                // && binds tighter than ||, so either test can select the if-branch. "not" negates
                // each test separately. A test expression selects the branch only if it renders to
                // exactly "true".
                if (existTest != null && (not ? !exists(variables.get(existTest)) : exists(variables.get(existTest))) || 
					testExpression != null && (not ? !parseAttributeValue(testExpression).equals("true") : parseAttributeValue(testExpression).equals("true"))) {
                    parseElements (ifElem.getContent(), buf);
                    if (elseElem == null) parseElements(ifElem.getPostElement(), buf);
                    else parseElements(elseElem.getPostElement(), buf);
                } else {
                    if (elseElem == null) {
                        parseElements(ifElem.getPostElement(), buf);
                    } else {
                        parseElements(elseElem.getContent(), buf);
                        parseElements(elseElem.getPostElement(), buf);
                    }
                }
            } catch (ElementException ex) {
                throw ex;
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
                throw new ElementException(Msg.getString("scripting.expressionNotEvaluatingToBooleanError") + testExpression + Msg.getString("scripting.expressionNotEvaluatingToBooleanError2"));
            }
        }

        /** 
         * ja:ignore elements ignore any contained elements. This is meant to be
         * used to include an area in the HTML template that would otherwise
         * be parsed.
         */ 
        private void handleIgnore(Element elem, StringBuffer buf) throws ElementException {
            buf.append(elem.getContent());
            parseElements(elem.getPostElement(), buf);
        }
        
        private void handleInclude(Element elem, StringBuffer buf) throws ElementException, EvalError, UtilEvalError {
            String page = (String) elem.getAttributes().get("page");
            if (page == null) {
                throw new ElementException(Msg.getString("scripting.missingPageAttributeForJaIncludeElementError"));
            }

            page = parseAttributeValue(page);
            
            File f = new File (page);
            boolean once = elem.getAttributes().containsKey("once");

            if (once && includedPages.contains(f.getAbsolutePath())) {
            	parseElements(elem.getPostElement(), buf);
                return;
            }
            // The "once" check and the record both use the page string as written, made absolute
            // against the working directory, before the search below resolves it. So the same
            // relative name counts as one page whichever image directory it is later found in. The
            // set is never cleared by reset, so it lasts for the parser's lifetime.
            includedPages.add (f.getAbsolutePath());

            // A relative page is searched for in the image directory, then the skin directory,
            // then "includes" under the program directory. The last candidate is used even if it
            // does not exist.
            if (!f.isAbsolute()) {
                File curdir = (File)variables.get("imageDirectory");
                if (curdir != null) f = new File(curdir, page);
                if (!f.exists()) {
	                curdir = (File)variables.get("skinDirectory");
		            if (curdir != null) {
                        f = new File (curdir, page);
                        if (!f.exists()) {
                            curdir = new File(cfg.progDir, "includes");
                            f = new File (curdir, page);
                        }
                    }
                }
            }
            
            try {
                // A page that cannot be found renders the element's own content instead. A read
                // failure appends that content raw, without parsing it.
                if (f.exists()) {
                    String data = IO.readTextFile(f);
                    // The included page gets the same two passes as a template: $variable
                    // replacement with the parser's current variables, then element parsing.
                    Replacer replacer = fillReplacer(new Replacer(), variables);
                    data = replacer.replace(data);
                    parseElements(data, buf);
                } else {
                    parseElements (elem.getContent(), buf);
                }
            } catch (java.io.IOException ex) {
                buf.append (elem.getContent());
            }
            parseElements(elem.getPostElement(), buf);       
        }

		/**
		 * imageNum starts at this page's first file and advances by cols per row, so a nested
		 * coliterator sees one row each time. For example, 24 files per page on page 2 gives rows
		 * starting at 24, 30, 36 and 42.
		 */
		private void handleRowIterator(Element rowIterator, StringBuffer buf) throws ElementException {
            imageNum = indexNum * imagesPerIndex;
            for (int row = 0; row < currentRows; row++) {
                parseElements(rowIterator.getContent(), buf);
                imageNum += cols;
            }
            parseElements(rowIterator.getPostElement(), buf);
        }

        /**
         * A definition scriptlet is evaluated only the first time its exact content, compared by
         * String hash, is seen by this parser. reset does not clear the set, so later pages reuse
         * the definitions already held by the interpreter.
         */
        private void handleScriptlet(Element scriptlet, StringBuffer buf) throws ElementException {
            if (scriptlet.isDefinitionScriptlet()) {
                Integer contentHash = new Integer (scriptlet.getContent().hashCode());
                if (evaluatedDefinitions.contains(contentHash)) {
	                parseElements(scriptlet.getPostElement(), buf);
                    return;
                }
                evaluatedDefinitions.add (contentHash);
            }
            // Whatever the script prints to "out" is always emitted. The script's return value is
            // appended only for eval scriptlets.
            StringWriter sw = new StringWriter();
            String result = eval (scriptlet.getContent(), sw);
            buf.append (sw.toString());
            if (scriptlet.isEvalScriptlet()) {
                buf.append (result);
            }
            parseElements(scriptlet.getPostElement(), buf);
        }

        /**
         * For name "title" this tries getTitle() and then isTitle(). If neither exists, the
         * exception from the get form is the one thrown.
         */
        private Object invokeGetter(Object bean, String name) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
        	Class beanClass = bean.getClass();
			Method m = null;
			try {
	        	m = beanClass.getMethod("get" + upperInitial(name), null);
			} catch (NoSuchMethodException ex) {
				try {
	        		m = beanClass.getMethod("is" + upperInitial(name), null);
				} catch (NoSuchMethodException ex2) {
					throw ex;
				}    				
			}
			return m.invoke(bean, null);
		}    						

        /**
         * Only the first scriptlet or ${...} expression in the value is evaluated. After a
         * scriptlet the rest of the value is appended unparsed; after an expression the rest is
         * parsed by handleExpressionLanguage.
         */
        private String parseAttributeValue (String s) throws ElementException, EvalError, UtilEvalError {
            StringWriter sw = new StringWriter();
            StringBuffer buf = new StringBuffer();
            Element scriptlet = Elements.getScriptlet(s);
            if (scriptlet == null) {
            	scriptlet = Elements.getExpressionLanguage(s);
            	if (scriptlet == null) return s;
            	buf.append (scriptlet.getPreElement());
            	handleExpressionLanguage(scriptlet, buf);
            	return buf.toString();
            }
            buf.append (scriptlet.getPreElement());
            String result = eval (scriptlet.getContent(), sw);
            buf.append (sw.toString());
            if (scriptlet.isEvalScriptlet()) {
                buf.append (result);
            }
            buf.append (scriptlet.getPostElement());
            return buf.toString();
        }

        /**
         * Each handler parses the text after its element itself, so one call renders the whole
         * document by recursion, one level per element. JSP comments are stripped at every level.
         */
        public void parseElements (String doc, StringBuffer buf) throws ElementException {
            try {
	            doc = Elements.stripJSPComments(doc);
	            Element elem = Elements.getNextElement(names, doc, true);
	            if (elem == null) {
	                buf.append (doc);
	                return;
	            }
	            buf.append (elem.getPreElement());
	            if (elem.getName().equals("ja:if")) {
	                handleIfElse(elem, buf);
	            } else if (elem.getName().equals("ja:ignore")) {
	                handleIgnore (elem, buf);
	            } else if (elem.getName().equals("ja:include")) {
	                handleInclude (elem, buf);
	            } else if (elem.getName().equals("ja:eval")) {
	                handleEval (elem, buf);
	            } else if (elem.getName().equals("%")) {
	                handleScriptlet(elem, buf);
	            } else if (elem.getName().equals("$")) {
	                handleExpressionLanguage(elem, buf);
	            } else if (elem.getName().equals("ja:rowiterator")) {
	                handleRowIterator(elem, buf);
	            } else if (elem.getName().equals("ja:coliterator")) {
	                handleColIterator(elem, buf);
	            } else if (elem.getName().equals("ja:fileiterator")) {
	                handleFileIterator(elem, buf);
	            } else {
	                throw new ElementException (Msg.getString("scripting.unknownElementError") + elem.getName());
	            }
	        } catch (EvalError ex) {
	        	throw new ElementException(ex.getMessage());
	        } catch (UtilEvalError ex) {
	        	throw new ElementException(ex.getMessage());
	        }
        }
        
        public String parseElements (String doc) throws ElementException {
        	StringBuffer buf = new StringBuffer();
            parseElements(doc, buf);
        	return buf.toString();
        }

        /**
         * Variables go both into this parser's map, used for $ replacement and exists tests, and
         * into the shared interpreter, used by scripts.
         */
        public void putAll(Map variables) throws ElementException {
        	this.variables.putAll(variables);
         	setVars (variables, interpreter);
        }

        public void removeAll (Collection variableKeys) throws ElementException {
        	try {
           		variables.keySet().removeAll(variableKeys);
            	Iterator it = variableKeys.iterator();
                while (it.hasNext()) {
                   	String name = (String)it.next();
                   	// Dotted names were never set in the interpreter (setVars skips them), so only
                   	// plain names are unset.
                   	if (name.indexOf('.') == -1)
                    	interpreter.unset(name);
                }
            } catch (EvalError e) {
            	throw new ElementException(e.getMessage());
            }
        }

        /**
         * Only the variables are cleared. includedPages and evaluatedDefinitions survive a reset.
         */
        public void reset() throws ElementException {
        	try {
            	Iterator it = variables.keySet().iterator();
                while (it.hasNext()) {
                   	String name = (String)it.next();
                   	if (name.indexOf('.') == -1)
                    	interpreter.unset(name);
                }
            	variables.clear();
            } catch (EvalError e) {
            	throw new ElementException(e.getMessage());
			}
        }

        /**
         * The name must be non-empty. StringTokenizer never yields empty tokens, so callers here
         * meet this.
         */
        private String upperInitial(String s) {
        	return "" + Character.toUpperCase(s.charAt(0)) + s.substring(1);
		}
    }

}
