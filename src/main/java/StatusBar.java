/**
 * HUD status bar with segmented, filled and numeric styles.
 */
public final class StatusBar {
    /** Vertical position of the bar on screen */
    public int yPos;
    /**
     * Horizontal alignment mode: 0 = left, 1 = right, 2 = center.
     */
    public int align;
    /**
     * Type of bar visualization: 0-1 = segmented, 2 = value, 3 = icon only,
     * 4 = value/maximum.
     */
    public int kind;
    /**
     * Frame of the icon in the bar sprite.
     */
    private int spriteId;
    /**
     * Current value to display.
     */
    public int curValue;
    /**
     * Maximum possible value for this status.
     */
    public int maxValue;
    /**
     * Base value.
     */
    public int baseValue;
    /**
     * Base maximum.
     */
    public int baseMax;
    /**
     * Current numeric label to display for count-based bars.
     */
    public String label;
    /**
     * Label text for the base value.
     */
    public String valueLabel;
    /**
     * Label width for current value.
     */
    public int labelWidthA;
    /**
     * Label width for base value.
     */
    public int labelWidthB;
    /**
     * Larger of the two label widths.
     */
    public int labelWidth;
    /**
     * Pixel width of the rendered bar.
     */
    public int barWidth;
    public int targetWidth;
    public int minX;
    public int extraPad;
    public boolean selected;
    public boolean visible;
    /**
     * Width of the bar's end caps.
     */
    static int iconGap;
    /**
     * Height of the top cap frame.
     */
    static int topPad;
    /**
     * Height of the bottom cap frame.
     */
    static int bottomPad;
    /**
     * Height of one bar row in pixels.
     */
    public static int rowHeight;

    /**
     * Reads a status bar from the stream.
     */
    public StatusBar(ByteStream ds) {
        // Rows are rowHeight + 1 pixels apart below a 3-pixel margin, so row 2 with rowHeight 10
        // gives 25.
        yPos = 3 + ds.readByte() * (rowHeight + 1);

        int alignFlags = ds.readByte();

        // bit 2 anchors the bar to the bottom of the play area
        if ((alignFlags & 0x04) == 0x04) {
            // Bottom-anchored rows count up from barY and keep the same margin.
            yPos = SoftKeyCanvas.barY - yPos - rowHeight;
        }

        // Only the low two bits choose the alignment, so a value of 3 matches no branch in
        // drawBar.
        align   = alignFlags & 0x03;
        kind    = ds.readByte();
        spriteId = ds.readByte();
    }

    /**
     * Sets values and calculates layout.
     *
     * @param curValue       Current value
     * @param maxValue       Maximum value
     */
    public final void setValues(int curValue, int maxValue) {
        selected    = false;
        visible     = false;

        // The current and base values start equal, so both labels measure the same.
        baseValue   = curValue;
        this.curValue = baseValue;
        baseMax = maxValue;
        this.maxValue = baseMax;

        measureLabel(true);
        measureLabel(false);
        // A zero width keeps drawBar from drawing until barWidth gets a nonzero value.
        barWidth = 0;
        targetWidth = 0;
    }

    /**
     * Draws a bar end cap with its top and bottom frames.
     */
    private static void drawBarSegment(SpriteSheet sb, SpriteSheet sprite, int x, int y, int variant) {
        sb.drawFrame(sprite, x, y, 0, variant);

        // The middle fill is drawn only when the two cap frames leave a gap between them.
        if ((topPad + bottomPad) < rowHeight) {
            sb.graphics.setColor(0x037203);
            // A mirrored cap (variant 2) grows left from x, so the fill shifts left by iconGap - 1
            // to match.
            sb.graphics.fillRect(x - ((variant == 0x02) ? (iconGap - 1) : 0), y
                    + topPad, iconGap, (rowHeight - topPad - bottomPad));
        }

        sb.drawFrame(sprite, x, y + rowHeight - bottomPad, 1, variant);
    }

