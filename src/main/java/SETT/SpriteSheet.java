// Sprite sheet: placeholder frames (flat-colour rectangles), animations, colour variants and the text layout of the font sheets 3..5.
package SETT;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Parsed from the sheet layout that src/data/pack.py writes (little-endian). A frame is drawn as a filled
 * rectangle of the selected variant's ARGB colour; alpha 0 draws nothing. Frames need no images,
 * so a sheet draws whether or not buildPart ran and after freeData. Font sheets draw their
 * glyphs with the platform Font in the style colours taken from `palette`.
 */
final class SpriteSheet {
    /** Target of all drawing. */
    private static Graphics g;
    /** Counts draw calls; reset by the caller each frame. */
    static int drawCount;

    /** Result of the last setText: end offset, line count, line starts (lineOffsets[lineCount] = end), widest line, block height. */
    static int textLength;
    static int lineCount;
    static int[] lineOffsets = new int[16];
    static int viewWidth;
    static int viewHeight;
    /** Pixel width of each line of the last layout, and the text and anchor it was made from. */
    private static int[] lineWidths = new int[16];
    private static byte[] layoutText;
    private static int layoutAnchor;

    /** Raw sheet bytes, null after freeData(). */
    byte[] data;
    /** Colour variants (styles for the font sheets). */
    int partCount;
    /** Font sheets: the shared style colours, u8 V then V x u32 ARGB. */
    byte[] palette;
    /** Set on font 4 only: '~' in its text switches to the next style (the highlight). */
    boolean paletteSwap;
    /** Font sheets: gap between lines (and between paragraphs, for the callers). */
    int lineGap;
    /** Font sheets: height of one line of glyphs. */
    int lineHeight;

    /** ARGB colour of each variant. */
    private int[] colours = new int[0];
    /** Selected variant. */
    private int style;

    private int[] frameW, frameH, frameOX, frameOY;
    /** First step of each animation in the flat step arrays; animStart[A] is the step total. */
    int[] animStart;
    private int[] stepFrame, stepTicks;
    int[] offsetXs, offsetYs;

    private Font font;

    static void setGraphics(Graphics graphics) {
        g = graphics;
    }

