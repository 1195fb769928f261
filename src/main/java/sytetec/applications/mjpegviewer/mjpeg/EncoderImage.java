/*
 * Turns a list of pictures into a QuickTime movie on a worker thread, with JMF writing the file.
 * run() builds a Processor over ImageSource and waits on the state lock until controllerUpdate
 * reports it configured and then realized. It then connects the Processor's output to a DataSink
 * at the locator. JMF pulls the frames one by one through ImageSource.read(). At end of media,
 * controllerUpdate stops and closes the Processor, which ends the sink's stream, and
 * dataSinkUpdate then closes the sink and fires the listeners. Errors are printed rather than
 * thrown.
 */
package sytetec.applications.mjpegviewer.mjpeg;

import java.awt.AWTEventMulticaster;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

/**
 * Writes pictures as a movie: each is scaled to the movie's size and encoded as JPEG, and a JMF
 * Processor puts them, in order at the frame rate, into a QuickTime file, which players read as
 * MP4. The action listeners fire once the file is complete.
 */
public class EncoderImage extends Thread implements ControllerListener, DataSinkListener
{
    /**
     * Every picture is drawn into a frame of exactly width by height, whatever its own size.
     */
    private int width=0;
    private int height=0;
    /**
     * Frames per second: this sets the format's frame rate and each frame's time stamp.
     */
    private float fps=0;
    /**
     * Read by ImageSource on JMF's threads while the movie is written, one picture per read().
     */
    private List<BufferedImage> limage=null;
    private MediaLocator locator=null;
    private ActionListener listener=null;

    private Processor processor=null;
    private DataSink dataSink=null;
    /**
     * Monitor shared by run(), which waits on it, and controllerUpdate(), which notifies it when a
     * state change completes.
     */
    private Object state=new Object();

    /**
     * The place to write to, from a file URL such as file:/home/user/my clip.mp4.
     */
    public static MediaLocator createMediaLocator(String url)
    {
        return new MediaLocator(url);
    }

    /**
     * Only stores its arguments; nothing is encoded until start() runs run() on this thread.
     */
    public EncoderImage(int width, int height, float fps, List<BufferedImage> limage, MediaLocator locator)
    {
        this.width=width;
        this.height=height;
        this.fps=fps;
        this.limage=limage;
        this.locator=locator;
    }

    public void addActionListener(ActionListener l)
    {
        // AWTEventMulticaster chains the listeners, so each one added is called.
        listener=AWTEventMulticaster.add(listener, l);
    }

