/*
 * Runs an MIDP game screen as a loop on its own thread: each pass advances a state machine held
 * mostly in static fields, then repaints and waits for painting to finish. The integer `state`
 * selects the screen: 0 is the main menu, 1 is play, a negative value triggers a scene reload, and
 * other values are sub-menus, text pages, dialogs and the item grid. handleInput takes one queued
 * key per call and routes it to a per-screen handler, which changes `state`, `stateTimer` and
 * related fields. `stateTimer` counts frames since the last screen change and decides when input
 * is accepted. Opened map mechanisms are recorded in deadEntities so that spawnMapObjects can
 * rebuild them in tileMap after a saved game is loaded.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The canvas is its own Runnable, so a thread started on it executes run(). Almost all game state
 * is static, so every instance and helper sees the same values.
 */
public class GameCanvas extends Canvas implements Runnable {

    Game game;
    /**
     * The loop in run() continues while this stays true; nothing shown here clears it.
     */
    boolean running = true;

    Image backImage;
    Image backImage2;
    Image iconImage2;
    Image bannerImage;
    Image[][] tileImages;

    SoundPlayer soundPlayer;       //-音效

    //- UI状态：存储按键信息
    Vector keyQueue = new Vector();//-存储按键字符
    int lastKey;

    /**
     * Handlers reset this to 0 on each screen change, and run() compares it with fixed frame
     * counts (19, 20, 22, 24, 29) to time each screen.
     */
    static int stateTimer;      //-状态计时
    static int stateLimit;      //-状态计时限制
    /**
     * Besides 0 and 1, the values 2–9, 11, 44, 88 and 100 select menus, text pages and dialogs,
     * and negative values request a reload.
     */
    static int state;           //-状态：1=游戏中，0=主菜单
    static int scrollX = 0;
    static int prevScrollY = 0;

    //- UI状态：主菜单
    static int mode;            //-主菜单选项
    /**
     * Set to 0 when a menu entry is confirmed.
     */
    static int menuDirection;   //-切换方向：1=下一项，-1=上一项
    /**
     * When true, run() skips simulation and repainting and only polls input. hideNotify sets it
     * during play, and key code 8 clears it.
     */
    boolean keyHeld             //-暂停
            = false;
    /**
     * Despite its comment position, this is the sound switch. handleOptionKey stores cursorRow (0
     * or 1) here, and every sound call checks for 0.
     */
    static int frame            //-音效开关：0=开
            = 0;
    static int lastScreenState  //-翻页方向
            = -1;

    /**
     * Raised by one per simulated play frame, capped at 32.
     */
    static int actionCooldown = 24;

    static boolean active = true;
    static int cursorRow;        //选项菜单光标

    int animTick;
    static boolean inTransition = false;//-场景切换中

    //- 地图数据
    static byte[][] tileMap;//-当前场景
    /**
     * Indexed 0, 1 and 2 by findEvent for mechanism tiles 66, 67 and 70 respectively.
     */
    static Vector[] eventLists = new Vector[3];
    static Skill player = new Skill(12, 16, 0, 0, 0, true);//-角色
    /**
     * Scanned by hasActiveEnemy and passed to animateActors each play frame. handleItemKey adds
     * new entities to it.
     */
    static Vector actors = new Vector();//-角色/敌人
    static Vector effects2 = new Vector();

    static int baseline = 162;
    static int animFrameMax;
    static int animFrame;

    //- 角色：物品数量
    static int[] itemCounts = new int[8];

    //- UI状态：文本消息
    static int cursorX = 0, cursorY = 0;//游戏背包的光标定位
    static Vector messages = new Vector();
    static int messageOffset = 0;

    //- UI状态：游戏
    static int lastClearX = -1, lastClearY;
    /**
     * -1 means no camera target. Using items on tiles 66, 67 or 70 sets it to 0, and while it is
     * not -1 the holy-water countdown is frozen.
     */
    static int cameraTarget = -1;
    static Rect selectedCell;
    static boolean ready = true;
    static int actionType = 0;

