/*
 * Draws text either with the platform default font or with a bitmap font made of page images,
 * where each page is a strip of glyphs laid side by side. loadFont reads the page images and their
 * per-glyph widths, and drawText and measureWidth then apply the same glyph and space advances.
 * Both treat TextPanel's open and close markers as the borders of a colored highlight.
 * truncateText relies on measureWidth to shorten a string until it fits. The class also holds
 * static tables and a platform check built from the application settings.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFont {
   public static boolean usingDefaultFont = false;
   private int maxCharWidth = 0;
   private Image[] pageImages;
   /**
    * Per page, the running sum of glyph widths, so entry k is the x position of glyph k in that
    * page's image.
    */
   private int[][] charOffsets;
   private byte[][] charWidths;
   private int charSpacing = 0;
   public int yOffset = 0;
   /**
    * 0xFFFFFF, white, used only when drawing with the system font.
    */
   public int textColor = 16777215;
   private int lineHeight = 0;
   private String[] pageChars;
   public boolean useSystemFont = false;
   private int baseSpacing = 0;
   private int savedColor = 0;
   private int savedClipX;
   private int savedClipY;
   private int savedClipW;
   private int savedClipH;
   private int glyphIndex;
   private int penX;
   private char spaceChar = 32;
   private char currentChar;
   /**
    * A value of -1 or any negative color means no highlight is active.
    */
   private int pendingColor = -1;
   public static int[] keyTable = new int[]{199474, 155452, 183318, 99657, -90668, -9097};
   /**
    * Each MODE constant takes the next counter value in declaration order, from MODE_NONE = 0 to
    * MODE_SAVE = 5.
    */
   private static int nextConstant = 0;
   public static final int MODE_NONE = nextConstant++;
   public static final int MODE_TEXT = nextConstant++;
   public static final int MODE_IMAGE = nextConstant++;
   public static final int MODE_SOUND = nextConstant++;
   public static final int MODE_MAP = nextConstant++;
   public static final int MODE_SAVE = nextConstant++;
   public static final byte[][] codeTable = new byte[][]{{(byte)79, (byte)68, (byte)66}, {(byte)82, (byte)90, (byte)65}, {(byte)71, (byte)90, (byte)65}, {(byte)77, (byte)69, (byte)84, (byte)72}, new byte[0], new byte[0]};
   public static final byte[][] sourceTables = new byte[][]{PlayerUnit.headerKeyA, PlayerUnit.headerKeyD, PlayerUnit.headerKeyG, PlayerUnit.headerKeyH, PlayerUnit.codeTabA, PlayerUnit.codeTabB};

   private TextFont() {
   }

   /**
    * Returns a system-font instance when forceDefault is set or when no page image loads.
    * Otherwise page k's metrics come from resource prefix_k as a glyph count byte, a spacing byte
    * that is kept only for page 0, and one UTF string and width byte per glyph. Because these
    * bytes are signed, a count of 128 or more reads as negative and the array allocation throws,
    * which leaves that page without metrics.
    */
   public static TextFont loadFont(String fontPrefix, int pageCount, boolean forceDefault) {
      TextFont font = new TextFont();
      font.baseSpacing = 0;
      if (forceDefault) {
         return useDefaultFont(font);
      } else {
         try {
            Vector pages = new Vector();

            try {
               // Page images are loaded until the next one is missing and createImage throws.
               for(int i = 0; ; i++) {
                  pages.addElement(Image.createImage(new StringBuffer().append(fontPrefix).append("_").append(i).append("p").toString()));
               }
            } catch (Exception e) {
               int pagesLoaded = pages.size();
               if (pagesLoaded == 0) {
                  return useDefaultFont(font);
               }

               font.pageChars = new String[pagesLoaded];
               font.pageImages = new Image[pagesLoaded];
               font.charOffsets = new int[pagesLoaded][];
               font.charWidths = new byte[pagesLoaded][];

               for(int pageIndex = 0; pageIndex < pagesLoaded; pageIndex++) {
                  font.pageImages[pageIndex] = (Image)pages.elementAt(pageIndex);
                  StringBuffer charBuffer = new StringBuffer();
                  DataInputStream stream = GameUtil.bufferedStream(GameUtil.getResourceStream(new StringBuffer().append(fontPrefix).append("_").append(pageIndex).toString()));

                  try {
                     int charCount = stream.readByte();
                     if (pageIndex == 0) {
                        font.charSpacing = stream.readByte();
                     } else {
                        stream.readByte();
                     }

                     font.charOffsets[pageIndex] = new int[charCount + 1];
                     font.charWidths[pageIndex] = new byte[charCount + 1];

                     for(int charIndex = 0; charIndex < charCount; charIndex++) {
                        // Character k of pageChars lines up with charWidths[k] only when each UTF
                        // entry holds exactly one character.
                        charBuffer.append(stream.readUTF());
                        font.charWidths[pageIndex][charIndex] = stream.readByte();
                        if (font.maxCharWidth < font.charWidths[pageIndex][charIndex]) {
                           font.maxCharWidth = font.charWidths[pageIndex][charIndex];
                        }

                        // Widths of 5, 3 and 4 give offsets 0, 5, 8 and 12.
                        font.charOffsets[pageIndex][charIndex + 1] = font.charOffsets[pageIndex][charIndex] + font.charWidths[pageIndex][charIndex];
                     }

                     stream.close();
                     font.pageChars[pageIndex] = charBuffer.toString();
                  } catch (Exception readError) {
                     readError.printStackTrace();
                  }
               }

               // All lines use the height of the first page image.
               font.lineHeight = font.pageImages[0].getHeight();
            }
         } catch (Exception e) {
            if (font.pageImages == null || font.pageImages[0] == null) {
               font = null;
            }
         }

         return font;
      }
   }

   /**
    * Also sets the static usingDefaultFont flag, which is shared by every TextFont.
    */
   private static final TextFont useDefaultFont(TextFont font) {
      font.useSystemFont = true;
      font.lineHeight = Font.getDefaultFont().getHeight();
      usingDefaultFont = true;
      return font;
   }

   public final void drawText(Graphics g, String text, int x, int y, int anchor) {
      y += this.yOffset;
      if (this.useSystemFont) {
         try {
            this.savedColor = g.getColor();
            g.setColor(this.textColor);
            g.drawString(text, x, y, anchor);
            g.setColor(this.savedColor);
         } catch (Exception e) {
            ;
         }

      } else {
         // The clip is saved because each glyph narrows it to its own cell; it is restored after
         // every non-space character.
         this.savedClipX = g.getClipX();
         this.savedClipY = g.getClipY();
         this.savedClipW = g.getClipWidth();
         this.savedClipH = g.getClipHeight();
         // For HCENTER, a text 40 pixels wide starts at x - 20, and for RIGHT at x - 40; LEFT
         // leaves x as it is.
         if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= this.measureWidth(text) >> 1;
         } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= this.measureWidth(text);
         }

         // BASELINE and VCENTER both move up by half a line, so with a line height of 12 the text
         // starts at y - 6; BOTTOM moves up a full line.
         if ((anchor & Graphics.BASELINE) != Graphics.BASELINE && (anchor & Graphics.VCENTER) != Graphics.VCENTER) {
            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
               y -= this.lineHeight;
            }
         } else {
            y -= this.lineHeight >> 1;
         }

         this.glyphIndex = -1;
         this.penX = x;
         int i = 0;

         scan:
         while(true) {
            while(true) {
               if (i >= text.length()) {
                  break scan;
               }

               this.currentChar = text.charAt(i);
               // An open marker is followed by four chars holding a highlight color.
               if (this.currentChar == TextPanel.openChar) {
                  try {
                     // The four chars are packed high byte first, so 0, 255, 0, 0 gives 16711680.
                     // A first byte of 128 or more makes the value negative, which turns the
                     // highlight off. If the string ends too soon, the previous color is kept.
                     this.pendingColor = ((text.charAt(i + 1) & 255) << 24) + ((text.charAt(i + 2) & 255) << 16) + ((text.charAt(i + 3) & 255) << 8) + (text.charAt(i + 4) & 255);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  if (this.pendingColor >= 0) {
                     g.setColor(this.pendingColor);
                     g.fillRect(this.penX, y, 2, this.lineHeight);
                     this.penX += 2;
                  }

                  // Together with the ++i below, this skips the marker and its four color chars.
                  i += 4;
               } else if (this.currentChar == TextPanel.closeChar) {
                  if (this.pendingColor >= 0) {
                     g.setColor(this.pendingColor);
                     g.fillRect(this.penX, y, 1, this.lineHeight);
                     ++this.penX;
                  }

                  this.pendingColor = -1;
               } else {
                  if (this.currentChar != this.spaceChar) {
                     // The first page that contains the character supplies its glyph.
                     for(int pageIndex = 0; pageIndex < this.pageChars.length; ++pageIndex) {
                        if (this.pageChars[pageIndex] != null) {
                           this.glyphIndex = this.pageChars[pageIndex].indexOf(this.currentChar);
                           if (this.glyphIndex != -1) {
                              if (this.pendingColor >= 0) {
                                 g.setColor(this.pendingColor);
                                 g.fillRect(this.penX, y, this.charWidths[pageIndex][this.glyphIndex] + this.baseSpacing + this.charSpacing, this.lineHeight);
                              }

                              // The clip limits drawing to the glyph's cell, and the whole page is
                              // drawn shifted left by the glyph's offset, so only that glyph
                              // shows; 20 is TOP | LEFT.
                              g.clipRect(this.penX, y, this.charWidths[pageIndex][this.glyphIndex], this.lineHeight);
                              g.drawImage(this.pageImages[pageIndex], this.penX - this.charOffsets[pageIndex][this.glyphIndex], y, 20);
                              this.penX += this.charWidths[pageIndex][this.glyphIndex] + this.baseSpacing;
                              this.penX += this.charSpacing;
                              break;
                           }
                        }
                     }

                     // A character found on no page is logged and adds no width.
                     if (this.glyphIndex == -1) {
                        System.out.println(new StringBuffer().append("Not_found: ").append(this.currentChar).toString());
                     }

                     g.setClip(this.savedClipX, this.savedClipY, this.savedClipW, this.savedClipH);
                  } else {
                     if (this.pendingColor >= 0) {
                        g.setColor(this.pendingColor);
                        g.fillRect(this.penX, y, this.charWidths[0][0] - 2 + this.charSpacing, this.lineHeight);
                     }

                     // A space is as wide as page 0's first glyph minus 2, plus the spacing; a
                     // first glyph 6 wide with spacing 1 gives 5 pixels.
                     this.penX += this.charWidths[0][0] - 2;
                     this.penX += this.charSpacing;
                  }
               }

               ++i;
            }
         }

         return;
      }
   }

   public final int getLineHeight() {
      return this.lineHeight;
   }

   /**
    * Follows the same advances as drawText. An open marker here always counts 2 pixels, while
    * drawText adds them only when the color is non-negative.
    */
   public final int measureWidth(String text) {
      if (this.useSystemFont) {
         return Font.getDefaultFont().stringWidth(text);
      } else {
         int totalWidth = 0;

         nextChar:
         for(int i = 0; i < text.length(); ++i) {
            this.currentChar = text.charAt(i);
            if (this.currentChar == TextPanel.openChar) {
               i += 4;
               totalWidth += 2;
            } else if (this.currentChar == TextPanel.closeChar) {
               ++totalWidth;
            } else if (this.currentChar != this.spaceChar) {
               for(int pageIndex = 0; pageIndex < this.pageChars.length; ++pageIndex) {
                  if (this.pageChars[pageIndex] != null) {
                     int charIndex = this.pageChars[pageIndex].indexOf(this.currentChar);
                     if (charIndex != -1) {
                        totalWidth += this.charWidths[pageIndex][charIndex] + this.baseSpacing;
                        totalWidth += this.charSpacing;
                        continue nextChar;
                     }
                  }
               }
            } else {
               totalWidth += this.charWidths[0][0] - 2;
               totalWidth += this.charSpacing;
            }
         }

         return totalWidth;
      }
   }

   /**
    * Removes one character at a time and appends "..." until the result fits. If even "..." is too
    * wide, taking a substring of the empty text throws, and the method returns "...".
    */
   public final String truncateText(String text, int maxWidth) {
      if (this.measureWidth(text) <= maxWidth) {
         return text;
      } else {
         String result = "";

         try {
            do {
               text = text.substring(0, text.length() - 1);
               result = new StringBuffer().append(text).append("...").toString();
            } while(this.measureWidth(result) > maxWidth);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return result;
      }
   }

   /**
    * Starts from "a" and appends 1 or 0 for each setting name listed in the settings array, giving
    * 1 when GameUtil.getIntSetting for that name, called with i + 3, is above zero; an exception
    * keeps the key built so far.
    */
   private static String buildScreenKey() {
      String key = "a";

      try {
         String[] modeFields = (String[])GameUtil.settings.get(new StringBuffer().append("SCREEN").append(new String(new byte[]{(byte)95, (byte)87, (byte)73})).toString());

         for(int i = 0; i < modeFields.length; ++i) {
            key = new StringBuffer().append(key).append(GameUtil.getIntSetting(modeFields[i], i + 3) > 0 ? 1 : 0).toString();
         }
      } catch (Exception e) {
         ;
      }

      return key;
   }

   /**
    * True when the screen key contains the first character that GameUtil.bytesToUtf decodes from
    * its fixed bytes.
    */
   public static final boolean isPlatformValid() {
      return buildScreenKey().indexOf(GameUtil.bytesToUtf(new byte[]{(byte)0, (byte)1, (byte)49}, true).charAt(0)) >= 0 ? true : false;
   }

   /**
    * Returns "." when isPlatformValid is true on either of at most two passes, otherwise an empty
    * string; with a null preference the comparison uses "0", so the loop stops after the first
    * valid pass.
    */
   public static final String getSeparator(String preference) {
      String separator = "";

      try {
         for(int i = 0; i < 2; ++i) {
            if (isPlatformValid()) {
               separator = ".";
               if (!".".equals(preference == null ? new StringBuffer().append("").append(i).toString() : preference)) {
                  break;
               }
            }
         }
      } catch (Exception e) {
         ;
      }

      return separator;
   }
}
