/*
 * Checks the track screen, the VBR and CBR cuts, the properties screen and Mp3Info's header
 * decoding against files built from repeated frame headers. MPEG1_128 decodes in
 * Mp3Info.readHeader as version 3, layer 3, bitrate index 9 (128) and rate index 1 (48000 Hz).
 * That gives 1152 / 8 * 1000 * 128 / 48000 = 384 bytes a frame and 1152 / 48000 s = 24 ms. The cut
 * helper calls VbrCutter directly, so its timing is checked without the screens.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** The track screen, the VBR and CBR cuts, the properties; the rules of e and h. */
public class CutTest {
  /** MPEG 1 Layer III, 128 kbps, 48 kHz: 384 bytes, 24 ms a frame. */
  static final int    MPEG1_128 = 0xFFFB9400;
  /** 84 frames: 2016 ms. */
  static final byte[] SONG      = Phone.frames(MPEG1_128, 384, 84);

  private static String text(Form form, int item) {
    return ((StringItem) form.get(item)).getText();
  }

  @Test
  public void trackScreenMarksAVbrCut() throws Exception {
    Phone.write("c/vbr/song.mp3", SONG);
    Phone phone = new Phone();
    phone.open("/c/", "vbr/", "song.mp3");
    Form track = (Form) phone.screen();
    assertEquals("song.mp3", track.getTitle());
    assertEquals("128 kbps", text(track, 0));
    // 84 * 384 = 32256 bytes * 8 / 128 kbps gives 2016 ms, so the end gauge stops at 2 seconds.
    assertTrue(text(track, 1).contains("2016 ms"));
    ((Gauge) track.get(2)).setValue(1);
    phone.fire("cutMp3FromInfoCommand");
    assertEquals("1000", ((TextField) phone.field("startField")).getString());
    assertEquals("2000", ((TextField) phone.field("endField")).getString());
    assertEquals("128", ((TextField) phone.field("bitrateField")).getString());
    phone.fire("cutConfirmCommand");
    // Frame 41 starts at 984 ms, before the 1000 ms mark, and the loop ends once time reaches 2016
    // ms, past the 2000 ms end.
    Phone.waitFor(() -> Phone.listed("song_cut.mp3"));
    // frames 42 (1008 ms) to 83 (1992 ms)
    assertArrayEquals(Arrays.copyOfRange(SONG, 42 * 384, 84 * 384), Phone.read("c/vbr/song_cut.mp3"));
    phone.fire("vbrBackCommand");
    assertSame(MP3Tools.songList, phone.screen());
  }

  @Test
  public void trackScreenBackAndUnreadableFile() throws Exception {
    Phone.write("c/track/song.mp3", SONG);
    Phone.write("c/track/notes.txt", "no frames here".getBytes());
    Phone phone = new Phone();
    phone.open("/c/", "track/", "song.mp3");
    phone.fire("cutInfoBackCommand");
    assertSame(MP3Tools.songList, phone.screen());
    // notes.txt has no 0xFF byte and so no frame sync; Mp3Info leaves the bitrate at 0,
    // TrackInfo.load throws, and the list must stay on screen.
    phone.open("notes.txt");
    assertSame(MP3Tools.songList, phone.screen());
  }

