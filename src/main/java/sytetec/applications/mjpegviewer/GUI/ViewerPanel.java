/*
 * Shows an MJPEG recording frame by frame, plays it back and exports it to an MP4 file. A Decoder
 * is built from a chosen file or from a byte array and started. While it runs, a progress bar sits
 * at the bottom of the panel. When the decoder fires its action event, the progress bar is swapped
 * for a slider. Every part of the panel shares one frame index, currentpicture: the Swing playback
 * timer, the step buttons, the arrow and space keys, the slider and a background polling thread
 * all move it, and PanelMovie paints the decoded snapshot at that index.
 */
package sytetec.applications.mjpegviewer.GUI;

import sytetec.applications.mjpegviewer.Shared;
import sytetec.applications.mjpegviewer.mjpeg.Decoder;
import sytetec.applications.mjpegviewer.mjpeg.EncoderImage;

import art.library.gui.flat.FlatButton;
import art.library.gui.flat.FlatDialog;
import art.library.gui.flat.FlatFileChooser;
import art.library.gui.flat.FlatPanel;
import art.library.gui.flat.FlatProgressBar;
import art.library.gui.flat.FlatSlider;
import art.library.gui.flat.FlatTabbedPane;
import art.library.gui.flat.FlatToggleButton;
import art.library.gui.flat.FlatWindow;
import art.library.utils.resources.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;

import javax.media.MediaLocator;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The control buttons live in one of two places. With showButtonsInside true they sit in a toolbar
 * owned by this panel. Otherwise selection() and deselection() add them to, and remove them from,
 * the menu of the enclosing FlatWindow.
 */
@SuppressWarnings("serial")
public class ViewerPanel extends PanelGeneric
{
    private FlatButton buttonLoad=null;
    private FlatButton buttonSave=null;
    private FlatButton buttonPrevious=null;
    private FlatButton buttonNext=null;
    private FlatToggleButton buttonPlay=null;
    private FlatTabbedPane flatTabbedPane=null;
    
    private PanelMovie panelMovie=null;
    private FlatPanel panelProgress=null;
    private FlatPanel panelToolbar=null;
    private FlatPanel panelSlider=null;
    private FlatProgressBar flatProgressBar=null;
    
    /**
     * Null until load or load(byte[]) builds one, and set back to null by unload. play, next, save
     * and PanelMovie all read its snapshot list, frame time and fps.
     */
    private Decoder decoder=null;
    private boolean selected=false;
    /**
     * The Swing timer that drives playback. It is non-null only while playing. Each path that
     * starts a new decoder or changes play state stops it first, so two timers never advance the
     * frame at once.
     */
    private Timer timer=null;
    /**
     * The last file opened through the chooser. save uses it to propose an output name, and it
     * stays null when data arrives through load(byte[]).
     */
    private File file=null;
    /**
     * Must be set before initialise runs, because initialise reads it to decide whether to build
     * the internal toolbar. For that reason the second constructor assigns it first.
     */
    private boolean showButtonsInside=false;
    private FlatSlider flatSlider=null;
    
    /**
     * Holds a reference to this same panel, assigned once the constructor finishes.
     */
    public ViewerPanel viewer=null;
    
    /**
     * Default mode: the buttons go into the enclosing window's menu when the panel is selected.
     */
    public ViewerPanel()
    {
        initialise();
        reload();
        viewer=this;
    }
    
    public ViewerPanel(boolean showButtonsInside)
    {
        this.showButtonsInside=showButtonsInside;
        initialise();
        reload();
        viewer=this;
    }

    public Decoder getDecoder()
    {
        return decoder;
    }
    
    //########################################################################
    //###################### REIMPLEMENTED METHODS ##########################
    //########################################################################
    @Override
    public void editable(boolean b)
    {
        super.editable(b);
    }

    /**
     * Sends true to selection() and false to deselection(), which show or withdraw the window-menu
     * buttons.
     */
    public void setSelected(boolean b)
    {
        if (b==true) selection(); else deselection();
    }

