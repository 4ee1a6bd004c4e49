/*
 * Drives the MP3Tools screens through the Phone helper: files are written under a root with
 * Phone.write, a Phone is created, and commands and menu choices are fired by their field names.
 * Results are read back from MP3Tools.songList, from the current screen and from the files. The
 * settings and bookmark tests create a second and third Phone and expect what the first one saved
 * to still be there.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, browsing, the main menu, the settings and the file options. */
public class BrowseTest {
  /**
   * Read on every call, not cached, so each assertion sees the list of whichever Phone is current.
   */
  private static List list() {
    return MP3Tools.songList;
  }

  /**
   * The list's entry texts in display order; the assertions compare them against expected arrays.
   */
  private static String[] entries() {
    String[] names = new String[list().size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = list().getString(i);
    }
    return names;
  }

  @Test
  public void browsesFoldersUpAndDown() throws Exception {
    Phone.write("c/browse/inner/song.mp3", new byte[1]);
    Phone phone = new Phone();
    assertEquals("MP3 Tools", list().getTitle());
    // The roots are sorted before comparing because FileAccess.listRoots keeps the order of the
    // platform's enumeration, which the test does not fix; each root gets a leading "/".
    assertArrayEquals(new String[] { "/a/", "/c/" }, java.util.Arrays.stream(entries()).sorted().toArray());
    phone.open("/c/", "browse/", "inner/");
    assertEquals("/c/browse/inner/", list().getTitle());
    assertArrayEquals(new String[] { "song.mp3" }, entries());
    // One step back leaves the inner folder for its parent, whose path is the new list title.
    phone.fire("folderBackCommand");
    assertEquals("/c/browse/", list().getTitle());
    phone.fire("folderBackCommand");
    // From /c/browse/ two more steps pass /c/ and reach the root list, which carries the
    // application title again.
    phone.fire("folderBackCommand");
    assertEquals("MP3 Tools", list().getTitle());
    assertSame(list(), phone.screen());
  }

  @Test
  public void mainMenuMovesSearchesAndKeepsTheBookmark() throws Exception {
    for (String name : new String[] { "apple.mp3", "banana.mp3", "cherry.mp3" }) {
      Phone.write("c/menu/" + name, new byte[1]);
    }
    Phone phone = new Phone();
    phone.open("/c/", "menu/");
    phone.fire("mainMenuCommand");
    phone.choose("mainMenuList", "Cuoi danh sach", "okCommand");
    assertEquals(list().size() - 1, list().getSelectedIndex());
    phone.fire("mainMenuCommand");
    phone.choose("mainMenuList", "Bat dau cua danh sach", "okCommand");
    assertEquals(0, list().getSelectedIndex());
    phone.fire("mainMenuCommand");
    phone.choose("mainMenuList", "TIm kiem", "okCommand");
    TextBox search = (TextBox) phone.screen();
    search.setString("Banana");
    phone.fire("searchOkCommand");
    // With "Banana" the screen stays on the search box, so no entry matched that exact text; the
    // lower-case "ban" below does select banana.mp3.
    assertSame(search, phone.screen());
    search.setString("ban");
    phone.fire("searchOkCommand");
    assertEquals("banana.mp3", list().getString(list().getSelectedIndex()));
    phone.fire("mainMenuCommand");
    phone.choose("mainMenuList", "Tao  Bookmark", "okCommand");
    // The bookmark is taken in one Phone and followed in a new one, so it must outlast the Phone
    // that set it.
    phone = new Phone();
    phone.fire("mainMenuCommand");
    phone.choose("mainMenuList", "Go to bookmark", "okCommand");
    assertEquals("/c/menu/", list().getTitle());
  }

  @Test
  public void settingsSurviveARestartAndABookmark() throws Exception {
    Phone phone = new Phone();
    phone.fire("settingsCommand");
    ((TextField) phone.field("cutSizeField")).setString("4096");
    ((ChoiceGroup) phone.field("profileGroup")).setSelectedIndex(2, true);
    ((ChoiceGroup) phone.field("charsetReadGroup")).setSelectedIndex(0, true);
    ((ChoiceGroup) phone.field("charsetWriteGroup")).setSelectedIndex(1, true);
    // The four values are saved, then survive two new Phones and a bookmark taken in between
    // before they are read back.
    phone.fire("saveSettingsCommand");
    phone = new Phone();
    phone.fire("mainMenuCommand");
    phone.choose("mainMenuList", "Tao  Bookmark", "okCommand");
    phone = new Phone();
    phone.fire("settingsCommand");
    assertEquals("4096", ((TextField) phone.field("cutSizeField")).getString());
    assertEquals(2, ((ChoiceGroup) phone.field("profileGroup")).getSelectedIndex());
    assertEquals(0, ((ChoiceGroup) phone.field("charsetReadGroup")).getSelectedIndex());
    assertEquals(1, ((ChoiceGroup) phone.field("charsetWriteGroup")).getSelectedIndex());
  }

