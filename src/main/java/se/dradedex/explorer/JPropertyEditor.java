/*
 * Edits the comment of an album object, and for a folder also its metadata title, with a preview
 * image above the fields. The dialog is tied to one JAlbumObject at a time. The back and next
 * buttons, and Page Up and Page Down, call moveTo, which saves pending edits with storeChanges,
 * moves the jao.propertyEditor link to the new object and refills the fields with updateUI. The
 * neighbour beyond the new object is then preloaded into imageCache. OK saves and closes the
 * dialog, while Escape and Cancel close it without saving.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.RiverLayout;
import se.dradedex.jalbum.AlbumObject;
import se.dradedex.jalbum.AlbumObjectMetadata;
import se.dradedex.jalbum.Msg;
import se.dradedex.util.Debug;

public class JPropertyEditor extends JDialog
{
  /**
   * Taken from the explorer's context and used both to load previews and to preload neighbouring
   * objects.
   */
  final ImageCache imageCache;
  final Component relativeTo;
  JBackgroundPanel imagePanel;

  AlbumObject ao;
  ControlPanel mainPanel =  new ControlPanel();
  ControlPanel metaPanel =  new ControlPanel();
  RiverLayout riverLayout1 = new RiverLayout(8,6);
  JTabbedPane tabs=new JTabbedPane();
  JLabel titleLabel = new JLabel(Msg.getString("edit.titleLabel"));
  JLabel commentLabel = new JLabel(Msg.getString("edit.commentLabel"));
  JButton okButton = new JButton(Msg.getString("ok"));
  JButton cancelButton = new JButton(Msg.getString("cancel"));
  JTextArea commentArea = new JSmartTextArea(4,32);
  JButton nextButton;
  JButton previousButton;
  Action nextImageAction;
  Action previousImageAction;
  /**
   * Records whether layoutMainPanel last built the folder layout, so updateUI can tell when the
   * object type changed and the panel must be rebuilt.
   */
  boolean isLastFolder = false;
  JTextField title = new JTextField();
  JAlbumObject jao;

  public JPropertyEditor(JAlbumObject jao, Component relativeTo)
  {
    // The owner is the top-level ancestor cast to JFrame, so the object must sit inside a JFrame
    // or the cast throws.
    super((JFrame)jao.getTopLevelAncestor());
    this.imageCache=jao.explorer.context.imageCache;
    this.ao=jao.ao;
    this.jao=jao;
    this.relativeTo = relativeTo;
    try
    {
      // Any exception from setup is only printed, so the constructor still returns a dialog that
      // may be only partly built.
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  void jbInit() throws Exception
  {
    imagePanel = new JBackgroundPanel();
    this.getRootPane().setDefaultButton(this.okButton);
    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    commentArea.setLineWrap(true);
    commentArea.setWrapStyleWord(true);
    commentLabel.setLabelFor(commentArea);
    commentLabel.setDisplayedMnemonic('C');
    final KeyStroke pgUp = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
    final KeyStroke pgDown = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
    previousImageAction = new AbstractAction(Msg.getString("wiz.back"))
        {
          public void actionPerformed(ActionEvent evt)
          {
            // moveTo ignores null, so on the first object this does nothing. Otherwise the object
            // before the destination is preloaded, and null is passed when there is none.
            JAlbumObject dest = jao.explorer.getPreviousComponent(jao);
            moveTo(dest);
            if (dest!=null)
            {
              JAlbumObject previous = dest.explorer.getPreviousComponent(dest);
              imageCache.preload(previous !=null ? previous.ao : null);
            }
          }
        };
    previousImageAction.putValue(Action.ACCELERATOR_KEY,pgUp);
    nextImageAction = new AbstractAction(Msg.getString("wiz.next"))
        {
          public void actionPerformed(ActionEvent evt)
          {
            JAlbumObject dest = jao.explorer.getNextComponent(jao);
            moveTo(dest);
            if (dest!=null)
            {
              // Preloads the object after the destination, so a further step forward can find its
              // image already cached.
              JAlbumObject next = jao.explorer.getNextComponent(dest);
              imageCache.preload(next !=null ? next.ao : null);
            }
          }
        };
    nextImageAction.putValue(Action.ACCELERATOR_KEY,pgDown);
    Action okAction = new AbstractAction()
    {
      public void actionPerformed(ActionEvent evt)
      {
        storeChanges();
        dispose();
      }
    };
    Action cancelAction = new AbstractAction()
    {
      public void actionPerformed(ActionEvent evt)
      {
        dispose();
      }
    };

     // Escape is bound on the layered pane with WHEN_IN_FOCUSED_WINDOW, so it closes the dialog
     // from whichever child has focus, and unsaved edits are dropped.
     JComponent pane = this.getLayeredPane();
     String name = "cancel-dialog";
     KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
     pane.registerKeyboardAction(cancelAction,name, ks,
       JComponent.WHEN_IN_FOCUSED_WINDOW);

    previousButton = new JButton(previousImageAction);
    nextButton = new JButton(nextImageAction);
    cancelButton.addActionListener(cancelAction);
    okButton.addActionListener(okAction);
    Action prevComponent = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        ((Component)e.getSource()).transferFocusBackward();
      }
    };

    Action nextComponent = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        ((Component)e.getSource()).transferFocus();
      }
    };
    KeyStroke shiftTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK);
    KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);

    // Tab and Shift-Tab move focus out of the comment area instead of inserting tabs
    this.commentArea.registerKeyboardAction(prevComponent,
      "prevComponent",shiftTab,JComponent.WHEN_FOCUSED);
    this.commentArea.registerKeyboardAction(nextComponent,
      "nextComponent",tab,JComponent.WHEN_FOCUSED);
    JComponent c = (JComponent)getContentPane();
    c.registerKeyboardAction(previousImageAction,"pgUpAction", pgUp,JComponent.WHEN_IN_FOCUSED_WINDOW);
    c.registerKeyboardAction(nextImageAction,"pgDownAction", pgDown,JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Bound again on the comment area as WHEN_FOCUSED, so these keys step between objects instead
    // of being handled as the text area's own page scrolling.
    commentArea.registerKeyboardAction(previousImageAction,"pgUpAction", pgUp,JComponent.WHEN_FOCUSED);
    commentArea.registerKeyboardAction(nextImageAction,"pgDownAction", pgDown,JComponent.WHEN_FOCUSED);
    // A resize recomputes the preview to fit the new panel size. An IOException leaves the old
    // preview in place.
    this.addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        try
        {
          updateIcon();
        }
        catch (IOException ex)
        {
        }
      }
    });
    c.setLayout(riverLayout1);
    tabs.add(Msg.getString("ui.mainPanel"),mainPanel);
    c.add("hfill vfill",tabs);
      c.add("br right",previousButton);
      c.add(nextButton);
      c.add(okButton);
      c.add(cancelButton);
    // Assumes ControlPanel is laid out with a RiverLayout; the cast throws otherwise.
    RiverLayout rl = (RiverLayout)mainPanel.getLayout();
    rl.setExtraInsets(new Insets(4,4,4,4));
    imagePanel.setPreferredSize(new Dimension(350,300));
    imagePanel.setBorder(BorderFactory.createLoweredBevelBorder());
    layoutMainPanel();
    // Fills the fields first, so they hold the object's text even if the setup fails below
    updateUI();
    // Throws if relativeTo is not showing on screen; the constructor catches and prints that
    // exception.
    relativeTo.getLocationOnScreen();
    JAlbumObject next = jao.explorer.getNextComponent(jao);
    imageCache.preload(next !=null ? next.ao : null);
    this.setLocationRelativeTo(relativeTo);
    commentArea.requestFocus();
  }

  private void layoutMainPanel()
  {
    mainPanel.add("hfill vfill",imagePanel);
    // Folders get the title label and field above the comment label, while other objects get only
    // the comment label. The comment area's scroll pane is added last in both cases.
    if (ao.isFolder())
    {
      this.isLastFolder = true;
      mainPanel.add("p",titleLabel);
      mainPanel.add("br hfill", title);
      mainPanel.add("br", commentLabel);
    }
    else
    {
      this.isLastFolder = false;
      mainPanel.add("p", commentLabel);
    }
    mainPanel.add("br hfill", new JScrollPane(commentArea));
    // Resizes the dialog to the preferred size of the rebuilt layout.
    this.pack();
  }

  void moveTo(JAlbumObject dest)
  {
    if (dest==null)
    {
      return;
    }
    // Saves before switching, so the edits go to the object they were typed for. The old object's
    // propertyEditor link is then cleared.
    this.storeChanges();
    jao.propertyEditor = null;
    jao = dest;
    jao.propertyEditor=this;
    ao = jao.ao;
    // If updateUI throws, the text fields are already filled, so only the preview is missing.
    try
    {
      updateUI();
    }
    catch (IOException ex)
    {
    }
  }

      /**
       * Divides by the larger of the two size ratios, so the image fits both bounds and keeps its
       * aspect ratio. For example, 1600x1200 in 350x300 gives ratios 4.571 and 4.0, and dividing
       * by 4.571 gives 350x262. Images smaller than the box are scaled up.
       */
      private Image scaleToFit(Image image, Dimension boundingBox,
          boolean highQualityScaling) {

        int width = image.getWidth(this);
        int height = image.getHeight(this);

        double widthScale = width / ((double) boundingBox.width);
        double heightScale = height / ((double) boundingBox.height);
        double maxScale = Math.max(widthScale, heightScale);

        int scaleType = (highQualityScaling) ? Image.SCALE_SMOOTH
            : Image.SCALE_FAST;

        int newWidth = (int) (width / maxScale);
        int newHeight = (int) (height / maxScale);

        return image.getScaledInstance(newWidth, newHeight, scaleType);
      }

  /**
   * Writes only fields whose text differs from the stored values, so unchanged objects are neither
   * written nor repainted. If the title write fails after the comment was saved, the comment stays
   * saved and an error dialog is shown.
   */
  private void storeChanges()
  {
    try
    {
      if (!commentArea.getText().equals(ao.getComment() ) )
      {
        ao.setComment(commentArea.getText());
        jao.explorer.repaint();
      }
      if (ao.isFolder())
      {
        // The title is changed on a metadata object and then written back as a whole with
        // setMetadata.
        AlbumObjectMetadata meta = ao.getMetadata();
        if (!title.getText().equals(meta.getTitle()))
        {
          meta.setTitle(title.getText());
          ao.setMetadata(meta);
        }
      }
    }
    catch (IOException ex)
    {
      Debug.showErrorDialog(this,ex);
    }
  }

  private void updateIcon()
    throws IOException
  {
// Displayable images come from the cache and are fitted to the panel with fast scaling. Other
// objects use their representing icon at the panel's size.
if (ao.isDisplayableImage())
{
    Image closeup = imageCache.getImage(ao);
    closeup = scaleToFit(closeup,imagePanel.getSize(),false);
    imagePanel.setBackgroundImage(closeup);
}
else
{
    Image closeup = ao.getRepresentingIcon(imagePanel.getSize(),false).getImage();
    imagePanel.setBackgroundImage(closeup);
}
    imagePanel.repaint();
  }

  private void updateUI()
    throws IOException
  {
    setTitle(Msg.getString("edit.propertyEditorTitle")+" "+ao.getName());
    // Cleared first, so the previous object's preview is not left showing if loading the new one
    // fails.
    imagePanel.setBackgroundImage(null);
    this.titleLabel.setVisible(ao.isFolder());
    this.title.setVisible(ao.isFolder());
    if (ao.isFolder())
    {
      title.setText(ao.getMetadata().getTitle());
    }
    commentArea.setText(ao.getComment());
    // The panel is only torn down and rebuilt when the object type differs from the last layout;
    // otherwise the existing fields are reused.
    if (ao.isFolder() != isLastFolder)
    {
      mainPanel.removeAll();
      layoutMainPanel();
    }
    // Last, so the fields already hold this object's text if the preview fails to load
    updateIcon();
  }
}
