/*
 * Swing dialog that follows album processing through AlbumBeanListener events, updating labels,
 * the progress bar and an estimate of the time left. The abort button and window closing only set
 * a flag, and the next incoming event passes it on with abortProcessing. Showing the dialog
 * centers it on the parent and clears the labels, the timer and the flag. The peek button forwards
 * to the parent frame's album view.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import se.dradedex.component.JIconButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Timer;

/**
 * The progress dialog that shows from the album processing begin to the end.
 * <p>
 * It has a progress bar that shows how the processing of the images
 * progresses. In addition, it has text fields that show misc info.
 * <p>
 * It also has the abort button, that flags the processing to be aborted and hides the dialog.
 * <p>
 * The peek button views the album.
 */
public class ProgressDialog extends JDialog implements AlbumBeanListener {
	JPanel panel1 = new JPanel();
	JPanel ButtonPanel;
	JButton abortButton;
	JButton peekButton;
	BorderLayout borderLayout1;
	FlowLayout flowLayout1;
	JPanel mainPanel;
	JLabel directory;
	JProgressBar progressBar;
	JLabel file;
	JLabel timeLeft;
	Timer timer;
	JLabel count;
	JAlbumFrame parent;
	/**
	 * Set by the abort button or by closing the window, and cleared each time the dialog is shown.
	 * It only takes effect when the next processing event arrives.
	 */
	boolean abort;