  @Test
  public void aboutAndExit() throws Exception {
    Phone phone = new Phone();
    phone.fire("aboutCommand");
    assertEquals("About", ((Form) phone.screen()).getTitle());
    phone.fire("backCommand");
    phone.fire("exitCommand");
    // After exit the running MIDlet is no longer an MP3Tools.
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MP3Tools);
  }

  /**
   * Selects the file in the list, opens its options and confirms the named option; the option text
   * must match the list entry exactly.
   */
  private static void option(Phone phone, String file, String option) throws Exception {
    phone.select(list(), file);
    phone.fire("fileOptionsCommand");
    phone.choose("optionsList", option, "okOptionsCommand");
  }

  @Test
  public void deletesRenamesAndMovesFiles() throws Exception {
    for (String name : new String[] { "del.mp3", "ren.mp3", "toa.mp3", "toc.mp3" }) {
      // Each file holds its own name as bytes, so every rename or move can be checked by content.
      Phone.write("c/opts/" + name, name.getBytes());
    }
    Phone.write("a/mobile/audio/MyToneDB.db", new byte[1]);
    Phone.write("a/mobile/audio/TempToneDB.db", new byte[1]);
    Phone phone = new Phone();
    phone.midlet.pieceSize = 3; // moves copy in pieces
    phone.open("/c/", "opts/");
    option(phone, "del.mp3", "Xoa");
    // Choosing the option alone deletes nothing; only deleteCommand removes the file.
    assertTrue(Phone.file("c/opts/del.mp3").exists());
    phone.fire("deleteCommand");
    assertFalse(Phone.file("c/opts/del.mp3").exists());
    assertFalse(java.util.Arrays.asList(entries()).contains("del.mp3"));
    option(phone, "ren.mp3", "Doi ten");
    ((TextBox) phone.screen()).setString("new.mp3");
    phone.fire("renameOkCommand");
    assertArrayEquals("ren.mp3".getBytes(), Phone.read("c/opts/new.mp3"));
    assertEquals("new.mp3", list().getString(list().getSelectedIndex()));
    option(phone, "toa.mp3", "Move to /a/mobile/audio/");
    option(phone, "toc.mp3", "Move to /c/mobile/audio/");
    assertArrayEquals("toa.mp3".getBytes(), Phone.read("a/mobile/audio/toa.mp3"));
    assertArrayEquals("toc.mp3".getBytes(), Phone.read("c/mobile/audio/toc.mp3"));
    // Both moved files have left the folder, so only the renamed file is listed.
    assertArrayEquals(new String[] { "new.mp3" }, entries());
    option(phone, "new.mp3", "Delete \"MyToneDB.db\" and \"TempToneDB.db\"");
    assertFalse(Phone.file("a/mobile/audio/MyToneDB.db").exists());
    assertFalse(Phone.file("a/mobile/audio/TempToneDB.db").exists());
  }

  @Test
  public void failedDeleteAndMoveShowAnAlert() throws Exception {
    Phone.write("c/fail/gone.mp3", new byte[1]);
    Phone.write("c/fail/stay.mp3", new byte[1]);
    Phone phone = new Phone();
    phone.open("/c/", "fail/");
    // The file is removed behind the list's back, so the delete finds no file and must end in an
    // alert.
    Phone.file("c/fail/gone.mp3").delete();
    option(phone, "gone.mp3", "Xoa");
    phone.fire("deleteCommand");
    assertTrue(phone.screen() instanceof Alert);
    // With the target folder gone, FileAccess.create cannot make the copy and the move fails; the
    // finally block restores the folder so later tests still find it.
    Phone.file("c/mobile/audio").renameTo(Phone.file("c/mobile/away"));
    try {
      option(phone, "stay.mp3", "Move to /c/mobile/audio/");
    } finally {
      Phone.file("c/mobile/away").renameTo(Phone.file("c/mobile/audio"));
    }
    assertTrue(phone.screen() instanceof Alert);
    // A failed move keeps the source file.
    assertTrue(Phone.file("c/fail/stay.mp3").exists());
  }
}
