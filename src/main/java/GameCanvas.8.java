/*
 * Holds the game's shared state in static fields: view position, tile map, player, the object
 * list, lives and score. It also holds the per-frame rules that act on objects in skillVec.
 * turnAtObstacle reads the collided flags that the collision checks set beforehand, and either
 * turns a blocked object or removes it from skillVec. attack spawns projectiles after testing a
 * one-step probe. moveMarker applies velocities clamped to the map. scrollMap eases the view
 * toward a target. advanceFrame runs animation counters and hands a finished death of the player
 * to loseLife.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Every field but the images is static, so all methods here share one game state.
 */
public class GameCanvas extends Canvas implements Runnable {
    static int subState;
    /**
     * loseLife sets this to 44 and resets subState to 0 once lives drop below zero.
     */
    static int gameState;
    static int nX = 0;      // current view x
    static int nY = 0;      // current view y
    /**
     * scrollMap picks a new dX/dY only when nX and nY already equal them and iCount is -1.
     */
    static int dX = 0;      // target view x
    static int dY = 0;      // target view y
    static int level;
    static int keyCode;
    static boolean running = true;
    /**
     * Several checks treat a tile whose absolute value is below 16 as passable: the player's
     * sliding test and the cells chosen for weapon 24 drops.
     */
    static byte[][] map;    // map[row][column]
    /**
     * The player has type 0, which is how moveMarker and advanceFrame single it out from other
     * objects.
     */
    static Skill player = new Skill(12, 16, 0, 0, 0, true);
    /**
     * Holds every live object, shots and drops included; objects leave it through removeElement
     * when they are blocked or finish dying.
     */
    static Vector skillVec = new Vector();
    static int hudTop = 162;
    /**
     * mapWidth and mapHeight clamp positions in moveMarker and cap the view target in scrollMap,
     * for example at mapWidth - 176.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * mapColumns and mapRows bound every neighbouring-tile lookup in turnAtObstacle and the drop
     * targets of weapon 24.
     */
    static int mapColumns;
    static int mapRows;
    /**
     * loseLife ends the game only when this goes below zero, so a value of 0 still allows one more
     * death.
     */
    static int lives = 0;
    static int respawnTimer = 20;
    /**
     * -1 means normal play; any other value freezes objects of type below 32 in moveMarker and
     * stops scrollMap choosing new targets.
     */
    static int iCount = -1;
    static int score = 0;
    static Vector effectVec = new Vector();
    /**
     * Incremented when weapon kinds 21 and 23 place a shot.
     */
    static int shotCount = 0;
    /**
     * When true, weapon 17 adds a second projectile 12 pixels ahead of the first, along the
     * direction of travel.
     */
    static boolean doubleShot = false;
    /**
     * Set to true each time weapon 24 is used.
     */
    static boolean stormActive = false;
    /**
     * MIDP face 0, style 0 and size 8 are the system face, plain style and small size.
     */
    static Font font = Font.getFont(0, 0, 8);
    Image[][] backImage;
    Image bannerImage;
    Image nextImage;
    Image pauseImage;
    Image levelImage;

