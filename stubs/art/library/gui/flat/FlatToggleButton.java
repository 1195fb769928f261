// Stand-in for the art.library flat Swing toolkit, which no registry serves: Swing underneath, only
// the members that the viewer calls.
package art.library.gui.flat;

import java.awt.Graphics;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

@SuppressWarnings("serial")
public class FlatToggleButton extends JToggleButton
{
    private FlatLook look=new FlatLook();

    public FlatToggleButton(String text)
    {
        FlatLook.setText(this, text);
        FlatLook.prepare(this);
    }

    public FlatLook getLook()
    {
        return look;
    }

    public void setIcon(URL url)
    {
        setIcon(url==null ? null : new ImageIcon(url));
    }

    /**
     * The width that the text and icon need, whatever preferred size has been set.
     */
    public int getStringWidth()
    {
        return getUI().getPreferredSize(this).width;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        look.paint(this, g);
        super.paintComponent(g);
    }
}
