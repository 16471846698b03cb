/*
 * Builds a small frame with a label, text field and button on the event thread, waits a second,
 * then wraps it in a FaderMaker and starts the fade. The first argument picks the fade mode and
 * the second decides whether mouse motion cancels it.
 */
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import at.jta.FaderMaker;

/**
 * <p>Shows a small window and fades it out with a FaderMaker.</p>
 * <p>Arguments: [alpha|blur|addition|background] [motion]</p>
 */
public class FaderExample {
  public static void main(String[] args) throws Exception {
    JFrame window = new JFrame("FaderExample");
    window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    SwingUtilities.invokeAndWait(() -> {
      window.getContentPane().setLayout(new FlowLayout());
      window.getContentPane().add(new JLabel("Click to keep this window"));
      window.getContentPane().add(new JTextField("some text", 12));
      window.getContentPane().add(new JButton("A button"));
      window.setBounds(100, 100, 320, 160);
      window.setVisible(true);
    });
    // FaderMaker captures the window from the screen, so it must be showing first.
    Thread.sleep(1000L);

    FaderMaker fader = new FaderMaker(window);
    String mode = args.length > 0 ? args[0] : "alpha";
    // A missing first argument, or any value other than the three names checked, falls through to
    // alpha mode.
    if(mode.equals("blur"))
      fader.setMode(FaderMaker.BLUR_MODE);
    else if(mode.equals("addition"))
      fader.setMode(FaderMaker.ADDITION_MODE);
    else if(mode.equals("background"))
      fader.setMode(FaderMaker.BACKGROUND_MODE);
    else
      fader.setMode(FaderMaker.ALPHA_MODE);
    // Motion cancelling is enabled only when a second argument is present and is exactly "motion".
    fader.setMouseMotion(args.length > 1 && args[1].equals("motion"));
    fader.startFader();
  }
}
