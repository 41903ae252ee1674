/*
 * Renders one game frame on a MIDP canvas. paintFrame layers a background image, the scrolling
 * tile map, a vignette and the HUD, and adds a floor-title banner while state 1 is counting.
 * drawMap walks the visible window of the static tileMap and draws static and animated tiles. The
 * first time an actor code's cell is visited, drawMap turns it into a Skill in the shared actors
 * Vector and records the cell in effectList so it never spawns twice. It then draws the actors
 * standing on each visited cell. Scroll, player, actors, mode, counters and the inventory counts
 * are static, so they are shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Index 2 is the sheet holding the banner corners and the 12-pixel border segment used by
     * drawFloorTitle.
     */
    Image[] skinImages;
    /**
     * Drives the banner width: the offset (stateTimer < 10 ? stateTimer : 20 - stateTimer) * 6
     * peaks at 10 and closes again toward 20, where the banner is no longer drawn.
     */
    static int stateTimer;
    static int state;
    static int scrollX = 0;
    static int scrollY = 0;
    static int tick;
    static int step;
    /**
     * Indexed [row][column], with cells 16 px wide and 12 px tall; drawMap zeroes spawn codes once
     * they have been turned into actors.
     */
    static byte[][] tileMap;
    /**
     * Its row field is used as the horizontal pixel position and col as the vertical one, as the
     * light-radius window in drawMap shows.
     */
    static Skill player = new Skill(12, 16, 0, 0, 0, true);
    /**
     * Looked up by cell through findCell on level (column) and slot (row); drawMap expects all
     * actors of one cell to sit next to each other.
     */
    static Vector actors = new Vector();
    static int baseline = 162;
    /**
     * Entry j is the count of item j, whose icon is cell j of iconImage (4 icons of 15 px per
     * row); zero entries are hidden.
     */
    static int[] itemCounts = new int[8];
    static int cursorX = 0;
    static int cursorY = 0;
    /**
     * -1 means no event is running; only then does drawMap cull by light radius and spawn most
     * actor codes. Tiles 78 and 77 also read it as a frame count.
     */
    static int mode = -1;
    static int flashCounter = 0;
    static boolean flashing = false;
    /**
     * Radius in pixels around the player; 0 turns off light-radius culling in drawMap.
     */
    static int lightRadius = 54;
    static int frameGlobal;
    /**
     * Cells whose spawn code has already produced an actor, checked before each spawn.
     */
    static Vector effectList = new Vector();
    /**
     * Must be 1 to 5 while the banner shows, because the title is picked with chapter - 1.
     */
    static int chapter = 0;
    static boolean active = false;
    /**
     * Uses the system face with plain style at small size, per the MIDP Font constants.
     */
    static Font font = Font.getFont(0, 0, 8);
    /**
     * Each unit moves the inventory description 3 px to the left.
     */
    static int noteScroll;
    Image[] currentTiles;
    Image[][] tileImages;
    Image backImage;
    Image[] hudImages;
    Image bannerImage;
    Image iconImage;
    Image helpImage;
    Image titleImage;
    Image dialogImage;
    /**
     * Animation counter read by blinking tiles, the hovering tile 71 and the inventory cursor.
     */
    int frame;

    /**
     * The order matters: each call paints over the previous one, so the HUD and banner stay on top
     * of the map.
     */
    void paintFrame(Graphics graphics) {
        graphics.drawImage(backImage, 0, 0, 0x14);
        // Negated scroll values shift the map left and up as the view moves right and down.
        drawMap(graphics, -scrollX, -scrollY, 0, 0);
        drawVignette(graphics, -scrollX, -scrollY, 0, 0);
        drawHud(graphics, 0, 0, 3, 4);
        // The banner is drawn for every timer value except 20 while state is 1.
        if (stateTimer != 20 && state == 1) {
            String[] titles = {"第一层：堕落之室", "第二层：束缚之室", "第三层：面壁之室", "第四层：蛊惑之室",
                    "第五层：轮回之室"};
            drawFloorTitle(graphics, titles[chapter - 1]);
        }
    }

    /**
     * Draws a box centred on the 176x208 screen whose width grows and shrinks with stateTimer. For
     * stateTimer 4 the offset is 24, so left 50, top 90, right 112 and bottom 104. That gives
     * trackWidth 24 and two border segments on each side of each edge.
     */
    void drawFloorTitle(Graphics graphics, String title) {
        int w = 176;
        int h = 208;
        int size = 14;
        int side = 12;
        int offset = (stateTimer < 10 ? stateTimer : 20 - stateTimer) * 6;
        int left = w / 2 - size - offset;
        int top = h / 2 - size;
        int right = w - left - size;
        int bottom = h - top - size;
        graphics.setColor(4800256);
        // The fill is clipped to the inside of the corner pieces so it does not bleed past the
        // rounded frame.
        graphics.setClip(left + 1, top + 1, right - left + size - 2, bottom - top + size - 1);
        graphics.fillRect(left + 1, top + 1, right - left + size - 2, bottom - top + size - 1);
        drawTile(graphics, skinImages[2], left, top, new Rect(12, 0, 14, 14));
        drawTile(graphics, skinImages[2], right, top, new Rect(26, 0, 14, 14));
        drawTile(graphics, skinImages[2], right, bottom, new Rect(26, 14, 14, 14));
        drawTile(graphics, skinImages[2], left, bottom, new Rect(12, 14, 14, 14));
        // Gap between the inner edge of the left corner and the screen centre, which the border
        // segments must cover.
        int trackWidth = w / 2 - left - size;
        // When the box is narrower than one segment, only the two centre pieces above and below
        // are drawn.
        if (trackWidth < side) {
            drawTile(graphics, skinImages[2], w / 2 - side, top - 5, new Rect(0, 14, 12, 14));
            drawTile(graphics, skinImages[2], w / 2 - side, bottom + 4, new Rect(0, 14, 12, 14));
            drawTile(graphics, skinImages[2], w / 2, top - 5, new Rect(0, 14, 12, 14));
            drawTile(graphics, skinImages[2], w / 2, bottom + 4, new Rect(0, 14, 12, 14));
        } else {
            // Segments grow inward from both corners, and the four centre pieces drawn after the
            // loop cover any remainder that is not a whole segment.
            int segments = trackWidth / side;
            for (int k = 0; k < segments; k++) {
                drawTile(graphics, skinImages[2], left + size + k * side, top - 5, new Rect(0, 14, 12, 14));
                drawTile(graphics, skinImages[2], left + size + k * side, bottom + 4, new Rect(0, 14, 12, 14));
                drawTile(graphics, skinImages[2], right - (k + 1) * side, top - 5, new Rect(0, 14, 12, 14));
                drawTile(graphics, skinImages[2], right - (k + 1) * side, bottom + 4, new Rect(0, 14, 12, 14));
            }
            drawTile(graphics, skinImages[2], w / 2 - side, top - 5, new Rect(0, 14, 12, 14));
            drawTile(graphics, skinImages[2], w / 2 - side, bottom + 4, new Rect(0, 14, 12, 14));
            drawTile(graphics, skinImages[2], w / 2, top - 5, new Rect(0, 14, 12, 14));
            drawTile(graphics, skinImages[2], w / 2, bottom + 4, new Rect(0, 14, 12, 14));
        }
        // A slightly narrower clip for the text keeps the letters inside the border while the box
        // is still opening.
        graphics.setClip(left + 3, top + 1, right - left + size - 6, bottom - top + size - 2);
        int charW = font.stringWidth("一");
        int lineH = font.getHeight();
        // Half the title's width, assuming full-width characters of equal size; a 9-character
        // title gives 4 * charW, and the text starts that far left of centre plus 5 px.
        int textWidth = charW * (title.length() / 2);
        drawText(graphics, title, w / 2 - textWidth + 5, h / 2 - lineH / 2, 0, 16761656);
    }

    /**
     * dx and dy carry the negated scroll. The scrollX and scrollY parameters hide the static
     * fields of the same name inside this method and are added to every position.
     */
    public void drawMap(Graphics graphics, int dx, int dy, int scrollX, int scrollY) {
        int startX;
        int startY;
        int endX;
        int endY;
        // While no event runs, only the tiles within the light radius around the player are visited
        if (lightRadius != 0 && mode == -1) {
            // Columns come from the player's horizontal pixel. With player.row 200 and radius 54,
            // start is (200 - 54 + 8) / 16 - 3 = 6 and the end is 6 + 108 / 16 + 5 = 17.
            int tx = (player.row - lightRadius + 8) / 16;
            tx -= 3;
            if (tx < 0) {
                tx = 0;
            }
            startX = tx;
            // Rows use 12-pixel cells. With player.col 150 the start is (150 - 54) / 12 - 1 = 7
            // and the end is 7 + 108 / 12 + 4 = 20.
            tx = (player.col - lightRadius) / 12;
            tx--;
            if (tx < 0) {
                tx = 0;
            }
            startY = tx;
            tx = startX + ((lightRadius * 2) / 16) + 5;
            if (tx > tileMap[0].length) {
                tx = tileMap[0].length;
            }
            endX = tx;
            tx = startY + ((lightRadius * 2) / 12) + 4;
            if (tx > tileMap.length) {
                tx = tileMap.length;
            }
            endY = tx;
        } else {
            // Without culling the window is a screen's worth of cells (about 176 / 16 by 208 / 12)
            // plus three cells of margin, clamped to the map.
            startX = (-dx / 16) - 3;
            if (startX < 0) {
                startX = 0;
            }
            startY = -dy / 12;
            if (startY < 0) {
                startY = 0;
            }
            endX = startX + 11 + 3;
            if (endX > tileMap[0].length) {
                endX = tileMap[0].length;
            }
            endY = startY + 17 + 3;
            if (endY > tileMap.length) {
                endY = tileMap.length;
            }
        }
        for (int j = startY; j < endY; j++) {
            for (int i = startX; i < endX; i++) {
                // Zero and negative codes draw nothing. For other codes, tile / 16 picks the image
                // sheet and rect pack, and tile % 16 is a 1-based frame; code 70 gives sheet 4,
                // frame 6.
                byte tile = tileMap[j][i];
                if (tile > 0) {
                    int tileIndex = tile / 16;
                    Rect[] tilePack = tileRects[tileIndex];
                    if (tileIndex < 8) {
                        currentTiles = tileImages[tileIndex];
                        int idx = tile % 16;
                        // These codes override the low nibble and share frames of the sheet with
                        // other codes.
                        if (tile == 79) {
                            idx = 6;
                        } else if (tile == 78 || tile == 73) {
                            idx = 2;
                        } else if (tile == 77) {
                            idx = 4;
                        } else if (tile == 72) {
                            idx = 6;
                        } else if (tile == 76) {
                            idx = 3;
                        } else if (tile == 74) {
                            idx = 7;
                        }
                        // The source rect's x and y move the image so that its marked point lands
                        // on the cell corner. srcW and srcH are the sub-frame size used to cut
                        // animation strips.
                        Rect src = tilePack[idx - 1];
                        int dx2 = i * 16 - src.x + dx + scrollX;
                        int dy2 = j * 12 - src.y + dy + scrollY;
                        int srcW = src.x + src.width;
                        int srcH = src.y + src.height;
                        if (tile < 48) {
                            graphics.drawImage(currentTiles[idx - 1], dx2, dy2, 0x14);
                        } else if (tile < 64) {
                            // Tile codes 48-111 spawn actors the first time their cell is seen
                            if (mode == -1) {
                                // The actor's type is the code minus 16, and level and slot record
                                // its cell so the lookup below finds it.
                                Skill actor = new Skill(i * 16, j * 12, 0, 0, tile - 16, true);
                                actor.level = i;
                                actor.slot = j;
                                Cell cell = new Cell(i, j);
                                if (findCell(effectList, cell, false) == -1) {
                                    addSkill(actors, actor);
                                    addCell(effectList, cell);
                                }
                                // The code is cleared even when the cell was already used, so it
                                // is not reconsidered on later frames.
                                tileMap[j][i] = 0;
                            }
                        } else if (tile < 80) {
                            if (tile == 69) {
                                drawTile(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, 0, srcW, srcH));
                            } else if (tile == 70) {
                                // Alternates between the first two frame rows on each frame.
                                int a2 = frame % 2;
                                drawTile(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, srcH * a2, srcW, srcH));
                            } else if (tile == 79) {
                                int a2 = frame % 2;
                                drawTile(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, srcH * (2 + a2), srcW, srcH));
                            } else if (tile == 66) {
                                drawTile(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, 0, srcW, srcH));
                            } else if (tile == 78) {
                                // Advances one frame every 3 counts of mode after 9 and stays at
                                // frame 3; mode 15 gives frame 2.
                                int frameIdx = (mode - 9) / 3;
                                if (frameIdx > 3) {
                                    frameIdx = 3;
                                }
                                drawTile(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(srcW * frameIdx, 0, srcW, srcH));
                            } else if (tile == 73) {
                                drawTile(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(3 * srcW, 0, srcW, srcH));
                            } else if (tile == 68) {
                                drawTile(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, 0, srcW, srcH));
                            } else if (tile == 77) {
                                // Cycles four frames, two counts each; a difference of 13 gives 13
                                // % 8 / 2 = 2.
                                int frameIdx = (mode - frameGlobal) % 8 / 2;
                                drawTile(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(frameIdx * srcW, 0, srcW, srcH));
                            } else if (tile == 72) {
                                drawTile(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, 3 * srcH, srcW, srcH));
                            } else if (tile == 67) {
                                int a2 = frame % 2;
                                drawTile(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, srcH * a2, srcW, srcH));
                            } else if (tile == 76) {
                                drawTile(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, 0, srcW, srcH));
                            } else if (tile == 71) {
                                // Flashing starts only at the midpoint of the 16-frame cycle while
                                // flashCounter is nonzero, and stops as soon as flashCounter
                                // reaches 0.
                                if ((frame % 16 == 8) && !flashing && flashCounter != 0) {
                                    flashing = true;
                                } else if (flashCounter == 0) {
                                    flashing = false;
                                }
                                if (!flashing) {
                                    // Triangle wave from 0 to 8 and back. At frame 12 the drop is
                                    // 4, the image rises 39 px, and the dark shadow under it is 8
                                    // by 6, since 2 * 4 * 3 / 4 evaluates left to right to 6.
                                    int drop = frame % 16;
                                    if (drop > 8) {
                                        drop = 16 - drop;
                                    }
                                    graphics.drawImage(currentTiles[idx - 1], dx2, dy2 - drop * 3 - 27, 0x14);
                                    graphics.setColor(0);
                                    graphics.fillRect(dx2 + 8 - (16 - 2 * drop) / 2, dy2 + 21 - (12 - 2 * drop * 3 / 4) / 2,
                                            16 - 2 * drop, 12 - 2 * drop * 3 / 4);
                                } else {
                                    // While flashing, the image stays at its highest point (drop 8
                                    // gives 24 px) and the shadow shrinks to a 2x2 mark.
                                    graphics.drawImage(currentTiles[idx - 1], dx2, dy2 - 24 - 27, 0x14);
                                    graphics.setColor(0);
                                    graphics.fillRect(dx2 + 8 - 1, dy2 + 3, 2, 2);
                                }
                            } else if (tile == 74) {
                                graphics.drawImage(currentTiles[6], dx2, dy2 - 24 - 27, 0x14);
                                graphics.setColor(0);
                                graphics.fillRect(dx2 + 8 - 1, dy2 + 5, 2, 2);
                            } else if (tile == 65) {
                                graphics.drawImage(currentTiles[idx - 1], dx2, dy2, 0x14);
                            } else {
                                graphics.drawImage(currentTiles[idx - 1], dx2, dy2, 0x14);
                            }
                        } else if (tile < 96) {
                            // Codes 80 to 95 spawn actors created with false as the last argument,
                            // and only while no event runs.
                            if (mode == -1) {
                                if (tile == 85) {
                                    Skill actor = new Skill(i * 16, j * 12, 0, 0, tile - 81, false);
                                    actor.counter = 50;
                                    // Starts the progress at a random value offset by -96.
                                    actor.progress = randomInt(32) - 96;
                                    Cell cell = new Cell(i, j);
                                    int idxCell = findCell(effectList, cell, false);
                                    if (idxCell == -1) {
                                        addSkill(actors, actor);
                                        addCell(effectList, cell);
                                        tileMap[j][i] = 0;
                                    } else {
                                        Cell c = (Cell) effectList.elementAt(idxCell);
                                        tileMap[c.slot][c.level] = 29;
                                        tileMap[c.slot][c.level + 1] = -29;
                                    }
                                } else {
                                    Skill actor = new Skill(i * 16, j * 12, 0, 0, tile - 81, false);
                                    // Type 6 actors start enabled and in phase 2.
                                    if (actor.type == 6) {
                                        actor.enabled = true;
                                        actor.phase = 2;
                                    }
                                    actor.level = i;
                                    actor.slot = j;
                                    Cell cell = new Cell(i, j);
                                    if (findCell(effectList, cell, false) == -1) {
                                        addSkill(actors, actor);
                                        addCell(effectList, cell);
                                    }
                                    tileMap[j][i] = 0;
                                }
                            }
                        } else if (tile < 112) {
                            // Codes 96 to 111 spawn even during events, 3 px lower than the cell
                            // top, and the code is cleared only when a new actor is actually
                            // added.
                            Skill actor = new Skill(i * 16, j * 12 + 3, 0, 0, tile - 97, true);
                            actor.level = i;
                            actor.slot = j;
                            if (actor.type == 6) {
                                actor.phase = 2;
                            }
                            Cell cell = new Cell(i, j);
                            if (findCell(effectList, cell, false) == -1) {
                                addSkill(actors, actor);
                                addCell(effectList, cell);
                                tileMap[j][i] = 0;
                            }
                        } else if (tile >= 128) {
                            graphics.drawImage(currentTiles[idx - 1], dx2, dy2, 0x14);
                        }
                    }
                }
                // Draw every actor standing on this cell; they sit next to each other in the list
                Skill search = new Skill();
                search.slot = j;
                search.level = i;
                int idx = findCell(actors, search, false);
                Vector vec = actors;
                if (idx == -1) {
                    continue;
                }
                int k = idx;
                boolean done = false;
                // A match at the end of the list is already the upper bound, and the loop would
                // read past the end.
                if (k == actors.size() - 1) {
                    done = true;
                }
                // Steps forward until an actor from another cell appears, then steps back onto the
                // last match.
                while (!done) {
                    k++;
                    Skill actor = (Skill) vec.elementAt(k);
                    if (actor.level != i || actor.slot != j) {
                        done = true;
                        k--;
                    }
                    if (k == actors.size() - 1) {
                        break;
                    }
                }
                int l = idx;
                done = false;
                // A match at index 0 is already the lower bound.
                if (l == 0) {
                    done = true;
                }
                while (!done) {
                    l--;
                    Skill actor = (Skill) vec.elementAt(l);
                    if (actor.level != i || actor.slot != j) {
                        done = true;
                        l++;
                    }
                    if (l == 0) {
                        break;
                    }
                }
                // Type ranges choose the renderer: below 16 actors, below 32 items, below 48
                // monster icons, below 80 fixtures; types from 80 up are not drawn here.
                for (int n = l; n <= k; n++) {
                    Skill actor = (Skill) vec.elementAt(n);
                    if (actor.type < 16) {
                        drawActor(graphics, actor, dx, dy, scrollX, scrollY);
                    } else if (actor.type < 32) {
                        drawItem(graphics, actor, dx, dy, scrollX, scrollY);
                    } else if (actor.type < 48) {
                        drawMonsterIcon(graphics, actor, dx, dy, scrollX, scrollY);
                    } else if (actor.type < 80) {
                        drawFixture(graphics, actor, dx, dy, scrollX, scrollY);
                    }
                }
            }
        }
        // With counter 7 the player is drawn once more after the whole map, so it appears above
        // every tile.
        if (player.counter == 7) {
            drawActor(graphics, player, dx, dy, scrollX, scrollY);
        }
    }

    /**
     * Resets the clip to the full screen, because earlier drawing may have narrowed it. Only types
     * 64, 66 and 68 produce an image.
     */
    public void drawFixture(Graphics graphics, Skill actor, int dx, int dy, int clipX, int clipY) {
        int drawX = actor.row + dx + clipX;
        int drawY = actor.col + dy + clipY;
        graphics.setClip(0, 0, 176, 208);
        switch (actor.type) {
            case 64:
                graphics.drawImage(tileImages[4][0], drawX, drawY, 0x14);
                break;
            case 66:
                graphics.drawImage(tileImages[1][6], drawX, drawY - 5, 0x14);
                break;
            case 68:
                graphics.drawImage(tileImages[4][4], drawX, drawY, 0x14);
                break;
        }
    }

    /**
     * Type minus 33 picks both the placement rect and the icon. Icons are 15 px, 4 per row, so
     * type 38 gives icon 5 at 15, 15; the icon is drawn 4 px lower than the placement point.
     */
    public void drawMonsterIcon(Graphics graphics, Skill actor, int dx, int dy, int clipX, int clipY) {
        graphics.setClip(0, 0, 176, 208);
        int name = actor.type - 33;
        Rect src = tileRects[3][name];
        int drawX = actor.row - src.x + dx + clipX;
        int drawY = actor.col - src.y + dy + clipY;
        int srcW = src.x + src.width;
        int srcH = src.y + src.height;
        int ix = name % 4 * 15;
        int iy = name / 4 * 15;
        drawTile(graphics, iconImage, drawX, drawY + 4, new Rect(ix, iy, 15, 15));
    }

    /**
     * Only nonzero counts take a slot, packed in order 4 per row (24 by 34 px). If items 1 and 5
     * are held, item 5 sits in slot 1 at dx + 38, so slot numbers differ from item numbers.
     */
    public void drawInventory(Graphics graphics, int dx, int dy) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(hudImages[4], dx, dy, 0x14);
        int[] counts = itemCounts;
        int shown = 0;
        int tileW = hudImages[4].getWidth();
        int boardX = 14;
        int boardY = 36;
        int slotW = 24;
        int slotH = 34;
        for (int j = 0; j < counts.length; j++) {
            if (counts[j] != 0) {
                graphics.setClip(0, 0, 176, 208);
                int srcX = j % 4 * 15;
                int srcY = j / 4 * 15;
                int drawX = shown % 4 * slotW + boardX + dx;
                int drawY = shown / 4 * slotH + boardY + dy;
                drawTile(graphics, iconImage, drawX + 2, drawY + 2, new Rect(srcX, srcY, 15, 15));
                // The count is drawn as a 7 px wide cell of the digit strip, chosen by the count
                // value.
                drawTile(graphics, hudImages[3], drawX + 6, drawY + 21, new Rect(counts[j] * 7, 0, 7, 9));
                shown++;
            }
        }
        // Slot number under the cursor, in the same 4-wide layout as the packed icons.
        int cur = cursorX + cursorY * 4;
        int tx = cursorX;
        int ty = cursorY;
        // Switches the cursor between its two frames every 4 frames.
        int anim = frame / 4 % 2;
        int drawX = dx + boardX + tx * slotW;
        int drawY = ty * slotH + dy + boardY;
        drawTile(graphics, hudImages[6], drawX - 1, drawY - 1, new Rect(anim * 23, 0, 23, 23));
        String[] notes = {"强力蓄电池，光线强劲，但太过沉重。", "血蝙蝠的牙，细长尖锐，有剧毒！", "血包，急救必备！", "普通干电池，电量持久，但照明范围稍小。",
                "木乃伊的裹尸布，又臭又长……", "圣水，在饮用期间内力气加倍！", "甲虫壳，泛着绿光，质地坚硬。", "骷髅腿骨，略带惨白，有点质地坚硬。"};
        // Maps the cursor slot back to an item index; -1 means an empty slot, and then no
        // description is drawn.
        int note = findSlot(cur);
        if (note != -1) {
            // The description starts at x 132 and slides left as noteScroll grows, shown only
            // through this 90x29 window.
            graphics.setClip(dx + 16, dy + 105, 90, 29);
            drawText(graphics, notes[note], 132 - noteScroll * 3, 105 + dy, 0, 16761656);
        }
        // Fixed height on screen, independent of dy; the two pieces sit at the left and right
        // edges of the board image.
        int y2 = 172;
        drawTile(graphics, hudImages[5], dx, y2, new Rect(0, 0, 31, 18));
        drawTile(graphics, hudImages[5], dx + tileW - 31, y2, new Rect(31, 0, 31, 18));
    }
}
