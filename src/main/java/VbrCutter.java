import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The VBR cutter: walks the file frame by frame and copies those that begin from start to end ms. */
public class VbrCutter extends CbrCutter {
  /** Starts the cut on a thread of its own and returns at once. */
  public void cut(String nameRead, int start, int end, int pieceSize) {
    startCut(nameRead, start, end, pieceSize);
  }

  /** Each header gives its frame's length and time; progress in ms. */
  void copyAudio(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[pieceSize];
    int len = 0, pos = 0;
    long time = 0; // microseconds from the first frame to the one at pos
    Mp3Info frame = new Mp3Info();
    while (time < end * 1000L && !screen.stopped) {
      if (len - pos < 4) {
        System.arraycopy(buf, pos, buf, 0, len - pos);
        len = len - pos + FileAccess.readFully(in, buf, len - pos, buf.length - len + pos);
        pos = 0;
        if (len < 4) {
          break;
        }
      }
      if (!frame.readHeader(buf, pos)) {
        pos++; // not a frame header: look on for the next one
        continue;
      }
      boolean keep = time >= start * 1000L;
      for (int left = frame.length; left > 0 && len > 0;) {
        if (pos == len) {
          len = FileAccess.readFully(in, buf, 0, buf.length);
          pos = 0;
          continue;
        }
        int k = Math.min(left, len - pos);
        if (keep) {
          out.write(buf, pos, k);
        }
        pos += k;
        left -= k;
      }
      time += frame.samples * 1000000L / frame.rate;
      screen.setProgress((int) (time / 1000));
    }
  }
}
