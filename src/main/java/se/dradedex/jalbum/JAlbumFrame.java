/*
 * Main Swing window for building photo albums. jbInit builds every tab, menu and listener. An
 * AlbumBean engine holds the settings: ui2Engine copies the form into it and engine2UI copies it
 * back. Project files are property files. newProject and loadProject fill the engine from them,
 * saveProject writes engine settings plus user.* and skin.* entries, and cleanProjectSettings
 * keeps the last loaded or saved state so askProjectSave can detect edits. Album generation, FTP
 * upload, the update check and skin onload scripts each run on their own thread. A run is aborted
 * by clearing processThread, which the engine's per-image callbacks check. Changing the skin combo
 * runs skin_actionPerformed; the loadHints flag and detaching skinActionListener keep that
 * handling out of project loads and quick refreshes.
 */
package se.dradedex.jalbum;

import edu.stanford.ejalbert.BrowserLauncher;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.FileListMenuListener;
import se.dradedex.component.JDirectoryChooser;
import se.dradedex.component.JFileListMenu;
import se.dradedex.component.JIconButton;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.explorer.JAlbumExplorer;
import se.dradedex.jalbum.event.JAlbumAdapter;
import se.dradedex.jalbum.event.JAlbumEvent;
import se.dradedex.jalbum.event.JAlbumListener;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.Timer;

import peldavik.EasyJFrame;
import peldavik.component.dnd.FileDropEvent;
import peldavik.component.dnd.FileDropListener;
import peldavik.component.dnd.JFileDropPanel;

/**
 * The main window class for the JAlbum GUI.
 */
@SuppressWarnings("unchecked")
public class JAlbumFrame extends EasyJFrame {
	/**
	 * Shared configuration singleton. skinsDir and progDir locate skins and help files, and its
	 * properties are bound to prefsPanel and stored only in the defaults project file.
	 */
	Config cfg = Config.getConfig();

	/**
	 * Last update-check thread. newProject leaves the status bar alone while this thread is alive,
	 * so the checking message is not overwritten.
	 */
	Thread updateCheckerThread = null;
	/**
	 * Non-null only while a generation run is active. doMakeAlbum starts a run when it is null and
	 * clears it otherwise, and the per-image callbacks abort the run when they find it null. It is
	 * therefore both the running flag and the abort signal.
	 */
	Thread processThread = null;

	public static final String PROJECT_FILE_NAME = "jalbum-settings.jap";
	public static final String PROJECT_EXTENSION = ".jap";
	/**
	 * Defaults project in the user's home directory. The constructor and New start from it when it
	 * exists, and loading or saving it also carries Config and preference-panel values.
	 */
	static final File defaultProjectFile = new File(System.getProperty("user.home"), ".jalbum-defaults" + PROJECT_EXTENSION);

	/**
	 * Settings captured after the last load, new project or save, built without skin.* entries.
	 * askProjectSave reports unsaved changes only when the current settings differ from this
	 * baseline, and asks nothing while it is null.
	 */
	Properties cleanProjectSettings = null;
	JConsoleFrame console = new JConsoleFrame(this);
	/**
	 * Listener kept in a field so it can be detached and reattached around programmatic changes to
	 * the skin combo in scanSkins and in quick engine2UI.
	 */
	ActionListener skinActionListener = new SkinActionListener(this);
	/**
	 * Settings panel supplied for the current skin and shown in the appearance tab, or null. While
	 * present, its values are read into the engine as skin variables and saved as skin.* entries.
	 */
	ControlPanel skinUI = null;
	ProgressDialog progressDialog;
	ImageIcon windowIcon, openIcon, engineIcon, enginesIcon, uploadIcon, editIcon, previewIcon, viewIcon, tipIcon, 
		accountWizardIcon, addAccountIcon, accountsIcon, connectIcon, mainTabIcon, skinTabIcon, editTabIcon, 
		publishTabIcon, advancedTabIcon, preferencesTabIcon;

	private JAlbumAdapter adapter;
	ButtonModel buttonModel1;

	/**
	 * Current album engine. newProject replaces it with a fresh instance and attaches new
	 * listeners, so state held by the previous engine is dropped.
	 */
	AlbumBean engine;

	/* Components */
	JPanel contentPane;
	JMenuBar jMenuBar1 = new JMenuBar();
	JMenu jMenuFile = new JMenu();
	JMenuItem jMenuFileExit = new JMenuItem();
	JMenu jMenuHelp = new JMenu();
	JMenuItem jMenuHelpTopics = new JMenuItem();
	JMenuItem jMenuHelpWeb = new JMenuItem();
	JMenuItem jMenuHelpSupporting = new JMenuItem();
	JMenuItem jMenuHelpConsole = new JMenuItem();
	JMenuItem jMenuHelpAbout = new JMenuItem();
	JImageFrame previewSkinFrame = new JImageFrame();
	JLabel statusBar = new JLabel();
	BorderLayout borderLayout1 = new BorderLayout();
	JAlbumExplorer editPanel = new JAlbumExplorer();
	/**
	 * Per-file error lines appended by the engine's errorOccured listener during one run. It is
	 * reset at the start of each run and shown in a dialog afterwards if not empty.
	 */
	StringBuffer errorBuffer = new StringBuffer();
	JPanel mainPanel = new JPanel();
	JPanel appearancePanel = new JPanel();
	JLabel directoryLabel = new JLabel();
	JTextField directory = new JSmartTextField();
	JButton chooseDirectoryButton = new JIconButton();
	JCheckBox subdirs = new JCheckBox();
	ControlPanel thumbnailLayoutPanel = new ControlPanel();
	JLabel colsLabel = new JLabel();
	JTextField cols = new JSmartTextField(4);
	/**
	 * Editable, so sizes outside the list can be typed. doMakeAlbum compares the selected entry
	 * with the engine's last thumbnail size using equals on the strings.
	 */
	JComboBox thumbSize = new JComboBox(new Object[] { "240x240", "180x180", "160x160", "120x120", "90x90" });
	JLabel thumbSizeLabel = new JLabel();
	/**
	 * Editable like thumbSize. doMakeAlbum compares the selected entry with the engine's last
	 * image size before appending.
	 */
	JComboBox imageSize = new JComboBox(new Object[] { "1024x1024", "800x800", "720x720", "640x640", "512x512", "400x400" });
	JLabel imageSizeLabel = new JLabel();
	JButton makeAlbumButton = new JIconButton();
	/**
	 * DeferredChooser gets the chooser class rather than an instance.
	 */
	DeferredChooser directoryChooser = new DeferredChooser( JDirectoryChooser.class );
	DeferredChooser outputDirectoryChooser = new DeferredChooser( JDirectoryChooser.class );
	DeferredChooser projectChooser = new DeferredChooser( JFileChooser.class );
	JFileDropPanel jFileDropPanel1 = new JFileDropPanel();
	JTabbedPane tabbedPanel = new JTabbedPane();
	JTabbedPane advancedPanel = new JTabbedPane();
	ControlPanel generalPanel = new ControlPanel();
	ControlPanel namingPanel = new ControlPanel();
	ControlPanel varsPanel = new ControlPanel();
	JCheckBox slides = new JCheckBox();
	ControlPanel imageOrderingPanel = new ControlPanel();
	JTextField dateFormat = new JSmartTextField(16);
	JLabel dateFormatLabel = new JLabel();
	JCheckBox urlEncode = new JCheckBox();
	JTextField indexPageName = new JTextField(8);
	JLabel indexPageNameLabel = new JLabel();
	JButton viewAlbumButton = new JIconButton();
	JCheckBox metaData = new JCheckBox();
	JCheckBox updatedDirsOnly = new JCheckBox();
	JCheckBox excludeByDefault = new JCheckBox();
	JCheckBox classicReaders = new JCheckBox();
	JCheckBox useThumbForFolderIcon = new JCheckBox();
	JLabel dateFormatTemplateLabel = new JLabel();
	JButton rebuildAllButton = new JIconButton();
	JTextField rows = new JSmartTextField(4);
	JLabel rowsLabel = new JLabel();
	ControlPanel appearanceSubPanel = new ControlPanel();
	JLabel skinLabel = new JLabel();
	JLabel styleLabel = new JLabel();
	public JComboBox skin = new JComboBox();
	ControlPanel commentSourcesPanel = new ControlPanel();
	JCheckBox textFileComment = new JCheckBox();
	JCheckBox jpegComment = new JCheckBox();
	JCheckBox iptcCaption = new JCheckBox();
	JCheckBox exifUserComment = new JCheckBox();
	JCheckBox exifImageDescription = new JCheckBox();
	JComboBox style = new JComboBox();
	JTextField outputDirectory = new JSmartTextField();
	JFileDropPanel outputDirectoryPanel = new JFileDropPanel();
	JLabel outputDirectoryLabel = new JLabel();
	JButton chooseOutputDirectoryButton = new JIconButton();
	JCheckBox copyOriginals = new JCheckBox();
	JCheckBox sameDirectory = new JCheckBox();
	ControlPanel imageLinkingPanel = new ControlPanel();
	JRadioButton linkOriginals = new JRadioButton();
	JRadioButton linkOriginalsViaScaled = new JRadioButton();
	JRadioButton linkScaled = new JRadioButton();
	ControlPanel imageBoundsPanel = new ControlPanel();
	ControlPanel imageGenerationPanel = new ControlPanel();
	JLabel qualityPercentLabel = new JLabel();
	/**
	 * Range 0 to 100 with an initial value of 1. The constructor adds ticks every 5 and labels
	 * every 25, and makes the knob snap to the ticks, so 63 becomes 65.
	 */
	JSlider qualityPercent = new JSlider(JSlider.HORIZONTAL, 0, 100, 1);
	JCheckBox highQualityScaling = new JCheckBox();
	JCheckBox highQualityThumbs = new JCheckBox();
	JCheckBox progressiveMode = new JCheckBox();
	ButtonGroup imageLinking = new ButtonGroup();
	JMenu jMenuPresets = new JMenu();
	JMenu jMenuTools = new JToolsMenu(this);
	JMenuItem jSmallSizeWebAlbumMenuItem = new JMenuItem();
	JMenuItem jHQWebAlbumMenuItem = new JMenuItem();
	JMenuItem jWebAlbumMenuItem = new JMenuItem();
	JMenuItem jCDROMIndexMenuItem = new JMenuItem();
	JMenuItem jHardDiskAlbumMenuItem = new JMenuItem();
	JTextField pageExtension = new JTextField();
	JLabel pageExtensionLabel = new JLabel();
	JTextField thumbnailDirectory = new JTextField();
	JLabel thumbnailDirectoryLabel = new JLabel();
	JTextField closeupDirectory = new JTextField();
	JLabel closeupDirectoryLabel = new JLabel();
	JTextField slideDirectory = new JTextField();
	JLabel slideDirectoryLabel = new JLabel();
	JTextField thumbnailPrefix = new JTextField();
	JLabel thumbnailPrefixLabel = new JLabel();
	JTextField closeupPrefix = new JTextField();
	JLabel closeupPrefixLabel = new JLabel();
	JMenuItem jLargeIndexMenuItem = new JMenuItem();
	JMenuItem jMediumIndexMenuItem = new JMenuItem();
	JMenuItem jSmallIndexMenuItem = new JMenuItem();
	JCheckBox includeDirectories = new JCheckBox();
	JMenuItem jMenuFileNew = new JMenuItem();
	JMenuItem jMenuFileOpen = new JMenuItem();
	JFileListMenu jMenuFileRecentProjects = new JFileListMenu(
			new File(System.getProperty("user.home"), ".jalbum-recent-projects.properties"));
	JMenuItem jMenuFileSave = new JMenuItem();
	JMenuItem jMenuFileSaveAs = new JMenuItem();
	JMenuItem jMenuFileSaveAsDefault = new JMenuItem();
	JMenuItem jMenuFileSaveProjectInImageDirectory = new JMenuItem();
	JMenuItem jMenuFileSaveProjectInAlbum = new JMenuItem();
	JButton editSkinButton = new JIconButton();
	JScrollPane userVariablesScrollPanel = new JScrollPane();
	JMapTable userVariablesTable = new JMapTable();
	JPanel publishPanel = new JPanel();
	JPrefsPanel prefsPanel = new JPrefsPanel( this );   
	/**
	 * Exposes a checkbox owned by prefsPanel as a public field of this frame. Reads and writes go
	 * straight to that checkbox.
	 */
	public DummyCheckBox useLayoutHints = new DummyCheckBox( prefsPanel.useLayoutHints );
	ControlPanel connectionPanel = new ControlPanel();
	JLabel signupTipLabel = new JLabel();
	JButton signupWizardButton = new JIconButton();
	JButton ftpAccountsButton = new JIconButton();
	JLabel ftpServerLabel = new JLabel();
	JTextField ftpServer = new JSmartTextField(15);
	JLabel ftpUserNameLabel = new JLabel();
	JTextField ftpUser = new JSmartTextField(15);
	JLabel ftpPasswordLabel = new JLabel();
	JPasswordField ftpPassword = new JPasswordField(15);
	JLabel remoteDirectoryLabel = new JLabel();
	JTextField remoteDirectory = new JSmartTextField(15);
	JLabel ftpWebDirectoryLabel = new JLabel();
	JTextField ftpWebDirectory = new JSmartTextField(12);
	JCheckBox secureFtp = new JCheckBox();
	JCheckBox passiveMode = new JCheckBox();
	JCheckBox ftpForceUTF8 = new JCheckBox();
	JButton testConnectionButton = new JIconButton();
	JCheckBox savePassword = new JCheckBox();
	JTextField webRoot = new JSmartTextField();
	JLinkLabel previewLink = new JLinkLabel();
	JButton smartUploadButton = new JIconButton();
	JButton uploadAll = new JIconButton();
	/**
	 * One connection object reused by the test button and by uploads. testRemoteDirectory connects
	 * it and disconnects it in its finally block.
	 */
	RemoteFSBean remoteFSBean = new RemoteFSBean();
	ControlPanel smartUploadPanel = new ControlPanel();
	ControlPanel albumPreviewPanel = new ControlPanel();
	JCheckBox alwaysUploadPages = new JCheckBox();
	JLabel webRootLabel = new JLabel();
	JLabel previewLinkLabel = new JLabel();
	JCheckBox reverseOrder = new JCheckBox();
	JCheckBox directoriesFirst = new JCheckBox();
	TitledBorder imageTitle = new TitledBorder("");
	JLabel rememberLabel = new JLabel();
	JLabel ignorePatternLabel = new JLabel();
	JTextField ignorePattern = new JSmartTextField();

	/**
	 * When false, neither Exit nor closing the window ends the process. Closing still asks about
	 * unsaved changes.
	 */
	boolean exitOnClose = true;

	JLabel ftpPortLabel = new JLabel();

	JTextField ftpPort = new JSmartTextField(4);

	JButton previewSkinButton = new JIconButton();

	JComboBox imageOrdering = new JComboBox();
	FlowLayout flowLayout1 = new FlowLayout();

	JLabel encodingLabel = new JLabel();

