/*
 * Tests the decoder on a clip built in memory as a camera writes it: three ImageIO pictures of
 * distinct sizes, each after a text header, the second carrying a whole JPEG thumbnail in an
 * application segment. Decoding on the decoder's thread must give the three sizes in order, full
 * progress and a slider from 0 to 2. Inputs with no closed picture must make the constructor throw
 * IOException.
 */
package sytetec.applications.mjpegviewer.mjpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import art.library.gui.flat.FlatProgressBar;
import art.library.gui.flat.FlatSlider;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DecoderTest
{
    /**
     * A JPEG picture of that size and colour.
     */
    static byte[] jpeg(int width, int height, Color color) throws Exception
    {
        BufferedImage image=new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g=image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Three pictures of 64x48, 32x32 and 80x20 as a camera saves them, a text header before each;
     * the second holds a whole JPEG picture in an application segment, as an Exif thumbnail does.
     */
    public static byte[] mjpeg() throws Exception
    {
        byte[] thumbnail=jpeg(8, 8, Color.red);
        byte[] second=jpeg(32, 32, Color.green);
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        out.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.write(jpeg(64, 48, Color.blue));
        out.write("--frame\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.write(second, 0, 2);
        // An APP1 segment, FF E1, is inserted right after the second picture's start marker. Its
        // length counts its own two bytes, so a 600-byte thumbnail gives 602, written as 02 5A.
        out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) ((thumbnail.length+2)>>8), (byte) (thumbnail.length+2) });
        // The thumbnail holds its own FF D8 and FF D9, which the decoder must skip with the
        // segment; otherwise the second picture would end early as an 8x8 red one.
        out.write(thumbnail);
        out.write(second, 2, second.length-2);
        out.write("--frame\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.write(jpeg(80, 20, Color.white));
        return out.toByteArray();
    }

    @Test
    public void decodesEachPictureBetweenHeaders() throws Exception
    {
        File file=File.createTempFile("clip", ".mjpg");
        file.deleteOnExit();
        Files.write(file.toPath(), mjpeg());
        FlatProgressBar progress=new FlatProgressBar();
        FlatSlider slider=new FlatSlider();
        Decoder decoder=new Decoder(file, progress, slider);
        CountDownLatch done=new CountDownLatch(1);
        decoder.addActionListener(e -> done.countDown());
        decoder.start();
        // The listener fires only after all pictures are decoded and the slider is set, so the
        // checks below see the finished state.
        assertEquals(true, done.await(20, TimeUnit.SECONDS));

        List<BufferedImage> images=decoder.getImages();
        int[] sizes=new int[images.size()*2];
        for (int i=0; i<images.size(); i++)
        {
            sizes[2*i]=images.get(i).getWidth();
            sizes[2*i+1]=images.get(i).getHeight();
        }
        // Sizes in this order prove that the three pictures were found in order and that none of
        // them is the thumbnail.
        assertArrayEquals(new int[] { 64, 48, 32, 32, 80, 20 }, sizes);
        // (i+1)*100/size after the last of three pictures is 3*100/3 = 100.
        assertEquals(100, progress.getValue());
        assertEquals(0, slider.getMinimum());
        assertEquals(2, slider.getMaximum());
        assertEquals(0, slider.getValue());
    }

    @Test
    public void rejectsInputWithoutPicture() throws Exception
    {
        File text=File.createTempFile("notes", ".mjpg");
        text.deleteOnExit();
        Files.write(text.toPath(), "no pictures here\n".getBytes(StandardCharsets.US_ASCII));
        byte[] truncated=jpeg(16, 16, Color.black);
        // Each input must throw: text with no start marker, a missing file whose read fails, an
        // end marker with no start, and a picture cut before its closing FF D9.
        Object[] inputs={ text, new File(text.getPath()+".missing"), new byte[] { 1, 2, (byte) 0xFF, (byte) 0xD9 },
                          Arrays.copyOf(truncated, truncated.length-2) };
        for (Object input : inputs)
        {
            try
            {
                if (input instanceof File) new Decoder((File) input, new FlatProgressBar(), new FlatSlider());
                else new Decoder((byte[]) input, new FlatProgressBar(), new FlatSlider());
                // fail throws an AssertionError, which the catch below does not take.
                fail("no exception for "+input);
            }
            catch (IOException e)
            {
            }
        }
    }
}