    @Override
    public void run()
    {
        try
        {
            // The frames are JPEG byte arrays of the movie's size at fps. The maximum data length
            // is left unspecified because each JPEG differs in size.
            VideoFormat format=new VideoFormat(VideoFormat.JPEG, new Dimension(width, height),
                                               Format.NOT_SPECIFIED, Format.byteArray, fps);
            processor=Manager.createProcessor(new ImageSource(format));
            processor.addControllerListener(this);

            // configure() completes asynchronously. Holding the lock from before the call means
            // controllerUpdate cannot notify until wait() has released it, and the loop on
            // getState() also covers a wakeup that comes early.
            synchronized (state)
            {
                processor.configure();
                while (processor.getState()<Processor.Configured) state.wait();
            }
            // The output container and the track format are set while the Processor is configured
            // and not yet realized, that is, between the two waits.
            processor.setContentDescriptor(new ContentDescriptor(FileTypeDescriptor.QUICKTIME));
            TrackControl[] tracks=processor.getTrackControls();
            // ImageSource offers a single stream, so there is exactly one track; it is kept in the
            // JPEG format the frames already carry.
            tracks[0].setFormat(format);

            synchronized (state)
            {
                processor.realize();
                while (processor.getState()<Processor.Realized) state.wait();
            }

            // The Processor's output is taken only after it is realized; the sink writes that
            // output to the locator's file.
            dataSink=Manager.createDataSink(processor.getDataOutput(), locator);
            // The listener is added before either the Processor or the sink starts, so the
            // end-of-stream event that completes the export is not missed.
            dataSink.addDataSinkListener(this);
            dataSink.open();
            processor.start();
            dataSink.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void controllerUpdate(ControllerEvent event)
    {
        try
        {
            // Both completion events wake run(), which then checks whether the state it waits for
            // has been reached.
            if (event instanceof ConfigureCompleteEvent || event instanceof RealizeCompleteEvent)
            {
                synchronized (state)
                {
                    state.notifyAll();
                }
            }
            // The sink ends its stream only once the Processor has been stopped and closed.
            else if (event instanceof EndOfMediaEvent)
            {
                processor.stop();
                processor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void dataSinkUpdate(DataSinkEvent event)
    {
        try
        {
            if (event instanceof EndOfStreamEvent)
            {
                // Closing the sink finishes the file; only after that are the listeners told, so
                // they see a complete movie.
                dataSink.close();
                if (listener!=null) listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "encoded"));
            }
            else if (event instanceof DataSinkErrorEvent)
            {
                // On a sink error both the sink and the Processor are closed, and the listeners
                // are never fired.
                System.err.println("Export failed: "+event);
                dataSink.close();
                processor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The pictures as JPEG frames, one after another: JMF pulls each with read().
     */
    private class ImageSource extends PullBufferDataSource implements PullBufferStream
    {
        private VideoFormat format=null;
        /**
         * Index of the next picture to hand out; it also gives each frame's sequence number and
         * time stamp.
         */
        private int next=0;

        public ImageSource(VideoFormat format)
        {
            this.format=format;
        }

        @Override
        public void read(Buffer buffer) throws IOException
        {
            // Past the last picture, an empty buffer marked as end of media ends the track.
            if (next>=limage.size())
            {
                buffer.setEOM(true);
                buffer.setOffset(0);
                buffer.setLength(0);
                return;
            }

            // Each picture is scaled with bilinear interpolation into an RGB frame of the movie's
            // size before JPEG encoding, so pictures of different sizes all fit the one track.
            BufferedImage frame=new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g=frame.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(limage.get(next), 0, 0, width, height, null);
            g.dispose();
            ByteArrayOutputStream jpeg=new ByteArrayOutputStream();
            ImageIO.write(frame, "jpg", jpeg);

            buffer.setData(jpeg.toByteArray());
            buffer.setOffset(0);
            buffer.setLength(jpeg.size());
            buffer.setFormat(format);
            buffer.setSequenceNumber(next);
            // The time stamp is in nanoseconds. At 25 fps the fourth frame (next 3) gets
            // 3*1000000000/25 = 120000000, that is 120 ms.
            buffer.setTimeStamp((long) (next*1000000000L/fps));
            // Each JPEG frame stands alone, so every frame is a key frame.
            buffer.setFlags(buffer.getFlags()|Buffer.FLAG_KEY_FRAME);
            next++;
        }

        @Override
        public boolean willReadBlock()
        {
            // Frames are made on demand from pictures already in memory, so a read never waits.
            return false;
        }

        @Override
        public Format getFormat()
        {
            return format;
        }

        @Override
        public boolean endOfStream()
        {
            return next>=limage.size();
        }

        @Override
        public ContentDescriptor getContentDescriptor()
        {
            // The source hands out bare frames, not a container format.
            return new ContentDescriptor(ContentDescriptor.RAW);
        }

        @Override
        public long getContentLength()
        {
            return 0;
        }

        @Override
        public PullBufferStream[] getStreams()
        {
            return new PullBufferStream[] { this };
        }

        @Override
        public String getContentType()
        {
            return ContentDescriptor.RAW;
        }

        @Override
        public Time getDuration()
        {
            // The length is left unknown; the end is signalled instead by endOfStream() and by the
            // end-of-media buffer.
            return DURATION_UNKNOWN;
        }

        @Override
        public Object[] getControls()
        {
            return new Object[0];
        }

        @Override
        public Object getControl(String type)
        {
            return null;
        }

        /**
         * There is nothing to open, close, start or stop: the frames come straight from the
         * picture list.
         */
        @Override
        public void connect()
        {
        }

        @Override
        public void disconnect()
        {
        }

        @Override
        public void start()
        {
        }

        @Override
        public void stop()
        {
        }
    }
}
