/*
 * Presents the JPEG metadata of one image file as a Map that is read lazily. Every Map method goes
 * through load, which returns the shared map if it belongs to this instance's file and otherwise
 * reads the file's metadata and converts it with AlbumBean. Because the cached map is static,
 * creating an instance or loading another file replaces it, and the earlier instance rereads its
 * file on its next access.
 */
package se.dradedex.jalbum;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Metadata;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MetaObjectCache implements Map, Serializable {
  private File thisFile;
  // Shared by all instances: only the metadata of the most recently loaded file is kept
  private static File currentFile;
  private static Map meta;

  /**
   * The given map becomes the shared cache for this file; if it is null, the first access reads
   * the file.
   */
  public MetaObjectCache(File imageFile, Map meta) {
    synchronized (this) {
      this.thisFile = imageFile;
      MetaObjectCache.meta = meta;
      currentFile = thisFile;
    }
  }

  public void clear() {
    load().clear();
  }

  public boolean containsKey(Object key) {
    return load().containsKey(key);
  }

  public boolean containsValue(Object value) {
    return load().containsValue(value);
  }

  public Set entrySet() {
    return load().entrySet();
  }

  public boolean equals(Object o) {
    return load().equals(o);
  }

  public Object get(Object key) {
    return load().get(key);
  }

  public int hashCode() {
    return load().hashCode();
  }

  public boolean isEmpty() {
    return load().isEmpty();
  }

  public Set keySet() {
    return load().keySet();
  }

  /**
   * Example: A is created, then B for another file; A.get finds that currentFile is B's, rereads
   * A's file and makes A's map the shared one again.
   */
  private synchronized Map load() {
    if (meta != null && thisFile.equals(currentFile))
      return meta;
    try {
      Metadata imageInfo = JpegMetadataReader.readMetadata(thisFile);
      // On unreadable or missing metadata load returns an empty map, so the Map methods find
      // nothing.
      if (imageInfo == null)
        return new HashMap();
      meta = AlbumBean.getMetaObjectContent(imageInfo);
      currentFile = thisFile;
      return meta;
    }
    catch (JpegProcessingException ex) {
      System.err.println(ex);
      // Like the null case, each failure returns a new empty map, so a put made through it is not
      // kept.
      return new HashMap();
    }
  }

  public Object put(Object key, Object value) {
    return load().put(key, value);
  }

  public void putAll(Map t) {
    load().putAll(t);
  }

  public Object remove(Object key) {
    return load().remove(key);
  }

  public int size() {
    return load().size();
  }

  public String toString() {
    return load().toString();
  }

  public Collection values() {
    return load().values();
  }
}
