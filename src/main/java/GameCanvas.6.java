/*
 * Runs the game screen: a Canvas whose state is mostly held in static fields shared by every
 * method here, with the player, the actor list, the tile map, the chapter and the getbig flags as
 * the main shared data. Keys go through handleInput, which sets the player's movement deltas and
 * direction or switches the state value to a message, menu or reset. updateActors runs each
 * actor's AI, movement and death handling, and findTarget checks the tiles around the player.
 * saveGame and loadGame write and read one fixed binary layout in one of three record-store slots,
 * so the order of fields in the two methods must match exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every method reads and writes the same static fields, so all of them act on a single game
 * session.
 */
public class GameCanvas extends Canvas implements Runnable {
    // Game states
    private static final int INIT = 0;
    /**
     * Values for state; handleInput switches to MSG, MENU or INIT, updateActors switches to
     * NEXT_STAGE or INIT_STORY, and saveGame always returns to GAME.
     */
    private static final int GAME = 1;
    private static final int MSG = 9;
    private static final int MENU = 11;
    private static final int NEXT_STAGE = 44;
    private static final int INIT_STORY = 100;

    // Skill actions
    private static final int IDLE = 0;
    /**
     * Player action value that blocks direction changes, the item message and the menu in
     * handleInput, and makes findSlot-based input ignored.
     */
    private static final int ATTACKING = 5;

    // Tile index
    private static final int NORMAL_ROAD_TILE = 65;
    /**
     * Tile codes that findTarget compares against tileMap entries.
     */
    private static final int SPECIAL_TILE = 66;
    private static final int BOMB_TILE = 67;
    private static final int BION = 69;
    private static final int BIONLEFT = 70;

    /**
     * Emptied at the end of every handleInput call, whether or not a dialog is open.
     */
    Vector keyQueue = new Vector();
    /**
     * Tested alongside the current key in handleInput, so a remembered key keeps moving or
     * attacking even on a call with no new key.
     */
    int lastKey;
    static int stateTimer;
    static int Timer_dead;
    static boolean paused;
    static int state;
    /**
     * Saved as scrollX / 16 in one byte, so after a save and load only the multiple of 16
     * survives; for example 40 is saved as 2 and restored as 32.
     */
    static int scrollX = 0;
    static int scrollY = 0;
    /**
     * loadGame sets these equal to the restored scroll so no scroll change is seen right after
     * loading.
     */
    static int prevScrollX = 0;
    static int prevScrollY = 0;
    static int frame;
    static int animFrame;
    /**
     * updateActors applies the type-24 hit to the player only on a frame where this equals exactly
     * 32.
     */
    static int actionTimer = 24;
    static boolean active = true;
    /**
     * Indexed as tileMap[row][col] everywhere in this class.
     */
    static byte[][] tileMap;
    static Skill player = new Skill(12, 16, 0, 0, 0, true);
    static Vector actors = new Vector();
    /**
     * Text position, set to a fixed pair for each movement direction in handleInput.
     */
    static int xtext = 85;
    static int ytext = 162;
    static int mapTilesX;
    /**
     * Saved with writeByte, so only its low 8 bits are kept and it is read back as a signed byte.
     */
    static int extraGold = 0;

    /** Item counters on HUD. */
    static int[] score = new int[8];

    /**
     * Feeds the drop chance in updateActors: fewer arrows raise the chance that a dying actor
     * leaves something.
     */
    static int arrowCount = 20;
    static int cursor_faceX = 0;
    static int cursor_faceY = 0;
    /**
     * -1 means no dialog is showing; handleInput ignores keys for any other value.
     */
    static int dialogIndex = -1;
    static int keyDoor = 0;
    static int yBanner = 54;
    static Vector event = new Vector();
    /**
     * Ten flags packed into an int bitmask by saveGame, with getbig[i] at bit i; updateActors
     * tests getbig[5] and getbig[7] to wake the type 6 and 7 actors.
     */
    static boolean[] getbig = new boolean[10];
    /**
     * The attack in handleInput is only performed while this equals 8.
     */
    static int actionMode = 8;
    static int bannerTimer;
    static Vector effects = new Vector();

