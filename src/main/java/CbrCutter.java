import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.AlertType;

/**
 * The CBR cutter: copies the bytes from start to end, counted from the first audio frame (after
 * an ID3v2 tag), into nameWrite in the input's folder. VbrCutter does the same by time.
 */
public class CbrCutter implements Runnable {
  /** The output's bare name, set by MP3Tools after cut(...) returns. */
  public volatile String nameWrite;
  String                 nameRead;
  int                    start, end, pieceSize;
  ProgressScreen         screen;

  /** Starts the cut on a thread of its own and returns at once. The profile has no use here. */
  public void cut(String nameRead, int startByte, int length, int pieceSize, byte profile) {
    startCut(nameRead, startByte, startByte + length, pieceSize);
  }

  void startCut(String nameRead, int start, int end, int pieceSize) {
    this.nameRead = nameRead;
    this.start = start;
    this.end = end;
    this.pieceSize = pieceSize;
    screen = MP3Tools.progressScreen;
    new Thread(this).start();
  }

  /** Stops the cut if it still runs. */
  public void stop() {
    screen.stopped = true;
  }

  public void run() {
    try {
      while (nameWrite == null && !screen.stopped) {
        Thread.sleep(10);
      }
      if (screen.stopped) {
        return;
      }
      String pathWrite = nameRead.substring(0, nameRead.lastIndexOf('/') + 1) + nameWrite;
      InputStream in = FileAccess.openInputStream(nameRead, TagEditor.id3v2Size(nameRead));
      new FileAccess(pathWrite).delete();
      OutputStream out = FileAccess.create(pathWrite);
      copyAudio(in, out);
      in.close();
      out.close();
      if (!screen.stopped) {
        screen.done("Da cat xong " + nameWrite);
        MP3Tools.updateSongList(nameWrite, 1);
      }
    } catch (Exception ex) {
      MP3Tools.showAlert("Loi", "Khong cat duoc: " + ex, AlertType.ERROR, MP3Tools.songList);
    }
  }

  /** Copies the audio, in from its first frame on, to out; progress in bytes. */
  void copyAudio(InputStream in, OutputStream out) throws IOException {
    FileAccess.skip(in, start);
    FileAccess.copy(in, out, end - start, pieceSize, screen, 0);
  }
}
