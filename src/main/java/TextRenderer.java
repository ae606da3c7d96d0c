/*
 * Draws text and numbers on a 176 x 208 screen, both with system fonts and with bitmap strips.
 * wrapText splits a string into lines that fit a width, and drawLongText and drawLongTextWithBonus
 * draw those lines from a chosen top line with a shadow and a proportional scroll bar. drawNumber
 * and drawPaddedNumber cut 5-pixel digit cells from Nums.png, so loadNumberImage must run first.
 * drawText cuts letters and accent marks from font strips, so loadFontImages or
 * loadTitleBackground must run first. charToGlyph hands each glyph drawer the accent kind through
 * the static accentFlag, and both digit drawers fill one static buffer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    
    /**
     * Loads every font strip first, then the title image; a failed title load leaves
     * titleBackground null, so drawTitleBar draws nothing.
     */
    public static final void loadTitleBackground( ) {
        try {
            loadFontImages( -1 );
            titleBackground = Image.createImage( "/Res/TitleBG.png" );
        } catch ( Exception ex ) {
        }
    }

    /**
     * Builds a 23-px-high bar from one image: a 14-px left cap from the image's first columns,
     * repeated 24-px middle pieces from its columns 14 to 37, and an end piece.
     */
    public static final void drawTitleBar( Graphics g, int x, int y, int w, int h ) {
        if ( titleBackground == null )
            return;
        try {
            // Rounds w up to an even number, e.g. 101 becomes 102.
            w = (w + 1) / 2 * 2;
            g.setClip( x - 14, y, 14, 23 );
            g.drawImage( titleBackground, x - 14, y, Graphics.TOP | Graphics.LEFT );
            int xx = x - 24;
            int i = 0;
            // Piece count is (w + 5) / 24 - 1: for w = 100 that is 105 / 24 - 1 = 3 pieces, at x,
            // x + 24 and x + 48, so the end clip starts at x + 72.
            for (; i < (w + 5) / 24 - 1; ++i ) {
                xx += 24;
                g.setClip( xx, y, 24, 23 );
                g.drawImage( titleBackground, xx - 14, y, Graphics.TOP | Graphics.LEFT );
            }
            g.setClip( xx + 24, y, 50, 23 );
            // The image sits at x + w - 50, so its column 50 lands on x + w.
            g.drawImage( titleBackground, x + w - 14 - 24 - 12, y, Graphics.TOP | Graphics.LEFT );
            // Restores the full 176 x 208 clip that the other drawing here assumes.
            g.setClip( 0, 0, 176, 208 );

        } catch ( Exception ex ) {
        }
    }

    /**
     * The four offset copies use whatever colour g holds on entry and form the outline; only the
     * centre copy is drawn in color.
     */
    public static final void drawOutlinedString( Graphics g, String msg, int x, int y, int anchor, int color ) {
        g.drawString( msg, x - 1, y, anchor );
        g.drawString( msg, x + 1, y, anchor );
        g.drawString( msg, x, y - 1, anchor );
        g.drawString( msg, x, y + 1, anchor );
        g.setColor( color );
        g.drawString( msg, x, y, anchor );
    }
    
    public static String textLines[];
   
    public static String[] emptyText = { "" };
    
    /**
     * Splits text into lines no wider than maxWidth - 8 px, breaking after a space or slash. A '|'
     * forces a break and is dropped, as is a space that ends a line, while a slash stays at the
     * end of its line. Example with 6-px characters and maxWidth 48 (40 after the margin): "ab cd
     * efgh" fills up to index 6 ('e', total 42), steps back to the space at 5, and yields "ab cd"
     * and "efgh".
     */
    public static final String[] wrapText( String text, Font font, int maxWidth ) {
            
        if ( text != null && font != null ) {
           
            maxWidth -= 8;
            
            char breakChar = '|';
            char slashChar = '/';
            
            Vector lines = new Vector( font.stringWidth( text ) / maxWidth, 4 );
            int i = 0;
            int w = 0;
            int line = 0;
            int length = text.length();
            
            while ( i < length ) {
               
                // Fill maximum words
                while ( i < length && text.charAt(i) != breakChar && 
                        ( w += font.charWidth( text.charAt( i ) ) ) < maxWidth ) {
                    ++i;
                }
                                                                
                // i now rests on the first '|' or on the first character that brings the running
                // width to maxWidth or more; endTrimmed is where the next line starts if no better
                // break is found.
                int endTrimmed = i;
                
                // Try to fix the end of the line
                if ( i < length ) {
                    
                    // The last line, with i at length, skips all of this; a '|' at i is used as
                    // the break without searching for a space.
                    if ( text.charAt(i) != breakChar ) {
                        // Step back to a wrap space that is not followed by punctuation
                        while ( ( i >= line ) && ( !isWrapSpace( text.charAt(i) ) || 
                                i + 1 < length && isBreakPunct( text.charAt(i+1) ) ) ) {
                            // Walks back to a space or slash that no break punctuation follows, so
                            // a line never ends just before, e.g., a comma; i drops below line if
                            // there is none.
                            --i;
                        }
                    }
                    
                    // A space at i belongs to neither line, because the next line starts at i + 1;
                    // a slash is kept on this line by moving i past it.
                    if ( i >= line ) {
                        if ( text.charAt(i) != slashChar ) {
                            endTrimmed = i + 1;
                        } else {
                            i++;
                            endTrimmed = i;
                        }
                        
                    } else {
                        
                        // With no usable space, falls back to a hard break at least two characters
                        // before the overflow point, where neither that character nor the next is
                        // a space or break punctuation.
                        i = endTrimmed;
                        
                        while ( ( i >= line ) && (
                            i > endTrimmed - 2 ||
                            isBreakPunct( text.charAt( i ) ) || 
                            isWrapSpace( text.charAt( i ) ) || 
                            isBreakPunct( text.charAt( i + 1 ) ) ||
                            isWrapSpace( text.charAt( i + 1 ) ) ) ) {
                            --i;
                        }
                                
                        // If that finds nothing either, the line breaks right at the overflow
                        // character; otherwise this line and the next meet at i, so no character
                        // is lost.
                        if ( i <= line ) {
                            i = endTrimmed;
                        } else {
                            endTrimmed = i;
                        }
                    }
                }
                String sub;
                // A '|' at the start of a line gives an empty line, e.g. "a||b" yields "a", "" and
                // "b".
                if ( line == i ) {
                    sub = "";
                } else {
                    sub = text.substring( line, i ).replace( '\u2019', '\'' );
                }
                lines.addElement( sub );
                i = endTrimmed;
                line = i;
                w = 0;
                
                // Each line costs a 25 ms sleep, so 20 lines take at least half a second; the
                // yield applies only while the splash screen is not ready.
                if ( !SplashScreen.isReady() ) {
                    Thread.yield( );
                }
                
                try {
                    Thread.sleep( 25 );
                } catch ( Exception ex ) {                    
                }
            }
            
            String[] retVal = new String[ lines.size() ];
            
            for ( i = 0; i < retVal.length; ++i ) {
                retVal[i] = (String)lines.elementAt( i );
            }
            
            return retVal;
        }
        
        return emptyText;
    }
    
    private static boolean isBreakPunct( char ch ) {

        char[] breakPunct = { 
            ':',
            '-',
            '=',
            '.',
            '#',
            ',',
            '!',
            '?',
            (char)187,
        };
            
        for ( int i = 0; i < breakPunct.length; ++i ) {
            if ( ch == breakPunct[i] ) {
                return true;
            }            
        }
        return false;
    }

    private static boolean isWrapSpace( char ch ) {

        char[] wrapSpace = { 
            ' ', 
            '/',
        };
            
        for ( int i = 0; i < wrapSpace.length; ++i ) {
            if ( ch == wrapSpace[i] ) {
                return true;
            }            
        }
        return false;
    }

    /**
     * Draws lines from topLine while each whole line still fits in y to y + h, and always draws
     * topLine itself; each line gets black copies one pixel right and one pixel down, then white
     * on top. Example: with y = 0, h = 100 and 16-px lines, lines go at 0, 16 and so on up to 80,
     * because a line at 96 would end at 112.
     */
    public static final void drawLongText( 
        Graphics g, String[] text, int topLine, int x, int y, int w, int h, int anchor
    ) {
        try {
            int maxLine = text.length - 1;
            if ( topLine < 0 || topLine > maxLine ) {
                return;
            }

            int yy = y;
            int i = topLine;
            int lineStep = g.getFont().getHeight(); 
            // Non-LEFT anchors put xx at the middle of w less 4 px; when every line fits in h, the
            // text moves 2 px right.
            int xx = x + ( anchor == Graphics.LEFT ? 0 : ( w - 4 ) / 2 );
            
            if ( ( maxLine + 1 ) * lineStep < h + 1 ) {
                xx += 2;
            }

            while ( true ) {

                g.setColor( 0x000000 );
                g.drawString( text[i], xx + 1, yy, Graphics.TOP | anchor );
                g.drawString( text[i], xx, yy + 1, Graphics.TOP | anchor );
                g.setColor( 0xFFFFFF );
                g.drawString( text[i], xx, yy, Graphics.TOP | anchor );
                
                yy += lineStep;

                // Past the last line, yy is forced to 999 so that the fit test ends the loop.
                if ( ++i > maxLine ) {
                    yy = 999;
                }
                if ( !( yy + lineStep < y + h + 1 ) ) {
                    break;
                }
            }

            // i is now one past the last drawn line, so the scroll bar appears only when lines are
            // hidden above or below.
            if ( topLine > 0 || i < maxLine + 1 ) {
                drawScrollBar( g, text.length, topLine, i, y, h, 0xFF02FD );
            }
        } catch ( Exception ex ) {
            System.out.println( " >>> DrawLongText E:" + ex );
        }
    }
    
    /**
     * Same layout as drawLongText, but a line that starts with '#' gets an icon: its next two
     * characters are decimal digits that pick from GameState.images, characters 3 and 4 are
     * skipped, and the rest is drawn after five spaces. Example: "#12--Shield" shows image 12 and
     * then "     Shield".
     */
    public static final void drawLongTextWithBonus( 
        Graphics g, String[] text, int topLine, int x, int y, int w, int h, int anchor
    ) {
        try {
            int maxLine = text.length - 1;
            if ( topLine < 0 || topLine > maxLine ) {
                return;
            }

            int yy = y;
            int i = topLine;
            int lineStep = g.getFont().getHeight(); 
            int xx = x + ( anchor == Graphics.LEFT ? 0 : ( w - 4 ) / 2 );
            
            if ( ( maxLine + 1 ) * lineStep < h + 1 ) {
                xx += 2;
            }

            while ( true ) {

                String val = text[ i ];

                try {
                    if ( val.length() > 1 && val.charAt(0) == '#' ) {

                        // 48 is '0', so each digit character becomes its value.
                        int bonusNum = 10 * (val.charAt(1) - 48) + (val.charAt(2) - 48);
                            
                        val = "     " + val.substring(5);

                        // The clip is as wide as the icon is tall and one line plus 2 px high,
                        // starting one pixel above the line.
                        g.setClip( 
                            xx + 1, 
                            yy - 1,  
                            GameState.images[ bonusNum ].getHeight(), lineStep + 2
                        );
                        
                        // Centres the icon on the line.
                        g.drawImage( GameState.images[bonusNum], xx + 1, yy + lineStep / 2, Graphics.VCENTER | Graphics.LEFT );
                        g.setClip( 0, 0, 176, 208 );
                        
                    }
                } catch ( Exception ex ) {
                    // A bad index or a missing image only logs, and the line's text is still
                    // drawn.
                    System.out.println( " drawbonus " + i + " E: " + ex );
                }
                
                g.setColor( 0x000000 );
                g.drawString( val, xx + 1, yy, Graphics.TOP | anchor );
                g.drawString( val, xx, yy + 1, Graphics.TOP | anchor );
                g.setColor( 0xFFFFFF );
                g.drawString( val, xx, yy, Graphics.TOP | anchor );
                
                yy += lineStep;

                if ( ++i > maxLine ) {
                    yy = 999;
                }
                if ( !( yy + lineStep < y + h + 1 ) ) {
                    break;
                }
            }

            if ( topLine > 0 || i < maxLine + 1 ) {
                drawScrollBar( g, text.length, topLine, i, y, h, 0xFF02FD );
            }
        } catch ( Exception ex ) {
            System.out.println( " >>> DrawLongText E:" + ex );
        }
    }
    
    /**
     * lineCount is the total line count; both callers return early for an empty array, so it is
     * never zero here.
     */
    public static final void drawScrollBar( 
        Graphics g, int lineCount, int topLine, int bottomLine, 
        int startY, int height, int color 
    ) {
        
        // Uses columns 169 to 174: a 4-row arrow at each end of startY to startY + height, in
        // color when lines are hidden past that end and grey otherwise, with the track between
        // them losing 6 px at each end.
        final int w = 3;
        
        // top one
        if ( topLine > 0 ) {
            g.setColor( 
                color
            );
        } else {
            g.setColor( 
                0x777777
            );
        }

        g.fillRect( 
            171, startY, 2, 2 
        );
        g.fillRect( 
            169, startY + 2, 6, 2 
        );

        // bottom one
        if ( bottomLine < lineCount ) {
            g.setColor( 
                color
            );
        } else {
            g.setColor( 
                0x777777
            );
        }

        // The bottom arrow is the top one upside down: a 6-px row, then a 2-px row ending at
        // startY + height - 1.
        g.fillRect( 
            169, startY + height - 3 * 2 + 2, 6, 2 
        );
        g.fillRect( 
            171, startY + height - 3 * 2 + 4, 2, 2 
        );
        height -= 6 * 2;
        startY += 3 * 2;
                
        // background
        g.setColor( 
            0x777777
        );

        // 176 - w - 1 - 4 + w - 1 = 170, the fixed track column at the right screen edge.
        g.fillRect(
            176 - w - 1 - 4 + w - 1, startY, w + 1, height
        );

        g.setColor( 
            0xFFFFFF
        );
        g.drawRect( 
            176 - w - 1 - 4 + w - 1, startY, w, height 
        );

        int thumbY = startY;
        // Thumb length follows the visible share: a 107-px track with 20 lines, 7 of them visible,
        // gives 107 * 7 / 20 + 1 = 38.
        int thumbHeight = height * ( bottomLine - topLine ) / lineCount + 1;

        // At the end of the text the thumb is pinned to the track bottom, e.g. startY + 107 - 38 +
        // 1 = startY + 70; otherwise its top follows topLine in proportion.
        if ( bottomLine == lineCount ) {
            thumbY = startY + height - thumbHeight + 1;
        } else { 
            thumbY = startY + height * topLine / lineCount;
        }
        
        g.setColor( 
            color
        );
        
        g.fillRect( 
            176 - w - 1 - 4 + w - 1, thumbY, w + 1, thumbHeight 
        );
    }
    
    /**
     * Loads Nums.png once; a failed load leaves it null, so later digit draws throw inside their
     * own catch and only log.
     */
    public static final void loadNumberImage( ) {
        try {
            if ( numberImage == null ) {
                numberImage = Image.createImage( "/Res/Nums.png" );
            }            
        } catch ( Exception ex ) {
        }
    }
    
    public static final void unloadNumberImage( ) {
        numberImage = null;
    }
    
    /**
     * Puts the digits of val in the shared buffer, least significant first, then draws them most
     * significant first, each cut through a 5 x 8 clip from a strip of 5-px cells with 0 at the
     * left. Example: 305 stores 5, 0, 3 and draws 3, 0, 5.
     */
    public static final void drawNumber( Graphics g, int val, int xx, int yy ) {
        
        try
        {
            // The buffer has 9 slots, so a 10-digit value, or 9 digits plus the sign marker,
            // throws; the catch logs it and nothing is drawn.
            int numPtr = 0;
            int offset = 0;
            
            // A negative value puts the marker in slot 0, which offset leaves out of the drawing
            // loop, and is then made positive.
            if ( val < 0 ) {
                digits[ numPtr++ ] = negativeMarker;
                offset = 1;
                val *= -1;
            }
                
            for ( ; ; ) {
                digits[ numPtr++ ] = val % 10;
                if ( val < 10 ) {
                    // Setting val to -10 after the last digit ends the loop, so 0 still yields one
                    // digit; negative numbers then start one 5-px cell to the right.
                    val = 10 * emptyDigit;
                } else {
                    val /= 10;
                }
                if ( val < 0 ) {
                    break;
                }
            }
            
            if ( digits[ 0 ] == negativeMarker ) {
                xx += 5;
            }
            
            for ( int i = numPtr - 1; i > offset - 1; --i )
            {
                g.setClip( xx, yy, 5, 8 );
                g.drawImage( numberImage, xx - ( 5 * digits[ i ] ), yy, Graphics.TOP | Graphics.LEFT );
                xx += 5;
            }
        }
        catch ( Exception ex ) {
            System.out.println( " >>> drawNum " + val + " E:" + ex );
        }
    }
    
    /**
     * Always draws exactly totalDigits digits, at most 9: slots become 0 once num runs out, and
     * higher digits are dropped. Example: 42 with 5 digits draws 00042, and 12345 with 3 draws
     * 345.
     */
    public static final void drawPaddedNumber( Graphics g, int num, int totalDigits, int x, int y ) {
        
        try {
            int i = 0;
            while ( i < totalDigits ) {
                if ( num == emptyDigit ) {
                    digits[ i ] = 0;
                } else {
                    digits[ i ] = num % 10;
                }
                if ( num < 10 ) {
                    num = emptyDigit;
                } else {
                    num /= 10;
                }
                ++i;
            }
            
            for ( i = totalDigits - 1; i > -1; --i ) {
                g.setClip( x, y, 5, 8 );
                g.drawImage( numberImage, x - ( 5 * digits[ i ] ), y, Graphics.TOP | Graphics.LEFT );
                x += 5;
            }
        } catch ( Exception ex ) {
            System.out.println( " >>> drawNum " + num + " E:" + ex );
        }
    }

    private static Image numberImage = null;
    
    private static int negativeMarker = -100;
    private static int emptyDigit = -1;
    
    /**
     * Scratch buffer shared by drawNumber and drawPaddedNumber; each call overwrites the slots it
     * draws.
     */
    private static int[] digits = {
        emptyDigit, emptyDigit, emptyDigit, emptyDigit, emptyDigit, 
        emptyDigit, emptyDigit, emptyDigit, emptyDigit,
    };
    
    /**
     * Set in the static block at the end; SoundIds derives its row sizes from fontMediumHeight.
     */
    public static final int fontSmallHeight;
    public static final int fontMediumHeight;
 
    public static final Font fontSmall =   Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public static final Font fontMedium =  Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    public static final Font fontLarge =   Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE );
    
    public static Image titleBackground = null;
    
    
    private static int fontIndex = 0;
    
    /**
     * Running x positions in the glyph strip: glyph g, from 1 to 28 as charToGlyph returns, spans
     * entries g - 1 to g, e.g. glyph 13 is 69 - 61 = 8 px wide and glyph 9 is 3 px.
     */
    private static final int[] glyphOffsets = {
        0, 6, 12, 17, 23, 28, 33, 39, 45, 48, 
        52, 58, 61, 69, 75, 81, 87, 93, 98, 104, 
        109, 115, 122, 129, 136, 141, 147, 150, 155
    };
    
    /**
     * Same scheme for accent marks 1 to 5 in the punctuation strip, e.g. mark 1 spans 0 to 4 and
     * mark 3 spans 9 to 11.
     */
    private static final int[] punctOffsets = {
        0, 4, 9, 11, 15, 20
    };
    
    public static final String[] imageNames = { 
        "sc.png",
    };
    
    public static final String[] punctImageNames = { 
        "scint.png",
    };
    
    private static Image[] fontImages = new Image[ imageNames.length ];
       
    private static Image[] punctImages = new Image[ punctImageNames.length ];

    private static final int[][] glyphOffsetTable = { glyphOffsets };
    
    private static final int[][] punctOffsetTable = { 
        punctOffsets, 
    };
    
    private static int[] lineHeights = { 
        10 
    };
    
    /**
     * -1 loads every strip pair, yielding and sleeping 25 ms after each image, then selects font
     * 0; any other index loads its missing images and selects it. Any failure, including an
     * out-of-range index, leaves the selection unchanged. The parameter hides the static field,
     * which changes only through setFontIndex.
     */
    public static final void loadFontImages( int fontIndex ) { 
        
        try {    
            if ( fontIndex == -1 ) {
                
                for ( int i = 0; i < imageNames.length; ++i ) {
                    fontImages[ i ] = Image.createImage( "/Res/" + imageNames[ i ] );
                    Thread.yield();
                    
                    try {
                        Thread.sleep( 25 );
                    } catch ( Exception ex ) {                    
                    }
                    
                    punctImages[ i ] = Image.createImage( "/Res/" + punctImageNames[ i ] ); 
                    Thread.yield();
                    
                    try {
                        Thread.sleep( 25 );
                    } catch ( Exception ex ) {                    
                    }
                }    
                
                setFontIndex( 0 );
                
            } else {
                
                if ( fontIndex < 0 || fontIndex > imageNames.length ) {
                    return;
                }   
                
                if ( fontImages[fontIndex] == null ) {
                    fontImages[ fontIndex ] = Image.createImage( "/Res/" + imageNames[ fontIndex ] );
                }
                
                if ( punctImages[fontIndex] == null ) {
                    punctImages[ fontIndex ] = Image.createImage( "/Res/" + punctImageNames[ fontIndex ] );
                }
                
                setFontIndex( fontIndex );
            }
        } catch ( Exception ex ) {
        }
    }
    
    public static final void setFontIndex( final int index ) {
        fontIndex = index;
    }   
    
    /**
     * Side result of charToGlyph, reset on every call: 0 for no mark, otherwise the mark index
     * that drawPunct uses. It must be read before the next charToGlyph call.
     */
    static public int accentFlag = 0;
    
    /**
     * Returns 1 to 26 for a letter of either case, 27 for '.', 28 for a space, the base letter for
     * the listed accented characters, and 0, which is not drawn, for anything else.
     */
    static final int charToGlyph( int ch ) {
        
        if ( ch < 0 ) {
            ch += 256;
        }
        
        accentFlag = 0;
        
        if ( ch >= 'A' && ch <= 'Z' ) {
            return ch - 64;                     // A (=1) - Z
        }
        
        if ( ch >= 'a' && ch <= 'z' ) {
            return ch - 96;                     // a - z
        }
        
        switch ( ch ) {
            case ' ': 
                return 28;                      // ' '
            case '.': 
                return 27;                      // '.'
            case 193:  // Á
            case 225:  // á
                accentFlag = 1;
                return 1;                       // A
            case 228:  // ä
            case 256:
            case 257:
                accentFlag = 5;
                return 1;                       // A
            case 269:
            case 268:  // Č, č
                accentFlag = 2;
                return 3;                       // C
            case 270:
            case 271:  // ď
                accentFlag = 3;
                return 4;                       // D
            case 233:  // é
                accentFlag = 1;
                return 5;                       // E
            case 283:  // ě
                accentFlag = 2;
                return 5;                       // E
            case 237:  // í
                accentFlag = 1;
                return 9;                       // I
            case 314:  // ĺ
                accentFlag = 3;
                return 12;                      // L
            case 328:  // ň
                accentFlag = 2;
                return 14;                      // N
            case 243:  // ó
                accentFlag = 1;
                return 15;                      // O
            case 246: 
                accentFlag = 5;
                return 15;                      // O
            case 345:  // ř
                accentFlag = 2;
                return 18;                      // R
            case 349:  // ŝ
                accentFlag = 2;
                return 19;                      // S    
            case 357:  // ť
                accentFlag = 3;
                return 20;                      // T
            case 367:  // ů
                accentFlag = 4;
                return 21;                      // U
            case 250:  // ú
                accentFlag = 1;
                return 21;                      // U
            case 252: 
                accentFlag = 5;
                return 21;                      // U
            case 253:  // ý
                accentFlag = 1;
                return 25;                      // Y
            case 382:  // ž
                accentFlag = 2;
                return 26;                      // Z
        }
        return 0;
    }
    
    /**
     * Draws msg in the current bitmap font; anchors not listed below reach no case and draw with
     * (x, y) as the top-left.
     */
    public static final void drawText( Graphics g, String msg, int x, int y, int anchor ) {
        
        try {
            if ( msg == null ) {
                return;
            }
                
            boolean rtl = false;
            int startX = x;
            
            switch ( anchor ) {
                case Graphics.HCENTER | Graphics.VCENTER:
                    // HCENTER | VCENTER adds half a line here and takes a full line in the next
                    // case, a net rise of half a line (5 px at height 10), then centres like
                    // HCENTER | TOP.
                    y += ( lineHeights[fontIndex] / 2 );
                    
                    // Falls through
                case Graphics.HCENTER | Graphics.BOTTOM:
                    y -= lineHeights[fontIndex];
                    
                    // Falls through
                case Graphics.HCENTER | Graphics.TOP:                
                    int textWidth = 0;
                    for ( int i = 0; i < msg.length(); ++i ) {
                        int gl = charToGlyph( msg.charAt( i ) );
                        if ( gl > 0 ) {
                            // The width adds up glyph widths less the 1-px overlap used when
                            // drawing, without the extra width of accents. Example: "AB" is 5 + 5
                            // = 10, so x = startX - 5.
                            textWidth += glyphOffsetTable[ fontIndex ][gl] - glyphOffsetTable[ fontIndex ][gl - 1] - 1;
                            x = startX - textWidth / 2;
                        }
                    }
                    
                    break;
                    
                case Graphics.LEFT | Graphics.VCENTER:
                    y -= ( lineHeights[fontIndex] / 2 );
                    break;
                    
                case Graphics.RIGHT | Graphics.VCENTER:
                    rtl = true;
                    y -= ( lineHeights[fontIndex] / 2 );
                    break;
                
                case Graphics.RIGHT | Graphics.TOP:
                    rtl = true;
                    break;
                    
                case Graphics.LEFT | Graphics.BOTTOM:
                    y -= lineHeights[fontIndex];
                    break;
                    
                case Graphics.RIGHT | Graphics.BOTTOM:
                    rtl = true;
                    y -= lineHeights[fontIndex];
                    break;
                    
            }
            
            if ( msg == null ) {
                return;
            }
            
            int width;
            
            if ( rtl ) {
                // Right anchors take x as the right edge and draw from the last character
                // leftward; drawRtlGlyph returns a negated width, so x moves left by width - 1.
                for ( int i = msg.length() - 1; i > -1; --i ) {
                    width = drawRtlGlyph( g, msg.charAt( i ), x, y );
                    x += width + 1;
                }
            } else {
                for ( int i = 0; i < msg.length(); ++i ) {
                    width = drawGlyph( g, msg.charAt( i ), x, y );
                    x += width - 1;
                }
            }

            g.setClip( 0, 0, 176, 208 );
            
        } catch ( Exception ex ) {
            g.setClip( 0, 0, 176, 208 );
        }
    }
    
    // Returns the negated width
    private static int drawRtlGlyph( Graphics g, int ch, int x, int y ) {
        
        // x arrives as the right edge and moves left by the glyph width, plus half the mark width
        // for mark 3, which sits to the glyph's right. Example: glyph 4 (6 px) with mark 3 (2 px)
        // gives extraWidth 1, so x moves 6 left.
        int width = 0;
        int extraWidth = 0;
        int gl = charToGlyph( ch );
        if ( gl > 0 ) {
            width = glyphOffsetTable[ fontIndex ][gl] - glyphOffsetTable[ fontIndex ][gl - 1];
            if ( accentFlag == 3 ) {
                extraWidth = ( punctOffsetTable[ fontIndex ][3] - punctOffsetTable[ fontIndex ][2] ) / 2;
            }
            x -= width + extraWidth - 1;
            g.setClip( x, y, width, lineHeights[fontIndex] );
            // The strip is shifted so only this glyph shows through the clip.
            g.drawImage( fontImages[fontIndex], x - glyphOffsetTable[ fontIndex ][gl - 1], y, Graphics.TOP | Graphics.LEFT );
            
            if ( accentFlag > 0 ) {
                // In that example drawPunct adds 1, so -7 is returned and the caller moves x six
                // pixels left.
                width += drawPunct( g, accentFlag, x, width, y );
            }            
        }
        return width * -1;
    }
    
    // Returns Width
    private static int drawGlyph( Graphics g, int ch, int x, int y ) {
        int width = 0;
        int gl = charToGlyph( ch );
        if ( gl > 0 ) {
            width = glyphOffsetTable[ fontIndex ][gl] - glyphOffsetTable[ fontIndex ][gl - 1];
            // The clip exposes one glyph cell while the whole strip is drawn shifted left by the
            // cell's start.
            g.setClip( x, y, width, lineHeights[fontIndex] );
            g.drawImage( fontImages[fontIndex], x - glyphOffsetTable[ fontIndex ][gl - 1], y, Graphics.TOP | Graphics.LEFT );
            
            if ( accentFlag > 0 ) {
                width += drawPunct( g, accentFlag, x, width, y );
            }
        }
        return width;
    }
    
    /**
     * Marks 1, 2, 4 and 5 are centred over the glyph, e.g. a 4-px mark over a 6-px glyph starts 1
     * px in. Mark 3 straddles the glyph's right edge, and half its width is returned as extra
     * advance. An unknown mark draws nothing and returns 0.
     */
    private static int drawPunct( Graphics g, int accentFlag, int x, int width, int y ) {
       
        try {
            int extraWidth = 0;
            int punctWidth = punctOffsetTable[ fontIndex ][ accentFlag ] - punctOffsetTable[ fontIndex ][ accentFlag - 1 ];
            switch ( accentFlag ) {
                case 1: // Acute
                case 2: // Hachek
                case 4: // Ring
                case 5: // Umlaut
                    x += ( width - punctWidth ) / 2;
                    break;
                case 3: // Caron, apostrophe form beside the glyph
                    x += width - punctWidth / 2; 
                    extraWidth += punctWidth / 2;
                    break;
                default:
                    return 0; // Unknown
            }                        
            g.setClip( x, y, punctWidth, lineHeights[fontIndex] );
            g.drawImage( punctImages[fontIndex], x - punctOffsetTable[ fontIndex ][ accentFlag - 1 ], y, Graphics.TOP | Graphics.LEFT );
            return extraWidth;
        } catch ( Exception ex ) {
            System.out.println( " >>> drawPunct E:" + ex );
        }
        return 0;
    }
    
    static {
        // Must stay after the Font fields: static initializers run in textual order, so placed
        // earlier it would read null fonts.
        fontSmallHeight = fontSmall.getHeight(); 
        fontMediumHeight = fontMedium.getHeight(); 
        fontLarge.getHeight();
    }
}
