/*
 * Runs a mobile MP3 utility that browses the device file system, lists folders and MP3 files, and
 * hands the selected file to cutting, tag editing, joining, renaming, moving and property screens.
 * Directory listings come from FileAccess into the shared songList, which refreshList rebuilds on
 * every directory change. All screens send their commands to the single commandAction, which tells
 * them apart by Command object identity and starts VbrCutter, CbrCutter, TagEditor or Joiner
 * behind a shared progressScreen. Settings (chunk size, device profile, charset choices, bookmark)
 * live in a record store as four records that startApp reads and saveSettings writes in the same
 * order.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One listener serves every screen. Several commands share the label "Quay lai" but are separate
 * objects, so each leads to a different handler in commandAction.
 */
public class MP3Tools extends MIDlet implements CommandListener {
  /**
   * Static so the static helpers showAlert and updateSongList can use it. It is set at the end of
   * the constructor, so neither helper may run before construction finishes.
   */
  public static Display    display;
  /**
   * Null until the first pauseApp. startApp treats null as a first start, loads settings and
   * builds the root list; otherwise it restores this screen.
   */
  private Displayable      previousDisplayable;
  /**
   * Replaced with a new List by each refreshList call. Entries are bare names; a trailing "/"
   * marks a directory, and a full path is currentPath plus the entry.
   */
  public static List       songList;
  /**
   * joinList is created once and survives directory changes because it stores full paths rather
   * than bare names.
   */
  private List             optionsList, joinList           = new List("Danh sach noi", Choice.IMPLICIT);
  private List             mainMenuList;
  private TextBox          searchBox;
  private Form             form;
  public static Alert      alert;
  private TextBox          renameBox;
  private ChoiceGroup      cutOptions;
  private TrackInfo        trackInfo;
  private VbrCutter        vbrCutter;
  private CbrCutter        cbrCutter;
  private TagEditor        tagEditor;
  private Joiner           joiner;
  /**
   * A new screen is made for each cut, tag save or join. It is static, so the worker classes can
   * reach it without a reference being passed.
   */
  public static ProgressScreen progressScreen;
  private Command          exitCommand                     = new Command("Thoat", Command.SCREEN, 2);
  private Command          mainMenuCommand                 = new Command("Danh m\u1ee5c chinh", Command.SCREEN, 2);
  private Command          okCommand                       = new Command("Ok", Command.SCREEN, 2);
  private Command          backCommand                     = new Command("Quay lai", Command.BACK, 1);
  private Command          searchOkCommand                 = new Command("Ok", Command.SCREEN, 2);
  private Command          folderBackCommand               = new Command("Quay lai", Command.BACK, 1);
  private Command          cutInfoBackCommand              = new Command("Quay lai", Command.BACK, 1);
  private Command          cutMp3Command                   = new Command("Cut Mp3", Command.SCREEN, 2);
  private Command          cutMp3FromInfoCommand           = new Command("Cut Mp3", Command.SCREEN, 2);
  private Command          cutConfirmCommand               = new Command("Cut", Command.SCREEN, 2);
  private Command          vbrBackCommand                  = new Command("Quay lai", Command.SCREEN, 1);
  private Command          cbrBackCommand                  = new Command("Quay lai", Command.SCREEN, 1);
  private Command          fileOptionsCommand              = new Command("Tuy chon file", Command.SCREEN, 2);
  private Command          okOptionsCommand                = new Command("Ok", Command.SCREEN, 2);
  private Command          renameOkCommand                 = new Command("Ok", Command.SCREEN, 2);
  private Command          deleteCommand                   = new Command("Xoa", Command.SCREEN, 2);
  private Command          cancelCommand                   = new Command("Huy", Command.SCREEN, 2);
  private Command          editTagCommand                  = new Command("Sua tag", Command.SCREEN, 2);
  private Command          saveTagCommand                  = new Command("Chi dinh", Command.SCREEN, 2);
  private Command          deleteId3v1Command              = new Command("Delete ID3v1 tag", Command.SCREEN, 2);
  private Command          deleteId3v2Command              = new Command("Delete ID3v2 tag", Command.SCREEN, 2);
  private Command          id3v1ToId3v2Command             = new Command("ID3v1 -> ID3v2", Command.SCREEN, 2);
  private Command          id3v2ToId3v1Command             = new Command("ID3v2 -> ID3v1", Command.SCREEN, 2);
  private Command          tagBackCommand                  = new Command("Quay lai", Command.SCREEN, 1);
  private Command          settingsCommand                 = new Command("Cai dat", Command.SCREEN, 2);
  private Command          saveSettingsCommand             = new Command("Chi dinh", Command.SCREEN, 2);
  private Command          aboutCommand                    = new Command("About", Command.SCREEN, 2);
  private Command          showListCommand                 = new Command("Danh sach noi", Command.SCREEN, 2);
  private Command          addToListCommand                = new Command("Them vao danh sach noi", Command.SCREEN, 2);
  private Command          removeFromListCommand           = new Command("Xoa khoi danh sach", Command.SCREEN, 2);
  private Command          clearListCommand                = new Command("Xoa danh sach", Command.SCREEN, 2);
  private Command          joinCommand                     = new Command("Noi", Command.SCREEN, 2);
  private Command          joinBackCommand                 = new Command("Quay lai", Command.SCREEN, 1);
  public static Image      audioIcon;
  private Image            audioTmpIcon;
  private Image            diskIcon;
  private Image            folderIcon;
  /**
   * Parallel to fileNames. Files that match neither MP3 suffix keep a null icon.
   */
  public Image[]           itemIcons                       = null;
  private TextField        bitrateField, startField, endField, artistField, albumField, titleField, artistV2Field, titleV2Field, albumV2Field, cutSizeField;
  private ChoiceGroup      profileGroup, charsetReadGroup, charsetWriteGroup;
  public RecordStore       recordStore                     = null;
  public String[]          fileNames;
  /**
   * The empty string means the root list. Otherwise the path ends in "/", because it is built by
   * appending directory entries that end in "/". That is why currentPath + name forms a valid
   * path.
   */
  public String            currentPath                     = "";
  /**
   * Stored as record 4. Going to the bookmark just copies it into currentPath, so an empty
   * bookmark opens the root list.
   */
  public String            bookmarkPath                    = "";
  /**
   * Chunk size in bytes, passed to the cutters, the tag saver, the joiner and copyTo.
   * pieceSizeText holds the same number as digits and is zero-padded to 9 before storage.
   */
  public int               pieceSize                       = 200000;
  public String            pieceSizeText                   = "000200000";
  /**
   * A one-byte array so it can be written as record 2 and read back into the same array. Its value
   * indexes the profile choices (0..3) and is passed to TrackInfo and CbrCutter.
   */
  public byte[]            model                           = new byte[1];
  /**
   * Index 0 is the read-charset choice and index 1 the write-charset choice, each 0 or 1. Both are
   * stored together as record 3.
   */
  public static byte[]     codes                           = new byte[2];