    static int blinkTimer = 0;
    static int bannerY = 54;
    static boolean atLastPage = false;

    /**
     * Raised by one per simulated play frame, capped at 8.
     */
    static int actionMode = 8;
    static int bannerTimer;

    static Vector effects = new Vector();

    static int menuSelect;

    //- 状态：游戏数据
    static int chapter = 0;         //-关卡号
    /**
     * Holds the cells of mechanisms already opened. spawnMapObjects checks each mechanism tile
     * against it after a load.
     */
    static Vector deadEntities = new Vector();

    //- 状态：游戏过程
    static boolean resetRequested = false;//-重新开始标志
    static boolean busy = false;          //圣水生效中
    static int holyWaterTimer;            //圣水剩余时间

    static boolean paused = false;

    static Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);

    /**
     * One pass of the loop equals one frame. Unless the game is held, the pass steps the current
     * state, resets Game's flags, sleeps briefly, then repaints synchronously.
     */
    public void run() {
        Integer key;
        try {
            while (running) {
                System.currentTimeMillis();
                // Wraps to 0 before the int can overflow. Its parity is read when spawning an
                // entity in handleItemKey.
                animTick = animTick < 9999999 ? animTick + 1 : 0;

                // While keyHeld, only the else branch runs, so the game neither advances nor
                // repaints until a key releases it.
                if (!keyHeld) {
                    //游戏复位
                    if (resetRequested) {
                        // A reset sets player.delay to its maximum of 100 (the cap used when item
                        // 2 is consumed) before nextStage is called. The flag is cleared so the
                        // reset happens once.
                        player.delay = 100;
                        nextStage();
                        resetRequested = false;
                    }

                    //状态小于0：切换场景，重新载入
                    if (state < 0) {
                        //计时
                        if (!Game.paused) {
                            // On the first pass with Game.paused false, the timer is primed to the
                            // limit, so the increment below already passes it. The reload then
                            // runs in this same pass, and because state is now 0, the next pass
                            // goes to the menu branch.
                            stateTimer = stateLimit;
                            state = 0;
                            Game.paused = true;
                        }
                        stateTimer++;

                        //计时结束调用loadStateImages
                        if (stateTimer > stateLimit) {
                            //初始化
                            keyQueue.removeAllElements();
                            if (state == 0) {
                                //装载图像（复位）
                                inTransition = true;
                                // inTransition stays true only while these loads run.
                                loadStateImages();
                                loadImages();
                            }
                            loadStateImages();
                            inTransition = false;
                            refreshFrame();
                        }

                    } else if (state == 0) //状态0：主菜单
                    {
                        // Example after returning to the menu with stateTimer 0 and stateLimit 40:
                        // keys pressed in frames 1–19 are discarded at frame 20, and input is
                        // accepted from frame 25. Once the timer passes the limit it is pinned
                        // back to 29, so it never falls to 24 or below again.
                        stateTimer++;
                        if (stateTimer > stateLimit) {
                            stateTimer = 29;
                        } else if (stateTimer == 20) {
                            //清除按键
                            keyQueue.removeAllElements();
                        } else if (stateTimer > 24) {
                            //等待按键
                            handleInput();
                        }

                    } else if (state == 1) //状态1：游戏状态
                    {
                        //stateTimer未到激活时间？
                        stateTimer = stateTimer < 20 ? stateTimer + 1 : 20;
                        animateActors(actors);

                        if (stateTimer == 19) System.out.println("PC.state:" + player.counter);

                        //时间到？
                        if (stateTimer == 20) {
                            // Only the non-premium, not-purchased branch runs the simulation step.
                            // The other two branches call update() or setMode(0) instead.
                            if (Game.premium) {
                                this.update();
                            } else {
                                if (Game.purchased) {
                                    setMode(0);
                                } else {
                                    actionCooldown = actionCooldown < 32 ? actionCooldown + 1 : 32;
                                    actionMode = actionMode < 8 ? actionMode + 1 : 8;
                                    if (cameraTarget == -1) {
                                        // The holy-water countdown advances only while no camera
                                        // target is active, so a mechanism sequence does not
                                        // consume its time.
                                        holyWaterTimer = holyWaterTimer > 0 ? holyWaterTimer - 1 : 0;
                                    }
                                    // When the countdown reaches 0 with the effect on, play
                                    // switches to dialog state 88 with a notice. busy is cleared
                                    // so the notice appears once.
                                    if (holyWaterTimer == 0 && busy) {
                                        state = 88;//显示一段提示框
                                        messageOffset = 0;
                                        setText("圣水失效了！", 132, font.getHeight() * 2);
                                        busy = false;
                                    }

                                    // Every simulated frame calls these four steps in this fixed
                                    // order, ending with the tile events under the player.
                                    initLevel();
                                    updateActors();
                                    updateGame();
                                    checkTileEvents(player);
                                    //状态44：返回游戏
                                    if (44 == state) {
                                        state = 1;
                                        stateTimer = 20;
                                        setMode(1);
                                    }
                                }
                            }
                        } else {
                            animateActors(actors);
                            key = pollKey(keyQueue);
                            //按键处理：返回主菜单或继续
                            if (key != null) {
                                if (!keyHeld) {
                                    // During warm-up, key code 21 returns to the main menu unless
                                    // player.counter is 5. stateLimit 40 sets how long the menu's
                                    // timer runs before it is pinned.
                                    if (key.intValue() == 21 && player.counter != 5)
                                    {
                                        state = 0;     //返回主菜单
                                        stateTimer = 0;
                                        stateLimit = 40;
                                    }
                                } else if (key.intValue() == 8) //处理OK按键
                                {
                                    keyHeld = false;
                                }
                            }
                            // Every key pressed during warm-up is discarded after this check.
                            keyQueue.removeAllElements();
                        }
                    } else if (state == 44) {
                        // After 20 frames in state 44, control returns to the main menu with
                        // active set, which stops key code 22 in the menu from resuming play.
                        stateTimer++;
                        if (stateTimer == 20) {
                            state = 0;
                            stateTimer = 0;
                            active = true;
                        }
                    } else if (state == 100) //状态100:查看提示信息
                    {
                        stateTimer++;
                        // After 20 frames, the text auto-scrolls one line every 5 frames: at timer
                        // 25 the offset is 1, at 30 it is 2, and so on.
                        if (stateTimer > 20) {
                            if (stateTimer % 5 == 0) messageOffset++;
                            handleInput();
                        }
                    } else if (state == 9) //状态9：物品菜单
                    {
                        // The item-menu animation cycles animFrame through 0..animFrameMax.
                        animFrame++;
                        if (animFrame > animFrameMax) animFrame = 0;
                        handleInput();
                    } else {
                        //获取按键
                        handleInput();
                    }

                    Game.resetFlags();
                    pause(1L);
                    repaint();
                    // serviceRepaints blocks until the queued paint has run, so each frame is
                    // drawn before the next step changes state.
                    serviceRepaints();
                } else {
                    Game.resetFlags();
                    handleInput();
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop and so the thread. It is only printed.
            ex.printStackTrace();
        }
    }

    //按当前状态分发按键
    void handleInput() {
        Integer key = pollKey(keyQueue);
        if (state == 1) {
            //游戏中
            if (keyHeld) {
                //暂停中按OK键继续
                if (key != null && key.intValue() == 8) {
                    keyHeld = false;
                }
            } else {
                handlePlayKey(key);
            }
        } else if (state == 0) {
            //主菜单
            handleMainMenuKey(key);

        } else if (state == 8 || state == 88 || state == 9) {
            if (state == 9) {
                //物品菜单
                handleItemKey(key);
            } else if (state == 8) {
                handleHelpKey(key);
            } else if (state == 88) {
                handleDialogKey(key);
            }
        } else if (state == 11) {
            handleMenuKey(key);

        } else if (state == 2) {
            handleStartKey(key);
        } else if (state == 3) {
            //音效设置
            handleOptionKey(key);

        } else if (state == 4 || state == 5) {
            //说明文本
            handleListKey(key);
        } else if (state == 100) {
            // The back key is ignored until auto-scroll has shown the last page. Example with 16
            // lines: the limit is (16-6)*5+20 = 70. The offset reaches 10 at frame 70, and keys
            // count from frame 71.
            if (stateTimer > (messages.size() - 6) * 5 + 20) {
                handleBackKey(key);
            }
        }

        keyQueue.removeAllElements();
    }

    /**
     * MIDP calls this when the canvas is hidden. During play it holds the game until key code 8 is
     * pressed, except in premium mode, where the hold is cancelled at once.
     */
    public void hideNotify() {
        if (state == 1) {
            keyHeld = true;
        }
        if (Game.premium) {
            keyHeld = false;
        }
    }

    /**
     * Key codes 8 and 20 leave the scrolling text page for the main menu.
     */
    private void handleBackKey(Integer key) {
        if (key != null) {
            int code = key.intValue();
            if (code == 8 || code == 20) {
                state = 0;
                stateTimer = 0;
            }
        }
    }

    /**
     * Pages through messages 6 lines at a time. Example with 20 lines: forward moves the offset 0
     * → 6 → 12 → 18 and then stays at 18 (size / 6 * 6), and back steps down by 6 to a floor of 0.
     * lastScreenState records the direction of the last turn.
     */
    private void handleListKey(Integer key) {
        if (key != null) {
            int code = key.intValue();
            if (code == 1) {
                messageOffset = messageOffset > 5 ? messageOffset - 6 : 0;
                lastScreenState = -1;
            } else if (code == 6) {
                int size = messages.size();
                messageOffset = messageOffset < size / 6 * 6 - 6 ? messageOffset + 6 : size / 6 * 6;
                lastScreenState = 1;
            } else if (code == 22) {
                state = 0;
                stateTimer = 0;
            }
        }
    }

    /**
     * Cycles menuSelect through 0..2 with wraparound. Any confirm code calls saveGame whatever
     * menuSelect is, and code 22 goes back to play.
     */
    private void handleMenuKey(Integer key) {
        int code;
        if (key == null) return;
        code = key.intValue();
        if (code == 1) {
            menuSelect = menuSelect > 0 ? menuSelect - 1 : 2;
        } else if (code == 6) {
            menuSelect = menuSelect < 2 ? menuSelect + 1 : 0;
        } else if (code == 21 || code == 8 || code == 20) {
            saveGame();
        } else if (code == 22) {
            state = 1;
        }
    }

    /**
     * On confirm, a failed loadGame starts a fresh game at chapter 1 through loadStage. A
     * successful load instead rebuilds opened mechanisms from deadEntities. Both paths enter play
     * with a fresh warm-up and clear active, so key code 22 in the main menu can later return to
     * this game.
     */
    private void handleStartKey(Integer key) {
        int code;
        if (key == null) return;
        code = key.intValue();
        if (code == 1) {
            menuSelect = menuSelect > 0 ? menuSelect - 1 : 2;
        } else if (code == 6) {
            menuSelect = menuSelect < 2 ? menuSelect + 1 : 0;
        } else if (code == 21 || code == 8 || code == 20) {
            if (!loadGame()) {
                chapter = 1;
                loadStage();
                state = 1;
                stateTimer = 0;
            } else {
                spawnMapObjects();
            }
            animateActors(actors);
            active = false;
            state = 1;
            stateTimer = 0;
            player.counter = 0;
        } else if (code == 22) {
            state = 0;
            stateTimer = 0;
        }
    }

    /**
     * Up selects row 0 and plays the move sound if sound is on, and down selects row 1. Confirm
     * copies the row into frame, so row 0 turns sound on.
     */
    private void handleOptionKey(Integer key) {
        int code;
        if (key == null) return;
        code = key.intValue();
        if (code == 1) {
            cursorRow = 0;
            if (frame == 0) soundPlayer.playMoveSound();
        } else if (code == 6) {
            cursorRow = 1;
        } else if (code == 21 || code == 8 || code == 20) {
            frame = cursorRow;
            state = 0;
            stateTimer = 0;
        } else if (code == 22) {
            state = 0;
            stateTimer = 0;
        }
    }

    //载入存档后恢复已打开的机关
    private void spawnMapObjects() {
        byte[][] map = tileMap;
        int width = map[0].length;
        int height = map.length;
        for (int col = 0; col < width; col++) {
            for (int row = 0; row < height; row++) {
                byte tile = map[row][col];
                if (tile < 80 && tile > 64) {
                    if (tile == 69) {
                        if (indexOf(deadEntities,new Cell(col, row), false) != -1) {
                            tileMap[row][col] = 5;
                            // Walks down from the mechanism, rewriting cells until a tile with
                            // absolute value 16 or less, which it then ends. This relies on such a
                            // tile existing below, and because it advances the outer loop's row,
                            // scanning resumes below the rewritten run.
                            for (row++; Math.abs(tileMap[row][col]) > 16; row++) {
                                tileMap[row][col] = 6;
                            }
                            tileMap[row][col] = 7;
                        }
                    } else if (tile == 70) {
                        if (indexOf(deadEntities,new Cell(col, row), false) != -1) {
                            tileMap[row][col] = 79;
                            Vector cells = findEvent(eventLists[2],new Cell(col, row)).cells;
                            for (int i = 0; i < cells.size(); i++) {
                                Cell cell = (Cell) cells.elementAt(i);
                                tileMap[cell.row][cell.col] = 8;
                                // The opened form takes two cells, so a cell must exist to the
                                // right of each listed cell.
                                tileMap[cell.row][cell.col + 1] = -8;
                            }
                        }
                    } else if (tile == 66) {
                        if (indexOf(deadEntities,new Cell(col, row), false)!= -1) {
                            tileMap[row][col] = 73;
                            Vector cells = findEvent(eventLists[0],new Cell(col, row)).cells;
                            for (int i = 0; i < cells.size(); i++) {
                                Cell cell = (Cell) cells.elementAt(i);
                                // Listed cells alternate: even-indexed ones clear towards the left
                                // neighbour and odd-indexed ones towards the right neighbour.
                                if (i % 2 == 0) {
                                    tileMap[cell.row][cell.col - 1] = 23;
                                    tileMap[cell.row][cell.col] = 0;
                                } else {
                                    tileMap[cell.row][cell.col] = 0;
                                    tileMap[cell.row][cell.col + 1] = 23;
                                }
                            }
                        }
                    } else if (tile == 68) {
                        if (indexOf(deadEntities,new Cell(col, row), false)!= -1) {
                            tileMap[row][col] = 8;
                            tileMap[row][col + 1] = -8;
                        }
                    } else if (tile == 67) {
                        if (indexOf(deadEntities,new Cell(col, row), false)!= -1) {
                            tileMap[row][col] = 76;
                            Vector cells = findEvent(eventLists[1],new Cell(col, row)).cells;
                            for (int i = 0; i < cells.size(); i++) {
                                Cell cell = (Cell) cells.elementAt(i);
                                tileMap[cell.row][cell.col] = 74;
                            }
                        }
                    } else if (tile == 65) {
                        if (indexOf(deadEntities,new Cell(col, row), false)!= -1) {
                            tileMap[row][col] = 0;
                            tileMap[row][col + 1] = 0;
                        }
                    }
                } else if (tile == 102 || tile == 103) {
                    // Tiles 102 and 103 are matched against effects rather than deadEntities.
                    // Their gate is cleared only once no actor of type 6 or 7 remains.
                    if (indexOf(effects,new Cell(col, row), false) != -1) {
                        if (!hasActiveEnemy()) {
                            clearGate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as any actor has type 6 or 7, and false for an empty list.
     */
    private boolean hasActiveEnemy() {
        Vector entities = actors;
        for (int i = 0; i < entities.size(); i++) {
            Skill entity = (Skill) entities.elementAt(i);
            if (entity.type==6 || entity.type==7) {
                return true;
            }
        }
        return false;
    }


    /**
     * Advances two lines per key. With two lines visible, w = size - 2 is the last valid offset,
     * and the offset is clamped into 0..w. Example with 5 lines: 0 → 2 → 3, at which point
     * atLastPage is set, and the next code 8 returns to play. Code 20 returns to play on any page.
     */
    private void handleHelpKey(Integer key) {
        int code;
        if (key != null) {
            code = key.intValue();
            if (code == 8 || code == 6 || code == 20) {
                int n = font.getHeight() * 2;
                int w = messages.size() - n / font.getHeight();
                messageOffset += 2;
                messageOffset = messageOffset < w ? messageOffset : w;
                messageOffset = Math.max(messageOffset, 0);
                if (atLastPage && code == 8 || code == 20 ) {
                    state = 1;
                    messageOffset = 0;
                    atLastPage = false;
                }
                if (messageOffset >= w) {
                    atLastPage = true;
                }
            }
            keyQueue.removeAllElements();
        }
    }

    /**
     * Key codes 8 and 20 close the dialog and resume play. The queue is cleared even when no key
     * was pressed.
     */
    private void handleDialogKey(Integer key) {
        int code;
        if (key != null) {
            code = key.intValue();
            if (code == 8 || code == 20) {
                state = 1;
            }
        }
        keyQueue.removeAllElements();
    }


    //-----------------------------------------------------------------------------
    // 物品菜单：移动光标，使用物品
    //-----------------------------------------------------------------------------
    private void handleItemKey(Integer key) {
        int n;
        Rect target;
        int code;

        if (key != null) {
            code = key.intValue();
            if (code != -1) {
                if (code == 2) {
                    cursorX = cursorX > 0 ? cursorX - 1 : 3;
                    n = findSlot(cursorX + cursorY * 4);
                    if (n != -1) {
                        showMessage(n);
                    }
                } else if (code == 5) {
                    cursorX = cursorX < 3 ? cursorX + 1 : 0;
                    n = findSlot(cursorX + cursorY * 4);
                    if (n != -1) {
                        showMessage(n);
                    }
                } else if (code == 1) {
                    cursorY = cursorY == 0 ? 1 : 0;
                    n = findSlot(cursorX + cursorY * 4);
                    if (n != -1) {
                        showMessage(n);
                    }
                } else if (code == 6) {
                    cursorY = cursorY == 0 ? 1 : 0;
                    n = findSlot(cursorX + cursorY * 4);
                    if (n != -1) {
                        showMessage(n);
                    }
                } else if (code == 21 || code == 8 || code == 20) {
                    n = findSlot(cursorX + cursorY * 4);
                    // An empty slot ends the call here, before the queue is cleared.
                    if (n == -1) {
                        return;
                    }
                    // Items 0 and 3 are consumed directly and set the banner's position and
                    // duration: 0 and 300 frames for item 0, 78 and 450 frames for item 3.
                    if (n == 0)
                    {
                        if (frame == 0) {
                            soundPlayer.playUseSound();
                        }
                        --itemCounts[n];
                        bannerY = 0;
                        bannerTimer = 300;
                        state = 1;
                    } else if (n == 3)
                    {
                        if (frame == 0) {
                            soundPlayer.playUseSound();
                        }
                        --itemCounts[n];
                        bannerY = 78;
                        bannerTimer = 450;
                        state = 1;
                    } else if (n == 2)
                    {
                        if (frame == 0) {
                            soundPlayer.playUseSound();
                        }
                        --itemCounts[n];
                        // Example: a delay of 70 becomes 130, which is then capped at 100.
                        player.delay += 60;
                        player.delay = Math.min(player.delay, 100);
                        state = 1;
                    } else if (n == 5) //使用圣水：加倍气力
                    {
                        --itemCounts[n];
                        if (frame == 0) {
                            soundPlayer.playUseSound();
                        }
                        busy = true;
                        // Gives 200 countdown frames, which run() decreases only while
                        // cameraTarget is -1.
                        holyWaterTimer = 200;
                        state = 88;//显示一段提示框
                        setText("使用圣水力气加倍", 132, font.getHeight() * 2);
                    } else {
                        //在指定区域无法使用时显示下面的内容
                        target = findTarget(n);
                        int x, y;
                        if (target != null) {
                            // Unlike the direct items above, this decrement never goes below 0.
                            itemCounts[n] = itemCounts[n] > 0 ? itemCounts[n] - 1 : 0;
                            x = target.row;
                            y = target.col;

                            switch (tileMap[x][y]) {
                                case 65:
                                    tileMap[x][y] = 0;
                                    tileMap[x][y + 1] = 0;
                                    // Converts the cell to pixels at 16 per column and 12 per row,
                                    // minus 19 vertically. The cell is stored in slot and level.
                                    Skill entity = new Skill(y * 16, x * 12 - 19, animTick % 2 == 0 ? -4 : -4, 0, 64, false);
                                    entity.slot = x;
                                    entity.level = y;
                                    addActor(actors,entity);
                                    // Recording the cell lets spawnMapObjects clear the same tile
                                    // pair after a load.
                                    addCell(deadEntities,new Cell(y, x));
                                    state = 1;
                                    entity.counter = 5;
                                    break;

                                case 69:
                                    // Tile 69 opens only when target.status is 0. The cleared cell
                                    // is remembered in lastClearX and lastClearY.
                                    if (target.status == 0) {
                                        tileMap[x][y] = 5;
                                        lastClearX = y;
                                        lastClearY = x;
                                        state = 1;
                                    }
                                    break;
                                // Tiles 67, 70 and 66 start a sequence carried out over later
                                // frames. They set selectedCell, point the camera target at 0,
                                // clear ready, and use actionType (3, 1, 2) to tell the three
                                // cases apart.
                                case 67:
                                    tileMap[target.row][target.col] = 76;
                                    state = 1;
                                    selectedCell = target;
                                    actionType = 3;
                                    cameraTarget = 0;
                                    ready = false;
                                    break;

                                case 70:
                                    tileMap[x][y] = 79;
                                    selectedCell = target;
                                    cameraTarget = 0;
                                    state = 1;
                                    actionType = 1;
                                    ready = false;
                                    break;

                                case 66:
                                    cameraTarget = 0;
                                    ready = false;
                                    selectedCell = target;
                                    // Tile 66 also sets the player's height, phase and counter
                                    // before play resumes.
                                    player.height = 3;
                                    player.phase = 3;
                                    player.counter = 1;
                                    state = 1;
                                    actionType = 2;
                                    break;
                            }
                        } else {
                            setText("不能使用该物品!", 132, font.getHeight() * 2);
                            state = 88;
                        }
                    }
                } else if (code == 22 || code == 57) {
                    state = 1;
                }
            }
            keyQueue.removeAllElements();
        }
    }

    //主菜单按键
    void handleMainMenuKey(Integer key) {
        int i;
        if (key != null) {

            i = key.intValue();
            if (state == 0) {
                if (i == 1 || i == 2) {
                    mode = mode > 0 ? --mode : 5;
                    if (mode == 4) mode = 3;
                    stateTimer = 22;
                    menuDirection = -1;
                    if (frame == 0) soundPlayer.playMoveSound();
                } else if (i == 6 || i == 5) {
                    mode = mode < 5 ? ++mode : 0;
                    if (mode == 4) mode = 5;
                    stateTimer = 22;
                    menuDirection = 1;
                    if (frame == 0) soundPlayer.playMoveSound();
                } else if (i == 21 || i == 8 || i == 20) {
                    stateTimer = 0;
                    stateLimit = 48;
                    state = mode == 0 ? 7 : mode + 1;
                    menuDirection = 0;
                    // State 7 starts a new game from chapter 0 via nextStage and clears active.
                    if (state == 7) {
                        active = false;
                        chapter = 0;
                        nextStage();
                    } else if (state == 2) {
                        menuSelect = 0;
                    } else if (state == 3) {
                        // The options screen opens with its cursor on the current sound setting.
                        cursorRow = frame;
                    } else if (state == 4) {
                        // The intro page starts at the top, and handleListKey pages through it.
                        messageOffset = 0;
                        setText("           为阻止神秘组织“731-E”夺取“尸毒之母”，王牌小兵身陷埃及胡夫古墓神秘底层，机关、迷雾、骷髅、鬼怪，沙杰这次的行动出乎意料的棘手！\n"
                                + "           游戏中需要搜集各式破解机关的道具，破解各式各样的机关，还要记得为手电装备足够强劲的电池，为弓弩装备足够数目的弩箭，否则，当你发现暗中向你逼近的木乃伊时，一切都太迟了……\n"
                                + "按键设定：\n"
                                + "2，4，6，8或方向键：移动\n"
                                + "5或OK键：弩箭攻击或使用道具\n"
                                + "9：打开物品菜单\n"
                                + "0: 保存游戏\n"
                                + "*: 进入购买界面\n"
                                + "友情提示：本游戏关灯进行，效果更佳！",
                                120, 96);
                    } else if (state == 5) {
                        // State 5 loads another long text page for handleListKey.
                        messageOffset = 0;
                        setText("           毫不迟疑，加入“星河俱乐部”，即刻获赠星河最火游戏！每月送出一部游戏手机，更可能全年玩免费游戏哦！详见：\n"
                                + "手机网址：\nplay.studio.example\n"
                                + "互联网站：\nplay.studio.example\n\n"
                                + "最劲精品推介\n"
                                + "*王牌小兵系列*：\n正义之矛\n3D坦克大战\n3D机甲特勤\n3D特种精英\n火星任务\n敌后武工队\n王牌小兵\n"
                                + "*坏企鹅系列*：\n3D光子隧道\n泰坦尼克\n极地运动家\n太空骇客\n炼狱魔龙\n冰岛惊魂\n坏企鹅\n坏企鹅II\n"
                                + "*西游三部曲*：\n悟空传\n"
                                + "*双人对战*：\n楚汉争霸\n"
                                + "*十三姨探案系列*：\n孤岛迷案\n"
                                + "*角色扮演*：\n魔龙传奇\n"
                                + "*恶搞游戏*：\n魔兔之月\n"
                                + "*益智游戏*：\n千里走单骑\n\n"
                                + "尽在梦网百宝箱：\n"
                                + "Wap地址：\nmbox.monternet.com\n"
                                + "Web地址：\nwww.monternet.com\n\n"
                                + "*敬请期待*：\n水浒战纪\n七彩瀑传说\n海洋之光\n厦门麻将\n魔鬼教官\n俏食神\n密室逃脱\n绝地求生\n",
                                120, 96);
                    } else if (state == 6) {
                        // Entry 5 (state 6) exits through the Game object.
                        game.exit();
                    }
                } else if (i == 22 && !active) {
                    state = 1;
                    stateTimer = 0;
                }
            }
        }
    }
}
