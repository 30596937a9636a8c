package se.dradedex.jalbum;

import java.awt.Dimension;
import java.text.MessageFormat;

import javax.swing.JLabel;

/**
 * The progress dialog of an upload: the progress dialog plus a line showing how much has been
 * transferred so far.
 */
public class UploadProgressDialog extends ProgressDialog implements UploadListener {
	JLabel transferred = new JLabel(" ");
	long doneBytes = 0;	// Bytes of the files finished before the current one
	long fileBytes = 0;	// Bytes of the current file

	public UploadProgressDialog(JAlbumFrame parent, String title, boolean modal) {
		super(parent, title, modal);
		mainPanel.add("br", transferred);
		Dimension size = panel1.getPreferredSize();
		// The fixed preferred size is raised by the new line's height plus 4, so pack leaves room
		// for it.
		panel1.setPreferredSize(new Dimension(size.width, size.height + transferred.getPreferredSize().height + 4));
		pack();
	}

	/**
	 * FTP reports the count so far of the file being sent, SFTP the bytes sent since its last
	 * report.
	 */
	public void bytesTransferred(long bytes) {
		if (parent.engine.isSecureFtp()) {
			// SFTP reports increments, which are summed; FTP's running count replaces the previous
			// value.
			fileBytes += bytes;
		} else {
			fileBytes = bytes;
		}
		// The amount is shown in KiB: 2,500,000 bytes show as 2441.
		transferred.setText(MessageFormat.format(Msg.getString("progress.bytesTransferredInfo"),
				new Long((doneBytes + fileBytes) / 1024)));
	}

	public void imageProcessingStarted(AlbumBeanEvent e) {
		// When a new file starts, the finished file's bytes move into doneBytes before the count
		// restarts.
		doneBytes += fileBytes;
		fileBytes = 0;
		super.imageProcessingStarted(e);
	}
}
