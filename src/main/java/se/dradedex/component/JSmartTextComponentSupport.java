/*
 * Adds undo/redo and a right-click edit menu to any JTextComponent. The constructor registers the
 * object as an undoable-edit listener on the component's document, so every edit goes into one
 * UndoManager, and it also adds mouse and key listeners. Shortcut plus Z or Y undoes or redoes
 * from the keyboard, while a popup trigger calls doPopup. doPopup builds fresh actions for undo,
 * redo, cut, copy, paste, delete and select all, and enables each one from the undo state, the
 * selection, the clipboard and whether the component is editable.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import se.dradedex.jalbum.Msg;

/**
 * An add on to the JTextComponent class to give smart menues. Beyond
 * the text component, it also gives undo functionality.
 * 
 */
public class JSmartTextComponentSupport implements UndoableEditListener {

    /**
     * Flag for the selection status, that indicates that all text is
     * selected.
     */
    public static final int ALL_SELECTED = 2;

    /**
     * Flag for the selection status, that indicates that no text is
     * selected.
     */
    public static final int NO_SELECTION = 0;

    /**
     * Flag for the selection status, that indicates that some text is
     * selected, but not all.
     */
    public static final int SOME_SELECTED = 1;

    /**
     * Number of undoable steps.
     */
    public static final int UNDO_LIMIT = 1500;

    static ImageIcon copyIcon;

    static ImageIcon cutIcon;

    static ImageIcon pasteIcon;

    static ImageIcon redoIcon;

    static ImageIcon removeSelectionIcon;

    static ImageIcon selectAllIcon;

    static int shortcutMask;

    /**
     * Class.getResource with a relative path resolves against this class's package, so the icons
     * must sit in an images folder beside it; they are loaded once and shared by all instances.
     */
    static ImageIcon undoIcon = new ImageIcon( // NOI18N
            JSmartTextComponentSupport.class.getResource( "images/undo.png" ) ); // NOI18N

    /**
     * The platform's menu shortcut modifier is read once here and is the mask that both key
     * shortcuts test against.
     */
    static
    {
        redoIcon = new ImageIcon( // NOI18N
                JSmartTextComponentSupport.class.getResource( "images/redo.png" ) ); // NOI18N
        cutIcon = new ImageIcon( // NOI18N
                JSmartTextComponentSupport.class.getResource( "images/cut.png" ) ); // NOI18N
        copyIcon = new ImageIcon( // NOI18N
                JSmartTextComponentSupport.class.getResource( "images/copy.png" ) ); // NOI18N
        pasteIcon = new ImageIcon( // NOI18N
                JSmartTextComponentSupport.class.getResource( "images/paste.png" ) ); // NOI18N
        removeSelectionIcon = new ImageIcon( // NOI18N
                JSmartTextComponentSupport.class.getResource( "images/selection_delete.png" ) ); // NOI18N
        selectAllIcon = new ImageIcon( // NOI18N
                JSmartTextComponentSupport.class.getResource( "images/selection.png" ) ); // NOI18N
        shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    }

    /**
     * The component whose document, selection, caret and editability every action reads or
     * changes.
     */
    JTextComponent comp;

    private UndoManager undoManager;

    public JSmartTextComponentSupport( JTextComponent comp )
    {
        this.comp = comp;
        // Each component gets its own manager; once more than UNDO_LIMIT edits are stored, the
        // oldest ones are dropped.
        undoManager = new UndoManager();
        undoManager.setLimit( UNDO_LIMIT );
        // The listener is bound to the document present now; a document set on the component later
        // is not observed.
        comp.getDocument().addUndoableEditListener( this );
        comp.addMouseListener( new MouseAdapter() 
        {
            public void mousePressed( MouseEvent e )
            {
                // Popup triggers are tested on both press and release because platforms differ in
                // which of the two events carries the trigger.
                if ( e.isPopupTrigger() )
                    doPopup( e );
            }

            public void mouseReleased( MouseEvent e )
            {
                if ( e.isPopupTrigger() )
                    doPopup( e );
            }
        } );
        comp.addKeyListener( new KeyAdapter() 
        {
            public void keyPressed( KeyEvent e )
            {
                // The bitwise test matches as long as the shortcut key is among the held
                // modifiers, so Shift held as well still counts.
                if ( e.getKeyCode() == KeyEvent.VK_Z
                     && ( ( e.getModifiers() & shortcutMask ) != 0 ) )
                {
                    try
                    {
                        undoManager.undo();
                    } catch( CannotUndoException cue )
                    {
                        // An empty undo or redo history throws, and the key handler turns that
                        // into a beep instead of an error.
                        Toolkit.getDefaultToolkit().beep();
                    }
                } else if ( e.getKeyCode() == KeyEvent.VK_Y
                            && ( ( e.getModifiers() & shortcutMask ) != 0 ) )
                {
                    try
                    {
                        undoManager.redo();
                    } catch( CannotRedoException cue )
                    {
                        Toolkit.getDefaultToolkit().beep();
                    }
                }
            }
        } );
    }

    /**
     * Cut the selection out of the text component, and return it.
     * 
     * @return The selected <code>String</code> that is removed from the
     *         text component.
     */
    private String cutSelection()
    {
        // Only the selection is removed, so undo records one small deletion.
        int start = comp.getSelectionStart();
        String selection = comp.getSelectedText();
        // The start is read before the text changes because the selection is gone afterwards; the
        // caret is then put back where the removed text began.
        comp.replaceSelection( "" );
        comp.setCaretPosition( start );
        return selection;
    }