	/**
	 * Choices for the editable text-encoding combo, so names not in the list can also be typed.
	 * One entry is a localized message rather than a charset name.
	 */
	static final String[] charsetNames = { "ISO-8859-1", "US-ASCII", "UTF-16", "UTF-16BE", "UTF-16LE", "UTF-8",
			"windows-1252",
			Msg.getString("ui.internationalJavaInfo"), "Big5", "Big5-HKSCS", "EUC-CN", "EUC-JP", "euc-jp-linux",
			"EUC-KR", "EUC-TW", "GB18030", "GBK", "ISCII91", "ISO-2022-CN-CNS", "ISO-2022-CN-GB", "ISO-2022-KR",
			"ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-6", "ISO-8859-7", "ISO-8859-8",
			"ISO-8859-9", "ISO-8859-13", "ISO-8859-15",
			"JIS0201", "JIS0208", "JIS0212", "Johab", "KOI8-R", "Shift_JIS", "TIS-620",
			"windows-1250", "windows-1251", "windows-1253", "windows-1254", "windows-1255", "windows-1256",
			"windows-1257", "windows-1258", "windows-936", "windows-949", "windows-950" };

	JComboBox textEncoding = new JComboBox(charsetNames);

	JCheckBox writeUTF8 = new JCheckBox();
	/**
	 * When false, skin_actionPerformed does not apply the skin's hints.jap. Project loads clear it
	 * around engine2UI, so switching to the project's skin does not overwrite the values just read
	 * from the file.
	 */
	private boolean loadHints = true;

	JMenuItem jMenuHelpCheckForUpdates = new JMenuItem();

	public JAlbumFrame() {
		this(null);
	}

