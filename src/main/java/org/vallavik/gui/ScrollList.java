/*
 * A scrollable JList backed by a DefaultListModel, with helpers that add, remove, move and select
 * String items and move the selection and visible row along with each change. Item changes go
 * through `model` and selection changes through `list`. The scroll pane also listens for keys
 * typed on the list: a letter selects the next item, at or after the current one and wrapping to
 * the top, whose text starts with that letter in either case. Items are read back through
 * toString.
 */
package org.vallavik.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** An AWT/Swing JList that is scrollable by default.
 */
public class ScrollList extends JScrollPane implements KeyListener {

    /**
     * Public, so code that edits it directly skips the selection and scrolling adjustments the
     * helper methods make.
     */
    public DefaultListModel model = new DefaultListModel();
    private JList list = new JList();



    public ScrollList() {
        super();
        init();
    }

    public ScrollList(String[] items) {
        super();

        // Filled before init, so init sees a non-empty model and selects row 0.
        for (int i=0; i<items.length; i++)
            model.addElement(items[i]);

        init();
    }

    private void init() {

        getViewport().setView(list);
        list.setModel(model);
        list.setVisible(true);
        setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
        // Long items are clipped unless setHorizontalScrollBarAsNeeded or setWidth is used.
        setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        list.setVisibleRowCount(4);
        if ( model.getSize() > 0 ) {
            list.setSelectedIndex(0);
            list.ensureIndexIsVisible(0);
        }
        list.addKeyListener(this);
    }

    public void setHorizontalScrollBarAsNeeded() {
        setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
    }


    /**
     * On an empty list JList ignores the out-of-range index, so nothing is selected.
     */
    public void scrollToTop() {
        setSelectedIndex(0);
    }

    public void setWidth(int width) {
        list.setFixedCellWidth(width);
    }

    public void setRows(int rows) {
        list.setVisibleRowCount(rows);
    }

    public void setSelectionMode(int mode) {
        list.setSelectionMode( mode );
    }

    public int getSelectedIndex() {

        return list.getSelectedIndex();
    }
        
    public int[] getSelectedIndices() {

        return list.getSelectedIndices();
    }
        
    
    public Object getSelectedValue() {
        return list.getSelectedValue();
    }

    public Object [] getSelectedValues() {
        return list.getSelectedValues();
    }
    
    public void setSelectedIndex( int index ) {

        list.setSelectedIndex( index );
        list.ensureIndexIsVisible( index );
    }

    /**
     * Null or empty input selects row 0; otherwise every model row equal to any given item is
     * selected and unknown items are ignored, e.g. model [a,b,c] with items [c,a] selects rows 0
     * and 2, and no match at all clears the selection.
     */
    public void setSelectedValues( Object [] items ) {

        if ( items == null ) {
            setSelectedIndex( 0 );
        } else if (items.length < 1 ) {
            setSelectedIndex( 0 );
        } else {
            ArrayList array = new ArrayList();

            for ( int i=0; i<model.getSize(); i++ )
                for ( int j=0; j<items.length; j++ )
                    if ( model.get(i).equals(items[j]) ) {
                        array.add( new Integer(i) );
                        // Stops after the first match, so a row is added only once even when items
                        // holds duplicates.
                        break;
                    }

            if ( items == null ) {
            } else if (items.length < 1 ) {
            } else {
                int [] indices =  new int[array.size()];
                for ( int i=0; i<indices.length; i++ ) {
                    indices[i] = ((Integer) array.get(i)).intValue();

                }
                list.setSelectedIndices( indices );
            }
        }
    }

    /**
     * Unlike setSelectedIndex, this does not scroll the selection into view.
     */
    public void setSelectedIndices( int [] indices ) {

        if ( indices == null ) {
            System.out.println( "setSelectedIndices()");
        } else if (indices.length < 1 ) {
            System.out.println( "setSelectedIndices()");
        }
        list.setSelectedIndices( indices );
    }
        


    /**
     * Compares against each item's toString and returns the first match, or -1 for null or an
     * absent item.
     */
    public int getIndexOf( String item ) {

        if ( item == null )
            return -1;

        int size = getItemCount();
        for ( int i=0; i<size; i++ )
            if ( item.equals( getItemAt( i ) ) )
                return i;

        return -1;
    }
    
    public boolean contains( Object obj ) {
    	return model.contains( obj );
    }

    
    /**
     * Moves the selected item up one row; addItemAt reselects it, so the selection follows the
     * item, e.g. [a,b,c] with row 1 selected becomes [b,a,c] with row 0 selected. Returns false
     * when nothing is selected or the top row is.
     */
    public boolean shiftUp() {
        int selection = getSelectedIndex();

        if ( selection < 0 || selection >= getItemCount() )
            return false;

        if ( selection == 0 )
            return false;

        String s = getItemAt( selection );
        removeItemAt( selection );
        addItemAt( s, selection - 1 );
        return true;
    }


    /**
     * Mirror of shiftUp; returns false at the last row.
     */
    public boolean shiftDown() {
        int selection = getSelectedIndex();

        if ( selection < 0 || selection >= getItemCount() )
            return false;
        
        if ( selection == getItemCount() - 1 )
            return false;
        
        String s = getItemAt( selection );
        removeItemAt( selection );

        // After the removal the count is one lower: for [a,b,c] with row 1 selected, the list is
        // [a,c] and 2 == 1+1, so b is appended to give [a,c,b], selected at row 2; otherwise it is
        // inserted one row below its old place.
        if ( getItemCount() == selection + 1 )
            addItem( s );
        else
            addItemAt( s, selection + 1 );
        return true;
    }

