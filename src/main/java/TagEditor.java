import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.AlertType;

/** The tag editor: artist, title and album of the ID3v1 tag and of the ID3v2 tag. */
public class TagEditor implements Runnable {
  /** ID3v1 artist, album, title. */
  public String  artist, album, title;
  /** ID3v2 artist, album, title. */
  public String  artistV2, albumV2, titleV2;
  private String path;
  private int    pieceSize;
  private ProgressScreen screen;

  /** Reads the ID3v1 tag; with none the fields stay unset. */
  public void readId3v1(String path) {
    try {
      byte[] tag = id3v1Tag(path);
      if (tag != null) {
        title = decode(tag, 3, 30);
        artist = decode(tag, 33, 30);
        album = decode(tag, 63, 30);
      }
    } catch (Exception ex) {
      System.out.println("" + ex);
    }
  }

  /** Reads the ID3v2 tag, versions 2.3 and 2.4: frames TPE1, TIT2 and TALB. */
  public void readId3v2(String path) {
    try {
      InputStream in = FileAccess.openInputStream(path, 0);
      byte[] head = new byte[10];
      if (FileAccess.readFully(in, head, 0, 10) == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3' && (head[3] == 3 || head[3] == 4)) {
        boolean v4 = head[3] == 4;
        int left = readSynchsafe(head, 6);
        if ((head[5] & 0x40) != 0) {
          // the extended header: its size counts itself in 2.4, not in 2.3
          FileAccess.readFully(in, head, 0, 4);
          int size = v4 ? readSynchsafe(head, 0) - 4 : readInt(head, 0);
          FileAccess.skip(in, size);
          left -= 4 + size;
        }
        while (left >= 10 && FileAccess.readFully(in, head, 0, 10) == 10 && head[0] != 0) {
          int size = v4 ? readSynchsafe(head, 4) : readInt(head, 4);
          String id = new String(head, 0, 4);
          left -= 10 + size;
          if (id.equals("TPE1") || id.equals("TIT2") || id.equals("TALB")) {
            byte[] data = new byte[size];
            FileAccess.readFully(in, data, 0, size);
            String text = frameText(data);
            if (id.equals("TPE1")) {
              artistV2 = text;
            } else if (id.equals("TIT2")) {
              titleV2 = text;
            } else {
              albumV2 = text;
            }
          } else {
            FileAccess.skip(in, size);
          }
        }
      }
      in.close();
    } catch (Exception ex) {
      System.out.println("" + ex);
    }
  }

  /** Writes the fields into the file on a thread of its own, in pieces of pieceSize bytes. */
  public void save(String path, int pieceSize) {
    this.path = path;
    this.pieceSize = pieceSize;
    screen = MP3Tools.progressScreen;
    new Thread(this).start();
  }

  /** Stops a save that still runs; the file stays as it was. */
  public void stop() {
    screen.stopped = true;
  }

  /**
   * Writes path + "x": a new ID3v2 tag, the audio of the old file without its tags, a new ID3v1
   * tag; a tag whose fields are all empty is left out. When it is complete it takes the old name.
   */
  public void run() {
    try {
      String temp = path + "x";
      long from = id3v2Size(path);
      long to = new FileAccess(path).fileSize() - (id3v1Tag(path) != null ? 128 : 0);
      ByteArrayOutputStream frames = new ByteArrayOutputStream();
      addFrame(frames, "TPE1", artistV2);
      addFrame(frames, "TIT2", titleV2);
      addFrame(frames, "TALB", albumV2);
      InputStream in = FileAccess.openInputStream(path, from);
      new FileAccess(temp).delete();
      OutputStream out = FileAccess.create(temp);
      if (frames.size() > 0) {
        out.write(new byte[] { 'I', 'D', '3', 4, 0, 0 });
        out.write(synchsafe(frames.size()));
        out.write(frames.toByteArray());
      }
      FileAccess.copy(in, out, to - from, pieceSize, screen, 0);
      in.close();
      if (artist.length() + title.length() + album.length() > 0) {
        byte[] tag = new byte[128];
        tag[0] = 'T';
        tag[1] = 'A';
        tag[2] = 'G';
        putText(tag, 3, title);
        putText(tag, 33, artist);
        putText(tag, 63, album);
        tag[127] = (byte) 255; // no genre
        out.write(tag);
      }
      out.close();
      if (screen.stopped) {
        return;
      }
      if (!new FileAccess(path).delete() || !new FileAccess(temp).rename(path)) {
        throw new IOException(temp);
      }
      screen.done("Da luu tag");
    } catch (Exception ex) {
      MP3Tools.showAlert("Loi", "Khong luu duoc tag: " + ex, AlertType.ERROR, MP3Tools.songList);
    }
  }

