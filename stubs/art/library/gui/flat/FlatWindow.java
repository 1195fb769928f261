// Stand-in for the art.library flat Swing toolkit, which no registry serves: Swing underneath, only
// the members that the viewer calls.
package art.library.gui.flat;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A window whose menu bar holds buttons.
 */
@SuppressWarnings("serial")
public class FlatWindow extends JFrame
{
    public FlatWindow(String title)
    {
        super(title);
        JMenuBar menu=new JMenuBar();
        menu.setPreferredSize(new Dimension(0, 32));
        setJMenuBar(menu);
    }

    public void addButtonSeparator()
    {
        JSeparator separator=new JSeparator(SwingConstants.VERTICAL);
        separator.setMaximumSize(new Dimension(8, Short.MAX_VALUE));
        addButtonMenu(new Component[] { separator });
    }

    /**
     * Adds the buttons (or other components) to the end of the menu bar.
     */
    public void addButtonMenu(Component[] components)
    {
        for (Component component : components) getJMenuBar().add(component);
        getJMenuBar().revalidate();
        getJMenuBar().repaint();
    }

    public void removeComponentMenu(Component[] components)
    {
        for (Component component : components) getJMenuBar().remove(component);
        getJMenuBar().revalidate();
        getJMenuBar().repaint();
    }
}
