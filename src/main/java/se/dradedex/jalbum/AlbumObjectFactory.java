/*
 * Creates AlbumObjectImpl instances that share one engine and one file filter. The filter is built
 * once, from the engine's interpreted output directory and ignore pattern.
 */
package se.dradedex.jalbum;

import java.io.File;

public class AlbumObjectFactory {
	AlbumBean engine;
	AlbumFileFilter filter;
	
	public AlbumObjectFactory(AlbumBean engine) {
		this.engine = engine;
		this.filter = new AlbumFileFilter(engine, engine.getInterpretedOutputDirectory(), engine.getIgnorePattern());
	}
	
	public AlbumObject createInstance(File file, AlbumObject parent) {
		return new AlbumObjectImpl(file, parent, this);
	}
	
	public AlbumObject createInstance(File file) {
		return new AlbumObjectImpl(file, null, this);
	}
}
