/*
 * A two-column key/value table backed by a list of entries plus one trailing blank row. Typing
 * into the blank row appends an entry, and put and putAll load entries from code. getMap turns the
 * list into a HashMap, and one flag makes every cell editable or read-only.
 */
package se.dradedex.component;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * A simple table that displays a table in which the user can enter
 * key/values that can be read out as a Map.
 *
 */
public class JMapTable extends JTable {
    private boolean editable = true;
    private Vector items = new Vector();
    private MapModel theModel = new MapModel();
    
    public JMapTable( String nameLabel, String valueLabel )
    {
        setHeaderNames( nameLabel, valueLabel );
        super.setModel( theModel );
        super.setRowSelectionAllowed( false );
    }
    
    public JMapTable()
    {
        super.setModel( theModel );
        super.setRowSelectionAllowed( false );
    }
    
    public void clear()
    {
        items.clear();
        theModel.fireTableDataChanged();
    }
    
    public Map getMap()
    {
        // A cell still being edited has not reached items yet, so stopping the editor first
        // commits it before the map is built.
        TableCellEditor editor = getCellEditor();
        if (  editor != null )
            editor.stopCellEditing();
        HashMap theMap = new HashMap();
        for( int i = 0; i < items.size(); i++ ) 
         {
            final Map.Entry item = (Map.Entry) items.get( i );
            // Entries whose key prints as an empty string are skipped, such as a row whose value
            // was typed before its key; with duplicate keys the later row wins.
            if ( !item.getKey().toString().equals( "" ) )
                theMap.put( item.getKey(), item.getValue() );
        }
        return theMap;
    }
    
    
    public void put( Object key, Object value )
    {
        items.add( new Entry( key, value ) );
        theModel.fireTableDataChanged();
    }
    
    public void putAll( Map theMap )
    {
        for( Iterator it = theMap.entrySet().iterator(); it.hasNext(); )
        {
            // The map's own entry objects are stored; later edits replace them with new Entry
            // objects instead of changing them, so the source map is not altered through the
            // table.
            items.add( it.next() );
        }
        theModel.fireTableDataChanged();
    }
    
    public void setCellEditable( boolean editable )
    {
        this.editable = editable;
    }
    
    public void setHeaderNames( String nameLabel, String valueLabel )        
    {
        // A fresh model is built and installed, so the headers change by replacing the model;
        // items belongs to the outer table, so the rows stay.
        theModel = new MapModel();
        theModel.colNames[0] = nameLabel;
        theModel.colNames[1] = valueLabel;
        super.setModel( theModel );
    }
    
    class Entry 
     implements Map.Entry
    {
        Object key;
        Object value;
        
        public Entry( Object key, Object value )
        {
            this.key = key;
            this.value = value;            
        }
        
        public boolean equals( Object other )
        {
            // Equality looks only at keys, so two entries with the same key and different values
            // count as equal.
            return key.equals( ( (Entry) other).key );
        }
        
        public Object getKey()
        {
            return key;
        }
        
        public Object getValue()
        {
            return value;
        }
        
        public Object setValue( Object newValue )
        {
            value = newValue;
            return this;
        }
    }
    
    class MapModel
     extends AbstractTableModel
    {
        public String[] colNames = { "Name", "Value" };
        
        public int getColumnCount()
        {
            return 2;
        }
                
        public String getColumnName( int col )
        {
            return colNames[col];
        }
        
        public int getRowCount()
        {
            // The extra row is the blank input row; with two entries the table shows three rows,
            // and row 2 reads as empty strings.
            return items.size() + 1;
        }
        
        public Object getValueAt( int row, int col )
        {
            if ( row >= items.size() )
                return "";
            Map.Entry item = (Map.Entry) items.get( row );
            return ( col == 0 ? item.getKey() : item.getValue() );
        }
        
        public boolean isCellEditable( int rowIndex, int columnIndex )
        {
            // One flag decides for every cell and is read on each query, so setCellEditable takes
            // effect without rebuilding the model.
            return editable;
        }
        
        public void setValueAt( Object aValue, int row, int col )
        {
            if ( row >= items.size() )
            {
                Entry item;
                // Editing the blank row fills the other column with an empty string; typing "x" as
                // a value yields Entry("", "x"), which getMap skips until a key is given.
                if ( col == 0 )
                    item = new Entry( aValue, "" );
                else
                    item = new Entry( "", aValue );
                items.add( item );
                fireTableRowsInserted( row, row );
            } else
            {
                Map.Entry oldItem = (Map.Entry) items.get( row );
                Entry item;
                if ( col == 0 )
                    item = new Entry( aValue, oldItem.getValue() );
                else 
                    item = new Entry( oldItem.getKey(), aValue );
                items.set( row, item );
            }
        }
    }
}
