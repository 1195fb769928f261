package sytetec.applications.mjpegviewer.GUI;

import art.library.gui.flat.FlatPanel;

/**
 * A panel of the program: it is told when it is selected or deselected, when its grants change and
 * at each tick of the program's timer.
 */
@SuppressWarnings("serial")
public abstract class PanelGeneric extends FlatPanel
{
    /**
     * Only the panel itself is enabled or disabled; Swing's setEnabled does not pass on to the
     * components inside it.
     */
    public void editable(boolean b)
    {
        setEnabled(b);
    }

    public abstract void selection();

    public abstract void deselection();

    public abstract void grants();

    public abstract void timer();
}
