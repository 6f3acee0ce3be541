/*
 * Wraps a read-only HTML JEditorPane in a scroll pane and keeps its own copy of the HTML source in
 * `text`, so that appendText can rebuild the whole document from it. Activated hyperlinks load
 * into the same pane, with frame links handed to the HTMLDocument so only the target frame
 * changes. getText returns the editor's regenerated HTML rather than `text`.
 */
package org.vallavik.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseListener;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class ScrollHtml extends JScrollPane implements HyperlinkListener {

    private JEditorPane html;

    /**
     * Accumulated HTML source; setText and appendText write it, but setPage does not, so a later
     * appendText replaces a loaded page with this string plus the new text.
     */
    private String  text;

    
    public ScrollHtml() {
        super();

        this.setVerticalScrollBarPolicy(
        javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        this.setHorizontalScrollBarPolicy(
        javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        text = "";
        html = new JEditorPane();
        // Swing only delivers hyperlink events while the pane is not editable, so this is needed
        // for hyperlinkUpdate to run.
        html.setEditable(false);
        html.setContentType("text/html");
        html.setText("");
        html.setMinimumSize( new Dimension(50,50));
        html.addHyperlinkListener(this);
        
        this.getViewport().add(html);
    }
    
    /** Add a mouse listener to the text component.
     */
    public void addMouseListener(MouseListener l) {
        html.addMouseListener(l);
    }

    
    public ScrollHtml(String text) {
        this();

        this.text = text;
        html.setText(text);
    }
    
    /** Print this HTML.
     */
    public void print(Graphics g) {
        html.print(g);
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            JEditorPane pane = (JEditorPane) e.getSource();
            // Frame events go to the document, which replaces just the targeted frame; any other
            // link replaces the whole pane's page, and load failures are printed rather than
            // rethrown.
            if (e instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
                HTMLDocument doc = (HTMLDocument)pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
            } else {
                try {
                    pane.setPage(e.getURL());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
    
    public void setPage(String url) {
        try {
            html.setPage(url);
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    public void appendText(String newText) {
        // Measured before the document is replaced, so the caret lands at the old rendered length,
        // at or near where the appended content begins.
        int end = html.getDocument().getLength();
        text += newText;
        html.setText(text);
        html.setCaretPosition(end);
        // Scrolls only if the document has an anchor whose name equals the whole appended string.
        html.scrollToReference( newText );
    }
    
    public void setText(String newText) {
        text = newText;
        html.setText(text);
        // Resets the caret so the view starts at the top of the new content.
        html.setCaretPosition(0);
    }
    
    public String getText() {
        return html.getText();
    }

}
