// Stand-in for the art.library flat Swing toolkit, which no registry serves: Swing underneath, only
// the members that the viewer calls.
package art.library.gui.flat;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class FlatPanel extends JPanel
{
    /**
     * A light edge of the given widths in pixels, as on a raised surface.
     */
    public void setRaisedBorder(int top, int left, int bottom, int right)
    {
        setBorder(BorderFactory.createMatteBorder(top, left, bottom, right, Color.white));
    }

    /**
     * A grey line of the given widths in pixels.
     */
    public void setLineBorder(int top, int left, int bottom, int right)
    {
        setBorder(BorderFactory.createMatteBorder(top, left, bottom, right, Color.gray));
    }
}
