package se.dradedex.jalbum;

import com.sun.image.codec.jpeg.ImageFormatException;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.FileFilters;
import se.dradedex.util.Scope;

/**
 * Immutable step in an image pipeline; each operation returns a new instance and leaves this one
 * unchanged.
 */
public class AlbumImage {
	
	final BufferedImage im;
	
	final File file;
	
	/**
	 * Filter stage passed to processFilters; file loads start at 1, closeup scaling sets 2 and
	 * thumbnail scaling sets 4.
	 */
	final int stage;
	
	final AlbumBean engine;
	
	protected AlbumImage(File file, BufferedImage im, int stage, AlbumBean engine) {
		this.file = file;
		this.im = im;
		this.stage = stage;
		this.engine = engine;
	}

	public AlbumImage(File imageFile, AlbumBean engine) throws ImageFormatException, IOException {
		file = imageFile;
		im = FileFilters.loadImage(imageFile, engine);
		this.engine = engine;
		stage = JAFilter.ALL_PRESCALE_STAGE;
	}

	public AlbumImage(BufferedImage image, AlbumBean engine) {
		file = null;
		im = image;
		this.engine = engine;
		stage = JAFilter.ALL_PRESCALE_STAGE;
	}
	
	public AlbumImage applyFilter(JAFilter filter) {
		// Per-file variables come from the engine; an image without a file, or an unknown file,
		// gets an empty map.
		Map vars = file != null ? (Map) engine.fileVariables.get(file) : null;
		
		if (vars == null) {
			vars = new HashMap();
		}
		
		return applyFilter(filter, vars);
	}
	
	public AlbumImage applyFilter(JAFilter filter, Map vars) {
		
		// The filter receives a copy, so this instance's image is not modified by it.
		return new AlbumImage(file, filter.filter(cloneImage(im), vars), stage, engine);
	}
	
	public AlbumImage applyFilters() {
		return applyFilters(stage);
	}
	
	public AlbumImage applyFilters(int stage) {
		// The stored value is cast to Scope, so fileVariables entries must be Scope instances
		// here.
		Scope vars = file != null ? (Scope) engine.fileVariables.get(file) : null;

		if (vars == null) {
			vars = new Scope();
		}

		return new AlbumImage(file, engine.processFilters(im, vars, stage), stage, engine);
	}

	protected static BufferedImage cloneImage(BufferedImage im)
	{
		// The copy is always TYPE_INT_RGB, so any alpha channel is dropped.
		BufferedImage bi = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		
		g.drawImage(im, 0, 0, null);
		g.dispose();
		return bi;
	}

	public Image getImage() {
		return im;
	}

	/**
	 * This method takes an output directory as parameter. If the output File is a 
	 * directory, the file name will be the same as the original and put in the output
	 * directory. If the output File is not a directory, simply a File representing
	 * the desired output file, that file will be created (overwriting any existings).
	 */
	public AlbumImage saveJPEG(File output) throws IOException, ImageFormatException {
		return saveJPEG(output, engine.getQualityPercent());
	}
	
	/**
	 * This method takes an output directory as parameter. If the output File is a 
	 * directory, the file name will be the same as the original and put in the output
	 * directory. If the output File is not a directory, simply a File representing
	 * the desired output file, that file will be created (overwriting any existings).
	 */
	public AlbumImage saveJPEG(File output, int qualityPercent) throws ImageFormatException, IOException {
		// With a directory output, file must be non-null, otherwise getName throws
		// NullPointerException.
		if (output.isDirectory()) {
			output = new File(output, file.getName());
		}
		
		FileFilters.saveJPEG(im, output, engine, qualityPercent);
		return this;
	}

	public AlbumImage scaleToCloseup() {
		return scaleToFit(engine.imageDim, JAFilter.ALL_POSTSCALE_STAGE);
	}
	
	protected AlbumImage scaleToFit(Dimension dim, int stage) {
		return new AlbumImage(file, engine.scaleToFit(im, dim, engine.isHighQualityScaling()), stage, engine);
	}

	public AlbumImage scaleToFit(Dimension dim) {
		// Keeps the current stage, unlike scaleToCloseup and scaleToThumbnail.
		return new AlbumImage(file, engine.scaleToFit(im, dim, engine.isHighQualityScaling()), stage, engine);
	}

	public AlbumImage scaleToThumbnail() {
		return scaleToFit(engine.thumbDim, JAFilter.THUMBNAILS_PRESCALE_STAGE);
	}
}
