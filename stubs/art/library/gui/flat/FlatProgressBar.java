// Stand-in for the art.library flat Swing toolkit, which no registry serves: Swing underneath, only
// the members that the viewer calls.
package art.library.gui.flat;

import javax.swing.JProgressBar;

@SuppressWarnings("serial")
public class FlatProgressBar extends JProgressBar
{
}