  /**
   * A missing icon resource is caught and leaves that icon null, so list entries show without an
   * image instead of failing startup.
   */
  public MP3Tools() {
    /* get images */
    codes[0] = 1;
    codes[1] = 1;
    currentPath = "";
    try {
      audioIcon = Image.createImage("/fbrowser/audio.png");
    } catch (java.io.IOException e) {
      audioIcon = null;
    }
    try {
      audioTmpIcon = Image.createImage("/fbrowser/audiotmp.png");
    } catch (java.io.IOException e) {
      audioTmpIcon = null;
    }
    try {
      diskIcon = Image.createImage("/fbrowser/disk.png");
    } catch (java.io.IOException e) {
      diskIcon = null;
    }
    try {
      folderIcon = Image.createImage("/fbrowser/folder.png");
    } catch (java.io.IOException e) {
      folderIcon = null;
    }
    /* build joiner list */
    joinList.addCommand(backCommand);
    joinList.addCommand(joinCommand);
    joinList.addCommand(removeFromListCommand);
    joinList.addCommand(clearListCommand);
    /* search form */
    searchBox = new TextBox("Tim kiem?...", "", 255, TextField.ANY);
    searchBox.addCommand(backCommand);
    searchBox.addCommand(searchOkCommand);
    /* initialize display */
    display = Display.getDisplay(this);
  }

  /**
   * The screen saved here is restored by startApp. Being non-null also stops startApp from
   * reloading settings after a resume.
   */
  public void pauseApp() {
    previousDisplayable = display.getCurrent();
  }

  public void destroyApp(boolean unconditional) {
  }

  public void startApp() {

    // This branch runs on first start only. Records 1..4 are read in the order saveSettings writes
    // them. Any failure stops the loading at that point, but values already read stay applied. A
    // missing store also fails here, because create is false, so every setting keeps its default.
    if (previousDisplayable == null) {
      /* load saved config */
      try {
        byte[] piece = new byte[9];
        recordStore = RecordStore.openRecordStore("mp3tools", false);
        recordStore.getRecord(1, piece, 0);
        pieceSize = Integer.parseInt(new String(piece));
        pieceSizeText = new String(piece);
        System.out.println("piece = " + pieceSize);
        recordStore.getRecord(2, model, 0);
        System.out.println("model = " + model[0]);
        recordStore.getRecord(3, codes, 0);
        System.out.println("codR = " + codes[0] + "     codW = " + codes[1]);
        byte[] bookmark = new byte[255];
        recordStore.getRecord(4, bookmark, 0);
        // The 255-byte buffer is longer than the stored path. trim drops the trailing zero bytes
        // left in the unused space, so a stored "/x/" comes back as "/x/".
        bookmarkPath = new String(bookmark).trim();
        System.out.println("nameM = " + bookmarkPath);
        recordStore.closeRecordStore();
      } catch (Exception e) {
        System.out.println("" + e);
        try {
          // If openRecordStore failed, recordStore is still null; the resulting exception is
          // caught by the empty inner handler.
          recordStore.closeRecordStore();
        } catch (Exception e2) {
        }
      }
      /* start main list */
      refreshList();
      display.setCurrent(songList);
    } else {
      display.setCurrent(previousDisplayable);
    }
  }

