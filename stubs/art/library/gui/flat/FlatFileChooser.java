// Stand-in for the art.library flat Swing toolkit, which no registry serves: Swing underneath, only
// the members that the viewer calls.
package art.library.gui.flat;

import javax.swing.JFileChooser;

@SuppressWarnings("serial")
public class FlatFileChooser extends JFileChooser
{
    public FlatFileChooser(String directory)
    {
        super(directory);
    }
}