	/**
	 * Constructs a dialog, but set it invisible.
	 */
	public ProgressDialog(JAlbumFrame parent, String title, boolean modal) {
		super(parent, title, modal);

		borderLayout1 = new BorderLayout();
		mainPanel = new JPanel();
		ButtonPanel = new JPanel();
		abortButton = new JIconButton();
		peekButton = new JIconButton();
		flowLayout1 = new FlowLayout();
		directory = new JLabel();
		progressBar = new JProgressBar();
		file = new JLabel();
		timeLeft = new JLabel();
		timer = new Timer();
		abort = false;
		count = new JLabel();
		this.parent = parent;
		// Packing here fixes the dialog's size, which setVisible later uses to center it. A build
		// failure is only printed.
		try {
			jbInit();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void abortButton_actionPerformed(ActionEvent e) {
		abort = true;
		setVisible(false);
	}

	/**
	 * @see se.dradedex.jalbum.AlbumBeanListener#errorOccured(java.lang.Throwable, java.io.File)
	 */
	public void errorOccured(Throwable t, File f) {
	}

	/**
	 * @see se.dradedex.jalbum.AlbumBeanListener#imageProcessingFinished(se.dradedex.jalbum.AlbumBeanEvent)
	 */
	public void imageProcessingFinished(AlbumBeanEvent e) {
		// A pending abort is forwarded to the sender through the event, and the estimate is still
		// updated afterwards.
		if (abort) {
			e.abortProcessing();
		}
		long elapsed = timer.getMillis();
		// Linear extrapolation from the average time per processed file: with 10 files in total, 4
		// processed and 20000 ms elapsed, the total comes to 50000 ms.
		long totalMillis = e.totalFiles * elapsed / e.processedFiles; // Guess how long the processing takes
		// The cast applies to the millisecond difference before the division, so the example gives
		// (50000 - 20000) / 1000 = 30 seconds, shown as 0:00:30.
		int secsLeft = (int)(totalMillis - elapsed) / 1000;
		timeLeft.setText(Msg.getString("progress.estimatedTimeLeftInfo") + " " + timerFormat(secsLeft));
	}

	/**
	 * @see se.dradedex.jalbum.AlbumBeanListener#imageProcessingStarted(se.dradedex.jalbum.AlbumBeanEvent)
	 */
	public void imageProcessingStarted(AlbumBeanEvent e) {
		// On a modal dialog, setVisible(true) blocks until the dialog is hidden, so it is called
		// from a separate thread to keep the event sender running.
		if (!isVisible() && !abort) {
			new Thread() {
				public void run() {
					setVisible(true);
				}
			}
				.start();
		}
		if (abort) {
			e.abortProcessing();
		}
		// Timing starts at the first file, so the elapsed time used for the estimate covers whole
		// processed files.
		if (e.processedFiles == 1)
			timer.start();
		directory.setText(Msg.getString("progress.processingInfo") + ' ' + e.dir.getName());
		progressBar.setValue(e.processedFiles);
		progressBar.setMaximum(e.totalFiles);
		file.setText(e.msg);
		// The count message is formatted with the processed count and then the total count as its
		// two arguments.
		count.setText(MessageFormat.format(Msg.getString("progress.processingInfo2"), new Integer(e.processedFiles), new Integer(e.totalFiles)));
	}
	/**
	 * Builds the Gui
	 */
	void jbInit() throws Exception {
		panel1.setLayout(borderLayout1);
		abortButton.setText(Msg.getString("abort"));
		abortButton.setIcon(new ImageIcon(JAlbumFrame.class.getResource("images/media_stop.png")));
		abortButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				abortButton_actionPerformed(e);
			}
		});
		peekButton.setText(Msg.getString("progress.peek"));
		peekButton.setIcon(new ImageIcon(JAlbumFrame.class.getResource("images/earth_view.png")));
		peekButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				peekButton_actionPerformed(e);
			}
		});
		// Peek starts hidden, and nothing in this class makes it visible.
		peekButton.setVisible(false);
		ButtonPanel.setLayout(flowLayout1);
		mainPanel.setLayout(new RiverLayout());
		directory.setText(Msg.getString("progress.processingInfo"));
		file.setText(Msg.getString("progress.fileInfo"));
		timeLeft.setText(Msg.getString("progress.estimatedTimeLeftInfo"));
		count.setText(Msg.getString("progress.countInfo"));
		panel1.setPreferredSize(new Dimension(300, 151));
		// Closing the window only raises the abort flag. The dialog's default close behavior still
		// applies.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				this_windowClosing(e);
			}
		});
		this.getContentPane().add(panel1);
		panel1.add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(directory, null);
		mainPanel.add("br", file);
		mainPanel.add("br hfill", progressBar);
		mainPanel.add("br", count);
		mainPanel.add("br", timeLeft);
		panel1.add(ButtonPanel, BorderLayout.SOUTH);
		ButtonPanel.add(peekButton, null);
		ButtonPanel.add(abortButton, null);
	}

	void peekButton_actionPerformed(ActionEvent e) {
		parent.viewAlbumButton_actionPerformed(e);
	}

	/**
	 * @see java.awt.Component#setVisible(boolean)
	 */
	public void setVisible(boolean b) {
		// Make sure it is placed on the same center as the parent
		if (b) {
			// Centers the dialog on the parent using the packed size: an 800x600 parent at
			// (100,50) and a 300x150 dialog give (350, 275).
			Dimension parentSize = parent.getSize();
			Dimension mySize = getSize();
			Point loc = parent.getLocation();
			setLocation(loc.x + (parentSize.width - mySize.width) / 2, loc.y + (parentSize.height - mySize.height) / 2);
			// A single space rather than empty text keeps each label one line tall.
			directory.setText(" ");
			file.setText(" ");
			count.setText(" ");
			timeLeft.setText(" ");
			progressBar.setValue(0);
			// Resetting the timer and the flag on every show makes a reused dialog start fresh, so
			// an abort from a previous run does not carry over.
			timer.reset();
			abort = false;
		}
		super.setVisible(b);
	}

	void this_windowClosing(WindowEvent e) {
		abort = true;
	}

	/**
	 * Format 'seconds' into a nice string with hours, minutes and seconds
	 */
	public static String timerFormat(int secs) {
		// For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, formatted as 1:02:05.
		// Hours are not padded.
		int hours = secs / 3600;
		int minutes = (secs % 3600) / 60;
		int seconds = secs % 60;
		return "" + hours + ':' + twoDigits(minutes) + ':' + twoDigits(seconds);
	}
	/**
	 * Only values below 10 get a leading zero. The callers pass 0 to 59.
	 */
	private static String twoDigits(int x) {
		if (x < 10)
			return "0" + x;
		return "" + x;
	}
}
