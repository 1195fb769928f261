/*
 * Drives the viewer panel through whole user paths: embedded in a plain JFrame or hosted in a
 * FlatWindow. The tests load DecoderTest's three-picture clip from bytes or from a file picked in
 * the file chooser, and save it as a movie. Decoding and exporting run on other threads, so each
 * test polls with await(), which reads Swing state on the event thread, until the slider, the
 * shown picture or the written file reach the expected state. The helpers find the slider and the
 * menu buttons in the component tree, sample the colour painted at the centre, and read integers
 * from the movie's atoms.
 */
package sytetec.applications.mjpegviewer.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import sytetec.applications.mjpegviewer.mjpeg.DecoderTest;

import art.library.gui.flat.FlatProgressBar;
import art.library.gui.flat.FlatSlider;
import art.library.gui.flat.FlatWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ViewerPanelTest
{
    /**
     * Waits up to 20 seconds for the condition, asked on the Swing thread.
     */
    static void await(Callable<Boolean> condition) throws Exception
    {
        // 200 tries with 100 ms between them give the 20 seconds. A condition that throws, such as
        // one reading a file not yet written, counts as not met.
        for (int i=0; i<200; i++)
        {
            // An array, because the lambda can change only an element of an effectively final
            // local.
            boolean[] met={ false };
            SwingUtilities.invokeAndWait(() ->
            {
                try
                {
                    met[0]=condition.call();
                }
                catch (Exception e)
                {
                }
            });
            if (met[0]==true) return;
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met");
    }

    /**
     * The slider laid out at the bottom of the viewer once a movie is decoded, or null.
     */
    static FlatSlider slider(ViewerPanel viewer)
    {
        Component south=((BorderLayout) viewer.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        // The south slot holds the progress bar while decoding. It counts as decoded only once it
        // is laid out with a non-zero height and its first child is a FlatSlider.
        if (south instanceof Container && ((Container) south).getComponentCount()>0 && south.getHeight()>0
            && ((Container) south).getComponent(0) instanceof FlatSlider) return (FlatSlider) ((Container) south).getComponent(0);
        return null;
    }

    static List<String> menu(FlatWindow window)
    {
        List<String> texts=new ArrayList<String>();
        for (Component c : window.getJMenuBar().getComponents())
        {
            // Only buttons are listed; other components of the menu bar are skipped.
            if (c instanceof AbstractButton) texts.add(((AbstractButton) c).getText());
        }
        return texts;
    }

    @Test
    public void embeddedLoadShowsSliderAndPlays() throws Exception
    {
        JFrame frame=new JFrame("host");
        ViewerPanel viewer=new ViewerPanel(true);
        frame.add(viewer);
        frame.setSize(400, 300);
        frame.setVisible(true);
        // The host's event queue runs while the decoder works, as a busy program's does.
        Container south=(Container) ((BorderLayout) viewer.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        ((FlatProgressBar) south.getComponent(0)).addChangeListener(e ->
        {
            try
            {
                // Each progress step waits here for the Swing event queue to run, so decoding
                // advances only as fast as a busy host lets it.
                SwingUtilities.invokeAndWait(() -> { });
            }
            catch (Exception error)
            {
            }
        });
        // Unloading with nothing loaded comes first and must not throw.
        viewer.load(null);
        viewer.load(DecoderTest.mjpeg());
        // Three pictures give a slider from 0 to 2, since the maximum is the picture count minus
        // one.
        await(() -> slider(viewer)!=null && slider(viewer).getMaximum()==2);
        assertEquals(3, viewer.getDecoder().lsnapshot.size());
        int first=viewer.currentpicture;
        // The shown picture changes without any click, so loading starts playback in the embedded
        // panel.
        await(() -> viewer.currentpicture!=first);
        frame.dispose();
    }

    @Test
    public void windowMenuBarFollowsSelection() throws Exception
    {
        FlatWindow window=new FlatWindow("viewer");
        ViewerPanel viewer=new ViewerPanel();
        window.add(viewer);
        viewer.setSelected(true);
        // Selection fills the window's menu bar with the viewer's five buttons in this order;
        // deselection empties it.
        assertEquals(List.of("Load", "Export", "Play", "Previous picture", "Next picture"), menu(window));
        viewer.setSelected(false);
        assertEquals(List.of(), menu(window));
        window.dispose();
    }

    @Test
    public void windowLoadBytesShowsSliderAndUnloads() throws Exception
    {
        FlatWindow window=new FlatWindow("viewer");
        ViewerPanel viewer=new ViewerPanel();
        window.add(viewer);
        window.setSize(400, 300);
        window.setVisible(true);
        viewer.load(null);
        viewer.load(DecoderTest.mjpeg());
        await(() -> slider(viewer)!=null && slider(viewer).getMaximum()==2);
        // Loading null unloads, dropping the decoder.
        viewer.load(null);
        assertNull(viewer.getDecoder());
        window.dispose();
    }

    /**
     * The colour shown at the middle of the viewer, as red, green and blue, each 0 or 1.
     */
    static List<Integer> middle(ViewerPanel viewer) throws Exception
    {
        BufferedImage shot=new BufferedImage(viewer.getWidth(), viewer.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> viewer.paint(shot.getGraphics()));
        Color color=new Color(shot.getRGB(viewer.getWidth()/2, viewer.getHeight()/2));
        // Dividing each channel by 128 maps 0 to 127 to 0 and 128 to 255 to 1, so small JPEG
        // errors leave the result unchanged: a blue pixel of 2, 1, 254 reads 0, 0, 1.
        return List.of(color.getRed()/128, color.getGreen()/128, color.getBlue()/128);
    }

    @Test
    public void windowLoadShowsPictureAndSlider() throws Exception
    {
        File file=File.createTempFile("clip", ".mjpg");
        file.deleteOnExit();
        Files.write(file.toPath(), DecoderTest.mjpeg());
        FlatWindow window=new FlatWindow("viewer");
        ViewerPanel viewer=new ViewerPanel();
        window.add(viewer);
        window.setSize(400, 300);
        window.setVisible(true);
        viewer.setSelected(true);
        // In the menu bar, index 1 is Load and index 5 is Next picture, so component 0 is not one
        // of the five buttons.
        AbstractButton load=(AbstractButton) window.getJMenuBar().getComponent(1);
        // The click goes through invokeLater because it opens a modal chooser and would not return
        // until the chooser closes.
        SwingUtilities.invokeLater(() -> load.doClick());

        JFileChooser[] chooser={ null };
        await(() ->
        {
            for (Window w : Window.getWindows())
            {
                // The showing dialog is the chooser's, and its content pane holds the JFileChooser
                // as its first component.
                if (w instanceof JDialog && w.isShowing()==true)
                {
                    chooser[0]=(JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            return chooser[0]!=null;
        });
        SwingUtilities.invokeAndWait(() ->
        {
            chooser[0].setSelectedFile(file);
            // Approving, as a user would, closes the dialog and loads the chosen file.
            chooser[0].approveSelection();
        });
        await(() -> slider(viewer)!=null && slider(viewer).getMaximum()==2);
        for (Component c : window.getJMenuBar().getComponents()) assertTrue(c.isVisible());
        // The first picture is blue, so its centre reads 0, 0, 1.
        assertEquals(List.of(0, 0, 1), middle(viewer));
        // Next picture moves the slider to 1 and shows the green second picture.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) window.getJMenuBar().getComponent(5)).doClick());
        assertEquals(1, slider(viewer).getValue());
        assertEquals(List.of(0, 1, 0), middle(viewer));
        window.dispose();
    }

    /**
     * The int at that offset from the first place where the atom's name stands in the movie.
     */
    static int atom(byte[] movie, String name, int offset)
    {
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte index of the
        // name.
        int i=new String(movie, StandardCharsets.ISO_8859_1).indexOf(name);
        // ByteBuffer reads big-endian, the byte order of the movie's atoms.
        return i<0 ? -1 : ByteBuffer.wrap(movie).getInt(i+offset);
    }

    @Test
    public void saveFileWritesMovie() throws Exception
    {
        ViewerPanel viewer=new ViewerPanel(true);
        viewer.load(DecoderTest.mjpeg());
        await(() -> viewer.getDecoder().lsnapshot.size()==3);
        File directory=Files.createTempDirectory("export").toFile();
        directory.deleteOnExit();
        // The name has no extension and contains a space and a '#'; the movie is expected under
        // the same name with .mp4 added.
        viewer.saveFile(new File(directory, "my clip #1"));

        File file=new File(directory, "my clip #1.mp4");
        file.deleteOnExit();
        byte[][] movie={ new byte[0] };
        await(() ->
        {
            byte[] now=Files.readAllBytes(file.toPath());
            // The file counts as complete once its length has not changed since the last poll and
            // a moov atom is present. Until the file exists, reading it throws and the polling
            // goes on.
            boolean complete=now.length==movie[0].length && atom(now, "moov", 0)>=0;
            movie[0]=now;
            return complete;
        });
        assertTrue(atom(movie[0], "jpeg", 0)>=0);
        // In a version 0 track header, width and height are 16.16 fixed-point numbers 80 and 84
        // bytes past the name. Shifting by 16 keeps the whole pixels, so the export is 720 by 360.
        assertEquals(720, atom(movie[0], "tkhd", 80)>>16);
        assertEquals(360, atom(movie[0], "tkhd", 84)>>16);
        // Twelve bytes past the name stands the sample count of the sample-size table: one per
        // frame, three in all.
        assertEquals(3, atom(movie[0], "stsz", 12));
        // Past mdhd's name, the time scale stands 16 bytes on and the duration 20. Frames times
        // time scale over duration is then the frame rate: for instance 3*600/72 = 25.
        assertEquals(25.0, 3.0*atom(movie[0], "mdhd", 16)/atom(movie[0], "mdhd", 20), 0.01);
    }
}
