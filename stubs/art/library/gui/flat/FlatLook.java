// Stand-in for the art.library flat Swing toolkit, which no registry serves: Swing underneath, only
// the members that the viewer calls.
package art.library.gui.flat;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;

/**
 * How a flat control paints: the fields that getLook() hands out, read at every paint.
 */
public class FlatLook
{
    public boolean border=true;
    public boolean borderRollover=true;
    public boolean borderSelected=true;
    public Color colorBackground=null;
    public boolean opaque=false;
    public boolean focus=true;

    /**
     * Sets the text of a button, where a '&' marks the mnemonic letter and is not shown.
     */
    static void setText(AbstractButton button, String text)
    {
        int i=text.indexOf('&');
        if (i<0 || i==text.length()-1)
        {
            button.setText(text);
            return;
        }
        button.setText(text.substring(0, i)+text.substring(i+1));
        button.setMnemonic(text.charAt(i+1));
        button.setDisplayedMnemonicIndex(i);
    }

    /**
     * Makes a button leave its background, border and focus to paint(): Swing's own stay off.
     */
    static void prepare(AbstractButton button)
    {
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setOpaque(false);
        button.setRolloverEnabled(true);
    }

    /**
     * Paints the background and border of a button as this look asks, before its text and icon.
     */
    void paint(AbstractButton button, Graphics g)
    {
        button.setFocusPainted(focus);
        if (opaque==true)
        {
            g.setColor(colorBackground!=null ? colorBackground : button.getBackground());
            g.fillRect(0, 0, button.getWidth(), button.getHeight());
        }
        ButtonModel model=button.getModel();
        if (border==true || (borderRollover==true && model.isRollover()==true)
            || (borderSelected==true && (model.isSelected()==true || model.isPressed()==true)))
        {
            g.setColor(Color.gray);
            g.drawRect(0, 0, button.getWidth()-1, button.getHeight()-1);
        }
    }
}