    /**
     * Draws status bar icons and labels.
     */
    public final void drawBar(SpriteSheet sb) {
        if (barWidth == 0) {
            return;
        }

        int barX = 0;

        SpriteSheet sprite = SpriteCache.getSprite(10, 0);
        int iconW = sprite.frameWidth(spriteId);

        if (kind == 0 || kind == 1) {
            int barSpacing = sprite.frameWidth(4);

            if (align == 0) {
                barX = 2;
            }

            if (align == 2) {
                barX = 2 + (SoftKeyCanvas.screenWidth - barWidth) / 2;
            }

            if (align == 1) {
                barX = SoftKeyCanvas.screenWidth - 2 - iconW;
            }

            sb.drawFrame(sprite, barX, yPos, spriteId, 0);

            // For kinds 0 and 1, curValue holds the segment count in its upper bits and the filled
            // count in its low byte, so 0x0503 draws 5 segments.
            for (int i = 0; i < (curValue >> 8); i++) {
                // Right-aligned bars grow leftward from the icon.
                barX += ((align == 1) ? -barSpacing : barSpacing);
                int segment = 3;

                // Kind 0 fills every segment up to the low byte; kind 1 fills only the segment
                // that the low byte names.
                if (((kind == 0) && ((curValue & 0xff) > i)) || (kind == 1)
                        && ((curValue & 0xff) == (i + 1))) {
                    segment = 4;
                }

                sb.drawFrame(sprite, barX, yPos, segment, 0);
            }
        }

        if ((kind == 2) || (kind == 3) || (kind == 4)) {
            if (align == 0) {
                // Left-aligned bars start at the screen edge and have only the right cap.
                barX = 0;
                drawBarSegment(sb, sprite, barWidth - 1, yPos, 2);
            }

            if (align == 2) {
                int x = (SoftKeyCanvas.screenWidth - barWidth) / 2;
                drawBarSegment(sb, sprite, x, yPos, 0);
                drawBarSegment(sb, sprite, x + barWidth - 1, yPos, 2);
                barX = x + iconGap;
            }

            if (align == 1) {
                barX = SoftKeyCanvas.screenWidth - barWidth + iconGap;
                drawBarSegment(sb, sprite, SoftKeyCanvas.screenWidth - barWidth,
                        yPos, 0);
            }

            if (barWidth > iconGap) {
                int barLen = barWidth - iconGap;

                if (align == 2) {
                    // A centred bar has caps at both ends, so the fill loses a second cap width.
                    barLen -= iconGap;
                }

                // The fill has three layers: a light top row, the body, and a dark bottom row.
                sb.graphics.setColor(0x009b00);
                sb.graphics.fillRect(barX, yPos, barLen, 1);
                sb.graphics.setColor(0x037203);
                sb.graphics.fillRect(barX, yPos + 1, barLen, rowHeight - 2);
                sb.graphics.setColor(0x025002);
                sb.graphics.fillRect(barX, (yPos + rowHeight) - 1, barLen, 1);
            }

            if (align == 0) {
                barX = barWidth - labelWidth + 2;
            }

            if (align == 2) {
                barX += 2;
            }

            if (align == 1) {
                barX = (SoftKeyCanvas.screenWidth - barWidth) + labelWidth - iconW
                        - 2;
            }

            // The icon is centred vertically in the row.
            sb.drawFrame(sprite, barX,
                    (yPos + (rowHeight / 2))
                            - (sprite.frameHeight(spriteId) / 2), spriteId, 0);

            // Kind 3 shows the icon with no number.
            if (kind != 3) {
                int textX = (align == 1) ? (SoftKeyCanvas.screenWidth
                        - barWidth + iconGap) : (barX + (iconW + 2));

                sb.drawTextAt(label, textX, yPos
                        + (((rowHeight - SpriteSheet.lineHeight) + 1) / 2), 0xffff00);
            }
        }
    }

    /**
     * Calculates and stores label width for rendering.
     *
     * @param selected          True for current value, false for base value
     */
    public final void measureLabel(boolean selected) {
        int labelWidth      = 0;
        int value           = selected ? curValue : baseValue;
        int me              = selected ? maxValue : baseMax;
        String labelText    = null;

        SpriteSheet sprite = SpriteCache.getSprite(10, 0);

        if (kind == 0 || kind == 1) {
            // For kinds 0 and 1, the width is a margin, the icon, and one segment frame per
            // segment.
            labelWidth = 2 + sprite.frameWidth(spriteId)
                    + (value >> 8) * sprite.frameWidth(4);
        }

        if ((kind == 2) || (kind == 4)) {
            labelText = Integer.toString(value);

            if (kind == 4) {
                labelText = labelText + "/" + me;
            }
        }

        if ((kind == 2) || (kind == 4)
                || ((kind == 3) && (value != 0))) {
            labelWidth = 2 + sprite.frameWidth(spriteId) + iconGap;

            if (labelText != null) {
                labelWidth += 2 + SpriteSheet.font.stringWidth(labelText);
            }

            if (align == 2) {
                labelWidth += 2 + iconGap;
            }
        }

        if (selected) {
            labelWidthA = labelWidth;
            label = labelText;
        } else {
            labelWidthB = labelWidth;
            valueLabel = labelText;
        }

        // labelWidth keeps room for the wider of the two labels.
        this.labelWidth = Math.max(labelWidthA, labelWidthB);
    }
}
