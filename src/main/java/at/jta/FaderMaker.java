package at.jta;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * <p>Simple Window Fader</p>
 * <p>Fades a Window over a given Background into insivible</p>
 */
public class FaderMaker extends JFrame implements AWTEventListener {
  private transient Window  targetWindow = null;
  private transient JLabel  label        = null;
  private transient Timer   fadeTimer    = null;
  private transient BufferedImage windowImage  = null;
  private transient BufferedImage background   = null;

  private long faderTime = 300;
  private boolean finished = true;

  public static final int BLUR_MODE       = 1;
  public static final int ADDITION_MODE   = 2;
  public static final int BACKGROUND_MODE = 3;
  public static final int ALPHA_MODE      = 4;

  private int step = 15;
  private int mode = ALPHA_MODE;
  private boolean mouseMotion = false;

  public FaderMaker(Window targetWindow) {
    this.targetWindow = targetWindow;
    setUndecorated(true);
    setResizable(false);
    updateComponent();
    label = new JLabel(new ImageIcon(windowImage));
    getContentPane().add(label);
    setLocation(this.targetWindow.getLocation());
  }

  public void updateComponent() {
    try {
      // make a screen caputure at the Window location
      Robot robot = new Robot(this.targetWindow.getGraphicsConfiguration().getDevice());
      // This captures whatever is on screen inside the target's bounds, so the target must be
      // showing and uncovered at this moment.
      BufferedImage b = robot.createScreenCapture(this.targetWindow.getBounds());
      // The screen capture is copied into an ARGB image so every raster pixel has a fourth band;
      // fadeAlpha works on index 3.
      BufferedImage copy  = new BufferedImage(b.getWidth(),b.getHeight(), BufferedImage.TYPE_INT_ARGB);
      copy.getGraphics().drawImage(b,0,0,null);
      windowImage = copy;
      setSize(windowImage.getWidth(), windowImage.getHeight());
    }
    catch(Exception x) {
      x.printStackTrace(System.out);
    }

    // On the first call, from the constructor, the label does not exist yet and is created from
    // windowImage afterwards.
    if(label != null) {
      label.setIcon(new ImageIcon(windowImage));
      label.validate();
      label.repaint();
    }
    if(this.targetWindow instanceof JFrame)
      setTitle(((JFrame)this.targetWindow).getTitle());
    else if(this.targetWindow instanceof Frame)
      setTitle(((Frame)this.targetWindow).getTitle());
    else if(this.targetWindow instanceof JDialog)
      setTitle(((JDialog)this.targetWindow).getTitle());
    else if(this.targetWindow instanceof Dialog)
      setTitle(((Dialog)this.targetWindow).getTitle());
  }

  public void setMode(int mode) {
    // A mode change is ignored while a fade timer exists, so the running task and the mode always
    // agree.
    if(this.fadeTimer == null)
      this.mode = mode;
  }
  public int getMode() {
    return this.mode;
  }

  public boolean isMouseMotionEnabled() {
    return this.mouseMotion;
  }

  /**
   * Sets if MOUSE_MOVES should be interupted so the underlying
   * Window will get them. If enabled the Fader will interupt
   * every MOUSE_MOVE otherwise only mouse clicks and wheel events
   */
  public void setMouseMotion(boolean motion) {
    this.mouseMotion = motion;
  }
  /**
   * Start Fading the Window to beeing invisible. Mouse clicks and wheel
   * events (and mouse moves if enabled) will interupt the process and show
   * the targetWindow again. Otherwise the fading will continue until it is
   * complete, then the targetWindow and this Fader will be disposed.
   */
  public void startFader() {
    // Show the fader before hiding the target so the screen never shows a gap between the two.
    setVisible(true);
    this.targetWindow.setVisible(false);

    // Wheel and button events always cancel the fade; motion does so only when mouseMotion is set.
    long mask = AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK;
    if(this.mouseMotion) {
      mask = mask | AWTEvent.MOUSE_MOTION_EVENT_MASK;
    }
    Toolkit.getDefaultToolkit().addAWTEventListener(this,mask);

    // Every mode schedules its step with no delay and then every faderTime ms. Any other mode
    // value schedules nothing.
    this.fadeTimer = new Timer();
    this.finished = true;
    if(this.mode == FaderMaker.BLUR_MODE) {
      this.fadeTimer.scheduleAtFixedRate(new TimerTask() {
      	public void run() {
          fadeToBrighter();
        }
      }, 0L, this.faderTime);
    }
    else if(this.mode == FaderMaker.ADDITION_MODE) {
      this.fadeTimer.scheduleAtFixedRate(new TimerTask() {
      	public void run() {
          fadeToWhite();
        }
      }, 0L, this.faderTime);
    }
    else if(this.mode == FaderMaker.BACKGROUND_MODE) {
      captureBackground();
      this.fadeTimer.scheduleAtFixedRate(new TimerTask() {
      	public void run() {
          fadeToBackground();
        }
      }, 0L, this.faderTime);
    }
    else if(this.mode == FaderMaker.ALPHA_MODE) {
      this.fadeTimer.scheduleAtFixedRate(new TimerTask() {
      	public void run() {
          fadeAlphaStep();
        }
      }, 0L, this.faderTime);
    }
  }

