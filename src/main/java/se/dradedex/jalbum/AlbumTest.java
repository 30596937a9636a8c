/*
 * Generates one album from a fixed folder: the constructor configures an AlbumBean, registers a
 * listener that prints progress, runs makeAlbum, then exits; an exception skips the exit and
 * prints its stack trace.
 */
package se.dradedex.jalbum;

import java.io.File;

public class AlbumTest {
	AlbumBean ab = new AlbumBean();

	public AlbumTest() {
		try {
			jbInit();
			ab.makeAlbum();
			System.exit(0);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	void ab_imageProcessingFinished(AlbumBeanEvent e) {
		System.out.println("Done");
	}

	void ab_imageProcessingStarted(AlbumBeanEvent e) {
		// Uses print rather than println, so the "Done" printed when processing finishes ends the
		// same line.
		System.out.print("Processing " + e.dir.getName() + " (" + e.imageNum + "/" + e.imageSum + ")...");
	}

	private void jbInit() throws Exception {
		ab.setDirectory("E:\\Kodak kameran\\Hundfj\ufffdllet01\\landskap");
		ab.setThumbSize("120 x 120");
		ab.setSlides(true);
		ab.setHighQualityScaling(false);
		ab.addAlbumBeanListener(new AlbumBeanListener() {
			// Errors reported by the bean are ignored here.
			public void errorOccured(Throwable t, File f) {
			}
			public void imageProcessingFinished(AlbumBeanEvent e) {
				ab_imageProcessingFinished(e);
			}
			public void imageProcessingStarted(AlbumBeanEvent e) {
				ab_imageProcessingStarted(e);
			}
		});
	}

	public static void main(String[] args) {
		new AlbumTest();
	}
}
