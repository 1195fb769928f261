package sytetec.applications.mjpegviewer;

import sytetec.applications.mjpegviewer.GUI.ViewerPanel;

import art.library.gui.flat.FlatWindow;

import javax.swing.JFrame;

/**
 * Starts the viewer on its own: a window whose menu bar holds the viewer's buttons.
 */
public class MJPEGViewer
{
    public static void main(String[] args)
    {
        FlatWindow window=new FlatWindow(Shared.getMessage("MJPEG viewer"));
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ViewerPanel viewer=new ViewerPanel();
        window.add(viewer);
        window.setSize(800, 600);
        window.setVisible(true);
        // Selection fills the window's menu bar with the viewer's buttons, and deselection empties
        // it again, so the bar stays empty without this call.
        viewer.setSelected(true);
    }
}
