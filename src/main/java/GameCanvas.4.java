import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    Vector keyQueue = new Vector();
    int lastKey;
    static boolean fixedDirection;
    static int actionMode;
    static int scrollX = 0;
    static int scrollY = 0;
    static int prevScrollX = 0;
    static int prevScrollY = 0;
    static int mode;
    static int actionCooldown = 24;
    static int progressWidth = 0;
    static byte[][] tileMap;
    static Skill player = new Skill(12, 16, 0, 0, 0, true);
    static Vector actors = new Vector();
    static int baseline = 162;
    static int mapWidth;
    static int mapHeight;
    static int extraGold = 0;
    static int[] itemCounts = new int[8];
    static int arrowCount = 20;
    static int pictureCount = 8;
    static int cameraTarget = -1;
    static int blinkTimer = 0;
    static int bannerY = 54;
    static boolean[] collected = new boolean[10];
    static int actionMode2 = 8;
    static int bannerTimer;
    static Vector effects = new Vector();
    static int chapter = 0;
    static Vector deadEntities = new Vector();
    static boolean busy = false;
    static int holyWaterTimer;
    static boolean paused = false;
    static Font font = Font.getFont(0, 0, 8);
    Image[][] tileImages;
    Image background;
    Image[] hudImages;
    Image backImage2;
    Image lightBig;
    Image lightSmall;
    Image iconImage;
    Image stunImage;
    Image effectImage2;
    Image avatarImage;
    Image iconImage2;
    Image dImage;
    Image backImage;
    Image effectImage3;
    Image bannerImage;
    boolean keyHeld = false;
    int animTick;

    // Draws an actor sprite from the frame tables, together with its state effects.
    public void drawActor(Graphics graphics, Skill skill, int offsetX, int offsetY, int originX, int originY) {
        if (skill.progress == 8) {
            skill.progress = 7;
        }
        int frameCol = skill.counter == 0 ? skill.progress % 2 : skill.counter == 1 ? skill.progress / 4 + 2 : skill.counter == 2 ? skill.progress / 4 + 4 : skill.counter == 5 ? skill.progress / 4 + 6 : 6;
        int extra = 0;
        int frameIndex;
        if (skill.type == 7 && skill.counter == 5) {
            frameIndex = 0;
        } else {
            frameIndex = frameTable[skill.type][frameCol];
        }
        int phase = skill.phase;
        Rect frame = frames[5][skill.type];
        int x = skill.row - frame.offsetX + offsetX + originX;
        int y = skill.col - frame.offsetY + offsetY + originY;
        int frameW = frame.offsetX + frame.width;
        int frameH = frame.offsetY + frame.height;
        if (skill.counter != 5) {
            if (skill.counter == 50) {
                if (skill.progress <= -16) {
                    tileMap[skill.col / 12][skill.row / 16] = 29;
                    tileMap[skill.col / 12][skill.row / 16 + 1] = -29;
                    drawRegion(graphics, tileImages[8][4], x, y, new Rect(0, 0, 32, 27));
                } else if (skill.progress >= 0) {
                    switch (skill.progress) {
                        case 0: 
                        case 1: {
                            drawRegion(graphics, tileImages[8][4], x, y, new Rect(0, 0, 32, 27));
                            drawRegion(graphics, tileImages[5][4], x, y, new Rect(0, 0, frameW, frameH));
                            break;
                        }
                        case 2: 
                        case 3: {
                            if (actionMode == 1) {
                                --skill.col;
                                --skill.col;
                                --skill.col;
                                --skill.col;
                                --skill.col;
                                --skill.col;
                            }
                            int dx = skill.progress == 2 ? 4 : 8;
                            int dy = skill.progress == 2 ? 3 : 6;
                            drawRegion(graphics, tileImages[5][4], x, y, new Rect(0, 2 * frameH, frameW, frameH));
                            break;
                        }
                        case 4: 
                        case 5: {
                            if (actionMode == 1) {
                                ++skill.col;
                                ++skill.col;
                                ++skill.col;
                                ++skill.col;
                                ++skill.col;
                                ++skill.col;
                            }
                            int dx = skill.progress == 4 ? 12 : 16;
                            int dy = skill.progress == 4 ? 3 : 0;
                            drawRegion(graphics, tileImages[5][4], x, y, new Rect(0, 2 * frameH, frameW, frameH));
                            break;
                        }
                        case 6: 
                        case 7: {
                            if (actionMode == 1) {
                                ++skill.col;
                                ++skill.col;
                                ++skill.col;
                                ++skill.col;
                                ++skill.col;
                                ++skill.col;
                            }
                            int dx = skill.progress == 6 ? 3 : 6;
                            int dy = 16;
                            drawRegion(graphics, tileImages[5][4], x, y, new Rect(0, 2 * frameH, frameW, frameH));
                        }
                    }
                } else {
                    drawRegion(graphics, tileImages[8][4], x, y, new Rect(32 * ((skill.progress + 16) / 4), 0, 32, 27));
                }
            } else if (skill.counter == 10) {
                int stage = skill.progress / 2 + 14;
                if (stage < 13) {
                    drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(5 * frameW, phase * frameH, frameW, frameH));
                } else {
                    drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(0, phase * frameH, frameW, frameH));
                }
                if (stage < 4) {
                    drawRegion(graphics, effectImage3, x, y, new Rect(stage * 32, 0, 32, 32));
                } else if (stage > 7 && stage < 13) {
                    drawRegion(graphics, bannerImage, x, y - 6, new Rect((stage - 8) * 32, 0, 32, 32));
                }
            } else if (skill.type < 16) {
                if (skill.type == 6) {
                    if (skill.counter == 2) {
                        int dx = new int[]{1, 2, 3, 3, 3, 3, 3, 1, 1}[skill.progress];
                        drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(dx * frameW, phase * frameH, frameW, frameH));
                    } else if (skill.counter == 3) {
                        drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
                        int dx;
                        int dy;
                        if (skill.phase == 0) {
                            dx = 27;
                            dy = -10;
                        } else if (skill.phase == 1) {
                            dx = 12;
                            dy = -10;
                        } else if (skill.phase == 2) {
                            dx = 6;
                            dy = -10;
                        } else {
                            dx = 6;
                            dy = -20;
                        }
                        drawRegion(graphics, stunImage, x + dx, y + dy, new Rect(frameIndex * 9, 0, 9, 9));
                    } else {
                        drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
                    }
                } else if (skill.type == 7) {
                    if (skill.counter == 1) {
                        int dx = skill.progress < 2 ? 0 : (skill.progress < 6 ? 3 : 0);
                        drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(dx * frameW, phase * frameH, frameW, frameH));
                        if (dx == 3) {
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 176, 208);
                            graphics.fillArc(x + 6, y + 26, 26, 6, 0, 360);
                        }
                    } else if (skill.counter == 2) {
                        int dx = skill.progress < 2 ? 2 : (skill.progress < 6 ? 4 : 0);
                        drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(dx * frameW, phase * frameH, frameW, frameH));
                    } else if (skill.counter == 3) {
                        int dx = 0;
                        int dy = 0;
                        switch (skill.phase) {
                            case 0: {
                                dx = 0;
                                dy = 0;
                                break;
                            }
                            case 1: {
                                dx = 12;
                                dy = 0;
                                break;
                            }
                            case 2: {
                                dx = 0;
                                dy = 10;
                                break;
                            }
                            case 3: {
                                dx = 0;
                                dy = 10;
                            }
                        }
                        int count = 3;
                        for (int k = 0; k < count; ++k) {
                            int rand1 = nextRandom(count * 8);
                            nextRandom(count * 8);
                            int spread = rand1 - count * 4;
                            drawRegion(graphics, stunImage, x + 16 + spread + dx, y + dy, new Rect((animTick + spread) % 3 * 10, 0, 10, 10));
                        }
                        drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
                    } else {
                        drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
                    }
                } else if (skill.type == 0 && actionCooldown % 2 == 0 || skill.type != 0) {
                    if (skill.counter != 7) {
                        drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
                    } else {
                        Rect frame1 = skill.progress < 4 ? new Rect(96, 24, 16, 24) : new Rect(96, 48, 16, 24);
                        drawRegion(graphics, tileImages[5][skill.type], x, y, frame1);
                    }
                    if (skill.counter == 2 && skill.type == 0) {
                        Rect frame1 = frames[8][0];
                        int dx;
                        int dy;
                        int dz;
                        if (skill.phase == 0) {
                            dx = 16;
                            dy = frameCol - 4;
                            dz = 0;
                        } else {
                            if (skill.phase != 1) {
                                return;
                            }
                            dx = -frame1.width;
                            dy = frameCol - 4;
                            dz = 1;
                        }
                        drawRegion(graphics, tileImages[8][0], x + dx, y + frame1.offsetY, new Rect(dy * frame1.width, dz * frame1.height, frame1.width, frame1.height));
                    }
                }
            }
        } else {
            if (skill.type == 0) {
                if (skill.progress == 0 || skill.progress == -4 || skill.progress == -8) {
                    drawRegion(graphics, tileImages[5][0], x, y, new Rect(80, 0, 16, 24));
                } else if (skill.progress == 1 || skill.progress == -3 || skill.progress == -7) {
                    drawRegion(graphics, tileImages[5][0], x, y, new Rect(80, 48, 16, 24));
                } else if (skill.progress == 2 || skill.progress == -2 || skill.progress == -6) {
                    drawRegion(graphics, tileImages[5][0], x, y, new Rect(80, 24, 16, 24));
                } else if (skill.progress == 3 || skill.progress == -1 || skill.progress == -5) {
                    drawRegion(graphics, tileImages[5][0], x, y, new Rect(80, 72, 16, 24));
                } else if (skill.progress == 4) {
                    drawRegion(graphics, iconImage2, x, y, new Rect(0, 0, 16, 24));
                } else if (skill.progress == 5) {
                    drawRegion(graphics, iconImage2, x, y, new Rect(16, 0, 16, 24));
                }
            }
            if (skill.type == 1) {
                int dx = (skill.progress - 4) / 2;
                Rect frame1 = frames[8][1];
                drawRegion(graphics, tileImages[8][1], x, y, new Rect(dx * frame1.width, 0, frame1.width, frame1.height));
            } else if (skill.type == 2) {
                drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
            } else if (skill.type == 3) {
                int dx = skill.progress / 4;
                Rect frame1 = frames[8][5];
                drawRegion(graphics, tileImages[8][5], x, y, new Rect(dx * frame1.width, 0, frame1.width, frame1.height));
            } else if (skill.type == 4) {
                int dx = skill.progress / 4;
                Rect frame1 = frames[8][2];
                drawRegion(graphics, tileImages[8][2], x, y, new Rect(dx * frame1.width, 0, frame1.width, frame1.height));
            } else if (skill.type == 5) {
                int dx = skill.progress / 3;
                Rect frame1 = frames[8][3];
                drawRegion(graphics, tileImages[8][3], x + 3, y, new Rect(dx * frame1.width, 0, frame1.width, frame1.height));
            } else if (skill.type == 7) {
                drawRegion(graphics, tileImages[5][skill.type], x, y, new Rect(5 * frame.width, 0, frameW, frameH));
                int dx = (16 + skill.progress) / 3;
                for (int k = 0; k < dx; ++k) {
                    int rand1 = nextRandom(dx * 8);
                    int rand2 = nextRandom(dx * 8);
                    int spread = rand1 - dx * 4;
                    drawRegion(graphics, effectImage2, x + 16 + spread, y + rand2, new Rect((animTick + spread) % 3 * 10, 0, 10, 10));
                }
            }
        }
    }

    // Draws an item sprite; item types start at 17.
    public void drawItem(Graphics graphics, Skill skill, int offsetX, int offsetY, int originX, int originY) {
        int kind = skill.type - 17;
        Rect frame = frames[9][kind];
        int x = skill.row + offsetX + originX - frame.offsetX;
        int y = skill.col + offsetY + originY - frame.offsetY + 3;
        int frameW = frame.offsetX + frame.width;
        int frameH = frame.offsetY + frame.height;
        if (kind == 0) {
            drawRegion(graphics, tileImages[9][kind], x, y, new Rect(0, skill.phase * frameH, frameW, frameH));
        } else if (kind == 1) {
            drawRegion(graphics, tileImages[9][kind], x, y, new Rect(animTick / 4 % 2 * frameW, skill.phase * frameH, frameW, frameH));
        } else if (kind == 2) {
            drawRegion(graphics, tileImages[9][kind], x - 2, y, new Rect(animTick / 4 % 2 * frameW, 0, frameW, frameH));
        } else if (kind == 3) {
            if (skill.phase == 0) {
                drawRegion(graphics, tileImages[9][kind], x + frame.offsetX, y - 15, new Rect(0, (skill.phase * 2 + animTick % 2) * frameH, frameW, frameH));
            } else if (skill.phase == 1) {
                drawRegion(graphics, tileImages[9][kind], x + frame.offsetX - 12, y - 15, new Rect(0, (skill.phase * 2 + animTick % 2) * frameH, frameW, frameH));
            } else {
                drawRegion(graphics, tileImages[9][kind], x + frame.offsetX + 2, y - 21, new Rect(animTick % 2 * frameH, frameH * 4 + (skill.phase - 2) * frameW, frameH, frameW));
            }
        } else if (kind == 4) {
            if (skill.progress >= 0) {
                drawRegion(graphics, tileImages[9][kind], x - frame.offsetX - 4 + (skill.delay == 7 ? 2 : 0), y, new Rect(skill.progress / 4 * frameW, 0, frameW, frameH));
            }
        } else if (kind == 5) {
            if (skill.progress > 0) {
                int shift = skill.progress / 4;
                drawRegion(graphics, tileImages[9][kind], x - frame.offsetX, y - 3, new Rect(shift * frameW, skill.phase * frameH, frameW, frameH));
            }
        } else if (kind == 6) {
            int shift = skill.progress < -4 ? 3 : (skill.progress < 0 ? 2 : (skill.progress < 4 ? 1 : 0));
            drawRegion(graphics, tileImages[9][kind], x - frame.offsetX + (skill.delay == 7 ? 2 : 0), y + 3, new Rect(shift * frameW, 0, frameW, frameH));
        } else if (kind == 7) {
            if (skill.counter == 0) {
                int shift = skill.progress / 4;
                drawRegion(graphics, tileImages[9][kind], x + frame.offsetX, y - 6, new Rect(shift * frameW, 0, frameW, frameH));
                graphics.setColor(0);
                int gx = skill.level * 16 + originX + offsetX;
                int gy = skill.slot * 12 + originY + offsetY;
                int dist = skill.slot * 12 - skill.col;
                int radius;
                if (dist < 48) {
                    radius = (36 - dist) / 3;
                } else {
                    radius = 2;
                }
                graphics.fillArc(gx + 10 - radius / 2, gy + radius / 3, radius, radius * 2 / 3, 0, 360);
            } else {
                int shift = (skill.progress - 4) / 2;
                drawRegion(graphics, tileImages[9][kind], x - frame.offsetX, y, new Rect((2 + shift) * frameW, 0, frameW, frameH));
            }
        } else if (kind == 8) {
            drawRegion(graphics, tileImages[9][kind], x, y, new Rect(animTick % 2 * frameW, 0, frameW, frameH));
        }
    }

    // Blacks out the screen around a light hole centred on the player.
    void drawVignette(Graphics graphics, int offsetX, int offsetY, int originX, int originY) {
        if (cameraTarget == -1 && bannerY != 0) {
            int bannerPos = bannerY;
            int playerW = 16;
            int playerH = 24;
            graphics.setClip(originX, originY, 176, 208);
            int holeX = player.row + offsetX - bannerPos + playerW / 2;
            int holeY = player.col - 20 + offsetY - bannerPos + playerH / 2;
            if (bannerPos == 78) {
                graphics.drawImage(lightBig, originX + holeX, originY + holeY, 20);
            } else {
                graphics.drawImage(lightSmall, originX + holeX, originY + holeY, 20);
            }
            graphics.setColor(0);
            graphics.fillRect(originX, originY, 176, holeY);
            graphics.fillRect(originX, originY + holeY + 2 * bannerPos, 176, 208 - holeY - 2 * bannerPos);
            graphics.fillRect(originX, originY + holeY, holeX, 2 * bannerPos);
            graphics.fillRect(originX + holeX + 2 * bannerPos, holeY, originX + 176 - holeX - 2 * bannerPos, 2 * bannerPos);
        }
    }

    // Loads all images, repainting the loading progress between steps.
    void loadImages() {
        refreshFrame();
        backImage2 = loadImage("font", "/l");
        refreshFrame();
        avatarImage = loadImage("sp", "/l");
        refreshFrame();
        tileImages = new Image[frames.length][];
        refreshFrame();
        background = loadImage("b", "/0");
        refreshFrame();
        for (int type = 0; type < 6; ++type) {
            if (type != 3) {
                tileImages[type] = new Image[frames[type].length];
                for (int index = 0; index < tileImages[type].length; ++index) {
                    tileImages[type][index] = loadImage(new StringBuffer().append("pic_").append(index + 1).toString(),
                            new StringBuffer().append("/").append(type).toString());
                    if (index % 2 == 0) {
                        refreshFrame();
                    }
                }
            }
        }
        tileImages[8] = new Image[frames[8].length];
        for (int index = 0; index < tileImages[8].length; ++index) {
            tileImages[8][index] = loadImage(new StringBuffer().append("8").append(index + 1).toString(), "/89");
            refreshFrame();
        }
        tileImages[9] = new Image[frames[9].length];
        for (int index = 0; index < tileImages[9].length; ++index) {
            tileImages[9][index] = loadImage(new StringBuffer().append("9").append(index + 1).toString(), "/89");
            refreshFrame();
        }
        dImage = loadImage("d", "/89");
        refreshFrame();
        iconImage2 = loadImage("pcd", "/89");
        refreshFrame();
        iconImage = loadImage("3", "/0");
        refreshFrame();
        hudImages = new Image[pictureCount];
        for (int index = 0; index < hudImages.length; ++index) {
            hudImages[index] = loadImage(new StringBuffer().append("pic_").append(index + 1).toString(), "/i");
            refreshFrame();
        }
        for (int index = 0; index < itemCounts.length; ++index) {
            itemCounts[index] = 0;
        }
        lightSmall = loadImage("light-small", "/0");
        refreshFrame();
        lightBig = loadImage("light-big", "/0");
        refreshFrame();
        stunImage = loadImage("b1", "/89");
        refreshFrame();
        effectImage2 = loadImage("b2", "/89");
        refreshFrame();
        effectImage3 = loadImage("b21", "/89");
        refreshFrame();
        bannerImage = loadImage("b22", "/89");
        actors.removeAllElements();
        keyQueue.removeAllElements();
    }

    // Loads the current chapter's map and resets the player and stage state.
    void loadStage() {
        loadMap(new StringBuffer().append("map").append(chapter).toString(), "/m");
        int[][] positions = {{16, 12}, {496, 393}, {252, 825}, {264, 387}, {236, 261}};
        int[][] altPositions = {{400, 483}, {272, 471}, {212, 357}, {136, 489}, {132, 513}};
        player.row = positions[chapter - 1][0];
        player.col = positions[chapter - 1][1];
        if (chapter == 1) {
            bannerY = 0;
            bannerTimer = 0;
            extraGold = 2;
            player.delay = 100;
            arrowCount = 20;
        }
        if (!fixedDirection) {
            player.phase = chapter == 1 ? 2 : (chapter == 2 ? 1 : (chapter == 3 ? 3 : (chapter == 4 ? 3 : 3)));
        }
        bannerY = 54;
        holyWaterTimer = 0;
        actionMode2 = 0;
        actionCooldown = 32;
        player.counter = 0;
        player.progress = 0;
        busy = false;
        int camX = (player.row - 88 + 8) / 16 * 16;
        int camY = (player.col - 104 + 12) / 16 * 16;
        scrollX = Math.max(0, Math.min(camX, mapWidth - 176));
        scrollY = Math.max(0, Math.min(camY, mapHeight - 208));
        prevScrollX = scrollX;
        prevScrollY = scrollY;
        actors.removeAllElements();
        actors.addElement(player);
        effects.removeAllElements();
        deadEntities.removeAllElements();
        for (int i = 0; i < 10; ++i) {
            collected[i] = false;
        }
        if (chapter == 1) {
            for (int i = 0; i < 8; ++i) {
                itemCounts[i] = 0;
            }
        } else {
            itemCounts[1] = 0;
            itemCounts[4] = 0;
            itemCounts[6] = 0;
            itemCounts[7] = 0;
        }
        fixedDirection = false;
    }

    void refreshFrame() {
        ++progressWidth;
        repaint();
        serviceRepaints();
    }

    protected void keyPressed(int keyCode) {
        if (!Game.premium) {
            int gameAction;
            if (keyCode == 21 || keyCode == 22 || keyCode == 57 || keyCode == 55 || keyCode == 48) {
                gameAction = keyCode;
            } else {
                gameAction = getGameAction(keyCode);
            }
            if (actionMode == 1 && !keyHeld) {
                lastKey = gameAction;
            }
            if (keyHeld && gameAction == 8) {
                keyHeld = false;
                return;
            }
            keyQueue.addElement(new Integer(gameAction));
        }
        if (-21 == keyCode || keyCode == 21) {
            Game.smsSent = true;
        } else if (-22 == keyCode || keyCode == 22) {
            Game.debugMode = true;
        } else if (42 == keyCode) {
            Game.purchased = true;
        }
        if (1 == getGameAction(keyCode)) {
            Game.locked = true;
        } else if (6 == getGameAction(keyCode)) {
            Game.confirmed = true;
        }
    }

    protected void keyReleased(int keyCode) {
        lastKey = 0;
    }

}