    /** Slot used for saving and loading game data. */
    static int menu_selector;

    /**
     * Written first in a save, because loadGame needs it to set up the stage before reading the
     * rest.
     */
    static int chapter = 0;
    static Vector enemies_intable = new Vector();
    /**
     * Decremented when an actor of type below 16 dies and clamped at zero there.
     */
    static int enemyNumber = 0;
    /**
     * Adds 5 to the drop chance percentage in updateActors.
     */
    static boolean hardMode = false;
    static int holyWaterTimer;
    static boolean getItem = false;
    /**
     * Its stringWidth sets how long an item message runs in showMessage.
     */
    static Font font = Font.getFont(0, 0, 8);
    static int messageOffset;
    static int animFrameMax;
    Image[][] tileImages;
    Image iconImage2;
    Image backgroundImage;
    Image AICharImage;
    Image titleImage;

    /**
     * Builds the save record in memory first and then stores it in the slot chosen by
     * menu_selector; every write here must mirror a read in loadGame in the same order and width.
     */
    private void saveGame() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(record);
        try {

            // writeByte keeps only the low 8 bits of each value, and writeShort the low 16 bits.
            stream.writeByte(chapter);
            stream.writeShort(player.x);
            stream.writeShort(player.y);
            stream.writeByte(extraGold);
            stream.writeByte(player.hp);
            stream.writeByte(arrowCount);
            stream.writeByte(scrollX / 16);
            stream.writeByte(scrollY / 16);
            stream.writeByte(yBanner);
            // Both timers are stored in tenths, so the remainder is lost; 57 is saved as 5 and
            // loaded back as 50.
            stream.writeByte(bannerTimer / 10);
            stream.writeByte(holyWaterTimer / 10);

            // Item counters for score
            for (int i = 0; i < 8; i++)
                stream.writeByte(score[i]);

            // Each list is written as a one-byte count followed by an x,y byte pair per Cell;
            // loadGame masks the count with 0xff to read it back as 0 to 255.
            Vector list = effects;
            stream.writeByte(list.size());
            for (int i = 0; i < list.size(); i++) {
                Cell p = (Cell) list.elementAt(i);
                stream.writeByte(p.x);
                stream.writeByte(p.y);
            }
            Vector list2 = enemies_intable;
            stream.writeByte(list2.size());
            for (int i = 0; i < list2.size(); i++) {
                Cell p = (Cell) list2.elementAt(i);
                stream.writeByte(p.x);
                stream.writeByte(p.y);
            }

            // Only actors with type below 16 or from 33 to 47 are saved, so the count is worked
            // out in a first pass before the records are written in a second.
            Vector list3 = actors;
            int dsize = 0;
            for (int i = 0; i < list3.size(); i++) {
                Skill skill = (Skill) list3.elementAt(i);
                if (skill.type < 16 || (skill.type > 32 && skill.type < 48)) {
                    dsize++;
                }
            }
            stream.writeByte(dsize);
            for (int i = 0; i < list3.size(); i++) {
                Skill skill = (Skill) list3.elementAt(i);
                // Exactly the complement of the test at the counting pass, so the count matches
                // the number of records written.
                if (skill.type >= 16 && (skill.type <= 32 || skill.type >= 48)) {
                    continue;
                }
                stream.writeShort(skill.x);
                stream.writeShort(skill.y);
                stream.writeByte(skill.type);
                stream.writeBoolean(skill.special);
                // hp is stored in tenths; loadGame multiplies by 10, so 35 comes back as 30.
                stream.writeByte(skill.hp / 10);
            }

            // Walks from the highest index down, setting bit 0 and then shifting, which leaves
            // getbig[i] at bit i+1; the final >> 1 removes the extra shift. With only getbig[0]
            // and getbig[2] set, 5 is written.
            int records = 0;
            for (int i = getbig.length - 1; i >= 0; i--) {
                if (getbig[i])
                    records = records | 1;
                records <<= 1;
            }
            stream.writeInt(records >> 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Slot position counted in enumeration order, compared against menu_selector.
        int rec = 0;
        byte[] buffer = record.toByteArray();
        byte[] noSetData = new byte[0];
        try {
            // Opens the store, creating it if it does not exist.
            RecordStore rs = RecordStore.openRecordStore("rssave3", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            // A new store gets three empty records, one for each save slot.
            if (re.numRecords() == 0) {
                for (int i = 0; i < 3; ++i)
                    rs.addRecord(noSetData, 0, noSetData.length);
            }
            re.reset();
            // Steps through the records until the position equals menu_selector; a slot number
            // past the last record makes nextRecordId throw, which ends in the catch below without
            // storing anything.
            while (true) {
                int recordId = re.nextRecordId();
                if (rec == menu_selector) {
                    rs.setRecord(recordId, buffer, 0, buffer.length);
                    // The enumeration is released and the store closed only on the path that found
                    // the slot.
                    re.destroy();
                    rs.closeRecordStore();
                    break;
                }
                ++rec;
            }
        } catch (RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
        }
        // Play resumes whether or not the save succeeded.
        state = GAME;
    }

    /**
     * Reads the slot chosen by menu_selector back into the static game state. Returns false only
     * when that slot's record holds no data, so getRecord returns null; a read or store failure is
     * printed and still gives true.
     */
    boolean loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("rssave3", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, true);

            int rec = 0;
            // Same three-slot setup as saveGame, so loading from a new store finds empty slots and
            // reports false.
            if (re.numRecords() == 0) {
                byte[] noSetData = new byte[0];
                for (int i = 0; i < 3; ++i)
                    rs.addRecord(noSetData, 0, noSetData.length);
            }

            re.reset();
            while (true) {
                int recordId = re.nextRecordId();
                if (rec == menu_selector) {
                    if (rs.getRecord(recordId) == null) {
                        return false;
                    }
                    ByteArrayInputStream record = new ByteArrayInputStream(rs.getRecord(recordId));
                    DataInputStream stream = new DataInputStream(record);

                    try {
                        // Game updates are paused while fields are restored.
                        paused = true;

                        // chapter is read first so loadStage can set up that chapter; every saved
                        // value read after it is then applied on top of that setup.
                        chapter = stream.readByte();
                        // init the chapter
                        loadStage();

                        player.x = stream.readShort();
                        player.y = stream.readShort();
                        extraGold = stream.readByte();
                        player.hp = stream.readByte();
                        arrowCount = stream.readByte();
                        // Scroll and timers undo the scaling done in saveGame, so values come back
                        // rounded down to multiples of 16 and 10.
                        scrollX = stream.readByte() * 16;
                        scrollY = stream.readByte() * 16;
                        yBanner = stream.readByte();
                        bannerTimer = stream.readByte() * 10;
                        holyWaterTimer = stream.readByte() * 10;
                        // The previous scroll is set equal to the restored one, leaving no scroll
                        // change for the next frame.
                        prevScrollX = scrollX;
                        prevScrollY = scrollY;
                        // The player restarts idle on frame 0, since action and frame are not
                        // saved.
                        player.action = IDLE;
                        player.frame = 0;
                        for (int i = 0; i < 8; i++) {
                            score[i] = stream.readByte();
                        }

                        // readByte is signed, so the count is masked to get 0 to 255 back; a
                        // stored 200 reads as -56 without the mask.
                        int dsize = stream.readByte() & 0xff;
                        for (int i = 0; i < dsize; i++) {
                            addCell(effects, new Cell(stream.readByte(), stream.readByte()));
                        }
                        dsize = stream.readByte() & 0xff;
                        for (int i = 0; i < dsize; i++) {
                            addCell(enemies_intable, new Cell(stream.readByte(), stream.readByte()));
                        }

                        dsize = stream.readByte();
                        for (int i = 0; i < dsize; i++) {
                            // Java evaluates arguments left to right, so this reads x, y, type and
                            // special in the same order saveGame wrote them.
                            Skill skill = new Skill(stream.readShort(), stream.readShort(), 0, 0, stream.readByte(),
                                    stream.readBoolean());
                            skill.hp = stream.readByte() * 10;
                            // IDLE is 0, so records with type 0 are read but not added back to the
                            // actor list.
                            if (skill.type != IDLE) {
                                addActor(actors, skill);
                            }
                        }
                        int records = stream.readInt();
                        // Rebuilds every flag from bit i of the saved mask, clearing those whose
                        // bit is 0.
                        for (int i = 0; i < getbig.length; i++) {
                            if ((1 << i & records) != 0) {
                                getbig[i] = true;
                            } else {
                                getbig[i] = false;
                            }
                        }
                        stateTimer = 40;
                    } catch (EOFException eofe) {
                        eofe.printStackTrace();
                    }

                    re.destroy();
                    rs.closeRecordStore();
                    return true;
                }
                ++rec;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // receive events from user
    void handleInput(Integer key) {
        // Keys only act while no dialog is open; the queue is still emptied at the end either way.
        if (dialogIndex == -1) {
            // For action values below 3 the player is snapped to the movement grid and stopped, so
            // each step starts from a cell boundary; x=21 becomes 16 and y=20 becomes 18.
            if (player.action < 3) {
                if (player.frame == 0)
                    player.action = IDLE;

                player.x = (player.x / 8) * 8;
                player.y = (player.y / 6) * 6;
                player.dx = 0;
                player.dy = 0;
            } else if (player.action == 7) {
                player.dx = 0;
                player.dy = 0;
            }

            // get the user input(keycode)
            int keyState = key != null ? key.intValue() : 0;
            if (keyState != 0 || lastKey != 0) {
                // Change direction
                if (player.action != 3 && player.action != ATTACKING) {
                    // The tests run up, down, left, right and accept either the current key or
                    // lastKey, so an earlier match wins; with lastKey 1 and a new key 5 the player
                    // moves up. Directions set here are 3 up, 2 down, 1 left, 0 right.
                    if (keyState == 1 || lastKey == 1) {
                        player.dy = -6;
                        player.direction = 3;
                        xtext = 85;
                        ytext = 160;
                        animatePlayer();
                    } else if (keyState == 6 || lastKey == 6) {
                        player.dy = 6;
                        player.direction = 2;
                        xtext = 85;
                        ytext = 76;
                        animatePlayer();
                    } else if (keyState == 2 || lastKey == 2) {
                        // During action 7 only vertical movement is allowed.
                        if (player.action != 7) {
                            player.dx = -8;
                            player.direction = 1;
                            xtext = 133;
                            ytext = 124;
                            animatePlayer();
                        }
                    } else if ((keyState == 5 || lastKey == 5) && player.action != 7) {
                        player.dx = 8;
                        player.direction = 0;
                        xtext = 37;
                        ytext = 124;
                        animatePlayer();
                    }
                }

                // Keys 8 and 20 attack; any other key can open the item message, reset, or open
                // the menu.
                if (keyState != 8 && lastKey != 8 && keyState != 20 && lastKey != 20) {
                    // showing item message
                    if (keyState == 57) {
                        if (player.action != ATTACKING) {
                            // The state becomes MSG even when the cursor cell has no item.
                            state = MSG;
                            // The cursor cell is turned into an index on a four-column grid;
                            // cursor (1, 2) gives 9. -1 from findSlot means nothing is shown.
                            int tmpItem = findSlot(cursor_faceX + cursor_faceY * 4);
                            if (tmpItem != -1)
                                showMessage(tmpItem);
                        }
                    } else if (keyState == 21) {
                        // Goes back to INIT with stateTimer cleared and Timer_dead at 40.
                        state = INIT;
                        stateTimer = 0;
                        Timer_dead = 40;
                    } else if (keyState == 48 && player.action != ATTACKING) {
                        state = MENU;
                        // menu_selector is also the save slot, so opening the menu always starts
                        // at the first slot.
                        menu_selector = 0;
                    }
                } else if (player.action != 7 && player.action != ATTACKING && actionMode == 8) {
                    // attack
                    performAction(player);
                }
            }
        }
        // Emptied on every call, so keys queued while a dialog is open are dropped.
        keyQueue.removeAllElements();
    }

    /**
     * it selects one of eight texts, so it must be 0 to 7 or the array lookup throws.
     */
    void showMessage(final int it) {

        String[] item = { "\u5f3a\u529b\u84c4\u7535\u6c60\uff0c\u5149\u7ebf\u5f3a\u52b2\uff0c\u4f46\u592a\u8fc7\u6c89\u91cd\u3002",
                "\u8840\u8759\u8760\u7684\u7259\uff0c\u7ec6\u957f\u5c16\u9510\uff0c\u6709\u5267\u6bd2\uff01", "\u8840\u5305\uff0c\u6025\u6551\u5fc5\u5907\uff01", "\u666e\u901a\u5e72\u7535\u6c60\uff0c\u7535\u91cf\u6301\u4e45\uff0c\u4f46\u7167\u660e\u8303\u56f4\u7a0d\u5c0f\u3002",
                "\u6728\u4e43\u4f0a\u7684\u88f9\u5c38\u5e03\uff0c\u53c8\u81ed\u53c8\u957f\u2026\u2026", "\u5723\u6c34\uff0c\u996e\u7528\u4e4b\u540e\u6c14\u529b\u500d\u589e\uff01",
                "\u7532\u866b\u58f3\uff0c\u6cdb\u7740\u7eff\u5149\uff0c\u8d28\u5730\u575a\u786c\u3002", "\u9ab7\u9ac5\u817f\u9aa8\uff0c\u7565\u5e26\u60e8\u767d\uff0c\u6709\u70b9\u8d28\u5730\u575a\u786c\u3002" };
        messageOffset = 0;
        // The message length grows with the text's pixel width; a width of 210 gives (210 + 90) /
        // 3 = 100.
        animFrameMax = (font.stringWidth(item[it]) + 90) / 3;

    }

    /**
     * Input is handled before the camera update so the camera follows the position set by that
     * input.
     */
    private void initLevel() {
        handleInput();
        updateCamera();
    }

    /** Main game update. */
    private void updateActors() {
        // vectorSize is cached, so each removal below also lowers i and vectorSize; otherwise the
        // next element, which shifts into slot i, would be skipped.
        Vector vector = actors;
        int vectorSize = vector.size();
        for (int i = 0; i < vectorSize; i++) {
            Skill skill = (Skill) vector.elementAt(i);
            // A type-24 actor fires once, when its row equals (y - 6) / 12 (y=42 gives row 3) and
            // spanCol is not yet 1; spanCol = 1 then stops it from firing again.
            if (skill.type == 24 && skill.row == (skill.y - 6) / 12 && skill.spanCol != 1) {
                skill.action = ATTACKING;
                skill.frame = 4;
                skill.spanCol = 1;
                // The 40 damage lands only if the player is in the same row, in the matching
                // column, and actionTimer is exactly 32 on this frame.
                if (player.row == skill.row && (player.col == skill.col || player.col == skill.spanCol)
                        && actionTimer == 32) {
                    applyDamage(skill, player, 40);
                }
            }
            // types 6 and 7 only act once the chapter's flag is set
            if (skill.type != 6 && skill.type != 7) {
                updateAI(skill);
            } else if (chapter == 2 && getbig[7]) {
                updateAI(skill);
            } else if (chapter == 3 && getbig[7]) {
                updateAI(skill);
            } else if (chapter == 4 && getbig[5]) {
                updateAI(skill);
            } else if (chapter == 5 && getbig[7]) {
                updateAI(skill);
            }
            // Both blocked flags are cleared before moveEntity so the new values describe this
            // frame alone.
            skill.blocked[0] = skill.blocked[1] = false;
            moveEntity(skill);
            // A true result is handled as the actor having left the list, so the index and size
            // are pulled back.
            if (updateActor(skill, i)) {
                --i;
                --vectorSize;
            }
            moveActor(skill);
            updateSpriteCell(skill);
            // Actor death handling.
            if (advanceTimer(skill, 1, 8)) {
                if (skill.type < 0x10) {
                    enemyNumber--;
                    if (enemyNumber < 0)
                        enemyNumber = 0;
                }
                // r is drawn once and compared against both drop thresholds below.
                int r = randomInt(100);
                if (!skill.special) {
                    if (skill.type == 64) {
                        vector.removeElement(skill);
                        --i;
                        --vectorSize;
                    } else if (skill.type == 66) {
                        vector.removeElement(skill);
                        // A dying type-66 actor writes tile 23 into the cell below its row.
                        tileMap[skill.row + 1][skill.col] = (byte) 23;
                        --i;
                        --vectorSize;
                    } else {
                        // With 20 arrows the chance is (50 - 20) / 5 + 5 = 11, or 16 in hard mode;
                        // r below 11 gives state 41, r from 11 to 15 gives state 35 (11 * 3 / 2 =
                        // 16), anything else removes the actor. With 80 arrows the chance is -1
                        // and nothing drops.
                        int dropChance = (50 - arrowCount) / 5 + 5;
                        if (hardMode)
                            dropChance += 5;
                        if (r < dropChance) {
                            setSpriteState(skill, 41);
                        } else if (r < (dropChance * 3) / 2) {
                            setSpriteState(skill, 35);
                        } else {
                            vector.removeElement(skill);
                            --i;
                            --vectorSize;
                        }
                    }
                } else {
                    // Special actors are handled by type, and some of them change the game state
                    // instead of simply disappearing.
                    switch (skill.type) {
                    case 0:
                        // The stage ends at once; returning here skips the remaining actors and
                        // sweepActors for this frame.
                        state = NEXT_STAGE;
                        stateTimer = 0;
                        player.frame = 6;
                        return;
                    case 1:
                        setSpriteState(skill, 34);
                        break;
                    case 3:
                        setSpriteState(skill, 40);
                        break;
                    case 4:
                        setSpriteState(skill, 37);
                        break;
                    case 5:
                        setSpriteState(skill, 39);
                        break;
                    case 6:
                        clearGate();
                        vector.removeElement(skill);
                        --i;
                        --vectorSize;
                        break;
                    case 7:
                        state = INIT_STORY;
                        stateTimer = 0;
                        // The banner is shown with the values 100 and 90 and the state moves to
                        // INIT_STORY.
                        showTextBanner("         \u597d\u4e00\u53ea\u51f6\u9669\u7684\u602a\u7269\uff01"
                                + "\u8981\u771f\u8ba9\u201c731-E\u201d\u62ff\u5230\u5b83\u7684\u5c38\u6bd2\uff0c"
                                + "\u540e\u679c\u4e0d\u582a\u8bbe\u60f3\u2026\u2026" + "\u6c99\u6770\u73af\u987e\u56db\u5468\uff0c"
                                + "\u7a81\u7136\u53d1\u73b0\u5899\u89d2\u4e0b\u6709\u4e9b\u5f02\u6837\uff1a"
                                + "\u4e00\u4e2a\u964c\u751f\u811a\u5370\uff01\u96be\u9053\u8fd8\u6709\u4e00\u4e2a\u4eba\uff1f"
                                + "\u521a\u624d\u602a\u7269\u8eab\u4f53\u91cc\u7684\uff0c\u771f\u7684\u662f\u5c0f\u7530\u5417\uff1f"
                                + "\u4e00\u80a1\u5bd2\u610f\u4ece\u6c99\u6770\u5fc3\u5e95\u609a\u7136\u751f\u8d77\u2026\u2026"
                                + "\u9884\u77e5\u540e\u4e8b\u5982\u4f55\uff0c\u656c\u8bf7\u671f\u5f85\u7eed\u4f5c\uff01", 100, 90);
                        active = true;
                        vector.removeElement(skill);
                        --i;
                        --vectorSize;
                        break;
                    case 21:
                        // A special type-21 actor is not removed; it turns into an ordinary type-1
                        // actor with 20 hp.
                        skill.type = 1;
                        skill.action = IDLE;
                        skill.hp = 20;
                        skill.special = false;
                        break;
                    case 23:
                        // direction is used as a counter: each death lowers it, and only when it
                        // drops below zero is the actor removed, with enemyNumber lowered here
                        // without the clamp used above.
                        if (--skill.direction < 0) {
                            enemyNumber--;
                            vector.removeElement(skill);
                            --i;
                            --vectorSize;
                        } else
                            skill.frame = 0;
                        break;
                    case 24:
                        vector.removeElement(skill);
                        --i;
                        --vectorSize;
                        skill.special = false;
                        break;
                    default:
                        vector.removeElement(skill);
                        --i;
                        --vectorSize;
                        skill.special = false;
                    }
                }
            }
        }

        // Runs once after the whole pass over the list.
        sweepActors(vector);
    }

    /**
     * Clears two fixed tiles to 0 for chapters 2, 3 and 4 and changes nothing in any other
     * chapter; updateActors calls it when a special type-6 actor dies.
     */
    public void clearGate() {
        if (chapter == 2) {
            tileMap[38][13] = 0;
            tileMap[37][13] = 0;
        } else if (chapter == 3) {
            tileMap[25][12] = 0;
            tileMap[24][12] = 0;
        } else if (chapter == 4) {
            tileMap[36][4] = 0;
            tileMap[37][4] = 0;
        }
    }

    /**
     * Determine which tile the player is facing.
     */
    private Rect findTarget(int action) {
        // -1 and any unhandled action give null; otherwise the first matching tile in the checking
        // order is returned as a Rect of 0 or 1, 0, row and column.
        if (action != -1) {
            switch (action) {
            // Looks for NORMAL_ROAD_TILE above the player, then below, each at the player's column
            // and the column to its left, skipping rows off the map.
            case 1:
                if (player.row > 0) {
                    if (tileMap[player.row - 1][player.col] == NORMAL_ROAD_TILE) {
                        return new Rect(0, 0, player.row - 1, player.col);
                    }
                    if (player.col > 0 && tileMap[player.row - 1][player.col - 1] == NORMAL_ROAD_TILE) {
                        return new Rect(0, 0, player.row - 1, player.col - 1);
                    }
                }
                if (player.row < tileMap.length - 1) {
                    if (tileMap[player.row + 1][player.col] == NORMAL_ROAD_TILE) {
                        return new Rect(0, 0, player.row + 1, player.col);
                    }
                    if (player.col > 0 && tileMap[player.row + 1][player.col - 1] == NORMAL_ROAD_TILE) {
                        return new Rect(0, 0, player.row + 1, player.col - 1);
                    }
                }
                break;
            case 4:
                // The tile below is compared by absolute value, so both BION and its negative
                // match.
                if (player.row > 0 && Math.abs(tileMap[player.row + 1][player.col]) == BION) {
                    return new Rect(0, 0, player.row + 1, player.col);
                }
                // Facing uses handleInput's codes; facing left (1) searches two columns left,
                // facing right (0) one column right, each in the player's row, then above, then
                // below.
                if (player.direction == 1) {
                    if (tileMap[player.row][player.col - 2] == BIONLEFT) {
                        return new Rect(1, 0, player.row, player.col - 2);
                    }
                    if (player.row > 0 && tileMap[player.row - 1][player.col - 2] == BIONLEFT) {
                        return new Rect(1, 0, player.row - 1, player.col - 2);
                    }
                    if (player.row < mapTilesX && tileMap[player.row + 1][player.col - 2] == BIONLEFT) {
                        return new Rect(1, 0, player.row + 1, player.col - 2);
                    }
                    break;
                }
                if (player.direction == 0) {
                    if (tileMap[player.row][player.col + 1] == BIONLEFT) {
                        return new Rect(1, 0, player.row, player.col + 1);
                    }
                    if (tileMap[player.row - 1][player.col + 1] == BIONLEFT) {
                        return new Rect(1, 0, player.row - 1, player.col + 1);
                    }
                    if (tileMap[player.row + 1][player.col + 1] == BIONLEFT) {
                        return new Rect(1, 0, player.row + 1, player.col + 1);
                    }
                    break;
                }
                // Facing down (2) or up (3) checks the row below or above, at the player's column,
                // then left, then right.
                if (player.direction == 2) {
                    if (tileMap[player.row + 1][player.col] == BIONLEFT) {
                        return new Rect(1, 0, player.row + 1, player.col);
                    }
                    if (tileMap[player.row + 1][player.col - 1] == BIONLEFT) {
                        return new Rect(1, 0, player.row + 1, player.col - 1);
                    }
                    if (tileMap[player.row + 1][player.col + 1] == BIONLEFT) {
                        return new Rect(1, 0, player.row + 1, player.col + 1);
                    }
                    break;
                }
                if (player.direction == 3) {
                    if (tileMap[player.row - 1][player.col] == BIONLEFT) {
                        return new Rect(1, 0, player.row - 1, player.col);
                    }
                    if (tileMap[player.row - 1][player.col - 1] == BIONLEFT) {
                        return new Rect(1, 0, player.row - 1, player.col - 1);
                    }
                    if (tileMap[player.row - 1][player.col + 1] == BIONLEFT) {
                        return new Rect(1, 0, player.row - 1, player.col + 1);
                    }
                }
                break;
            case 6:
                // Same search pattern as action 4, looking for BOMB_TILE.
                if (player.direction == 1) {
                    if (tileMap[player.row][player.col - 2] == BOMB_TILE) {
                        return new Rect(1, 0, player.row, player.col - 2);
                    }
                    if (player.row > 0 && tileMap[player.row - 1][player.col - 2] == BOMB_TILE) {
                        return new Rect(1, 0, player.row - 1, player.col - 2);
                    }
                    if (player.row < mapTilesX && tileMap[player.row + 1][player.col - 2] == BOMB_TILE) {
                        return new Rect(1, 0, player.row + 1, player.col - 2);
                    }
                    break;
                }
                if (player.direction == 0) {
                    if (tileMap[player.row][player.col + 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row, player.col + 1);
                    }
                    if (tileMap[player.row - 1][player.col + 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row - 1, player.col + 1);
                    }
                    if (tileMap[player.row + 1][player.col + 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row + 1, player.col + 1);
                    }
                    break;
                }
                if (player.direction == 2) {
                    if (tileMap[player.row + 1][player.col] == BOMB_TILE) {
                        return new Rect(1, 0, player.row + 1, player.col);
                    }
                    if (tileMap[player.row + 1][player.col - 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row + 1, player.col - 1);
                    }
                    if (tileMap[player.row + 1][player.col + 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row + 1, player.col + 1);
                    }
                    break;
                }
                if (player.direction == 3) {
                    if (tileMap[player.row - 1][player.col] == BOMB_TILE) {
                        return new Rect(1, 0, player.row - 1, player.col);
                    }
                    if (tileMap[player.row - 1][player.col - 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row - 1, player.col - 1);
                    }
                    if (tileMap[player.row - 1][player.col + 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row - 1, player.col + 1);
                    }
                }
                break;
            case 7:
                // Only the tile directly above the player is checked for SPECIAL_TILE.
                if (player.row > 0 && tileMap[player.row - 1][player.col] == SPECIAL_TILE) {
                    return new Rect(0, 0, player.row - 1, player.col);
                }
                break;
            default:
                break;
            }
        }
        return null;
    }
}