  /**
   * Edits songList. Action 1 inserts name after the selection unless an entry with exactly that
   * text already exists. Action 2 deletes the selected entry and ignores name. Action 3 relabels
   * the selected entry. Any other action does nothing.
   */
  public static void updateSongList(String name, int action) {
    switch (action) {
    case 1:
      int found = 0;
      for (int j = 0; j < songList.size(); j++) {
        if (songList.getString(j).equals(name)) {
          found = 1;
        }
      }
      if (found == 0) {
        // An IMPLICIT list with entries always has a selection, so the new name goes directly
        // below the current entry.
        songList.insert(songList.getSelectedIndex() + 1, name, audioIcon);
      }
      break;
    case 2:
      songList.delete(songList.getSelectedIndex());
      break;
    case 3:
      songList.set(songList.getSelectedIndex(), name, audioIcon);
      break;
    }
  }

  /**
   * Each call builds a new List object, so commands and the listener must be attached again.
   * Callers then pass songList to setCurrent themselves.
   */
  public final void refreshList() {
    FileAccess directory = new FileAccess(currentPath);
    String title = currentPath;
    if (currentPath.equals("")) {
      title = "MP3 Tools";
      // At the root, entries come from listRoots and all get the disk icon. The root list offers
      // only exit, main menu, about and settings, not the file commands.
      fileNames = FileAccess.listRoots();
      itemIcons = new Image[fileNames.length];
      for (int i = 0; i < fileNames.length; i++) {
        itemIcons[i] = diskIcon;
      }
    } else {
      fileNames = directory.list();
      itemIcons = new Image[fileNames.length];
      for (int i = 0; i < fileNames.length; i++) {
        if (fileNames[i].endsWith("/")) {
          itemIcons[i] = folderIcon;
        } else if (fileNames[i].length() > 4) {
          if (fileNames[i].toLowerCase().endsWith(".mp3")) {
            itemIcons[i] = audioIcon;
          }
          if (fileNames[i].toLowerCase().endsWith(".mp3x")) {
            itemIcons[i] = audioTmpIcon;
          }
        }
      }
    }
    songList = new List(title, Choice.IMPLICIT, fileNames, itemIcons);
    if (currentPath.equals("")) {
      songList.addCommand(exitCommand);
      songList.addCommand(mainMenuCommand);
    } else {
      songList.addCommand(folderBackCommand);
      songList.addCommand(mainMenuCommand);
      songList.addCommand(fileOptionsCommand);
      songList.addCommand(cutMp3Command);
      songList.addCommand(editTagCommand);
      songList.addCommand(addToListCommand);
      songList.addCommand(showListCommand);
    }
    songList.addCommand(aboutCommand);
    songList.addCommand(settingsCommand);
    songList.addCommand(exitCommand);
    songList.setCommandListener(this);
  }

  /**
   * Replaces the shared alert field each time. The next screen appears once the alert is
   * dismissed.
   */
  public static void showAlert(String title, String string, AlertType type, Displayable next) {
    alert = new Alert(title, string, null, type);
    display.setCurrent(alert, next);
  }

  /**
   * Builds the cut form. If mp3Info.read throws, the bitrate read below may also fail and fall back
   * to "0".
   */
  public final void showCutForm() {
    form = new Form("Mp3 Cutter");
    Mp3Info mp3Info = new Mp3Info();
    try {
      mp3Info.read(currentPath + songList.getString(songList.getSelectedIndex()));
    } catch (Exception e) {
    }
    // The VBR box starts checked, so confirming without changes takes the VbrCutter path.
    cutOptions = new ChoiceGroup(null, Choice.MULTIPLE);
    cutOptions.append("VBR support", null);
    cutOptions.setSelectedIndex(0, true);
    try {
      // The field holds at most 3 digits. Its value is parsed again on confirm and is used as kbps
      // for the CBR byte math.
      bitrateField = new TextField("Bitrate(not editable)", Integer.toString(mp3Info.bitrate), 3, TextField.NUMERIC);
    } catch (Exception e) {
      bitrateField = new TextField("Bitrate(not editable)", "0", 3, TextField.NUMERIC);
    }
    try {
      // When the form is opened from the file list, trackInfo may be null. The
      // NullPointerException is caught here and at the end field, so both fall back to "0".
      startField = new TextField("Bat dau (miliseconds)", "" + trackInfo.start, 10, TextField.NUMERIC);
    } catch (Exception e) {
      startField = new TextField("Bat dau (miliseconds)", "0", 10, TextField.NUMERIC);
    }
    try {
      endField = new TextField("Cuoi  (miliseconds)", "" + trackInfo.end, 10, TextField.NUMERIC);
    } catch (Exception e) {
      endField = new TextField("Cuoi  (miliseconds)", "0", 10, TextField.NUMERIC);
    }
    form.append(cutOptions);
    form.append(bitrateField);
    form.append(startField);
    form.append(endField);
    form.addCommand(backCommand);
    form.addCommand(cutConfirmCommand);
    form.setCommandListener(this);
    display.setCurrent(form);
    System.gc();
  }

