/*
 * Sorts files by extension into readable images and other known types, and loads and saves images.
 * Readable extensions come from a fixed classic set plus the ImageIO reader format names, both
 * filled in the static block. Other types and their icons come from filetypes.xml in the program
 * directory, parsed on first use and cached. loadImage swaps a file it cannot read for its type
 * icon, then decodes with the JPEG codec or ImageIO depending on the AlbumBean setting. saveJPEG
 * writes through an ImageIO JPEG writer using the bean's quality and progressive choices.
 */
package se.dradedex.util;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.Config;
import se.dradedex.tags.Element;
import se.dradedex.tags.Elements;

public class FileFilters {
	private static final String FOLDER_KEY = "folder";

	/**
	 * A non-image file type from filetypes.xml: its display name and its icon file name, resolved
	 * under res in the program directory.
	 */
	public static class FileType {
		public FileType (String name, String icon) {
			this.name = name;
			this.icon = icon;
		}
		String icon;
		String name;
		public String toString () {
			return "{Name=" + name + " icon=" + icon + '}';
		}
	}

	/**
	 * Returns a BufferedImage as it is; any other Image is drawn onto a new opaque RGB image of
	 * the given size, so transparency is lost.
	 */
	private static BufferedImage ensureBuffered (Image img, int iw, int ih) {
          if (img instanceof BufferedImage)
            return (BufferedImage)img;
          BufferedImage bi = new BufferedImage (iw, ih, BufferedImage.TYPE_INT_RGB);
          Graphics2D g = bi.createGraphics ();
          g.drawImage (img, 0, 0, null);
          return bi;
        }

	public static String getExtensionOf (File f) {
          final String name = f.getName ();
          int dotIndex = name.lastIndexOf ('.');
          // With no dot the index moves to the last character, so the substring is empty: README
          // gives "", photo.JPG gives jpg and a.tar.gz gives gz.
          if (dotIndex == -1)
            dotIndex = name.length () - 1;
          return name.substring (dotIndex+1).toLowerCase ();
	}

	public static File getIconFor (File f) {
          Config c = Config.getConfig ();

          // Get the icon from filetypes.xml (or if it is a folder, the folder icon)
          String ext;
          // Directories are looked up under the folder key instead of an extension; the result is
          // null when the type has no entry.
          if (f.isDirectory ())
            ext = FOLDER_KEY;
          else
            ext = getExtensionOf (f);

          FileType ft = (FileType)getOtherTypes ().get (ext);
          if (ft == null)
            return null;
          else
            return new File (c.progDir, "res/" + ft.icon);
	}

	static private Map otherTypes ;

	static Map getOtherTypes () {
          if (otherTypes != null)
            return otherTypes;
          // The map is stored before parsing, so if reading or parsing fails, the partly filled or
          // empty map stays cached and later calls do not retry.
          otherTypes = new HashMap ();

          try {
            Config c = Config.getConfig ();

            String docrest = IO.readTextFile (new File (c.progDir, "filetypes.xml"));
            docrest = Elements.stripComments (docrest);

            Element part;

            Element root = Elements.getElementByName ("filetypes", docrest, false);

            // The folder icon comes from the root element's foldericon attribute, defaulting to
            // folder.gif, and is set only when a filetypes root is found.
            if (root != null)
              otherTypes.put (FOLDER_KEY,
                              new FileType ("Folder",
                                            root.getAttribute ("foldericon", "folder.gif")));

            // Each pass takes the next type element in the remaining text and maps every ext
            // inside it to one shared FileType; docrest and extrest move past each handled element
            // so the searches advance. Ext text is used as written, while lookups use lowercased
            // extensions, so only lowercase entries can match.
            while ((part = Elements.getElementByName ("type", docrest, false)) != null) {
              FileType ft = new FileType (part.getAttribute ("name"), part.getAttribute ("icon"));

              String extrest = part.getContent ();
              Element ext;
              while ((ext = Elements.getElementByName ("ext", extrest, false)) != null) {
                otherTypes.put (ext.getContent (), ft);
                extrest = ext.getPostElement ();
              }

              docrest = part.getPostElement ();
            }

          } catch (Exception ex) {
            ex.printStackTrace (System.err);
          }
          return otherTypes;
	}

	/**
	 * Declared before the static block, so both sets exist when it fills them.
	 */
	private static Set classicTypes = new HashSet ();
	private static Set imageIOTypes = new HashSet ();

	public static boolean hasIcon (File file) {
          // Directories always count as having an icon, readable image files return false, and any
          // other file needs its extension listed in filetypes.xml.
          if (file.isDirectory ())
            return true;
          if (FileFilters.isFileSupported (file))
            return false;
          String ext = FileFilters.getExtensionOf (file);
          return getOtherTypes ().containsKey (ext);
	}