    void load(byte[] d, int off) {
        data = d;
        int flags = d[off++];
        partCount = d[off++] & 0xFF;
        colours = new int[partCount];
        for (int i = 0; i < partCount; i++, off += 4) {
            colours[i] = (d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8 | (d[off + 2] & 0xFF) << 16 | d[off + 3] << 24;
        }
        int n = (d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8;
        off += 2;
        frameW = new int[n];
        frameH = new int[n];
        frameOX = new int[n];
        frameOY = new int[n];
        for (int i = 0; i < n; i++, off += 8) {
            frameW[i] = MediaResources.readShort(d, off);
            frameH[i] = MediaResources.readShort(d, off + 2);
            frameOX[i] = MediaResources.readShort(d, off + 4);
            frameOY[i] = MediaResources.readShort(d, off + 6);
        }
        n = (d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8;
        off += 2;
        animStart = new int[n + 1];
        // First pass counts the steps so the flat arrays can be sized.
        int p = off;
        for (int a = 0; a < n; a++) {
            animStart[a + 1] = animStart[a] + (d[p] & 0xFF);
            p += 1 + 4 * (d[p] & 0xFF);
        }
        int steps = animStart[n];
        stepFrame = new int[steps];
        stepTicks = new int[steps];
        offsetXs = new int[steps];
        offsetYs = new int[steps];
        for (int a = 0; a < n; a++) {
            off++;
            for (int k = animStart[a]; k < animStart[a + 1]; k++, off += 4) {
                stepFrame[k] = d[off] & 0xFF;
                stepTicks[k] = d[off + 1] & 0xFF;
                offsetXs[k] = d[off + 2];
                offsetYs[k] = d[off + 3];
            }
        }
        if ((flags & 1) != 0) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, d[off] & 0xFF);
            lineGap = d[off + 1] & 0xFF;
            lineHeight = font.getHeight();
        }
    }

    /**
     * Placeholder frames are filled rectangles drawn straight from the variant colours, so there
     * is no image to build for a part.
     */
    void buildPart(int part, int a, int b, int c) {
    }

    void freeData() {
        data = null;
    }

    /** Takes the style colours from `palette`. */
    void applyPalette() {
        partCount = palette[0] & 0xFF;
        colours = new int[partCount];
        for (int i = 0, p = 1; i < partCount; i++, p += 4) {
            colours[i] = (palette[p] & 0xFF) | (palette[p + 1] & 0xFF) << 8 | (palette[p + 2] & 0xFF) << 16 | palette[p + 3] << 24;
        }
    }

    void setStyle(int part) {
        style = part;
    }

    /** Draws frame `frame` with its anchor at (x, y); flags bit 0 mirrors in x, bit 1 in y, about the anchor. */
    void drawFrame(int frame, int x, int y, int flags) {
        drawCount++;
        int argb = style < partCount ? colours[style] : 0;
        if ((argb >>> 24) == 0) {
            return;
        }
        int w = frameW[frame];
        int h = frameH[frame];
        g.setColor(argb & 0xFFFFFF);
        g.fillRect((flags & 1) != 0 ? x - frameOX[frame] - w : x + frameOX[frame],
                (flags & 2) != 0 ? y - frameOY[frame] - h : y + frameOY[frame], w, h);
    }

    /** Draws step `step` of animation `anim`, moved by the step's offset (mirrored with the flags). */
    void drawFrame(int anim, int step, int x, int y, int flags) {
        int k = animStart[anim] + step;
        drawFrame(stepFrame[k], (flags & 1) != 0 ? x - offsetXs[k] : x + offsetXs[k],
                (flags & 2) != 0 ? y - offsetYs[k] : y + offsetYs[k], flags);
    }

    /** Plays `anim` by the global tick clock. */
    void drawAnimation(int anim, int x, int y, int flags) {
        drawTimed(anim, MediaResources.tickCount, x, y, flags);
    }

    /** Draws the step active `time` ticks into `anim`, wrapping at its length unless a step holds. */
    void drawTimed(int anim, int time, int x, int y, int flags) {
        drawFrame(anim, stepAt(anim, time), x, y, flags);
    }

    /** Step active `time` ticks in; a step of 0 ticks holds, so the search stops there. */
    private int stepAt(int anim, int time) {
        int length = animLength(anim);
        for (int k = animStart[anim]; k < animStart[anim + 1]; k++) {
            length = stepTicks[k] == 0 ? 0 : length;
        }
        if (length > 0) {
            time %= length;
        }
        int step = 0;
        for (int k = animStart[anim]; k < animStart[anim + 1] - 1; k++, step++) {
            if (stepTicks[k] == 0 || time < stepTicks[k]) {
                break;
            }
            time -= stepTicks[k];
        }
        return step;
    }

    int frameCount(int anim) {
        return animStart[anim + 1] - animStart[anim];
    }

    int frameDuration(int anim, int step) {
        return stepTicks[animStart[anim] + step];
    }

    int animLength(int anim) {
        int sum = 0;
        for (int k = animStart[anim]; k < animStart[anim + 1]; k++) {
            sum += stepTicks[k];
        }
        return sum;
    }

    int getFrameIndex(int anim, int step) {
        return stepFrame[animStart[anim] + step];
    }

    int width(int frame) {
        return frameW[frame];
    }

    int height(int frame) {
        return frameH[frame];
    }

    /** r = {left, top, right, bottom} (right and bottom exclusive) of one frame drawn at (x, y) with `flags`. */
    void getModuleBounds(int[] r, int frame, int x, int y, int flags) {
        r[0] = (flags & 1) != 0 ? x - frameOX[frame] - frameW[frame] : x + frameOX[frame];
        r[1] = (flags & 2) != 0 ? y - frameOY[frame] - frameH[frame] : y + frameOY[frame];
        r[2] = r[0] + frameW[frame];
        r[3] = r[1] + frameH[frame];
    }

    /** Bounds of one animation step, its offset included, as drawFrame(anim, step, ...) draws it. */
    void getFrameBounds(int[] r, int anim, int step, int x, int y, int flags) {
        int k = animStart[anim] + step;
        getModuleBounds(r, stepFrame[k], (flags & 1) != 0 ? x - offsetXs[k] : x + offsetXs[k],
                (flags & 2) != 0 ? y - offsetYs[k] : y + offsetYs[k], flags);
    }

    /** Union of the bounds of every step of `anim`. */
    void getAnimationBounds(int[] r, int anim, int x, int y, int flags) {
        int[] s = new int[4];
        getFrameBounds(r, anim, 0, x, y, flags);
        for (int step = 1; step < frameCount(anim); step++) {
            getFrameBounds(s, anim, step, x, y, flags);
            if (s[0] < r[0]) r[0] = s[0];
            if (s[1] < r[1]) r[1] = s[1];
            if (s[2] > r[2]) r[2] = s[2];
            if (s[3] > r[3]) r[3] = s[3];
        }
    }

    /**
     * Lays out the 8-bit text t[start, end) into lines no wider than maxWidth (-1: no wrap),
     * breaking at '\n' and at the last space that fits; a word wider than the line is cut. '~'
     * takes no width. Fills textLength, lineCount, lineOffsets, viewWidth and viewHeight.
     */
    void setText(byte[] t, int start, int end, int anchor, int maxWidth, int unused) {
        layoutText = t;
        layoutAnchor = anchor;
        textLength = end;
        lineCount = 0;
        viewWidth = 0;
        int lineStart = start;
        while (true) {
            int w = 0;
            int space = -1;
            int spaceWidth = 0;
            int i = lineStart;
            int next = end;
            int lineWidth = -1;
            for (; i < end; i++) {
                int c = t[i] & 0xFF;
                if (c == '\n') {
                    lineWidth = w;
                    next = i + 1;
                    break;
                }
                if (c == '~') {
                    continue;
                }
                if (c == ' ' && i > lineStart) {
                    space = i;
                    spaceWidth = w;
                }
                int glyphWidth = font.charWidth((char) c);
                if (maxWidth >= 0 && w + glyphWidth > maxWidth && i > lineStart) {
                    if (space > lineStart) {
                        lineWidth = spaceWidth;
                        next = space + 1;
                    } else {
                        lineWidth = w;
                        next = i;
                    }
                    break;
                }
                w += glyphWidth;
            }
            if (lineWidth < 0) {
                lineWidth = w;
            }
            if (lineCount + 2 > lineOffsets.length) {
                int[] o = new int[lineOffsets.length * 2];
                System.arraycopy(lineOffsets, 0, o, 0, lineOffsets.length);
                lineOffsets = o;
                o = new int[o.length];
                System.arraycopy(lineWidths, 0, o, 0, lineWidths.length);
                lineWidths = o;
            }
            lineOffsets[lineCount] = lineStart;
            lineWidths[lineCount] = lineWidth;
            lineCount++;
            if (lineWidth > viewWidth) {
                viewWidth = lineWidth;
            }
            if (i >= end) {
                break;
            }
            lineStart = next;
        }
        lineOffsets[lineCount] = end;
        viewHeight = lineCount * lineHeight + (lineCount - 1) * lineGap;
    }

    /**
     * Draws characters [from, to) of the last layout. Every line keeps its place in the block:
     * each is aligned on its own by the anchor's horizontal part, the block placed by its
     * vertical part (BASELINE as BOTTOM).
     */
    void draw(int x, int y, int from, int to) {
        drawCount++;
        byte[] t = layoutText;
        int top = y;
        if ((layoutAnchor & Graphics.VCENTER) != 0) {
            top = y - (viewHeight >> 1);
        } else if ((layoutAnchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y - viewHeight;
        }
        g.setFont(font);
        boolean highlight = false;
        for (int line = 0; line < lineCount && lineOffsets[line] < to; line++) {
            int cx = x;
            if ((layoutAnchor & Graphics.HCENTER) != 0) {
                cx = x - (lineWidths[line] >> 1);
            } else if ((layoutAnchor & Graphics.RIGHT) != 0) {
                cx = x - lineWidths[line];
            }
            int cy = top + line * (lineHeight + lineGap);
            for (int i = lineOffsets[line]; i < lineOffsets[line + 1] && i < to; i++) {
                char c = (char) (t[i] & 0xFF);
                if (c == '~') {
                    highlight = !highlight;
                    continue;
                }
                if (c == '\n') {
                    continue;
                }
                if (i >= from) {
                    g.setColor(colours[highlight && paletteSwap ? (style + 1) % partCount : style] & 0xFFFFFF);
                    g.drawChar(c, cx, cy, Graphics.TOP | Graphics.LEFT);
                }
                cx += font.charWidth(c);
            }
        }
    }

    int getLineSpacing() {
        return lineGap;
    }

    int getHeight() {
        return lineHeight;
    }

    /**
     * How far the glyphs of line i reach above the top of their line (negative = above); its one
     * caller widens a clip upward by the negated value. The platform font draws from the top of
     * each line, so this is 0.
     */
    int getGlyphTop(int i) {
        return 0;
    }
}
