import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.AlertType;

/** The joiner: writes the files one after another into one output. */
public class Joiner implements Runnable {
  private String   outPath;
  private String[] files;
  private int      pieceSize;
  private ProgressScreen screen;

  /** Starts the join on a thread of its own and returns at once. */
  public void join(String outPath, String[] files, int pieceSize) {
    this.outPath = outPath;
    this.files = files;
    this.pieceSize = pieceSize;
    screen = MP3Tools.progressScreen;
    new Thread(this).start();
  }

  /** Stops a join that still runs and brings back the list. */
  public void stop() {
    screen.stopped = true;
    MP3Tools.display.setCurrent(MP3Tools.songList);
  }

  /** Progress is in bytes over the files' total size. */
  public void run() {
    try {
      long total = 0;
      for (int i = 0; i < files.length; i++) {
        total += new FileAccess(files[i]).fileSize();
      }
      screen.setRange((int) total);
      new FileAccess(outPath).delete();
      OutputStream out = FileAccess.create(outPath);
      long done = 0;
      for (int i = 0; i < files.length && !screen.stopped; i++) {
        InputStream in = FileAccess.openInputStream(files[i], 0);
        done += FileAccess.copy(in, out, Long.MAX_VALUE, pieceSize, screen, done);
        in.close();
      }
      out.close();
      if (!screen.stopped) {
        screen.done("Da noi xong");
        MP3Tools.updateSongList(outPath.substring(outPath.lastIndexOf('/') + 1), 1);
      }
    } catch (Exception ex) {
      MP3Tools.showAlert("Loi", "Khong noi duoc: " + ex, AlertType.ERROR, MP3Tools.songList);
    }
  }
}