    // Turns an object that ran into an obstacle; returns true when the object was removed
    private boolean turnAtObstacle(Skill skill, int mode) {
        // Only a blocked object is turned; an unblocked one falls through to the collided[1]
        // removal check.
        if (skill.collided[0]) {
            random(100);
            // Non-player objects steer toward the player. deltaX compares pixel centres and picks
            // the horizontal turn; deltaRow compares grid rows and picks the vertical turn.
            int deltaX = player.centerX - skill.centerX;
            int deltaRow = player.row - skill.row;
            if (skill.dy != 0) {
                if (skill != player) {
                    // On a vertical block, objects of type 16 or more are removed instead of
                    // turned, and true tells the caller the object is gone.
                    if (skill.type >= 16) {
                        skillVec.removeElement(skill);
                        return true;
                    }
                    // Example: player centerX 100 and object centerX 60 give deltaX 40, so dx is 4
                    // (right); deltaX 0 or less gives -4.
                    skill.dx = deltaX > 0 ? 4 : -4;
                    skill.dy = 0;
                    // Direction 0 goes with positive dx and 1 with negative dx, matching the step
                    // signs attack uses for those directions.
                    skill.direction = skill.dx > 0 ? 0 : skill.dx < 0 ? 1 : skill.direction;
                    // Clearing the flag keeps the same turn from being taken again before the next
                    // collision check sets it.
                    skill.collided[0] = false;
                    updateGridPosition(skill);
                } else {
                    // offset is the player's x within its 16-pixel column; for example x 52 gives
                    // 52 - 48 = 4 and x 60 gives 12. The player only slides sideways at exactly
                    // these two offsets.
                    int offset = player.x - player.x / 16 * 16;
                    if (offset != 4 && offset != 12) {
                        return false;
                    }
                    // The default of 100 counts a neighbour outside the map as blocked, because
                    // its absolute value is not below 16.
                    byte side = 100;
                    int spare = 100;
                    // At offset 4 the player tests the diagonal tile up-left (moving up) or
                    // down-left (moving down) and slides left if it is passable; offset 12 mirrors
                    // this to the right.
                    if (offset == 4) {
                        if (skill.dy < 0) {
                            if (player.row > 0 && player.column > 0) {
                                side = map[player.row - 1][player.column - 1];
                            }
                        } else if (player.row < mapRows - 1 && player.column > 0) {
                            side = map[player.row + 1][player.column - 1];
                        }
                        if (Math.abs(side) < 16) {
                            skill.dx = -4;
                        }
                    } else if (offset == 12) {
                        if (skill.dy < 0) {
                            if (player.row > 0 && player.column < mapColumns - 1) {
                                side = map[player.row - 1][player.column + 1];
                            }
                        } else if (player.row < mapRows - 1 && player.column < mapColumns - 1) {
                            side = map[player.row + 1][player.column + 1];
                        }
                        if (Math.abs(side) < 16) {
                            skill.dx = 4;
                        }
                    }
                    // dy is cleared even when no side was open, so a blocked player stops moving
                    // vertically while dx keeps whatever value it had.
                    skill.dy = 0;
                    skill.direction = skill.dx > 0 ? 0 : skill.dx < 0 ? 1 : skill.direction;
                    skill.collided[0] = false;
                    updateGridPosition(skill);
                }
            } else if (skill.dx != 0) {
                // These default to 0 at the map edge, and 0 never satisfies isPassage.
                byte front = 0;
                byte frontBelow = 0;
                byte frontAbove = 0;
                if (skill != player) {
                    // On a horizontal block, only types 16 through 48 are removed; other
                    // non-player objects turn vertically.
                    if (skill.type >= 16 && skill.type <= 48) {
                        skillVec.removeElement(skill);
                        return true;
                    }
                    // Example: player row 7 and object row 4 give deltaRow 3, so dy is 3 (down);
                    // equal rows give -3 (up).
                    skill.dy = deltaRow > 0 ? 3 : -3;
                    skill.dx = 0;
                    skill.direction = skill.dy > 0 ? 2 : skill.dy < 0 ? 3 : skill.direction;
                    skill.collided[0] = false;
                    updateGridPosition(skill);
                } else {
                    // Defaulting to 100 makes a tile outside the map fail isOpenTile, since 100 is
                    // neither below 16 nor between 113 and 127.
                    byte upperTile = 100;
                    byte lowerTile = 100;
                    // Moving left, the tiles of column - 1 are examined, and upperTile is the same
                    // cell as frontAbove. Turning up needs the upper diagonal open plus
                    // isPassage(front, frontBelow). Turning down needs the lower diagonal open
                    // plus isPassage(front, frontAbove).
                    if (skill.dx < 0) {
                        if (player.row > 0 && player.column > 0) {
                            upperTile = map[player.row - 1][player.column - 1];
                        }
                        if (player.column > 0) {
                            if (player.row > -1) {
                                front = map[player.row][player.column - 1];
                            }
                            if (player.row < mapRows - 1) {
                                frontBelow = map[player.row + 1][player.column - 1];
                            }
                            if (player.row > 0) {
                                frontAbove = map[player.row - 1][player.column - 1];
                            }
                        }
                        if (isOpenTile(upperTile) && isPassage(front, frontBelow)) {
                            skill.dy = -3;
                        }
                        if (player.row < mapRows - 1 && player.column > 0) {
                            lowerTile = map[player.row + 1][player.column - 1];
                        }
                        // This check runs after the upward one, so when both qualify the player
                        // turns down.
                        if (isOpenTile(lowerTile) && isPassage(front, frontAbove)) {
                            skill.dy = 3;
                        }
                    } else {
                        if (player.row > 0 && player.column < mapColumns - 1) {
                            upperTile = map[player.row - 1][player.column + 1];
                        }
                        if (player.column < mapColumns - 1) {
                            if (player.row > -1) {
                                front = map[player.row][player.column + 1];
                            }
                            if (player.row < mapRows - 1) {
                                frontBelow = map[player.row + 1][player.column + 1];
                            }
                            if (player.row > 0) {
                                frontAbove = map[player.row - 1][player.column + 1];
                            }
                        }
                        if (isOpenTile(upperTile) && isPassage(front, frontBelow)) {
                            skill.dy = -3;
                        }
                        if (player.row < mapRows - 1 && player.column < mapColumns - 1) {
                            lowerTile = map[player.row + 1][player.column + 1];
                        }
                        if (isOpenTile(lowerTile) && isPassage(front, frontAbove)) {
                            skill.dy = 3;
                        }
                    }
                    // The turn is only applied when one was found; otherwise dx stays and
                    // collided[0] stays set.
                    if (skill.dy != 0) {
                        skill.dx = 0;
                        skill.direction = skill.dy > 0 ? 2 : skill.dy < 0 ? 3 : skill.direction;
                        skill.collided[0] = false;
                        updateGridPosition(skill);
                    }
                }
            }
        }
        // Runs whether or not a turn was made above; only types strictly above 16 are removed on
        // collided[1].
        if (skill.type > 16 && skill.collided[1]) {
            skillVec.removeElement(skill);
            return true;
        }
        return false;
    }

