import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File access on JSR-75. Paths are as MP3Tools builds them: a root "/c/", a folder "/c/music/",
 * a file "/c/music/song.mp3". The static members are the stream helpers that the workers share.
 */
public class FileAccess {
  private String path;

  public FileAccess(String path) {
    this.path = path;
  }

  /** The roots, each as "/" + root ("/c/"). */
  public static String[] listRoots() {
    Vector roots = new Vector();
    Enumeration e = FileSystemRegistry.listRoots();
    while (e.hasMoreElements()) {
      roots.addElement("/" + e.nextElement());
    }
    String[] names = new String[roots.size()];
    roots.copyInto(names);
    return names;
  }

  /** The folder's entries; folders end in "/". None when the folder can't be listed. */
  public String[] list() {
    Vector entries = new Vector();
    try {
      FileConnection fc = open(path);
      Enumeration e = fc.list();
      while (e.hasMoreElements()) {
        entries.addElement(e.nextElement());
      }
      fc.close();
    } catch (Exception e) {
      System.out.println("" + e);
    }
    String[] names = new String[entries.size()];
    entries.copyInto(names);
    return names;
  }

  /** The file's size in bytes, 0 when it can't be read. */
  public long fileSize() {
    try {
      FileConnection fc = open(path);
      long size = fc.fileSize();
      fc.close();
      return size;
    } catch (Exception e) {
      return 0;
    }
  }

  /** Deletes the file; true when done. */
  public boolean delete() {
    try {
      FileConnection fc = open(path);
      fc.delete();
      fc.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Renames the file to the last part of newPath; true when done. */
  public boolean rename(String newPath) {
    try {
      FileConnection fc = open(path);
      fc.rename(newPath.substring(newPath.lastIndexOf('/') + 1));
      fc.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Copies the file to newPath in pieces of at most pieceSize bytes; false when it can't. */
  public boolean copyTo(String newPath, int pieceSize) {
    try {
      InputStream in = openInputStream(path, 0);
      OutputStream out = create(newPath);
      copy(in, out, Long.MAX_VALUE, pieceSize, null, 0);
      in.close();
      out.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Reads up to len bytes from offset on; fewer at the end of the file. */
  byte[] read(long offset, int len) throws IOException {
    InputStream in = openInputStream(path, offset);
    byte[] buf = new byte[len];
    int n = readFully(in, buf, 0, len);
    in.close();
    if (n < len) {
      byte[] part = new byte[n];
      System.arraycopy(buf, 0, part, 0, n);
      return part;
    }
    return buf;
  }

  static FileConnection open(String path) throws IOException {
    return (FileConnection) Connector.open("file://" + path);
  }

  /** Opens the file for reading from offset on. */
  static InputStream openInputStream(String path, long offset) throws IOException {
    FileConnection fc = open(path);
    InputStream in = fc.openInputStream();
    fc.close();
    skip(in, offset);
    return in;
  }

  /** Creates the file and opens it for writing; fails when it exists or its folder does not. */
  static OutputStream create(String path) throws IOException {
    FileConnection fc = open(path);
    fc.create();
    OutputStream out = fc.openOutputStream();
    fc.close();
    return out;
  }

  /** Skips n bytes of in. */
  static void skip(InputStream in, long n) throws IOException {
    while (n > 0) {
      long k = in.skip(n);
      if (k <= 0) {
        throw new IOException("EOF");
      }
      n -= k;
    }
  }

  /** Reads up to len bytes into buf from off on; fewer only at the end of in. */
  static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
    int n = 0;
    while (n < len) {
      int k = in.read(buf, off + n, len - n);
      if (k <= 0) {
        break;
      }
      n += k;
    }
    return n;
  }

  /**
   * Copies up to n bytes from in to out in pieces of at most pieceSize bytes and returns how many
   * it copied. After each piece it moves screen (when there is one) to done + that count, and it
   * stops early when the user has left screen.
   */
  static long copy(InputStream in, OutputStream out, long n, int pieceSize, ProgressScreen screen, long done) throws IOException {
    byte[] buf = new byte[pieceSize];
    long copied = 0;
    while (copied < n && (screen == null || !screen.stopped)) {
      int k = in.read(buf, 0, (int) Math.min(pieceSize, n - copied));
      if (k <= 0) {
        break;
      }
      out.write(buf, 0, k);
      copied += k;
      if (screen != null) {
        screen.setProgress((int) (done + copied));
      }
    }
    return copied;
  }
}