	public static boolean isFileSupported (File file) {
          if (file.isDirectory ())
            return false;
          String extension = FileFilters.getExtensionOf (file);
          // The extension is lowercased, so only lowercase ImageIO format names can match.
          return classicTypes.contains (extension) ||
            imageIOTypes.contains (extension);
	}

	/**
	 * Utility to do some common and generic file verification.
	 * A directory does not qualify.
	 * A file with an icon qualifies (even if not supported)
	 */
	public static boolean isMediaFile (File file) {
          // A directory is rejected even though hasIcon accepts it.
          boolean mediaFile = FileFilters.isFileSupported (file) || FileFilters.hasIcon (file);

          if (file.isDirectory ())
            return false;
          return mediaFile;
	}


	static {
          classicTypes.add ("jpg");
          classicTypes.add ("jpeg");
          classicTypes.add ("jpe");
          classicTypes.add ("gif");
          classicTypes.add ("png");

          // Every reader format name ImageIO reports is treated as a file extension.
          String[] types = ImageIO.getReaderFormatNames ();
          for ( int i=0; i<types.length; i++ )
            imageIOTypes.add ( types[i] );
	}

	public static BufferedImage loadImage (File file,
	                                       AlbumBean engine)
	  throws IOException, ImageFormatException
        {
          // A .thm file and any readable file are kept; any other file is replaced by its type
          // icon, so an unreadable file loads as its icon image.
          if (!FileFilters.getExtensionOf (file).equals ("thm") &&
              !FileFilters.isFileSupported (file))
            file = FileFilters.getIconFor (file);

          // The JPEG codec path is taken only when the engine asks for classic readers and the
          // extension is classic; GIF or PNG data make the JPEG decoder throw and so end in the
          // ImageIcon fallback.
          if (engine.isClassicReaders () &&
              classicTypes.contains (FileFilters.getExtensionOf (file))) {
                JPEGDecodeParam p = null;
                BufferedInputStream in = null;
                try {
                  in = new BufferedInputStream (new FileInputStream (file));

                  JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder (in);

                  BufferedImage img = decoder.decodeAsBufferedImage ();
                  p = decoder.getJPEGDecodeParam ();
                  // in is cleared after closing so the finally block does not close it a second
                  // time.
                  in.close ();
                  in = null;

                  // An encoded color ID other than 2 or 3 throws here, but the catch below takes
                  // that exception too, so such an image is reloaded through ImageIcon instead of
                  // being reported.
                  if (p.getEncodedColorID () != 3 &&
                      p.getEncodedColorID () != 2)
                    throw new ImageFormatException ("Image must be stored in RGB color model");

                  return img;
                } catch (Exception ex) {
                  // Any decoding failure falls back to ImageIcon, which loads the image fully
                  // before its width and height are read.
                  ImageIcon tmp = new ImageIcon (file.getAbsolutePath ());
                  return ensureBuffered
                    (tmp.getImage (), tmp.getIconWidth (), tmp.getIconHeight ());
                } finally {
                  if (in != null)
                    in.close ();
                }
        }

          // ImageIO.read returns null when no registered reader accepts the file.
          return ImageIO.read (file);
	}

	public static void saveJPEG (BufferedImage img, File file, AlbumBean engine)
          throws IOException, ImageFormatException
        {
          // Uses the engine's quality setting, given as a percentage.
          saveJPEG (img, file, engine, engine.getQualityPercent ());
	}

	public static void saveJPEG (BufferedImage img, File file, AlbumBean engine, int qualityPercent)
          throws IOException, ImageFormatException
        {
          // Writers are tried in order; when progressive output is wanted, one that cannot write
          // it is skipped unless it is the last, so the last writer is used regardless. With no
          // JPEG writer at all, nothing is written.
          Iterator it = ImageIO.getImageWritersByFormatName ("jpeg");
          while (it.hasNext ()) {
            ImageWriter iw = (ImageWriter)it.next ();
            ImageWriteParam param = iw.getDefaultWriteParam ();
            if (engine.isProgressiveMode () &&
                !param.canWriteProgressive () &&
                it.hasNext ()) {
              continue; // Try again
            }

            param.setCompressionMode (ImageWriteParam.MODE_EXPLICIT);
            // Maps the percentage onto the 0 to 1 scale, e.g. 85 gives 0.85.
            param.setCompressionQuality (qualityPercent / 100f);
            if (engine.isProgressiveMode () && param.canWriteProgressive ())
              param.setProgressiveMode (ImageWriteParam.MODE_DEFAULT);

            file.delete (); // the stream writes over an old file without truncating it
            ImageOutputStream ios = ImageIO.createImageOutputStream (file);
            try {
              iw.setOutput (ios);
              iw.write (null, new IIOImage (img, null, null), param);
            } finally {
              // The writer is disposed and the stream closed even when the write throws; the loop
              // ends after the first writer used.
              iw.dispose ();
              if (ios != null)
                ios.close ();
            }
            break;
          }
	}

}