  @Test
  public void cbrCutFromTheListCountsBytesAfterTheId3v2Tag() throws Exception {
    // ID3v2.3 tag with synchsafe size 20 and no footer flag; id3v2Size gives 10 + 20 = 30 bytes to
    // skip before the first frame.
    byte[] tag = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20 };
    Phone.write("c/cbr/song.mp3", Phone.concat(tag, new byte[20], SONG));
    Phone.write("c/cbr/long.mp3", SONG);
    Phone phone = new Phone();
    phone.open("/c/", "cbr/");
    // 1000 ms / 8 * 128 kbps = 16000 bytes from the first frame on
    cbrCut(phone, "song", "2000");
    assertArrayEquals(Arrays.copyOfRange(SONG, 16000, 32000), Phone.read("c/cbr/song_cut.mp3"));
    // an end past 2147483 ms still counts in int range: all to the end of the file
    cbrCut(phone, "long", "2200000");
    // FileAccess.copy stops at the end of the input, so the output is 32256 - 16000 bytes.
    assertArrayEquals(Arrays.copyOfRange(SONG, 16000, SONG.length), Phone.read("c/cbr/long_cut.mp3"));
  }

  private static void cbrCut(Phone phone, String name, String end) throws Exception {
    phone.select(MP3Tools.songList, name + ".mp3");
    phone.fire("cutMp3Command");
    ((ChoiceGroup) phone.field("cutOptions")).setSelectedIndex(0, false);
    ((TextField) phone.field("startField")).setString("1000");
    ((TextField) phone.field("endField")).setString(end);
    phone.fire("cutConfirmCommand");
    Phone.waitFor(() -> Phone.listed(name + "_cut.mp3"));
  }

  @Test
  public void propertiesShowTheFrameAndSize() throws Exception {
    Phone.write("c/props/song.mp3", SONG);
    Phone phone = new Phone();
    phone.open("/c/", "props/");
    phone.select(MP3Tools.songList, "song.mp3");
    phone.fire("fileOptionsCommand");
    phone.choose("optionsList", "Thuoc tinh", "okOptionsCommand");
    Form props = (Form) phone.screen();
    String[] shown = new String[5];
    for (int i = 0; i < 5; i++) {
      shown[i] = text(props, i);
    }
    // Bits 6-7 of the header are 0, so the mode is Stereo; the 32256 bytes equal 31 when divided
    // by 1024 and rounded down.
    assertArrayEquals(new String[] { "128 kbps", "MPEG 1", "Layer III", "Stereo", "31 kb" }, shown);
  }

  private static String info(int header) throws Exception {
    // One 8-byte frame; readHeader is tried at offsets 0 to 4, and the first header found wins.
    Phone.write("c/headers/x.mp3", Phone.frames(header, 8, 1));
    Mp3Info info = new Mp3Info();
    info.read("/c/headers/x.mp3");
    return info.bitrate + " " + info.versionName() + ", " + info.layerName() + ", " + info.channelName();
  }

  @Test
  public void headerTables() throws Exception {
    new Phone();
    assertEquals("448 MPEG 1, Layer I, Mono", info(0xFFFFE0C0));
    assertEquals("384 MPEG 1, Layer II, Dual channel", info(0xFFFDE080));
    assertEquals("320 MPEG 1, Layer III, Stereo", info(0xFFFBE000));
    assertEquals("256 MPEG 2, Layer I, Joint stereo", info(0xFFF7E040));
    assertEquals("64 MPEG 2, Layer III, Joint stereo", info(0xFFF38440));
    // Only 11 sync bits are checked: (h >>> 21) is 0x7FF, version bits 0 (MPEG 2.5), layer 2,
    // bitrate index 3 in the last row, which is 24.
    assertEquals("24 MPEG 2.5, Layer II, Stereo", info(0xFFE53000));
    // a reserved version and a bad bitrate are no frames
    assertEquals("0 Khong tim thay, Khong tim thay, Khong tim thay", info(0xFFEB9400));
    assertEquals("0 Khong tim thay, Khong tim thay, Khong tim thay", info(0xFFFBF400));
  }

  private static int cuts;

  private static byte[] cut(byte[] input, int start, int end, int pieceSize) throws Exception {
    Phone.write("c/timing/in.mp3", input);
    String name = "out" + ++cuts + ".mp3";
    // startCut reads progressScreen, so it is set first; its range is in ms to match VbrCutter's
    // progress.
    MP3Tools.progressScreen = new ProgressScreen(end);
    VbrCutter cutter = new VbrCutter();
    cutter.cut("/c/timing/in.mp3", start, end, pieceSize);
    // Set after cut: run polls until nameWrite is set and only then opens the output.
    cutter.nameWrite = name;
    Phone.waitFor(() -> Phone.listed(name));
    return Phone.read("c/timing/" + name);
  }

  @Test
  public void vbrTimingFollowsEachFrame() throws Exception {
    new Phone();
    // MPEG 2 Layer III, 64 kbps, 24 kHz: 192 bytes, 24 ms; frames at 48, 72 and 96 ms
    byte[] mpeg2 = Phone.frames(0xFFF384C0, 192, 10);
    // A 100-byte buffer is smaller than a frame, so each frame is copied across refills; the frame
    // at 120 ms is not copied because the loop stops once time reaches the end.
    assertArrayEquals(Arrays.copyOfRange(mpeg2, 2 * 192, 5 * 192), cut(mpeg2, 48, 120, 100));
    // 128 and 320 kbps frames in turn, 24 ms each; frames at 24 and 48 ms
    byte[] slow = Phone.frames(MPEG1_128, 384, 1), fast = Phone.frames(0xFFFBE400, 960, 1);
    byte[] vbr = Phone.concat(slow, fast, slow, fast);
    assertArrayEquals(Phone.concat(fast, slow), cut(vbr, 24, 72, 1000));
  }

  @Test
  public void stoppedCutWritesNothing() throws Exception {
    Phone.write("c/stop/song.mp3", SONG);
    new Phone();
    MP3Tools.progressScreen = new ProgressScreen(1000);
    CbrCutter cutter = new CbrCutter();
    cutter.cut("/c/stop/song.mp3", 0, 1000, 100, (byte) 0);
    // stop comes before nameWrite is set, so run returns either in its wait loop or at the stopped
    // check right after it, before any file is created.
    cutter.stop();
    cutter.nameWrite = "song_cut.mp3";
    Thread.sleep(200);
    assertFalse(Phone.file("c/stop/song_cut.mp3").exists());
  }
}
