/*
 * Holds one conversation as a single growing character array plus a table of line starts, wrapping
 * each new message to a pixel width as it is added. Each line-start entry keeps the character
 * index in its low 24 bits; the first line of a message also carries a flag saying whether it came
 * from the user or the other person. drawLines uses the flags to draw a coloured prefix and then
 * draws as many of the newest lines as fit, the last one ending at the bottom.
 */
package app.chat;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class WrappedMessage {
  boolean pending = false;

  private final static int BLUE = 0x0000ff;
  private final static int RED = 0xff0000;
  private final static int BLACK = 0x000000;

  /**
   * Both flags sit above INDEX_MASK, so masking recovers the plain index; wrapped continuation
   * lines carry no flag and get no prefix.
   */
  private final static int SELF_FLAG = 0x1000000;
  private final static int OTHER_FLAG = 0x2000000;
  private final static int INDEX_MASK = 0xffffff;

  private char[] chars = new char[200];
  private int[] lineStarts = new int[20];
  private int length = 0;
  private int lineCount = 0;

  String name;
  private String selfPrefix;
  private String otherPrefix;
  private int selfPrefixWidth;
  private int otherPrefixWidth;
  private int maxWidth;
  private Font font;

  WrappedMessage(String name,Font font,int maxWidth)
  {
    this.name = name;
    this.font = font;
    this.maxWidth = maxWidth;
    selfPrefix = "me ";
    otherPrefix = name+" ";
    selfPrefixWidth = font.stringWidth(selfPrefix);
    otherPrefixWidth = font.stringWidth(otherPrefix);
  }

  void addSelf(String line)
  {
    addText(line,SELF_FLAG);
  }

  void addOther(String line)
  {
    addText(line,OTHER_FLAG);
  }

  private void addText(String text,int type)
  {
    ensureLineCapacity(1);
    lineStarts[lineCount++] = type | length;
    // Room for the whole message is reserved here, so the loop below writes without checks.
    ensureCharCapacity(text.length());

    int lineWidth = 0;
    int lastSpace = -1;
    int lastSpaceWidth = -1;
    if (type == SELF_FLAG) {
      lineWidth = selfPrefixWidth;
    } else {
      lineWidth = otherPrefixWidth;
    }
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      chars[length] = c;
      int w = font.charWidth(c);
      // When the next char would pass maxWidth, the line breaks. Example: maxWidth 100, lineWidth
      // 95, w 8, and a space seen at width 60: 103 > 100, so the new line starts at that space
      // with width 95 - 60 + 8 = 43.
      if (lineWidth+w > maxWidth) {
        ensureLineCapacity(1);
        // lastSpace is the latest space seen on the current line. The break goes at that space,
        // so the space begins the next line, which also holds the current char.
        if (lastSpace >= 0 && lastSpace < length) {
          lineStarts[lineCount++] = lastSpace;
          lineWidth += w-lastSpaceWidth;
        } else {
          // No space on this line, so the break falls just before the current char, which alone
          // starts the new line.
          lineStarts[lineCount++] = length;
          lineWidth = w;
        }
        // Forgets the space so a later break cannot reuse one from an earlier line.
        lastSpace = -1;
      } else {
        if (c == ' ') {
          lastSpace = length;
          lastSpaceWidth = lineWidth;
        }
        lineWidth += w;
      }
      length++;
    }
  }

  private void ensureCharCapacity(int sizeIncrement)
  {
    if (length+sizeIncrement>chars.length) {
      // try to reserve enough room for the next few lines
      char[] newChars = new char[length+sizeIncrement+100];
      System.arraycopy(chars,0,newChars,0,chars.length);
      chars = newChars;
    }
  }

  private void ensureLineCapacity(int lineIncrement)
  {
    if (lineCount+lineIncrement>lineStarts.length) {
      // Grows by eight spare entries beyond what is needed.
      int[] newIndex = new int[lineCount+lineIncrement+8];
      System.arraycopy(lineStarts,0,newIndex,0,lineStarts.length);
      lineStarts = newIndex;
    }
  }

  void drawLines(Graphics g,int start,int height,int lineHeight)
  {
    // Counts the whole lines that fit below start and aligns them to end at height. Example:
    // height 200, start 12, lineHeight 12 gives 15 lines drawn from y 20 to 200.
    int max = (height-start)/lineHeight;
    int y = height-max*lineHeight;
    // Older lines that do not fit are skipped.
    int firstLine = lineCount-max;
    if (firstLine<0) firstLine=0;

    for (int i = firstLine; i < lineCount; i++) {
      int offset = lineStarts[i];
      int x = 0;
      if ((offset&SELF_FLAG)!=0) {
        g.setColor(BLUE);
        g.drawString(selfPrefix,x,y,Graphics.LEFT|Graphics.TOP);
        x += selfPrefixWidth;
      } else if ((offset&OTHER_FLAG)!=0) {
        g.setColor(RED);
        g.drawString(otherPrefix,x,y,Graphics.LEFT|Graphics.TOP);
        x += otherPrefixWidth;
      }
      int charOffset = offset&INDEX_MASK;
      int count;
      // A line's length is the next line's start minus its own, both with the flags masked off;
      // the last line runs to length.
      if (i+1<lineCount) {
        count = (lineStarts[i+1]&INDEX_MASK)-charOffset;
      } else {
        count = length-charOffset;
      }
      g.setColor(BLACK);
      g.drawChars(chars,charOffset,count,x,y,Graphics.LEFT|Graphics.TOP);
      y += lineHeight;
    }
  }

}