    @Override
    public void selection()
    {
        // If the root component is not a FlatWindow, or the panel is not yet in a window, the cast
        // or call throws and the catch ignores it, so no buttons are added.
        selected=true;
        
        try
        {
          if (showButtonsInside==false)
          {
            FlatWindow window=(FlatWindow) SwingUtilities.getRoot(this);
            window.addButtonSeparator();
            window.addButtonMenu(new FlatButton[] { buttonLoad });
            window.addButtonMenu(new FlatButton[] { buttonSave });
            window.addButtonMenu(new FlatToggleButton[] { buttonPlay });
            window.addButtonMenu(new FlatButton[] { buttonPrevious });
            window.addButtonMenu(new FlatButton[] { buttonNext });
          } 
        }
        catch (Exception e)
        {
        }       
    }

    @Override
    public void deselection()
    {
        // Removes the same five buttons that selection adds. Failures are swallowed here as well.
        selected=false;
        
        try
        {
          if (showButtonsInside==false)
          {
            FlatWindow window=(FlatWindow) SwingUtilities.getRoot(this);
            window.removeComponentMenu(new Component[] { buttonLoad });
            window.removeComponentMenu(new Component[] { buttonSave });
            window.removeComponentMenu(new Component[] { buttonPrevious });
            window.removeComponentMenu(new Component[] { buttonPlay });
            window.removeComponentMenu(new Component[] { buttonNext });
          }
        }
        catch (Exception e)
        {
        }
    }
    
    @Override
    public void grants()
    {
    }
    
    @Override
    public void timer()
    {
        
    }
    
    private void reload()
    {
    }
    