    public int getItemCount() {
        return model.getSize();
    }

    /**
     * Uses toString, so non-String elements put into the public model come back as text.
     */
    public String getItemAt(int i) {
        return model.getElementAt( i ).toString();
    }
    
    public void setItemAt( String item, int index ) {
    	model.setElementAt( item, index );
    }
    
    /**
     * Overwrites existing rows pairwise only where the text differs and appends items beyond the
     * current size; rows past the new array's length stay, e.g. model [a,b,c] with items [a,x]
     * becomes [a,x,c].
     */
    public void setItems(String[] items) {
        int nitems = items.length;
        int size = getItemCount(); 

        for (int i=0; i<nitems; i++) {
            String s = items[ i ];
            if ( i >= size )
                addItem( s );            
            else {
                String t = model.getElementAt( i ).toString();
                if ( ! s.equals( t ) )
                    model.setElementAt( s, i );
            }
        }

        for (int i=nitems; i<items.length; i++)
            addItem( items[ i ] );            

    }



    public String[] getItems() {
        int nitems = getItemCount();

        String s[] = new String[ nitems ];
        for ( int i=0; i<nitems; i++ ) {
            s[ i ] = getItemAt( i );            
        }

        return s;
    }


    /** Add an item. Make sure it is visible for the user.
     */
    public void addItem(String s) {
        // Size before the add is the new item's index.
        int size = model.getSize();
        model.addElement( s );
        list.setSelectedIndex( size );
        list.ensureIndexIsVisible( size );
    }

    public void addItemAt( String item, int index ) {
        model.insertElementAt( item, index );
        list.setSelectedIndex( index );
        list.ensureIndexIsVisible( index );
    }



    public void clear() {
        // Clears the selection first, then empties the model by removing row 0 once per item.
        list.setSelectedIndex( -1 );

        int size = model.getSize();
        for (int i=0; i<size; i++)
            model.remove(0);
    }

    public void removeAllItems() {
        clear();
    }

    public void removeItemAt(int index) {
        // Ignoring -1 lets callers pass getSelectedIndex directly when nothing is selected.
        if ( index == -1 )
            return;

        model.remove(index);

        int size = model.getSize();
        if ( size == 0 )
            return;

        // Selects the row that moved into the removed slot, or the new last row when the last one
        // was removed, e.g. removing row 2 of [a,b,c] selects row 1.
        if (index == model.getSize())
            index--;
        list.setSelectedIndex( index );
    }




    /** Add a mouse listener to the list component.
     */
    public void addMouseListener(MouseListener l) {
        list.addMouseListener(l);
    }

    public void setListBorder( Border border ) {
        list.setBorder(border);
    }

    /** Add a change listener to the list component.
     */
    public void addListSelectionListener(ListSelectionListener l) {
        list.addListSelectionListener(l);
    }

    /** Remove a change listener to the list component.
     */
    public void removeListSelectionListener(ListSelectionListener l) {
        list.removeListSelectionListener(l);
    }

    public ListSelectionListener [] getListSelectionListeners() {
        return list.getListSelectionListeners();
    }



    /** Provide access to the sub list component.
     */
    public JList getSubList() {
        return list;
    }


    public void valueChanged(ListSelectionEvent e) {
        e.getValueIsAdjusting();
    }

    public void keyPressed(KeyEvent e) {
    }
    public void keyReleased(KeyEvent e) {
    }
    public void keyTyped(KeyEvent e) {

        Object obj  = e.getSource();
        boolean debug = false;

        // Only key events from the wrapped list are handled, and only letters.
        if (!obj.equals( list )) {
            if ( debug )
                System.out.println("Someone was trying to USE me!");
        } else if (  ! Character.isLetter( e.getKeyChar() ) ) {
            if ( debug )
                System.out.println("This is NOT a letter: "+e.getKeyChar());
        } else {

            char C = Character.toUpperCase(e.getKeyChar());
            char c = Character.toLowerCase(e.getKeyChar());

            // Searches from the current selection inclusive, so typing the current item's letter
            // keeps it selected; -1 (nothing selected) becomes 0.
            int start = Math.max( 0, list.getSelectedIndex() );
            int max   = model.getSize();

            if ( debug ) {
                System.out.println( "looking for "+e.getKeyChar() ); 
                System.out.println( "checking between "+start+" and "+max );
            }

            // Look on all elements beyond current
            char first;
            String item;
            for ( int i=start; i<max; i++ ) {
                item = model.getElementAt( i ).toString();
                // An empty item is read as a space, which is never a letter, so it never matches.
                first = item.length() > 0 ? item.charAt(0) : ' ';
                if ( first == c || first == C ) {
                    list.setSelectedIndex( i );
                    list.ensureIndexIsVisible(i);
                    if ( debug )
                        System.out.println( "found item #"+i+", "+model.getElementAt( i ));
                    return;
                }
            }

            if ( debug )
                System.out.println( "checking between 0 and "+start );

            // then on all the first elements
            for ( int i=0; i<start; i++ ) {
                item = model.getElementAt( i ).toString();
                first = item.length() > 0 ? item.charAt(0) : ' ';
                if ( first == c || first == C ) {
                    list.setSelectedIndex( i );
                    list.ensureIndexIsVisible(i);
                    if ( debug )
                        System.out.println( "found item #"+i+", "+model.getElementAt( i ));
                    return;
                }
            }

            if ( debug )
                System.out.println( "none found");
        }

    }
        
     

}
