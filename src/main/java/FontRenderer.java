import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font, drawn white through a phone font. Anchors are the MIDP ones, VCENTER
 * included.
 */
public final class FontRenderer {
  static FontRenderer defaultFont;
  
  Font font;
  
  int leading = 1;
  
  private FontRenderer(Font font) {
    this.font = font;
  }
  
  static FontRenderer createDefault() {
    // Each call replaces the shared default with a new medium bold system font.
    defaultFont = new FontRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    return defaultFont;
  }
  
  static FontRenderer getDefault() {
    // The default is built only on first use, when nothing has set it yet.
    if (defaultFont == null)
      createDefault(); 
    return defaultFont;
  }
  
  /**
   * Font "2" is the medium one, "3" the small one and "4" the small bold one. The style name
   * repeats the font name.
   */
  static FontRenderer create(String name, String style) {
    // A name that is not a number throws NumberFormatException here. A number other than 2, 3 or 4
    // reaches the IllegalArgumentException below.
    switch (Integer.parseInt(name)) {
      case 2:
        return new FontRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      case 3:
        return new FontRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      case 4:
        return new FontRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    } 
    throw new IllegalArgumentException("no font " + name);
  }
  
  final int getHeight() {
    return this.font.getHeight();
  }
  
  final int stringWidth(String str) {
    return this.font.stringWidth(str);
  }
  
  final int charWidth(char ch) {
    return this.font.charWidth(ch);
  }
  
  final void drawString(Graphics g, String str, int x, int y, int anchor) {
    drawSubstring(g, str, 0, str.length(), x, y, anchor);
  }
  
  final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
    drawString(g, String.valueOf(ch), x, y, anchor);
  }
  
  /**
   * RIGHT and HCENTER shift x by the text width, BOTTOM and VCENTER shift y by the font height;
   * the text is then drawn from its top left corner.
   */
  final void drawSubstring(Graphics g, String str, int offset, int len, int x, int y, int anchor) {
    // The width is taken before any shift. With a width of 40, HCENTER at x=100 draws from 80.
    // With a height of 14, VCENTER moves y up by 7.
    int width = this.font.substringWidth(str, offset, len);
    if ((anchor & Graphics.RIGHT) != 0)
      x -= width; 
    if ((anchor & Graphics.HCENTER) != 0)
      x -= width >> 1; 
    if ((anchor & Graphics.BOTTOM) != 0)
      y -= getHeight(); 
    if ((anchor & Graphics.VCENTER) != 0)
      y -= getHeight() >> 1; 
    // Text is always drawn white, and the caller's colour is put back afterwards. The font is left
    // set to this one.
    int color = g.getColor();
    g.setFont(this.font);
    g.setColor(0xFFFFFF);
    g.drawSubstring(str, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
    g.setColor(color);
  }
}
