/*
 * Drives the file browser through Phone to fill the join list from files in both roots, then
 * checks listing, removal, clearing, the joined output and the alert for a missing file. addAll
 * writes each file with its own path as content, so the joined bytes show the order of the parts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import org.junit.Test;

/** The join list and joining; the rules of g. */
public class JoinTest {
  private static List joinList(Phone phone) throws Exception {
    return (List) phone.field("joinList");
  }

  private static Phone addAll(String... paths) throws Exception {
    for (String path : paths) {
      // Each file's content is its own path; substring drops the leading slash because files sit
      // under Phone's roots.
      Phone.write(path.substring(1), path.getBytes());
    }
    Phone phone = new Phone();
    // Emptied first so that the size and order checks see only the paths added here.
    joinList(phone).deleteAll();
    for (String path : paths) {
      // paths are /root/folder/file: open the folder, add the file, go back to the roots
      String[] parts = path.split("/");
      phone.open("/" + parts[1] + "/", parts[2] + "/");
      phone.select(MP3Tools.songList, parts[3]);
      phone.fire("addToListCommand");
      phone.fire("folderBackCommand");
      phone.fire("folderBackCommand");
    }
    // Ends in root c, in the folder of the first path, where each test carries on.
    phone.open("/c/", paths[0].split("/")[2] + "/");
    return phone;
  }

  @Test
  public void listTakesFilesAcrossFoldersAndLetsThemGo() throws Exception {
    Phone phone = addAll("/c/list/one.mp3", "/a/list/two.mp3", "/c/list/three.mp3");
    // inner is made after the listing was read; backing out and opening list/ again is what shows
    // it. Adding a folder leaves the list at three entries.
    Phone.file("c/list/inner").mkdir();
    phone.fire("folderBackCommand");
    phone.open("list/");
    phone.select(MP3Tools.songList, "inner/");
    phone.fire("addToListCommand");
    phone.fire("showListCommand");
    List list = joinList(phone);
    assertSame(list, phone.screen());
    assertEquals(3, list.size());
    // Entries keep the order they were added in, not root or name order; removing index 1 moves
    // three.mp3 into its place.
    assertEquals("/a/list/two.mp3", list.getString(1));
    phone.select(list, "/a/list/two.mp3");
    phone.fire("removeFromListCommand");
    assertEquals("/c/list/three.mp3", list.getString(1));
    phone.fire("clearListCommand");
    assertEquals(0, list.size());
    phone.fire("backCommand");
    assertSame(MP3Tools.songList, phone.screen());
  }

  @Test
  public void joinWritesTheFilesInOrder() throws Exception {
    Phone phone = addAll("/c/join/b.mp3", "/a/join/a.mp3", "/c/join/c.mp3");
    // A piece size of 4 is smaller than each 13-byte part, such as /c/join/b.mp3, so no part fits
    // in one piece.
    phone.midlet.pieceSize = 4;
    phone.fire("showListCommand");
    phone.fire("joinCommand");
    Phone.waitFor(() -> Phone.listed("glue.mp3"));
    // The expected bytes are the three paths in list order b, a, c, not in name order.
    assertEquals("/c/join/b.mp3/a/join/a.mp3/c/join/c.mp3", new String(Phone.read("c/join/glue.mp3")));
    phone.fire("joinBackCommand");
    assertSame(MP3Tools.songList, phone.screen());
  }

  @Test
  public void joinOfAFileThatWentAwayShowsAnAlert() throws Exception {
    Phone phone = addAll("/c/gone/one.mp3", "/c/gone/two.mp3");
    // Deleted after it went on the list, so the join meets a file that no longer exists.
    Phone.file("c/gone/two.mp3").delete();
    phone.fire("showListCommand");
    phone.fire("joinCommand");
    Phone.waitFor(() -> MP3Tools.display.getCurrent() instanceof Alert);
  }
}