  /** The size of the file's ID3v2 tag with its header (and footer), 0 when it has none. */
  static long id3v2Size(String path) throws IOException {
    byte[] head = new FileAccess(path).read(0, 10);
    if (head.length < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3') {
      return 0;
    }
    return 10 + readSynchsafe(head, 6) + ((head[5] & 0x10) != 0 ? 10 : 0);
  }

  /** The big-endian integer at off. */
  static int readInt(byte[] buf, int off) {
    return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
  }

  /** The synchsafe integer at off: four bytes of seven bits. */
  static int readSynchsafe(byte[] buf, int off) {
    return ((buf[off] & 0x7F) << 21) | ((buf[off + 1] & 0x7F) << 14) | ((buf[off + 2] & 0x7F) << 7) | (buf[off + 3] & 0x7F);
  }

  /** The file's ID3v1 tag, null when it has none. */
  private static byte[] id3v1Tag(String path) throws IOException {
    long size = new FileAccess(path).fileSize();
    if (size < 128) {
      return null;
    }
    byte[] tag = new FileAccess(path).read(size - 128, 128);
    return tag.length == 128 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G' ? tag : null;
  }

  /** A text frame's value: encodings 1 and 2 are UTF-16, 0 and 3 as "Tu khoa ma hoa doc" says. */
  private static String frameText(byte[] data) throws IOException {
    if (data.length == 0 || (data[0] != 1 && data[0] != 2)) {
      return decode(data, 1, data.length - 1);
    }
    int i = 1;
    boolean little = false;
    if (data.length > 2 && (data[1] & 0xFF) + (data[2] & 0xFF) == 0xFF + 0xFE) {
      little = data[1] == (byte) 0xFF;
      i = 3;
    }
    StringBuffer text = new StringBuffer();
    for (; i + 1 < data.length; i += 2) {
      char ch = (char) (little ? (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8 : (data[i] & 0xFF) << 8 | (data[i + 1] & 0xFF));
      if (ch == 0) {
        break;
      }
      text.append(ch);
    }
    return text.toString();
  }

  /** len bytes from off as text, trailing NULs and spaces cut off: 0 UTF-8, 1 a byte a character. */
  private static String decode(byte[] buf, int off, int len) throws IOException {
    while (len > 0 && (buf[off + len - 1] == 0 || buf[off + len - 1] == ' ')) {
      len--;
    }
    if (MP3Tools.codes[0] == 0) {
      return new String(buf, off, len, "UTF-8");
    }
    char[] chars = new char[Math.max(len, 0)];
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (buf[off + i] & 0xFF);
    }
    return new String(chars);
  }

  /** The text as bytes, as "Tu khoa ma hoa Tag" says: 0 UTF-8, 1 a byte a character. */
  private static byte[] encode(String text) throws IOException {
    if (MP3Tools.codes[1] == 0) {
      return text.getBytes("UTF-8");
    }
    byte[] bytes = new byte[text.length()];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) text.charAt(i);
    }
    return bytes;
  }

  /** Puts the text into the 30 bytes of tag from off on. */
  private static void putText(byte[] tag, int off, String text) throws IOException {
    byte[] bytes = encode(text);
    System.arraycopy(bytes, 0, tag, off, Math.min(bytes.length, 30));
  }

  /** Adds a text frame of an ID3v2.4 tag, none when the text is empty. */
  private static void addFrame(ByteArrayOutputStream frames, String id, String text) throws IOException {
    if (text.length() == 0) {
      return;
    }
    byte[] value = encode(text);
    frames.write(id.getBytes());
    frames.write(synchsafe(value.length + 1));
    frames.write(0);
    frames.write(0);
    frames.write(MP3Tools.codes[1] == 0 ? 3 : 0);
    frames.write(value);
  }

  /** n as a synchsafe integer. */
  private static byte[] synchsafe(int n) {
    return new byte[] { (byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F) };
  }
}
