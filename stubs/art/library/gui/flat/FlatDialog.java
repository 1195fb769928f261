// Stand-in for the art.library flat Swing toolkit, which no registry serves: Swing underneath, only
// the members that the viewer calls.
package art.library.gui.flat;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class FlatDialog
{
    /**
     * Shows the message in a dialog over the owner window; modal waits for it to be closed. The
     * type is not used by this stand-in.
     */
    public static void showDialog(Component owner, String title, String message, boolean modal, byte type)
    {
        JDialog dialog=new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE).createDialog(owner, title);
        dialog.setModal(modal);
        dialog.setVisible(true);
    }
}
