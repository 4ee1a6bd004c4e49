import java.io.IOException;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/** The track screen: bitrate and length of a file, and the start and end marks of a cut. */
public class TrackInfo extends Form {
  /** The marks in ms, put here by takeMarks(). */
  public int    start, end;
  private Gauge startGauge, endGauge;

  /** The profile has no use on this screen. */
  public TrackInfo(byte profile, String name) {
    super(name);
  }

  /** Reads the track and shows it with two marks over its length in seconds; throws on a file with no frame. */
  public void load(String path) throws IOException {
    Mp3Info info = new Mp3Info();
    info.read(path);
    if (info.bitrate == 0) {
      throw new IOException("Khong doc duoc " + path);
    }
    long ms = new FileAccess(path).fileSize() * 8 / info.bitrate;
    int seconds = (int) (ms / 1000);
    append(new StringItem("Bitrate :", info.bitrate + " kbps"));
    append(new StringItem("Thoi luong :", ms + " ms"));
    startGauge = new Gauge("Bat dau (giay)", true, Math.max(seconds, 1), 0);
    endGauge = new Gauge("Cuoi (giay)", true, Math.max(seconds, 1), seconds);
    append(startGauge);
    append(endGauge);
  }

  /** Puts the marks into start and end, in ms. */
  public void takeMarks() {
    start = startGauge.getValue() * 1000;
    end = endGauge.getValue() * 1000;
  }

  /** Lets go of what load(path) read; the marks go back to 0. */
  public void clear() {
    deleteAll();
    startGauge = null;
    endGauge = null;
    start = 0;
    end = 0;
  }
}
