package sytetec.applications.mjpegviewer.mjpeg;

import art.library.gui.flat.FlatProgressBar;
import art.library.gui.flat.FlatSlider;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Decodes MJPEG, JPEG pictures one after another, into the pictures that the viewer shows. The
 * constructor finds the pictures; run() decodes them, then fires the action listeners.
 */
public class Decoder extends Thread
{
    /**
     * Raw MJPEG carries no timing: it plays at 25 pictures a second, 40 milliseconds each.
     */
    public float fps=25;
    /**
     * Worked out once from the starting fps, as 1000/25 = 40.0 ms; changing fps later leaves this
     * value as it was.
     */
    public double timexframe=1000/fps;

    /**
     * The list is synchronized because run() adds to it on the decoder thread while other threads
     * read it; iterating over it still needs its lock, as getImages() takes it.
     */
    public List<Snapshot> lsnapshot=Collections.synchronizedList(new ArrayList<Snapshot>());

    private byte[] data=null;
    /**
     * Each entry is {start, end} into data, with end exclusive, just past the FF D9.
     */
    private List<int[]> lpicture=new ArrayList<int[]>();
    private FlatProgressBar flatProgressBar=null;
    private FlatSlider flatSlider=null;
    private ActionListener listener=null;

    public static class Snapshot
    {
        public BufferedImage image=null;
    }

    public Decoder(File file, FlatProgressBar flatProgressBar, FlatSlider flatSlider) throws IOException
    {
        this(Files.readAllBytes(file.toPath()), flatProgressBar, flatSlider);
    }

    /**
     * Finds each picture in the data: from a start-of-image marker (FF D8) to the end-of-image
     * marker that closes it. Whatever stands between pictures, such as a camera's text headers, is
     * passed over.
     *
     * @throws IOException where the data holds no JPEG picture
     */
    public Decoder(byte[] data, FlatProgressBar flatProgressBar, FlatSlider flatSlider) throws IOException
    {
        this.data=data;
        this.flatProgressBar=flatProgressBar;
        this.flatSlider=flatSlider;

        int i=0;
        while (i+1<data.length)
        {
            // Java bytes are signed, so masking with 0xFF compares them as 0 to 255.
            if ((data[i]&0xFF)==0xFF && (data[i+1]&0xFF)==0xD8)
            {
                int end=end(data, i);
                // A picture without a closing marker stops the scan, and the pictures found before
                // it are kept; when it is the first picture, the exception below follows.
                if (end<0) break;
                lpicture.add(new int[] { i, end });
                // Resuming at end passes over the whole picture, so an FF D8 nested inside it is
                // never taken as a picture of its own.
                i=end;
            }
            else i++;
        }

        // Empty data, plain text, a lone end marker and a first picture that is cut off all end
        // here.
        if (lpicture.isEmpty()==true) throw new IOException("No JPEG picture");
    }

    /**
     * The index just past the end-of-image marker that closes the picture starting at start, or -1
     * where none does. Marker segments are skipped by their length, so a picture held inside one
     * (an Exif thumbnail) does not end it; in the compressed data a 0xFF byte is followed by 0x00
     * or a restart marker.
     */
    private static int end(byte[] data, int start)
    {
        // Starts just past the picture's own FF D8.
        int i=start+2;
        while (i+1<data.length)
        {
            // FF FF is fill, so the scan moves on by one to read the next byte as the marker. A
            // segment length is big-endian and counts its own two bytes, so FF E1 00 10 moves on
            // 2+16 = 18 bytes.
            int marker=data[i+1]&0xFF;
            if ((data[i]&0xFF)!=0xFF) i++;
            else if (marker==0xD9) return i+2;
            else if (marker==0xFF) i++;
            else if (marker==0x00 || (marker>=0xD0 && marker<=0xD7)) i+=2;
            else if (i+3<data.length) i+=2+(((data[i+2]&0xFF)<<8)|(data[i+3]&0xFF));
            else return -1;
        }
        // Running out of data ends here, also where a segment length points past the end, so a
        // cut-off picture gives -1.
        return -1;
    }

    public void addActionListener(ActionListener l)
    {
        listener=AWTEventMulticaster.add(listener, l);
    }

    /**
     * The decoded pictures, in order.
     */
    public List<BufferedImage> getImages()
    {
        List<BufferedImage> limage=new ArrayList<BufferedImage>();
        synchronized (lsnapshot)
        {
            for (Snapshot snapshot : lsnapshot) limage.add(snapshot.image);
        }
        return limage;
    }

    @Override
    public void run()
    {
        try
        {
            for (int i=0; i<lpicture.size(); i++)
            {
                // Checked once per picture, so an interrupt takes effect between decodes.
                if (isInterrupted()==true) return;
                int[] picture=lpicture.get(i);
                try
                {
                    Snapshot snapshot=new Snapshot();
                    // ImageIO.read gives null rather than an exception where no reader knows the
                    // bytes; such a picture is dropped as well.
                    snapshot.image=ImageIO.read(new ByteArrayInputStream(data, picture[0], picture[1]-picture[0]));
                    if (snapshot.image!=null) lsnapshot.add(snapshot);
                }
                catch (IOException e)
                {
                    // A picture that does not decode is passed over, as a player drops a bad frame.
                }
                // Counts pictures tried, bad ones included, in integer steps: after 2 of 3 this
                // gives 66.
                flatProgressBar.setValue((i+1)*100/lpicture.size());
            }

            flatSlider.setMinimum(0);
            // Slider positions run from 0 to count-1, so three pictures give 0 to 2.
            flatSlider.setMaximum(lsnapshot.size()-1);
            flatSlider.setValue(0);
            // The listeners fire on the decoder thread, not the Swing thread, and only after the
            // slider is set.
            if (listener!=null) listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "decoded"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
