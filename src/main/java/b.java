import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.AlertType;

/**
 * The CBR cutter: copies the bytes from start to end, counted from the first audio frame (after
 * an ID3v2 tag), into c_2 in the input's folder. The VBR cutter h does the same by time.
 */
public class b implements Runnable {
  /** The output's bare name, set by MP3Tools after a(...) returns. */
  public volatile String c_2;
  String                 nameRead;
  int                    start, end, pieceSize;
  ProgressScreen         screen;

  /** Starts the cut on a thread of its own and returns at once. The profile has no use here. */
  public void a(String nameRead, int startByte, int length, int pieceSize, byte profile) {
    d(nameRead, startByte, startByte + length, pieceSize);
  }

  void d(String nameRead, int start, int end, int pieceSize) {
    this.nameRead = nameRead;
    this.start = start;
    this.end = end;
    this.pieceSize = pieceSize;
    screen = MP3Tools.progressScreen;
    new Thread(this).start();
  }

  /** Stops the cut if it still runs. */
  public void a() {
    screen.stopped = true;
  }

  public void run() {
    try {
      while (c_2 == null && !screen.stopped) {
        Thread.sleep(10);
      }
      if (screen.stopped) {
        return;
      }
      String nameWrite = nameRead.substring(0, nameRead.lastIndexOf('/') + 1) + c_2;
      InputStream in = FileAccess.openInputStream(nameRead, d.c_3(nameRead));
      new FileAccess(nameWrite).delete();
      OutputStream out = FileAccess.create(nameWrite);
      a(in, out);
      in.close();
      out.close();
      if (!screen.stopped) {
        screen.done("Da cat xong " + c_2);
        MP3Tools.updateBookmarks(c_2, 1);
      }
    } catch (Exception ex) {
      MP3Tools.showAlert("Loi", "Khong cat duoc: " + ex, AlertType.ERROR, MP3Tools.songList);
    }
  }

  /** Copies the audio, in from its first frame on, to out; progress in bytes. */
  void a(InputStream in, OutputStream out) throws IOException {
    FileAccess.skip(in, start);
    FileAccess.copy(in, out, end - start, pieceSize, screen, 0);
  }
}
