/*
 * Builds MP3 files with hand-made ID3v1 and ID3v2 tags around the shared audio, opens them in the
 * tag form through Phone, and checks the six fields, the form's copy and delete commands, what
 * saving writes and how text is read. editTag must run before fields or save, since it starts the
 * phone and opens the form. readingRules uses TagEditor directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** The tag form and its commands, saving tags, the charsets; the rules of d. */
public class TagTest {
  static final byte[] AUDIO = CutTest.SONG;

  /**
   * Title sits at byte 3, artist at 33 and album at 63, each up to 30 bytes. Latin-1 makes é one
   * byte, and the bytes after the album up to 93 are spaces rather than zeros.
   */
  static byte[] id3v1(String title, String artist, String album) {
    byte[] tag = new byte[128];
    System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
    System.arraycopy(title.getBytes(StandardCharsets.ISO_8859_1), 0, tag, 3, title.length());
    System.arraycopy(artist.getBytes(), 0, tag, 33, artist.length());
    System.arraycopy(album.getBytes(), 0, tag, 63, album.length());
    Arrays.fill(tag, 63 + album.length(), 93, (byte) ' ');
    return tag;
  }

  /** An ID3v2 tag of that major version; each frame is an id and its data. */
  static byte[] id3v2(int version, Object... frames) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < frames.length; i += 2) {
      byte[] data = (byte[]) frames[i + 1];
      int n = data.length;
      body.write(((String) frames[i]).getBytes());
      // Frame size: version 4 keeps 7 bits a byte, so a 200-byte frame becomes 0,0,1,72, while
      // version 3 gives 0,0,0,200. Only the low two bytes are filled.
      body.write(version == 4 ? new byte[] { 0, 0, (byte) (n >> 7), (byte) (n & 0x7F) } : new byte[] { 0, 0, (byte) (n >> 8), (byte) n });
      body.write(new byte[2]);
      body.write(data);
    }
    int n = body.size();
    // The tag size is always written 7 bits a byte, in the last two header bytes.
    return Phone.concat(new byte[] { 'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (n >> 7), (byte) (n & 0x7F) }, body.toByteArray());
  }

  static byte[] text(int encoding, String text, String charset) throws Exception {
    // The first byte is the ID3 text encoding: 0 Latin-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8.
    return Phone.concat(new byte[] { (byte) encoding }, text.getBytes(charset));
  }

  private static String[] fields(Phone phone) throws Exception {
    // Order: ID3v1 artist, title and album, then the same three for ID3v2.
    String[] names = { "artistField", "titleField", "albumField", "artistV2Field", "titleV2Field", "albumV2Field" };
    String[] values = new String[6];
    for (int i = 0; i < 6; i++) {
      values[i] = ((TextField) phone.field(names[i])).getString();
    }
    return values;
  }

  private static Phone editTag(String folder, byte[] file) throws Exception {
    Phone.write("c/" + folder + "/song.mp3", file);
    Phone phone = new Phone();
    // Both codes entries go back to 0 on each edit; asciiWritesAByteACharacter and readingRules
    // set one of them to 1 afterwards.
    MP3Tools.codes[0] = 0;
    MP3Tools.codes[1] = 0;
    phone.open("/c/", folder + "/");
    phone.select(MP3Tools.songList, "song.mp3");
    phone.fire("editTagCommand");
    return phone;
  }

  private static void save(Phone phone) throws Exception {
    phone.fire("saveTagCommand");
    // Saving runs in the background; the wait ends when the second progress item shows the done
    // text.
    Phone.waitFor(() -> "Da luu tag".equals(((StringItem) MP3Tools.progressScreen.get(1)).getText()));
  }

  @Test
  public void formShowsBothTagsAndItsCommandsMoveThem() throws Exception {
    // The 200-byte COMM frame comes first, so the text frames are found only if it is skipped by
    // its size. Having no TALB frame leaves the v2 album empty.
    byte[] v2 = id3v2(3, "COMM", new byte[200], "TPE1", text(0, "Artist 2", "UTF-8"), "TIT2", text(1, "\uFEFFTitle 2", "UTF-16LE"));
    Phone phone = editTag("form", Phone.concat(v2, AUDIO, id3v1("Title 1", "Artist 1", "Album 1")));
    assertArrayEquals(new String[] { "Artist 1", "Title 1", "Album 1", "Artist 2", "Title 2", "" }, fields(phone));
    phone.fire("id3v1ToId3v2Command");
    assertArrayEquals(new String[] { "Artist 1", "Title 1", "Album 1", "Artist 1", "Title 1", "Album 1" }, fields(phone));
    phone.fire("deleteId3v1Command");
    assertArrayEquals(new String[] { "", "", "", "Artist 1", "Title 1", "Album 1" }, fields(phone));
    phone.fire("id3v2ToId3v1Command");
    phone.fire("deleteId3v2Command");
    assertArrayEquals(new String[] { "Artist 1", "Title 1", "Album 1", "", "", "" }, fields(phone));
  }

  @Test
  public void saveWritesUtf8TagsAroundTheSameAudio() throws Exception {
    Phone phone = editTag("save", Phone.concat(id3v2(4, "TALB", text(0, "Old", "UTF-8")), AUDIO, id3v1("Old", "", "")));
    ((TextField) phone.field("titleField")).setString("Vi\u1ec7t");
    ((TextField) phone.field("artistV2Field")).setString("Ca s\u0129");
    save(phone);
    byte[] saved = Phone.read("c/save/song.mp3");
    // Header plus body, taken from the low size byte alone; this holds while the new tag body
    // stays under 128 bytes.
    int tag = 10 + saved[9];
    assertEquals(4, saved[3]);
    assertArrayEquals(AUDIO, Arrays.copyOfRange(saved, tag, saved.length - 128));
    // Việt is six UTF-8 bytes (1+1+3+1), read from the title slot 125 bytes before the end.
    assertArrayEquals("Vi\u1ec7t".getBytes("UTF-8"), Arrays.copyOfRange(saved, saved.length - 125, saved.length - 119));
    // No leftover file with an x added to the name.
    assertFalse(Phone.file("c/save/song.mp3x").exists());
    phone.fire("editTagCommand");
    // The v2 album Old survives the save, though it was never edited.
    assertArrayEquals(new String[] { "", "Vi\u1ec7t", "", "Ca s\u0129", "", "Old" }, fields(phone));
  }

  @Test
  public void emptiedTagsLeaveTheAudioAlone() throws Exception {
    Phone phone = editTag("empty", Phone.concat(id3v2(3, "TIT2", text(0, "T", "UTF-8")), AUDIO, id3v1("T", "A", "B")));
    phone.fire("deleteId3v1Command");
    phone.fire("deleteId3v2Command");
    save(phone);
    // With both tags emptied, the file is the bare audio.
    assertArrayEquals(AUDIO, Phone.read("c/empty/song.mp3"));
  }

  @Test
  public void asciiWritesAByteACharacter() throws Exception {
    Phone phone = editTag("ascii", AUDIO);
    MP3Tools.codes[1] = 1;
    ((TextField) phone.field("titleField")).setString("Caf\u00e9");
    ((TextField) phone.field("titleV2Field")).setString("Caf\u00e9");
    save(phone);
    byte[] saved = Phone.read("c/ascii/song.mp3");
    byte[] cafe = { 'C', 'a', 'f', (byte) 0xE9 };
    // The whole prefix is compared: one TIT2 frame, encoding 0, with é written as the single byte
    // 0xE9.
    assertArrayEquals(Phone.concat(id3v2(4, "TIT2", Phone.concat(new byte[1], cafe)), AUDIO), Arrays.copyOf(saved, saved.length - 128));
    assertArrayEquals(cafe, Arrays.copyOfRange(saved, saved.length - 125, saved.length - 121));
  }

  @Test
  public void readingRules() throws Exception {
    new Phone();
    MP3Tools.codes[0] = 1;
    // TPE1 in UTF-16BE follows a 200-byte COMM frame whose version 4 size reads 0,0,1,72.
    byte[] v24 = id3v2(4, "COMM", new byte[200], "TPE1", text(2, "Ng\u01b0\u1eddi", "UTF-16BE"), "TALB", text(3, "\u00c1", "UTF-8"));
    Phone.write("c/rules/v24.mp3", Phone.concat(v24, AUDIO, id3v1("Caf\u00e9", "", "")));
    TagEditor tags = new TagEditor();
    tags.readId3v1("/c/rules/v24.mp3");
    tags.readId3v2("/c/rules/v24.mp3");
    // one byte a character: UTF-8's two bytes of \u00c1 are two characters
    assertArrayEquals(new String[] { "", "Caf\u00e9", "", "Ng\u01b0\u1eddi", null, "\u00c3\u0081" }, new String[] { tags.artist, tags.title, tags.album, tags.artistV2, tags.titleV2, tags.albumV2 });
    // A missing v2 frame reads as null, while empty v1 fields read as empty strings. A file with
    // no tags leaves all six fields null.
    Phone.write("c/rules/none.mp3", AUDIO);
    tags = new TagEditor();
    tags.readId3v1("/c/rules/none.mp3");
    tags.readId3v2("/c/rules/none.mp3");
    assertArrayEquals(new String[6], new String[] { tags.artist, tags.title, tags.album, tags.artistV2, tags.titleV2, tags.albumV2 });
  }
}
