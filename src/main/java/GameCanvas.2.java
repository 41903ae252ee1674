/*
 * Draws every game screen onto a 176-by-208 canvas and picks which one from a shared static state
 * code. paint switches on state and calls one draw method per screen; when keyHeld is set it then
 * covers that screen with a two-line overlay. Static fields hold the state, the animation timers,
 * the menu cursor, the message list and the player values that the HUD and panels read. Instance
 * fields hold the images, and loadStateImages assigns the ones each state's draw method reads. So
 * it has to run after state changes and before that state is painted. Horizontal centring
 * throughout uses x 88, half of the 176-pixel width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
extends Canvas
implements Runnable {
    Image splashImage;
    Image sceneImage;
    Image coverImage;
    Image backgroundImage;
    Image tileImage;
    Image[] skinImages;
    /**
     * Ticks counted within the current state; loadStateImages resets it to 0. The splash bar
     * width, intro frame, menu slide index and message-box growth are all derived from it.
     */
    static int stateTimer;
    /**
     * Set by loadStateImages for each state: 36 for -3, 5 for -2, 12 for -1, 48 for 0, 32 for 1
     * and 8 for any other state.
     */
    static int menuDelay;
    /**
     * Screen code read by paint. The handled values are -3, -2, -1, 0, 1, 2, 3, 4, 5, 8, 9, 11,
     * 44, 88 and 100; any other value draws nothing but the overlay.
     */
    static int state;
    static int scrollX = 0;
    static int scrollY = 0;
    static int prevScrollY = 0;
    /**
     * Row index into the backImage2 strip, 13 pixels per row, so mode 2 shows the label at y 26 of
     * that image.
     */
    static int mode;
    /**
     * Only -1 and 1 have an effect: they animate the left or the right arrow of the main menu
     * during its nudge phase.
     */
    static int menuDirection;
    static int frame;
    static int lastScreenState = -1;
    static boolean active = true;
    /**
     * 0 puts the blinking highlight on the upper avatar; any other value puts it on the lower one.
     */
    static int cursorRow;
    /**
     * In state 0 this shows the loading screen in place of the main menu.
     */
    static boolean inTransition = false;
    /**
     * Pixel length of the loading-bar fill, which starts at x 49. The bar's inner area ends at x
     * 127, so values up to 78 stay inside the bar.
     */
    static int progressWidth = 0;
    /**
     * The HUD reads delay (delay/20 filled icons) and state 88 reads col to place its panel.
     */
    static Skill player = new Skill(12, 16, 0, 0, 0, true);
    /**
     * Single digit 0 to 9 drawn on the HUD; it selects a 7-pixel-wide glyph at x extraGold*7.
     */
    static int extraGold = 0;
    /**
     * Shown as two HUD digits with the tens digit left out when zero, e.g. 20 gives glyphs 2 and 0
     * and 7 gives only 7; this assumes 0 to 99.
     */
    static int arrowCount = 20;
    /**
     * Strings drawn a page of six at a time from messageOffset by drawMessageBox and
     * drawMessageList.
     */
    static Vector messages = new Vector();
    static int messageOffset = 0;
    static int blinkTimer = 0;
    /**
     * The HUD compares it only with 78 and 0: each value picks an icon (sheet x 45 or 0) and shows
     * bannerTimer, and any other value hides that section.
     */
    static int bannerY = 54;
    /**
     * Displayed as bannerTimer/10 in two digits, e.g. 345 becomes 34 and draws 3 then 4.
     */
    static int bannerTimer;
    /**
     * Highlighted slot, 0 to 2, in the save and progress lists; other values highlight none.
     */
    static int menuSelect;
    static boolean paused = false;
    /**
     * MIDP constants: system face, plain style, small size.
     */
    static Font font = Font.getFont(0, 0, 8);
    Image[][] tileImages;
    Image[] hudImages;
    Image backImage2;
    Image iconImage;
    Image avatarImage;
    Image iconImage2;
    Image backImage;
    Image bannerImage;
    /**
     * When true, paint blanks the screen after the state's own drawing, so nothing of the state
     * remains visible.
     */
    boolean keyHeld = false;
    /**
     * The avatar highlight switches sprite frames every 4 ticks via animTick/4%2.
     */
    int animTick;

    /**
     * Any exception thrown while drawing is caught and printed, so a failing screen leaves a
     * partly drawn frame rather than escaping the repaint.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(font);
        try {
            graphics.setFont(font);
            if (state == -3) {
                this.drawSplash(graphics);
            } else if (state == -2) {
                this.drawLogoScreen(graphics);
            } else if (state == -1) {
                this.drawIntro(graphics);
            } else if (state == 0) {
                if (inTransition) {
                    this.drawLoading(graphics);
                } else {
                    this.drawMainMenu(graphics, true);
                }
            } else if (state == 1) {
                // Non-premium play draws through paintFrame; premium play draws through
                // renderView.
                if (!Game.premium) {
                    this.paintFrame(graphics);
                } else {
                    this.renderView(graphics);
                }
            } else if (state == 8) {
                this.paintFrame(graphics);
                this.drawPanel(graphics, 0, 204);
            } else if (state == 88) {
                this.paintFrame(graphics);
                // The panel position grows with the message count. For 3 messages at height 12,
                // col 100 and scrollY 40, it is 100-40+36+12 = 108, clamped to 0 to 176.
                int n = messages.size() * font.getHeight();
                this.drawPanel(graphics, 22, Math.min(176, Math.max(0, player.col - scrollY + n + 12)));
            } else if (state == 9) {
                this.paintFrame(graphics);
                this.drawInventory(graphics, 25, 24);
            } else if (state == 11) {
                this.paintFrame(graphics);
                this.drawSaveScreen(graphics, 25, 24);
            } else if (state == 2) {
                this.drawProgressStages(graphics, 25, 24);
            } else if (state == 3) {
                this.drawAvatarScreen(graphics);
            } else if (state == 4 || state == 5) {
                this.drawMessageList(graphics);
            } else if (state == 44) {
                this.paintFrame(graphics);
                this.drawFloorTitle(graphics, "\u4efb\u52a1\u5931\u8d25");
            } else if (state == 100) {
                this.paintFrame(graphics);
                this.drawMessageBox(graphics);
            }
            // pause overlay drawn over the whole screen
            if (this.keyHeld) {
                font.stringWidth("\u62a5");
                font.getHeight();
                // The clip is reset first, because earlier drawing such as drawMessageBox leaves a
                // narrow clip that would cut the overlay.
                graphics.setClip(0, 0, 176, 204);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
                int n = graphics.getFont().getHeight();
                String string = "\u6682\u505c";
                // Both lines are centred on the width. The first ends one pixel above y 104 and
                // the second starts at 105, so the pair sits around the middle of the screen.
                GameCanvas.drawText(graphics, string, (176 - graphics.getFont().stringWidth(string)) / 2, 104 - n - 1, 0, 0xFFFFFFF);
                String string2 = "\u8bf7\u6309\u786e\u5b9a\u952e\u7ee7\u7eed";
                GameCanvas.drawText(graphics, string2, (176 - graphics.getFont().stringWidth(string2)) / 2, 105, 0, 0xFFFFFFF);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws a box framed with skin tiles that grows from the centre as stateTimer rises, with up
     * to six messages clipped inside it.
     */
    public void drawMessageBox(Graphics graphics) {
        // Size step: stateTimer+7 for timers 0 to 12 (7 to 19), then fixed at 20.
        int n = stateTimer < 13 ? stateTimer + 7 : 20;
        int n2 = 20;
        // Vertical span is 188 (208 minus the 20-pixel offset n2); every y below adds n2 back.
        int n3 = 208 - n2;
        // Left edge of the box. At n 20 it is 88-60 = 28, so the mirrored right corner lands at
        // 176-28-14 = 134.
        int n4 = 88 - n * 3;
        // Top offset. At n 20 it is 94-70 = 24, and at n 7 it is 94-24 = 70.
        int n5 = n3 / 2 - n * 7 / 2;
        GameCanvas.drawSprite(graphics, this.skinImages[2], n4, n5 + n2, new Rect(12, 0, 14, 14));
        GameCanvas.drawSprite(graphics, this.skinImages[2], 176 - n4 - 14, n5 + n2, new Rect(26, 0, 14, 14));
        GameCanvas.drawSprite(graphics, this.skinImages[2], 176 - n4 - 14, n3 - n5 + n2 - 2, new Rect(26, 14, 14, 14));
        GameCanvas.drawSprite(graphics, this.skinImages[2], n4, n3 - n5 + n2 - 2, new Rect(12, 14, 14, 14));
        // Count of 12-pixel edge tiles per half. At n 20, (88-28-14)/12 = 3, so the loop draws 4
        // tiles on each side of the centre; 0 falls back to four fixed tiles at x 76 and 88.
        int n6 = (88 - n4 - 14) / 12;
        // Vertical tile count. At n 20, (94-24)/12 = 5; 0 falls back to one tile on each side.
        int n7 = (n3 / 2 - n5) / 12;
        if (n6 == 0) {
            GameCanvas.drawSprite(graphics, this.skinImages[2], 76, n5 - 5 + n2, new Rect(0, 14, 12, 14));
            GameCanvas.drawSprite(graphics, this.skinImages[2], 88, n5 - 5 + n2, new Rect(0, 14, 12, 14));
            GameCanvas.drawSprite(graphics, this.skinImages[2], 88, n3 - n5 + 2 + n2, new Rect(0, 14, 12, 14));
            GameCanvas.drawSprite(graphics, this.skinImages[2], 76, n3 - n5 + 2 + n2, new Rect(0, 14, 12, 14));
        } else {
            for (int i = 0; i <= n6; ++i) {
                GameCanvas.drawSprite(graphics, this.skinImages[2], n4 + i * 12 + 14, n5 - 5 + n2, new Rect(0, 14, 12, 14));
                GameCanvas.drawSprite(graphics, this.skinImages[2], 176 - (n4 + i * 12 + 14) - 12, n5 - 5 + n2, new Rect(0, 14, 12, 14));
                GameCanvas.drawSprite(graphics, this.skinImages[2], n4 + i * 12 + 14, n3 - n5 + 4 + n2 - 2, new Rect(0, 14, 12, 14));
                GameCanvas.drawSprite(graphics, this.skinImages[2], 176 - (n4 + i * 12 + 14) - 12, n3 - n5 + 4 + n2 - 2, new Rect(0, 14, 12, 14));
            }
        }
        if (n7 == 0) {
            GameCanvas.drawSprite(graphics, this.skinImages[2], n4 - 4, n5 + 14, new Rect(0, 0, 12, 14));
            GameCanvas.drawSprite(graphics, this.skinImages[2], 176 - n4 - 8, n5 + 14, new Rect(0, 0, 12, 14));
        } else {
            for (int i = 0; i <= n7; ++i) {
                GameCanvas.drawSprite(graphics, this.skinImages[2], n4 - 4, n5 + i * 12 + 12 + n2, new Rect(0, 0, 12, 14));
                GameCanvas.drawSprite(graphics, this.skinImages[2], 176 - n4 - 9, n5 + i * 12 + 12 + n2, new Rect(0, 0, 12, 14));
                GameCanvas.drawSprite(graphics, this.skinImages[2], n4 - 4, n3 - (n5 + i * 12 + 14) + n2 - 2, new Rect(0, 0, 12, 14));
                GameCanvas.drawSprite(graphics, this.skinImages[2], 176 - n4 - 9, n3 - (n5 + i * 12 + 14) + n2 - 2, new Rect(0, 0, 12, 14));
            }
        }
        // The text is confined to the box interior, n*5 by n*6+6 (100 by 126 at n 20). The text x
        // stays at 38, so the clip is what hides it while the box is small.
        graphics.setClip(n4 + 10, n5 + n2 + 14, n * 5, n * 6 + 6);
        int height = font.getHeight();
        int n8 = messageOffset;
        // The first line is clamped to 0 through size-6. With 10 messages and offset 8 it starts
        // at 4 and ends at 10; with fewer than 6 messages max() makes it 0.
        int n9 = Math.max(0, Math.min(messages.size() - 6, n8));
        int n10 = Math.min(n9 + 6, messages.size());
        for (int i = n9; i < n10; ++i) {
            GameCanvas.drawText(graphics, (String)messages.elementAt(i), 38, n5 + n2 + (i - n9) * height + 14, 0, 0xFFC338);
        }
    }

    /**
     * Draws up to six messages inside the standard frame, starting at messageOffset without
     * clamping. The offset must therefore lie between 0 and the list size.
     */
    public void drawMessageList(Graphics graphics) {
        this.drawFrame(graphics);
        int n = font.getHeight();
        int n2 = Math.min(messageOffset + 6, messages.size());
        graphics.setColor(0xFFFFFFF);
        for (int i = messageOffset; i < n2; ++i) {
            GameCanvas.drawText(graphics, (String)messages.elementAt(i), 30, 50 + (i - messageOffset) * n, 0, -1);
        }
    }

    /**
     * Shows two avatar sprites, upper from sheet x 15 and lower from x 0. A 23-pixel highlight is
     * set 4 pixels up and left of the chosen sprite so it surrounds the 15-by-18 image.
     */
    public void drawAvatarScreen(Graphics graphics) {
        this.drawTiles(graphics);
        this.drawFrame(graphics);
        GameCanvas.drawSprite(graphics, this.avatarImage, 80, 76, new Rect(15, 0, 15, 18));
        GameCanvas.drawSprite(graphics, this.avatarImage, 80, 119, new Rect(0, 0, 15, 18));
        if (cursorRow == 0) {
            int n = animTick / 4 % 2;
            GameCanvas.drawSprite(graphics, this.hudImages[6], 76, 73, new Rect(n * 23, 0, 23, 23));
        } else {
            int n = animTick / 4 % 2;
            GameCanvas.drawSprite(graphics, this.hudImages[6], 76, 116, new Rect(n * 23, 0, 23, 23));
        }
    }

    /**
     * Lists three progress slots inside the frame, left-aligned at 88 minus 2.5 character widths
     * so five-character labels come out centred.
     */
    public void drawProgressStages(Graphics graphics, int n, int n2) {
        this.drawFrame(graphics);
        int n3 = font.stringWidth("\u4fdd");
        int n4 = font.getHeight();
        int n5 = 88 - n3 * 5 / 2;
        int n6 = 32;
        int n7 = 12477723;
        int n8 = 16766097;
        int n9 = 14060081;
        int n10 = 0;
        // The selected slot is drawn with the first colour pair and the others with the second.
        // The rows sit 1.5, 3 and 4.5 font heights below y 32.
        if (menuSelect == 0) {
            GameCanvas.drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e00", n5, n6 + n4 * 3 / 2, n7, n8);
        } else {
            GameCanvas.drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e00", n5, n6 + n4 * 3 / 2, n9, n10);
        }
        if (menuSelect == 1) {
            GameCanvas.drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", n5, n6 + n4 * 3, n7, n8);
        } else {
            GameCanvas.drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", n5, n6 + n4 * 3, n9, n10);
        }
        if (menuSelect == 2) {
            GameCanvas.drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e09", n5, n6 + n4 * 9 / 2, n7, n8);
        } else {
            GameCanvas.drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e09", n5, n6 + n4 * 9 / 2, n9, n10);
        }
    }

    /**
     * Builds the fixed bordered panel. Eighteen 8-pixel strips of backImage run from y 36 to 180.
     * The 14-pixel corners sit at x 15/149 and y 32/166, and ten 12-pixel edge tiles fill between
     * them. On top go the title plate and the mode label from backImage2 row mode*13.
     */
    public void drawFrame(Graphics graphics) {
        this.drawTiles(graphics);
        graphics.setColor(9592579);
        graphics.setColor(65280);
        for (int i = 0; i < 18; ++i) {
            graphics.drawImage(this.backImage, 18, 36 + i * 8, 20);
        }
        // Skin sheet regions as used here: corners at (12,0), (26,0), (12,14), (26,14); horizontal
        // edge at (0,14); vertical edge at (0,0).
        GameCanvas.drawSprite(graphics, this.skinImages[2], 15, 32, new Rect(12, 0, 14, 14));
        GameCanvas.drawSprite(graphics, this.skinImages[2], 149, 32, new Rect(26, 0, 14, 14));
        GameCanvas.drawSprite(graphics, this.skinImages[2], 15, 166, new Rect(12, 14, 14, 14));
        GameCanvas.drawSprite(graphics, this.skinImages[2], 149, 166, new Rect(26, 14, 14, 14));
        for (int i = 0; i < 10; ++i) {
            GameCanvas.drawSprite(graphics, this.skinImages[2], 29 + i * 12, 27, new Rect(0, 14, 12, 14));
            GameCanvas.drawSprite(graphics, this.skinImages[2], 29 + i * 12, 170, new Rect(0, 14, 12, 14));
        }
        for (int i = 0; i < 10; ++i) {
            GameCanvas.drawSprite(graphics, this.skinImages[2], 11, 44 + i * 12, new Rect(0, 0, 12, 14));
            GameCanvas.drawSprite(graphics, this.skinImages[2], 154, 44 + i * 12, new Rect(0, 0, 12, 14));
        }
        graphics.drawImage(this.skinImages[0], 57, 22, 20);
        GameCanvas.drawSprite(graphics, this.backImage2, 64, 27, new Rect(0, mode * 13, 49, 13));
        // The left soft-key icon is hidden while the message list (states 4 and 5) is shown; the
        // right one is always drawn.
        if (!(state == 4 || state == 5)) {
            GameCanvas.drawSprite(graphics, this.hudImages[5], 6, 185, new Rect(0, 0, 31, 18));
        }
        GameCanvas.drawSprite(graphics, this.hudImages[5], 140, 185, new Rect(31, 0, 31, 18));
    }

    /**
     * Draws a title and three save slots from y 40. Each slot has a dark backing rectangle 2
     * pixels larger on every side than a five-character label. The soft-key icons are placed from
     * x and the width of hudImages[4].
     */
    public void drawSaveScreen(Graphics graphics, int x, int y) {
        graphics.setColor(9592579);
        int textWidth = font.stringWidth("\u4fdd");
        int textHeight = font.getHeight();
        int margin = 88 - textWidth * 5 / 2;
        int topMargin = 40;
        int highlightColor = 12477723;
        int bgColor = 16766097;
        int normalColor = 14060081;
        int normalBg = 0;
        drawText(graphics, "保存游戏", 88 - textWidth * 2, topMargin + 2, highlightColor, bgColor);
        graphics.setColor(5919232);
        graphics.fillRect(margin - 2, topMargin + textHeight * 3 / 2 - 2, textWidth * 5 + 4, textHeight + 4);
        graphics.fillRect(margin - 2, topMargin + textHeight * 3 - 2, textWidth * 5 + 4, textHeight + 4);
        graphics.fillRect(margin - 2, topMargin + textHeight * 9 / 2 - 2, textWidth * 5 + 4, textHeight + 4);
        if (menuSelect == 0) {
            drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e00", margin, topMargin + textHeight * 3 / 2, highlightColor, bgColor);
        } else {
            drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e00", margin, topMargin + textHeight * 3 / 2, normalColor, normalBg);
        }
        if (menuSelect == 1) {
            drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", margin, topMargin + textHeight * 3, highlightColor, bgColor);
        } else {
            drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", margin, topMargin + textHeight * 3, normalColor, normalBg);
        }
        if (menuSelect == 2) {
            drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e09", margin, topMargin + textHeight * 9 / 2, highlightColor, bgColor);
        } else {
            drawText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e09", margin, topMargin + textHeight * 9 / 2, normalColor, normalBg);
        }
        int hudWidth = this.hudImages[4].getWidth();
        drawSprite(graphics, this.hudImages[5], x, 172, new Rect(0, 0, 31, 18));
        // Puts the right icon's right edge at x plus the hudImages[4] width.
        drawSprite(graphics, this.hudImages[5], x + hudWidth - 31, 172, new Rect(31, 0, 31, 18));
    }

    /**
     * Draws the HUD row from origin (x+width, y+height). After the origin is computed, width and
     * height are reused as scratch digits, so their passed values are gone.
     */
    public void drawHud(Graphics graphics, int x, int y, int width, int height) {
        int n4 = width + x;
        int n5 = height + y;
        // Resets the clip to the full screen so a clip left by earlier drawing does not cut the
        // HUD.
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(this.hudImages[0], n4, n5, 20);
        GameCanvas.drawSprite(graphics, this.hudImages[3], n4 + 20, n5 - 2, new Rect(extraGold * 7, 0, 7, 9));
        n4 += 17;
        n5 += 6;
        // Five empty slots 10 pixels apart. Below them, delay/20 filled icons are drawn over the
        // slots, e.g. delay 65 fills 3; this assumes delay stays under 120.
        for (int i = 0; i < 5; ++i) {
            GameCanvas.drawSprite(graphics, this.hudImages[1], n4 + i * 10, n5, new Rect(0, 0, 10, 8));
        }
        width = 0;
        height = player.delay / 20;
        for (int i = 0; i < height; ++i) {
            GameCanvas.drawSprite(graphics, this.hudImages[1], n4 + i * 10 + 1, n5, new Rect(10, 0, 8, 8));
        }
        n4 += 60;
        n5 -= 6;
        graphics.drawImage(this.hudImages[7], n4 + 2, n5, 20);
        n4 += 20;
        n5 += 10;
        // Splits arrowCount into tens and units, e.g. 37 gives glyphs 3 and 7 at 7-pixel sheet
        // steps.
        width = arrowCount / 10;
        height = arrowCount % 10;
        if (width != 0) {
            GameCanvas.drawSprite(graphics, this.hudImages[3], n4, n5, new Rect(width * 7, 0, 7, 9));
        }
        GameCanvas.drawSprite(graphics, this.hudImages[3], n4 + 10, n5, new Rect(height * 7, 0, 7, 9));
        n4 += 20;
        n5 -= 6;
        // Two bannerY values share the same digit layout and differ only in the icon taken from
        // iconImage.
        if (bannerY == 78) {
            GameCanvas.drawSprite(graphics, this.iconImage, n4, n5, new Rect(45, 0, 15, 15));
            width = bannerTimer / 10;
            n4 += 16;
            n5 += 6;
            height = width / 10;
            int n6 = width % 10;
            if (height != 0) {
                GameCanvas.drawSprite(graphics, this.hudImages[3], n4, n5, new Rect(height * 7, 0, 7, 9));
            }
            GameCanvas.drawSprite(graphics, this.hudImages[3], n4 + 10, n5, new Rect(n6 * 7, 0, 7, 9));
        } else if (bannerY == 0) {
            GameCanvas.drawSprite(graphics, this.iconImage, n4, n5, new Rect(0, 0, 15, 15));
            width = bannerTimer / 10;
            n4 += 16;
            n5 += 6;
            height = width / 10;
            int n7 = width % 10;
            if (height != 0) {
                GameCanvas.drawSprite(graphics, this.hudImages[3], n4, n5, new Rect(height * 7, 0, 7, 9));
            }
            GameCanvas.drawSprite(graphics, this.hudImages[3], n4 + 10, n5, new Rect(n7 * 7, 0, 7, 9));
        }
    }

    /**
     * Resets stateTimer, sets menuDelay for the state and assigns that state's images. Whatever
     * the matching draw method reads must be loaded here first.
     */
    void loadStateImages() {
        GameCanvas.stateTimer = 0;
        GameCanvas.menuDelay = state == -3 ? 36 : (state == -2 ? 5 : (state == -1 ? 12 : (state == 0 ? 48 : (state == 1 ? 32 : 8))));
        if (state == -3) {
            this.backgroundImage = GameCanvas.loadImage("m", "/l");
        } else if (state == -2) {
            this.backgroundImage = GameCanvas.loadImage("n", "/l");
        } else if (state == -1) {
            this.backgroundImage = GameCanvas.loadImage("c_logo", "/l");
            this.splashImage = GameCanvas.loadImage("f", "/l");
            this.sceneImage = GameCanvas.loadImage("sc", "/l");
        } else if (state == 0) {
            this.tileImage = GameCanvas.loadImage("bk_m", "/l");
            this.refreshFrame();
            this.sceneImage = null;
            this.backgroundImage = GameCanvas.loadImage("l", "/l");
            this.splashImage = null;
            // A new skinImages array replaces any earlier one each time state 0 loads.
            this.skinImages = new Image[5];
            this.skinImages[0] = GameCanvas.loadImage("lb", "/l");
            this.refreshFrame();
            this.skinImages[1] = GameCanvas.loadImage("ls", "/l");
            this.refreshFrame();
            this.skinImages[2] = GameCanvas.loadImage("sk", "/l");
            this.refreshFrame();
            this.skinImages[3] = GameCanvas.loadImage("s+", "/l");
            this.refreshFrame();
            this.skinImages[4] = GameCanvas.loadImage("sp", "/l");
            this.refreshFrame();
            this.coverImage = GameCanvas.loadImage("cp", "/l");
            this.refreshFrame();
            this.backImage = GameCanvas.loadImage("fk", "/l");
            this.refreshFrame();
        }
    }

    /**
     * Shows a centred label above a rounded bar. The bar is an 82-by-7 outline with an 80-by-5
     * inner area. The fill is three 1-pixel lines progressWidth long, with the middle line in its
     * own colour.
     */
    void drawLoading(Graphics graphics) {
        this.drawTiles(graphics);
        String string = "\u8f7d\u5165\u4e2d...";
        GameCanvas.drawText(graphics, string, 88 - font.stringWidth(string) / 2, 87, 0, 0xFFD991);
        Rect rect = new Rect(47, 110, 82, 7);
        graphics.setColor(8750469);
        graphics.fillRoundRect(rect.x, rect.y, rect.width, rect.height, 3, 3);
        graphics.setColor(15043840);
        graphics.fillRoundRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2, 2, 2);
        graphics.setColor(9195776);
        graphics.fillRect(rect.x + 2, rect.y + 2, progressWidth, 1);
        graphics.fillRect(rect.x + 2, rect.y + 4, progressWidth, 1);
        graphics.setColor(11232256);
        graphics.fillRect(rect.x + 2, rect.y + 3, progressWidth, 1);
    }

    /**
     * A fixed 7-by-6 map of 32-pixel tiles covers 192 by 224 pixels, enough for the 176-by-208
     * screen. Each value picks tile column 0 or 1 from tileImage.
     */
    void drawTiles(Graphics graphics) {
        int[][] tileMap = new int[][]{{0, 1, 0, 0, 1, 0}, {0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 0, 0}, {1, 0, 1, 0, 1, 0}, {0, 0, 0, 1, 0, 0}, {0, 1, 0, 0, 1, 0}, {1, 0, 0, 1, 0, 0}};
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 6; ++j) {
                int n = tileMap[i][j];
                GameCanvas.drawSprite(graphics, this.tileImage, j * 32, i * 32, new Rect(n * 32, 0, 32, 32));
            }
        }
    }

    /**
     * White background with a 96-by-51 logo, and a 14-pixel bar below it revealed 3 pixels per
     * tick. At stateTimer 10 it shows 30 pixels, and from 32 on it shows the full 96.
     */
    void drawSplash(Graphics graphics) {
        GameCanvas.drawFill(graphics, new Rect(0, 0, 176, 208), 0xFFFFFFF);
        GameCanvas.drawSprite(graphics, this.backgroundImage, 40, 67, new Rect(0, 0, 96, 51));
        int n2 = stateTimer;
        int n3 = 8 - stateTimer;
        if (stateTimer < 32) {
            GameCanvas.drawSprite(graphics, this.backgroundImage, 40, 135, new Rect(0, 60, n2 * 3, 14));
        } else {
            GameCanvas.drawSprite(graphics, this.backgroundImage, 40, 135, new Rect(0, 60, 96, 14));
        }
    }

    /**
     * Fills the screen and draws backgroundImage with its top-left at (53,67).
     */
    void drawLogoScreen(Graphics graphics) {
        GameCanvas.drawFill(graphics, new Rect(0, 0, 176, 208), -1);
        graphics.drawImage(this.backgroundImage, 53, 67, 20);
    }

    /**
     * Draws the background, then cycles a 7-frame 8-by-9 animation at (95,72) through stateTimer
     * modulo 7.
     */
    void drawIntro(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        int[] offsets = new int[]{1, 8, 15, 21, 24, 27, 30, 32, 33, 34, 35, 36, 37};
        int n = stateTimer;
        GameCanvas.drawSprite(graphics, this.splashImage, 95, 72, new Rect(n % 7 * 8, 0, 8, 9));
    }

    /**
     * Animates the menu in three phases driven by stateTimer: slide-in, arrow nudge, then static.
     * Every piece is placed relative to base y 164 and the current slide value.
     */
    void drawMainMenu(Graphics graphics, boolean bl) {
        graphics.setClip(0, 0, 176, 208);
        this.drawTiles(graphics);
        int n = 164;
        String[] labels;
        // vertical slide-in offsets of the menu, one per animation frame
        int[] slide = new int[]{-62, -50, -38, -28, -19, -10, -1, 7, 15, 21, 27, 32, 36, 39, 42, 44, 46, 48, 49, 50, 49, 50};
        // With 22 entries, ticks 0 to 21 slide. The background's y runs from -88 to 24, while the
        // other pieces rise as slide/2 is subtracted, e.g. the title plate goes from y 211 to 155.
        int n2 = slide.length;
        int n3 = stateTimer;
        if (bl) {
            String[] englishLabels = new String[]{"StartGame", "LoadGame", "GameSet", "Help", "Bao", "Exit"};
            labels = englishLabels;
        } else {
            String[] chineseLabels = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u5361\u9009\u62e9", "\u6e38\u620f\u5e2e\u52a9", "\u5bfb\u5b9d\u884c\u52a8", "\u9000\u51fa\u6e38\u620f"};
            labels = chineseLabels;
        }
        if (n3 < n2) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(this.backgroundImage, 28 + 1, slide[n3] - 26, 20);
            graphics.drawImage(this.skinImages[0], 28 + 30, n + 16 - slide[n3] / 2, 20);
            graphics.drawImage(this.skinImages[3], 28 + 43, n - slide[n3] / 2 + 1, 20);
            GameCanvas.drawSprite(graphics, this.skinImages[1], 28 + 16, n + 23 - slide[n3] / 2, new Rect(0, 0, 15, 12));
            GameCanvas.drawSprite(graphics, this.skinImages[1], 28 + 92, n + 23 - slide[n3] / 2, new Rect(30, 0, 15, 12));
            graphics.setClip(0, 0, 176, 208);
            GameCanvas.drawSprite(graphics, this.backImage2, 28 + 36, n + 21 - slide[n3] / 2, new Rect(0, mode * 13, 49, 13));
        } else if (n3 < n2 + 7) {
            int n4 = n3 - n2;
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(this.backgroundImage, 28 + 1, slide[n2 - 1] - 26, 20);
            graphics.drawImage(this.skinImages[0], 28 + 30, n + 16 - slide[n2 - 1] / 2, 20);
            graphics.drawImage(this.skinImages[3], 28 + 43, n - slide[n2 - 1] / 2 + 1, 20);
            // Nudge distance over ticks 0 to 6 is 0, 1, 2, 3, 2, 1, 0 pixels: out and back.
            int n5 = n4 < 4 ? n4 : 6 - n4;
            // Direction -1 moves the left arrow left using sheet frame 15, and direction 1 moves
            // the right arrow right using frame 45. Otherwise each arrow keeps its resting frame,
            // 0 or 30.
            if (menuDirection == -1) {
                GameCanvas.drawSprite(graphics, this.skinImages[1], 28 + 16 - n5, n + 23 - slide[n2 - 1] / 2, new Rect(15, 0, 15, 12));
            } else {
                GameCanvas.drawSprite(graphics, this.skinImages[1], 28 + 16, n + 23 - slide[n2 - 1] / 2, new Rect(0, 0, 15, 12));
            }
            if (menuDirection == 1) {
                GameCanvas.drawSprite(graphics, this.skinImages[1], 28 + 92 + n5, n + 23 - slide[n2 - 1] / 2, new Rect(45, 0, 15, 12));
            } else {
                GameCanvas.drawSprite(graphics, this.skinImages[1], 28 + 92, n + 23 - slide[n2 - 1] / 2, new Rect(30, 0, 15, 12));
            }
            graphics.setClip(0, 0, 176, 208);
            GameCanvas.drawSprite(graphics, this.backImage2, 28 + 36, n + 21 - slide[n2 - 1] / 2, new Rect(0, mode * 13, 49, 13));
        } else {
            graphics.drawImage(this.backgroundImage, 28 + 1, slide[n2 - 1] - 26, 20);
            graphics.drawImage(this.skinImages[0], 28 + 30, n + 16 - slide[n2 - 1] / 2, 20);
            graphics.drawImage(this.skinImages[3], 28 + 43, n - slide[n2 - 1] / 2 + 1, 20);
            GameCanvas.drawSprite(graphics, this.skinImages[1], 28 + 16, n + 23 - slide[n2 - 1] / 2, new Rect(0, 0, 15, 12));
            GameCanvas.drawSprite(graphics, this.skinImages[1], 28 + 92, n + 23 - slide[n2 - 1] / 2, new Rect(30, 0, 15, 12));
            graphics.setClip(0, 0, 176, 208);
            GameCanvas.drawSprite(graphics, this.backImage2, 28 + 36, n + 21 - slide[n2 - 1] / 2, new Rect(0, mode * 13, 49, 13));
        }
    }
}
