// Stand-in for the art.library flat Swing toolkit, which no registry serves: Swing underneath, only
// the members that the viewer calls.
package art.library.gui.flat;

import java.awt.Graphics;

import javax.swing.JSlider;

@SuppressWarnings("serial")
public class FlatSlider extends JSlider
{
    private FlatLook look=new FlatLook();

    public FlatSlider()
    {
        setOpaque(false);
    }

    public FlatLook getLook()
    {
        return look;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        g.setColor(look.colorBackground!=null ? look.colorBackground : getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }
}