  private void captureBackground() {
    if(this.background == null) {
      try {
        Robot robot = new Robot();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Hide the fader and wait 100 ms so the capture shows what lies beneath it, not the fader
        // itself.
        setVisible(false);
        //let the fader disapear before capturing the screen
        Thread.sleep(100L);
        this.background = robot.createScreenCapture(new Rectangle(0,0, (int)screenSize.getWidth(),(int)screenSize.getHeight()));
        setVisible(true);
        setFullBackground(this.background);
      }
      catch(Exception x) {
        x.printStackTrace();
      }
    }
  }
  /**
   * Fade the Window to blend out with the underlying Window
   * So we capture a screenshot and compare the Window Pixel
   * to it. This mode consumes most resources and therfore is better
   * only used for short Windows / Dialogs
   */
  final void fadeToBackground() {
    WritableRaster raster = this.windowImage.getRaster();
    WritableRaster backRaster = this.background.getRaster();
    double[] pixel = new double[4];
    double[] backPixel = new double[4];

    int  width = this.windowImage.getWidth();
    int  height = this.windowImage.getHeight();
    this.finished=true;

    // The background raster must be at least as large as the window image, or getPixel fails on
    // the first pixel outside it.
    for(int x=0; x != width; ++x) {
      for(int y=0; y != height; ++y){
        backRaster.getPixel(x,y,backPixel);
        raster.getPixel(x,y,pixel);
        raster.setPixel(x,y,stepTowards(pixel,backPixel));
      }
    }

    this.windowImage.setData(raster);
    this.label.setIcon(new ImageIcon(this.windowImage));
    this.label.validate();
    this.label.repaint();
    if(this.finished) {
      EventQueue.invokeLater(this::finish);
    }
  }
  /**
   * Each colour channel moves at most step towards its target and never past it. From 100 towards
   * 120 with step 15 gives 115, then 120. Alpha is left unchanged.
   */
  private double[] stepTowards(double[] from, double[] to) {
    // RED
    if(from[0] < to[0])
      from[0] = Math.min(from[0] += this.step, to[0]);
    else
      from[0] = Math.max(from[0] -= this.step, to[0]);

    // GREEN
    if(from[1] < to[1])
      from[1] = Math.min(from[1] += this.step, to[1]);
    else
      from[1] = Math.max(from[1] -= this.step, to[1]);

    // BLUE
    if(from[2] < to[2])
      from[2] = Math.min(from[2] += this.step, to[2]);
    else
      from[2] = Math.max(from[2] -= this.step, to[2]);

    // finished was set true before the pass and is only ever ANDed here, so one pixel still short
    // of its target keeps the whole fade running.
    if(to[0] == from[0] && to[1] == from[1] && to[2] == from[2])
      this.finished &= true;
    else
      this.finished &= false;
     return from;
  }
  /**
   * Fade the WhiteBalance of the Window to white.
   */
  final void fadeToWhite() {
    WritableRaster raster = this.windowImage.getRaster();
    double[] pixel = new double[4];

    int  width = this.windowImage.getWidth();
    int  height = this.windowImage.getHeight();
    this.finished=true;

    for(int x=0; x != width; ++x) {
      for(int y=0; y != height; ++y){
        raster.getPixel(x,y,pixel);
        raster.setPixel(x,y,addStep(pixel));
      }
    }

    this.windowImage.setData(raster);
    this.label.setIcon(new ImageIcon(this.windowImage));
    this.label.validate();
    this.label.repaint();
    if(this.finished) {
      EventQueue.invokeLater(this::finish);
    }
  }
  private double[] addStep(double[] pix) {
    // RED
    pix[0] = Math.min(pix[0] += this.step, 255);
    // GREEN
    pix[1] = Math.min(pix[1] += this.step, 255);
    // BLUE
    pix[2] = Math.min(pix[2] += this.step, 255);

    if(pix[0] == 255 && pix[1] == pix[0] && pix[2] == pix[0])
      this.finished &= true;
    else
      this.finished &= false;
    return pix;
  }