  /**
   * Saves all settings, the bookmark among them. The store is deleted and recreated so the four
   * records get IDs 1..4 in the order startApp reads them. A failed delete (store absent) is
   * ignored.
   */
  public final void saveSettings() {
    // Pads to 9 digits, the fixed buffer size startApp reads into, for example "5000" becomes
    // "000005000".
    while (pieceSizeText.length() < 9) {
      pieceSizeText = "0" + pieceSizeText;
    }
    byte[] piece = pieceSizeText.getBytes();
    System.out.println("model " + model[0]);
    System.out.println("codR = " + codes[0] + "     codW = " + codes[1]);
    // The bookmark record has no fixed length. startApp reads it into a 255-byte buffer and trims
    // the rest.
    byte[] bookmark = bookmarkPath.getBytes();
    try {
      RecordStore.deleteRecordStore("mp3tools");
    } catch (Exception e) {
      System.out.println("" + e);
    }
    try {
      recordStore = RecordStore.openRecordStore("mp3tools", true);
    } catch (Exception e) {
      System.out.println("" + e);
    }
    try {
      recordStore.addRecord(piece, 0, piece.length);
      recordStore.addRecord(model, 0, model.length);
      recordStore.addRecord(codes, 0, codes.length);
      recordStore.addRecord(bookmark, 0, bookmark.length);
      recordStore.closeRecordStore();
      // The success alert is shown whether the save came from "create bookmark" or from the
      // settings form. On failure only the console log records it.
      showAlert("Bookmark", "Da luu !!!", AlertType.INFO, songList);
    } catch (Exception e) {
      System.out.println("" + e);
      try {
        recordStore.closeRecordStore();
      } catch (Exception e2) {
      }
    }
  }

