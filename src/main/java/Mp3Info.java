/** MP3 info: the first MPEG audio frame header of a file, after its ID3v2 tag. */
public class Mp3Info {
  private static final int[][] BITRATES = {
      { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 }, // MPEG 1, Layer I
      { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 }, // MPEG 1, Layer II
      { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }, // MPEG 1, Layer III
      { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 }, // MPEG 2 and 2.5, Layer I
      { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } }; // MPEG 2 and 2.5, Layers II, III
  private static final int[]    RATES    = { 44100, 48000, 32000 };
  private static final String[] VERSIONS = { "MPEG 2.5", "", "MPEG 2", "MPEG 1" };
  private static final String[] LAYERS   = { "", "Layer I", "Layer II", "Layer III" };
  private static final String[] MODES    = { "Stereo", "Joint stereo", "Dual channel", "Mono" };
  private static final String   NONE     = "Khong tim thay";
  /** Bitrate in kbps; 0 when no frame was found. */
  public int                    bitrate;
  /** Version bits (0 MPEG 2.5, 2 MPEG 2, 3 MPEG 1), layer (1..3), channel mode; -1 when none. */
  private int                   version  = -1, layer, mode;
  /** Sample rate in Hz, samples a frame, length of the frame in bytes. */
  int                           rate, samples, length;

  /** Reads the first frame header of the file; on none the bitrate stays 0. */
  public void read(String path) {
    try {
      byte[] buf = new FileAccess(path).read(TagEditor.id3v2Size(path), 8192);
      for (int i = 0; i + 4 <= buf.length; i++) {
        if (readHeader(buf, i)) {
          return;
        }
      }
    } catch (Exception ex) {
      System.out.println("" + ex);
    }
  }

  /** Reads the 4 bytes at off as a frame header; false when they are not one. */
  boolean readHeader(byte[] buf, int off) {
    int h = TagEditor.readInt(buf, off);
    int v = (h >> 19) & 3, l = 4 - ((h >> 17) & 3), br = (h >> 12) & 15, sr = (h >> 10) & 3;
    if ((h >>> 21) != 0x7FF || v == 1 || l == 4 || br == 0 || br == 15 || sr == 3) {
      return false;
    }
    version = v;
    layer = l;
    mode = (h >> 6) & 3;
    bitrate = BITRATES[v == 3 ? l - 1 : (l == 1 ? 3 : 4)][br];
    rate = RATES[sr] >> (v == 3 ? 0 : (v == 2 ? 1 : 2));
    samples = l == 1 ? 384 : (l == 3 && v != 3 ? 576 : 1152);
    int padding = (h >> 9) & 1;
    length = l == 1 ? (12000 * bitrate / rate + padding) * 4 : samples / 8 * 1000 * bitrate / rate + padding;
    return true;
  }

  /** The MPEG version. */
  public String versionName() {
    return version < 0 ? NONE : VERSIONS[version];
  }

  /** The layer. */
  public String layerName() {
    return version < 0 ? NONE : LAYERS[layer];
  }

  /** The channel mode. */
  public String channelName() {
    return version < 0 ? NONE : MODES[mode];
  }
}
