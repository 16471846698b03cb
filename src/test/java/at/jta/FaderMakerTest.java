/*
 * Drives FaderMaker against real on-screen windows and checks the result by sampling one screen
 * pixel with a Robot. The helpers create windows on the event thread, wait until they are drawn,
 * and register every window and fader so tearDown can remove them. Most tests start a fade and
 * poll the sampled colour until an expected frame or final state appears. The mouse test records
 * which events reach the hidden target through listeners that run on the event thread.
 */
package at.jta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs FaderMaker on real windows; needs a display (xvfb-run -a mvn -B test).
 * The target window is red and covers (100,100) to (300,250); the screen is sampled at (101,101).
 */
public class FaderMakerTest {
  /**
   * A red channel of 200 and green and blue of 30 leave room for every mode to move each channel
   * both up and down.
   */
  private static final Color RED = new Color(200, 30, 30);
  private static final Color BLUE = new Color(0, 0, 200);
  private static final Color GREEN = new Color(0, 130, 0);
  private static final int X = 101;
  private static final int Y = 101;
  /**
   * Upper bound in milliseconds for every await poll; a condition still false after it fails the
   * test.
   */
  private static final long WAIT = 30000L;
  /**
   * A tick delay long enough that, once the first step shows, the screen stays on that step for
   * the rest of a test.
   */
  private static final long LONG_TICK = 600000L;