  /**
   * The handler is not an else-if chain; every test runs for every command, and each matches only
   * its own Command object.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command == exitCommand) {
      destroyApp(false);
      notifyDestroyed();
    }
    if (command == mainMenuCommand) {
      /* show main menu */
      mainMenuList = new List("Danh m\u1ee5c chinh", Choice.IMPLICIT);
      mainMenuList.append("Bat dau cua danh sach", null);
      mainMenuList.append("Cuoi danh sach", null);
      mainMenuList.append("TIm kiem", null);
      mainMenuList.append("Go to bookmark", null);
      mainMenuList.append("Tao  Bookmark", null);
      mainMenuList.addCommand(backCommand);
      mainMenuList.addCommand(okCommand);
      mainMenuList.setSelectCommand(okCommand);
      mainMenuList.setCommandListener(this);
      display.setCurrent(mainMenuList);
    }
    if (command == okCommand) {
      // The cases follow the append order above: first entry, last entry, search, go to bookmark,
      // create bookmark.
      switch (mainMenuList.getSelectedIndex()) {
      case 0:
        if (songList.size() > 0) {
          songList.setSelectedIndex(0, true);
        }
        display.setCurrent(songList);
        break;
      case 1:
        if (songList.size() > 0) {
          songList.setSelectedIndex(songList.size() - 1, true);
        }
        display.setCurrent(songList);
        break;
      case 2:
        searchBox.setCommandListener(this);
        display.setCurrent(searchBox);
        break;
      case 3:
        currentPath = bookmarkPath;
        refreshList();
        display.setCurrent(songList);
        break;
      // Only currentPath is copied; saveSettings then rewrites every setting along with the
      // bookmark.
      case 4:
        bookmarkPath = currentPath;
        saveSettings();
        break;
      }
    }
    if (command == searchOkCommand) {
      // Finds the first entry from the top that starts with the query, case-sensitively. maxLength
      // is the shorter of the two lengths, so a query longer than a name never matches it: for
      // "ab" against "a", "a" is compared to "ab". An empty query selects the first entry. With no
      // match the search box stays on screen.
      int maxLength;
      for (int i = 0; i < songList.size(); i++) {
        if (searchBox.getString().length() > songList.getString(i).length()) {
          maxLength = songList.getString(i).length();
        } else {
          maxLength = searchBox.getString().length();
        }
        if (songList.getString(i).substring(0, maxLength).equals(searchBox.getString())) {
          songList.setSelectedIndex(i, true);
          display.setCurrent(songList);
          break;
        }
      }
    }
    // An IMPLICIT list sends SELECT_COMMAND when an item is chosen, and the displayable check
    // limits this branch to songList.
    if (command == List.SELECT_COMMAND && displayable == songList) {
      if (songList.getString(songList.getSelectedIndex()).endsWith("/")) {
        // The entry already ends in "/", so appending it keeps currentPath ending in "/".
        currentPath = currentPath + songList.getString(songList.getSelectedIndex());
        System.out.println("OK: nameT = " + currentPath);
        refreshList();
        display.setCurrent(songList);
      } else {
        try {
          // Any exception while loading the track details is swallowed and the list stays on
          // screen.
          trackInfo = new TrackInfo(model[0], songList.getString(songList.getSelectedIndex()));
          trackInfo.load(currentPath + songList.getString(songList.getSelectedIndex()));
          trackInfo.addCommand(cutInfoBackCommand);
          trackInfo.addCommand(cutMp3FromInfoCommand);
          trackInfo.setCommandListener(this);
          display.setCurrent(trackInfo);
        } catch (Exception e) {
        }
      }
    }
    if (command == folderBackCommand) {
      // Counts the slashes in currentPath. Exactly two, as in "/a/", means a top-level path, so
      // the root list is shown next.
      int n = 0;
      for (int i = 1; i <= currentPath.length(); i++) {
        if (currentPath.substring(currentPath.length() - i, currentPath.length() - i + 1).equals("/")) {
          n++;
        }
      }
      if (n != 2) {
        String temp;
        // Scans backwards from the second-to-last character, skipping the trailing "/", and keeps
        // everything up to the previous slash: "/a/music/rock/" becomes "/a/music/".
        for (int i = 2; i < currentPath.length(); i++) {
          temp = currentPath.substring(currentPath.length() - i, currentPath.length() - i + 1);
          if (temp.equals("/")) {
            currentPath = currentPath.substring(0, currentPath.length() - i + 1);
            break;
          }
        }
      } else {
        currentPath = "";
      }
      System.out.println("BACK: nameT = " + currentPath);
      refreshList();
      display.setCurrent(songList);
    }
    // Shared by the main menu, search, forms, options, rename box and join list, and always
    // returns to songList.
    if (command == backCommand) {
      display.setCurrent(songList);
    }
    if (command == cutInfoBackCommand) {
      display.setCurrent(songList);
      // trackInfo.clear() is called before the reference is dropped.
      trackInfo.clear();
      trackInfo = null;
      System.gc();
    }
    if (command == cutMp3FromInfoCommand) {
      // showCutForm reads trackInfo.start and trackInfo.end for the start and end fields. So
      // takeMarks() runs before it and clear() only after.
      trackInfo.takeMarks();
      showCutForm();
      trackInfo.clear();
    }
    // Opening the form straight from the list may leave the start and end fields at "0" (see
    // showCutForm).
    if (command == cutMp3Command) {
      showCutForm();
    }
    if (command == cutConfirmCommand) {
      if (!songList.getString(songList.getSelectedIndex()).endsWith("/")) {
        String nameRead = currentPath + songList.getString(songList.getSelectedIndex());
        // Drops the last four characters and adds "_cut.mp3", so "song.mp3" gives "song_cut.mp3".
        // nameWrite carries no directory part.
        String nameWrite = songList.getString(songList.getSelectedIndex()).substring(0, songList.getString(songList.getSelectedIndex()).length() - 4)
            + "_cut.mp3";
        // The bitrate is parsed before either branch, so an empty bitrate field throws
        // NumberFormatException even when VBR is chosen.
        int bitrate = Integer.parseInt(bitrateField.getString());
        int start = 0;
        int end = 0;
        int startByte;
        int endByte;
        if (cutOptions.isSelected(0)) {
          start = Integer.parseInt(startField.getString());
          end = Integer.parseInt(endField.getString());
          // In VBR mode the progress range is the end time in milliseconds, and the cutter
          // receives times, not byte offsets.
          progressScreen = new ProgressScreen(end);
          vbrCutter = new VbrCutter();
          progressScreen.addCommand(vbrBackCommand);
          progressScreen.setCommandListener(this);
          display.setCurrent(progressScreen);
          vbrCutter.cut(nameRead, start, end, pieceSize);
          vbrCutter.nameWrite = nameWrite;
        } else {
          // The left-to-right integer math is (ms/8)*kbps bytes. For example 10000 ms at 128 kbps
          // gives 1250*128 = 160000 bytes.
          startByte = Integer.parseInt(startField.getString()) / 8 * bitrate;
          endByte = Integer.parseInt(endField.getString()) / 8 * bitrate;
          // In CBR mode the progress range is the byte length of the cut, and the cutter receives
          // a start offset and a length.
          progressScreen = new ProgressScreen(endByte - startByte);
          cbrCutter = new CbrCutter();
          progressScreen.addCommand(cbrBackCommand);
          progressScreen.setCommandListener(this);
          display.setCurrent(progressScreen);
          cbrCutter.cut(nameRead, startByte, endByte - startByte, pieceSize, model[0]);
          cbrCutter.nameWrite = nameWrite;
        }
        System.gc();
      }
    }
    // Stops the running VBR cut and drops the cutter before returning to the list.
    if (command == vbrBackCommand) {
      vbrCutter.stop();
      vbrCutter = null;
      display.setCurrent(songList);
    }
    if (command == cbrBackCommand) {
      cbrCutter.stop();
      cbrCutter = null;
      display.setCurrent(songList);
    }
    if (command == fileOptionsCommand) {
      // The options list is rebuilt each time. Its item order fixes the case numbers 0..5 in the
      // okOptionsCommand branch.
      String[] options = { "Xoa", "Doi ten", "Thuoc tinh", "Move to /a/mobile/audio/", "Move to /c/mobile/audio/", "Delete \"MyToneDB.db\" and \"TempToneDB.db\"" };
      optionsList = new List("Tuy chon file", Choice.IMPLICIT, options, null);
      optionsList.addCommand(backCommand);
      optionsList.addCommand(okOptionsCommand);
      optionsList.setSelectCommand(okOptionsCommand);
      optionsList.setCommandListener(this);
      display.setCurrent(optionsList);
    }
    if (command == okOptionsCommand) {
      // Built before the switch and used by the properties, move-to-a and move-to-c cases.
      FileAccess file = new FileAccess(currentPath + songList.getString(songList.getSelectedIndex()));
      switch (optionsList.getSelectedIndex()) {
      case 0:
        // Case 0 only asks for confirmation. The actual deletion happens in the deleteCommand
        // branch, and cancel returns to the list.
        alert = new Alert("Ban co chac chan ?", "Xoa" + currentPath + songList.getString(songList.getSelectedIndex()) + "?", null, AlertType.WARNING);
        alert.addCommand(deleteCommand);
        alert.addCommand(cancelCommand);
        alert.setCommandListener(this);
        display.setCurrent(alert, songList);
        break;
      case 1:
        // Rename, like the move cases, applies only to files; for a directory the list is shown
        // again.
        if (!songList.getString(songList.getSelectedIndex()).endsWith("/")) {
          renameBox = new TextBox("Doi ten de ?", songList.getString(songList.getSelectedIndex()), 255, TextField.ANY);
          renameBox.addCommand(backCommand);
          renameBox.addCommand(renameOkCommand);
          renameBox.setCommandListener(this);
          display.setCurrent(renameBox);
        } else {
          songList.setCommandListener(this);
          display.setCurrent(songList);
        }
        break;
      case 2:
        Mp3Info mp3Info = new Mp3Info();
        // Unlike showCutForm, this read has no try, so an exception from it leaves commandAction.
        mp3Info.read(currentPath + songList.getString(songList.getSelectedIndex()));
        form = new Form("Thuoc tinh");
        StringItem bitrateItem = new StringItem("Bitrate         :  ", mp3Info.bitrate + " kbps");
        StringItem versionItem = new StringItem("MPEG type :  ", mp3Info.versionName());
        StringItem layerItem = new StringItem("MPEG style :  ", mp3Info.layerName());
        StringItem channelItem = new StringItem("Channel      :  ", mp3Info.channelName());
        // Integer division gives whole kilobytes, for example 5000000 bytes shows as 4882 kb.
        StringItem sizeItem = new StringItem("Kich co :", (file.fileSize() / 1024) + " kb");
        form.append(bitrateItem);
        form.append(versionItem);
        form.append(layerItem);
        form.append(channelItem);
        form.append(sizeItem);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
        break;
      case 3:
        if (!songList.getString(songList.getSelectedIndex()).endsWith("/")) {
          // file.delete() runs and the entry leaves songList only when file.copyTo returns true.
          if (file.copyTo("/a/mobile/audio/" + songList.getString(songList.getSelectedIndex()), pieceSize)) {
            file.delete();
            updateSongList("", 2);
          } else {
            showAlert("\"unk string 43\"", "\"unk string 79\" ? /a/mobile/audio/", AlertType.INFO, songList);
          }
        } else {
          songList.setCommandListener(this);
          display.setCurrent(songList);
        }
        break;
      // Same as case 3, but with the other target directory.
      case 4:
        if (!songList.getString(songList.getSelectedIndex()).endsWith("/")) {
          if (file.copyTo("/c/mobile/audio/" + songList.getString(songList.getSelectedIndex()), pieceSize)) {
            file.delete();
            updateSongList("", 2);
          } else {
            showAlert("\"unk string 43\"", "\"unk string 80\" ? /c/mobile/audio/", AlertType.INFO, songList);
          }
        } else {
          songList.setCommandListener(this);
          display.setCurrent(songList);
        }
        break;
      case 5:
        // Deletes two fixed files whatever is selected. The delete results are ignored and no
        // alert follows.
        FileAccess file1 = new FileAccess("/a/mobile/audio/MyToneDB.db");
        file1.delete();
        file1 = new FileAccess("/a/mobile/audio/TempToneDB.db");
        file1.delete();
        songList.setCommandListener(this);
        display.setCurrent(songList);
        break;
      }
    }
    if (command == deleteCommand) {
      FileAccess file = new FileAccess(currentPath + songList.getString(songList.getSelectedIndex()));
      // The entry leaves songList only when file.delete() returns true.
      if (file.delete()) {
        updateSongList("", 2);
        display.setCurrent(songList);
      } else {
        showAlert("\"unk string 43\"", "\"unk string 81\"!", AlertType.INFO, songList);
      }
    }
    if (command == cancelCommand) {
      display.setCurrent(songList);
    }
    if (command == renameOkCommand) {
      FileAccess file = new FileAccess(currentPath + songList.getString(songList.getSelectedIndex()));
      // The new name stays in the same directory. The list label changes only when file.rename
      // returns true.
      if (file.rename(currentPath + renameBox.getString())) {
        updateSongList(renameBox.getString(), 3);
        display.setCurrent(songList);
      } else {
        showAlert("\"unk string 43\"", "\"unk string 78\"", AlertType.INFO, songList);
      }
    }
    if (command == editTagCommand) {
      // Directories are skipped, so the command does nothing for a folder entry.
      if (!songList.getString(songList.getSelectedIndex()).endsWith("/")) {
        TagEditor tagReader = new TagEditor();
        form = new Form("Sua tag MP3");
        tagReader.readId3v1(currentPath + songList.getString(songList.getSelectedIndex()));
        try {
          // ID3v1 fields are limited to 30 characters. TextField throws IllegalArgumentException
          // for longer text, and the catch then falls back to an empty field; the v2 fields below
          // allow 255.
          artistField = new TextField("Artist", tagReader.artist, 30, TextField.ANY);
        } catch (Exception e) {
          artistField = new TextField("Artist", "", 30, TextField.ANY);
        }
        try {
          titleField = new TextField("Bai hat", tagReader.title, 30, TextField.ANY);
        } catch (Exception e) {
          titleField = new TextField("Bai hat", "", 30, TextField.ANY);
        }
        try {
          albumField = new TextField("Album", tagReader.album, 30, TextField.ANY);
        } catch (Exception e) {
          albumField = new TextField("Album", "", 30, TextField.ANY);
        }
        // The same reader object fills the v2 values after the v1 fields are built.
        tagReader.readId3v2(currentPath + songList.getString(songList.getSelectedIndex()));
        try {
          artistV2Field = new TextField("Artist", tagReader.artistV2, 255, TextField.ANY);
        } catch (Exception e) {
          artistV2Field = new TextField("\"unk string 32\" 2", "", 255, TextField.ANY);
        }
        try {
          titleV2Field = new TextField("Bai hat", tagReader.titleV2, 255, TextField.ANY);
        } catch (Exception e) {
          titleV2Field = new TextField("Bai hat", "", 255, TextField.ANY);
        }
        try {
          albumV2Field = new TextField("Album", tagReader.albumV2, 255, TextField.ANY);
        } catch (Exception e) {
          albumV2Field = new TextField("Album", "", 255, TextField.ANY);
        }
        StringItem tagV1Item = new StringItem("ID3v1", null);
        StringItem tagV2Item = new StringItem("ID3v2", null);
        form.append(tagV1Item);
        form.append(artistField);
        form.append(titleField);
        form.append(albumField);
        form.append(tagV2Item);
        form.append(artistV2Field);
        form.append(titleV2Field);
        form.append(albumV2Field);
        form.addCommand(backCommand);
        form.addCommand(saveTagCommand);
        form.addCommand(deleteId3v1Command);
        form.addCommand(deleteId3v2Command);
        form.addCommand(id3v1ToId3v2Command);
        form.addCommand(id3v2ToId3v1Command);
        form.setCommandListener(this);
        display.setCurrent(form);
      }
    }
    // Stops a running tag save and drops the editor.
    if (command == tagBackCommand) {
      tagEditor.stop();
      tagEditor = null;
      display.setCurrent(songList);
    }
    if (command == saveTagCommand) {
      // A new TagEditor is filled from the form, so the values on screen are what gets written. The
      // progress screen is sized from the file length cast to int.
      tagEditor = new TagEditor();
      tagEditor.artist = artistField.getString();
      tagEditor.title = titleField.getString();
      tagEditor.album = albumField.getString();
      tagEditor.artistV2 = artistV2Field.getString();
      tagEditor.titleV2 = titleV2Field.getString();
      tagEditor.albumV2 = albumV2Field.getString();
      FileAccess file = new FileAccess(currentPath + songList.getString(songList.getSelectedIndex()));
      progressScreen = new ProgressScreen((int) file.fileSize());
      progressScreen.addCommand(tagBackCommand);
      progressScreen.setCommandListener(this);
      display.setCurrent(progressScreen);
      tagEditor.save(currentPath + songList.getString(songList.getSelectedIndex()), pieceSize);
      System.gc();
    }
    // This and the next three handlers change only the form fields. Nothing reaches the file until
    // saveTagCommand.
    if (command == deleteId3v1Command) {
      artistField.setString("");
      titleField.setString("");
      albumField.setString("");
    }
    if (command == deleteId3v2Command) {
      artistV2Field.setString("");
      titleV2Field.setString("");
      albumV2Field.setString("");
    }
    if (command == id3v1ToId3v2Command) {
      artistV2Field.setString(artistField.getString());
      titleV2Field.setString(titleField.getString());
      albumV2Field.setString(albumField.getString());
    }
    if (command == id3v2ToId3v1Command) {
      artistField.setString(artistV2Field.getString());
      titleField.setString(titleV2Field.getString());
      albumField.setString(albumV2Field.getString());
    }
    if (command == settingsCommand) {
      form = new Form("Cai dat");
      // The field allows 9 digits, the same width as the stored record.
      cutSizeField = new TextField("Cat o doan (byte):", "" + pieceSize, 9, TextField.NUMERIC);
      String[] profiles = { "Motorola", "Samsung", "SonyEricsson & other", "Siemens" };
      profileGroup = new ChoiceGroup("Profile :", Choice.EXCLUSIVE, profiles, null);
      // The stored bytes are used directly as choice indexes, so model[0] must be 0..3 and each
      // codes entry 0..1 for these calls to succeed.
      profileGroup.setSelectedIndex(model[0], true);
      String[] readCharsets = { "Mac dinh (Utf0", "ascii to Utf" };
      charsetReadGroup = new ChoiceGroup("Tu khoa ma hoa doc", Choice.EXCLUSIVE, readCharsets, null);
      charsetReadGroup.setSelectedIndex(codes[0], true);
      String[] writeCharsets = { "Mac dinh (Utf0", "Utf to ascii" };
      charsetWriteGroup = new ChoiceGroup("Tu khoa ma hoa Tag", Choice.EXCLUSIVE, writeCharsets, null);
      charsetWriteGroup.setSelectedIndex(codes[1], true);
      form.append(profileGroup);
      form.append(cutSizeField);
      form.append(charsetReadGroup);
      form.append(charsetWriteGroup);
      form.addCommand(backCommand);
      form.addCommand(saveSettingsCommand);
      form.setCommandListener(this);
      display.setCurrent(form);
    }
    if (command == saveSettingsCommand) {
      // The field allows at most 9 digits, so the padded text in saveSettings always fits the
      // 9-byte load buffer. An empty field keeps the old piece size.
      try {
        pieceSize = Integer.parseInt(cutSizeField.getString());
        pieceSizeText = cutSizeField.getString();
      } catch (NumberFormatException e) {
      }
      // The selected indexes go back into the shared arrays, which saveSettings writes as records
      // 2 and 3.
      model[0] = (byte) profileGroup.getSelectedIndex();
      codes[0] = (byte) charsetReadGroup.getSelectedIndex();
      codes[1] = (byte) charsetWriteGroup.getSelectedIndex();
      saveSettings();
    }
    if (command == aboutCommand) {
      // Running the garbage collector first makes the free-heap figure reflect memory after
      // collection; both heap figures are in whole kilobytes.
      System.gc();
      form = new Form("About");
      StringItem titleItem = new StringItem("MP3 Tools v2.4 ", "Cut + Join + Edit your Mp3s");
      StringItem authorItem = new StringItem("Author        : author01", "Translated  : translator01");
      StringItem totalHeapItem = new StringItem("Tong so heap :", (Runtime.getRuntime().totalMemory() / 1024) + " kb");
      StringItem freeHeapItem = new StringItem("Heap co san", (Runtime.getRuntime().freeMemory() / 1024) + " kb");
      form.append(titleItem);
      form.append(authorItem);
      form.append(totalHeapItem);
      form.append(freeHeapItem);
      form.addCommand(backCommand);
      form.setCommandListener(this);
      display.setCurrent(form);
    }
    if (command == showListCommand) {
      joinList.setCommandListener(this);
      display.setCurrent(joinList);
    }
    // Stores the full path, so the entry stays valid after leaving the directory. Directories are
    // skipped, and the same file may be added more than once.
    if (command == addToListCommand) {
      if (!songList.getString(songList.getSelectedIndex()).endsWith("/")) {
        joinList.append(currentPath + songList.getString(songList.getSelectedIndex()), null);
      }
    }
    // The size check avoids deleting from an empty list, where there is no selection.
    if (command == removeFromListCommand && joinList.size() > 0) {
      joinList.delete(joinList.getSelectedIndex());
    }
    if (command == clearListCommand) {
      joinList.deleteAll();
    }
    // Stops the joiner; no screen change is made here.
    if (command == joinBackCommand) {
      joiner.stop();
    }
    if (command == joinCommand) {
      // Files are passed in list order. The output "glue.mp3" goes into the current directory, and
      // the progress screen starts with a range of 1.
      String[] files = new String[joinList.size()];
      for (int i = 0; i < joinList.size(); i++) {
        files[i] = joinList.getString(i);
      }
      joiner = new Joiner();
      progressScreen = new ProgressScreen(1);
      progressScreen.addCommand(joinBackCommand);
      progressScreen.setCommandListener(this);
      display.setCurrent(progressScreen);
      joiner.join(currentPath + "glue.mp3", files, pieceSize);
    }
  }
}
