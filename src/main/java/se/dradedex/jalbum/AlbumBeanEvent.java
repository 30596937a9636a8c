/*
 * Carries progress details for one image-processing step, plus an abort flag that a listener can
 * set through abortProcessing and that isAborted reads back.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.util.EventObject;

public class AlbumBeanEvent extends EventObject
{
	public final File dir;
	public final String msg;
	public final int imageNum;
	public final int imageSum;
	public final int processedFiles;
	public final int totalFiles;
	
	/**
	 * Starts false and can only become true, since nothing here resets it.
	 */
	private boolean abort = false;
	
	public AlbumBeanEvent(Object source, File dir, String msg, int imageNum, int imageSum, int processedFiles, int totalFiles)
	{ 
		super(source); 
		this.dir = dir; 
		this.msg = msg; 
		this.imageNum = imageNum;
		this.imageSum = imageSum;
		this.processedFiles = processedFiles;
		this.totalFiles = totalFiles;
	}

	public void abortProcessing()
	{
		abort = true;
	}

	public boolean isAborted()
	{
		return abort;
	}
}