    /**
     * True when either tile's absolute value is 30 or 25, for example isPassage(-30, 0).
     */
    private boolean isPassage(int first, int second) {
        return Math.abs(first) == 30 || Math.abs(second) == 30 || Math.abs(first) == 25 || Math.abs(second) == 25;
    }

    /**
     * The sign matters only in the upper range: 120 counts as open, -120 does not, and 100 does
     * not.
     */
    private boolean isOpenTile(int tile) {
        return Math.abs(tile) < 16 || tile > 112 && tile < 128;
    }

    // Starts the attack of the given kind for the object and spawns its projectiles
    private void attack(Skill skill, int weapon) {
        // Every branch except weapon 24 fires only when state is not 2. It then sets state 2 with
        // counter 0, so a new attack cannot start until advanceFrame resets the state once counter
        // reaches its limit.
        if (weapon == 21) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.counter = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                // Horizontal steps are 4 pixels and vertical steps 3; the start point is offset
                // from the attacker according to its direction.
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 24;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x - 24;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x + (skill.type == 7 ? 6 : 0);
                    startY = skill.y + 12;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x + (skill.type == 7 ? 6 : 0);
                    startY = skill.y - 12;
                }
                // The shot is built with double the step speed, but its dx and dy are zeroed
                // below, so this kind stays where it was placed.
                Skill shot = new Skill(startX, startY, stepX * 2, stepY * 2, weapon, false);
                // clear becomes 0 when the tile reached by the shot, or the one after it, has an
                // absolute value between 17 and 95; only directions 0 and 1 are tested.
                int clear = 1;
                byte[][] tiles = map;
                if (skill.direction == 0) {
                    // Example: x 40 gives column (40 + 20) / 16 = 3, and nextTile is column 4
                    // unless column 3 is the last one.
                    int column = (skill.x + 20) / 16;
                    byte tile = tiles[skill.row][column];
                    byte nextTile;
                    if (column < tiles[0].length - 1) {
                        nextTile = tiles[skill.row][column + 1];
                    } else {
                        nextTile = tile;
                    }
                    if (Math.abs(tile) > 16 && Math.abs(tile) < 96 || Math.abs(nextTile) > 16 && Math.abs(nextTile) < 96) {
                        clear = 0;
                    }
                } else if (skill.direction == 1) {
                    int column = (skill.x - 16) / 16;
                    byte tile = tiles[skill.row][column];
                    byte nextTile;
                    if (column > 0) {
                        nextTile = tiles[skill.row][column - 1];
                    } else {
                        nextTile = tile;
                    }
                    if (Math.abs(tile) > 16 && Math.abs(tile) < 96 || Math.abs(nextTile) > 16 && Math.abs(nextTile) < 96) {
                        clear = 0;
                    }
                }
                // The probe moves one step from the attacker's own position and is only run
                // through both collision checks; it is never added to skillVec, and the shot is
                // kept only if the probe's collided[0] stays false.
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkMapCollision(probe);
                checkObjectCollision(probe);
                if (!probe.collided[0] && clear != 0) {
                    shotCount++;
                    shot.direction = skill.direction;
                    // The shot's energy field carries the attacker's type.
                    shot.energy = skill.type;
                    shot.dx = 0;
                    shot.dy = 0;
                    // With state 5 and counter starting at -4, advanceFrame removes the shot once
                    // counter climbs from -4 to its limit, which gives it a fixed lifetime.
                    shot.state = 5;
                    shot.counter = -4;
                    shot.fired = true;
                    addObject(skillVec, shot);
                }
            }
        } else if (weapon == 22) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.counter = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 4;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x - 12;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x - 4;
                    startY = skill.y;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x - 4;
                    startY = skill.y;
                }
                Skill shot = new Skill(startX, startY, stepX * 2, stepY * 2, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkMapCollision(probe);
                checkObjectCollision(probe);
                if (!probe.collided[0]) {
                    shot.direction = skill.direction;
                    // A counter of -4 holds this moving shot still in moveMarker until counter
                    // reaches 0.
                    shot.counter = -4;
                    shot.fired = true;
                    addObject(skillVec, shot);
                }
            }
        } else if (weapon == 23) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.counter = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 16;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x - 12;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x + (skill.type == 7 ? 6 : 0);
                    startY = skill.y + 12;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x + (skill.type == 7 ? 6 : 0);
                    startY = skill.y - 12;
                }
                Skill shot = new Skill(startX, startY, stepX * 2, stepY * 2, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkMapCollision(probe);
                checkObjectCollision(probe);
                if (!probe.collided[0]) {
                    // This shot's direction is random(10) + 5 rather than one of the four movement
                    // directions.
                    shot.direction = random(10) + 5;
                    shotCount++;
                    shot.energy = skill.type;
                    shot.dx = 0;
                    shot.dy = 0;
                    shot.state = 5;
                    // Starting at -8 instead of -4 makes this shot last four more counter steps
                    // than a weapon 21 shot with the same step and limit.
                    shot.counter = -8;
                    shot.fired = true;
                    shotCount++;
                    addObject(skillVec, shot);
                }
            }
        } else if (weapon == 19) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.counter = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 16;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x - 12;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x;
                    startY = skill.y;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x;
                    startY = skill.y;
                }
                // Unlike the other kinds, this shot moves at the plain step speed, not double.
                Skill shot = new Skill(startX, startY, stepX, stepY, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkMapCollision(probe);
                checkObjectCollision(probe);
                if (!probe.collided[0]) {
                    shot.direction = skill.direction;
                    shot.fired = true;
                    addObject(skillVec, shot);
                }
            }
        } else if (weapon == 20) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.counter = 0;
                // The attacker's own direction is overwritten; random(100) % 3 is 0, 1 or 2 for a
                // non-negative roll, so this kind does not fire upward.
                skill.direction = random(100) % 3;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 12;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x - 12;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x;
                    startY = skill.y + 12;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x;
                    startY = skill.y - 12;
                }
                // The start is moved back two steps so the first move lands on startX. For
                // direction 0 and x 100, startX is 112, the shot starts at 104 with dx 8, and
                // reaches 112 after one move.
                Skill shot = new Skill(startX - stepX * 2, startY - stepY * 2, stepX * 2, stepY * 2, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkMapCollision(probe);
                checkObjectCollision(probe);
                if (!probe.collided[0]) {
                    shot.direction = skill.direction;
                    shot.fired = true;
                    addObject(skillVec, shot);
                }
            }
        } else if (weapon == 17) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.counter = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 4;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x;
                    startY = skill.y - 3;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x;
                    startY = skill.y - 6;
                }
                // This kind moves at four times the step. For direction 1 and x 100, the shot
                // starts at 108 with dx -16.
                Skill shot = new Skill(startX - stepX * 2, startY - stepY * 2, stepX * 4, stepY * 4, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkMapCollision(probe);
                checkObjectCollision(probe);
                if (!probe.collided[0]) {
                    shot.direction = skill.direction;
                    shot.fired = true;
                    addObject(skillVec, shot);
                }
                // a second projectile beside the first one
                if (doubleShot) {
                    switch (skill.direction) {
                        case 0:
                            {
                                Skill extraShot = new Skill(startX + 12 - stepX * 2, startY - stepY * 2, stepX * 2, stepY * 2, weapon, false);
                                Skill extraProbe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                                checkMapCollision(extraProbe);
                                checkObjectCollision(extraProbe);
                                if (!probe.collided[0]) {
                                    extraShot.direction = skill.direction;
                                    extraShot.fired = true;
                                    addObject(skillVec, extraShot);
                                }
                                break;
                            }
                        case 1:
                            {
                                Skill extraShot = new Skill(startX - 12 - stepX * 2, startY - stepY * 2, stepX * 2, stepY * 2, weapon, false);
                                Skill extraProbe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                                checkMapCollision(extraProbe);
                                checkObjectCollision(extraProbe);
                                if (!probe.collided[0]) {
                                    extraShot.direction = skill.direction;
                                    extraShot.fired = true;
                                    addObject(skillVec, extraShot);
                                }
                                break;
                            }
                        case 2:
                            {
                                Skill extraShot = new Skill(startX - stepX * 2, startY - stepY * 2 + 12, stepX * 2, stepY * 2, weapon, false);
                                Skill extraProbe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                                checkMapCollision(extraProbe);
                                checkObjectCollision(extraProbe);
                                if (!probe.collided[0]) {
                                    extraShot.direction = skill.direction;
                                    extraShot.fired = true;
                                    addObject(skillVec, extraShot);
                                }
                                break;
                            }
                        case 3:
                            {
                                Skill extraShot = new Skill(startX - stepX * 2, startY - stepY * 2 - 12, stepX * 2, stepY * 2, weapon, false);
                                Skill extraProbe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                                checkMapCollision(extraProbe);
                                checkObjectCollision(extraProbe);
                                if (!probe.collided[0]) {
                                    extraShot.direction = skill.direction;
                                    extraShot.fired = true;
                                    addObject(skillVec, extraShot);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        } else if (weapon == 24) {
            // drops falling objects on and around the player
            stormActive = true;
            // The player's cell is read once, so every drop in this call is placed around the same
            // point.
            int column = player.column;
            int row = player.row;
            byte[][] tiles = map;
            // Weapon 24 neither checks nor sets the attacker's state, so it can drop more objects
            // on every call.
            int count = random(3) + 1;
            for (int n = 0; n < count; n++) {
                int targetColumn;
                int targetRow;
                // Only the first drop may land on the player's own cell, and only when the roll is
                // below 70; the rest land at random(10) - 5 cells on each axis from the player.
                if (n == 0 && random(100) < 70) {
                    targetColumn = player.column;
                    targetRow = player.row;
                } else {
                    targetColumn = column + random(10) - 5;
                    targetRow = row + random(10) - 5;
                }
                // A target outside the map or on a tile whose absolute value is 16 or more is
                // skipped, so fewer than count drops may appear.
                if (targetColumn >= 0 && targetColumn < mapColumns && targetRow >= 0 && targetRow < mapRows && Math.abs(tiles[targetRow][targetColumn]) < 16) {
                    // Example: random(12) returning 4 gives a height of 24, so a drop for row 5
                    // starts at y 5 * 12 - 24 = 36, above its cell.
                    int height = random(12) * 3 + 12;
                    int roll = random(100);
                    // Example: a roll of 50 is not below 30 but is below 65, so the speed is 6; a
                    // roll of 80 gives 1.
                    int speed = roll < 30 ? 3 : roll < 65 ? 6 : 1;
                    // Cells are 16 pixels wide and 12 tall, as in the other position maths; row
                    // and column are set directly to the target cell.
                    Skill drop = new Skill(targetColumn * 16, targetRow * 12 - height, 0, speed, weapon, true);
                    drop.row = targetRow;
                    drop.column = targetColumn;
                    addObject(skillVec, drop);
                }
            }
        } else if (weapon == 25) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.counter = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 4;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x + 6;
                    startY = skill.y - 3;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x + 6;
                    startY = skill.y - 12;
                }
                Skill shot = new Skill(startX, startY, stepX * 2, stepY * 2, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkMapCollision(probe);
                checkObjectCollision(probe);
                if (!probe.collided[0]) {
                    shot.direction = skill.direction;
                    shot.fired = true;
                    addObject(skillVec, shot);
                }
            }
        } else if (skill.state != 2) {
            skill.state = 2;
            skill.counter = 0;
            int stepX = 0;
            int stepY = 0;
            int startX = 0;
            int startY = 0;
            if (skill.direction == 0) {
                stepX = 4;
                stepY = 0;
                startX = skill.x + 4;
                startY = skill.y;
            } else if (skill.direction == 1) {
                stepX = -4;
                stepY = 0;
                startX = skill.x;
                startY = skill.y;
            } else if (skill.direction == 2) {
                stepX = 0;
                stepY = 3;
                startX = skill.x;
                startY = skill.y - 3;
            } else if (skill.direction == 3) {
                stepX = 0;
                stepY = -3;
                startX = skill.x;
                startY = skill.y - 12;
            }
            // As with weapon 20, the shot starts two steps behind startX and moves at double
            // speed.
            Skill shot = new Skill(startX - stepX * 2, startY - stepY * 2, stepX * 2, stepY * 2, weapon, false);
            shot.direction = skill.direction;
            shot.fired = true;
            addObject(skillVec, shot);
        }
    }

    /**
     * An interruption only prints a stack trace, and the method returns early.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies one frame of dx and dy to an object, depending on its type and state, and clamps the
     * result to 0..mapWidth and 0..mapHeight.
     */
    void moveMarker(Skill skill) {
        if (skill == null) {
            return;
        }
        int mY = mapHeight;
        int mX = mapWidth;

        // Objects in state 6 bob up 3 pixels per call while counter is below 4, then down 3. This
        // runs before the freeze and collision checks, so it happens even when the object cannot
        // move.
        if (skill.state == 6) {
            if (skill.counter < 4) {
                skill.y -= 3;
            } else {
                skill.y += 3;
            }
        }
        // While iCount is set, objects of type below 32 keep only the bob above.
        if (iCount != -1 && skill.type < 32) {
            return;
        }
        // Neither velocity is applied while either collision flag is set; turnAtObstacle clears
        // collided[0] when it turns an object.
        if (!skill.collided[0] && !skill.collided[1]) {
            if (skill.type == 4) {
                // Type 4 moves only on even counters, which halves its speed, and never in state
                // 50.
                if (skill.counter % 2 == 0 && skill.state != 50) {
                    // Example: x at mapWidth - 2 with dx 4 is clamped to mapWidth; x 2 with dx -4
                    // is clamped to 0.
                    skill.x = Math.max(Math.min(skill.x + skill.dx, mX), 0);
                    skill.y = Math.max(Math.min(skill.y + skill.dy, mY), 0);
                }
            } else if (skill.type == 24) {
                if (skill.state != 5) {
                    skill.x = Math.max(Math.min(skill.x + skill.dx, mX), 0);
                    skill.y = Math.max(Math.min(skill.y + skill.dy, mY), 0);
                }
            } else if (skill.type != 0) {
                // Other non-player objects stand still in state 2 and while counter is negative;
                // shots start at negative counters, so they wait before they move.
                if (skill.state != 2 && skill.counter >= 0) {
                    skill.x = Math.max(Math.min(skill.x + skill.dx, mX), 0);
                    skill.y = Math.max(Math.min(skill.y + skill.dy, mY), 0);
                }
            } else if (skill.state != 5) {
                skill.x = Math.max(Math.min(skill.x + skill.dx, mX), 0);
                skill.y = Math.max(Math.min(skill.y + skill.dy, mY), 0);
            }
        }
    }

    void scrollMap() {	// Scrolling the map depending on where the player is
        if (player != null) {
            // a new target is chosen only once the view has reached the previous one
            if (iCount == -1 && nX == dX && nY == dY) {
                // The view is 176 by 208 pixels. If the player comes within 33 pixels of the right
                // edge, the target moves 128 pixels right, capped at mapWidth - 176. Example: nX 0
                // and player.x 150 give 183 > 176, so dX becomes min(128, mapWidth - 176).
                if (player.x + 33 > nX + 176) {
                    dX = Math.min(nX + 176 - 48, mapWidth - 176);
                } else if (player.x - 32 < nX) {
                    // Near the left edge, the target moves 96 pixels left, but never below 0.
                    dX = Math.max(0, nX - 176 + 80);
                }
                // Vertically the target shifts 96 pixels down or up, capped at mapHeight - 208 and
                // at 0.
                if (player.y + 63 > nY + 208) {
                    dY = Math.min(nY + 208 - 112, mapHeight - 208);
                } else if (player.y - 48 < nY) {
                    dY = Math.max(0, nY - 208 + 112);
                }
            }
            // The view moves 16 pixels per call on each axis until it reaches the target; no new
            // target is chosen before then.
            if (nX > dX) {
                nX -= 16;
            } else if (nX < dX) {
                nX += 16;
            }
            if (nY > dY) {
                nY -= 16;
            } else if (nY < dY) {
                nY += 16;
            }
        }
    }

    // Advances the animation counter; returns true when the game is over or a finished dying object is to be removed
    private boolean advanceFrame(Skill skill, int step, int limit) {
        // State 7 freezes the counter, so an object in that state never reaches its limit here.
        if (skill.state != 7) {
            skill.counter += step;
        }
        // State 3 ends after 5 counts whatever the limit is. Its position snaps down to multiples
        // of 8 and 6, half of a 16 by 12 cell; for example x 37 becomes 32 and y 20 becomes 18.
        if (skill.state == 3 && skill.counter >= 5) {
            skill.state = 0;
            skill.counter = 0;
            skill.x = skill.x / 8 * 8;
            skill.y = skill.y / 6 * 6;
        }
        if (skill.counter >= limit) {
            skill.counter = 0;
            // A state 5 object that reaches its limit is removed by the caller, except the player,
            // whose outcome is decided by loseLife.
            if (skill.state == 5) {
                if (skill.type == 0) {
                    return loseLife(skill);
                }
                return true;
            }
            if (skill.type == 0) {
                // The player keeps states 7 and 1 when its counter wraps; every other object
                // returns to state 0.
                if (skill.state != 7 && skill.state != 1) {
                    skill.state = 0;
                }
            } else {
                skill.state = 0;
            }
        }
        return false;
    }

    /**
     * Returns true only when the game ends. Example: lives 2 drops to 1 and the player is
     * restored; lives 0 drops to -1 and the game ends. Position is not reset here.
     */
    private boolean loseLife(Skill skill) {
        lives--;
        if (lives < 0) {
            gameState = 44;
            subState = 0;
            return true;
        }
        // Restores full energy, clears the state and counter so the player is no longer in state
        // 5, and restarts respawnTimer at 20.
        skill.energy = 100;
        skill.state = 0;
        skill.counter = 0;
        respawnTimer = 20;
        return false;
    }
}