  private Robot robot;
  private final List<FaderMaker> faders = new ArrayList<>();
  private final List<JFrame> windows = new ArrayList<>();
  /**
   * Written by listeners on the event thread and read by the test thread in await, hence a
   * thread-safe list.
   */
  private final List<Integer> targetEvents = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    this.robot = new Robot();
    // Parks the pointer outside the target, which covers (100,100) to (300,250), so no stray mouse
    // event reaches a fader.
    this.robot.mouseMove(20, 20);
  }

  @After
  public void tearDown() throws Exception {
    // Each fader is cancelled and disposed, then every window, so nothing from one test is left on
    // screen for the next to sample.
    for(FaderMaker fader : this.faders) {
      fader.cancelFader();
      fader.dispose();
    }
    for(JFrame window : this.windows)
      window.dispose();
  }

  @Test
  public void wrapsTheWindowsScreenImageAndTakesItAgainOnUpdate() throws Exception {
    JFrame target = target();
    FaderMaker fader = fader(target);
    // The fader takes the target's bounds and title; once the target is hidden, red still shows
    // because the fader displays the captured image.
    assertEquals(target.getBounds(), fader.getBounds());
    assertEquals("target", fader.getTitle());
    fader.setVisible(true);
    target.setVisible(false);
    awaitColour(RED);

    fader.setVisible(false);
    target.getContentPane().setBackground(BLUE);
    target.setTitle("changed");
    target.setVisible(true);
    awaitColour(BLUE);
    // After the target turns blue and is retitled, updateComponent takes a new capture, so the
    // fader shows blue and the new title.
    fader.updateComponent();
    assertEquals("changed", fader.getTitle());
    fader.setVisible(true);
    target.setVisible(false);
    awaitColour(BLUE);
  }

  @Test
  public void alphaModeFadesAlphaByStepThenDisposesBoth() throws Exception {
    JFrame target = target();
    FaderMaker fader = fader(target);
    assertEquals(FaderMaker.ALPHA_MODE, fader.getMode());
    // red at alpha 204, 153, 102, 51 over the fader's grey (238,238,238)
    assertSawOneOf(fadeToTheEnd(fader, target), 207, 71, 71, 215, 113, 113, 223, 154, 154, 230, 196, 196);
  }

  @Test
  public void blurModeBrightensUntilNothingChangesThenDisposesBoth() throws Exception {
    JFrame target = target();
    FaderMaker fader = fader(target);
    fader.setMode(FaderMaker.BLUR_MODE);
    // Each triple is one expected frame as red, green, blue; assertSawOneOf accepts a sampled
    // colour within 2 of any channel.
    assertSawOneOf(fadeToTheEnd(fader, target), 255, 42, 42, 255, 60, 60, 255, 85, 85, 255, 121, 121, 255, 172, 172);
  }

  @Test
  public void additionModeMovesToWhiteThenDisposesBoth() throws Exception {
    JFrame target = target();
    FaderMaker fader = fader(target);
    fader.setMode(FaderMaker.ADDITION_MODE);
    // Each step adds 51 per channel and caps at 255: red 200 becomes 251, green and blue 30 become
    // 81, then 132, 183 and 234.
    assertSawOneOf(fadeToTheEnd(fader, target), 251, 81, 81, 255, 132, 132, 255, 183, 183, 255, 234, 234);
  }

  @Test
  public void backgroundModeFadesIntoWhatLiesBeneathThenDisposesBoth() throws Exception {
    window(BLUE, 50, 50, 400, 300);
    JFrame target = target();
    FaderMaker fader = fader(target);
    fader.setMode(FaderMaker.BACKGROUND_MODE);
    // Each channel moves 51 towards the blue window beneath: red 200 to 149, green 30 stops at 0,
    // blue 30 to 81, then 98,0,132 and 47,0,183.
    assertSawOneOf(fadeToTheEnd(fader, target), 149, 0, 81, 98, 0, 132, 47, 0, 183);
    awaitColour(BLUE);
  }

  @Test
  public void backgroundModeFadesIntoAGivenComponentOrFullScreenImage() throws Exception {
    JFrame back = window(GREEN, 50, 50, 400, 300);
    JFrame target = target();
    FaderMaker fader = fader(target);
    fader.setMode(FaderMaker.BACKGROUND_MODE);
    fader.setStep(100);
    fader.setFaderTime(LONG_TICK);
    fader.setComponentAsBackground(back.getContentPane());
    fader.startFader();
    // With step 100 towards green (0,130,0): red 200 to 100, green 30 to 130, blue 30 to 0.
    awaitColour(new Color(100, 130, 0));
    fader.cancelFader();
    awaitColour(RED);

    // a full screen image, blue only at the fader's place
    fader.updateComponent();
    BufferedImage full = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
    Graphics g = full.getGraphics();
    g.setColor(BLUE);
    g.fillRect(100, 100, 200, 150);
    fader.setBackgroundImage(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB));
    fader.setVisible(true);
    // Only the fader's area of the full image is blue, so one step gives red 100, green 0 and blue
    // 130.
    fader.setFullBackground(full);
    fader.startFader();
    awaitColour(new Color(100, 0, 130));
  }

  @Test
  public void eachChannelMovesAtMostStepAndNeverPastItsTarget() throws Exception {
    FaderMaker fader = fader(target());
    fader.setMode(FaderMaker.BACKGROUND_MODE);
    fader.setStep(100);
    fader.setFaderTime(LONG_TICK);
    BufferedImage background = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
    Graphics g = background.getGraphics();
    g.setColor(new Color(150, 200, 60));
    g.fillRect(0, 0, 200, 150);
    fader.setBackgroundImage(background);
    fader.startFader();
    // Red 200 stops at 150 instead of 100, green 30 rises the full step to 130, and blue 30 stops
    // at 60, showing the cap on both sides.
    awaitColour(new Color(150, 130, 60));
  }

  @Test
  public void cancelShowsTheTargetAgainAndTheFaderCanFadeAgain() throws Exception {
    JFrame target = target();
    FaderMaker fader = fader(target);
    fader.setFaderTime(LONG_TICK);
    fader.setStep(100);
    fader.startFader();
    await(() -> !RED.equals(this.robot.getPixelColor(X, Y)), "the first tick reaches the screen");
    fader.cancelFader();
    assertFalse(fader.isVisible());
    assertTrue(target.isVisible());
    // a pass that was already running when cancelled, and is the last one, finishes nothing
    fader.setStep(255);
    fader.fadeAlphaStep();
    // Running an empty task on the event thread waits until work queued before it has run, so any
    // disposal that pass queued would already be visible.
    SwingUtilities.invokeAndWait(() -> { });
    assertTrue(target.isDisplayable() && target.isVisible());
    awaitColour(RED);

    fader.updateComponent();
    // A fresh capture and a full fade show that the cancelled fader still works to the end.
    fadeToTheEnd(fader, target);
  }

  @Test
  public void mouseInputCancelsAndReachesTheTarget() throws Exception {
    JFrame target = target();
    MouseAdapter recorder = new MouseAdapter() {
      public void mousePressed(MouseEvent e) { FaderMakerTest.this.targetEvents.add(e.getID()); }
      public void mouseMoved(MouseEvent e) { FaderMakerTest.this.targetEvents.add(e.getID()); }
      public void mouseWheelMoved(MouseWheelEvent e) { FaderMakerTest.this.targetEvents.add(e.getID()); }
    };
    target.addMouseListener(recorder);
    target.addMouseMotionListener(recorder);
    target.addMouseWheelListener(recorder);
    FaderMaker fader = fader(target);
    fader.setFaderTime(LONG_TICK);

    // entering, moving and leaving don't cancel without setMouseMotion(true)
    fader.startFader();
    // Enter, move and leave the target while motion cancelling is off; the fader must stay shown
    // and the target hidden.
    this.robot.mouseMove(X, Y);
    this.robot.waitForIdle();
    this.robot.mouseMove(X + 10, Y + 10);
    this.robot.waitForIdle();
    this.robot.mouseMove(20, 20);
    this.robot.waitForIdle();
    assertTrue(fader.isVisible());
    assertFalse(target.isVisible());

    this.robot.mouseMove(X, Y);
    this.robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    this.robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    // A click cancels the fade and the press still reaches the target's listener.
    assertCancelledBy(fader, target, MouseEvent.MOUSE_PRESSED);

    fader.setMouseMotion(true);
    fader.startFader();
    // Waits for pending input so the fader is showing before the pointer moves.
    this.robot.waitForIdle();
    this.robot.mouseMove(X + 10, Y + 10);
    assertCancelledBy(fader, target, MouseEvent.MOUSE_MOVED);

    fader.setMouseMotion(false);
    fader.startFader();
    this.robot.waitForIdle();
    this.robot.mouseWheel(1);
    assertCancelledBy(fader, target, MouseEvent.MOUSE_WHEEL);
  }

  @Test
  public void modeChangesAreIgnoredWhileFading() throws Exception {
    FaderMaker fader = fader(target());
    fader.setFaderTime(LONG_TICK);
    fader.startFader();
    fader.setMode(FaderMaker.ADDITION_MODE);
    // Mode stays at the default alpha because startFader was already called.
    assertEquals(FaderMaker.ALPHA_MODE, fader.getMode());
  }

  @Test
  public void anUnknownModeSchedulesNothing() throws Exception {
    JFrame target = target();
    FaderMaker fader = fader(target);
    fader.setMode(0);
    fader.startFader();
    this.robot.waitForIdle();
    assertTrue(fader.isShowing());
    assertFalse(target.isVisible());
    // With mode 0 no pass runs, so the fader keeps showing the unchanged red capture while the
    // target is hidden.
    awaitColour(RED);
  }

  private JFrame target() throws Exception {
    JFrame target = window(RED, 100, 100, 200, 150);
    target.setTitle("target");
    return target;
  }

  private JFrame window(Color colour, int x, int y, int width, int height) throws Exception {
    JFrame window = new JFrame();
    // Frames are built and shown on the event thread, and invokeAndWait returns only after
    // setVisible has run.
    SwingUtilities.invokeAndWait(() -> {
      JPanel content = new JPanel();
      content.setBackground(colour);
      window.setContentPane(content);
      window.setBounds(x, y, width, height);
      window.setVisible(true);
    });
    this.windows.add(window);
    // Waits until the window is actually drawn, so later screen captures include it.
    await(() -> colour.equals(this.robot.getPixelColor(x + 1, y + 1)), "window shown");
    return window;
  }

  private FaderMaker fader(JFrame target) {
    FaderMaker fader = new FaderMaker(target);
    this.faders.add(fader);
    return fader;
  }

  /** Starts a quick fade, samples the screen until the fader is gone, checks both windows are disposed. */
  private List<Color> fadeToTheEnd(FaderMaker fader, JFrame target) throws Exception {
    // A step of 51 reaches 255 in five steps, and a 200 ms tick keeps the whole fade well inside
    // WAIT.
    fader.setStep(51);
    fader.setFaderTime(200L);
    List<Color> seen = new ArrayList<>();
    fader.startFader();
    await(() -> {
      Color c = this.robot.getPixelColor(X, Y);
      if(!seen.contains(c))
        seen.add(c);
      // Each distinct colour is kept in order of first sighting; polling ends only once both fader
      // and target are no longer displayable.
      return !fader.isDisplayable() && !target.isDisplayable();
    }, "target and fader disposed");
    return seen;
  }

  private void assertCancelledBy(FaderMaker fader, JFrame target, int id) throws Exception {
    // Waits for the swap back and for the event to reach the target, then for red on screen, and
    // recaptures so the next startFader uses the current image.
    await(() -> !fader.isVisible() && target.isVisible(), "cancelled");
    await(() -> this.targetEvents.contains(id), "event " + id + " reached the target");
    assertTrue(target.isDisplayable());
    awaitColour(RED);
    fader.updateComponent();
    // Cleared so the next check cannot pass on an event recorded earlier.
    this.targetEvents.clear();
  }

  /** Fails unless one of the colours seen is near one of the frames, given as red, green, blue. */
  private static void assertSawOneOf(List<Color> seen, int... frames) {
    // Returns on the first seen colour within 2 on all three channels of some frame; an empty seen
    // list always fails.
    for(Color s : seen)
      for(int i = 0; i < frames.length; i += 3)
        if(Math.abs(s.getRed() - frames[i]) <= 2 && Math.abs(s.getGreen() - frames[i + 1]) <= 2
           && Math.abs(s.getBlue() - frames[i + 2]) <= 2)
          return;
    throw new AssertionError("no frame of the mode in " + seen);
  }

  private void awaitColour(Color colour) throws Exception {
    await(() -> colour.equals(this.robot.getPixelColor(X, Y)), "screen at " + X + "," + Y + " is " + colour);
  }

  private static void await(BooleanSupplier condition, String what) throws Exception {
    long end = System.currentTimeMillis() + WAIT;
    // Polls every 10 ms; the deadline is checked only after a false result, so a condition already
    // true passes at once.
    while(!condition.getAsBoolean()) {
      if(System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting until " + what);
      Thread.sleep(10L);
    }
  }
}