	public JAlbumFrame(File projectFile) {
		// Window events must be enabled for processWindowEvent to receive WINDOW_CLOSING and ask
		// about unsaved changes.
		enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();

			cols.setInputVerifier(new NumericVerifier());

			// Labels appear at 0, 25, 50, 75 and 100; snapping uses the minor spacing, so values
			// move in steps of 5.
			qualityPercent.setMajorTickSpacing(25);
			qualityPercent.setMinorTickSpacing(5);
			qualityPercent.setSnapToTicks(true);
			qualityPercent.setPaintTicks(true);
			qualityPercent.setPaintLabels(true);

			// With no file given, the saved defaults are used if present. Otherwise newProject
			// starts from engine defaults plus any layout hints of the default skin.
			if (projectFile == null && defaultProjectFile.exists()) {
				projectFile = defaultProjectFile;
			}
			newProject( projectFile ); // Use defaults

			if (prefsPanel.checkForUpdates.isSelected()) {
				checkForUpdates(true);
			}
		} catch (Exception e) {
			// Goes to the console window when jbInit got far enough to redirect System.err.
			e.printStackTrace();
		}

	}

	/**
	 * Copy-on-write list. add and remove build a new Vector and swap it in, never changing the
	 * installed one, so the fire methods can iterate their snapshot without locking. Being
	 * transient, it is left out when the frame is serialized.
	 */
	private transient Vector jalbumListeners;

	public synchronized void addJAlbumListener(JAlbumListener l) {
		Vector v = (jalbumListeners == null) ? new Vector(2) : (Vector)jalbumListeners.clone();
		// A listener already present is not added again, so each listener receives each event
		// once.
		if (!v.contains(l)) {
			v.addElement(l);
			jalbumListeners = v;
		}
	}

	/**
	 * Returns true when the caller may discard the current settings. No prompt is shown while
	 * warnings are off or there is no baseline. Otherwise Yes saves and returns whether the save
	 * succeeded, No returns true, and Cancel, closing the dialog or any exception returns false.
	 */
	boolean askProjectSave(String title) {
		try {
			if (!prefsPanel.showWarnings.isSelected() || cleanProjectSettings == null) {
				return true; // Ask nothing
			}
			// The comparison is made on engine settings, so edits still only in the form must be
			// copied in first. Without this, a changed field would look unsaved only after another
			// sync.
			ui2Engine();
			Properties currentProjectSettings = getProjectSettings();
			if (cleanProjectSettings == null || currentProjectSettings.equals( cleanProjectSettings )) {
				return true; // Unchanged
			}

			int answer = JOptionPane.showConfirmDialog( this, Msg.getString( "ui.saveChangesToProjectQuestion"),
					title, JOptionPane.YES_NO_CANCEL_OPTION);
			switch (answer) {
			case JOptionPane.YES_OPTION:
				// Returns true only when the project was written, to the current project file or to
				// one picked in the Save dialog.
				return saveProject( false );
			case JOptionPane.NO_OPTION:
				return true;
			default: // CANCEL_OPTION
				return false;
			}
		} catch( Exception ex ) {
			Debug.showErrorDialog( this, ex );
			return false;
		}
	}

	/**
	 * Compares the current JAlbum version against the newest version given by the JAlbum server.
	 * @param onStartup Whether the check was triggered on startup or explicitly.
	 */
	void checkForUpdates( final boolean onStartup ) {
		// The network fetch runs off the event thread. The status bar shows a checking message
		// until the finally restores the intro text. At startup only a newer version is reported;
		// an explicit check also reports an up-to-date version or a read error.
		updateCheckerThread = new Thread( "UpdateChecker" ) {
			public void run() {
				try {
					JAlbumFrame.this.statusBar.setText( Msg.getString( "ui.updateCheckInfo" ) );
					final String padVersion = checkPadVersion( "http://vendor.example/pad.xml?" +
							"java.version=" + IO.urlEncode( System.getProperty( "java.version" )) + 
							"&jalbum.version="  + IO.urlEncode( "6.4" ));
					String msg;
					// Numbers in the versions compare as numbers: "6.10" is newer than "6.4".
					if (new FileNameComparator( false, false ).compare( new File( padVersion ), new File( "6.4" )) > 0) {
						msg = MessageFormat.format( Msg.getString( "ui.newUpdateAvailable" ), padVersion );
						final int answer = JOptionPane.showConfirmDialog( JAlbumFrame.this, msg, Msg.getString( "ui.checkForUpdatesTitle" ),
								JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE );
						if (answer == JOptionPane.YES_OPTION) {
							BrowserLauncher.openURL( "http://vendor.example/history.jsp" );
						}
					} else if (!onStartup) {
						msg = Msg.getString( "ui.versionIsCurrentInfo" );
						JOptionPane.showMessageDialog( JAlbumFrame.this, msg, Msg.getString( "ui.checkForUpdates" ), JOptionPane.INFORMATION_MESSAGE );
					}										
				} catch (final IOException ex) {
					if (!onStartup) {
						JOptionPane.showMessageDialog( JAlbumFrame.this, ex.toString(), Msg.getString( "ui.checkForUpdatesTitle" ), JOptionPane.ERROR_MESSAGE );						
					}
				} finally {
					JAlbumFrame.this.statusBar.setText( Msg.getString( "ui.introInfo" ) );
				}
			}
		};
		updateCheckerThread.start();		
	}

	/**
	 * Reads the fetched document line by line until one contains <Program_Version>. It returns the
	 * text between the '>' ending that tag and the next '<', so
	 * <Program_Version>A</Program_Version> gives A. The tag and its value must be on the same
	 * line. If no line has the tag, it throws an IOException naming the URL.
	 */
	private static String checkPadVersion(final String padUrl) throws IOException {
		final URL versionUrl = new URL( padUrl );
		final BufferedReader in = new BufferedReader(new InputStreamReader(versionUrl.openStream()));
		String s;
		while( (s=in.readLine()) != null ) {
			final int versionIndex = s.indexOf( "<Program_Version>" );
			if (versionIndex != -1) {
				final int versionStartIndex = s.indexOf( ">", versionIndex );
				final int versionEndIndex   = s.indexOf( "<", versionStartIndex );
				// The reader is closed before returning, as well as on the not-found path below.
				in.close();
				return s.substring( versionStartIndex + 1, versionEndIndex );
			}
		}
		in.close();
		throw new IOException(Msg.getString( "ui.cannotFindVersionInformationError" ) + " " + versionUrl);
	}

	/**
	 * Opens the chooser at the typed directory when it exists, otherwise wherever the chooser was
	 * last. On approval it refreshes the button states and offers to load a project file found in
	 * the chosen directory.
	 */
	void chooseDirectoryButton_actionPerformed( java.awt.event.ActionEvent e ) {
		String dir = directory.getText();
		if (dir.length() > 0) {
			File d = new File( dir );
			if (d.isDirectory()) {
				directoryChooser.setCurrentDirectory( d );
			}
		}
		int returnVal = directoryChooser.showOpenDialog( this );

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			directory.setText( directoryChooser.getSelectedFile().getAbsolutePath() );
			directorySelected();
			scanImageDirectory();
		}
	}

	void chooseDirectoryButton_mouseEntered( MouseEvent e ) {
			// A blink starts only if none is running, so two threads never toggle the hint label's
			// visibility at the same time.
			if (prefsPanel.allowBlinkingHints.isSelected() && (rememberDNDblinker == null || !rememberDNDblinker.isAlive())) {
			rememberDNDblinker = new BlinkerThread( rememberLabel );
			rememberDNDblinker.start();
		}
	}
	
	/**
	 * A relative output path is resolved against the image directory for the chooser's starting
	 * point; image directory /p with output album starts the chooser at /p/album.
	 */
	void chooseOutputDirectoryButton_actionPerformed( java.awt.event.ActionEvent e ) {
		if (outputDirectory.getText().length() > 0) {
			File dir = new File( outputDirectory.getText() );
			if (!dir.isAbsolute()) {
				dir = new File( directory.getText(), outputDirectory.getText() );
			}
			outputDirectoryChooser.setCurrentDirectory( dir );
		}
		int returnVal = outputDirectoryChooser.showSaveDialog( this );

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			outputDirectory.setText( outputDirectoryChooser.getSelectedFile().getAbsolutePath() );
			directorySelected();
		}
	}

	void chooseOutputDirectoryButton_mouseEntered( MouseEvent e ) {
		chooseDirectoryButton_mouseEntered( e );
	}

	/**
	 * Close failures are ignored once the stream is finished with. Null is accepted so a finally
	 * block can call this even when the open failed.
	 */
	private void close(OutputStream os) {
		try {
			if (os != null) {
				os.close();
			}
		} catch (IOException ex) {
		}
	}

	private void close(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Generation, viewing and both save-in-directory menu items need an image directory plus
	 * either "same directory" or a non-empty output directory. All five are switched on or off
	 * together.
	 */
	private void directorySelected() {
		if ( directory.getText().length() > 0 && (this.sameDirectory.isSelected() || outputDirectory.getText().length() > 0)) {
			rebuildAllButton.setEnabled( true );
			makeAlbumButton.setEnabled( true );
			viewAlbumButton.setEnabled( true );
			jMenuFileSaveProjectInImageDirectory.setEnabled( true );
			jMenuFileSaveProjectInAlbum.setEnabled( true );
		} else {
			rebuildAllButton.setEnabled( false );
			makeAlbumButton.setEnabled( false );
			viewAlbumButton.setEnabled( false );
			jMenuFileSaveProjectInImageDirectory.setEnabled( false );
			jMenuFileSaveProjectInAlbum.setEnabled( false );
		}
	}

	void directory_keyReleased( KeyEvent e ) {
		directorySelected();
	}

	/**
	 * Validates and confirms the run, copies the form into the engine, then either starts a
	 * background generation run or, if one is running, signals it to stop. Callers set
	 * appendImages first: Make Album appends, Rebuild All does not.
	 */
	void doMakeAlbum() {
		// Check if appending onto an album with different size
		if (engine.isAppendImages()) {
			// ask is set only when appending and a last-used size is known and differs from the
			// selected one, so a first run never prompts.
			boolean ask = false;
			String def = Msg.getString( "ui.ignore" );
			if (engine.getLastImageSize() != null &&
					!imageSize.getSelectedItem().equals( engine.getLastImageSize() )) {
				ask = true;
			}
			if (engine.getLastThumbSize() != null &&
					!thumbSize.getSelectedItem().equals( engine.getLastThumbSize() )) {
				ask = true;
			}
			if (ask) {
				String[] options = { def, Msg.getString( "ui.rebuildAll" ),
						Msg.getString( "ui.useOldSizes" ),
						Msg.getString( "cancel" ) };
				// res 0 is the Ignore entry, so with warnings off the new sizes are kept. Example:
				// last image size 800x800 and 1024x1024 selected, user picks index 2, so both
				// combos return to the last sizes before the form is synced below.
				int res = 0;
				if (prefsPanel.showWarnings.isSelected()) {
					res = JOptionPane.showOptionDialog( this,
							MessageFormat.format(
							Msg.getString( "ui.newSizeWarning" ),
							imageSize.getSelectedItem(), thumbSize.getSelectedItem(),
							engine.getLastImageSize(), engine.getLastThumbSize()),
							Msg.getString( "ui.newSizeWarningLabel" ),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null, options, def );
				}
				// CLOSED_OPTION comes from closing the dialog, and index 3 is the Cancel entry in
				// options; both stop here.
				if (res == JOptionPane.CLOSED_OPTION || res == 3) {
					return;
				} else if (res == 1) {
					engine.setAppendImages( false );
				} else if (res == 2) {
					imageSize.setSelectedItem( engine.getLastImageSize() );
					thumbSize.setSelectedItem( engine.getLastThumbSize() );
				}
			}
		}

		String dir;
		boolean warn = false;
		// The typed target directory is compared with the engine's, which still holds the last
		// synced value because ui2Engine runs later. A new target therefore triggers the
		// confirmation below.
		if (sameDirectory.isSelected()) {
			dir = directory.getText();
			if (!dir.equals( engine.getDirectory() )) {
				warn = true;
			}
		} else {
			dir = outputDirectory.getText();
			if (!dir.equals( engine.getOutputDirectory() )) {
				warn = true;
			}
		}
		// Applies when the album goes to a directory other than the image directory and originals
		// are linked, because linkScaled is off, but not copied.
		if (!directory.getText().equals( dir ) && !linkScaled.isSelected() && !copyOriginals.isSelected()) {
			// res starts at OK so that, with warnings off, generation goes ahead without asking.
			int res = EasyJFrame.OK;
			if (prefsPanel.showWarnings.isSelected()) {
				res = messageBox(
						Msg.getString( "ui.externalLinksWarning" ),
						EasyJFrame.OK | EasyJFrame.CANCEL | EasyJFrame.WARNING,
						Msg.getString( "ui.makeAlbum" ) );
			}
			if (res != EasyJFrame.OK) {
				return;
			}
		}
		if (warn) {
			int res = messageBox(
					MessageFormat.format( Msg.getString( "ui.makeAlbumInfo" ), dir ),
					EasyJFrame.OK | EasyJFrame.CANCEL,
					Msg.getString( "ui.makeAlbum" ) );
			if (res != EasyJFrame.OK) {
				return;
			}
		}

		try {
			ui2Engine();	// Sync engine instance with UI
			if (Runtime.getRuntime().availableProcessors() > 1) {
				// This check means that this option is disabled for single processor systems
				engine.setNThreads( ((Integer)prefsPanel.nThreads.getSelectedItem()).intValue() );
			}
			// Listeners hear of a start even when this click only stops a running generation.
			fireAlbumCreationStarted( new JAlbumEvent( this ));
			if (processThread == null) {
				// Posted to the event thread at the end of each run to hide the progress dialog.
				final Runnable hideProgress = new Runnable() {
					public void run() {
						progressDialog.setVisible( false );
					}
				};
				processThread = new Thread() {
					public void run() {
						try {
							// Create album
							errorBuffer = new StringBuffer();

							Timer timer = new Timer();
							timer.start();

							// Runs the whole generation on this thread. Progress and per-file
							// errors come back through the listeners attached in newProject.
							engine.makeAlbum();

							System.out.println( "Elapsed time: " + timer );
							// Both the normal and the failing path hide the dialog and clear
							// processThread, so the next click starts a new run instead of
							// aborting. The dialog is hidden on the event thread, after it has
							// shown, as a run can end before it shows.
							EventQueue.invokeLater( hideProgress );
							processThread = null;
						} catch (Throwable t) {
							EventQueue.invokeLater( hideProgress );
							processThread = null;
							// Rethrowing t inside a nested try lets the catch clauses sort the
							// failure by type. The dialog hide and the reset above have already
							// been done whatever the type.
							try {
								throw t;
							} catch (ParameterException ex) {
								messageBox( ex.getMessage(), EasyJFrame.ERROR );
								statusBar.setText( ex.getMessage() );
							} catch (java.io.UnsupportedEncodingException ex) {
								messageBox( MessageFormat.format(
										Msg.getString( "ui.unsupportedEncodingError" ), engine.getTextEncoding() ),
										EasyJFrame.ERROR );
								statusBar.setText( ex.toString() );
							} catch (IOException ex) {
								messageBox( ex.getMessage(), EasyJFrame.ERROR );
								statusBar.setText( ex.getMessage() );
							} catch (OperationAbortedException ex) {
								// An abort shows only a status message, with no dialog.
								statusBar.setText( Msg.getString( "ui.operationAborted" ) );
							} catch( ElementException ex ) {
								Debug.showCopyableError( JAlbumFrame.this, ex, Msg.getString( "ui.scriptingError" ));
							} catch (Throwable t2) {
								Debug.showStackTraceDialog( JAlbumFrame.this, t2 );
							}
						} finally {
							// Runs after every outcome. engine2UI(true) copies the engine's state
							// back into the form with the skin listener detached, so skin handling
							// is not rerun.
							fireAlbumCreationFinished( new JAlbumEvent( this ));
							engine2UI( true );
						}

						// Checked after the finally, so per-file errors are shown even when the
						// run as a whole succeeded.
						if (errorBuffer.length() > 0) {
							JScrollPane sp = new JScrollPane();
							JTextArea ta = new JSmartTextArea( errorBuffer.toString() );
							ta.setEditable( false );
							sp.getViewport().add( ta, null );
							JOptionPane.showMessageDialog( JAlbumFrame.this, sp,
									Msg.getString( "ui.errorsDuringAlbumGeneration" ),
									JOptionPane.WARNING_MESSAGE );
						}
					}
				};
				// Low priority keeps the interface responsive during generation. The dialog's
				// abort flag is reset so a stop from an earlier run does not end this one.
				processThread.setPriority( Thread.MIN_PRIORITY );
				progressDialog.abort = false;
				processThread.start();
				progressDialog.setVisible( true );
			} else {
				// Clearing processThread makes the running generation abort
				processThread = null;
			}
		} catch (se.dradedex.util.BeanBinderException ex) {
			Debug.showErrorDialog( this, ex );
		}
	}

	/**
	 * fullUpdate chooses upload-all over smart upload, both in the confirmation text and in
	 * uploadAlbum. The upload runs on its own thread and checks the remote directory first;
	 * declining to create a missing directory ends it without a message.
	 */
	void doUploadAlbum( final boolean fullUpdate ) {
		int res = messageBox(
				Msg.getString( "ui.uploadConfirmation" )
				+ " " + (fullUpdate ? Msg.getString( "ui.uploadConfirmation2" ) : Msg.getString( "ui.uploadConfirmation3" ))
				+ " " + Msg.getString( "ui.uploadConfirmation4" ) + " ",
				EasyJFrame.OK | EasyJFrame.CANCEL,
				Msg.getString( "ui.uploadConfirmationTitle" ) );
		if (res != EasyJFrame.OK) {
			return;
		}
		Thread uploadThread = new Thread( "FTP upload" ) {
			public void run() {
				try {
					if (!testRemoteDirectory()) {
						return;
					}
					UploadBean uploader = new UploadBean();
					UploadProgressDialog uploadProgress =
						new UploadProgressDialog( JAlbumFrame.this, Msg.getString( "ui.uploadingAlbumTitle" ), false );
					// The progress dialog listens to upload events and is hidden only after
					// uploadAlbum returns normally.
					uploader.addUploadListener( uploadProgress );
					uploader.uploadAlbum( engine, fullUpdate );
					uploadProgress.setVisible( false );
				} catch (OperationAbortedException ex) {
					statusBar.setText( Msg.getString( "ui.uploadAborted" ) );
				} catch (Throwable t) {
					Debug.showErrorDialog( JAlbumFrame.this, t );
					statusBar.setText( t.getMessage() );
				}
			}
		};
		uploadThread.start();
	}

	/**
	 * Opens the selected skin's folder under skinsDir with BrowserLauncher. Failures appear in an
	 * error box.
	 */
	void editSkinButton_actionPerformed( ActionEvent e ) {
		try {
			File skinLocation = new File( cfg.skinsDir, skin.getSelectedItem().toString() );
			BrowserLauncher.openLocal( skinLocation );
		} catch (IOException ex) {
			messageBox( ex.getMessage(), EasyJFrame.ERROR );
		}
	}

	/**
	 * Sets the enabled state on the component and recursively on every JComponent inside it, so a
	 * composite field is switched as a whole.
	 */
	private static void enableComponents( JComponent comp, boolean enable ) {
		comp.setEnabled( enable );
		Component[] components = comp.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof JComponent) {
				enableComponents( (JComponent)components[i], enable );
			}
		}
	}

	void engine2UI() {
		engine2UI( false );
	}
	
	/**
	 * Copies engine and Config values into the form and the preferences panel. It then rebuilds
	 * the user-variable table, pushes variables into the skin panel, refreshes the edit tab if it
	 * is showing and reapplies the enable rules. With quick set, the skin listener is detached
	 * while binding, so setting the skin combo does not rerun skin_actionPerformed.
	 */
	void engine2UI( boolean quick ) {
		try {
			if (quick)
				skin.removeActionListener( skinActionListener );
			
			BeanBinder.getProperties( engine, this );
			BeanBinder.getProperties( Config.getConfig(), prefsPanel );
			
			if (quick)
				skin.addActionListener( skinActionListener );
			
			userVariablesTable.clear();
			// The TreeMap copy sorts the variables by key for display and leaves the engine's own
			// map unchanged.
			Map vars = new TreeMap( engine.getUserVariables());
			userVariablesTable.putAll( vars );
			userVariablesTable.updateUI();

			if (skinUI != null) {
				// User variables are applied first and skin variables second, so where both set
				// the same control the skin value is the one left.
				PropertyBinder.syncUI( vars, skinUI );
				PropertyBinder.syncUI( engine.getSkinVariables(), skinUI );
			}
			if (currentPanel == editPanel) {
				updateEditPanel();
			}
			// Bound values may have changed the linking and directory options, so the enable rules
			// must be recomputed.
			fixUIdisabling();
			repaint();
		} catch (Exception ex) {
			Debug.showErrorDialog( this, ex );
			statusBar.setText( ex.getMessage() );
		}
	}

	void engine_imageProcessingFinished( AlbumBeanEvent e ) {
		// Shows image number and total with the folder name plus a done suffix; imageNum 3,
		// imageSum 10 in folder trip gives a "3 of 10 in trip" style message.
		statusBar.setText( MessageFormat.format(
				Msg.getString( "ui.albumGenerationProgress" ),
				new Integer( e.imageNum ),
				new Integer( e.imageSum ),
				e.dir.getName() )
				+ Msg.getString( "ui.albumGenerationDone" ));
		// A cleared processThread means a stop was requested, so the run is told to abort at this
		// image boundary.
		if (processThread == null) {
			e.abortProcessing();
			statusBar.setText( Msg.getString( "ui.processingAborted" ));
		}
	}

	void engine_imageProcessingStarted( AlbumBeanEvent e ) {
		statusBar.setText( MessageFormat.format(
				Msg.getString( "ui.albumGenerationProgress" ),
				new Integer( e.imageNum ),
				new Integer( e.imageSum ),
				e.dir.getName() ));
		// The same check as on finish, so a stop takes effect at the next image start or finish,
		// whichever comes first.
		if (processThread == null) {
			e.abortProcessing();
			statusBar.setText( Msg.getString( "ui.processingAborted" ));
		}
	}

	/**
	 * Runs a BeanShell file through the engine's interpreter, doing nothing if the file is
	 * missing. Script errors get a copyable dialog and a console trace, and an abort only updates
	 * the status bar.
	 */
	void executeScript( File f ) {
		if (f.exists()) {
			try {
				engine.processBeanShellFile( f );
			} catch( ElementException ex ) {				
				Debug.showCopyableError( this, ex, Msg.getString( "ui.scriptingError" ));
				ex.printStackTrace( System.out );
			} catch (OperationAbortedException ex) {
				statusBar.setText( Msg.getString( "ui.operationAborted" ) );
			} catch (Exception ex) {
				Debug.showErrorDialog( this, ex );
			}
		}
	}

	/**
	 * Appends the names of matching entries in dir, sorted by File's pathname order. It does
	 * nothing when dir is not a directory and never clears the combo, so replacing a list needs
	 * removeAllItems first.
	 */
	private static void fillCombo( JComboBox combo, File dir, FileFilter filter ) {
		if (!dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles( filter );
		Arrays.sort( files );
		for (int i = 0; i < files.length; i++) {
			combo.addItem( files[ i ].getName() );
		}
	}

	/**
	 * Iterates the listener snapshot read once at the start. Listeners added or removed during
	 * delivery take effect from the next event; the other fire methods work the same way.
	 */
	protected void fireAlbumCreationFinished( JAlbumEvent e ) {
		if (jalbumListeners != null) {
			Vector listeners = jalbumListeners;
			Iterator it = listeners.iterator();
			while( it.hasNext() ) {
				((JAlbumListener)it.next()).albumCreationFinished( e );
			}
		}
	}

	protected void fireAlbumCreationStarted( JAlbumEvent e ) {
		if (jalbumListeners != null) {
			Vector listeners = jalbumListeners;
			Iterator it = listeners.iterator();
			while( it.hasNext() ) {
				((JAlbumListener)it.next()).albumCreationStarted( e );
			}
		}
	}

	/**
	 * Fired first in skin_actionPerformed, before the skin panel is dropped and the style list is
	 * rebuilt.
	 */
	protected void fireSkinChanged( JAlbumEvent e ) {
		if (jalbumListeners != null) {
			Vector listeners = jalbumListeners;
			Iterator it = listeners.iterator();
			while( it.hasNext() ) {
				((JAlbumListener)it.next()).skinChanged( e );
			}
		}
	}

	/**
	 * Fired by tabbedPanel_stateChanged when the appearance tab becomes selected.
	 */
	protected void fireSkinUIDisplayed( JAlbumEvent e ) {
		if (jalbumListeners != null) {
			Vector listeners = jalbumListeners;
			Iterator it = listeners.iterator();
			while( it.hasNext() ) {
				((JAlbumListener)it.next()).skinUIDisplayed( e );
			}
		}
	}

	/**
	 * Fired by tabbedPanel_stateChanged when the appearance tab is left.
	 */
	protected void fireSkinUIHidden( JAlbumEvent e ) {
		if (jalbumListeners != null) {
			Vector listeners = jalbumListeners;
			Iterator it = listeners.iterator();
			while( it.hasNext() ) {
				((JAlbumListener)it.next()).skinUIHidden( e );
			}
		}
	}

	/**
	 * Fired from the style combo's listener after the preview image is refreshed.
	 */
	protected void fireStyleChanged( JAlbumEvent e ) {
		if (jalbumListeners != null) {
			Vector listeners = jalbumListeners;
			Iterator it = listeners.iterator();
			while( it.hasNext() ) {
				((JAlbumListener)it.next()).styleChanged( e );
			}
		}
	}

	/**
	 * Central enable rules, rerun after every linking or directory change. Save needs a current
	 * project file, and the output fields are off while writing into the image directory. The
	 * image size is off while linking straight to originals, and the directory-dependent buttons
	 * are refreshed last.
	 */
	private void fixUIdisabling() {
		jMenuFileSave.setEnabled( projectChooser.getSelectedFile() != null );
		enableComponents( outputDirectoryLabel, !sameDirectory.isSelected() );
		enableComponents( outputDirectory, !sameDirectory.isSelected() );
		enableComponents( copyOriginals, !sameDirectory.isSelected() );

		imageSize.setEnabled( !linkOriginals.isSelected() );
		// Overrides the recursive enable just above for copyOriginals, so linkScaled also turns it
		// off.
		copyOriginals.setEnabled( !linkScaled.isSelected() && !sameDirectory.isSelected() );
		directorySelected();
	}

	/**
	 * Tab selected at the last change event, kept so the next change knows which tab was left.
	 */
	Component currentPanel;

    /**
     * Invoked when the 'FTP accounts' button is pressed and opens the FTP accounts dialog.
     */
	void ftpAccountsButton_actionPerformed(ActionEvent e) {
        JAccountProfilesDialog selector = new JAccountProfilesDialog(this, Msg.getString("acc.title"), true);

        selector.validate();
        selector.setVisible(true);
	}

	public AlbumBean getEngine() {
		return engine;
	}

	/**
	 * Builds a project in its saved form: engine properties minus the two variable maps and
	 * appendImages, plus each user variable as user.<name>. When full is set and a skin panel
	 * exists, each skin value is added as skin.<name>. Example: user variable title=Trip is stored
	 * as user.title=Trip. appendImages is removed because the Make and Rebuild buttons set it per
	 * click.
	 */
	private Properties getProjectSettings( boolean full ) throws Exception {
		Properties props = BeanBinder.getProperties( engine );
		props.remove( "userVariables" );
		props.remove( "skinVariables" );
		props.remove( "appendImages" );
		Iterator it = userVariablesTable.getMap().entrySet().iterator();
		while( it.hasNext() ) {
			Map.Entry item = (Map.Entry)it.next();
			// Values come from the table, not the engine, so edits not yet synced are included;
			// toString turns each value into text.
			props.setProperty( "user." + item.getKey(), item.getValue().toString());
		}
		if (skinUI != null && full) {
			it = PropertyBinder.getProperties( skinUI ).entrySet().iterator();
			while( it.hasNext() ) {
				Map.Entry item = (Map.Entry)it.next();
				props.setProperty( "skin." + item.getKey(), item.getValue().toString() );
			}
		}
		return props;
	}

    /**
     * Returns the current project settings properties.
	 * @throws Exception If there is an error while getting the properties
	 */
	private Properties getProjectSettings() throws Exception {
		// Skin panel values are left out, so changes made only there do not count as unsaved in
		// askProjectSave.
		return getProjectSettings( false );
	}

	public ControlPanel getSkinUI() {
		return skinUI;
	}

	public boolean isExitOnClose() {
		return exitOnClose;
	}

	/**
	 * Get whether the skin tab is currently selected
	 */
	public boolean isSkinUISelected() {
		return this.tabbedPanel.getSelectedComponent() == this.appearancePanel;
	}

	/**
	 * Presets call the matching handler with a null event because setSelected does not fire
	 * ActionListeners, and the enable rules still need recomputing. This one writes to a separate
	 * output directory and links to originals without URL encoding.
	 */
	void jCDROMIndexMenuItem_actionPerformed( ActionEvent e ) {
		urlEncode.setSelected( false );
		sameDirectory.setSelected( false );
		sameDirectory_actionPerformed( null );
		linkOriginals.setSelected( true );
		linkOriginals_actionPerformed( null );
	}
	
	/**
	 * Handled later on the event thread, and only the first dropped file counts. A directory
	 * becomes the image directory and is checked for a project file, and a file ending in .jap is
	 * opened as a project. Anything else gets an error box.
	 */
	void jFileDropPanel1_filesDropped( final FileDropEvent e ) {		
		EventQueue.invokeLater( new Runnable() {
			public void run() {
				File droppedFile = e.getFirstFile();
				if (droppedFile.isDirectory()) {
					directory.setText( e.getFirstFile().getAbsolutePath() );
					directorySelected();
					scanImageDirectory();
				} else {
					if (droppedFile.getName().endsWith( PROJECT_EXTENSION )) {
						loadProject( droppedFile );
					} else {
						messageBox( Msg.getString( "ui.filesDroppedError" ));
					}
				}
			}			
		});
	}

	/**
	 * URL-encoded album that links originals through scaled images and is written into the image
	 * directory.
	 */
	void jHQWebAlbumMenuItem_actionPerformed( ActionEvent e ) {
		urlEncode.setSelected( true );
		linkOriginalsViaScaled.setSelected( true );
		linkOriginalsViaScaled_actionPerformed( null );
		sameDirectory.setSelected( true );
		sameDirectory_actionPerformed( null );
	}

	/**
	 * Like the high-quality preset, but without URL encoding.
	 */
	void jHardDiskAlbumMenuItem_actionPerformed( ActionEvent e ) {
		urlEncode.setSelected( false );
		sameDirectory.setSelected( true );
		sameDirectory_actionPerformed( null );
		linkOriginalsViaScaled.setSelected( true );
		linkOriginalsViaScaled_actionPerformed( null );
	}

	/**
	 * 6 columns by 30 rows of 120x120 thumbnails, 180 per index page.
	 */
	void jLargeIndexMenuItem_actionPerformed( ActionEvent e ) {
		cols.setText( "6" );
		rows.setText( "30" );
		thumbSize.setSelectedItem( "120x120" );
	}

	/**
	 * 4 columns by 3 rows, 12 thumbnails per page at 180x180.
	 */
	void jMediumIndexMenuItem_actionPerformed( ActionEvent e ) {
		cols.setText( "4" );
		rows.setText( "3" );
		thumbSize.setSelectedItem( "180x180" );
	}

	/**
	 * Does nothing when exitOnClose is false. Otherwise it offers to save and exits with status 0
	 * unless the user cancels.
	 */
	public void jMenuFileExit_actionPerformed( ActionEvent e ) {
		if (exitOnClose) {
			if (!askProjectSave( Msg.getString( "ui.exitMenu" )))
				return;			
			System.exit( 0 );
		}
	}

	/**
	 * Starts from the defaults project when one exists; newProject asks about unsaved changes
	 * itself.
	 */
	void jMenuFileNew_actionPerformed( ActionEvent e ) {
		newProject( defaultProjectFile.exists() ? defaultProjectFile : null );
	}

	void jMenuFileOpen_actionPerformed( ActionEvent e ) {
		int returnVal = projectChooser.showOpenDialog( this );
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			loadProject( projectChooser.getSelectedFile() );
		}
	}

	/**
	 * The recent-projects menu passes the chosen file's path as the action command.
	 */
	void jMenuFileRecentProjects_fileSelected( ActionEvent e ) {
		loadProject( new File( e.getActionCommand() ));
	}

	/**
	 * Saving to the defaults file also stores Config and preference values; see saveProject.
	 */
	void jMenuFileSaveAsDefault_actionPerformed( ActionEvent e ) {
		saveProject( defaultProjectFile );
	}

	void jMenuFileSaveAs_actionPerformed( ActionEvent e ) {
		int returnVal = projectChooser.showSaveDialog( this );
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			saveProject( projectChooser.getSelectedFile() );
		}
	}

	/**
	 * Saves jalbum-settings.jap where the album is written: the image directory when writing in
	 * place, otherwise the output directory. A relative output path is resolved against the image
	 * directory.
	 */
	void jMenuFileSaveProjectInAlbum_actionPerformed( ActionEvent e ) {
		String dir;
		if (sameDirectory.isSelected()) {
			dir = directory.getText();
		} else {
			dir = outputDirectory.getText();
		}
		File f = new File( dir );
		if (!f.isAbsolute()) {
			f = new File( directory.getText(), outputDirectory.getText() );
		}
		File projectFile = new File( f, PROJECT_FILE_NAME );
		if (saveProject( projectFile )) {
			messageBox( Msg.getString( "ui.projectSavedInAlbumInfo" ));
		}
	}

	/**
	 * Saves into the image directory, where scanImageDirectory offers the file the next time that
	 * directory is chosen.
	 */
	void jMenuFileSaveProjectInImageDirectory_actionPerformed( ActionEvent e ) {
		File projectFile = new File( directory.getText(), PROJECT_FILE_NAME );
		if (saveProject( projectFile )) {
			messageBox( Msg.getString( "ui.projectSavedInImageDirectoryInfo" ));
		}
	}

	/**
	 * Does nothing when no project file has been chosen or loaded; fixUIdisabling also disables
	 * the item in that case.
	 */
	void jMenuFileSave_actionPerformed( ActionEvent e ) {
		if (projectChooser.getSelectedFile() != null) {
			saveProject( projectChooser.getSelectedFile() );
		}
	}

	 public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
		JAlbumFrame_AboutBox dlg = new JAlbumFrame_AboutBox(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// Centers the dialog on the frame; a frame 800 wide at x=100 and a dialog 400 wide give x
		// = (800-400)/2 + 100 = 300.
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.show();
	}

	void jMenuHelpCheckForUpdates_actionPerformed( ActionEvent e ) {
		checkForUpdates( false );
	}

	public void jMenuHelpConsole_actionPerformed( ActionEvent e ) {
		console.setVisible( true );
	}

	void jMenuHelpSupporting_actionPerformed( ActionEvent e ) {
		try {
			BrowserLauncher.openURL( "http://vendor.example/supporting.jsp" );
		} catch (IOException ex) {
			messageBox( ex.getMessage(), EasyJFrame.ERROR );
		}
	}

	/**
	 * Help is the local file help/index.html under the program directory.
	 */
	void jMenuHelpTopics_actionPerformed( ActionEvent e ) {
		try {
			BrowserLauncher.openLocal( new File( cfg.progDir, "help/index.html" ));
		} catch (IOException ex) {
			messageBox( ex.getMessage(), EasyJFrame.ERROR );
		}
	}

	void jMenuHelpWeb_actionPerformed( ActionEvent e ) {
		try {
			BrowserLauncher.openURL( "http://vendor.example" );
		} catch (IOException ex) {
			messageBox( ex.getMessage(), EasyJFrame.ERROR );
		}
	}

	/**
	 * 2 columns by 2 rows at 360x360. The thumbnail combo is editable, so a size outside its list
	 * can still be selected.
	 */
	void jSmallIndexMenuItem_actionPerformed( ActionEvent e ) {
		cols.setText( "2" );
		rows.setText( "2" );
		thumbSize.setSelectedItem( "360x360" );
	}

	void jSmallSizeWebAlbumMenuItem_actionPerformed( ActionEvent e ) {
		urlEncode.setSelected( true );
		linkScaled.setSelected( true );
		linkScaled_actionPerformed( null );
	}

	void jWebAlbumMenuItem_actionPerformed( ActionEvent e ) {
		urlEncode.setSelected( true );
		linkOriginals.setSelected( true );
		linkOriginals_actionPerformed( null );
		sameDirectory.setSelected( true );
		sameDirectory_actionPerformed( null );
	}

	/**
	 * Builds the whole window once. It redirects standard output to the console, loads icons, sets
	 * texts, wires every listener to its handler method, then assembles the menus and the tab
	 * layouts. Tab titles and panel names are set to the same text, so renameTab can later find
	 * each tab by name.
	 */
	private void jbInit() throws Exception {
		// Redirected first, so everything printed afterwards, including the banner below, appears
		// in the console window.
		System.setOut(console.getPrintStream());
		System.setErr(console.getPrintStream());
		System.out.println(
				"JAlbum 6.4 system console. For skin development use" );
		System.out.println(
				"This section captures debug prints sent to System.out and System.err" );
		System.out.println(
				"The top section evaluates BeanShell expressions (interpreted Java)" );
		System.out.println(
				"Press CTRL+E to evaluate an expression. (Evaluates selected text if selection is active)" );
		System.out.println(
				"You have access to the basic JAlbum implicit objects such as engine and window" );
		System.out.println( "\n" +
				"Sample expressions:" );
		System.out.println( "4*(3+2); // Basic calculations" );
		System.out.println( "engine.getSkin(); // Use of implicit object" );
		System.out.println( "for (int i=1; i<10; i++) System.out.println(i); // Iterations" );
		System.out.println( "window.messageBox(\"You can interact with any Java object\");\n" );

		progressDialog = new ProgressDialog( this, "", true );
		progressDialog.peekButton.setVisible( true );

		JAlbum.comp = this;
		windowIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
						"froghead16x16.png" ));
		setIconImage( windowIcon.getImage() );
		// The Java version is compared as a string, character by character; any version sorting
		// before 1.4 gets an error dialog and ends the process with status 20.
		if (System.getProperty( "java.version" ).compareTo( "1.4" ) < 0) {
			JOptionPane.showMessageDialog( this,
					MessageFormat.format(
							Msg.getString( "ui.javaVersionError" ), "1.4" ), "JAlbum",
							JOptionPane.ERROR_MESSAGE );
			System.exit( 20 );
		}
		
		openIcon = 
			new ImageIcon(
					JAlbumFrame.class.getResource(
					"images/folderOpen.png" )); 
		engineIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/gear.png" ));
		enginesIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/gears.png" ));
		uploadIcon = 
			new ImageIcon(
					JAlbumFrame.class.getResource(
					"images/server_from_client.png" )); 
		editIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/nut_and_bolt.png" ));
		previewIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/document_view.png" ));
		viewIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/earth_view.png" ));
		tipIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/lightbulb_on.png" ));
		
		accountWizardIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/magic-wand.png" ));
		addAccountIcon   =  new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/user1_add.png" ));
		accountsIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/users1.png" ));
		connectIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/plug.png" ));		
		mainTabIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/control_panel.png" ));
		skinTabIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/skin_leopard.png" ));
		editTabIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/edit_images.png" ));
		publishTabIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/publish.png" ));
		advancedTabIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/wrench.png" ));
		preferencesTabIcon = new ImageIcon(
				JAlbumFrame.class.getResource(
				"images/preferences.png" ));
		
		// Runs before any tab exists, so renameTab finds nothing and only the other texts take
		// effect here. The tab titles are set when the tabs are added further down.
		setTexts();

		// Lists directories, so the user can navigate, and files ending in .jap.
		projectChooser.setFileFilter( new javax.swing.filechooser.FileFilter() {
			public boolean accept( File file ) {
				return file.isDirectory() || file.getName().endsWith( PROJECT_EXTENSION );
			}

			public String getDescription() {
				return "JAlbum Project files (*" + PROJECT_EXTENSION + ")";
			}
		});

		// Fills the skin combo before layout. Hovering over the combo later rescans skinsDir and
		// picks up skins added since.
		scanSkins();
		skin.addMouseListener( new MouseAdapter() {
			public void mouseEntered( MouseEvent e ) {
				skin_mouseEntered( e );
			}
		});

		contentPane = (JPanel)getContentPane();
		contentPane.setLayout( borderLayout1 );
		statusBar.setBorder( BorderFactory.createEmptyBorder( 2, 0, 0, 0 ) );
		jMenuFileExit.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuFileExit_actionPerformed( e );
			}
		});
		jMenuHelpTopics.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0, false ) );
		jMenuHelpTopics.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuHelpTopics_actionPerformed( e );
			}
		});
		jMenuHelpWeb.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuHelpWeb_actionPerformed( e );
			}
		});
		jMenuHelpSupporting.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuHelpSupporting_actionPerformed( e );
			}
		});
		jMenuHelpConsole.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuHelpConsole_actionPerformed( e );
			}
		});
		jMenuHelpAbout.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuHelpAbout_actionPerformed( e );
			}
		});
		directoryLabel.setLabelFor( directory );
		chooseDirectoryButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				chooseDirectoryButton_actionPerformed( e );
			}
		});
		subdirs.setSelected( true );
		colsLabel.setLabelFor( cols );
		thumbSizeLabel.setLabelFor( thumbSize );
		imageSizeLabel.setLabelFor( imageSize );
		makeAlbumButton.setEnabled( false );
		makeAlbumButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				makeAlbumButton_actionPerformed( e );
			}
		});
		directory.addKeyListener( new java.awt.event.KeyAdapter() {
			public void keyReleased( KeyEvent e ) {
				directory_keyReleased( e );
			}
		});
		directoryChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
		outputDirectoryChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
		chooseDirectoryButton.setMargin( new Insets( 1, 3, 1, 3 ) );
		chooseDirectoryButton.setIcon( openIcon );
		chooseDirectoryButton.addMouseListener( new java.awt.event.MouseAdapter() {
			public void mouseEntered( MouseEvent e ) {
				chooseDirectoryButton_mouseEntered( e );
			}
		});
		jFileDropPanel1.setComponent( directory );
		jFileDropPanel1.setComponent( thumbnailLayoutPanel );
		jFileDropPanel1.setComponent( mainPanel );
		outputDirectoryPanel.setComponent( outputDirectory );
		outputDirectoryPanel.setComponent( outputDirectoryPanel );
		jFileDropPanel1.addFileDropListener( new FileDropListener() {
			public void filesDropped( FileDropEvent e ) {
				jFileDropPanel1_filesDropped( e );
			}
		});
		imageSize.setEditable( true );
		thumbSize.setEditable( true );
		style.setSelectedItem( "Plain.css" );
		style.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				setPreviewImage();
				fireStyleChanged( new JAlbumEvent( this ));
			}
		});
		dateFormatLabel.setLabelFor( dateFormat );
		indexPageNameLabel.setLabelFor( indexPageName );
		viewAlbumButton.setEnabled( false );
		viewAlbumButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				viewAlbumButton_actionPerformed( e );
			}
		});
		dateFormatTemplateLabel.setFont( new java.awt.Font( "Dialog", java.awt.Font.PLAIN, 10 ) );
		rebuildAllButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				rebuildAllButton_actionPerformed( e );
			}
		});
		rebuildAllButton.setEnabled( false );
		rowsLabel.setLabelFor( rows );
		outputDirectoryPanel.addFileDropListener( new FileDropListener() {
			public void filesDropped( FileDropEvent e ) {
				outputDirectoryPanel_filesDropped( e );
			}
		});
		outputDirectoryPanel.setLayout( new RiverLayout() );
		outputDirectoryLabel.setLabelFor( outputDirectory );
		chooseOutputDirectoryButton.setMargin( new Insets( 1, 3, 1, 3 ) );
		chooseOutputDirectoryButton.setIcon( openIcon );
		chooseOutputDirectoryButton.addMouseListener( new java.awt.event.MouseAdapter() {
			public void mouseEntered( MouseEvent e ) {
				chooseOutputDirectoryButton_mouseEntered( e );
			}
		});
		chooseOutputDirectoryButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				chooseOutputDirectoryButton_actionPerformed( e );
			}
		});
		sameDirectory.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				sameDirectory_actionPerformed( e );
			}
		});
		linkOriginals.setActionCommand( "LinkOriginals" );
		linkOriginals.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				linkOriginals_actionPerformed( e );
			}
		});
		linkOriginalsViaScaled.setActionCommand( "LinkOriginalsViaScaled" );
		linkOriginalsViaScaled.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				linkOriginalsViaScaled_actionPerformed( e );
			}
		});
		// linkScaled is the initial linking choice. The three buttons join the imageLinking group
		// further down, which keeps at most one of them selected.
		linkScaled.setSelected( true );
		linkScaled.setActionCommand( "LinkScaled" );
		linkScaled.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				linkScaled_actionPerformed( e );
			}
		});
		qualityPercentLabel.setLabelFor( qualityPercent );
		outputDirectory.addKeyListener( new java.awt.event.KeyAdapter() {
			public void keyReleased( KeyEvent e ) {
				outputDirectory_keyReleased( e );
			}
		});
		jSmallSizeWebAlbumMenuItem.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jSmallSizeWebAlbumMenuItem_actionPerformed( e );
			}
		});
		jHQWebAlbumMenuItem.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jHQWebAlbumMenuItem_actionPerformed( e );
			}
		});
		jWebAlbumMenuItem.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jWebAlbumMenuItem_actionPerformed( e );
			}
		});
		jCDROMIndexMenuItem.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jCDROMIndexMenuItem_actionPerformed( e );
			}
		});
		jHardDiskAlbumMenuItem.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jHardDiskAlbumMenuItem_actionPerformed( e );
			}
		});
		pageExtensionLabel.setLabelFor( pageExtension );
		thumbnailDirectoryLabel.setLabelFor( thumbnailDirectory );
		thumbnailDirectoryLabel.setEnabled( false );
		thumbnailDirectory.setEnabled( false );
		closeupDirectoryLabel.setLabelFor( closeupDirectory );
		closeupDirectoryLabel.setEnabled( false );
		closeupDirectory.setEnabled( false );
		slideDirectoryLabel.setLabelFor( slideDirectory );
		slideDirectoryLabel.setEnabled( false );
		slideDirectory.setEnabled( false );
		thumbnailPrefixLabel.setLabelFor( thumbnailPrefix );
		thumbnailPrefixLabel.setEnabled( false );
		thumbnailPrefix.setEnabled( false );
		closeupPrefixLabel.setLabelFor( closeupPrefix );
		closeupPrefixLabel.setEnabled( false );
		closeupPrefix.setEnabled( false );
		jLargeIndexMenuItem.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jLargeIndexMenuItem_actionPerformed( e );
			}
		});
		jMediumIndexMenuItem.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMediumIndexMenuItem_actionPerformed( e );
			}
		});
		jSmallIndexMenuItem.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jSmallIndexMenuItem_actionPerformed( e );
			}
		});
		jMenuFileNew.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false ) );
		jMenuFileNew.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuFileNew_actionPerformed( e );
			}
		});
		jMenuFileOpen.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false ) );
		jMenuFileOpen.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuFileOpen_actionPerformed( e );
			}
		});
		jMenuFileSave.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false ) );
		jMenuFileSave.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuFileSave_actionPerformed( e );
			}
		});
		jMenuFileSaveAs.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuFileSaveAs_actionPerformed( e );
			}
		});
		jMenuFileSaveAsDefault.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuFileSaveAsDefault_actionPerformed( e );
			}
		});
		jMenuFileRecentProjects.addFileListMenuListener( new FileListMenuListener() {
			public void fileSelected( ActionEvent e ) {
				jMenuFileRecentProjects_fileSelected( e );
			}
		});
		jMenuFileSaveProjectInImageDirectory.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuFileSaveProjectInImageDirectory_actionPerformed( e );
			}
		});
		jMenuFileSaveProjectInAlbum.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuFileSaveProjectInAlbum_actionPerformed( e );
			}
		});
		editSkinButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				editSkinButton_actionPerformed( e );
			}
		});
		publishPanel.setLayout( new RiverLayout() );

 		signupWizardButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				signupWizardButton_actionPerformed( e );
			}
		});

 		ftpAccountsButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				ftpAccountsButton_actionPerformed( e );
			}
		});

		// Secure mode sets the port text to 22 and plain mode to 21, overwriting any custom port.
		// Passive mode and forced UTF-8 are disabled while secure mode is on.
		secureFtp.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				if (secureFtp.isSelected()) {
					ftpPort.setText( "22" );
					passiveMode.setEnabled(false);
					ftpForceUTF8.setEnabled(false);
				} else {
					ftpPort.setText( "21" );
					passiveMode.setEnabled(true);
					ftpForceUTF8.setEnabled(true);
				}
			}
		});
		testConnectionButton.setMnemonic( 'T' );
		testConnectionButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				testConnectionButton_actionPerformed( e );
			}
		});
		// The save-password box stays checked and cannot be changed by the user.
		savePassword.setEnabled( false );
		savePassword.setSelected( true );
		DocumentListener pathCombiner = new DocumentListener() {
			void combinePaths() {
				String linkText = IO.combinePaths( webRoot.getText(), remoteDirectory.getText(), '/' );
				previewLink.setText( linkText );
				if (!webRoot.getText().startsWith( "http://" )) {
					linkText = "http://" + linkText;
				}
				previewLink.setURL( linkText );
			}

			// Plain text fields report only attribute changes here, so typing arrives through
			// insertUpdate and removeUpdate.
			public void changedUpdate( DocumentEvent e ) {
			}

			public void insertUpdate( DocumentEvent e ) {
				combinePaths();
			}

			public void removeUpdate( DocumentEvent e ) {
				combinePaths();
			}
		};

		remoteDirectory.getDocument().addDocumentListener( pathCombiner );
		webRoot.getDocument().addDocumentListener( pathCombiner );
		smartUploadButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				smartUploadButton_actionPerformed( e );
			}
		});
		uploadAll.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				uploadAll_actionPerformed( e );
			}
		});
		tabbedPanel.addChangeListener( new ChangeListener() {
			public void stateChanged( ChangeEvent e ) {
				tabbedPanel_stateChanged( e );
			}
		});
		previewSkinButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				previewSkinButton_actionPerformed( e );
			}
		});
		flowLayout1.setAlignment( FlowLayout.LEFT );
		flowLayout1.setHgap( 0 );
		textEncoding.setEditable( true );
		jMenuHelpCheckForUpdates.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				jMenuHelpCheckForUpdates_actionPerformed( e );
			}
		});

 		jMenuFile.add( jMenuFileNew );
		jMenuFile.add( jMenuFileOpen );
		jMenuFile.add( jMenuFileRecentProjects );
		jMenuFile.addSeparator();
		jMenuFile.add( jMenuFileSave );
		jMenuFile.add( jMenuFileSaveAs );
		jMenuFile.add( jMenuFileSaveProjectInImageDirectory );
		jMenuFile.add( jMenuFileSaveProjectInAlbum);
		jMenuFile.add( jMenuFileSaveAsDefault );
		jMenuFile.addSeparator();
		jMenuFile.add( jMenuFileExit );

 		jMenuHelp.add( jMenuHelpCheckForUpdates );
		jMenuHelp.add( jMenuHelpTopics );
		jMenuHelp.add( jMenuHelpWeb );
		jMenuHelp.add( jMenuHelpSupporting );
		jMenuHelp.addSeparator();
		jMenuHelp.add( jMenuHelpConsole );
		jMenuHelp.addSeparator();
		jMenuHelp.add( jMenuHelpAbout );

 		jMenuBar1.add( jMenuFile );
		jMenuBar1.add( jMenuPresets );
		jMenuBar1.add( jMenuTools );
		jMenuBar1.add( jMenuHelp );

 		jMenuPresets.add( jSmallSizeWebAlbumMenuItem );
		jMenuPresets.add( jHQWebAlbumMenuItem );
		jMenuPresets.add( jWebAlbumMenuItem );
		jMenuPresets.add( jCDROMIndexMenuItem );
		jMenuPresets.add( jHardDiskAlbumMenuItem );
		jMenuPresets.addSeparator();
		jMenuPresets.add( jLargeIndexMenuItem );
		jMenuPresets.add( jMediumIndexMenuItem );
		jMenuPresets.add( jSmallIndexMenuItem );

		setJMenuBar( jMenuBar1 );

		mainPanel.setLayout( new RiverLayout() );
		mainPanel.add( "br", directoryLabel );
		mainPanel.add( "tab hfill", directory );
		mainPanel.add( chooseDirectoryButton );
		mainPanel.add( "br", outputDirectoryLabel );
		mainPanel.add( "tab hfill", outputDirectory );
		mainPanel.add( chooseOutputDirectoryButton );
		mainPanel.add( "br", sameDirectory );
		mainPanel.add( copyOriginals );
		mainPanel.add( subdirs );
		mainPanel.add( slides );
 		Box middleBox = Box.createHorizontalBox();
		imageLinkingPanel.add( linkOriginals );
		imageLinkingPanel.add( "br", linkOriginalsViaScaled );
		imageLinkingPanel.add( "br", linkScaled );
		middleBox.add( imageLinkingPanel );
		imageBoundsPanel.add( thumbSizeLabel );
		imageBoundsPanel.add( "tab", thumbSize );
		imageBoundsPanel.add( "br", imageSizeLabel );
		imageBoundsPanel.add( "tab", imageSize );
		middleBox.add( Box.createHorizontalStrut( 5 ) );
		middleBox.add( imageBoundsPanel );
		thumbnailLayoutPanel.add( "br", colsLabel );
		thumbnailLayoutPanel.add( "tab", cols );
		thumbnailLayoutPanel.add( "br", rowsLabel );
		thumbnailLayoutPanel.add( "tab", rows );
		Box lowerBox = Box.createHorizontalBox();
		lowerBox.add( thumbnailLayoutPanel );
		lowerBox.add( Box.createHorizontalStrut( 5 ) );
		mainPanel.add( "br hfill", middleBox );
		imageOrderingPanel.add( imageOrdering );
		imageOrderingPanel.add( "br", reverseOrder );
		imageOrderingPanel.add( "br", directoriesFirst );
		lowerBox.add( imageOrderingPanel );
		appearanceSubPanel.add( skinLabel );
		appearanceSubPanel.add( "tab hfill", skin );
		appearanceSubPanel.add( "br", styleLabel );
		appearanceSubPanel.add( "tab hfill", style );
		appearanceSubPanel.add( "p", previewSkinButton );
		appearanceSubPanel.add( editSkinButton );
		lowerBox.add( Box.createHorizontalStrut( 5 ) );
		lowerBox.add( appearanceSubPanel );
		mainPanel.add( "br hfill", lowerBox );
		mainPanel.add( "br hfill vfill", Box.createGlue() );
		mainPanel.add( "br hfill", rememberLabel );
		mainPanel.add( rebuildAllButton );
		mainPanel.add( makeAlbumButton );
		mainPanel.add( viewAlbumButton );

		// Rows are a third taller than the default; with integer division, 16 px becomes 64/3 =
		// 21.
		userVariablesTable.setRowHeight( userVariablesTable.getRowHeight() * 4 / 3 );

		contentPane.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		contentPane.add( tabbedPanel, BorderLayout.CENTER );
		contentPane.add( statusBar, BorderLayout.SOUTH );
		imageLinking.add( linkOriginals );
		imageLinking.add( linkOriginalsViaScaled );
		imageLinking.add( linkScaled );

        // The component name matches the tab title so renameTab can locate this tab when texts
        // change.
        mainPanel.setName( Msg.getString( "ui.mainPanel" ));
		tabbedPanel.addTab( Msg.getString( "ui.mainPanel" ), mainTabIcon, mainPanel );
        appearancePanel.setLayout( new BorderLayout() );
        appearancePanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
            
		editPanel.setName( Msg.getString( "ui.editPanel" ));
		tabbedPanel.addTab( Msg.getString( "ui.editPanel" ), editTabIcon, editPanel );

        publishPanel.setName( Msg.getString( "ui.publishPanel" ));
		tabbedPanel.addTab( Msg.getString( "ui.publishPanel" ), publishTabIcon, publishPanel );
        publishPanel.add( "br", signupTipLabel );
        publishPanel.add( "hfill", Box.createHorizontalGlue() );
        publishPanel.add( "", signupWizardButton );
        publishPanel.add( "", ftpAccountsButton );
        
		publishPanel.add( "p hfill", connectionPanel );
		connectionPanel.add( ftpServerLabel );
		connectionPanel.add( "tab", ftpServer );
		connectionPanel.add( "tab", ftpPortLabel );
		connectionPanel.add( "tab", ftpPort );
		connectionPanel.add( "br", ftpUserNameLabel );
		connectionPanel.add( "tab", ftpUser );
		connectionPanel.add( "tab", ftpPasswordLabel );
		connectionPanel.add( "tab", ftpPassword );
		connectionPanel.add( "br", ftpWebDirectoryLabel );
		connectionPanel.add( "tab", ftpWebDirectory );
		connectionPanel.add( "tab", remoteDirectoryLabel );
		connectionPanel.add( "tab", remoteDirectory );
		connectionPanel.add( "p", secureFtp );
		connectionPanel.add( passiveMode );
		connectionPanel.add( savePassword );
		connectionPanel.add( ftpForceUTF8 );
		connectionPanel.add( "hfill", Box.createHorizontalGlue() );
		connectionPanel.add( testConnectionButton );
		publishPanel.add( "br hfill", smartUploadPanel );
		smartUploadPanel.add( alwaysUploadPages );
		albumPreviewPanel.add( webRootLabel );
		albumPreviewPanel.add( "tab hfill", webRoot );
		albumPreviewPanel.add( "br", previewLinkLabel );
		albumPreviewPanel.add( "tab hfill", previewLink );
		publishPanel.add( "br hfill", albumPreviewPanel );

		publishPanel.add( "br hfill vfill", Box.createGlue() );
		publishPanel.add( "br hfill", Box.createGlue() );
		publishPanel.add( smartUploadButton );
		publishPanel.add( uploadAll );
		advancedPanel.setName( Msg.getString( "ui.advancedPanel" ));
		tabbedPanel.addTab( Msg.getString( "ui.advancedPanel" ), advancedTabIcon, advancedPanel );
		generalPanel.setName( Msg.getString( "ui.generalPanel" ));
		advancedPanel.add( generalPanel, Msg.getString( "ui.generalPanel" ));
		namingPanel.setName( Msg.getString( "ui.namingPanel" ));
		advancedPanel.add( namingPanel, Msg.getString( "ui.namingPanel" ));
		varsPanel.setName( Msg.getString( "ui.varsPanel" ));
		advancedPanel.add( varsPanel, Msg.getString( "ui.varsPanel" ));
		prefsPanel.setName( Msg.getString( "ui.prefsPanel" ));
		advancedPanel.addTab( Msg.getString( "ui.prefsPanel" ), preferencesTabIcon, prefsPanel );
		namingPanel.add( urlEncode );
		namingPanel.add( "br", indexPageNameLabel );
		namingPanel.add( "tab hfill", indexPageName );
		namingPanel.add( "br", pageExtensionLabel );
		namingPanel.add( "tab hfill", pageExtension );
		namingPanel.add( "br", thumbnailDirectoryLabel );
		namingPanel.add( "tab hfill", thumbnailDirectory );
		namingPanel.add( "br", closeupDirectoryLabel );
		namingPanel.add( "tab hfill", closeupDirectory );
		namingPanel.add( "br", slideDirectoryLabel );
		namingPanel.add( "tab hfill", slideDirectory );
		namingPanel.add( "br", thumbnailPrefixLabel );
		namingPanel.add( "tab hfill", thumbnailPrefix );
		namingPanel.add( "br", closeupPrefixLabel );
		namingPanel.add( "tab hfill", closeupPrefix );
		generalPanel.add( "br", encodingLabel );
		generalPanel.add( "tab", textEncoding );
		generalPanel.add( "", writeUTF8 );
		generalPanel.add( "br", dateFormatLabel );
		generalPanel.add( "tab", dateFormat );
		generalPanel.add( dateFormatTemplateLabel );
		generalPanel.add( "br", metaData );
		generalPanel.add( "", classicReaders );
		generalPanel.add( "br", includeDirectories );
		generalPanel.add( "", updatedDirsOnly );
		generalPanel.add( "br", useThumbForFolderIcon );
		generalPanel.add( "", excludeByDefault );
		imageGenerationPanel.add( "", qualityPercentLabel );
		imageGenerationPanel.add( "", qualityPercent );
		imageGenerationPanel.add( new JLabel( "%" ));
		imageGenerationPanel.add( "br", highQualityScaling );
		imageGenerationPanel.add( highQualityThumbs );
		imageGenerationPanel.add( progressiveMode );
		generalPanel.add( "br hfill", imageGenerationPanel );
		generalPanel.add( "p", ignorePatternLabel );
		generalPanel.add( "hfill", ignorePattern );
		commentSourcesPanel.add( textFileComment );
		commentSourcesPanel.add( "", jpegComment );
		commentSourcesPanel.add( "", iptcCaption ); 
		commentSourcesPanel.add( "", exifUserComment );
		commentSourcesPanel.add( "", exifImageDescription );
		generalPanel.add( "br hfill", commentSourcesPanel );
		userVariablesScrollPanel.setPreferredSize( new Dimension( 100, 100 ));
		userVariablesScrollPanel.getViewport().add( userVariablesTable, null );
		varsPanel.add( "br hfill vfill", userVariablesScrollPanel );
	}

	void linkOriginalsViaScaled_actionPerformed( ActionEvent e ) {
		fixUIdisabling();
	}
	
	void linkOriginals_actionPerformed( ActionEvent e ) {
		fixUIdisabling();
	}

	void linkScaled_actionPerformed( ActionEvent e ) {
		fixUIdisabling();
	}

	/**
	 * Applies the selected skin's hints.jap, if the preference allows it and the file exists. The
	 * form is synced in first, and user variables starting with "filter" are removed. The hint
	 * properties then go onto the engine: user variables are merged over the existing ones and
	 * skin variables are replaced. A quick engine2UI shows the result without rerunning skin
	 * handling.
	 */
	private void loadHints() {
		if (!prefsPanel.useLayoutHints.isSelected()) {
			return;
		}
		File hintsFile = new File( cfg.skinsDir,
				(String)skin.getSelectedItem() + "/hints.jap" );
		if (!hintsFile.exists()) {
			return;
		}
		try {
			Properties props = IO.readPropertyFile( hintsFile );
			// Syncing first layers the hints over the current form edits rather than over stale
			// engine values.
			ui2Engine();
			Iterator it = engine.getUserVariables().entrySet().iterator();
			while( it.hasNext() ) {
				Map.Entry e = (Map.Entry)it.next();
				// Every filter variable is dropped, so filters from earlier settings do not
				// combine with those in the hints.
				if (((String)e.getKey()).startsWith( "filter" )) {
					it.remove();
				}
			}
			BeanBinder.setProperties( engine, props );
			Map userVariables = engine.getUserVariables();
			userVariables.putAll( AlbumUtils.getUserVariables( props ));
			engine.setUserVariables( userVariables );
			engine.setSkinVariables( AlbumUtils.getSkinVariables( props ));
			statusBar.setText( Msg.getString( "ui.layoutHintsLoaded" ) + " " + hintsFile.getAbsolutePath() );
			engine2UI( true );
		} catch (IOException ex) {
			engine2UI();
		} catch (Exception ex) {
			statusBar.setText( ex.getMessage() );
			Debug.showErrorDialog( this, ex );
		}
	}

	/**
	 * Replaces the engine's settings with those from a project file, then records the file as
	 * current and refreshes the form. The result becomes the new unsaved-changes baseline.
	 */
	public void loadProject( File projectFile ) {
		try {
			// The defaults file is loaded as part of startup and New, so it gets no save prompt
			// here.
			if (!projectFile.equals( defaultProjectFile ) && !askProjectSave( Msg.getString( "ui.openProjectMenu" ))) {
				return;
			}
			Properties props = IO.readPropertyFile( projectFile );
			BeanBinder.setProperties( engine, props );
			engine.setSkinVariables( AlbumUtils.getSkinVariables( props ));
			engine.setUserVariables( AlbumUtils.getUserVariables( props ));

			// Only the defaults file carries Config and preference values. Other files become the
			// current project for Save, the title and the recent list.
			if (projectFile.equals( defaultProjectFile )) {
				BeanBinder.setProperties( Config.getConfig(), props );
				PropertyBinder.syncUI( props, prefsPanel );
			} else {
				jMenuFileRecentProjects.addFileName( projectFile.getAbsolutePath() );
				projectChooser.setSelectedFile( projectFile );
				setTitle();
				statusBar.setText( Msg.getString( "ui.projectLoaded" ) + " " + projectFile.getAbsolutePath() );
			}
			// Hints are suppressed while the form is rebound, because a skin change there would
			// otherwise overwrite the values just loaded.
			loadHints = false;
			engine2UI();
			try {
				// If the baseline cannot be built, the previous one stays.
				cleanProjectSettings = getProjectSettings();
			} catch( Exception ex ) {
			}
		} catch (IOException ex) {
			engine2UI();
			statusBar.setText( ex.getMessage() );
			Debug.showErrorDialog( this, ex );
		} catch (Exception ex) {
			statusBar.setText( ex.getMessage() );
			Debug.showErrorDialog( this, ex );
		} finally {
			// Restored on every path, so later skin changes by the user apply hints again.
			loadHints = true;
		}
	}

	void makeAlbumButton_actionPerformed( ActionEvent e ) {
		engine.setAppendImages( true );
		doMakeAlbum();
	}

	void newProject(File projectFile) {
		// The prompt title reads New when starting from the defaults file and Open otherwise,
		// including for a null file.
		if (!askProjectSave( defaultProjectFile.equals( projectFile ) ? Msg.getString( "ui.newProjectMenu" ) : Msg.getString( "ui.openProjectMenu" )))
			return;
		// A fresh engine drops all state from the previous project. The progress dialog and the
		// error collector are attached to each new engine.
		engine = new AlbumBean();
		engine.addAlbumBeanListener( progressDialog );

		engine.addAlbumBeanListener( new AlbumBeanListener() {
			public void errorOccured( Throwable t, File f ) {
				// In debug mode runtime errors are rethrown instead of collected.
				if (t instanceof RuntimeException && prefsPanel.debugMode.isSelected()) {
					throw (RuntimeException)t;
				}
				// The first error of a run adds a heading line, so the buffer is non-empty only
				// when a file failed.
				if (errorBuffer.length() == 0) {
					errorBuffer.append( Msg.getString( "ui.fileProcessingError" ) + "\n" );
				}
				String msg = t.getMessage();
				// Runtime errors and errors without a message use toString, which includes the
				// class; a failure on photo.jpg then reads photo.jpg:
				// java.lang.NullPointerException.
				if (msg == null || t instanceof RuntimeException) {
					msg = t.toString();
				}
				errorBuffer.append( f.getName() + ": " + msg + "\n" );
			}

			public void imageProcessingFinished( AlbumBeanEvent e ) {
				engine_imageProcessingFinished( e );
			}

			public void imageProcessingStarted( AlbumBeanEvent e ) {
				engine_imageProcessingStarted( e );
			}
		});
		// Style list for the new engine's default skin.
		fillCombo( style, new File( cfg.skinsDir,
				engine.getSkin() + "/styles" ), new StyleFileFilter() );
		// With no current project file, Save is disabled by fixUIdisabling and the title has no
		// project suffix.
		projectChooser.setSelectedFile( null );
		setTitle();
		if (projectFile != null) {
			loadProject( projectFile );
		} else {
			try {
				// Hints are suppressed during the rebind, then applied once explicitly, so they
				// are loaded exactly one time.
				loadHints = false;							
				try {
					engine2UI();
				} finally {
					loadHints = true;
				}				
				loadHints();	// Load layout hints (if any)
				ui2Engine();
				// The baseline is taken after the hints, so the hints alone do not count as
				// unsaved changes.
				cleanProjectSettings = getProjectSettings();
			} catch( Exception ex ) {
			}			
		}
		// A running update check owns the status bar until it finishes.
		if ((updateCheckerThread == null) || (!updateCheckerThread.isAlive())) {
			statusBar.setText( Msg.getString( "ui.introInfo" ) );
		}
	}

	/**
	 * Only the first dropped item counts, and it must be a directory.
	 */
	void outputDirectoryPanel_filesDropped( FileDropEvent e ) {
		if (e.getFirstFile().isDirectory()) {
			outputDirectory.setText( e.getFirstFile().getAbsolutePath() );
			directorySelected();
		} else {
			messageBox( Msg.getString( "ui.filesDroppedError2" ));
		}
	}

	void outputDirectory_keyReleased( KeyEvent e ) {
		directorySelected();
	}

	void previewSkinButton_actionPerformed( ActionEvent e ) {
		setPreviewImage();
		previewSkinFrame.setVisible( true );
	}

	/**
	 * Closing is vetoed by returning before super, so the window stays open. Otherwise the process
	 * exits when exitOnClose is true.
	 */
	protected void processWindowEvent( WindowEvent e ) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (!askProjectSave( Msg.getString( "ui.exitMenu" ))) {
				return;
			}
		}
		super.processWindowEvent( e );
		if (e.getID() == WindowEvent.WINDOW_CLOSING && exitOnClose) {
			System.exit( 0 );
		}
	}

	/**
	 * Appending is turned off, so the whole album is regenerated.
	 */
	void rebuildAllButton_actionPerformed( ActionEvent e ) {
		engine.setAppendImages( false );
		doMakeAlbum();
	}

	/**
	 * Clones only when the listener is present, so removing an unknown listener leaves the list
	 * untouched.
	 */
	public synchronized void removeJAlbumListener(JAlbumListener l) {
		if (jalbumListeners != null && jalbumListeners.contains(l)) {
			Vector v = (Vector)jalbumListeners.clone();
			v.removeElement(l);
			jalbumListeners = v;
		}
	}

	/**
	 * Finds the tab whose title equals the component's current name, then updates both. Keeping
	 * the name equal to the title lets the next language change find the tab again. A tab that
	 * does not exist yet is skipped.
	 */
	private void renameTab( JTabbedPane tabs, JComponent comp, String newName ) {
		int index = tabs.indexOfTab( comp.getName() );
		if (index != -1) {
			tabs.setTitleAt( index, newName );
			comp.setName( newName );
		}
	}

	void sameDirectory_actionPerformed( ActionEvent e ) {
		fixUIdisabling();
	}

	/**
	 * Writes the project to the given file and returns whether that worked. Errors are shown in a
	 * dialog and in the status bar.
	 */
	public boolean saveProject( File projectFile ) {
		String fileName = projectFile.getName();
		// trip becomes trip.jap and trip.jap stays unchanged; the result keeps the original parent
		// directory.
		if (!fileName.endsWith( PROJECT_EXTENSION )) {
			fileName += PROJECT_EXTENSION;
		}
		projectFile = new File( projectFile.getParentFile(), fileName );
		FileOutputStream fos = null;
		try {
			ui2Engine();
			Properties props = getProjectSettings( true );
			// The defaults file also receives Config and preference values. Any other file becomes
			// the current project, enabling Save and updating the title and recent list.
			if (projectFile.equals( defaultProjectFile )) {
				BeanBinder.getProperties( Config.getConfig(), props );
				PropertyBinder.getProperties( prefsPanel, props );
			} else {
				jMenuFileRecentProjects.addFileName( projectFile.getAbsolutePath() );
				jMenuFileSave.setEnabled( true );
				projectChooser.setSelectedFile( projectFile );
				setTitle();
			}
			// Properties.store writes key=value lines headed by the comment text and a timestamp.
			fos = new FileOutputStream( projectFile );
			props.store( fos, "JAlbum Project" );
			// The baseline is taken once the file is written so the next prompt compares against
			// what was written.
			cleanProjectSettings = getProjectSettings();
			statusBar.setText( Msg.getString( "ui.projectSaved" ) + " " + projectFile.getAbsolutePath() );
			return true;
		} catch (Exception ex) {
			Debug.showErrorDialog( this, ex );
			statusBar.setText( ex.getMessage() );
		} finally {
			close( fos );
		}
		return false;
	}

	/**
	 * Saves to the current project file unless alwaysSaveAs is set or there is none, in which case
	 * the Save dialog is shown. Returns false when the dialog is dismissed.
	 */
	boolean saveProject( boolean alwaysSaveAs ) {
		if (!alwaysSaveAs && projectChooser.getSelectedFile() != null) {
			return saveProject( projectChooser.getSelectedFile() );
		}
		int returnVal = projectChooser.showSaveDialog( this );
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return saveProject( projectChooser.getSelectedFile() );
		}
		return false;
	}

	/**
	 * Runs after a new image directory is chosen or dropped. If jalbum-settings.jap is there, the
	 * user is asked whether to load it.
	 */
	private void scanImageDirectory() {
		File dir = new File( directory.getText() );
		if (!dir.isDirectory()) {
			return;
		}

		File projectFile = new File( dir, PROJECT_FILE_NAME );
		if (projectFile.exists()) {
			int answer = messageBox( Msg.getString( "ui.loadProjectFile" ), EasyJFrame.YES | EasyJFrame.NO );
			// YES is treated as the positive choice for the option set YES | NO passed to
			// messageBox.
			if (answer == EasyJFrame.YES) {
				loadProject( projectFile );
			}
		}
	}

	/**
	 * Rebuilds the skin list from skinsDir with the skin listener detached, so clearing and
	 * refilling the combo does not run skin handling for each change.
	 */
	void scanSkins() {
		skin.removeActionListener( skinActionListener );
		
		Object selected = skin.getSelectedItem();
		skin.removeAllItems();
		fillCombo( skin, cfg.skinsDir, new DirectoryFilter() );
		// The previous skin is kept when it still exists.
		skin.setSelectedItem( selected );
		
		skin.addActionListener( skinActionListener );
		
		// If the previous skin directory has gone, the combo falls back to another entry, such as
		// the first one added. The new selection then differs and skin handling must run for it.
		Object newSelected = skin.getSelectedItem();
		if (newSelected != null && !newSelected.equals( selected )) {
			// Force actionListener since selected item has changed
			skin.setSelectedItem( skin.getSelectedItem() );
		}
	}

	public void setExitOnClose( boolean exitOnClose ) {
		this.exitOnClose = exitOnClose;
	}

	/**
	 * Uses <skin>/styles/<style base name>.jpg, falling back to <skin>/preview.jpg, and shows a
	 * text message when neither exists. It does nothing until both a skin and a style are
	 * selected.
	 */
	private void setPreviewImage() {
		String skin = (String)this.skin.getSelectedItem();
		String style = (String)this.style.getSelectedItem();
		if (skin == null || style == null) {
			return;
		}
		File f = new File( cfg.skinsDir,
				skin + "/styles/" + IO.baseName( style ) + ".jpg" );
		if (!f.exists()) {
			f = new File( cfg.skinsDir,
					skin + "/preview.jpg" );
		}
		if (f.exists()) {
			previewSkinFrame.setImage( f );
		} else {
			previewSkinFrame.setText( Msg.getString( "ui.noPreviewAvailable" ) );
		}
	}

	/**
	 * Swaps the panel in the appearance tab and fills a new panel from the engine's user variables
	 * and then its skin variables. The tab is removed and reinserted, so it exists only while a
	 * panel is set.
	 */
	public void setSkinUI( ControlPanel ui ) {
		if (skinUI != null) {
			appearancePanel.remove( skinUI );
		}
		skinUI = ui;
		if (ui != null) {
			appearancePanel.add( ui );
			PropertyBinder.syncUI( engine.getUserVariables(), ui );
			PropertyBinder.syncUI( engine.getSkinVariables(), ui );
		}

		tabbedPanel.remove( appearancePanel );
		if (ui != null) {
			// Index 4 follows the main, edit, publish and advanced tabs; the tab title is the
			// skin's name.
			tabbedPanel.insertTab( skin.getSelectedItem().toString(), skinTabIcon, appearancePanel, null, 4 );
		}
	}

	/**
	 * Applies localized texts to every label, menu, tooltip and border. It can be rerun to switch
	 * language; renameTab retitles tabs that already exist.
	 */
	public void setTexts() {
		renameTab( tabbedPanel, mainPanel, Msg.getString( "ui.mainPanel" ) );
		renameTab( tabbedPanel, editPanel, Msg.getString( "ui.editPanel" ) );
		renameTab( tabbedPanel, publishPanel, Msg.getString( "ui.publishPanel" ) );
		renameTab( tabbedPanel, advancedPanel, Msg.getString( "ui.advancedPanel" ) );
		renameTab( advancedPanel, generalPanel, Msg.getString( "ui.generalPanel" ) );
		renameTab( advancedPanel, namingPanel, Msg.getString( "ui.namingPanel" ) );
		renameTab( advancedPanel, varsPanel, Msg.getString( "ui.varsPanel" ) );
		renameTab( advancedPanel, prefsPanel, Msg.getString( "ui.prefsPanel" ) );
		console.setTitle( Msg.getString( "ui.consoleMenu" ) );
		previewSkinFrame.setTitle( Msg.getString( "ui.skinPreviewTitle" ) );
		jMenuFileRecentProjects.setText( Msg.getString( "ui.recentProjectsMenu" ) );
		setTitle( Msg.getString( "ui.windowTitle" ) );
		jMenuFileExit.setText( Msg.getString( "ui.exitMenu" ) );
		jMenuFile.setText( Msg.getString( "ui.fileMenu" ) );
		jMenuHelp.setText( Msg.getString( "ui.helpMenu" ) );
		jMenuHelpTopics.setText( Msg.getString( "ui.helpTopicsMenu" ) );
		jMenuHelpWeb.setText( Msg.getString( "ui.jalbumOnTheWebMenu" ) );
		jMenuHelpSupporting.setText( Msg.getString( "ui.supportingJAlbumMenu" ) );
		jMenuHelpConsole.setText( Msg.getString( "ui.consoleMenu" ) );
		jMenuHelpAbout.setText( Msg.getString( "ui.aboutMenu" ) );
		jMenuPresets.setText( Msg.getString( "ui.presetsMenu" ) );
		jMenuTools.setText( Msg.getString( "ui.toolsMenu" ) );
		jSmallSizeWebAlbumMenuItem.setText( Msg.getString( "ui.smallSizeWebAlbumMenu" ) );
		jHQWebAlbumMenuItem.setText( Msg.getString( "ui.hiqhQualityWebAlbumMenu" ) );
		jWebAlbumMenuItem.setText( Msg.getString( "ui.smallOriginalsWebAlbumMenu" ) );
		jCDROMIndexMenuItem.setText( Msg.getString( "ui.indexWithLinksToCD-ROMOriginalsMenu" ) );
		jHardDiskAlbumMenuItem.setText( Msg.getString( "ui.localAlbumMenu" ) );
		jMediumIndexMenuItem.setText( Msg.getString( "ui.12ImagesMenu" ) );
		jSmallIndexMenuItem.setText( Msg.getString( "ui.4ImagesMenu" ) );
		jMenuFileOpen.setText( Msg.getString( "ui.openProjectMenu" ) );
		jMenuFileNew.setText( Msg.getString( "ui.newProjectMenu" ) );
		jMenuFileSave.setText( Msg.getString( "ui.saveProjectMenu" ) );
		jMenuFileSaveAs.setText( Msg.getString( "ui.saveProjectAsMenu" ) );
		jMenuFileSaveAsDefault.setText( Msg.getString( "ui.saveAsDefaultMenu" ) );
		jLargeIndexMenuItem.setText( Msg.getString( "ui.180ImagesIndexMenu" ) );
		jMenuFileSaveProjectInImageDirectory.setText( Msg.getString( "ui.saveProjectInImageDirectoryMenu" ) );		
		jMenuFileSaveProjectInAlbum.setText( Msg.getString ( "ui.saveProjectInAlbumMenu" ) );
		jMenuHelpCheckForUpdates.setText( Msg.getString( "ui.checkForUpdatesMenu" ) );
		directoryLabel.setText( Msg.getString( "ui.imageDirectoryLabel" ) );
		ignorePatternLabel.setText( Msg.getString( "ui.ignorePattern" ) );
		imageGenerationPanel.setTitle( Msg.getString( "ui.imageGenerationBorder" ));
		commentSourcesPanel.setTitle( Msg.getString( "ui.commentSourcesBorder" ));
		commentSourcesPanel.setToolTipText( Msg.getString( "ui.commentSourcesToolTip" ));
		textFileComment.setText( Msg.getString( "ui.textFileComment" ));
		jpegComment.setText( Msg.getString( "ui.jpegComment" ));
		iptcCaption.setText( Msg.getString( "ui.iptcCaption" ));
		exifUserComment.setText( Msg.getString( "ui.exifUserComment" ));
		exifImageDescription.setText( Msg.getString( "ui.exifImageDescription" ));
		progressDialog.setTitle( Msg.getString( "ui.generatingAlbumInfo" ) );
		smartUploadPanel.setTitle( Msg.getString( "ui.smartUploadBorder" ) );
		imageTitle.setTitle( Msg.getString( "ui.imageBorder" ) );
		connectionPanel.setTitle( Msg.getString( "ui.ftpConnectionPropertiesBorder" ) );

		imageBoundsPanel.setTitle( Msg.getString( "ui.imageBoundsBorder" ) );
		imageOrderingPanel.setTitle( Msg.getString( "ui.imageOrderingBorder" ));
		appearanceSubPanel.setTitle( Msg.getString( "ui.appearanceBorder" ));
		imageLinkingPanel.setTitle( Msg.getString( "ui.imageLinkingBorder" ));
		thumbnailLayoutPanel.setTitle( Msg.getString( "ui.thumbnailLayoutBorder" ));
		subdirs.setText( Msg.getString( "ui.processSubdirectoriesCheckbox" ));
		subdirs.setToolTipText( Msg.getString( "ui.processSubdirectoriesToolTip" ));
		imageSizeLabel.setText( Msg.getString( "ui.imagesLabel" ));
		colsLabel.setText( Msg.getString( "ui.columnsLabel" ));
		thumbSizeLabel.setText( Msg.getString( "ui.thumbnailsLabel" ));
		editSkinButton.setText( Msg.getString( "ui.edit" ));
		editSkinButton.setIcon( editIcon );
		editSkinButton.setToolTipText( Msg.getString( "ui.editToolTip" ));
		makeAlbumButton.setText( Msg.getString( "ui.makeAlbum" ));
		makeAlbumButton.setIcon( engineIcon );
		makeAlbumButton.setToolTipText( Msg.getString( "ui.makeAlbumToolTip" ));
		makeAlbumButton.setMnemonic( 'M' );
		chooseDirectoryButton.setToolTipText( Msg.getString( "ui.chooseDirectoryToolTip" ));
		directory.setToolTipText( Msg.getString( "ui.imageDirectoryToolTip" ));
		imageSize.setToolTipText( Msg.getString( "ui.imageSizeToolTip" ));
		thumbSize.setToolTipText( Msg.getString( "ui.thumbSizeToolTip" ));
		style.setToolTipText( Msg.getString( "ui.styleToolTip" ));
		slides.setText( Msg.getString( "ui.makeSlides" ));
		slides.setToolTipText( Msg.getString( "ui.makeSlidesToolTip" ));
		dateFormatLabel.setText( Msg.getString( "ui.dateFormat" ));
		urlEncode.setText( Msg.getString( "ui.urlEncode" ));
		urlEncode.setToolTipText( Msg.getString( "ui.urlEncodeToolTip" ));
		indexPageNameLabel.setText( Msg.getString( "ui.indexPageName" ));
		viewAlbumButton.setText( Msg.getString( "ui.viewAlbum" ));
		viewAlbumButton.setIcon( viewIcon );
		viewAlbumButton.setMnemonic( 'V' );
		viewAlbumButton.setToolTipText( Msg.getString( "ui.viewAlbumToolTip" ));
		metaData.setText( Msg.getString( "ui.metaData" ));
		updatedDirsOnly.setText( Msg.getString( "ui.updatedDirsOnly" ));
		updatedDirsOnly.setToolTipText( Msg.getString( "ui.updatedDirsOnlyToolTip" ));
		excludeByDefault.setText( Msg.getString( "ui.excludeByDefault" ));
		excludeByDefault.setToolTipText( Msg.getString( "ui.excludeByDefaultToolTip" ));
		classicReaders.setText( Msg.getString( "ui.classicReaders" ));
		classicReaders.setToolTipText( Msg.getString( "ui.classicReadersToolTip" ));
		useThumbForFolderIcon.setText( Msg.getString( "ui.useThumbForFolderIcon" ));
		useThumbForFolderIcon.setToolTipText( Msg.getString( "ui.useThumbForFolderIconToolTip" ));
		dateFormatTemplateLabel.setText( Msg.getString( "ui.dateFormatTemplate" ));
		dateFormat.setToolTipText( Msg.getString( "ui.dateFormatTemplateToolTip" ));
		ignorePattern.setToolTipText( Msg.getString( "ui.ignorePatternToolTip" ));
		rebuildAllButton.setText( Msg.getString( "ui.rebuildAll" ));
		rebuildAllButton.setIcon( enginesIcon );
		rebuildAllButton.setToolTipText( Msg.getString( "ui.rebuildAllToolTip" ));
		rebuildAllButton.setMnemonic( 'R' );
		rowsLabel.setText( Msg.getString( "ui.rows" ));
		appearanceSubPanel.setToolTipText( Msg.getString( "ui.appearancePanelToolTip" ));
		skinLabel.setLabelFor( skin );
		skinLabel.setText( Msg.getString( "ui.skin" ));
		styleLabel.setLabelFor( style );
		styleLabel.setText( Msg.getString( "ui.style" ));
		outputDirectoryLabel.setText( Msg.getString( "ui.outputDirectory" ));
		chooseOutputDirectoryButton.setToolTipText( Msg.getString( "ui.outputDirectoryToolTip" ));
		copyOriginals.setText( Msg.getString( "ui.copyOriginals" ));
		copyOriginals.setToolTipText( Msg.getString( "ui.copyOriginalsToolTip" ));
		sameDirectory.setText( Msg.getString( "ui.sameDirectory" ));
		linkOriginals.setText( Msg.getString( "ui.linkToOriginals" ));
		linkOriginalsViaScaled.setText( Msg.getString( "ui.linkToOriginalsViaScaledImages" ));
		linkScaled.setText( Msg.getString( "ui.linkToScaledImagesOnly" ));
		// Each Item pairs a fixed ordering key with a localized label, so the list is rebuilt
		// whenever the texts change.
		imageOrdering.removeAllItems();
		imageOrdering.addItem( new Item( "OrderByDate", Msg.getString( "ui.dateOrdering" )));
		imageOrdering.addItem( new Item( "OrderByName", Msg.getString( "ui.nameOrdering" )));
		imageOrdering.addItem( new Item( "OrderBySimpleName", Msg.getString( "ui.simpleNameOrdering" )));
		qualityPercentLabel.setText( Msg.getString( "ui.jpegQuality" ));
		highQualityScaling.setText( Msg.getString( "ui.highQualityScaling" ));
		highQualityScaling.setToolTipText( Msg.getString( "ui.highQualityScalingToolTip" ));
		highQualityThumbs.setText( Msg.getString( "ui.highQualityThumbs" ));
		highQualityThumbs.setToolTipText( Msg.getString( "ui.highQualityThumbsToolTip" ));
		progressiveMode.setText( Msg.getString( "ui.progressiveMode" ));
		progressiveMode.setToolTipText( Msg.getString( "ui.progressiveModeToolTip" ));
		// High-quality scaling disables the separate high-quality thumbnail option.
		highQualityScaling.addItemListener( new ItemListener() {
			public void itemStateChanged( ItemEvent e ) {
				highQualityThumbs.setEnabled( !highQualityScaling.isSelected() );
			}
		});
		rows.setToolTipText( Msg.getString( "ui.rowsToolTip" ) + Msg.getString( "ui.rowsToolTip2" ));
		qualityPercent.setToolTipText( Msg.getString( "ui.qualityPercentToolTip" ));
		pageExtensionLabel.setText( Msg.getString( "ui.pageExtension" ));
		thumbnailDirectoryLabel.setText( Msg.getString( "ui.thumbnailDirectory" ));
		closeupDirectoryLabel.setText( Msg.getString( "ui.closeupDirectory" ));
		slideDirectoryLabel.setText( Msg.getString( "ui.slideDirectory" ));
		thumbnailPrefixLabel.setText( Msg.getString( "ui.thumbnailPrefix" ));
		closeupPrefixLabel.setText( Msg.getString( "ui.closeupPrefix" ));
		includeDirectories.setText( Msg.getString( "ui.includeDirectories" ));
		userVariablesTable.setToolTipText( Msg.getString( "ui.userVariablesToolTip" ));
		signupTipLabel.setText( "<html>" + Msg.getString( "ui.signupTipLabel" ) + "</html>" );
		signupTipLabel.setIcon( tipIcon );
		signupWizardButton.setText( Msg.getString( "ui.signupWizard" ));
		signupWizardButton.setIcon( accountWizardIcon );
		signupWizardButton.setToolTipText( Msg.getString( "ui.signupWizardToolTip" ));
		ftpAccountsButton.setText( Msg.getString( "ui.ftpAccounts" ));
		ftpAccountsButton.setIcon( accountsIcon );
		ftpAccountsButton.setToolTipText( Msg.getString( "ui.ftpAccountsToolTip" ));
		ftpServerLabel.setText( Msg.getString( "ui.ftpServer" ));
		ftpServer.setToolTipText( Msg.getString( "ui.ftpServerToolTip" ));
		ftpUserNameLabel.setText( Msg.getString( "ui.userName" ));
		ftpUser.setToolTipText( Msg.getString( "ui.userNameToolTip" ));
		ftpPasswordLabel.setText( Msg.getString( "ui.password" ));
		remoteDirectoryLabel.setText( Msg.getString( "ui.remoteDirectory" ));
		remoteDirectory.setToolTipText( Msg.getString( "ui.remoteDirectoryToolTip" ));
		ftpWebDirectoryLabel.setText( Msg.getString( "ui.ftpWebDirectory" ));
		ftpWebDirectory.setToolTipText( Msg.getString( "ui.ftpWebDirectoryToolTip" ));
		secureFtp.setText( Msg.getString( "ui.secureFtp" ));
		secureFtp.setToolTipText( Msg.getString( "ui.secureFtpToolTip" ));
		passiveMode.setText( Msg.getString( "ui.passiveMode" ) );
		passiveMode.setToolTipText( Msg.getString( "ui.passiveModeToolTip" ) );
		ftpForceUTF8.setText( Msg.getString( "ui.ftpForceUTF8" ) );
		ftpForceUTF8.setToolTipText( Msg.getString( "ui.ftpForceUTF8ToolTip" ) );
		testConnectionButton.setText( Msg.getString( "ui.testConnection" ));
		testConnectionButton.setIcon( connectIcon );		
		savePassword.setText( Msg.getString( "ui.savePassword" ));
		albumPreviewPanel.setTitle( Msg.getString( "ui.albumPreviewBorder" ));
		webRootLabel.setText( Msg.getString( "ui.webRoot" ) );
		previewLinkLabel.setText( Msg.getString( "ui.previewLink" ) );
		smartUploadButton.setText( Msg.getString( "ui.smartUpload" ) );
		smartUploadButton.setMnemonic( 'M' );
		smartUploadButton.setIcon( uploadIcon );
		smartUploadButton.setToolTipText( Msg.getString( "ui.smartUploadToolTip" ));
		uploadAll.setText( Msg.getString( "ui.uploadAll" ) );
		uploadAll.setMnemonic( 'U' );
		uploadAll.setIcon( uploadIcon  );
		uploadAll.setToolTipText( Msg.getString( "ui.uploadAllToolTip" ));
		smartUploadPanel.setToolTipText( Msg.getString( "ui.smartUploadPanelToolTip" ) );
		alwaysUploadPages.setText( Msg.getString( "ui.alwaysUploadPages" ) );
		alwaysUploadPages.setToolTipText( Msg.getString( "ui.alwaysUploadPagesToolTip" ));
		reverseOrder.setText( Msg.getString( "ui.reverseOrder" ));
		directoriesFirst.setText( Msg.getString( "ui.directoriesFirst" ));
		directoriesFirst.setToolTipText( Msg.getString( "ui.directoriesFirstToolTip" ));

        rememberLabel.setText( Msg.getString( "ui.tipLabel" ));
        rememberLabel.setIcon( tipIcon );

        outputDirectory.setToolTipText(Msg.getString("ui.outputDirectoryToolTip"));
        
		ftpPortLabel.setText( Msg.getString( "ui.portToolTip" ) );

		previewSkinButton.setText( Msg.getString( "ui.preview" ) );
		previewSkinButton.setIcon( previewIcon );
		previewSkinButton.setActionCommand( "previewSkin" );
		
		encodingLabel.setText( Msg.getString( "ui.encoding" ));
		writeUTF8.setText( Msg.getString( "ui.writeUTF8" ));
		writeUTF8.setToolTipText( Msg.getString( "ui.writeUTF8ToolTip" ));
		textEncoding.setToolTipText( Msg.getString( "ui.textEncodingToolTip" ));

		userVariablesTable.setHeaderNames( 
			Msg.getString( "ui.userVariablesNameColumn" ),
			Msg.getString( "ui.userVariablesValueColumn" ) );
		
		statusBar.setText( "" );
		editPanel.setTexts();
		prefsPanel.setTexts();
	}

	/**
	 * Appends the current project's parent folder and file name to the window title;
	 * /home/u/trips/rome.jap gives a " [...trips/rome.jap]" suffix, using the platform separator.
	 */
	void setTitle() {
		String title = Msg.getString( "ui.windowTitle" );
		File f = projectChooser.getSelectedFile();
		if (f != null) {
			title += " [..." + f.getParentFile().getName() + File.separatorChar + f.getName() + "]";
		}
		setTitle( title );
	}

	void signupWizardButton_actionPerformed( ActionEvent e ) {
		JSignupWizard wiz = null;
		try {
			wiz = new JSignupWizard( this );
			wiz.pack();
			wiz.setVisible( true );
		} catch (Exception ex) {
			statusBar.setText( ex.getMessage() );
			Debug.showErrorDialog( this, ex );
		}
	}

	/**
	 * Reacts to a skin change. It tells listeners, drops the skin panel and rebuilds the style
	 * list, then applies hints if allowed and refreshes an open preview. Finally it points the
	 * engine at the new skin and runs the skin's onload.bsh if there is one.
	 */
	void skin_actionPerformed( ActionEvent e ) {
		fireSkinChanged( new JAlbumEvent( this ));
		setSkinUI( null );
		Object selected = style.getSelectedItem();
		style.removeAllItems();
		fillCombo( style, new File( cfg.skinsDir,
				(String)skin.getSelectedItem() + "/styles" ), new StyleFileFilter() );
		// The previous style is kept if the new skin has it; otherwise the first style is chosen,
		// and an empty list leaves no selection.
		style.setSelectedItem( selected );
		if (style.getSelectedIndex() == -1 && style.getItemCount() > 0) {
			style.setSelectedIndex( 0 );
		}
		if (loadHints) {
			loadHints();	// Load layout hints (if any)
		}
		if (previewSkinFrame.isVisible()) {
			setPreviewImage();
		}
		
		// Execute scripts if existing
		engine.setSkin( skin.getSelectedItem().toString() );
		// The interpreter is reinitialized after the engine's skin is set. The onload script then
		// runs on its own thread so the window stays responsive.
		engine.initInterpreter();
		final File onLoadScript = new File( cfg.skinsDir, engine.getSkin() + "/onload.bsh" );
		if (onLoadScript.exists()) {		
			new Thread() {
				public void run() {
					executeScript( onLoadScript );
				}
			}.start();
		}
	}

	/**
	 * Rescans on hover, so skins added on disk appear without a restart.
	 */
	void skin_mouseEntered( MouseEvent e ) {
		scanSkins();
	}

	void smartUploadButton_actionPerformed( ActionEvent e ) {
		doUploadAlbum( false );
	}

	/**
	 * Entering the edit tab syncs the form into the engine and refreshes the folder tree. Leaving
	 * or entering the appearance tab fires the skin-panel hidden or displayed event.
	 */
	void tabbedPanel_stateChanged( ChangeEvent e ) {
		Component previousPanel = currentPanel;
		currentPanel = tabbedPanel.getSelectedComponent();
		if (currentPanel == editPanel) {
			try {
				// A binding error is ignored here, so the edit tab still opens using the engine's
				// last synced values.
				ui2Engine();
			} catch( BeanBinderException ex ) {
			}
			updateEditPanel();
		}
		if (previousPanel == appearancePanel) {
			fireSkinUIHidden( new JAlbumEvent( this ));
		} else if (currentPanel == appearancePanel) {
			fireSkinUIDisplayed( new JAlbumEvent( this ));			
		}
	}

	/**
	 * Connects with the form's current FTP settings and reports success or the error. Other
	 * exceptions get a stack-trace dialog.
	 */
	void testConnectionButton_actionPerformed( ActionEvent e ) {
		try {
			statusBar.setText( Msg.getString( "ui.connectingToServer" ) + ftpServer.getText() + "..." );
			statusBar.repaint();

			testRemoteDirectory();

			statusBar.setText( Msg.getString( "ui.connectedOk" ) );
			messageBox( Msg.getString( "ui.connectedOk" ) );
		} catch (RemoteFSException ex) {
			statusBar.setText( ex.getMessage() );
			Debug.showErrorDialog( this, ex );
		} catch (IOException ex) {
			statusBar.setText( ex.getMessage() );
			Debug.showErrorDialog( this, ex );
		} catch (Exception ex) {
			// Not an IOexception or RemoteFS but something worse
			Debug.showStackTraceDialog( this, ex );
		} finally {
			try {
				// testRemoteDirectory already disconnects; this second call covers every exit and
				// ignores any error.
				remoteFSBean.disconnect();
			} catch (Exception ex) {
			}
		}
	}

	/** Check whether remote directory exist and create it if instructed to. */
	boolean testRemoteDirectory() throws RemoteFSException, IOException {
		try {
			ui2Engine();
			remoteFSBean.setSecure( engine.isSecureFtp() );
			remoteFSBean.setForceUTF8( engine.isFtpForceUTF8() );
			remoteFSBean.setPort( engine.getFtpPort() );
			remoteFSBean.connect( engine.getFtpServer(), engine.getFtpUser(),
					new String( engine.getFtpPassword() ));
			String remoteDir = IO.combinePaths(
					engine.getFtpWebDirectory(), engine.getRemoteDirectory(), '/' );
			// Check if directory exists
			if (remoteDir.length() > 0) {
				try {
					// A failed change of directory is taken to mean the directory is missing. Yes
					// creates it and any other answer returns false.
					remoteFSBean.setDirectory( remoteDir );
				} catch (RemoteFSException ex) {
					int answer = messageBox(
							MessageFormat.format(
							Msg.getString( "ui.remoteDirectoryWarning" ), remoteDir ),
							EasyJFrame.YES | EasyJFrame.NO );
					if (answer != EasyJFrame.YES) {
						return false;
					}
					remoteFSBean.createDirectory( remoteDir );
				}
			}
		} finally {
			try {
				remoteFSBean.disconnect();
			} catch (Exception ex) {
			}
		}
		return true;
	}

	/**
	 * Copy values from user interface to engine
	 */
	public void ui2Engine() throws BeanBinderException {
		// Form values go in first. Skin variables are replaced only while a skin panel exists,
		// otherwise the engine keeps its own, and user variables always come from the table.
		BeanBinder.setProperties( engine, this );
		if (skinUI != null) {
			engine.setSkinVariables( PropertyBinder.getProperties( skinUI ));
		}
		engine.setUserVariables( userVariablesTable.getMap());
	}

	/**
	 * Rebuilds the edit tab's tree only when the image directory differs from the one last shown;
	 * editDirectory caches that directory.
	 */
	private void updateEditPanel() {
		File f = new File( directory.getText() );

		if (editDirectory == null || !editDirectory.equals( f )) {
			editDirectory = f;
			AlbumObjectFactory factory = new AlbumObjectFactory( engine );
			AlbumObject root = factory.createInstance( f );
			editPanel.setRootFolder( root );
			editPanel.viewFolder( root );
		}
	}

	void uploadAll_actionPerformed( ActionEvent e ) {
		doUploadAlbum( true );
	}

	File editDirectory;

	/**
	 * Opens the album's index page with BrowserLauncher; a relative output path is resolved
	 * against the image directory.
	 */
	void viewAlbumButton_actionPerformed( ActionEvent e ) {
		try {
			File dir = new File( this.sameDirectory.isSelected() ? directory.getText() :
				outputDirectory.getText() );
			if (!dir.isAbsolute()) {
				dir = new File( directory.getText(), outputDirectory.getText() );
			}
			// The page name and extension are joined as typed, so index and .html give index.html.
			File indexFile = new File( dir,
					indexPageName.getText() + pageExtension.getText() );
			BrowserLauncher.openLocal( indexFile );
		} catch (IOException ex) {
			statusBar.setText( ex.getMessage() );
		}
	}

	/**
	 * Hides and shows a component to draw attention to it. Each blink takes 500 ms, so the default
	 * 3 blinks last 1.5 s.
	 */
	class BlinkerThread extends Thread {

		Component comp;
		int nblinks;

		public BlinkerThread( Component comp ) {
			this( comp, 3 );
		}

		public BlinkerThread( Component comp, int nblinks ) {
			super( "ReminderAnimatorThread" );
			this.comp = comp;
			this.nblinks = nblinks;
		}

		/**
		 * Toggles relative to the starting visibility, which is restored after the last blink or
		 * on interrupt.
		 */
		public void run() {
			boolean visible = comp.isVisible();

			try {
				for (int i = 0; i < nblinks; i++) {
					comp.setVisible( !visible );
					sleep( 250 );
					comp.setVisible( visible );
					sleep( 250 );
				}
			} catch (InterruptedException ex) {
				// Thread aborted
				comp.setVisible( visible );
			}
		}
	}

	/**
	 * Mirrors the selected state of the wrapped checkbox without being a component itself.
	 */
	public class DummyCheckBox {
		JCheckBox cb;
		public DummyCheckBox( JCheckBox cb ) {
			this.cb = cb;
		}
		
		public boolean isSelected() {
			return cb.isSelected();
		}
		
		public void setSelected( boolean selected ) {
			cb.setSelected( selected );
		}		
	}

	/**
	 * Last blink thread for the hint label, kept so a new blink starts only after it has finished.
	 */
	BlinkerThread rememberDNDblinker;

}
