import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MP3Tools as MicroEmulator does, in process, on a phone whose file system lies in a
 * temporary folder with roots a and c, and fires its screens' commands at commandAction.
 */
class Phone {
  static final File ROOTS;
  static {
    try {
      File home = Files.createTempDirectory("phone").toFile();
      System.setProperty("user.home", home.getPath());
      ROOTS = new File(home, ".microemulator/filesystem");
      new File(ROOTS, "a/mobile/audio").mkdirs();
      new File(ROOTS, "c/mobile/audio").mkdirs();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  final MP3Tools midlet;

  /** Starts the MIDlet anew; the record store is kept in files, as on the phone. */
  Phone() throws Exception {
    MP3Tools.display = null;
    Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "--rms", "file", "MP3Tools" });
    midlet = (MP3Tools) MIDletBridge.getCurrentMIDlet();
    waitFor(() -> MP3Tools.display != null && MP3Tools.display.getCurrent() != null);
  }

  static File file(String path) {
    return new File(ROOTS, path);
  }

  static void write(String path, byte[] bytes) throws Exception {
    file(path).getParentFile().mkdirs();
    Files.write(file(path).toPath(), bytes);
  }

  /** count frames of the 4-byte header, each length bytes long and filled with its index. */
  static byte[] frames(int header, int length, int count) {
    byte[] out = new byte[length * count];
    for (int i = 0; i < out.length; i++) {
      out[i] = (byte) (i % length < 4 ? header >>> (24 - 8 * (i % length)) : i / length);
    }
    return out;
  }

  static byte[] concat(byte[]... parts) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.write(part);
    }
    return out.toByteArray();
  }

  static byte[] read(String path) throws Exception {
    return Files.readAllBytes(file(path).toPath());
  }

  /** The screen shown once the display has carried out what was asked of it. */
  Displayable screen() throws InterruptedException {
    java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
    MP3Tools.display.callSerially(shown::countDown);
    shown.await(5, java.util.concurrent.TimeUnit.SECONDS);
    return MP3Tools.display.getCurrent();
  }

  Object field(String name) throws Exception {
    Field f = MP3Tools.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(midlet);
  }

  /** Fires the command that MP3Tools keeps in the field of that name, on the current screen. */
  void fire(String command) throws Exception {
    midlet.commandAction((Command) field(command), screen());
  }

  /** Selects the entry of the list of that text. */
  void select(List list, String entry) throws Exception {
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(entry)) {
        list.setSelectedIndex(i, true);
        return;
      }
    }
    throw new AssertionError(entry + " not in " + list.getTitle());
  }

  /** Whether the file list holds the entry. */
  static boolean listed(String entry) {
    for (int i = 0; i < MP3Tools.songList.size(); i++) {
      if (MP3Tools.songList.getString(i).equals(entry)) {
        return true;
      }
    }
    return false;
  }

  /** Opens the entries one after another, as the select key does. */
  void open(String... entries) throws Exception {
    for (String entry : entries) {
      select(MP3Tools.songList, entry);
      midlet.commandAction(List.SELECT_COMMAND, MP3Tools.songList);
    }
  }

  /** Chooses an entry of a menu (main menu, file options) and confirms it. */
  void choose(String list, String entry, String ok) throws Exception {
    select((List) field(list), entry);
    fire(ok);
  }

  static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    if (!done.getAsBoolean()) {
      throw new AssertionError("timed out");
    }
  }
}
