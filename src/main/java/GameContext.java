/*
 * Holds application-wide settings and shared helpers. The constructor picks a language from the
 * device locale, then overrides it and every other setting with the 12-byte record that save
 * writes, and loads the common strings; any failure leaves the defaults. Static helpers wrap text
 * to a pixel width, scale coordinates, and decode a PNG several times with one palette entry
 * recoloured by patching the bytes in memory. loadText reads one section of the current language's
 * text resource, so a language change means reloading strings.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameContext {
  /**
   * Pitch reads these to skip sprites that would be drawn off screen.
   */
  public static int width;
  public static int height;
  public byte matchMinutes;
  public boolean soundEnabled;
  public boolean vibrationEnabled;
  public byte bestTotal;
  public byte bestMatch;
  public boolean trainingWon;
  public boolean[] unlocked = new boolean[4];
  private byte team = 1;
  private byte opponent = 0;
  public String[] strings;
  /**
   * A proportional, plain, small system font; its height becomes MenuScreen's line height.
   */
  public Font font = Font.getFont(64, 0, 8);
  public int fontBaseline = this.font.getBaselinePosition();
  public int fontAscent = this.fontHeight - this.fontBaseline >> 1;
  public int fontHeight = font.getHeight();
  public Display display;
  public byte language;
  public boolean localeSet;
  public SoundPlayer sound;
  
  public GameContext() {
    this.fontAscent = 0;
    this.matchMinutes = 2;
    this.soundEnabled = true;
    this.vibrationEnabled = true;
    this.bestTotal = 0;
    this.bestMatch = 0;
    this.trainingWon = false;
    this.unlocked[0] = false;
    this.unlocked[1] = false;
    this.unlocked[2] = false;
    this.unlocked[3] = false;
    
    String locale = System.getProperty("microedition.locale");
    // Only the five listed prefixes count as a recognised locale. A missing or other locale falls
    // back to language 0 with localeSet false.
    localeSet = true;
    if (locale == null) {
      language = 0;
      localeSet = false;
    } else if (locale.startsWith("en")) {
      language = 0;
    } else if (locale.startsWith("de")) {
      language = 1;
    } else if (locale.startsWith("fr")) {
      language = 2;
    } else if (locale.startsWith("it")) {
      language = 3;
    } else if (locale.startsWith("es")) {
      language = 4;
    } else {
      localeSet = false;
      language = 0;
    } 
    try {
      RecordStore rs;
      // With create set to false, a missing store throws and the catch keeps the defaults. Saved
      // values replace everything above, including the language derived from the locale.
      if ((rs = RecordStore.openRecordStore("prefs", false)) != null) {
        // The byte order must match save: flags are stored as 0 or 1, and language, matchMinutes,
        // bestTotal and bestMatch as raw bytes.
        byte[] buf = rs.getRecord(1);
        localeSet = toBoolean(buf[0]);
        language = buf[1];
        matchMinutes = buf[2];
        soundEnabled = toBoolean(buf[3]);
        vibrationEnabled = toBoolean(buf[4]);
        bestTotal = buf[5];
        bestMatch = buf[6];
        trainingWon = toBoolean(buf[7]);
        unlocked[0] = toBoolean(buf[8]);
        unlocked[1] = toBoolean(buf[9]);
        unlocked[2] = toBoolean(buf[10]);
        unlocked[3] = toBoolean(buf[11]);
        rs.closeRecordStore();
      } 
    } catch (Exception e) {}

    try {
      this.sound = new SoundPlayer(this);
      // Section 4 holds the shared strings; MenuScreen takes its footer label from entry 4.
      this.strings = loadText(4);
    } catch (Exception e) {}
  }

  public final void setLanguage(int lang) {
    // Counts as an explicit choice even when the language is unchanged, in which case the strings
    // are not reloaded.
    localeSet = true;
    if (this.language == (byte)lang)
      return; 
    this.language = (byte)lang;
    try {
      this.strings = loadText(4);
    } catch (Exception e) {}
  }
  
  public final void save() {
    try {
      RecordStore rs;
      if ((rs = RecordStore.openRecordStore("prefs", true)) != null) {
        byte[] buf = new byte[12];
        buf[0] = toByte(localeSet);
        buf[1] = language;
        buf[2] = matchMinutes;
        buf[3] = toByte(soundEnabled);
        buf[4] = toByte(vibrationEnabled);
        buf[5] = bestTotal;
        buf[6] = bestMatch;
        buf[7] = toByte(trainingWon);
        buf[8] = toByte(unlocked[0]);
        buf[9] = toByte(unlocked[1]);
        buf[10] = toByte(unlocked[2]);
        buf[11] = toByte(unlocked[3]);
        // The first record added to a new store gets ID 1. That is the ID the constructor reads
        // and later saves overwrite.
        if (rs.getNumRecords() == 0) {
          rs.addRecord(buf, 0, buf.length);
        } else {
          rs.setRecord(1, buf, 0, buf.length);
        } 
        rs.closeRecordStore();
      } 
    } catch (Exception e) {}
  }

  private boolean toBoolean(byte b) {
    if (b == 0)
      return false; 
    return true;
  }
  
  private byte toByte(boolean val) {
    if (val)
      return 1; 
    return 0;
  }
  
  public final byte getTeam() {
    return this.team;
  }
  
  public final byte getOpponent() {
    return this.opponent;
  }
  
  public final void setPair(int team, int opponent) {
    this.team = (byte)team;
    this.opponent = (byte)opponent;
  }
  
  // Splits text into lines that fit maxWidth; '|' forces a line break.
  public static final String[] wrapText(String text, int maxWidth, Font font) {
    Vector lines = new Vector();
    int len = text.length();
    int start = 0;
    int lastSpace = 0;
    for (int i = 0; i < len; i++) {
      char ch = text.charAt(i);
      // fits is set on the last character and on hyphens, so that character is counted in the
      // measured span; spaces and '|' are measured without themselves.
      byte fits = (i + 1 == len || ch == '-') ? (byte)1 : (byte)0;
      if (ch == ' ' || fits != 0 || ch == '|') {
        int span;
        // While the span still fits, the break point moves forward and scanning continues. A '|'
        // forces a break even when the text fits.
        if ((span = font.substringWidth(text, start, (fits != 0) ? (1 + i - start) : (i - start))) < maxWidth) {
          lastSpace = i;
          if (ch != '|')
            continue; 
        } 
        // A single word wider than maxWidth has no earlier break point, so the line is cut at the
        // current character, or after it when it is the last one.
        if (lastSpace == start)
          lastSpace = (i + 1 == len) ? len : i; 
        // A break after a hyphen keeps the hyphen on the line, while a break at a space or '|'
        // drops that character.
        lines.addElement(text.substring(start, (((lastSpace < len) ? text.charAt(lastSpace) : '\0') == '-') ? lastSpace + 1 : lastSpace));
        // Spaces and '|' after the break are skipped, and each extra '|' adds an empty line.
        // Example: "a||b" yields "a", "", "b".
        if ((i = lastSpace + 1) < len)
          for (char c = text.charAt(i); c == ' ' || c == '|'; c = text.charAt(i)) {
            if (c == '|')
              lines.addElement(new String()); 
            if (++i >= len)
              break; 
          }  
        start = i;
        lastSpace = i;
      } 
    } 
    // Whatever follows the last break becomes the final line.
    if (start < len)
      lines.addElement(text.substring(start, len)); 
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++)
      result[i] = (String)lines.elementAt(i); 
    return result;
  }
  
  public static final int approach(int x) {
    // Scales by 230/256, so 256 becomes 230.
    return x * 230 >> 8;
  }
  
  public static final int recede(int y) {
    // Scales by 280/256 and adds 2, so 256 becomes 282.
    return 2 + (y * 280 >> 8);
  }
  
  public static final String replaceMarker(String str, String target, String replacement) {
    int index;
    // Returns str itself when target does not occur.
    if ((index = str.indexOf(target)) == -1)
      return str; 
    return (new StringBuffer()).append(str.substring(0, index)).append(replacement).append(str.substring(index + target.length())).toString();
  }
  
  // Replaces the pure-blue palette entry in the PNG's PLTE chunk with each colour
  // and recomputes the chunk CRC before decoding the image.
  public static final void loadRecoloredImages(Image[] images, String path, int[] colors) throws Exception {
    // Builds the standard reflected CRC-32 table, the checksum PNG stores after each chunk.
    long[] crcTable = new long[256];
    for (int i = 0; i < 256; i++) {
      long crc = i;
      for (int j = 0; j < 8; j++) {
        if ((crc & 0x1L) != 0L) {
          crc = 0xEDB88320L ^ crc >> 1;
        } else {
          crc >>= 1;
        } 
      } 
      crcTable[i] = crc;
    } 
    InputStream is = Class.forName("GameContext").getResourceAsStream(path);
    // The whole resource is read into this fixed buffer, and the loop ends when read returns -1.
    byte[] buf = new byte[2730];
    int total = 0;
    int len;
    do {
      if ((len = is.read(buf, total, buf.length - total)) > 0)
        total += len; 
    } while (len >= 0);
    is.close();
    int pixelOffset = -1;
    for (int img = 0; img < images.length; img++) {
      // The walk starts after the 8-byte PNG signature. Each chunk is a length, a type, the data,
      // then a 4-byte CRC.
      int pos = 8;
      while (pos < total) {
        int chunkLen = (int)readBigEndianInt(buf, pos);
        pos += 4;
        int chunkType = (int)readBigEndianInt(buf, pos);
        pos += 4;
        if (chunkType == 1347179589) {
          int color = colors[img];
          // The matching entry is searched for only on the first image, because recolouring
          // overwrites it; later images reuse the same offset. If several entries match, the last
          // one is used.
          if (pixelOffset == -1)
            for (int i = 0; i < chunkLen; i += 3) {
              if (buf[pos + i] == 0 && buf[pos + i + 1] == 0 && buf[pos + i + 2] == -1)
                pixelOffset = i; 
            }  
          buf[pos + pixelOffset] = (byte)(color >> 16 & 0xFF);
          buf[pos + pixelOffset + 1] = (byte)(color >> 8 & 0xFF);
          buf[pos + pixelOffset + 2] = (byte)(color & 0xFF);
          // The CRC covers the type and the data, starting 4 bytes before pos, and is written
          // directly after the data.
          writeCrc(crcTable, buf, pos - 4, chunkLen + 4);
        } 
        // Skips both the chunk data and its CRC.
        pos += chunkLen + 4;
      } 
      // Each image is decoded from the buffer as patched so far, so image n carries colors[n].
      images[img] = Image.createImage(buf, 0, total);
    } 
  }
  
  private static long readBigEndianInt(byte[] data, int offset) {
    // Converts each signed byte to 0..255 before shifting, so bytes of 0x80 or above do not
    // sign-extend.
    return ((data[offset] >= 0) ? (long) data[offset] : (256 + data[offset])) << 24 | ((data[offset + 1] >= 0) ? (long) data[offset + 1] : (256 + data[offset + 1])) << 16 | ((data[offset + 2] >= 0) ? (long) data[offset + 2] : (256 + data[offset + 2])) << 8 | ((data[offset + 3] >= 0) ? (long) data[offset + 3] : (256 + data[offset + 3]));
  }
  
  private static void writeCrc(long[] crcTable, byte[] data, int offset, int len) {
    // Starts from all ones and XORs with all ones at the end, as CRC-32 requires; the result is
    // stored big-endian.
    long crc = 4294967295L;
    for (int i = 0; i < len; i++)
      crc = crcTable[(int)(crc & 255L) ^ ((data[i + offset] >= 0) ? data[i + offset] : (256 + data[i + offset]))] ^ crc >> 8L; 
    crc ^= 4294967295L;
    data[offset + len] = (byte)(int)(crc >> 24L & 255L);
    data[offset + len + 1] = (byte)(int)(crc >> 16L & 255L);
    data[offset + len + 2] = (byte)(int)(crc >> 8L & 255L);
    data[offset + len + 3] = (byte)(int)(crc & 255L);
  }
  
  public final String[] loadText(int section) throws Exception {
    DataInputStream in;
    // The resource starts with a section count followed by that many byte sizes, and the sizes
    // before the requested section are summed. Example: sizes 10, 20, 30 with section 2 skip 30
    // bytes.
    int[] sizes = new int[(in = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/s").append(this.language).toString()))).readInt()];
    int offset = 0;
    for (int i = 0; i < sizes.length; i++) {
      sizes[i] = in.readInt();
      if (i < section)
        offset += sizes[i]; 
    } 
    in.readFully(new byte[offset]);
    // The chosen section begins with its string count, followed by that many strings in writeUTF
    // format.
    String[] result = new String[in.readInt()];
    for (int i = 0; i < result.length; i++)
      result[i] = in.readUTF(); 
    in.close();
    return result;
  }
}
