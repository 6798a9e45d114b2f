/*
 * Static toolkit for a full-screen 240 by 320 MIDP game covering screen setup, key mapping,
 * resource and image loading, pixel processing, clipped drawing, text and bitmap digits, random
 * numbers, sorting, binary serialization and record-store saves. start must run first, because it
 * stores the MIDlet that vibrate and openUrl use and creates the default clipRect. Image loaders
 * read PNG bytes from the jar or a ResourcePack and can rebuild them as ARGB arrays for alpha
 * masks, transparency and scaling. The read and write helpers share one length-prefixed big-endian
 * layout, so data written by a write method reads back with its matching read method. split,
 * splitWrapped, drawNumber and sortIndexed reuse static scratch buffers between calls.
 */
package app.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtils implements Drawable, GameController {

  /**
   * The one small system font used by every text routine here; splitWrapped measures with it and
   * drawTextClipped draws with it, so wrapping widths match drawn widths.
   */
  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  static {
    // Measures two sample characters once when the class loads and discards the widths.
    font.stringWidth("\u6d4b");
    font.stringWidth("9");
  }

  public static final int fontHeight = font.getHeight();

  /**
   * Set only by start; openUrl returns without acting while this is null, and vibrate looks up the
   * Display from it.
   */
  private static MIDlet midlet = null;

  /**
   * Upper bounds that start clamps width and height to.
   */
  public static int maxWidth = 240, maxHeight = 320;

  /**
   * Working screen size; start copies it into the default clipRect.
   */
  public static int width = 240, height = 320;

  public static int offsetX = 0;

  public static int offsetY = 0;

  /**
   * Default clip as {x, y, width, height}, the same four-short layout every clip argument of the
   * drawing helpers uses; built once by the first start call.
   */
  private static short[] clipRect = null;

  public static boolean paused = false;

  /**
   * Key codes that keyToIndex compares against: digits use the Canvas constants, pound and star
   * their character codes.
   */
  private static int key0 = Canvas.KEY_NUM0;

  private static int key1 = Canvas.KEY_NUM1;

  private static int key2 = Canvas.KEY_NUM2;

  private static int key3 = Canvas.KEY_NUM3;

  private static int key4 = Canvas.KEY_NUM4;

  private static int key5 = Canvas.KEY_NUM5;

  private static int key6 = Canvas.KEY_NUM6;

  private static int key7 = Canvas.KEY_NUM7;

  private static int key8 = Canvas.KEY_NUM8;

  private static int key9 = Canvas.KEY_NUM9;

  private static int keyPound = '#';

  private static int keyStar = '*';

  /**
   * Negative codes for the up, down, left, right, fire, soft-left, soft-right and extra keys, as
   * keyToIndex maps them.
   */
  private static int keyUp = -1;

  private static int keyDown = -2;

  private static int keyLeft = -3;

  private static int keyRight = -4;

  private static int keyFire = -5;

  private static int keySoftLeft = -6;

  private static int keySoftRight = -7;

  private static int keyExtra = -8;

  /**
   * When false, vibrate does nothing and leaves the recorded timing from the previous request in
   * place.
   */
  public static boolean vibrateEnabled = true;

  /**
   * Duration and start time of the last vibrate request; isVibrating adds them and compares with
   * the current time.
   */
  private static long vibrateDuration = 0;

  private static long vibrateStart = 0;
  
  /**
   * Scratch Vector shared by split and splitWrapped; each call clears it first and copies the
   * parts into a fresh array, so it holds nothing useful between calls.
   */
  private static Vector textParts = null;

  private static final Random random = new Random();

  /**
   * Digit scratch for drawNumber, allocated with 256 entries on first use, most significant digit
   * first.
   */
  private static byte[] digitBuffer = null;
  
  /**
   * Position permutation for sortIndexed, reallocated whenever the input length changes.
   */
  private static int[] sortIndex = null;

  static {
    new Vector();
  }

  /**
   * The private constructor means outside code reaches this class only through its static members.
   */
  private GameUtils() {

  }

  /**
   * A null midlet returns at once and changes nothing. Otherwise the canvas goes full-screen, the
   * size fields are set from constants, and the font data file is loaded through ResourceLoader
   * after screen setup.
   */
  public static final void start(MIDlet midlet, Canvas gameCanvas, int canvasWidth, int canvasHeight) {
    if (midlet == null)
      return;

    GameUtils.midlet = midlet;

    gameCanvas.setFullScreenMode(true);

    // 屏幕尺寸固定为 240 X 320
    GameUtils.maxWidth = 240;
    GameUtils.maxHeight = 320;
    GameUtils.width = 240;
    GameUtils.height = 320;
    
    // With the current constants these clamps change nothing; they keep width and height within
    // the maxima if the assignments above change.
    if (GameUtils.width > GameUtils.maxWidth) GameUtils.width = GameUtils.maxWidth;

    if (GameUtils.height > GameUtils.maxHeight) GameUtils.height = GameUtils.maxHeight;

    // Only the first call creates the clip, so later start calls keep whatever clipRect already
    // holds.
    if (clipRect == null) {
      clipRect = new short[4];

      clipRect[0] = 0;

      clipRect[1] = 0;

      clipRect[2] = (short)GameUtils.width;

      clipRect[3] = (short)GameUtils.height;
    }
    ResourceLoader.load("/res/fnt.bin");
    
  }

  /**
   * Classifies a code by numeric range: below 6409 gives 0, exactly 6409 gives 3, 6410 to 6665
   * gives 4, exactly 6666 gives 1, 6667 and above gives 2. For example 6500 falls in the third
   * range and returns 4.
   */
  public static final short keyKind(int keyCode) {
    if (keyCode < 6409)
      return 0;

    if (keyCode < 6410)
      return 3;

    if (keyCode <= 6665)
      return 4;

    if (keyCode == 6666)
      return 1;

    if (keyCode >= 6667)
      return 2;

    return -1;
  }

  /**
   * Tests the key fields in a fixed order and returns the first match, or -1 for an unknown code.
   * Up, right, down and left map to 0 to 3, fire to 4, the soft keys to 5 and 6, extra to 7, pound
   * to 8, star to 9, and digit n to 10 + n. The exception is 5, which shares 4 with fire, so no
   * key yields 15.
   */
  public static final int keyToIndex(int keyCode) {
    int index = -1;

    if (keyCode == keyPound) index = 8;

    else if (keyCode == keyStar) index = 9;

    else if (keyCode == key0) index = 10;

    else if (keyCode == key1) index = 11;

    else if (keyCode == key2) index = 12;

    else if (keyCode == key3) index = 13;

    else if (keyCode == key4) index = 14;

    // 5 键与确认键使用同一个索引
    else if (keyCode == key5) index = 4;

    else if (keyCode == key6) index = 16;

    else if (keyCode == key7) index = 17;

    else if (keyCode == key8) index = 18;

    else if (keyCode == key9) index = 19;

    else if (keyCode == keyUp) index = 0;

    else if (keyCode == keyDown) index = 2;

    else if (keyCode == keyLeft) index = 3;

    else if (keyCode == keyRight) index = 1;

    else if (keyCode == keyFire) index = 4;

    else if (keyCode == keySoftLeft) index = 5;

    else if (keyCode == keySoftRight) index = 6;

    else if (keyCode == keyExtra) index = 7;

    return index;
  }
  
  /**
   * Looks the name up as a resource of the runtime object's class; an exception while opening is
   * swallowed and leaves the result null.
   */
  public static final DataInputStream openResource(String filename) {
    DataInputStream is = null;
    try {
      is = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(filename));
    } catch (Exception e) {}

    return is;
  }

  /**
   * Returns null when openResource gives null. Otherwise it sizes the buffer from available() and
   * fills it with one read call. An exception after allocation still returns the buffer, and the
   * stream is closed in the finally block on every path.
   */
  public static final byte[] readResource(String filename, int offset, int size) {
    byte[] buffer = null;

    DataInputStream is = null;

    try {
      is = openResource(filename);

      if (is == null) { return null; }

      buffer = new byte[is.available()];

      is.read(buffer, 0, buffer.length);
    } catch (Exception e) {} finally {
      try {
        if (is != null) is.close();
      } catch (Exception e) {}
    }

    return buffer;
  }

  /**
   * readByte, readShort and readInt wrap DataInputStream and pass any exception through rethrow
   * unchanged, so callers need no throws clause.
   */
  public static final byte readByte(DataInputStream is) { try { return is.readByte(); } catch (Exception e) { throw rethrow(e); } }

  public static final short readShort(DataInputStream is) { try { return is.readShort(); } catch (Exception e) { throw rethrow(e); } }

  public static final int readInt(DataInputStream is) { try { return is.readInt(); } catch (Exception e) { throw rethrow(e); } }

  /**
   * Layout is a short row count, then for each row a short column count followed by that many
   * shorts. For example 0002 | 0001 0005 | 0002 0007 0008 reads as {{5}, {7, 8}}. When a buffer or
   * row is supplied, its existing lengths drive the loops, and the stored counts are read but
   * ignored, so supplied shapes must match the stream or later reads fall out of step.
   */
  public static final short[][] readShort2D(short[][] buffer, DataInputStream is) {
    try {
      short rows = is.readShort();

      if (buffer == null) buffer = new short[rows][];

      for (int i = 0; i < buffer.length; i++) {
        short columns = is.readShort();

        if (buffer[i] == null) buffer[i] = new short[columns];

        for (int j = 0; j < buffer[i].length; j++) buffer[i][j] = is.readShort();
      }
    } catch (Exception e) { throw rethrow(e); }

    return buffer;
  }

  /**
   * A short count of 2D blocks, each in readShort2D's layout; existing sub-arrays in a supplied
   * buffer are filled in place.
   */
  public static final short[][][] readShort3D(short[][][] buffer, DataInputStream is) {
    try {
      short rows = is.readShort();

      if (buffer == null) buffer = new short[rows][][];

      for (int i = 0; i < buffer.length; i++)
        buffer[i] = readShort2D(buffer[i], is);
    } catch (Exception e) { throw rethrow(e); }
    return buffer;
  }

  /**
   * An int count followed by that many ints; as with the short readers, a supplied array's length
   * decides how many ints are consumed.
   */
  public static final int[] readIntArray(int[] buffer, DataInputStream is) {
    try {
      int columns = is.readInt();
      if (buffer == null) buffer = new int[columns];
      for (int j = 0; j < buffer.length; j++) buffer[j] = is.readInt();
    } catch (Exception e) { throw rethrow(e); }

    return buffer;
  }

  /**
   * An int count of rows, each stored as readIntArray's layout.
   */
  public static final int[][] readInt2D(int[][] buffer, DataInputStream is) {
    try {
      int rows = is.readInt();
      if (buffer == null) buffer = new int[rows][];
      for (int i = 0; i < buffer.length; i++)
        buffer[i] = readIntArray(buffer[i], is);
     
    } catch (Exception e) { throw rethrow(e); }
    return buffer;
  }

  /**
   * An int count of blocks, each stored as readInt2D's layout.
   */
  public static final int[][][] readInt3D(int[][][] buffer, DataInputStream is) {
    try {
      int rows = is.readInt();
      if (buffer == null) buffer = new int[rows][][];
      for (int i = 0; i < buffer.length; i++)
        buffer[i] = readInt2D(buffer[i], is);
    } catch (Exception e) { throw rethrow(e); }
    return buffer;
  }

  /**
   * Any nonzero byte reads as true, which accepts the 1 or 0 that writeBoolean stores.
   */
  public static final boolean readBoolean(DataInputStream is) {
    try {
      if (is.readByte() != 0) return true;
      return false;
    } catch (Exception e) { throw rethrow(e); }
  }

  /**
   * Reads DataInputStream's modified UTF-8 form, a two-byte length followed by the encoded
   * characters.
   */
  public static final String readUTF(DataInputStream is) {
    String text = null;
    try {
      text = is.readUTF();
    }
    catch (Exception e) { throw rethrow(e); }
    return text;
  }
  
  // 从 imgs_other 目录加载图片
  public static final Image loadOtherImage(String filename){
      return loadImageFromDir(filename, "imgs_other/");
  }
  
  /**
   * A null directory or name returns null, as do a missing resource and a decode failure, whose
   * exception is printed. The path is built as /res/ + dir + filename + .png.
   */
  private static Image loadImageFromDir(String filename, String dir){
      byte[] bufferPng = null;

      Image img        = null;
      
      if (dir == null || filename == null)

      {

        return null;
      }
      
      bufferPng = readResource("/res/" + dir + filename + ".png", 0, -1);
      
      if (bufferPng != null)

      {
        try { img = Image.createImage(bufferPng, 0, bufferPng.length); } catch (Exception e) {e.printStackTrace();}
        
        if (img != null) { "success to creat Image ".concat(filename); }

        else { "[==fail to creat Image ".concat(filename).concat("==]"); }

      }


      return img ;
  }
  
  /**
   * Reads the entry filename + ".png" from the given pack; a null pack, a missing entry or a
   * failed decode gives null.
   */
  public static final Image loadImage(String filename,ResourcePack resLoader) {
    
    byte[] bufferPng = null;
    Image img        = null;
    if (resLoader == null){
    	new StringBuffer().append("resLoader is null when createImage: ").append(filename).toString();
    	return null ;
    }
      bufferPng = resLoader.readEntry(filename + ".png");
      if (bufferPng != null){
        try { img = Image.createImage(bufferPng, 0, bufferPng.length); } catch (Exception e) {e.printStackTrace();}
        if (img != null) { new StringBuffer().append("success to creat Image ").append(filename).toString(); }
        else { new StringBuffer().append("[==fail to creat Image ").append(filename).append("==]").toString(); }
      }
    return img ;
  }

  /**
   * Flips every bit in place, so 0x0F becomes 0xF0, and applying it twice restores the original
   * bytes.
   */
  public static final void invertBytes(byte[] buf) {

    for (int i = 0; i < buf.length; i++)
      buf[i] = (byte) (buf[i] ^ 0xff);
  }

  /**
   * The PNG bytes are passed to PmtApplier before decoding, using the path /res/ + pack prefix +
   * strPmt + .pmt, and only when strPmt is non-empty. The image is still decoded when applyPmt
   * returns false. Any exception yields null.
   */
  private static Image loadImagePmt(String filename, String strPmt, ResourcePack resLoader){
    Image img = null;

    try{
      byte[] bufferPng = null;

      if (resLoader == null){
        new StringBuffer().append("[==fail to creat the Image:").append(filename).append(",strPmt:").append(strPmt).append("==]").toString();

        return null ;
      }

      bufferPng = resLoader.readEntry(filename + ".png");

      if (bufferPng != null){

        if (strPmt != null && !strPmt.equals("")){
		 if (!PmtApplier.applyPmt("/res/" + resLoader.getPrefix() + strPmt + ".pmt", bufferPng)){
            "==[fail to apply pmt :".concat(strPmt).concat("]==");

          }

        }

        img = Image.createImage(bufferPng, 0, bufferPng.length);

      }

    }

    catch (Exception e){
    	e.getMessage(); 
    	new StringBuffer().append("[==fail to creat the Image:").append(filename).append(",strPmt:").append(strPmt).append("==]").toString();

    }

    return img ;
  }

  /**
   * With trans 255 and no alpha or pmt name, this is a plain loadImage. Otherwise the pmt-applied
   * image is decoded, and when an alpha name is given or trans is not 255 its pixels are copied
   * into an ARGB array, masked and faded, and rebuilt as an alpha-enabled RGB image. With only a
   * pmt name, the decoded image is returned as is.
   */
  public static final Image loadImageWithMasks(String filename, String strAlpha, String strPmt, short trans,ResourcePack resLoader)
  {
    if (filename == null || filename.equals("")) return null;
    if (trans == 255 && (strPmt == null || strPmt.equals("")) && (strAlpha == null || strAlpha.equals(""))){
      return loadImage(filename,resLoader);
    }
    Image img = loadImagePmt(filename, strPmt,resLoader);
    if(img == null)
    	return null;
    int iWidth = img.getWidth();
    int iHeight = img.getHeight();
    int[] dstArray = null;
    if ((strAlpha != null && !strAlpha.equals("")) || trans != 255){
      dstArray = new int[iWidth * iHeight];
      int totalSize = dstArray.length;
      img.getRGB(dstArray, 0, iWidth, 0, 0, iWidth, iHeight);
      // Drops the local reference to the decoded image; from here the pixel array is the only
      // source.
      img = null;
      Image alphaImg = null;
      if (strAlpha != null && !strAlpha.equals("")){
        alphaImg = loadImage(strAlpha,resLoader);
        // The mask is used only when it loads and matches the image exactly in width and height;
        // otherwise the pixels keep their own alpha.
        if (alphaImg != null && alphaImg.getWidth() == iWidth && alphaImg.getHeight() == iHeight){
          int[] alpArray = new int[iWidth * iHeight];
          alphaImg.getRGB(alpArray, 0, iWidth, 0, 0, iWidth, iHeight);
          for (int i = 0; i < totalSize; i++){
            // The mask's lowest byte becomes the alpha, so mask pixel 0xFF808040 gives alpha 0x40.
            // A result of exactly opaque black is then turned into fully transparent white.
            dstArray[i] = (dstArray[i] & 0x00FFFFFF) | (((alpArray[i] & 0x000000FF)) << 24);
            if (dstArray[i] ==  0xff000000)
              dstArray[i] = 0x00ffffff;
          }
        }
      }
      if (trans != 255){
        for (int i = 0; i < totalSize; i++)
        {
          // Scales the existing alpha by trans / 255 with integer division: alpha 200 with trans
          // 128 gives 25600 / 255 = 100.
          dstArray[i] = (dstArray[i] & 0x00FFFFFF) | ((((dstArray[i] >>> 24) * (trans)) / 255) << 24);
        }
      }
    }

    if (dstArray != null)
      return Image.createRGBImage(dstArray, iWidth, iHeight, true);

    return img;
  }

  /**
   * Every pixel whose alpha is not zero gets the low byte of alpha as its new alpha, with colour
   * kept; fully transparent pixels stay transparent. For example alpha 0x180 sets 0x80.
   */
  public static final Image tintImage(Image img, int alpha)
  {
    if (img == null) return null;

    int iWidth = img.getWidth();
    int iHeight = img.getHeight();
    int[] dstArray = new int[iWidth * iHeight];
    img.getRGB(dstArray, 0, iWidth, 0, 0, iWidth, iHeight);

    int totalSize = dstArray.length;

    for (int i = 0; i < totalSize; i++)
    {
      if (dstArray[i] >>> 24 != 0)
        dstArray[i] = (dstArray[i] & 0x00FFFFFF) | ((alpha & 0x000000FF) << 24);
    }
    img = Image.createRGBImage(dstArray, iWidth, iHeight, true);
    return img;
  }

  /**
   * Nearest-neighbour scaling with 16.16 fixed-point steps. Equal sizes return the same Image
   * object. For 100 to 40 pixels wide, xScale is (100 << 16) / 40, which is 2.5, so destination
   * columns sample source columns 0, 2, 5, 7 and so on. When iW is nonzero, iH must be nonzero
   * too, because yScale divides by it.
   */
  public static final Image scaleImage(Image srcImage, int iW, int iH) {
	  
	    int iSrcW = srcImage.getWidth();
	    
	    int iSrcH = srcImage.getHeight();

    if (iSrcW == iW && iSrcH == iH) return srcImage;

    int[] dstArray = new int[iW * iH];
    int[] srcArray = new int[iSrcW * iSrcH];
    srcImage.getRGB(srcArray, 0, iSrcW, 0, 0, iSrcW, iSrcH);

    int dstIndex = 0;
    int yPos = 0;

    if (iW == 0)
    {
      System.out.println("error");
    }
    else
    {
      int xScale = (iSrcW << 16) / iW;
      int yScale = (iSrcH << 16) / iH;
      for (int i = 0; i < iH; i++)
      {
        int yi = yPos >> 16;
        int srcOffset = iSrcW * yi;
        int xPos = 0;
        for (int j = 0; j < iW; j++)
        {
          int xi = xPos >> 16;
          dstArray[dstIndex + j] = srcArray[srcOffset + xi];
          // As in loadImageWithMasks, exactly opaque black becomes fully transparent white in the
          // scaled copy.
          if (dstArray[dstIndex + j] == 0xff000000)
            dstArray[dstIndex + j] = 0x00ffffff;
          xPos += xScale;
        }
        yPos += yScale;
        dstIndex += iW;
      }
    }
    srcImage = Image.createRGBImage(dstArray, iW, iH, true);
    // Requests a collection after the two temporary pixel arrays go out of use.
    System.gc();

    return srcImage;
  }


  /**
   * The start time and duration are recorded before the Display call, so isVibrating reports the
   * request even if the call then throws; the exception is printed.
   */
  public static final void vibrate(int time) {
    if (vibrateEnabled) {
      try {
        vibrateStart = System.currentTimeMillis();
        vibrateDuration = time;
        Display.getDisplay(midlet).vibrate(time);
      } catch (Exception e) { e.printStackTrace(); }
    }
  }

  /**
   * Works purely from the recorded request time and duration, and is true until start + duration
   * has passed.
   */
  public static boolean isVibrating(){
    return (System.currentTimeMillis() < vibrateDuration + vibrateStart);
  }

  /**
   * Breaks at sep, dropping the separator, and also whenever the summed character widths exceed
   * textW. The new part then begins with the character that overflowed. With 6-pixel characters
   * and textW 20, "abcdef" gives "abc" (d would make 24) and "def". The last part is always added,
   * so a trailing sep leaves an empty final string. A first character wider than textW produces an
   * empty leading part.
   */
  public static final String[] splitWrapped(String str, char sep, int textW){

    int pos = 0;
    int cuttingSize = 0;
    int strLen = str.length();

    if (textParts == null) textParts = new Vector(0);
    else textParts.removeAllElements();

    for (int i = 0; i < strLen; i++){
      
      char c = str.charAt(i);
      cuttingSize += font.charWidth(c);
      if (c == sep){
        textParts.addElement(str.substring(pos, i));
        cuttingSize = 0;
        pos = i + 1;
      }else if(cuttingSize > textW){
    	    textParts.addElement(str.substring(pos, i));
    	    cuttingSize = font.charWidth(c);
    	    pos = i;
      }
    }

    textParts.addElement(str.substring(pos, strLen));

    String parts[] = new String[textParts.size()];

    for (int i = 0; i < parts.length; i++) {
      parts[i] = ((String) textParts.elementAt(i));
    }

    return parts;
  }

  /**
   * Empty fields are kept: "a,,b" gives {"a", "", "b"}, and an empty string gives {""}.
   */
  public static final String[] split(String str, char sep) {
    int pos = 0; // 起始坐标
    int strLen = str.length(); // 字符串的长度

    if (textParts == null)
      textParts = new Vector(0);
    else
      textParts.removeAllElements();

    for (int i = 0; i < strLen; i++)
    {
      if (str.charAt(i) == sep)
      {

        textParts.addElement(str.substring(pos, i));
        pos = i + 1;
      }
    }

    textParts.addElement(str.substring(pos, strLen));

    String parts[] = new String[textParts.size()];

    for (int i = 0; i < parts.length; i++)
    {
      parts[i] = (String) textParts.elementAt(i);
    }

    return parts;
  }
  
  public static final int identity(int x){  return x;  }
  
  // 两个索引都必须在 0..7 之内，否则返回 -1
  public final static byte lookupShade( byte Y, byte colorOffsetFactor ){
	 
	  if ( Y < 0 || Y > 7 || colorOffsetFactor < 0 || colorOffsetFactor > 7 )
		 
		  return -1;
	  
	  return shadeTable[ Y ][ colorOffsetFactor ];
	  
  }
  
  /**
   * Fills with only the rectangle itself as clip.
   */
  public static final void fillRect(Graphics g, int x, int y, int w, int h, int color)
  {

    fillRectClipped(g, x, y, w, h, color, null);

  }

  /**
   * The rectangle replaces the current Graphics clip, so any earlier clip is discarded and is not
   * restored afterwards; only the colour is put back. A clip array of four or more entries is
   * intersected in, and a rectangle entirely outside it draws nothing. Edges that only touch count
   * as outside, as when x + w equals clip[0]. Shorter clip arrays are ignored.
   */
  public static final void fillRectClipped(Graphics g, int x, int y, int w, int h, int color, short[] clip)
  {
    g.setClip(x, y, w, h);
    if (clip != null && clip.length >= 4)
    {
      if (!(((x + w) <= clip[0]) || (x >= (clip[0] + clip[2])) || ((y + h) <= clip[1]) || (y >= (clip[1] + clip[3]))))
        g.clipRect(clip[0], clip[1], clip[2], clip[3]);
      else
        return;
    }
    int preColor = g.getColor();
    g.setColor(color);
    g.fillRect(x, y, w, h);
    g.setColor(preColor);
  }

  /**
   * Zero or negative sizes draw nothing. Drawing w - 1 by h - 1 keeps the outline inside the w by
   * h box, since MIDP drawRect covers one extra pixel each way. The colour is left changed.
   */
  public static final void drawRectOutline(Graphics g, int x, int y, int w, int h, int color, short[] clip)
  {
    if (w <= 0 || h <= 0) return;

    g.setClip(x, y, w, h);

    if (clip != null && clip.length >= 4)
    {
      if (!(((x + w) <= clip[0]) || (x >= (clip[0] + clip[2])) || ((y + h) <= clip[1]) || (y >= (clip[1] + clip[3]))))
        g.clipRect(clip[0], clip[1], clip[2], clip[3]);
      else
        return;
    }

    g.setColor(color);
    g.drawRect(x, y, w - 1, h - 1);
  }

  // 用来和平台的接口画出 图片 与 剪切区间
  private static final void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int srcW, int srcH, int transFlag, short[] clip)
  {
    if (img == null) return;

    int w = srcW;
    int h = srcH;
    // 变换值带 4 的位时旋转了 90 度，宽高互换
    if ((transFlag & 4) != 0){
      w = srcH;
      h = srcW;
    }
    try{
      g.setClip(x, y, w, h);
      if (clip != null && clip.length >= 4){
        if (!(((x + w) <= clip[0]) || (x >= (clip[0] + clip[2])) || ((y + h) <= clip[1]) || (y >= (clip[1] + clip[3]))))
          g.clipRect(clip[0], clip[1], clip[2], clip[3]);
        else
          return;
      }

      if (transFlag == Sprite.TRANS_NONE)
        g.drawImage(img, x - srcX, y - srcY, 0);
      else
        g.drawRegion(img, srcX, srcY, srcW, srcH, transFlag, x, y, 0);
    }catch (Exception e){
    	e.printStackTrace();  e.getMessage();
    	new StringBuffer().append("draw excetion****imgWH:").append(img.getWidth()).append(",").append(img.getHeight())
        .append("    x:").append(x).append(",y:").append(y)
        .append(",_x:").append(srcX).append(",_y:").append(srcY).append(",_w:")
        .append(srcW).append(",_h:").append(srcH).append(",transFlag:").append(transFlag).toString();
    }
  }

  public static final void drawImage(Graphics g, Image img, int x, int y, int srcX, int srcY, int srcW, int srcH, int transFlag) {
	  drawImageClipped(g, img, x, y, srcX, srcY, srcW, srcH, transFlag, null);
  }
  public static final void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int srcW, int srcH, int transFlag, short[] clip ) {
	  drawImageRegion(g, img, x, y, srcX, srcY, srcW, srcH, transFlag, clip);
  }

  /**
   * Draws the full image from its top-left corner; a null image draws nothing.
   */
  public static final void drawImageAt(Graphics g, Image img, int x, int y, int transFlag)
  {
    if (img == null) return;
    drawImage(g, img, x, y, 0, 0, img.getWidth(), img.getHeight(), transFlag);
  }

  /**
   * Strict test with bounds in either order: isBetween(7, 10, 5) is true, isBetween(5, 10, 5) is
   * false.
   */
  public static final boolean isBetween(int x, int a, int b) {
    if ((Math.min(a, b) < x) && (Math.max(a, b) > x))
      return true;

    return false;
  }

  /**
   * Inclusive version for longs, so either bound itself counts as between.
   */
  public static final boolean isBetweenLong(long x, long a, long b) {
    if ((Math.min(a, b) <= x) && (Math.max(a, b) >= x))
      return true;

    return false;

  }

  /**
   * Bounds may come in either order: clampInt(15, 10, 0) gives 10.
   */
  public static final int clampInt(int x, int a, int b)
  {
    if (x < Math.min(a, b)) x = Math.min(a, b);
    if (x > Math.max(a, b)) x = Math.max(a, b);

    return x ;
  }

  public static final long clampLong(long x, long a, long b)
  {
    if (x < Math.min(a, b)) x = Math.min(a, b);
    if (x > Math.max(a, b)) x = Math.max(a, b);

    return x ;
  }

  /**
   * Uses the absolute value of a random int modulo max; a max of zero or below returns 0.
   */
  public static final int randomBelow(int max) {
    if (max <= 0) return 0;

    return Math.abs(random.nextInt()) % max;
  }

  /**
   * Returns a value from min up to but not including max, so (3, 7) gives 3 to 6; when min is not
   * below max it returns max.
   */
  public static final int randomRange(int min, int max) {
    if (min >= max) return max;

    return min + (Math.abs(random.nextInt()) % (max - min));
  }

  // 在 min 与 max 之间随机选出 count 个互不相同的数
  public static final int[] pickUnique(int min, int max, int count)
  {
    int len = Math.abs(max - min);
    len++;
    int tmpMin = Math.min(min, max);
    if (count > len) return null;

    int[] unique = new int[count];

    for (int i = 0; i < unique.length; i++)
    {
      int rand = randomBelow(len - i);
      for (int j = 0; j < len; j++)
      {
        boolean found = false;
        for (int k = 0; k < i; k++)
        {
          if (j + tmpMin == unique[k])
          {
            found = true;
            break;
          }
        }
        if (found) continue;
        if (rand == 0)
        {
          rand = j;
          break;
        }
        rand--;
      }

      unique[i] = (rand + tmpMin);
    }

    return unique;
  }

  /**
   * Align 0 sets none of the anchor bits, so the outlined text is placed by its top-left corner.
   */
  public static final void drawText(Graphics g, String str, int x, int y, int fillColor, int outlineColor) {
	    drawOutlinedText(g, str, x, y, fillColor, outlineColor, 0);
	  }
  
  /**
   * Draws the string eight times in the outline colour, offset one pixel in every direction, then
   * once in the fill colour on top, for nine drawString calls in all.
   */
  public static final void drawOutlinedText(Graphics g,String str,int x,int y,int fillColor,int outlineColor, int align){
	  
	  drawTextSimple(g, str, x - 1, y - 1, outlineColor, align);
	  drawTextSimple(g, str, x, y - 1, outlineColor, align);
	  drawTextSimple(g, str, x + 1, y - 1, outlineColor, align);
	  drawTextSimple(g, str, x - 1, y, outlineColor, align);
	  drawTextSimple(g, str, x + 1, y, outlineColor, align);
	  drawTextSimple(g, str, x - 1, y + 1, outlineColor, align);
	  drawTextSimple(g, str, x, y + 1, outlineColor, align);
	  drawTextSimple(g, str, x + 1, y + 1, outlineColor, align);
	  drawTextSimple(g, str, x, y, fillColor, align);
	  
  }
  
  public static final void drawTextSimple(Graphics g,String str,int x,int y,	int rgb, int align){
	  
	  drawTextClipped(g, str, x, y, rgb, align, null);
	  
  }

  /**
   * Anchor bits are tested in order, TOP then VCENTER then BOTTOM and LEFT then HCENTER then
   * RIGHT, with the first set bit winning and none meaning top-left. For example, a 40-pixel-wide
   * string with HCENTER at x 120 starts at 100. The clip becomes the text box, with the same rules
   * as fillRectClipped. The font and colour stay set afterwards.
   */
  public static final void drawTextClipped(Graphics g, String str, int x, int y, int rgb, int align, short[] clip){
    g.setFont(font);
    g.setColor(rgb);
    int anchorX = 0;
    int anchorY = 0;
    int size = font.stringWidth(str);
    int h = font.getHeight();

    if ((align & Graphics.TOP) != 0)
      anchorY = 0;
    else if ((align & Graphics.VCENTER) != 0)
      anchorY = -h / 2;
    else if ((align & Graphics.BOTTOM) != 0)
      anchorY = -h;

    if ((align & Graphics.LEFT) != 0)
      anchorX = 0;
    else if ((align & Graphics.HCENTER) != 0)
      anchorX = -size / 2;
    else if ((align & Graphics.RIGHT) != 0)
      anchorX = -size;

    x += anchorX;
    y += anchorY;
    g.setClip(x, y, size, h);
    if (clip != null && clip.length >= 4){
      if (!((x + size <= clip[0]) || (x >= (clip[0] + clip[2])) || (y + h <= clip[1]) || (y >= (clip[1] + clip[3]))))
        g.clipRect(clip[0], clip[1], clip[2], clip[3]);
      else
          return;
    }
    g.drawString(str, x, y, 0);
  }

  /**
   * Counts digits by dividing by growing powers of ten: for 305, 305 / 10 and 305 / 100 are
   * positive and 305 / 1000 is not, giving 3. The count is raised to minNumCount, so 5 with
   * minimum 2 draws 05. Digits fill digitBuffer before the null-image check. Each one is then cut
   * from a strip where digit d starts at srcX + fontW * d, and drawn left to right, fontW + space
   * apart.
   */
  public static final void drawNumber(Graphics g, int x, int y, int srcX, int srcY, Image imgFontNumber, int fontW, int fontH, int value, int minNumCount, int space, int align){
	  
	  int numCount = 1;
	  
	  int division = 10;
	  
	  while ((value / division) > 0){
		  
		  numCount++;
		  
		  division *= 10;
		
	  }
	  
	  if (numCount < minNumCount){
		  
		  numCount = minNumCount;
		
	  }
	  
	  if (digitBuffer == null){
		  
		  digitBuffer = new byte[256];
		
	  }
	  
	  for (int i = 0; i < numCount; i++){

		  digitBuffer[numCount - i - 1] = (byte) (value % 10);

		  value /= 10;
		
	  }
	  
	  if (imgFontNumber == null){
		  
		  return;
		
	  }

	  try{

		  // For example, three digits 9 wide with space 2 give 9 * 3 + 2 * 2 = 31 pixels.
		  int totalW = fontW * numCount;
		    
		  if (numCount > 1){
		  
			  totalW += ((numCount - 1) * space);
		  
		  }
		  
		  int anchorX = 0;
		    
		  int anchorY = 0;
		  
		  if ((align & Graphics.LEFT) != 0){
    
		      anchorX = 0;
		  
		  }else if ((align & Graphics.HCENTER) != 0){
		      
			  anchorX = -totalW / 2;
		  
		  }else if ((align & Graphics.RIGHT) != 0){
		      
			  anchorX = -totalW;
		  
		  }
		
		  if ((align & Graphics.TOP) != 0){
		    
			  anchorY = 0;
		  
		  }else if ((align & Graphics.VCENTER) != 0 ){
		    
			  anchorY = -fontH / 2;
		  
		  }else if ((align & Graphics.BOTTOM) != 0){
		    
			  anchorY = -fontH;
		  
		  }
		  
		  x += anchorX;
		  
		  y += anchorY;
		  
		  for (int i = 0; i < numCount; i++){

		      // Digit d is cut from the strip at x = srcX + fontW * d on row srcY.
		      drawImageRegion(g,imgFontNumber, x, y, srcX + fontW * digitBuffer[i], srcY, fontW, fontH, Sprite.TRANS_NONE, null);
		      
		      x += fontW + space;
		    
		  }
	  }
	  
	  catch (Exception e){
		  
		  e.printStackTrace();
		 
	  }

  }
  
  /**
   * Replaces each value with its rank in descending order, 0 for the largest. An exchange sort
   * orders values downward while sortIndex tracks where each came from, and the final pass writes
   * the ranks back by original position. For {5, 9, 1} the sort gives 9, 5, 1 with sortIndex {1,
   * 0, 2}, so the array becomes {1, 0, 2}. The original values are lost.
   */
  public static void sortIndexed(int[] values ){
	  
		int num = values.length;
		
		if ( sortIndex == null || sortIndex.length != values.length ){
			
			sortIndex = new int[ values.length ];
			
		}
		
		for( int i = 0 ; i < num ; i++ ) {
			
			sortIndex[ i ] = i;
			
		}
		
		for ( int i = 0 ; i < num - 1 ; i++){
			
			for( int j = i + 1 ; j < num ; j++ ){
				
				if( values [ j ] > values [ i ] ){
					
					int tmp = values[ j ];
					
					values[ j ] = values[ i ];
					
					values[ i ] = tmp;
					
					tmp = sortIndex[ j ] ;
			
					sortIndex[ j ] = sortIndex[ i ] ;
					
					sortIndex[ i ] = tmp;
					
				}
				
			}
			
		}

		for( int i = 0 ; i < num ; i++ ){
			
			values[ sortIndex [ i ] ] = i;
			
		}
	
	}

	/**
	 * Sorts rows ascending by the given column in place by moving row references. Each row is
	 * inserted before the first earlier row with a strictly larger key, so equal keys keep their
	 * order. Keys 3, 1, 2 become 1, 2, 3.
	 */
	public static final void sortRowsByColumn(int[][] buf, int column){
		
		for (int i = 1; i < buf.length; i++){

			for(int j = 0; j < i; j++){

				if(buf[i][column] < buf[j][column]){
				
					int[] tmp = buf[i];
				
					for (int k = i; k > j; k--){
					
						buf[k] = buf[k - 1];
					
					}
				
					buf[j] = tmp;
				
					break;
				
				}
			
			}
		
		}
	
	}

	
	/**
	 * Sorts buf from index from to index to, both inclusive, in ascending order. It returns
	 * without sorting for a null array, to at or below 0, or to at or past the length. When from
	 * is greater than to, nothing moves.
	 */
	public static final void sortLongRange(long buf[], int from, int to){

		if (buf == null || to <= 0){
			
			return;
			
		}
		
		if (to >= buf.length){
			
			return;
			
		}
		
		  from = clampInt(from, 0, buf.length - 1);

		  to = clampInt(to, 0, buf.length - 1);

		  quickSort(buf, from, to);
		    
	}

	/**
	 * Partitions around the value at the middle index, moving lo up past smaller values and hi
	 * down past larger ones and swapping when they have not crossed, then recurses on each side
	 * that still holds two or more elements.
	 */
	private static final void quickSort(long buf[], int lo0, int hi0){

		  int lo = lo0;
		  
		  int hi = hi0;
		  
		  long mid ;
		  
		  if (hi0 > lo0){

		      mid = buf[(lo0 + hi0) / 2];
		    
		      while (lo <= hi){
		     
		    	  while ((lo < hi0) && (buf[lo] < mid)){
		     
		    		  ++lo;
		        
		    	  }
		        
		    	  while ((hi > lo0) && (buf[hi] > mid)){
		        
		    		  --hi;
		        
		    	  }

		        if (lo <= hi){

		          long t = buf[lo];
		          
		          buf[lo] = buf[hi];
		          
		          buf[hi] = t;
		          
		          ++lo;
		          
		          --hi;
		          
		        }
		      
		      }
		      
		      if (lo0 < hi){

		        quickSort(buf, lo0, hi);

		      }

		      if (hi0 > lo){

		        quickSort(buf, lo, hi0);

		      }

		  }
		      
	}
	
	/**
	 * Opens the store without creating it and returns record 1; a missing store or record, or any
	 * other failure, gives null.
	 */
	public static final byte[] readRecord(String name){
		
	  try{
	  
		  RecordStore rs = RecordStore.openRecordStore(name, false);
	  
		  byte[] buffer = rs.getRecord(1);
	  
		  rs.closeRecordStore();
	    
		  return buffer;
	  
	  }catch (Exception e){
	  
		  return null;
	  
	  }
	  
	}

	/**
	 * Writes readShort2D's layout. Counts are cast to short, so a length above 32767 is not stored
	 * as written.
	 */
	public static final void writeShort2D(short[][] buffer, DataOutputStream os){
	  
		try{
	  
			int rows = buffer.length;
	    
	  		os.writeShort((short) rows);
	  
	  		for (int i = 0; i < buffer.length; i++){
	    
	  			int columns = buffer[i].length;
	    
	  			os.writeShort((short) columns);
	    
	  			for (int j = 0; j < buffer[i].length; j++){
	    
	  				os.writeShort(buffer[i][j]);
		    
	  			}
	  		}
	  		
	 	}catch (Exception e) { throw rethrow(e); }
	
	}

	/**
	 * Writes readShort3D's layout, a short block count followed by each block through
	 * writeShort2D.
	 */
	public static final void writeShort3D(short[][][] buffer, DataOutputStream os){
	  
	  try{
	  
		  int rows = buffer.length;
	    
		  os.writeShort((short) rows);
	  
		  for (int i = 0; i < buffer.length; i++){
	    
	    	  writeShort2D(buffer[i], os);
	    
		  }
	  
	  }catch (Exception e) { throw rethrow(e); }

	}

	/**
	 * Writes one big-endian int, rethrowing any exception unchecked.
	 */
	public static final void writeInt(int value, DataOutputStream os){
	  
	    try{
	  
	    	os.writeInt(value);
	  
	    }catch (Exception e) { throw rethrow(e); }
	
	}


	/**
	 * Writes readIntArray's layout, an int count followed by the values.
	 */
	public static final void writeIntArray(int[] buffer, DataOutputStream os){
	  
		try{
	  
			int columns = buffer.length;
	    
		  	os.writeInt(columns);
	    
		  	for (int i = 0; i < buffer.length; i++){
	    
		  		os.writeInt(buffer[i]);
		    
		  }
	  
		}catch (Exception e) { throw rethrow(e); }
	  
	}

	/**
	 * Writes readInt2D's layout, an int row count followed by each row through writeIntArray.
	 */
	public static final void writeInt2D(int[][] buffer, DataOutputStream os){
	  
		try{
	  
			int rows = buffer.length;
	    
		  	os.writeInt(rows);
	    
		  	for (int i = 0; i < buffer.length; i++){
		    
		  		writeIntArray(buffer[i], os);
	    
		  	}
	  
		}catch (Exception e) { throw rethrow(e); }
	  
	}

	/**
	 * Writes readInt3D's layout, an int block count followed by each block through writeInt2D.
	 */
	public static final void writeInt3D(int[][][] buffer, DataOutputStream os)
	{
	  
		try{
	  
			int rows = buffer.length;
	    
			os.writeInt(rows);
	  
			for (int i = 0; i < buffer.length; i++){
	    
				writeInt2D(buffer[i], os);
	    
		  }
	  
	  }catch (Exception e) { throw rethrow(e); }
	
	}

	/**
	 * Stores true as 1 and false as 0 in a single byte.
	 */
	public static final void writeBoolean(boolean flag, DataOutputStream os){
	  
	  try{
	  
		  byte b = (byte)(flag ? 1 : 0);
	    
		  os.writeByte(b);
	  
	  }catch (Exception e) { throw rethrow(e); }
	  
	}


	/**
	 * A null or empty buffer is ignored. Existence is checked with a separate open before the
	 * store is opened with creation allowed. A store with no records gets the buffer added, which
	 * becomes record 1 in a new store, and otherwise record 1 is overwritten. Errors are printed,
	 * and the store is closed in the finally block.
	 */
	public static final void saveRecord(String name, byte[] buffer){
	  
		if (buffer == null || buffer.length == 0){
	    
			return;
	  
		}
	  
		RecordStore rs = null;

		try{
	  
		  boolean exists = recordExists(name);
		  
		  rs = RecordStore.openRecordStore(name, true);
	    
		  if (!exists){
	      
			  rs.addRecord(buffer, 0, buffer.length);
	      
		  }else{
	      
			  rs.setRecord(1, buffer, 0, buffer.length);
	      
		  }
	    
		} catch (Exception e) {e.printStackTrace();}
		finally {
		  try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {e.printStackTrace();}
		}
		
	}


	/**
	 * True only when the store opens and holds at least one record; a missing store throws and so
	 * counts as absent.
	 */
	private static boolean recordExists(String name){
	  
		int recordNum = 0;
	  
		try{
	  
			RecordStore rs = RecordStore.openRecordStore(name, false);
	    
			recordNum = rs.getNumRecords();
	    
			rs.closeRecordStore();
	  
		}catch (Exception e){  }
	  
		if (recordNum == 0){
	      
			return false;
	    
		}else{
	    
			return true;
		  
		}
	
	}


	/**
	 * Passes the URL to the stored MIDlet's platformRequest; before start has set the MIDlet it
	 * does nothing, and exceptions are printed.
	 */
	public static void openUrl(String url){
	  
		if (midlet == null){
	    
			return;
	  
		}
	  
		try{
	  
			midlet.platformRequest(url);
	  
		}catch (Exception e){
	    
			e.printStackTrace();
	  
		}
	
	}

	// 不声明受检异常而把异常原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {

		throw (T) thrown;

	}

}
