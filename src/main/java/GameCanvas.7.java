/*
 * Runs the per-frame world logic on a grid of byte tiles (rows 12 units high, columns 16 wide),
 * all through static state that the canvas and actors share. updateEvents is the frame entry
 * point: it moves a falling block, drives a switch mechanism, applies trap damage and counts down
 * the battery. A mechanism runs in order: updateEvents reaches frame 8, startMechanism builds the
 * camera path, then stepMechanism replays it frame by frame. The remaining helpers look up
 * inventory slots, show one-time hints and derive an actor's tile cell from its pixel position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    static int gameState;
    static int cameraX = 0;
    static int cameraY = 0;
    static int targetCameraX = 0;
    static int targetCameraY = 0;
    static int mode;
    static int soundSetting;
    static int trapTimer = 24;
    /**
     * Indexed as [row][column]. Values are tile codes; some are negative, so checks use Math.abs.
     */
    static byte[][] tiles;
    /**
     * Per-mechanism trigger lists: type 1 reads index 2, type 2 reads index 0 and type 3 reads
     * index 1.
     */
    static Vector[] triggerLists = new Vector[3];
    static Actor player = new Actor(12, 16, 0, 0, 0, true);
    static Vector actors = new Vector<>();
    static int mapWidth;
    static int mapHeight;
    static Rect playerBox = new Rect(0, 21, 16, 3);
    static int[] inventory = new int[8];
    static int arrows = 20;
    static int messageOffset = 0;
    /**
     * -1 means no block is falling. Otherwise fallColumn and fallRow give the block's current
     * cell.
     */
    static int fallColumn = -1;
    static int fallRow;
    /**
     * -1 means idle. While running it counts frames, and stepMechanism sets it back to -1 when the
     * path ends.
     */
    static int mechanismTimer = -1;
    static Rect switchPos;
    static boolean controlsEnabled = true;
    static int mechanismType = 0;
    static int effectTimer = 0;
    static int lightRadius = 54;
    /**
     * Holds one Integer per camera segment, filled by startMechanism and cleared by stepMechanism
     * when it finishes.
     */
    static Vector segmentLengths = new Vector<>();
    static Trigger activeTrigger;
    static int savedCameraX;
    static int savedCameraY;
    static int markTime;
    static boolean[] hintShown = new boolean[10];
    static int batteryTime;
    static int floor = 0;
    /**
     * Collects cells whose tiles changed, each as a Cell(column, row).
     */
    static Vector changedCells = new Vector<>();
    static boolean paused = false;
    static Font font = Font.getFont(0, 0, 8);
    SoundPlayer sound;
    Image[][] images;
    Image background;
    Image foreground;
    int frameCount;

    private void updateEvents() {
        byte[][] map = tiles;
        // a falling block moves down one row every fourth frame until it lands
        if (fallColumn != -1 && fallRow != -1 && frameCount % 4 == 0) {
            // The old cell is recorded before fallRow advances, so the cell being vacated is
            // marked changed as well.
            addCell(changedCells, new Cell(fallColumn, fallRow));
            fallRow++;
            int column = fallColumn;
            // The block keeps falling only while the next row is inside the map and its tile
            // magnitude is above 16. Otherwise it stops with tile 7 and fallColumn returns to -1.
            if (fallRow < tiles.length && Math.abs(map[fallRow][fallColumn]) > 16) {
                map[fallRow][fallColumn] = 6;
            } else {
                map[fallRow][fallColumn] = 7;
                fallColumn = -1;
            }
        }
        if (mechanismTimer != -1) {
            mechanismTimer++;
            // Frame 8 halts the player, sets the switch tile for the mechanism type and builds the
            // path from the matching trigger list. switchPos.x is used as the row index here,
            // matching the comparison in startMechanism.
            if (mechanismTimer == 8) {
                player.speedX = 0;
                player.speedY = 0;
                player.action = 0;
                if (mechanismType == 1) {
                    tiles[switchPos.x][switchPos.y] = 72;
                    startMechanism(triggerLists[2]);
                } else if (mechanismType == 2) {
                    tiles[switchPos.x][switchPos.y] = 78;
                    startMechanism(triggerLists[0]);
                } else if (mechanismType == 3) {
                    tiles[switchPos.x][switchPos.y] = 76;
                    startMechanism(triggerLists[1]);
                }
            } else {
                // Only type 2 changes the trigger's own tile at frame 20, which falls inside the
                // first camera pan.
                if (mechanismTimer == 20) {
                    switch (mechanismType) {
                        case 2:
                            tiles[activeTrigger.row][activeTrigger.column] = 73;
                            break;
                        default:
                            break;
                    }
                }
                if (mechanismTimer > 8) {
                    stepMechanism(mechanismTimer);
                }
            }
        }
        // All four conditions must hold. For example, frameCount % 16 = 2 gives |2 - 8| = 6 > 3
        // and fires, while 8 gives 0 and does not, so the trap is live for phases 0–4 and 12–15.
        // trapTimer is reset to 0, which blocks repeats until it reads 32 again.
        if (effectTimer == 0 && tiles[player.row][player.column] == 71 && Math.abs(frameCount % 16 - 8) > 3 && trapTimer == 32) {
            damage(null, player, 60);
            trapTimer = 0;
        }
        if (effectTimer != 0) {
            effectTimer++;
        }
        // The battery drains only while no mechanism is running. On reaching zero it shows a
        // message and drops lightRadius back to its initial 54.
        if (batteryTime != 0 && mechanismTimer == -1) {
            batteryTime--;
            if (batteryTime == 0) {
                gameState = 88;
                messageOffset = 0;
                showMessage("\u7535\u6c60\u7528\u5b8c\u4e86\uff01", 100, 20);
                lightRadius = 54;
            }
        }
    }

    /**
     * Replays segmentLengths as a timeline that starts at frame 16. Each segment begins at start,
     * reaches its target after its length in frames, and lingers 16 more frames, except the last
     * segment, which lingers none. With lengths [3, 5]: segment 0 runs 16→19→35 and segment 1 runs
     * 35→40. The camera returns at 35, and the loop falls through and finishes at 41. Every event
     * frame returns early, so only one action happens per frame.
     */
    private void stepMechanism(int time) {
        Vector lengths = segmentLengths;
        int size = lengths.size();
        int start = 16;
        Vector targets = activeTrigger.targets;
        for (int index = 0; index < size; index++) {
            int arrive = start + ((Integer) lengths.elementAt(index)).intValue();
            // end is the start of the next segment, and the loop carries it forward through `start
            // = end`.
            int end = arrive + (index == size - 1 ? 0 : 16);
            if (time == start) {
                // the last segment pans the camera back to where it was
                if (index == size - 1) {
                    targetCameraX = savedCameraX;
                    targetCameraY = savedCameraY;
                } else {
                    // Types 2 and 3 store targets in pairs, so the camera aims at the first cell
                    // of pair `index`.
                    Cell cell = (Cell) targets.elementAt(mechanismType != 1 ? 2 * index : index);
                    int x = cell.col * 16;
                    // Converts the row to units of 12, then rounds down to a multiple of 16. For
                    // example, row 5 gives 60, and 60 / 16 * 16 = 48.
                    int y = cell.row * 12 / 16 * 16;
                    int left = x - 80;
                    int top = y - 96;
                    // The offsets 80 and 96 centre a 16-unit cell in a 176 × 208 window, clamped
                    // to the map. For example, column 20 gives left = 240, and with mapWidth 400
                    // it is clamped to 224.
                    targetCameraX = Math.min(mapWidth - 176, Math.max(0, left));
                    targetCameraY = Math.min(mapHeight - 208, Math.max(0, top));
                }
                return;
            }
            if (time == arrive) {
                switch (mechanismType) {
                    case 1:
                        if (index != size - 1) {
                            Cell cell = (Cell) targets.elementAt(index);
                            int row = cell.row;
                            int col = cell.col;
                            tiles[row][col] = 77;
                            // Records when the type-1 target tile switched to 77. Eight frames
                            // later, the branch at arrive + 8 replaces it with the 8 / -8 pair.
                            markTime = arrive;
                        }
                        break;
                    case 2:
                        if (index != size - 1) {
                            Cell cell = (Cell) targets.elementAt(2 * index);
                            Cell cell1 = (Cell) targets.elementAt(2 * index + 1);
                            int row = cell.row;
                            int col = cell.col;
                            int row1 = cell1.row;
                            int col1 = cell1.col;
                            tiles[row][col] = 0;
                            tiles[row1][col1] = 0;
                            // Both cells of the pair are cleared, and each spawns an actor 24
                            // units above its cell, moving at speed -2 (left cell) or +2 (right
                            // cell).
                            Actor left = new Actor(col * 16, row * 12 - 24, -2, 0, 66, false);
                            Actor right = new Actor(col1 * 16, row1 * 12 - 24, 2, 0, 66, false);
                            left.action = 5;
                            right.action = 5;
                            addActor(actors, left);
                            addActor(actors, right);
                        }
                        break;
                    case 3:
                        if (index != size - 1) {
                            Cell cell = (Cell) targets.elementAt(2 * index);
                            tiles[cell.row][cell.col] = 74;
                            Cell cell1 = (Cell) targets.elementAt(2 * index + 1);
                            tiles[cell1.row][cell1.col] = 74;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (time == arrive + 8) {
                if (mechanismType == 1 && index != size - 1) {
                    Cell cell = (Cell) targets.elementAt(index);
                    int row = cell.row;
                    int col = cell.col;
                    tiles[row][col] = 8;
                    tiles[row][col + 1] = -8;
                }
                return;
            }
            // Before this segment's end nothing happens, so the timer simply keeps counting.
            if (time < end) {
                return;
            }
            start = end;
        }
        // Reached one frame after the last segment's arrival. It ends the mechanism, marks the
        // trigger cell changed, restores controls and empties the path so the next run starts
        // fresh.
        mechanismTimer = -1;
        addCell(changedCells, new Cell(activeTrigger.column, activeTrigger.row));
        controlsEnabled = true;
        segmentLengths.removeAllElements();
    }

    /**
     * Finds the trigger at switchPos, makes it activeTrigger and appends one segment length per
     * target, plus one to come back. The camera cell is cameraX / 16 by cameraY / 16. If no
     * trigger matches, nothing is added and activeTrigger keeps its previous value.
     */
    private void startMechanism(Vector triggers) {
        int row = 0;
        int column = 0;
        // The saved position is what the last segment in stepMechanism pans back to.
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        int cameraColumn = cameraX / 16;
        int cameraRow = cameraY / 16;
        Cell previous = new Cell(cameraColumn, cameraRow);
        int index = 0;
        while (index < triggers.size()) {
            Trigger trigger = (Trigger) triggers.elementAt(index);
            if (trigger.row != switchPos.x || trigger.column != switchPos.y) {
                index++;
                continue;
            }
            activeTrigger = trigger;
            Vector targets = trigger.targets;
            int size = targets.size();
            int step = mechanismType != 1 ? 2 : 1;
            // travel time of each camera segment is the longer axis distance between targets
            for (int t = 0; t < size; t += step) {
                Cell cell = (Cell) targets.elementAt(t);
                int rowDistance = Math.abs(cell.row - previous.row);
                int colDistance = Math.abs(cell.col - previous.col);
                segmentLengths.addElement(new Integer(Math.max(rowDistance, colDistance)));
                previous = cell;
            }
            Cell camera = new Cell(cameraColumn, cameraRow);
            int rowDistance = Math.abs(camera.row - previous.row);
            int colDistance = Math.abs(camera.col - previous.col);
            segmentLengths.addElement(new Integer(Math.max(rowDistance, colDistance)));
            break;
        }
    }

    /**
     * Returns the array position of the index-th non-empty slot, skipping empty ones, or -1 if
     * there are fewer. For example, with slots [0, 5, 0, 3], index 1 returns 3.
     */
    private int findItemSlot(int index) {
        int[] slots = inventory;
        int found = 0;
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != 0) {
                if (found == index) {
                    return slot;
                }
                found++;
            }
        }
        return -1;
    }

    private void checkHints(Actor actor) {
        byte tile = tiles[actor.row][actor.column];
        byte above = 0;
        if (actor.row > 0) {
            above = tiles[actor.row - 1][actor.column];
        }
        // The tile directly above the actor is checked; the top row has no tile above and reads as
        // 0. The refill happens only while arrows are below 50.
        if (above == 24 && arrows < 50) {
            arrows = 50;
            if (soundSetting == 0) {
                sound.play();
            }
            gameState = 88;
            messageOffset = 0;
            if (soundSetting == 0) {
                sound.play();
            }
            showMessage("\u53d6\u6ee1\u4e86\u5f13\u7bad", 132, font.getHeight() * 2);
        }
        // tiles 113..127 mark spots that show a one-time hint for the current floor
        if (tile > 112 && tile < 128) {
            // Hint tiles map in order, so tile 113 is hint 0. The hintShown flag stops a hint from
            // reappearing on the same floor.
            int hint = tile - 113;
            boolean[] shown = hintShown;
            if (!shown[hint]) {
                gameState = 8;
                String[] texts = null;
                if (floor == 1) {
                    texts = new String[]{"\u60f3\u4e0d\u5230\u5728\u80e1\u592b\u53e4\u5893\u4e2d\u8fd8\u6709\u8fd9\u6837\u4e00\u6761\u79d8\u5bc6\u901a\u9053\u2026\u2026\u8fd9\u9634\u68ee\u68ee\u7684\u5730\u65b9\uff0c\u771f\u4e0d\u8ba9\u4eba\u8212\u670d\u2026\u2026",
                            "\u95e8\u4e0a\u7684\u51f9\u69fd\u662f\u94a5\u5319\u5b54\u5427\uff1f\u5982\u679c\u6709\u5c16\u957f\u7684\u4e1c\u897f\uff0c\u6211\u7684\u5f00\u9501\u672f\u5c31\u80fd\u6d3e\u4e0a\u7528\u573a\u4e86\uff01\uff08\u63099\u6253\u5f00\u9053\u5177\u83dc\u5355\uff09",
                            "\u57c3\u53ca\u53e4\u6587\u660e\u786e\u5b9e\u4ee4\u4eba\u60ca\u4f69\uff0c\u51e0\u5343\u5e74\u524d\u7684\u5893\u5ba4\u91cc\u5c45\u7136\u85cf\u6709\u7535\u6c60\uff01",
                            "\u8fd9\u9ab7\u9ac5\u5934\u5e94\u8be5\u662f\u6253\u5f00\u673a\u5173\u7684\u5173\u952e\u6240\u5728\uff0c\u627e\u4e2a\u575a\u786c\u7684\u5bb6\u4f19\u8bd5\u8bd5\u3002",
                            "\u4f3c\u4e4e\u8d8a\u6765\u8d8a\u6df1\u5165\u4e86",
                            "\u6709\u4e2a\u94dc\u73af\u2026\u2026\u8981\u4e0b\u53bb\u53ea\u5f97\u7ed1\u6839\u7ef3\u5b50\u4ec0\u4e48\u7684\u2026\u2026",
                            "\u5982\u679c\u5b83\u505c\u4e0b\u6765\u6216\u8bb8\u4f1a\u597d\u4e00\u70b9\uff0c\u6216\u8bb8\u673a\u5173\u5c31\u5728\u4e0d\u8fdc\u5904\uff01",
                            "", "\u597d\u591a\u77f3\u68fa\uff01\uff01",
                            "\u8fd9\u77f3\u68fa\u91cc\u4e0d\u4f1a\u722c\u51fa\u4ec0\u4e48\u602a\u7269\u5427\uff1f"};
                } else if (floor == 2) {
                    texts = new String[]{"\u53c8\u6df1\u5165\u5730\u5e95\u4e00\u5c42\uff0c\u5c31\u7b97\u8fd9\u662f\u6761\u901a\u5f80\u5730\u72f1\u7684\u8def\uff0c\u5c0f\u7530\uff0c\u6211\u4e5f\u8981\u628a\u4f60\u63ea\u56de\u6765\uff01",
                            "\u548c\u4e0a\u4e00\u5c42\u540c\u6837\u7684\u96d5\u50cf\uff0c\u6253\u5f00\u96d5\u50cf\u7684\u9ab7\u9ac5\u5934\u5374\u4e0d\u5728\u9644\u8fd1\uff0c\u771f\u662f\u9ebb\u70e6\u2026\u2026",
                            "\u7ec8\u4e8e\u627e\u5230\uff01",
                            "\u4e0d\u77e5\u9053\u662f\u4e0d\u662f\u5e7b\u89c9\uff0c\u8fd9\u4e00\u5c0a\u5c0a\u96d5\u50cf\u76f4\u76ef\u76ef\u5730\u770b\u7740\u6211\u2026\u2026",
                            "\u4e00\u4e2a\u8f6c\uff0c\u4e00\u4e2a\u4e0d\u8f6c\u2026\u2026\u5514\u2026\u2026",
                            "\u8981\u662f\u6709\u5305\u70df\uff0c\u771f\u60f3\u5750\u7740\u62bd\u4f1a\u3002",
                            "\u8fd9\u80a1\u8150\u70c2\u5473\u2026\u2026\u4e0d\u80fd\u547c\u5438\u4e86\uff01",
                            "\u8fd9\u53ea\u6728\u4e43\u4f0a\u2026\u2026\u8ddf\u521a\u624d\u9047\u5230\u7684\u90a3\u4e9b\u2026\u2026\u5b8c\u5168\u4e0d\u4e00\u6837\u4e86\uff01"};
                } else if (floor == 3) {
                    texts = new String[]{"\u5582\uff0c\u8840\u8759\u8760\u4eec\uff01\u9732\u51fa\u4f60\u4eec\u7684\u7360\u7259\u5427\uff01\u8001\u5b50\u6b63\u7f3a\u94a5\u5319\u5462\uff01",
                            "\u6253\u5f00\u96d5\u50cf\u7684\u65b9\u6cd5\u66f4\u9ebb\u70e6\u4e86\u2026\u2026",
                            "\u6211\u7684\u5929\uff01\u4e24\u6247\u77f3\u95e8\uff1f\u8fd9\u91cc\u9762\u85cf\u4e86\u6cd5\u8001\u7684\u5b9d\u85cf\u4e0d\u6210\uff1f\uff01",
                            "\u6709\u4e86\u5723\u6c34\uff0c\u67d0\u4e9b\u602a\u7269\u786e\u5b9e\u597d\u5bf9\u4ed8\u4e0d\u5c11\uff01",
                            "\u8fd9\u53c8\u81ed\u53c8\u957f\u7684\u88f9\u5c38\u5e03\u2026\u2026\u771f\u5934\u75bc\u2026\u2026",
                            "\u8150\u70c2\u7684\u5473\u9053\u6bd4\u521a\u624d\u8fd8\u5f3a\u70c8\uff0c\u4f30\u8ba1\u53c8\u662f\u4e00\u53ea\u4e0d\u597d\u5bf9\u4ed8\u7684\u6728\u4e43\u4f0a\uff01",
                            "\u8fd9\u4e9b\u96d5\u50cf\u653e\u7f6e\u4f4d\u7f6e\u8ddf\u524d\u9762\u7684\u5893\u5ba4\u4e0d\u5927\u4e00\u6837\uff0c\u5168\u90fd\u9762\u671d\u5899\u58c1\uff0c\u662f\u5728\u5fcf\u6094\u751f\u524d\u7684\u7f6a\u5b7d\u5417\uff1f",
                            "\u53c8\u662f\u4f60\uff1f"};
                } else if (floor == 4) {
                    texts = new String[]{"\u55ef\u2026\u2026\u597d\u50cf\u5df2\u7ecf\u4e60\u60ef\u8fd9\u4e2a\u9b3c\u5730\u65b9\u4e86\u2026\u2026",
                            "\u8fd9\u4e00\u533a\u5730\u5f62\u770b\u5f97\u6211\u773c\u82b1\u7f2d\u4e71\u2026\u2026",
                            "\u867d\u7136\u5730\u5f62\u590d\u6742\uff0c\u4e0d\u8fc7\u901a\u5f80\u4e0b\u4e00\u533a\u7684\u4e3b\u5e72\u9053\u5374\u8fd9\u4e48\u7b80\u5355\uff0c\u8fd9\u4e2a\u5730\u65b9\u2014\u2014\u4e00\u4e0d\u6ce8\u610f\uff0c\u5c31\u8981\u88ab\u8ff7\u60d1\u5f97\u56e2\u56e2\u8f6c\u2026\u2026",
                            "\u6709\u56db\u4e2a\u5165\u53e3\uff0c\u51ed\u611f\u89c9\u5148\u8d70\u8fd9\u4e00\u4e2a\u5427\uff01\u3002",
                            "\u9501\u5f97\u8fd9\u4e48\u7d27\uff0c\u623f\u95f4\u91cc\u5c45\u7136\u4ec0\u4e48\u4e5f\u6ca1\u6709\u2026\u2026",
                            "\u54c8\u54c8\uff01\u8001\u670b\u53cb\uff0c\u53c8\u89c1\u9762\u4e86\uff01\uff08\u4e0d\u8fc7\u597d\u50cf\u6bcf\u89c1\u4e00\u6b21\uff0c\u81ed\u5473\u548c\u6740\u6c14\u90fd\u91cd\u51e0\u5206\u4e86\uff01\uff09"};
                } else if (floor == 5) {
                    texts = new String[]{"\u8ffd\u4e86\u56db\u5c42\u5893\u5ba4\uff0c\u7adf\u7136\u6ca1\u627e\u5230\u6709\u5173\u5c0f\u7530\u7684\u4efb\u4f55\u7ebf\u7d22\uff0c\u96be\u9053\u4ed6\u6ca1\u6709\u8fdb\u6765\uff1f",
                            "\u6b7b\u8def\u4e00\u6761\uff01",
                            "\u5582\uff01\u5de6\u53f3\uff01\u522b\u76ef\u7740\u6211\u770b\uff01",
                            "\u597d\u957f\u4e00\u6761\u8d70\u5eca\uff0c\u56db\u5468\u9759\u6084\u6084\u7684\uff0c\u8fde\u9634\u98ce\u4e5f\u4e0d\u522e\u8d77\u4e00\u9635\u534a\u9635\u2026\u2026\u4e0d\u8fc7\u2026\u2026\u5728\u8fd9\u6df1\u9677\u5730\u5e95\u7684\u5730\u65b9\uff0c\u7adf\u7136\u8fd8\u6709\u6c27\u6c14\uff0c\u6709\u70b9\u4e0d\u540c\u5bfb\u5e38\uff01\u3002",
                            "\u597d\u51e0\u6761\u8def\u90fd\u8d70\u4e0d\u901a\uff0c\u8bd5\u8bd5\u8fd9\u6761\uff01",
                            "\u6211\u6562\u6253\u8d4c\uff0c\u5982\u679c\u5c0f\u7530\u5728\u53e4\u5893\u91cc\uff0c\u6211\u4f1a\u611f\u89c9\u5f97\u5230\u4ed6\u7684\u5b58\u5728\uff0c\u7136\u800c\uff0c\u6211\u73b0\u5728\u53ea\u80fd\u611f\u89c9\u5230\u90a3\u4e9b\u975e\u4eba\u7c7b\u7684\u4e1c\u897f\u2026\u2026",
                            "\u641e\u5b9a\uff01",
                            "\u6c99\u6770\uff1a\u90a3\u53ea\u602a\u7269\uff01\uff01\u7ed9\u6211\u7684\u611f\u89c9\u5f88\u4e0d\u597d\uff01\uff01\u56e0\u4e3a\u2026\u2026\u6211\u7adf\u7136\u5b8c\u5168\u611f\u89c9\u4e0d\u5230\u4ed6\u7684\u4efb\u4f55\u6c14\u606f\u2026\u2026\u5305\u62ec\u6740\u6c14\u2026\u2026\n\u602a\u7269\uff1a\u560e\u560e\u2026\u2026\u6211\u2026\u2026\u662f\u2026\u2026\u2026\u2026\n\u6c99\u6770\uff1a\u65e5\u6587\uff01\uff01\uff1f\u4ed6\u5728\u8bf4\u65e5\u6587\uff1f\uff1f\u57c3\u53ca\u7684\u6728\u4e43\u4f0a\u4f1a\u8bf4\u65e5\u6587\uff1f\uff1f\n\u602a\u7269\uff1a\u6211\u2026\u2026\u662f\u2026\u2026\u5c0f\u2026\u2026\u7530\u2026\u2026\u2026\u6551\u2026\u2026\u6551\u2026\u2026\n\u6c99\u6770\uff1a\u5c0f\u7530\uff1f\u4f60\u662f\u5c0f\u7530\uff01\n\u602a\u7269\uff1a\u5636\u2026\u2026\u560e\u2026\u2026\u5636\u2026\u2026\u560e\u2026\u2026\n\u6c99\u6770\uff1a\u5c0f\u7530\u88ab\u8fd9\u53ea\u6728\u4e43\u4f0a\u541e\u4e86\uff01\uff01\u4ece\u4ed6\u5149\u8292\u6d41\u52a8\u7684\u773c\u5149\u6765\u770b\uff0c\u597d\u50cf\u53d8\u806a\u660e\u4e86\uff01\n\u6c99\u6770\uff1a\u4ed6\u8fc7\u6765\u4e86\uff01\uff01\n"};
                }
                int top = font.getHeight() * 2;
                messageOffset = 0;
                // messageOffset is reset before showMessage, as it is for the other messages.
                showMessage(texts[hint], 134, top);
                shown[hint] = true;
            }
        }
    }

    /**
     * Puts an actor into a new state with no motion, restarting its animation at frame 0 with
     * action 6 and marking it active.
     */
    private void setState(Actor actor, int state) {
        actor.state = state;
        actor.speedX = 0;
        actor.speedY = 0;
        actor.action = 6;
        actor.frame = 0;
        actor.active = true;
    }

    /**
     * Derives the actor's tile cell from pixels, using 16 units per column and 12 units per row,
     * with reference points that depend on state. For example, with playerBox.y = 21 and y = 30, a
     * state below 16 gives row (30 + 20) / 12 = 4.
     */
    private void updateTilePosition(Actor actor) {
        if (actor.state != 7) {
            actor.column = (actor.x + playerBox.offset + playerBox.x - 1) / 16;
        } else {
            // State 7 measures the column from x + 31 instead of the box edge.
            actor.column = (actor.x + 31) / 16;
        }
        if (actor.state < 16) {
            actor.row = (actor.y + playerBox.y - 1) / 12;
        } else if (actor.state < 32) {
            // State 24 leaves the row unchanged. Other states in this range take the row from y +
            // 3.
            if (actor.state != 24) {
                Rect frame = frames[9][actor.state - 17];
                actor.row = (actor.y + 3) / 12;
            }
        } else if (actor.state < 48) {
            actor.row = (actor.y + playerBox.y - 1) / 12;
        } else {
            // States from 48 up take the row from y + 12 and advance tick each call. State 64 also
            // shifts the column two to the right.
            if (actor.state == 64) {
                actor.column += 2;
            }
            actor.tick++;
            actor.row = (actor.y + 12) / 12;
        }
    }
}
