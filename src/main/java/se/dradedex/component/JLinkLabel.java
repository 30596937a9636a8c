/*
 * A blue label that underlines its text, shows a hand cursor while the mouse is over it and opens
 * its URL in a browser when clicked.
 */
package se.dradedex.component;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JLabel;

/**
 * A text label that behaves like a link in a browser.
 *
 */
public class JLinkLabel extends JLabel {
	private String URL;
	private IOException exception;
	
	public JLinkLabel(String url, String text) {
		this(text);
		setURL(url);
	}
	
	public JLinkLabel(String text) {
		super(text);
		setForeground(Color.blue);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				try {
					BrowserLauncher.openURL(URL);
				} catch(IOException ex) {
					// Open failures are kept instead of being thrown from the event handler;
					// callers read them with getIOException and reset them with clearIOException,
					// and a later successful click leaves an earlier failure in place.
					exception = ex;
				}
			}
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}			
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});		
	}
    
    public JLinkLabel()
    {
        this( "" );
    }
	
	public void clearIOException() {
		exception = null;
	}
	
	public Exception getIOException() {
		return exception;
	}
	
	public String getURL() {
		return URL;
	}

	
	/**
	 * Draws an underline below the text baseline, placed from the label height.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		// The end x is the pixel width of getText in the label font, so the line matches the text
		// length when the text starts at x 0.
		g.drawLine(0, getHeight()-getFontMetrics(getFont()).getDescent(), 
				getFontMetrics(getFont()).stringWidth(getText()),
				getHeight()-getFontMetrics(getFont()).getDescent());	
	}
	
	public void setURL(String newURL) {
		URL = newURL;
	}
}
