/*
 * Draws and measures strings with a bitmap font held in static arrays. setupFont builds a
 * 256-entry table from character code to glyph index, stores the glyph images and per-glyph
 * offsets, and derives line height and baseline. initArrays must run before setupFont, and
 * setupFont before any measuring or drawing, since all of them index slot 0 of those arrays. Each
 * instance wraps a StringBuffer and caches its pixel width; the static version counter moves
 * whenever spacing or monospacing changes, which makes every cached width stale at once. wrapText
 * splits text into instances that fit a pixel width, and draw lays out glyphs from an anchor
 * point.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapText {

    /**
     * Equals version while cachedWidth is current; storing version - 1 forces a new measurement.
     */
    private byte cacheVersion;
    private StringBuffer text;
    /**
     * Width in pixels as of cacheVersion, computed by width().
     */
    private int cachedWidth;
    /**
     * Base glyph order: digits, upper case, lower case, then punctuation; appendAlphabet puts it
     * ahead of a font's extra characters.
     */
    private static final byte[] allowedChars;
    /**
     * Layout generation shared by all instances; setSpacing increments it on every real change.
     */
    private static byte version;
    
    private static Image[][] glyphImages;
    /**
     * For each font, 256 entries mapping a character code to its glyph index, or a negative value
     * when no glyph exists.
     */
    private static short[][] charIndex;

    /**
     * Per-glyph offsets added to the pen position when drawing; a negative Y raises the glyph
     * above the baseline.
     */
    private static short[][] glyphOffsetX;
    private static short[][] glyphOffsetY;

    /**
     * Pixels advanced for a character without a glyph; setupFont sets it to 6.
     */
    private static int[] spaceWidth;
    private static int[] lineHeight;
    /**
     * Largest upward glyph offset, which is the distance from the top of the line to the baseline.
     */
    private static int[] baseline;
    /**
     * When set, every glyph advances by spacing[0] and is centred in that cell; otherwise it
     * advances by its own width plus spacing[0].
     */
    private static boolean monospaced;
    private static int[] spacing;

    static {
        allowedChars = new byte[]{(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '!', (byte) '\"', (byte) '\'', (byte) '(', (byte) ')', (byte) ',', (byte) '-', (byte) '.', (byte) '/', (byte) ':', (byte) ';', (byte) '?'};

        // Starts at 1, so a constructor storing version - 1 is seen as stale.
        version = 1;
    }

    public BitmapText(int size) {
        this.cacheVersion = (byte) (version - 1);
        this.text = new StringBuffer();
        // setLength pads with NUL characters (code 0). These have no glyph unless the tag maps
        // code 0, so they measure and draw as spaces until setCharAt replaces them.
        this.text.setLength(size);
    }

    public BitmapText(String str) {
        this.cacheVersion = (byte) (version - 1);
        this.text = new StringBuffer(str);
    }

    public final int length() {
        return this.text.length();
    }

    public final void setCharAt(int i, char ch) {
        // Any edit marks the width stale.
        this.text.setCharAt(i, ch);
        this.cacheVersion = (byte) (version - 1);
    }

    public final int width() {
        // Recomputes only when the global version has moved since the last measurement. Example:
        // proportional mode, spacing 0, glyphs 5 and 4 wide plus one unmapped character give 5 + 4
        // + 6 = 15.
        if (this.cacheVersion != version) {
            int len = this.text.length();
            int font = 0;
            Image[] glyphImages = BitmapText.glyphImages[font];
            short[] charIndex = BitmapText.charIndex[font];
            int width = 0;
            for (int i = 0; i < len; i++) {
                short charLin;
                Image image;
                // charIndex has 256 entries, so a character above 255 throws
                // ArrayIndexOutOfBoundsException.
                char c = this.text.charAt(i);
                if ((charLin = charIndex[c]) >= 0) {
                    image = glyphImages[charLin];
                    if (monospaced) {
                        width += spacing[font];
                    } else {
                        width += spacing[font] + image.getWidth();
                    }
                } else {
                    width += spaceWidth[font];
                }
            }

            this.cachedWidth = width;
            this.cacheVersion = version;
        }
        return this.cachedWidth;
    }

    @Override
    public final String toString() {
        return this.text.toString();
    }

    public static int getFontHeight() {
        // Height of the tallest glyph; valid only after setupFont.
        return lineHeight[0];
    }

    public static int getBaseline() {
        return baseline[0];
    }

    /**
     * Follows the same advance rules as width() but uses no cache, so wrapText can measure
     * substrings without building instances.
     */
    private static int measureWidth(String str) {
        int width = 0;
        char[] chars = str.toCharArray();
        Image[] glyphImages = BitmapText.glyphImages[0];
        short[] charIndex = BitmapText.charIndex[0];
        int font = 0;
        for (char c : chars) {
            short charLin;
            Image image;
            if ((charLin = charIndex[c]) >= 0) {
                image = glyphImages[charLin];
                if (monospaced) {
                    width += spacing[font];
                } else {
                    width += spacing[font] + image.getWidth();
                }
            } else {
                width += spaceWidth[font];
            }
        }
        return width;
    }

    /**
     * Returns a new array of allowedChars followed by chars; that order fixes which glyph index
     * each character gets in setupFont.
     */
    public static byte[] appendAlphabet(byte[] chars) {
        byte[] alphabet = new byte[allowedChars.length + chars.length];
        int k = 0;
        // All Chars allowed.
        for (int i = 0; i < allowedChars.length; i++) {
            alphabet[k++] = allowedChars[i];
        }
        // Custom Chars.
        for (int i = 0; i < chars.length; i++) {
            alphabet[k++] = chars[i];
        }

        return alphabet;
    }

    /**
     * Fills font slot 0. The tag lists the character for each glyph index, and the glyph images
     * and both offset arrays must be at least as long as the tag; otherwise nothing is changed and
     * false is returned.
     */
    public static boolean setupFont(int whichFont, Image[] glyphImages, byte[] tag, short[] glyphX, short[] glyphY, int mystery) {
        int font = 0;
        if ((glyphImages != null) && (tag != null) && (glyphX != null) && (glyphY != null) && (glyphImages.length >= tag.length) && (glyphX.length >= tag.length) && (glyphY.length >= tag.length)) {
            // Needs initArrays to have created the outer arrays first.
            BitmapText.charIndex[font] = new short[256];
            short[] charIndex = BitmapText.charIndex[font];

            // mark all characters as non-existant
            for (int i = 0; i < charIndex.length; i++) {
                charIndex[i] = (short) -1;
            }

            // Case insensitive handling
            for (int i = ('A'); i <= 'Z'; i++) {
                // ANDing -1 with 0xfffffe00 | code leaves 0xFE in the high byte and the other
                // case's code in the low byte. 'A' becomes 0xFE61, a forwarder to 'a', and 'a'
                // becomes 0xFE41, a forwarder back to 'A'.
                charIndex[i] &= 0xfffffe00 | (i + 32) & 0x000000ff;
            }
            for (int i = ('a'); i <= 'z'; i++) {
                charIndex[i] &= 0xfffffe00 | (i - 32) & 0x000000ff;
            }

            // Accented capitals (0xc0-0xc5, 0xc8-0xcb, 0xcc-0xcf, 0xd2-0xd6, 0xd9-0xdc)
            for (int i = 0xc0; i <= 0xc5; i++) {
                // The first mask turns -1 (0xFFFF) into 0xFE41, a forwarder to 'A'; in the same
                // way 0xc8-0xcb become forwarders to 'E', 0xcc-0xcf to 'I', 0xd2-0xd6 to 'O' and
                // 0xd9-0xdc to 'U'.
                charIndex[i] &= ~(0x01be);
            }
            for (int i = 0xc8; i <= 0xcb; i++) {
                charIndex[i] &= ~(0x01ba);
            }
            for (int i = 0xcc; i <= 0xcf; i++) {
                charIndex[i] &= ~(0x01b6);
            }
            for (int i = 0xd2; i <= 0xd6; i++) {
                charIndex[i] &= ~(0x01b0);
            }
            for (int i = 0xd9; i <= 0xdc; i++) {
                charIndex[i] &= ~(0x01aa);
            }
            // Accented lower case (0xe0-0xe5, 0xe8-0xeb, 0xec-0xef, 0xf2-0xf6, 0xf9-0xfc) forwards
            // to 'a', 'e', 'i', 'o' and 'u' in the same way.
            for (int i = 0xe0; i <= 0xe5; i++) {
                charIndex[i] &= ~(0x019e);
            }
            for (int i = 0xe8; i <= 0xeb; i++) {
                charIndex[i] &= ~(0x019a);
            }
            for (int i = 0xec; i <= 0xef; i++) {
                charIndex[i] &= ~(0x0196);
            }
            for (int i = 0xf2; i <= 0xf6; i++) {
                charIndex[i] &= ~(0x0190);
            }
            for (int i = 0xf9; i <= 0xfc; i++) {
                charIndex[i] &= ~(0x018a);
            }

            // Braces and brackets forward to parentheses.
            charIndex['{'] = (short) 0xfe28;
            charIndex['}'] = (short) 0xfe29;
            charIndex['['] = (short) 0xfe28;
            charIndex[']'] = (short) 0xfe29;

            short lin;
            // A real glyph index overrides any forwarder; if a byte appears twice in the tag, the
            // later glyph index wins.
            for (lin = 0; lin < tag.length; lin++) {
                // Unsigned byte.
                charIndex[tag[lin] & 0xFF] = lin;
            }

            for (int i = 0; i < charIndex.length; i++) {
                // Resolves forwarders in place in ascending order. Example: with no glyph for 'A'
                // or 'a', 'A' follows to 'a', whose target equals prevLink, so it gets -1. With
                // only 'a' present, 'A' takes the glyph index of 'a'.
                charIndex[i] = followLink(charIndex, -1, i);
            }
            BitmapText.charIndex[font] = charIndex;

            BitmapText.glyphImages[font] = glyphImages;
            glyphOffsetX[font] = glyphX;
            glyphOffsetY[font] = glyphY;
            spaceWidth[font] = 6;
            lineHeight[font] = 0;
            baseline[font] = 0;

            for (int i = 0; i < tag.length; i++) {
                // Line height is the tallest glyph; baseline is the largest negated Y offset, so a
                // glyph with offset -9 needs 9 pixels above the baseline.
                lineHeight[font] = Math.max(lineHeight[font], glyphImages[i].getHeight());
                baseline[font] = Math.max(baseline[font], -glyphOffsetY[font][i]);
            }

            // Leaves proportional mode with zero extra spacing, and bumps version only if that
            // changes the layout.
            setSpacing(font, false);

            return true;
        } else {
            // Prints the four array lengths when validation fails, -1 for a missing array.
            System.out.println(glyphImages == null ? -1 : glyphImages.length);
            System.out.println(tag == null ? -1 : tag.length);
            System.out.println(glyphX == null ? -1 : glyphX.length);
            System.out.println(glyphY == null ? -1 : glyphY.length);
            return false;
        }
    }

    /**
     * Allocates the single font slot that every other method indexes; calling it again discards a
     * loaded font.
     */
    public static void initArrays() {
        glyphImages = new Image[1][];
        glyphOffsetX = new short[1][];
        glyphOffsetY = new short[1][];
        charIndex = new short[1][];
        spaceWidth = new int[1];
        lineHeight = new int[1];
        baseline = new int[1];
        spacing = new int[1];
    }

    /**
     * Ends in monospaced mode with a 6-pixel cell; the first call returns to proportional mode
     * with zero spacing, and each call bumps version when it changes something.
     */
    public static void resetLayout() {
        setSpacing(0, false);
        setSpacing(6, true);
    }

    public static void resetSpacing() {
        setSpacing(0, false);
    }

    /**
     * Bumps version only on a real change, so cached widths aren't recomputed needlessly; a
     * negative spacing is stored as 0.
     */
    private static void setSpacing(int width, boolean monospaced) {
        if ((BitmapText.monospaced != monospaced) || (width != spacing[0])) {
            version = (byte) (version + 1);

            BitmapText.monospaced = monospaced;
            spacing[0] = Math.max(0, width);
        }
    }

    /**
     * links holds glyph indices (zero or more), forwarders (0xFE in the high byte, target code in
     * the low byte) or other negative values meaning absent. prevLink stops a two-entry loop such
     * as 'A' to 'a' and back.
     */
    private static short followLink(short[] links, int prevLink, int curLink) {
        // returns first valid link in forwarder
        if (links[curLink] >= 0) {
            return links[curLink];
        }
        // follow one-way forwarder
        byte type = (byte) (links[curLink] >> 8);

        // The low byte names the next code; if that leads back to where the walk came from, the
        // result is -1.
        if ((type == (byte) 0xFE) && ((links[curLink] & 0x000000ff) != prevLink)) {
            return followLink(links, curLink, (links[curLink] & 0x000000ff));
        }
        return (short) -1;
    }

    /**
     * Greedy word wrap: each line takes as many space-separated words as fit, breaks at every
     * newline, and keeps an overlong single word whole. Returns null for null input and an empty
     * array for an empty string.
     */
    public static BitmapText[] wrapText(String unwrappedText, int maxWidthPx) {
        if (unwrappedText != null) {
            int startIndex = 0;
            int searchIdx = 0;
            int wordBreakIdx = -1;
            Vector lineVector = new Vector();

            while (startIndex < unwrappedText.length()) {

                int nextSpaceIdx;
                boolean lineComplete = false;

                // update next space index
                int spaceIdx = unwrappedText.indexOf(' ', searchIdx);
                int newlineIdx = unwrappedText.indexOf('\n', searchIdx);

                // When only one separator is found the other is -1, so max picks the one found, or
                // -1 when neither is.
                if ((spaceIdx != -1) && (newlineIdx != -1)) {
                    nextSpaceIdx = Math.min(spaceIdx, newlineIdx);
                } else {
                    nextSpaceIdx = Math.max(spaceIdx, newlineIdx);
                }

                // if no spaces remain -> remainder is last line
                if (nextSpaceIdx == -1) {
                    // A remainder that doesn't fit still ends at the last break that did; the loop
                    // then runs again from there.
                    if ((measureWidth((unwrappedText.substring(startIndex, unwrappedText.length())))
                            <= maxWidthPx)
                            || (wordBreakIdx == -1)) {
                        wordBreakIdx = unwrappedText.length();
                    }
                    lineComplete = true;
                } // if space represents a word break
                else if (nextSpaceIdx == spaceIdx) {
                    if (((measureWidth((unwrappedText.substring(startIndex, nextSpaceIdx))))
                            <= maxWidthPx)
                            || (wordBreakIdx == -1)) {
                        // wordBreakIdx == -1 means nothing fits yet, so the first word is taken
                        // even when it is too wide, which keeps the loop moving.
                        wordBreakIdx = nextSpaceIdx;
                    } else {
                        // wordBreakIdx stays at the last space that fit, so the overflowing word
                        // is measured again at the start of the next line.
                        lineComplete = true;
                    }
                } // else, space represents soft newline
                else if (nextSpaceIdx == newlineIdx) {
                    if (((measureWidth((unwrappedText.substring(startIndex, nextSpaceIdx))))
                            <= maxWidthPx)
                            || (wordBreakIdx == -1)) {
                        wordBreakIdx = nextSpaceIdx;
                    }
                    lineComplete = true;
                }
                if (lineComplete) {
                    lineVector.addElement(new BitmapText(unwrappedText.substring(startIndex, wordBreakIdx)));
                    // Skips the separator at the break. Example with ample width: 'ab cd\nef' sets
                    // wordBreakIdx to 2 at the space, then to 5 at the newline, emits 'ab cd',
                    // restarts at 6 and emits 'ef'.
                    searchIdx = startIndex = wordBreakIdx + 1;
                    wordBreakIdx = -1;
                } else {
                    // Moves on to the next separator without moving the line start.
                    searchIdx = Math.max(searchIdx, nextSpaceIdx) + 1;
                }
            }

            BitmapText[] result = new BitmapText[lineVector.size()];
            for (int i = 0; i < lineVector.size(); i++) {
                result[i] = (BitmapText) lineVector.elementAt(i);
            }
            lineVector.removeAllElements();

            return result;
        }
        return null;
    }

    public static void draw(Graphics g, BitmapText str, int x, int y, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // A missing or combined bit on either axis throws.
        int hAnchor = (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
        int vAnchor = (anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE));
        // apply formatting
        int top = y + baseline[0];
        int left = x;
        switch (hAnchor) {
            case Graphics.HCENTER:
                left = x - (str.width() >> 1);
                break;
            case Graphics.LEFT:
                left = x;
                break;
            case Graphics.RIGHT:
                left = x - str.width();
                break;

            default:
                throw new IllegalArgumentException("Bad anchor parameter");
        }
        switch (vAnchor) {
            case Graphics.VCENTER:
                // Example: y 10, baseline 9 and lineHeight 12 give top 13, so the line spans 4 to
                // 16 with its middle at y.
                top = y + baseline[0] - (lineHeight[0] >> 1);
                break;
            case Graphics.TOP:
                top = y + baseline[0];
                break;
            case Graphics.BOTTOM:
                top = y + baseline[0] - lineHeight[0];
                break;
            case Graphics.BASELINE:
                top = y;
                break;

            default:
                throw new IllegalArgumentException("Bad anchor parameter");
        }
        // get info
        short charLin;
        char c;
        Image image = null;
        Image[] glyphImages = BitmapText.glyphImages[0];
        short[] charIndex = BitmapText.charIndex[0];
        for (int i = 0; i < str.text.length(); i++) {
            c = str.text.charAt(i);
            if ((charLin = charIndex[c]) >= 0) {
                // character
                image = glyphImages[charLin];
                // In monospaced mode the glyph is centred in its cell: spacing 6 and a
                // 4-pixel-wide glyph shift it right by 1.
                g.drawImage(image, left + (monospaced ? (spacing[0] - image.getWidth()) >> 1 : 0) + glyphOffsetX[0][charLin], top + glyphOffsetY[0][charLin], Graphics.TOP | Graphics.LEFT);
                if (monospaced) {
                    left += spacing[0];
                } else {
                    left += image.getWidth() + spacing[0];
                }
            } else {
                // space
                left += spaceWidth[0];
            }
        }
    }
}