    void doPopup( MouseEvent e )
    {
        // Actions are built anew for each popup, so the enabled states set below reflect the
        // component at this moment.
        Action undoAction = new AbstractAction( Msg.getString( "edit.undo" ), // NOI18N
                undoIcon )
        {
            public void actionPerformed( ActionEvent e )
            {
                // This action does not catch CannotUndoException; it is disabled below whenever
                // canUndo is false.
                undoManager.undo();
            }
        };
        Action redoAction = new AbstractAction( Msg.getString( "edit.redo" ), // NOI18N
                redoIcon )
        {
            public void actionPerformed( ActionEvent e )
            {
                undoManager.redo();
            }
        };
        Action cutAction = new AbstractAction( Msg.getString( "edit.cut" ), // NOI18N
                cutIcon )
        {
            public void actionPerformed( ActionEvent e )
            {
                // Cut is delete plus clipboard: the removed text is put on the system clipboard as
                // a StringSelection.
                String selection = cutSelection();
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents( new StringSelection( selection ), null );
            }
        };
        Action copyAction = new AbstractAction( Msg.getString( "edit.copy" ), // NOI18N
                copyIcon )
        {
            public void actionPerformed( ActionEvent e )
            {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents( new StringSelection( comp.getSelectedText() ), null );
            }
        };
        Action pasteAction = new AbstractAction( Msg.getString( "edit.paste" ), // NOI18N
                pasteIcon )
        {
            public void actionPerformed( ActionEvent e )
            {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable t = clipboard.getContents( comp );
                try
                {
                    String content = (String) t.getTransferData( DataFlavor.stringFlavor );
                    int start = comp.getSelectionStart();
                    comp.replaceSelection( content );
                    // The caret lands after the pasted text: a selection starting at 2 with "abc"
                    // pasted leaves the caret at 5.
                    comp.setCaretPosition( start + content.length() );
                } catch( IOException ex )
                {
                    // Clipboard read failures are only printed, and the text is unchanged because
                    // replaceSelection has not run yet.
                    ex.printStackTrace();
                } catch( UnsupportedFlavorException ex )
                {
                    ex.printStackTrace();
                }
            }
        };
        Action deleteAction = new AbstractAction( Msg.getString( "edit.delete" ), // NOI18N
                removeSelectionIcon )
        {
            public void actionPerformed( ActionEvent e )
            {
                cutSelection();
            }
        };
        Action selectAllAction = new AbstractAction( Msg.getString( "edit.selectAll" ), // NOI18N
                selectAllIcon )
        {
            public void actionPerformed( ActionEvent e )
            {
                comp.requestFocus();
                comp.selectAll();
            }
        };
        JPopupMenu popup = new JPopupMenu();
        popup.add( undoAction );
        popup.add( redoAction );
        popup.addSeparator();
        popup.add( cutAction );
        popup.add( copyAction );
        popup.add( pasteAction );
        popup.add( deleteAction );
        popup.addSeparator();
        popup.add( selectAllAction );
        // The menu is shown before the enabled states are set; menu items built from actions
        // follow the actions' enabled property, so the changes still appear.
        popup.show( (Component) e.getSource(), e.getX(), e.getY() );
        undoAction.setEnabled( undoManager.canUndo() );
        redoAction.setEnabled( undoManager.canRedo() );
        int status = getSelectionStatus();
        cutAction.setEnabled( status != NO_SELECTION );
        copyAction.setEnabled( status != NO_SELECTION );
        pasteAction.setEnabled( isStringInClipboard() );
        deleteAction.setEnabled( status != NO_SELECTION );
        selectAllAction.setEnabled( status != ALL_SELECTED );
        // A read-only component keeps copy and select all but loses the actions that change text,
        // overriding the selection-based states above.
        if ( !comp.isEditable() )
        {
            cutAction.setEnabled( false );
            pasteAction.setEnabled( false );
            deleteAction.setEnabled( false );
        }
    }

    /**
     * Make a query for what the user has selected in the text
     * component.
     * 
     * @return Either NO_SELECTION, SOME_SELECTED or ALL_SELECTED.
     */
    private int getSelectionStatus()
    {
        int start = comp.getSelectionStart();
        int end = comp.getSelectionEnd();
        int length = comp.getText().length();
        // Zero length is tested first, so an empty document reads as NO_SELECTION and not as
        // ALL_SELECTED; for "hello", 0 to 5 is ALL_SELECTED and 1 to 3 is SOME_SELECTED.
        if ( end - start == 0 )
            return NO_SELECTION;
        if ( end - start == length )
            return ALL_SELECTED;
        if ( end > start )
            return SOME_SELECTED;
        // Reached only if end is before start.
        return NO_SELECTION;
    }

    /**
     * Check if there is any text in the clip board.
     * 
     * @return <code>true</code> if there is text in the clip board.
     */
    private boolean isStringInClipboard()
    {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable t = clipboard.getContents( comp );
        // getContents may return null, so that check comes first; only content offered as a string
        // enables paste.
        return t != null && t.isDataFlavorSupported( DataFlavor.stringFlavor );
    }

    public void undoableEditHappened( UndoableEditEvent e )
    {
        // Every document edit, including those from cut and paste, goes onto the undo stack.
        undoManager.addEdit( e.getEdit() );
    }
}