  /**
   * Brighten every pixel of the Window step by step
   * until no pixel changes anymore.
   */
  final void fadeToBrighter() {
    WritableRaster raster = this.windowImage.getRaster();
    double[] pixel = new double[4];

    int  width = this.windowImage.getWidth();
    int  height = this.windowImage.getHeight();
    this.finished=true;

    for(int x=0; x != width; ++x) {
      for(int y=0; y != height; ++y){
        raster.getPixel(x,y,pixel);
        raster.setPixel(x,y,brighten(pixel));
      }
    }

    this.windowImage.setData(raster);
    this.label.setIcon(new ImageIcon(this.windowImage));
    this.label.validate();
    this.label.repaint();
    if(this.finished) {
      EventQueue.invokeLater(this::finish);
    }
  }
  private double[] brighten(double[] pix) {
    Color c = new Color((int)(pix[0]),(int)(pix[1]),(int)(pix[2]));
    Color b = c.brighter();
    pix[0] = b.getRed();
    pix[1] = b.getGreen();
    pix[2] = b.getBlue();
    // A pixel counts as done once brighter() no longer changes its colour.
    if(c.getRGB() == b.getRGB())
      this.finished &= true;
    else
      this.finished &= false;

    return pix;
  }
  final void fadeAlphaStep() {
    WritableRaster raster = this.windowImage.getRaster();
    double[] pixel = new double[4];

    int  width = this.windowImage.getWidth();
    int  height = this.windowImage.getHeight();
    this.finished = true;

    for(int x=0; x != width; ++x) {
      for(int y=0; y != height; ++y){
        raster.getPixel(x,y,pixel);
        raster.setPixel(x,y,fadeAlpha(pixel));
      }
    }

    this.windowImage.setData(raster);
    this.label.setIcon(new ImageIcon(this.windowImage));
    this.label.validate();
    this.label.repaint();
    if(this.finished) {
      EventQueue.invokeLater(this::finish);
    }
  }
  //Alpha-Channel
  private double[] fadeAlpha(double[] pix) {
    // The result is clamped at 0. With step 15, alpha 255 reaches 0 after 17 ticks, about 5.1 s at
    // the default 300 ms.
    pix[3] = Math.max(pix[3] -= this.step, 0);
    if(pix[3] == 0)
      this.finished &= true;
    else
      this.finished &= false;

    return pix;
  }
  private void clearAlpha() {
    WritableRaster raster = this.windowImage.getRaster();
    double[] pixel = new double[4];
    int  width = this.windowImage.getWidth();
    int  height = this.windowImage.getHeight();

    for(int x=0; x != width; ++x) {
      for(int y=0; y != height; ++y){
        raster.getPixel(x,y,pixel);
        pixel[3] = 0;
        raster.setPixel(x,y,fadeAlpha(pixel));
      }
    }

    this.windowImage.setData(raster);
    this.label.setIcon(new ImageIcon(this.windowImage));
    this.label.validate();
    this.label.repaint();
  }

  public int getStep() {
    return this.step;
  }
  /**
   * A step of 0 changes no pixel, so a fade then only finishes if every pixel already sits at its
   * end value.
   */
  public void setStep(int step) {
    this.step = step;
  }
  public void setBackgroundImage(BufferedImage bg) {
    this.background = bg;
  }
  /**
   * Draws the given full screen image into the Background,
   * shifted by the screen location of this Fader.
   */
  public void setFullBackground(BufferedImage full) {
    Point windowLocation = getLocationOnScreen();
    // The image is drawn at the negated fader location, so the screen point under the fader's
    // top-left corner lands at 0,0. A fader at (200,150) draws the image at (-200,-150).
    this.background.getGraphics().drawImage(full,-windowLocation.x,-windowLocation.y, null);
  }
  public void setComponentAsBackground(Component component) {
    try {
      Robot robot = new Robot();
      this.background = robot.createScreenCapture(new Rectangle(component.getLocationOnScreen(), component.getSize()));
    }
    catch(Exception x) {
      x.printStackTrace(System.out);
    }
  }
  public long getFaderTime() {
    return this.faderTime;
  }
  public void setFaderTime(long faderTime) {
    this.faderTime = faderTime;
  }
  private void finish() {
    // finish runs on the event thread, as cancelFader does for mouse input; a cancel that came
    // after the last pass began has nulled fadeTimer and shown the target, so nothing is finished.
    if(this.fadeTimer == null)
      return;
    this.fadeTimer.cancel();
    this.fadeTimer = null;
    this.background = null;
    Toolkit.getDefaultToolkit().removeAWTEventListener(this);
    this.targetWindow.dispose();
    setSize(1,1);
    dispose();
    setVisible(false);
  }
  /**
   * Stops the fading, hides this Fader and shows the targetWindow again.
   */
  public void cancelFader() {
    if(this.fadeTimer != null) {
      this.fadeTimer.cancel();
      this.fadeTimer = null;
    }
    this.background=null;
    Toolkit.getDefaultToolkit().removeAWTEventListener(this);
    setVisible(false);
    // Unlike finish, the target is shown again here and not disposed.
    this.targetWindow.setVisible(true);
  }

  /**
   * Cancels the fading on mouse input and passes the event
   * on to the targetWindow.
   */
  public void eventDispatched(AWTEvent awtEvent) {
    MouseEvent event = null;
    if(awtEvent instanceof MouseEvent) {
      event = (MouseEvent)awtEvent;
    }
    if(event != null) {
      // Enter and exit events are ignored because the fader appearing under the cursor raises
      // them, which would otherwise cancel the fade at once.
      if( ! event.paramString().startsWith("MOUSE_EXITED") && ! event.paramString().startsWith("MOUSE_ENTERED")) {
        cancelFader();
        // The event is re-targeted so the target window receives it as its own once it is shown
        // again.
        event.setSource(this.targetWindow);
        this.targetWindow.dispatchEvent(event);
      }
    }
  }
}
