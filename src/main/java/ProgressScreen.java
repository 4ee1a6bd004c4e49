import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/** The progress screen of a cut, a tag save or a join: a gauge over the work and its state. */
public class ProgressScreen extends Form {
  private Gauge      gauge = new Gauge(null, false, 1, 0);
  private StringItem state = new StringItem(null, "Dang xu ly, vui long cho...");
  /** Set when the user leaves the screen: the work behind it stops at its next piece. */
  public boolean     stopped;

  public ProgressScreen(int max) {
    super("Dang xu ly");
    append(gauge);
    append(state);
    setRange(max);
  }

  /** Sets the range of the work; a range of 0 or less shows as 1. */
  public void setRange(int max) {
    gauge.setMaxValue(max > 0 ? max : 1);
  }

  /** Moves the gauge to value; past the range the Gauge stays full. */
  public void setProgress(int value) {
    gauge.setValue(value);
  }

  /** Shows that the work is done. */
  public void done(String text) {
    gauge.setValue(gauge.getMaxValue());
    state.setText(text);
  }
}
