import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's resources from the jar (tables, byte data, texts, images), random numbers, line
 * wrapping and the record stores. A resource name is its path in the jar, with the leading '/'
 * added when missing. Tables are UTF-8 text, one row a line and the cells split by tabs (an
 * empty cell stays).
 */
public final class Resources {
  static final Resources instance = new Resources();
  
  static Random random;
  
  static Hashtable stores;
  
  static void init() {
    random = new Random();
  }
  
  static void release() {
    random = null;
  }
  
  /**
   * A key made from the ints, written in decimal and joined by '_'. It is not turned into text.
   */
  static String decode(int[] data) {
    // data needs at least one int, because an empty array throws here. {1, -2, 3} gives "1_-2_3".
    String key = "" + data[0];
    for (int i = 1; i < data.length; i++)
      key = key + "_" + data[i]; 
    return key;
  }
  
  static int random(int bound) {
    // The unsigned shift clears the sign bit, so the result lies in 0 to bound-1. A bound of zero
    // throws ArithmeticException.
    return (random.nextInt() >>> 1) % bound;
  }
  
  static Image loadImage(String name) throws IOException {
    return Image.createImage(name);
  }
  
  private static InputStream open(String name) {
    // The name must not be empty, because charAt(0) throws on it.
    if (name.charAt(0) != '/')
      name = "/" + name; 
    return Resources.class.getResourceAsStream(name);
  }
  
  final boolean exists(String name) {
    InputStream in = open(name);
    if (in == null)
      return false; 
    try {
      // Only the resource's presence matters, so a failing close is ignored.
      in.close();
    } catch (IOException ex) {} 
    return true;
  }
  
  /**
   * The whole resource, or null when it is missing.
   */
  final byte[] loadBytes(String name) {
    InputStream in = open(name);
    if (in == null)
      return null; 
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      // read returns -1 at the end of the stream, which ends the loop.
      while ((n = in.read(buf)) > 0)
        out.write(buf, 0, n); 
      in.close();
      return out.toByteArray();
    } catch (IOException ex) {
      // A read error gives null, the same as a missing resource.
      return null;
    } 
  }
  
  final String loadText(String name) {
    byte[] data = loadBytes(name);
    if (data == null)
      return null; 
    try {
      return new String(data, "UTF-8");
    } catch (IOException ex) {
      return null;
    } 
  }
  
  final String[][] loadTable(String name) {
    String text = loadText(name);
    if (text == null)
      return null; 
    // Only one trailing '\n' is dropped, so the text does not end in an empty row. Rows split on
    // '\n' only, so a '\r' stays at the end of its row's last cell.
    if (text.endsWith("\n"))
      text = text.substring(0, text.length() - 1); 
    String[] rows = split(text, '\n');
    String[][] table = new String[rows.length][];
    for (int i = 0; i < rows.length; i++)
      table[i] = split(rows[i], '\t'); 
    return table;
  }
  
  /**
   * Separators at either end give empty parts. "a\t" gives "a" and "", and an empty text gives one
   * empty part.
   */
  private static String[] split(String text, char separator) {
    Vector parts = new Vector();
    int from = 0, to;
    while ((to = text.indexOf(separator, from)) >= 0) {
      parts.addElement(text.substring(from, to));
      from = to + 1;
    } 
    parts.addElement(text.substring(from));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }
  
  /**
   * Splits the text into lines no wider than width, breaking at spaces where it can. With breaks
   * set, '\r' and '\n' end a line, so two in a row leave an empty line.
   */
  static String[] wrapText(String text, FontRenderer font, int width, boolean breaks) {
    Vector lines = new Vector();
    String line = "";
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == '\r' || ch == '\n') {
        if (breaks) {
          lines.addElement(line);
          line = "";
          continue;
        } 
        ch = ' ';
      } 
      line = line + ch;
      // A single character wider than width stays alone on its line, so each step keeps at least
      // one character and the loop moves on.
      if (font.stringWidth(line) > width && line.length() > 1) {
        // After a space, the break falls before that space. Otherwise it falls at the last space.
        // "aaaa bbbb c" cuts at 9, giving "aaaa bbbb" and "c".
        int cut = ch == ' ' ? line.length() - 1 : line.lastIndexOf(' ');
        // With no space past index 0, the break falls just before the newest character.
        if (cut <= 0)
          cut = line.length() - 1; 
        lines.addElement(line.substring(0, cut));
        line = line.substring(line.charAt(cut) == ' ' ? cut + 1 : cut);
      } 
    } 
    // A trailing empty line is left out, so text ending in a break gives no empty last line.
    if (line.length() > 0)
      lines.addElement(line); 
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
  
  static void openStore() {
    // Stores opened by name stay here until closeStore, so each one is opened once.
    stores = new Hashtable();
  }
  
  static void closeStore() {
    Enumeration e = stores.elements();
    while (e.hasMoreElements()) {
      try {
        ((RecordStore)e.nextElement()).closeRecordStore();
      } catch (Exception ex) {} 
    } 
    stores.clear();
  }
  
  /**
   * openStore must have run first, or stores is null.
   */
  private static RecordStore store(String name) throws Exception {
    RecordStore rs = (RecordStore)stores.get(name);
    if (rs == null) {
      rs = RecordStore.openRecordStore(name, true);
      stores.put(name, rs);
    } 
    return rs;
  }
  
  /**
   * The store's one record, or null while it holds none.
   */
  static byte[] readRecord(String name) throws Exception {
    RecordStore rs = store(name);
    if (rs.getNumRecords() == 0)
      return null; 
    // writeRecord adds a record only to an empty store, so the one record written to a new store
    // sits at id 1.
    return rs.getRecord(1);
  }
  
  static void writeRecord(String name, byte[] data) throws Exception {
    RecordStore rs = store(name);
    if (rs.getNumRecords() == 0) {
      rs.addRecord(data, 0, data.length);
    } else {
      rs.setRecord(1, data, 0, data.length);
    } 
  }
}