    /**
     * Builds every control once. Only the load button starts visible; the other four are shown by
     * the load paths once a decoder exists. Both the progress panel and the slider panel are built
     * here, but only the progress panel is attached at first.
     */
    private void initialise()
    {
        try
        {
          // The polling thread is started before any control exists. It reads flatSlider, on
          // the Swing thread, only while the slider is held, so never before it is built.
          new ThreadSlider().start();
          
          buttonLoad=new FlatButton(Shared.getMessage("&Load"));
          buttonLoad.setIcon(Resources.getResourceURL("data/sytetec.applications.mjpegviewer/icons/16x16/import-archive.png"));
          // The preferred width comes from the label text, and the height is left at 0 for the
          // layout to decide.
          buttonLoad.setPreferredSize(new Dimension(buttonLoad.getStringWidth(), 0));
          buttonLoad.addActionListener(new ActionListener()
          {
              public void actionPerformed(ActionEvent evt)
              {
                load();
              }
          });
          
          buttonSave=new FlatButton(Shared.getMessage("&Export"));
          buttonSave.setIcon(Resources.getResourceURL("data/sytetec.applications.mjpegviewer/icons/16x16/export-archive.png"));
          buttonSave.setPreferredSize(new Dimension(buttonSave.getStringWidth(), 0));
          buttonSave.addActionListener(new ActionListener()
          {
              public void actionPerformed(ActionEvent evt)
              {
                save();
              }
          });
          
          buttonPlay=new FlatToggleButton(Shared.getMessage("&Play"));
          buttonPlay.setIcon(Resources.getResourceURL("data/sytetec.applications.mjpegviewer/icons/16x16/play39.png"));
          buttonPlay.setPreferredSize(new Dimension(buttonPlay.getStringWidth(), 0));
          buttonPlay.addActionListener(new ActionListener()
          {
              public void actionPerformed(ActionEvent evt)
              {
                play();
              }
          });
          
          buttonPrevious=new FlatButton(Shared.getMessage("&Previous picture"));
          buttonPrevious.setIcon(Resources.getResourceURL("data/sytetec.applications.mjpegviewer/icons/16x16/previous-track.png"));
          buttonPrevious.setPreferredSize(new Dimension(buttonPrevious.getStringWidth(), 0));
          buttonPrevious.addActionListener(new ActionListener()
          {
              public void actionPerformed(ActionEvent evt)
              {
                // Stepping always stops playback first. Deselecting play and then calling play()
                // stops the running timer and starts none, so the step that follows is not
                // overwritten by the next timer tick.
                buttonPlay.setSelected(false);
                play();
                previous();
              }
          });
          
          buttonNext=new FlatButton(Shared.getMessage("&Next picture"));
          buttonNext.setIcon(Resources.getResourceURL("data/sytetec.applications.mjpegviewer/icons/16x16/next-track.png"));
          buttonNext.setPreferredSize(new Dimension(buttonNext.getStringWidth(), 0));
          buttonNext.addActionListener(new ActionListener()
          {
              public void actionPerformed(ActionEvent evt)
              {
                buttonPlay.setSelected(false);
                play();
                next();
              }
          });
          
          panelMovie=new PanelMovie();
         
          // Shown at the bottom while a decoder runs. The same bar is handed to each new Decoder.
          panelProgress=new FlatPanel();
          flatProgressBar=new FlatProgressBar();
          flatProgressBar.setStringPainted(true);
        
          panelProgress.setLayout(new BorderLayout());
          panelProgress.add(flatProgressBar, BorderLayout.CENTER);
          panelProgress.setPreferredSize(new Dimension(16,16));
          
        
          // These four controls need a decoder, so they stay hidden until a load path shows them.
          buttonPrevious.setVisible(false);
          buttonPlay.setVisible(false);
          buttonNext.setVisible(false);
          buttonSave.setVisible(false);
        
          setLayout(new BorderLayout());
        
          // panelToolbar exists only in this mode. panelSlider is built in both modes, since load()
          // and the stepping methods use it in both.
          if (showButtonsInside==true)
          {
            panelToolbar=new FlatPanel();
            
            javax.swing.JToolBar toolbar=new javax.swing.JToolBar();
            toolbar.setFloatable(false);
            toolbar.setBorder(null);
            
            addButtonMenu(toolbar, buttonSave);
            addButtonMenu(toolbar, buttonPrevious);
            addButtonMenu(toolbar, buttonPlay);
            addButtonMenu(toolbar, buttonNext);
            
            
            panelToolbar.setPreferredSize(new Dimension(24,24));
            panelToolbar.setMinimumSize(new Dimension(24,24));
            
            panelToolbar.setLayout(new BorderLayout());
            panelToolbar.add(toolbar, BorderLayout.CENTER);
            panelToolbar.setRaisedBorder(0, 0, 1, 0);
            
            add(panelToolbar, BorderLayout.NORTH);
          }
        
            panelSlider=new FlatPanel();
            panelSlider.setPreferredSize(new Dimension(16,16));
            panelSlider.setMinimumSize(new Dimension(16,16));
            panelSlider.setLayout(new BorderLayout());
            panelSlider.setRaisedBorder(0, 0, 1, 0);
            
            flatSlider=new FlatSlider();
            flatSlider.getLook().colorBackground=Color.white;
            flatSlider.revalidate();
            flatSlider.setMinimum(0);
            flatSlider.setMaximum(100);
            flatSlider.setPaintTrack(false);
            flatSlider.setValue(0);
            flatSlider.setVisible(true);
            flatSlider.addMouseListener(new java.awt.event.MouseAdapter()
            {
                public void mousePressed(java.awt.event.MouseEvent evt)
                {
                    flatSliderMousePressed(evt);
                }
                
                public void mouseReleased(java.awt.event.MouseEvent evt)
                {
                    flatSliderMouseReleased(evt);
                }
            });
            // panelSlider is not added to the panel here. It replaces the progress bar once a decoder
            // reports completion.
            panelSlider.setLayout(new BorderLayout());
            panelSlider.add(flatSlider, BorderLayout.CENTER);
            panelSlider.setLineBorder(1, 1, 1, 1);
        
          add(panelMovie, BorderLayout.CENTER);
          add(panelProgress, BorderLayout.SOUTH);
          
          panelProgress.setVisible(false);
          
        
          // Registered with the global focus manager, so these keys act on this viewer whatever
          // component in the application has focus.
          KeyboardFocusManager kfm=KeyboardFocusManager.getCurrentKeyboardFocusManager();
          kfm.addKeyEventDispatcher(new KeyEventDispatcher()
              {
                @Override
                public boolean dispatchKeyEvent(KeyEvent e)
                {
                    // Only key-pressed events are handled, so one key stroke does not fire again
                    // on its typed and released events.
                    if (e.paramString().contains("KEY_PRESSED"))
                    {
                        int keycode=e.getKeyCode();
                        if (keycode==KeyEvent.VK_SPACE)
                        {
                            System.out.println("SPACESPACESPACESPACESPACESPACESPACESPACE");
                            
                            
                            try
                            {
                                // Space flips the play toggle. play() then starts or stops the
                                // timer to match the new state.
                                if (buttonPlay.isSelected())
                                {
                                    buttonPlay.setSelected(false);
                                }
                                else
                                {
                                    buttonPlay.setSelected(true);
                                }
                                play();
                            }
                            catch (Exception error)
                            {
                                
                            }
                        }
                        else if (keycode==KeyEvent.VK_RIGHT)
                        {
                            System.out.println("NEXTNEXTNEXTNEXTNEXTNEXTNEXTNEXTNEXT");
                            
                            
                            try
                            {
                                if (buttonNext.isSelected())
                                {
                                    buttonNext.setSelected(false);
                                }
                                else
                                {
                                    buttonNext.setSelected(true);
                                }
                                // Arrow keys act like the step buttons: they stop playback, then
                                // move one frame. Right wraps past the end to frame 0; left stops
                                // at 0.
                                buttonPlay.setSelected(false);
                                play();
                                next();
                            }
                            catch (Exception error)
                            {
                                
                            }
                        }
                        else if (keycode==KeyEvent.VK_LEFT)
                        {
                            System.out.println("PREVPREVPREVPREVPREVPREVPREVPREVPREVPREV");
                            
                            
                            try
                            {
                                if (buttonPrevious.isSelected())
                                {
                                    buttonPrevious.setSelected(false);
                                }
                                else
                                {
                                    buttonPrevious.setSelected(true);
                                }
                                buttonPlay.setSelected(false);
                                play();
                                previous();
                            }
                            catch (Exception error)
                            {
                                
                            }
                        }
                    }
                    
                    // The event is forwarded to the focus manager and then marked consumed, so
                    // normal dispatching, left in place by returning false, does not deliver it a
                    // second time.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(e);
                    e.consume();
                    return false;
                }
              }
          );
          
          
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * True while the mouse button is held on the slider. ThreadSlider reads it from its own thread
     * to keep the frame in step with dragging.
     */
    boolean sliderPulsado=false;
    /**
     * The slider's value at the moment of the press is applied at once. After that, the polling
     * thread keeps applying it until release. The flag is set even if the update throws, so the
     * drag still tracks.
     */
    private void flatSliderMousePressed(java.awt.event.MouseEvent evt)
    {
        try
        {
            setCurrentPicture(flatSlider.getValue());
            sliderPulsado=true;
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sliderPulsado=true;
        }
    }
    
    /**
     * One last update at release, so the frame matches where the thumb was dropped even if the 150
     * ms poll missed the final move. The flag is cleared on either outcome.
     */
    private void flatSliderMouseReleased(java.awt.event.MouseEvent evt)
    {
        try
        {
            setCurrentPicture(flatSlider.getValue());
            sliderPulsado=false;
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sliderPulsado=false;

        }
    }
    
    /**
     * Hides the internal toolbar if one exists, interrupts the running decoder and drops the
     * reference. PanelMovie then paints only a black background.
     */
    public void unload()
    {
        if (panelToolbar!=null) panelToolbar.setVisible(false);
        if (decoder!=null) decoder.interrupt();
        decoder=null;
    }
    
    public void load(byte[] data)
    {
        try
        {
            // Null or empty input counts as a request to clear the viewer, not as an error.
            if (data==null)
            {
                unload();
                return;
            }
                
            if (data.length==0) 
            {
                unload();
                return;
            }
            
            // When the data arrives as bytes, the file load button is hidden and disabled.
            buttonLoad.setVisible(false);
            // Stops playback of the previous recording before its decoder is replaced.
            if (timer!=null)
            {
                timer.stop();
                timer=null;
            }
                
            buttonLoad.setEnabled(false);
            buttonSave.setVisible(true);
            buttonPlay.setVisible(true);
            buttonPrevious.setVisible(true);
            buttonNext.setVisible(true);
            
            // Both bottom panels are removed before the progress panel is re-added, so only one
            // component ever holds the SOUTH position, whichever state the last load left.
            remove(panelProgress);
            remove(panelSlider);
        
            add(panelProgress, BorderLayout.SOUTH);
        
            panelProgress.setVisible(true);
            
            // The progress bar and slider are passed in with the data. decoder is replaced before
            // start, so play and paint read the new instance from here on.
            decoder=new Decoder(data, flatProgressBar, flatSlider);
            // Runs when the decoder fires its action event. It swaps the progress bar for the
            // slider, and revalidate and repaint are needed for the changed layout to show. Unlike
            // the file path, it then selects play and starts the timer, so byte input plays on its
            // own.
            decoder.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) 
                {
                    buttonLoad.setEnabled(true);
                    buttonSave.setVisible(true);
                    buttonPrevious.setVisible(true);
                    buttonPlay.setVisible(true);
                    buttonNext.setVisible(true);
                    panelProgress.setVisible(false);
                    remove(panelProgress);
                    add(panelSlider, BorderLayout.SOUTH);
                    revalidate();
                    repaint();
                    buttonPlay.setSelected(true);
                    play();
                }
            });

            if (panelToolbar!=null) panelToolbar.setVisible(true);
            decoder.start();
        }
        catch (Exception e)
        {
            // Any failure while setting up rolls the controls back to the load-only state and
            // reports the data as invalid.
            if (panelToolbar!=null) panelToolbar.setVisible(false);
            buttonLoad.setEnabled(true);
            buttonSave.setVisible(true);
            buttonPrevious.setVisible(false);
            buttonPlay.setVisible(false);
            buttonNext.setVisible(false);
            if (data.length>0)
            {
                FlatDialog.showDialog((JFrame) SwingUtilities.getRoot(this), Shared.getMessage("Error"),
                                      Shared.getMessage("Invalid or wrong file"), true, (byte)0);
            }
        }
    }
    
    /**
     * Opens an MJPG chooser that starts in the working directory. Only an approved choice replaces
     * the current decoder. Errors outside the inner block, such as a failing dialog, are ignored.
     */
    private void load()
    {
        try
        {
            buttonLoad.setVisible(true);
            FlatFileChooser filechooser=new FlatFileChooser(System.getProperty("user.dir", "."));
            filechooser.setDialogTitle(Shared.getMessage("Open file"));
            filechooser.setFileSelectionMode(FlatFileChooser.FILES_ONLY);
            FileNameExtensionFilter filter = new FileNameExtensionFilter(Shared.getMessage("MJPG files"), "mjpg", "mjpg");
            filechooser.addChoosableFileFilter(filter);
            filechooser.setFileFilter(filter);
            int returnValue = filechooser.showDialog((JFrame) SwingUtilities.getRoot(this), Shared.getMessage("Open file"));

            if (returnValue==FlatFileChooser.APPROVE_OPTION) 
            {
                try
                {
                    if (timer!=null)
                    {
                        timer.stop();
                        timer=null;
                    }
                        
                    // Stored so that save can later offer the same name with an .mp4 ending.
                    file=filechooser.getSelectedFile();
                    buttonLoad.setEnabled(false);
                    // Unlike load(byte[]), the step, play and export buttons stay hidden while
                    // decoding. The completion listener below brings them back.
                    buttonSave.setVisible(false);
                    buttonPlay.setVisible(false);
                    buttonPrevious.setVisible(false);
                    buttonNext.setVisible(false);
            
                    // The same removal and re-adding as in load(byte[]), keeping a single bottom
                    // panel.
                    remove(panelProgress);
                    remove(panelSlider);
                    add(panelProgress, BorderLayout.SOUTH);

                    panelProgress.setVisible(true);
            
                    decoder=new Decoder(file, flatProgressBar, flatSlider);
                    // Same swap as the byte path, but playback is not started. The user presses
                    // Play or steps by hand.
                    decoder.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e) 
                        {
                            buttonLoad.setEnabled(true);
                            buttonSave.setVisible(true);
                            buttonPrevious.setVisible(true);
                            buttonPlay.setVisible(true);
                            buttonNext.setVisible(true);
                            panelProgress.setVisible(false);
                            remove(panelProgress);
                            add(panelSlider, BorderLayout.SOUTH);
                            revalidate();
                            repaint();
                        }
                    });
                    decoder.start();
                }
                catch (Exception e)
                {
                   buttonLoad.setEnabled(true);
                   buttonSave.setVisible(true);
                   buttonPrevious.setVisible(false);
                   buttonPlay.setVisible(false);
                   buttonNext.setVisible(false);
                   FlatDialog.showDialog((JFrame) SwingUtilities.getRoot(this), Shared.getMessage("Error"),
                                         Shared.getMessage("Invalid or wrong file"), true, (byte)0);
                }
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Asks for an MP4 destination and encodes the decoded images with the decoder's frame rate.
     * Load and export stay disabled until the encoder fires its action event, which re-enables
     * them and reports success.
     */
    private void save()
    {
        try
        {
            FlatFileChooser filechooser=new FlatFileChooser(System.getProperty("user.dir", "."));
            // Only the extension text is replaced, for example /videos/cam1.mjpg becomes
            // /videos/cam1.mp4. String.replace changes every occurrence of .mjpg in the path, not
            // just the last one.
            if (file!=null) filechooser.setSelectedFile(new File(file.getAbsolutePath().replace(".mjpg", ".mp4")));
            filechooser.setDialogTitle(Shared.getMessage("Save file"));
            filechooser.setFileSelectionMode(FlatFileChooser.FILES_ONLY);
            FileNameExtensionFilter filter = new FileNameExtensionFilter(Shared.getMessage("MP4 files"), "mp4", "mp4");
            filechooser.addChoosableFileFilter(filter);
            filechooser.setFileFilter(filter);

            int returnValue=filechooser.showSaveDialog(SwingUtilities.getRoot(this));
            if (returnValue==FlatFileChooser.APPROVE_OPTION) 
            {
                try
                {
                    buttonLoad.setEnabled(false);
                    buttonSave.setEnabled(false);
                    File file=filechooser.getSelectedFile();
                    String filename=file.toURI().toURL().toString();
                    // The extension is checked on the URL string, so a chosen name like clip
                    // becomes clip.mp4, while clip.mp4 is left as it is.
                    if (filename.endsWith(".mp4")==false) filename+=".mp4";
                    // The URL form encodes characters such as a space as %20, and the path is
                    // decoded back from it. For example, my%20clip%231.mp4 ends in my clip#1.mp4.
                    MediaLocator oml=EncoderImage.createMediaLocator("file:"+new URI(filename).getPath());
                    // Reads decoder.fps and decoder.getImages(), so an export needs a loaded
                    // decoder. If there is none, the call throws and the error dialog below is
                    // shown.
                    EncoderImage encoder=new EncoderImage(720, 360, decoder.fps, decoder.getImages(), oml);
                    encoder.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e) 
                        {
                            buttonLoad.setEnabled(true);
                            buttonSave.setEnabled(true);
                            FlatDialog.showDialog((JFrame) SwingUtilities.getWindowAncestor(ViewerPanel.this), Shared.getMessage("Information"),
                                                  Shared.getMessage("Export finished correctly"), true, (byte)0);
                        }
                    });
                    encoder.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    buttonLoad.setEnabled(true);
                    buttonSave.setEnabled(true);
                    FlatDialog.showDialog((FlatWindow) SwingUtilities.getRoot(this), Shared.getMessage("Error"),
                                          Shared.getMessage("Error exporting file"), true, (byte)0);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Encodes to the given file with the same name handling as save, but with no dialogs and no
     * button changes. The listener does nothing, and failures are only printed.
     */
    public void saveFile(File file)
    {
      try
      {
        String filename=file.toURI().toURL().toString();
        if (filename.endsWith(".mp4")==false) filename+=".mp4";
        MediaLocator oml=EncoderImage.createMediaLocator("file:"+new URI(filename).getPath());
        EncoderImage encoder=new EncoderImage(720, 360, decoder.fps, decoder.getImages(), oml);


        
        encoder.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
          }
        });
        encoder.start();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    /**
     * Brings the timer in line with the play toggle. The old timer is always stopped first, and a
     * new one starts only when play is selected and the decoder reports a positive frame time.
     * This reads decoder.timexframe, so a decoder must be set before the call.
     */
    private void play()
    {
        if (timer!=null)
        {
            timer.stop();
            timer=null;
        }
        
        if (buttonPlay.isSelected() && decoder.timexframe>0)
        {
            // The frame time is used as the timer delay in milliseconds. For example, a timexframe
            // of 40 gives a tick every 40 ms, about 25 frames per second. Each tick advances one
            // frame through next(), which wraps at the end, so playback loops.
            timer=new Timer((int) decoder.timexframe, new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    next();
                }
            });
            timer.start();
        }
    }
    
    /**
     * Moves back one frame, but stops at frame 0 instead of wrapping. The slider is moved to
     * match, and the repaint redraws the picture.
     */
    private void previous()
    {
        try
        {
            currentpicture--;
            if (currentpicture<0) currentpicture=0;
            flatSlider.setValue(currentpicture);
            repaint();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Moves forward one frame and wraps to the start. For example, with 10 snapshots the index
     * goes from 9 to 10, which is not below the size, so it becomes 0.
     */
    private void next()
    {
        try
        {
            currentpicture++;
            if (currentpicture>=decoder.lsnapshot.size()) currentpicture=0;
            flatSlider.setValue(currentpicture);
            repaint();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Used by the slider handlers and the polling thread. A value beyond the last snapshot resets
     * to 0, not to the last frame, and a negative value also becomes 0. The slider is then set to
     * the value that was actually used.
     */
    private void setCurrentPicture(int value)
    {
        try
        {
            currentpicture=value;
            if (currentpicture>=decoder.lsnapshot.size()) currentpicture=0;
            if (currentpicture<0) currentpicture=0;
            flatSlider.setValue(currentpicture);
            repaint();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Gives a button the flat toolbar look, with a border only on rollover or selection and the
     * toolbar's background colour. Its height is fixed at 32. For example, a preferred width of 80
     * allows a maximum of 88, so the toolbar can widen it only slightly.
     */
    public void addButtonMenu(javax.swing.JToolBar panel, FlatButton button)
    {
        button.getLook().border=false;
        button.getLook().borderRollover=true;
        button.getLook().borderSelected=true;
        button.getLook().colorBackground=panel.getBackground();
        button.getLook().opaque=true;
        button.getLook().focus=false;
        
        button.setPreferredSize(new Dimension(button.getPreferredSize().width, 32));
        button.setMaximumSize(new Dimension(button.getPreferredSize().width+8, 32));
        
        button.revalidate();
        panel.add(button);
    }
    
    /**
     * Same styling and sizing as the FlatButton overload, applied to the play toggle.
     */
    public void addButtonMenu(javax.swing.JToolBar panel, FlatToggleButton button)
    {
        button.getLook().border=false;
        button.getLook().borderRollover=true;
        button.getLook().borderSelected=true;
        button.getLook().colorBackground=panel.getBackground();
        button.getLook().opaque=true;
        button.getLook().focus=false;
        
        button.setPreferredSize(new Dimension(button.getPreferredSize().width, 32));
        button.setMaximumSize(new Dimension(button.getPreferredSize().width+8, 32));
        
        button.revalidate();
        panel.add(button);
    }
    
    /**
     * Index into decoder.lsnapshot of the frame on screen. next and setCurrentPicture keep it
     * inside the list, and previous keeps it from going below 0.
     */
    public int currentpicture=0;
    
    /**
     * Paints the current snapshot on black. The image is scaled evenly to fit the panel and
     * centred, with black bars along the spare axis.
     */
    private class PanelMovie extends FlatPanel
    {
       public PanelMovie()
       {
       }
       
       @Override
       public void paint(Graphics g)
       {
           try
           {
               Graphics2D g2=(Graphics2D) g;
               g2.setBackground(Color.black);
               g2.clearRect(0, 0, this.getWidth(), this.getHeight());

               // With no decoder only the black background is drawn. If the snapshot list does not
               // yet hold the index, get throws, and the catch leaves the panel black.
               if (decoder==null) return;

               double w=decoder.lsnapshot.get(currentpicture).image.getWidth();
               double h=decoder.lsnapshot.get(currentpicture).image.getHeight();
               // The smaller ratio is used so the whole image fits. For example, a 640x480 frame
               // in an 800x400 panel gives rx 1.25 and ry about 0.833. The scale is 0.833, the
               // image is drawn about 533x400, and it is offset by dx of about 133 and dy of 0.
               double rx=this.getWidth()/w;
               double ry=this.getHeight()/h;
               double scale=Math.min(rx, ry);

               double dx=Math.abs((this.getWidth()-w*scale)/2);
               double dy=Math.abs((this.getHeight()-h*scale)/2);

               g2.translate(dx, dy);
               g2.scale(scale, scale);
               
               g2.drawImage(decoder.lsnapshot.get(currentpicture).image,0,0,null);
           }
           catch (Exception e)
           {
           }
       }
    }
    
    /**
     * Polls every 150 ms for the whole life of the process. While the slider is held, it sends the
     * slider's value to setCurrentPicture on the Swing thread, so dragging redraws frames about
     * six or seven times a second.
     */
    private class ThreadSlider extends Thread
    {
        //##################################################################
        //###################### REIMPLEMENTED METHODS #####################
        //##################################################################
        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                if (sliderPulsado==true)
                {
                    // Both the slider read and the frame update are queued on the Swing thread, so
                    // this thread never touches Swing components directly.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            setCurrentPicture(flatSlider.getValue());
                        }
                    });
                }
                }
                catch (Exception e)
                {
                }
                try
                {
                    sleep(150);
                }
                catch (Exception e)
                {
                    
                }
            }
        }
    }
}
