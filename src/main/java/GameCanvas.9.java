/*
 * Runs the game's per-frame rules on actors and the tile map: movement blocking, contact between
 * actors, item pickup, damage and knockback, enemy decisions and attacks, stage progression, and
 * which screen to draw. moveEntity first asks the two wall checks to set flags[0] against the tile
 * grid (16 px columns, 12 px rows), then scans neighbouring actors and hands each contact to
 * resolveCollision, which leads to pickUpItem or applyDamage. applyDamage calls moveEntity again
 * on the damaged actor, so one contact can chain into further contacts. Almost all state is static
 * and shared, and the neighbour scan relies on the actors Vector staying ordered by row.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Frame counter for the current value of state; nextStage resets it to 0.
     */
    static int state_timer;
    /**
     * Global game state: pickUpItem sets 88, nextStage sets 1 when a stage loads and 100 once the
     * last stage is passed.
     */
    static int state;
    static int camera_x = 0;
    static int camera_y = 0;
    static int score;
    // 为 0 时拾取物品和玩家受伤会通知控制器.
    static int frame;
    
    /**
     * Contact damage is gated on this value: most hits need exactly 32 and reset it to 0, while
     * the type-23 self-check needs exactly 24.
     */
    static int actionCooldown = 24;
    static boolean visible = true;
    
    /**
     * Indexed [row][column]; a row is 12 px tall and a column 16 px wide, so a pixel (x, y) sits
     * in tileMap[y / 12][x / 16].
     */
    static byte[][] tileMap;
    
    static Skill player = new Skill(12, 16, 0, 0, 0, true);
    /**
     * Kept ordered by row; moveEntity stops its scan as soon as it passes two rows away from the
     * moving actor.
     */
    static Vector actors = new Vector();
    static Vector sceneObjects = new Vector();
    
    static int groundY = 162;
    /**
     * Only the height (3) is read here, by animatePlayer, to choose the tile row under the player.
     */
    static Rect groundRect = new Rect(0, 21, 16, 3);
    
    // 各类物品数量, 物品类型从 33 起.
    static int[] itemCounts = new int[8];
    /**
     * Spent one per shot in performAction; pickups add to it and clamp it to 50.
     */
    static int arrowCount = 20;
    static int messageOffset = 0;
    /**
     * -1 means not frozen; any other value makes applyDamage and updateAI return at once.
     */
    static int freeze_timer = -1;
    static int counter = 0;
    static Vector projectiles = new Vector();
    /**
     * resolveCollision reads entry 7 on stages 2, 3 and 5 and entry 5 on stage 4 to decide whether
     * types 6 and 7 can be hit.
     */
    static boolean[] key_Holdup = new boolean[10];
    /**
     * performAction sets it to 0 when a shot is fired.
     */
    static int actionMode = 8;
    /**
     * Collects a Cell at the tile of every picked-up item.
     */
    static Vector eatable = new Vector();
    // 关卡数.
    static int Levels = 0;
    static Vector effects = new Vector();
    /**
     * Raised by checkHorizontalWalls when a type-0 actor moves left into a tile whose absolute
     * value is 40.
     */
    static boolean resetRequested = false;
    /**
     * Raises the chance that types 6 and 7 spawn kind 24 and sets how many kind-21 spawns type 6
     * makes on stage 2.
     */
    static int enemyCount = 0;
    static boolean paused = false;
    
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    Controller controller;
    
    Image[][] tileSprites;
    Image backgroundImg;
    Image totalPrice;
    Image iconImg;
    Image panelImg;
    
    // 检测角色与地图以及其他角色之间的碰撞.
    private void moveEntity(Skill actor){
        // Types 24, 64 and 66 get neither wall checks nor actor contacts.
        if(actor.type == 24) return;
        if(actor.type != 66 && actor.type != 64) {
            if(actor.type < 16) {
                // Actors below type 16 move on the grid, so walls are tested only when they sit
                // exactly on a column or row edge; other types are tested every call.
                if(actor.x % 16 == 0)
                    checkHorizontalWalls(actor);
                if(actor.y % 12 == 0)
                    checkVerticalWalls(actor);
            }else{
                checkHorizontalWalls(actor);
                checkVerticalWalls(actor);
            }
            
            // Type 17 gets a box stretched 9 px upward, so it also touches actors just above it.
            Rect box1 = bounds(actor);
            if(actor.type == 17){
                box1.y -= 9;
                box1.height += 9;
            }
            // Type 23 never scans other actors: it compares a 12x12 box at (x, y - 9) with the 6x3
            // strip above its own bounds and, when the two overlap while actionCooldown is 24,
            // resolves a collision against itself.
            if(actor.type == 23){
                Rect bounds2 = new Rect(actor.x, actor.y - 9, 12, 12);
                Rect temp = bounds(actor);
                Rect bounds3 = new Rect(temp.x + 5, temp.y - 3, 6, 3);
                if(intersects(bounds3, bounds2) && actionCooldown == 24){
                    resolveCollision(actor, actor);
                }
                return;
            }
            // 角色列表按行排序, 从自身位置向两侧查找相邻的角色.
            if( actor.velocityY > 0 ){
                // Walks outward from the actor's own index toward lower rows and stops at the list
                // start or at the first actor more than two rows away; an actor more than two
                // columns away is skipped but does not end the walk.
                int goUp = actors.indexOf(actor);
                int findDown = goUp;
                do{
                    if(goUp == 0)
                        break;
                    Skill other = (Skill)actors.elementAt(--goUp);
                    // Skips actors with a negative timer, type 24 and state 10, which is the state
                    // applyDamage gives type 7 on every whole hundred of health.
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect otherBounds = bounds(other);
                    // When moving down, contact means the moving box overlaps the 6x3 strip
                    // starting 5 px in from the other's left edge and 3 px above its top.
                    Rect boxUp = new Rect(otherBounds.x + 5, otherBounds.y - 3, 6, 3);
                    if(other.tileRow < actor.tileRow - 2)
                        break;
                    if(other.column < actor.column - 2)
                        continue;
                    if(!intersects(boxUp, box1))
                        continue;
                    // State-5 actors are passed over, so dead actors and collected items cause no
                    // further contacts.
                    if(other.state == 5)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
                // Same walk toward higher rows, ending at the last list entry or the first actor
                // more than two rows below.
                do{
                    if(findDown == actors.size() - 1)
                        break;
                    Skill other = (Skill)actors.elementAt(++findDown);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect otherBounds = bounds(other);
                    Rect boxDown = new Rect(otherBounds.x + 5, otherBounds.y - 3, 6, 3);
                    if(other.tileRow > actor.tileRow + 2)
                        break;
                    if(other.column > actor.column + 2)
                        continue;
                    if(!intersects(boxDown, box1))
                        continue;
                    if(other.state == 5)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
            }
            else
            if(actor.velocityY < 0){
                int goUp = actors.indexOf(actor);
                int findDown = goUp;
                do{
                    if(goUp == 0)
                        break;
                    Skill other = (Skill)actors.elementAt(--goUp);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect otherBounds = bounds(other);
                    // When moving up, the 6x3 strip sits 3 px below the other's top instead of
                    // above it.
                    Rect boxUp = new Rect(otherBounds.x + 5, otherBounds.y + 3, 6, 3);
                    if(other.tileRow < actor.tileRow - 2)
                        break;
                    if(other.column < actor.column - 2)
                        continue;
                    if(!intersects(boxUp, box1))
                        continue;
                    if(other.state == 5)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
                do{
                    if(findDown == actors.size() - 1)
                        break;
                    Skill other = (Skill)actors.elementAt(++findDown);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect otherBounds = bounds(other);
                    Rect boxDown = new Rect(otherBounds.x + 5, otherBounds.y + 3, 6, 3);
                    if(other.tileRow > actor.tileRow + 2)
                        break;
                    if(other.column > actor.column + 2)
                        continue;
                    if(!intersects(boxDown, box1))
                        continue;
                    if(other.state == 5)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
            }
            else
            if(actor.velocityX > 0){
                int goLeft = actors.indexOf(actor);
                int goRight = goLeft;
                do{
                    if(goLeft == 0)
                        break;
                    Skill other = (Skill)actors.elementAt(--goLeft);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect bounds2 = bounds(other);
                    // Moving right tests against a 4x3 strip just left of the other's box, level
                    // with its top.
                    Rect boxLeft = new Rect(bounds2.x - 4, bounds2.y, 4, 3);
                    if(other.tileRow < actor.tileRow - 2)
                        break;
                    if(other.column < actor.column - 2)
                        continue;
                    if(!intersects(boxLeft, box1))
                        continue;
                    if(other.state == 5)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
                do{
                    if(goRight == actors.size() - 1)
                        break;
                    Skill other = (Skill)actors.elementAt(++goRight);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect bounds2 = bounds(other);
                    Rect boxLeft = new Rect(bounds2.x - 4, bounds2.y, 4, 3);
                    if(other.tileRow > actor.tileRow + 2)
                        break;
                    if(other.column > actor.column + 2)
                        continue;
                    if(!intersects(boxLeft, box1))
                        continue;
                    if(other.state == 5)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
            }
            else
            if(actor.velocityX < 0){
                int goLeft = actors.indexOf(actor);
                int goRight = goLeft;
                do{
                    if(goLeft == 0)
                        break;
                    Skill other = (Skill)actors.elementAt(--goLeft);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect bounds2 = bounds(other);
                    // Moving left tests against a 4x3 strip just right of the other's box.
                    Rect boxRight = new Rect(bounds2.x + bounds2.width, bounds2.y, 4, 3);
                    if(other.tileRow < actor.tileRow - 2)
                        break;
                    if(other.column < actor.column - 2)
                        continue;
                    if(!intersects(boxRight, box1))
                        continue;
                    if(other.state == 5)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
                do{
                    if(goRight == actors.size() - 1)
                        break;
                    Skill other = (Skill)actors.elementAt(++goRight);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect bounds2 = bounds(other);
                    Rect boxRight = new Rect(bounds2.x + bounds2.width, bounds2.y, 4, 3);
                    if(other.tileRow > actor.tileRow + 2)
                        break;
                    if(other.column > actor.column + 2)
                        continue;
                    if(!intersects(boxRight, box1))
                        continue;
                    if(other.state == 5)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
            }
        }
    }
    
    
    /**
     * Decides what a contact does by the moving actor's type; applyDamage always receives the
     * moving actor as its target and the obstacle as the source, and flags[1] marks that the
     * contact stopped the actor.
     */
    private void resolveCollision(Skill actor, Skill obstacle){
        if(actor.type == 17){
            // Type 17 hurts only obstacles of types 1 to 15; types 6 and 7 count only on stages 2
            // to 5 while the stage's key_Holdup entry is set.
            if(obstacle.type < 16 && obstacle.type > 0){
                if(obstacle.type != 6 && obstacle.type != 7){
                    actor.flags[1] = true;
                    applyDamage(actor, obstacle, 20);
                }
                else
                if((Levels == 2 && key_Holdup[7]) || (Levels == 3 && key_Holdup[7])
                        || (Levels == 4 && key_Holdup[5]) || (Levels == 5 && key_Holdup[7])){
                    actor.flags[1] = true;
                    applyDamage(actor, obstacle, 20);
                }
                    
            }
        }else
        if( actor.type > 17 ){
                if ( obstacle.type == 0 &&
                    actionCooldown == 32 ) {
                    
                    actor.flags[1] = true;
                    applyDamage(actor, obstacle,
                    actor.type == 25 ? 60 : 20);
                    actionCooldown = 0;
                }
        }else
        switch(actor.type){
            // Types 1 and 2 react only while in state 2, and only if the obstacle is not in state
            // 7, the state animatePlayer uses.
            case 1:
                if( obstacle.type == 0
                &&  actor.state == 2
                && actionCooldown == 32 && obstacle.state != 7 ){
                    applyDamage(actor, obstacle, 20);
                    actionCooldown = 0;
                }
            break;
            case 2:
                if( obstacle.type == 0
                &&  actor.state == 2 &&
                actionCooldown == 32 && obstacle.state != 7 ){
                    applyDamage(actor, obstacle, 20);
                    actionCooldown = 0;
                }
            break;
            case 5:
                if( obstacle.type == 0 ){
                    actor.flags[1] = true;
                    if(actionCooldown == 32 && obstacle.state != 7){
                        applyDamage(actor, obstacle, 20);
                        actionCooldown = 0;
                    }
                }
            break;
            case 7:
                // Type 7 passes through type 23 without being flagged.
                if( obstacle.type == 23 )
                    return;
                actor.flags[1] = true;
            break;
            // Item types 33 to 41 are collected; any other contact for type 0 only flags it, and
            // only when actionCooldown is 32.
            case 0:
                if( obstacle.type == 33 ) {
                    pickUpItem(obstacle, "得到大电池一个");  
                }else
                if( obstacle.type == 34 ) {
                    pickUpItem(obstacle, "得到蝙蝠牙一个");
                }else
                if( obstacle.type == 35 ) {
                    pickUpItem(obstacle, "得到血包一个");
                }else
                if( obstacle.type == 36 ) {
                    pickUpItem(obstacle, "得到小电池一个");
                }else
                if( obstacle.type == 37 ) {
                    pickUpItem(obstacle, "得到裹尸布一个");
                }else
                if( obstacle.type == 38 ) {
                    pickUpItem(obstacle, "得到圣水一瓶");
                }else
                if( obstacle.type == 39 ) {
                    pickUpItem(obstacle, "得到甲虫壳一个");
                }else
                if( obstacle.type == 40 ) {
                    pickUpItem(obstacle, "得到骷髅腿骨一个");
                }else
                if( obstacle.type == 41 ) {
                    pickUpItem(obstacle, "得到弓箭若干");
                    
                    // Adds 15 plus randomInt(15) arrows, then caps at 50: with 40 arrows and a
                    // roll of 5 the sum is 60 and the count becomes 50.
                    arrowCount += randomInt(15) + 15;
                    arrowCount = Math.min(arrowCount, 50);
                }else
                if(actionCooldown == 32)
                    actor.flags[1] = true;
            break;
            
            default:
                actor.flags[1] = true;
        }
        
        // Runs after every branch, so type 67 always ends with flags[1] cleared even after the
        // default case set it.
        if(actor.type == 67)
            actor.flags[1] = false;
    }
    
    
    /**
     * The argument is the item being taken: it counts it, clears it from play and posts the
     * message.
     */
    private void pickUpItem(Skill actor, String message){
        // 弓箭不计入物品栏.
        if(actor.type != 41){
            // itemCounts has one slot per type 33 to 40, so type 33 uses slot 0; each count stops
            // at 9.
            itemCounts[actor.type - 33]++;
            if(itemCounts[actor.type - 33] > 9)
                itemCounts[actor.type - 33] = 9;
        }
        if(frame == 0)
            controller.onItemPicked();
        
        // State 5 with timer 100 makes the neighbour scan ignore the item from now on.
        actor.state = 5;
        actor.timer = 100;
        state = 88;
        
        messageOffset = 0;
        addCell(eatable, new Cell(actor.tileColumn, actor.tileRow));
        
        showMessage(message, 132, font.getHeight() * 2);
    }
    
    /**
     * Lowers the target's health, sets its hit or dead state, pushes it along the source's
     * direction of travel, then re-runs collision on it.
     */
    private void applyDamage(Skill target, Skill source, int amount){
        if(freeze_timer != -1) return;
        if(target.type == 0 && frame == 0)
            controller.onPlayerHit();
        // Type 7 in state 1 takes no damage on stage 4; on stage 5 it still takes damage but sends
        // the source back by reversing both of its velocities.
        if(target.type == 7){
            if(Levels == 4 && target.state == 1)
                return;
            else
            if(Levels == 5 && target.state == 1){
                source.velocityX = -source.velocityX;
                source.velocityY = -source.velocityY;
                source.state = 1;
            }
        }
        
        target.state = 3;
        target.timer = 0;
        target.health -= amount;
        // Every multiple of 100 reached puts type 7 in state 10 with timer -30: at 220 health a
        // 20-point hit gives 200 and triggers it, 190 does not.
        if(target.type == 7 && (target.health % 100 == 0)){
            target.state = 10;
            target.timer = -30;
        }
        // A negative timer here also keeps the dead actor out of the neighbour scan.
        if(target.health <= 0){
            target.state = 5;
            if(target.type == 7)
                target.timer = -18;
            else
            if(target.type == 1)
                target.timer = 4;
            else
            if(target.type == 0)
                target.timer = -8;
        }
        
        if(source != null){
            // 被击退方向与攻击方向一致.
            if(target.state != 5){
                // Knockback is 2 px horizontally and 1 px vertically with the sign of the source's
                // velocity; a still source gives no push on that axis.
                target.velocityX = (source.velocityX > 0) ? 2 : (source.velocityX < 0) ? -2 : 0;
                target.velocityY = (source.velocityY > 0) ? 1 : (source.velocityY < 0) ? -1 : 0;
                // The new facing is the reverse of the push: a push to the right gives 1, the
                // value the movement helpers use for leftward travel, so the target turns back
                // toward the source.
                target.facing = (target.velocityX > 0) ? 1 : (target.velocityX < 0) ? 0 : (target.velocityY > 0) ? 3 : (target.velocityY < 0) ? 2 : target.facing;
            }else
                target.velocityX = (target.velocityY = 0);
        }
        
        // This nested moveEntity call can trigger resolveCollision and applyDamage again from
        // inside this call.
        moveEntity(target);
        // A type-0 target is moved on only when neither the wall flag nor the contact flag was set
        // by the call above.
        if(!target.flags[0] && !target.flags[1] && target.type == 0)
            moveActor(target);
    }
    
    /**
     * Sets flags[0] when the column ahead is blocked or off the map; it never clears the flag.
     */
    private void checkHorizontalWalls(Skill actor){
        if(actor == null) return;
        byte xWall;
        byte yWall;
        int x;
        int x2;
        int y;
        int y2;
        if(actor.velocityX > 0){
            // Probes the next column at two rows, the one holding y and the one holding y + 6; at
            // y = 30 those are rows 2 and 3.
            x = actor.x / 16;
            x2 = (actor.x + 15) / 16;
            y = actor.y / 12;
            y2 = (actor.y + 6) / 12;
            if(x == tileMap[0].length - 1)
                actor.flags[0] = true;
            else{
                xWall = tileMap[y][x + 1];
                yWall = tileMap[y2][x + 1];
                // A tile blocks when its absolute value is 17 to 95, unless either probe holds 71
                // or 74; tiles 5 and 6 also block.
                if( (Math.abs(xWall) > 16 && Math.abs(xWall) < 96 ) || (Math.abs(yWall) > 16 && Math.abs(yWall) < 96 ) ) {
                    if((xWall != 71 && yWall != 71) && (xWall != 74 && yWall != 74))
                        actor.flags[0] = true;
                }
                else
                if( (xWall > 4 && xWall < 7) || (yWall > 4 && yWall < 7) ) {
                    actor.flags[0] = true;
                }
            }
        }
        if(actor.velocityX < 0){
            x = actor.x / 16;
            x2 = (actor.x + 15) / 16;
            y = actor.y / 12;
            y2 = (actor.y + 6) / 12;
            if(x == 0)
                actor.flags[0] = true;
            else{
                xWall = tileMap[y][x - 1];
                yWall = tileMap[y2][x - 1];
                if( (Math.abs(xWall) > 16 && Math.abs(xWall) < 96 ) || (Math.abs(yWall) > 16 && Math.abs(yWall) < 96 ) ) {
                    if((xWall != 71 && yWall != 71) && (xWall != 74 && yWall != 74)){
                        // Moving left, a type-0 actor is not blocked by a tile of absolute value
                        // 40 and raises resetRequested instead.
                        if(actor.type == 0){
                            if(Math.abs(xWall) != 40 && Math.abs(yWall) != 40)
                                actor.flags[0] = true;
                            else
                                resetRequested = true;
                        }else{
                            if(actor.type == 17){
                                
                            }
                            actor.flags[0] = true;
                        }
                    }
                }else
                if( (xWall > 4 && xWall < 7) || (yWall > 4 && yWall < 7) )
                    actor.flags[0] = true;
            }
        }
    }
    
    /**
     * Same rule for vertical movement, probing the row above or below at both columns the actor
     * spans, x / 16 and (x + 15) / 16; x = 20 spans columns 1 and 2.
     */
    private void checkVerticalWalls(Skill actor){
        if(actor == null) return;
        byte xWall = 0;
        byte yWall = 0;
        int vGOUp;
        int find;
        int vGODown;
        if( actor.velocityY > 0 ) {
            vGOUp = actor.x / 16;
            find = (actor.x + 15) / 16;
            // Uses y + 1 when moving down, so an actor exactly on a row edge looks at the row
            // after its own.
            vGODown = (actor.y + 1) / 12;
            if(vGODown == tileMap.length - 1)
                actor.flags[0] = true;
            else{
                xWall = tileMap[vGODown + 1][vGOUp];
                yWall = tileMap[vGODown + 1][find];
                if( (Math.abs(xWall) > 16 && Math.abs(xWall) < 96 ) || (Math.abs(yWall) > 16 && Math.abs(yWall) < 96 ) ) {
                    if((xWall != 71 && yWall != 71) && (xWall != 74 && yWall != 74))
                        actor.flags[0] = true;
                }
                else
                if(actor.type == 0 && ( actor.x % 16 == 0) )
                    actor.flags[0] = false;
                else
                 if( (xWall > 4 && xWall < 8) || (yWall > 4 && yWall < 8) )
                    actor.flags[0] = true;
            }
        }
        if(actor.velocityY < 0){
            vGOUp = actor.x / 16;
            find = (actor.x + 15) / 16;
            vGODown = actor.y / 12;
            if(vGODown == 0)
                actor.flags[0] = true;
            else{
                xWall = tileMap[vGODown - 1][vGOUp];
                yWall = tileMap[vGODown - 1][find];
                if( (Math.abs(xWall) > 16 && Math.abs(xWall) < 96 ) || (Math.abs(yWall) > 16 && Math.abs(yWall) < 96 ) ) {
                    if((xWall != 71 && yWall != 71) && (xWall != 74 && yWall != 74))
                        actor.flags[0] = true;
                }
                else
                if(actor.type == 0 && (actor.x % 16 == 0) )
                    actor.flags[0] = false;
                else
                if( (xWall > 4 && xWall < 8) || (yWall > 4 && yWall < 8) )
                    actor.flags[0] = true;
            }
        }
    }
    
    
    /**
     * Picks one action per call for enemy types below 16 that are in states 0 or 1 and not in
     * state 50.
     */
    private void updateAI(Skill enemy){
        int index = enemy.type;
        if(freeze_timer != -1) return;
        if(index < 16 && enemy.state != 50){
        // 基本行动概率矩阵, 每行依次为移动和攻击的阈值.
        int[][] behaviors = {
            {80     , 90     , 100    },
            {80     , 90     , 100    },
            {80     , 90     , 100    },
            {60     , 90     , 100    },
            {80     , 90     , 100    },
            {80     , 90     , 100    },
            {80     , 90     , 100    },
            {80     , 90     , 100    },
        };
        if(enemy.state < 2){
        int r = randomInt(100);
        int dx = Math.abs(player.x - enemy.x);
        int dy = Math.abs(player.y - enemy.y);
        // 为真时优先做水平移动.
        boolean goFCTVT;
        // goFCTVT chooses the axis with the larger gap to the player; on a tie, facings 0 and 1
        // choose horizontal.
        if(dx > dy)
            goFCTVT = true;
        else
        if(dx < dy)
            goFCTVT = false;
        else
        // 相等时按朝向决定.
        if(enemy.facing < 2)
            goFCTVT = true;
        else
            goFCTVT = false;
        switch(index){
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            // A player with dx + dy over 200, dx over 176 or dy over 208 sets both limits to 0, so
            // no roll can move or attack and only the idle branch can run.
            if(!((dx + dy <= 200) && (dx <= 176) && (dy <= 208))){
            // 距离过远时不移动也不攻击.
                behaviors[index][0] = 0;
                behaviors[index][1] = 0;
            }else{
            // 距离越远, 行动概率越低.
                int k = Math.max(dx, dy);
                behaviors[index][0] -= k / 3;
                behaviors[index][1] -= k / 3;
            }
            if(r < behaviors[index][0]){
                if(goFCTVT){
                    // On the chosen axis, rolls not divisible by 4 call fleeHorizontally unless
                    // also divisible by 3, which calls chaseHorizontally instead; rolls divisible
                    // by 4 move on the other axis.
                    if(r % 4 != 0
                    && ( (index != 7 && enemy.timer % 2 == 0) || (index == 7 && enemy.timer == 0) )
                    && enemy.state != 2 && enemy.state != 4 && enemy.state != 5){
                        if(r % 3 != 0){
                            fleeHorizontally(enemy, player);
                        }else{
                            chaseHorizontally(enemy, player);
                        }
                        
                    }
                    else
                    if( r % 4 == 0
                    && ( (index != 7 && enemy.timer % 2 == 0) || (index == 7 && enemy.timer == 0) )
                    && enemy.state != 2 && enemy.state != 4 && enemy.state != 5)
                        fleeVertically(enemy, player);
                }else{
                    if(r % 4 != 0
                    && ( (index != 7 && enemy.timer % 2 == 0) || (index == 7 && enemy.timer == 0) )
                    && enemy.state != 2 && enemy.state != 4 && enemy.state != 5){
                        if(r % 3 != 0){
                            fleeVertically(enemy, player);
                        }else{
                            chaseVertically(enemy, player);
                        }
                    }
                    else
                    if( r % 4 == 0
                    && ( (index != 7 && enemy.timer % 2 == 0) || (index == 7 && enemy.timer == 0) )
                    && enemy.state != 2 && enemy.state != 4 && enemy.state != 5)
                        fleeHorizontally(enemy, player);
                }
            }
            else
            if(r < behaviors[index][1]){
            // 面向玩家时才攻击.
                if((enemy.facing == 0 && enemy.x < player.x)
                || (enemy.facing == 1 && enemy.x > player.x)
                || (enemy.facing == 2 && enemy.y < player.y)
                || (enemy.facing == 3 && enemy.y > player.y)){
                    performAction(enemy);
                }
            }
            else
            // 敌人待机.
            if(enemy.timer == 0){
                stopEntity(enemy);
            }
            break;
            case 3:
                // Type 3 never moves; it acts with a chance that grows with the stage, 38 percent
                // on stage 2.
                if(r < 30 + Levels * 4) {
                    performAction(enemy);
                }
            break;
            default:
            break;
        }
        }
        }
    }
    
    /**
     * Turns an action into spawns by performer type, or for types it does not list into a melee
     * state 2 with its timer reset.
     */
    private void performAction(Skill performer){
        if(performer.type == 4)
            spawnAttack(performer, 19);
        else
        if(performer.type == 2)
            spawnAttack(performer, 18);
        else
        if(performer.type == 0){
            // Type 0 fires only with arrows left; the shot spawns kind 17, the same type
            // resolveCollision lets hit types 1 to 15.
            if(arrowCount > 0){
                spawnAttack(performer, 17);
                actionMode = 0;
                arrowCount--;
            }
        }else
        if(performer.type == 3)
            spawnAttack(performer, 20);
        else
        if(performer.type == 6){
            if(Levels == 2){
                // On stage 2, type 6 spawns enough kind 21 to bring enemyCount up to 4: with 1 it
                // spawns 3.
                if(enemyCount < 4){
                    int count = 4 - enemyCount;
                    for(int i = 0; i < count; i++)
                        spawnAttack(performer, 21);
                }else
                    spawnAttack(performer, 22);
            }else
            if(Levels == 3){
                if(randomInt(100) < enemyCount * 20)
                    spawnAttack(performer, 24);
                else
                    spawnAttack(performer, 23);
            }else
            if(Levels == 4){
                int rnd = randomInt(100);
                if(rnd < enemyCount * 15)
                    spawnAttack(performer, 24);
                else if(rnd % 3 == 0)
                    spawnAttack(performer, 21);
                else
                    spawnAttack(performer, 23);
            }
            // Runs on every stage after the stage-specific spawns above, adding at most one more
            // spawn per call.
            switch(randomInt(4)){
                case 1:
                    spawnAttack(performer, 21);
                break;
                case 2:
                    spawnAttack(performer, 22);
                break;
                case 3:
                    spawnAttack(performer, 23);
                break;
                case 4:
                    spawnAttack(performer, 24);
                break;
                default:
                break;
            }
        }
        else
        if(performer.type == 7){
            // One roll drives all three choices for type 7: below enemyCount * 15 it adds kind 24
            // or 25 by parity, it always adds kind 21 or 23, and it always ends with one more kind
            // 24.
            int rnd = randomInt(100);
            if(rnd < enemyCount * 15){
                if(rnd % 2 == 0)
                    spawnAttack(performer, 24);
                else
                    spawnAttack(performer, 25);
            }
            if(rnd % 3 == 0)
                spawnAttack(performer, 21);
            else
                spawnAttack(performer, 23);
            spawnAttack(performer, 24);
        }else{
            performer.state = 2;
            performer.timer = 0;
        }
    }
    
    /**
     * Sets a vertical speed of 3 pointing away from the prey's row, with facing 3 for upward and 2
     * for downward; type 3 is left unchanged.
     */
    private void chaseVertically(Skill actor, Skill prey){
        if(actor.type != 3){
            actor.velocityY = (prey.y > actor.y) ? -3 : 3;
            actor.velocityX = 0;
            
            actor.state = 1;
            actor.facing = (actor.velocityY == -3) ? 3 : 2;
        }
    }
    
    /**
     * Sets a horizontal speed of 4 pointing away from the prey's column, with facing 0 for
     * rightward and 1 for leftward.
     */
    private void chaseHorizontally(Skill actor, Skill prey){
        if(actor.type != 3){
            actor.velocityY = 0;
            
            actor.state = 1;
            actor.velocityX = (prey.x > actor.x) ? -4 : 4;
            actor.facing = (actor.velocityX == 4) ? 0 : 1;
        }
    }
    
    /**
     * Sets a vertical speed of 3 toward the prey; type 3 does not move and only takes facing 2.
     */
    private void fleeVertically(Skill actor, Skill prey){
        if(actor.type != 3){
            actor.velocityY = (prey.y > actor.y) ? 3 : -3;
            actor.velocityX = 0;
            
            actor.state = 1;
            actor.facing = (actor.velocityY == -3) ? 3 : 2;
        }else
            actor.facing = 2;
    }
    
    /**
     * Sets a horizontal speed of 4 toward the prey; type 3 does not move and only turns toward the
     * prey's side.
     */
    private void fleeHorizontally(Skill actor, Skill prey){
        if(actor.type != 3){
            actor.velocityY = 0;
            
            actor.state = 1;
            actor.velocityX = (prey.x > actor.x) ? 4 : -4;
            actor.facing = (actor.velocityX == 4) ? 0 : 1;
        }else
            actor.facing = (prey.x > actor.x) ? 0 : 1;
    }
    
    private void stopEntity(Skill actor){
        actor.state = 0;
        actor.timer = 0;
        actor.velocityX = (actor.velocityY = 0);
    }
    
    /**
     * Advances the player's animation timer, choosing the state by the tile under the player's
     * feet.
     */
    private void animatePlayer(){
        byte[][] force = tileMap;
        // The probed row is (y + 3) / 12, the row holding the player's bottom; state 7 applies
        // only when the player is column-aligned over tile 5 or 6.
        int yProbe = (player.y + groundRect.height) / 12;
        if(player.x % 16 == 0 && (force[yProbe][player.tileColumn] == 5
                || force[yProbe][player.tileColumn] == 6)){
            // Timer advances by 3 and restarts after passing 8: 0, 3, 6, 9 becomes 0.
            player.timer += 3;
            if(player.timer > 8)
                player.timer = 0;
            player.state = 7;
            // 停止水平移动.
            if(player.velocityX != 0)
                player.velocityX = 0;
        }else{
            player.state = 1;
            // Timer advances by 2 per call and restarts once it passes 7: from 6 it goes to 7 and
            // then 8, and the next call reaches 9 and resets to 0.
            player.timer++;
            if(player.timer > 7)
                player.timer = 0;
            else
                player.timer++;
        }
    }
    
    void nextStage(){
        // Stages run up to 5; the sixth call sets state 100 and loads nothing.
        Levels++;
        if(Levels > 5)
            state = 100;
        else{
            // The stage is loaded before state and state_timer are reset, so the first frame of
            // state 1 sees the new map.
            loadStage();
            state = 1;
            state_timer = (0);
        }
    }
    
    void renderView(Graphics g){
        // Screen mode 0 draws the shop menu and mode 1 the revive screen; any other mode draws
        // nothing here.
        if ( 0 == Game.screenMode) {
            drawShopMenu(g);
        } else
        if ( 1 == Game.screenMode) {
            drawReviveScreen(g);
        }
    }
}
