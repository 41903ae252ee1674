/*
 * Draws a purchase screen on a Canvas and handles its input, in two modes picked by Game.score: 0
 * is a shop list of Game.items, 1 is a single revive offer. Both modes step through
 * Game.selectedIndex: 0 shows the offer or list, 1 asks for confirmation with Game.price, 2
 * reports success and 3 reports failure. setMode must run first, since it sets the mode and resets
 * the step and selection. update then sends input to the handler for the current mode, and the
 * draw method for that mode renders the current step. applyPurchase adds to the static counters
 * only when Game.sendSms returns true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 小游戏画布
public class GameCanvas extends Canvas implements Runnable {
    /**
     * handleReviveInput resets scrollOffset to 0 and startY to 44 when it clears Game.premium from
     * the offer step (debugMode branch) or from the failure step.
     */
    static int scrollOffset;
    static int startY;
    static int optionState = 0;
    static int mapHeight;
    static int globalY;
    // 金币
    static int extraGold = 0; // 金币总数目
    // 道具
    static int[] itemCounts = new int[8]; // 道具总数
    static int pauseSelectedIndex = 0; // 当前选择的选项
    // 字体
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Image[][] images;
    Image image;

    // 按当前模式处理输入：0 为商店，1 为复活
    void update() {
        // Game.score holds the mode that setMode stored, so any value other than 0 or 1 leaves
        // input unhandled.
        if (0 == Game.score) {
            handleMenuInput();
        } else if (1 == Game.score) {
            handleReviveInput();
        }
    }

    /**
     * Renders the shop step held in Game.selectedIndex, then the two bottom labels for that step;
     * the font is measured with g.getFont(), not the static font field.
     */
    void drawShopMenu(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The first list row starts at y = 11, and each later row is font height plus 4 lower.
        int top = 11;
        Font font = g.getFont();
        int height = font.getHeight();
        // Because width equals getWidth(), the x offset (getWidth() - width) / 2 is always 0, so
        // every bar spans the full screen.
        int width = getWidth();
        if (0 == Game.selectedIndex) { // 购买物品
             for (int i = 0; i < Game.items.length; i++) {
                // Only the row whose index equals Game.lives gets the 0xFFAC08 fill, which marks
                // the current choice.
                if (i != Game.lives) {
                    g.setColor(4104703);
                } else {
                    g.setColor(0xFFAC08);
                }
                // With a font height of 12, row 2 starts at 11 + 2 * 16 = 43 and its bar is 14
                // pixels tall.
                g.fillRect((getWidth() - width) / 2, top + i * (height + 4), width, height + 2);
                g.setColor(0xFFFFFF);
                g.drawString(Game.items[i], getWidth() / 2, top + i
                        * (height + 4) + 1, Graphics.HCENTER | Graphics.TOP);
            }

        } else if (1 == Game.selectedIndex) { // 确认购买
            // The dialog steps drop to y = 71 and draw one bar two rows high: the item name sits
            // on the first row, the price or result on the second.
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
            g.setColor(0xFFFFFF);
  g.drawString("购买 \"" + Game.items[Game.lives] + "\"", getWidth() / 2, top + 2,
             17);
            g.setColor(0xFFFFFF);
            g.drawString("资费 " + Game.price + " 元", getWidth() / 2, top + (height + 4)
                    + 2, Graphics.HCENTER | Graphics.TOP);
        } else if (2 == Game.selectedIndex) { // 操作成功的提示
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
            g.setColor(0xFFFFFF);
            g.drawString(Game.items[Game.lives], getWidth() / 2, top + 2,
                    Graphics.HCENTER | Graphics.TOP);
              g.setColor(0xFFFFFF);
            g.drawString("购买成功", getWidth() / 2, top + (height + 4)
                    + 2, Graphics.HCENTER | Graphics.TOP);
        } else if (3 == Game.selectedIndex) { // 操作失败的提示
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
             g.setColor(0xFFFFFF);
            g.drawString(Game.items[Game.lives], getWidth() / 2, top + 2,
                    Graphics.HCENTER | Graphics.TOP);
             g.setColor(0xFFFFFF);
            g.drawString("购买失败", getWidth() / 2, top + (height + 4)
                    + 2, Graphics.HCENTER | Graphics.TOP);
        }

        // On steps 0 and 1 the left box reads 购买 and the right box reads 取消; each box is the
        // label's width plus 4 pixels wide.
        if (0 == Game.selectedIndex || 1 == Game.selectedIndex) {
            String tmp = "购买";
             g.setColor(4104703);
            g.fillRect(0, getHeight() - height - 1, font.stringWidth(tmp) + 4,
                    height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, 2, getHeight() - height,
                    Graphics.LEFT | Graphics.TOP);
            tmp = "取消";
           g.setColor(4104703);
            // The right box is measured back from the screen edge by the label's width plus 4, so
            // the text drawn 2 pixels in leaves equal margins.
            g.fillRect(getWidth() - font.stringWidth(tmp) - 4, getHeight()
                    - height - 1, font.stringWidth(tmp) + 4, height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, getWidth() - font.stringWidth(tmp) - 4 + 2,
                    getHeight() - height, Graphics.LEFT | Graphics.TOP);
        } else if (2 == Game.selectedIndex || 3 == Game.selectedIndex) {
            String tmp = "继续购买";
           g.setColor(4104703);
            g.fillRect(0, getHeight() - height - 1, font.stringWidth(tmp) + 4,
                    height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, 2, getHeight() - height,
                    Graphics.LEFT | Graphics.TOP);
            tmp = "取消";
            g.setColor(4104703);
            g.fillRect(getWidth() - font.stringWidth(tmp) - 4, getHeight()
                    - height - 1, font.stringWidth(tmp) + 4, height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, getWidth() - font.stringWidth(tmp) - 4 + 2,
                    getHeight() - height, Graphics.LEFT | Graphics.TOP);
        }
    }

    // 商店界面菜单
    void handleMenuInput() {
        // On step 0, Game.confirmed moves the selection forward and Game.locked moves it back;
        // both wrap around the ends of Game.items.
        if (0 == Game.selectedIndex) { // 购买项目
            if (Game.confirmed) {
                Game.lives++;
                // With 7 items, moving forward from index 6 gives 7, which wraps to 0; moving back
                // from 0 wraps to 6.
                if (Game.lives >= Game.items.length) {
                    Game.lives = 0;
                }
            } else if (Game.locked) {
                Game.lives--;
                if (Game.lives < 0) {
                    Game.lives = Game.items.length - 1;
                }
            } else if (Game.smsSent) {
                // Game.smsSent moves to the confirm step, keeping Game.lives as the chosen item.
                Game.selectedIndex = 1;
            }else if (Game.debugMode) {
                Game.premium = false;
            }
        } else if (1 == Game.selectedIndex) { // 发送购买信息
            if (Game.smsSent) {
                // applyPurchase runs before the step changes, so the goods are credited only when
                // sendSms returns true; a false result goes to the failure step with nothing
                // added.
                if (Game.sendSms(Game.smsPort, Game.smsContent)) {
                    applyPurchase();
                    Game.selectedIndex = 2;
                } else {
                    Game.selectedIndex = 3;
                }
            } else if (Game.debugMode) {
                Game.selectedIndex = 0;
            }
        } else if (2 == Game.selectedIndex) { // 购买成功
            if (Game.smsSent) {
                // Going back to step 0 keeps Game.lives, so the list opens on the item just bought
                // or tried.
                Game.selectedIndex = 0;
            } else if (Game.debugMode) {
                Game.premium = false;
            }
        } else if (3 == Game.selectedIndex) { // 购买失败
            if (Game.smsSent) {
                Game.selectedIndex = 0;
            } else if (Game.debugMode) {
                Game.premium = false;
            }
        }
    }

    // 复活界面
    void drawReviveScreen(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        int top = 11;
        Font font = g.getFont();
        int height = font.getHeight();
        int width = getWidth();
            // tmp is declared before the branches because the bottom-label block below reuses it.
            String tmp = "复活";
        if (0 == Game.selectedIndex) { // 确认复活
           
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
            g.setColor(0xFFFFFF);
            // On the offer step the single label is pushed down half a row, which places it near
            // the middle of the two-row bar.
            g.drawString(tmp, getWidth() / 2, top + (height + 4) / 2 + 2,
               Graphics.HCENTER  | Graphics.TOP);
        } else if (1 == Game.selectedIndex) { // 确认购买
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
            g.setColor(0xFFFFFF);
            g.drawString("购买 \"" + tmp + "\"", getWidth() / 2, top + 2,
     Graphics.HCENTER | Graphics.TOP);
              g.setColor(0xFFFFFF);
            g.drawString("资费 " + Game.price + " 元", getWidth() / 2, top + (height + 4)
                    + 2, Graphics.HCENTER | Graphics.TOP);
        } else if (2 == Game.selectedIndex) { // 操作成功的提示
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
              g.setColor(0xFFFFFF);
            g.drawString( tmp, getWidth() / 2, top + 2,
                 Graphics.HCENTER | Graphics.TOP);
         
              g.setColor(0xFFFFFF);
            g.drawString("购买成功", getWidth() / 2, top + (height + 4)
                    + 2, Graphics.HCENTER |Graphics.TOP);
        } else if (3 == Game.selectedIndex) { // 操作失败的提示
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
             g.setColor(0xFFFFFF);
             g.drawString( tmp, getWidth() / 2, top + 2,Graphics.HCENTER | Graphics.TOP);
              g.setColor(0xFFFFFF);
            g.drawString("购买失败", getWidth() / 2, top + (height + 4)
                    + 2,Graphics.HCENTER | Graphics.TOP);
        }

        if (0 == Game.selectedIndex || 1 == Game.selectedIndex) {
             tmp = "购买";
             g.setColor(4104703);
            g.fillRect(0, getHeight() - height - 1, font.stringWidth(tmp) + 4,
                    height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, 2, getHeight() - height,
                    Graphics.LEFT | Graphics.TOP);
            tmp = "取消";
            g.setColor(4104703);
            g.fillRect(getWidth() - font.stringWidth(tmp) - 4, getHeight()
                    - height - 1, font.stringWidth(tmp) + 4, height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, getWidth() - font.stringWidth(tmp) - 4 + 2,
                    getHeight() - height, Graphics.LEFT | Graphics.TOP);
        } else if (2 == Game.selectedIndex || 3 == Game.selectedIndex) {
            // After success or failure only a left 确定 box is drawn; there is no right box.
            tmp = "确定";
           g.setColor(4104703);
            g.fillRect(0, getHeight() - height - 1, font.stringWidth(tmp) + 4,
                    height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, 2, getHeight() - height,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    // 复活界面输入
    void handleReviveInput() {
       if (0 == Game.selectedIndex) { // 购买项目
        if (Game.smsSent) {
              Game.selectedIndex= 1;
        } else if (Game.debugMode) {
            // Leaving the offer this way clears Game.premium and resets the scroll fields to
            // startY 44 and scrollOffset 0.
            Game.premium = false;
            startY = 44;
            scrollOffset = 0;
        }
       } else if (1 == Game.selectedIndex) { // 发送购买信息
        if (Game.smsSent) {
            // 发送SMS代码
            if (Game.sendSms(Game.smsPort, Game.smsContent)) {
                applyPurchase();
                Game.selectedIndex = 2;
            } else {
                Game.selectedIndex = 3;
            }
        } else if (Game.debugMode) {
            Game.selectedIndex = 0;
        }
       } else if (2 == Game.selectedIndex) { // 购买成功
        if (Game.smsSent) {
          // Success clears Game.premium but leaves startY and scrollOffset unchanged, unlike the
          // failure branch below.
          Game.premium = false;
        }
       } else if (3 == Game.selectedIndex && Game.smsSent) { // 购买失败
        Game.premium = false;
            startY = 44;
            scrollOffset = 0;
       }
    }

    // 设置游戏模式
    void setMode(int _mode) {
        // Sets Game.premium to true and resets the step and the selection to 0, so each mode
        // starts on its first screen with the first list row chosen.
        Game.score = _mode;
        Game.premium = true;
        Game.selectedIndex = 0;
        Game.lives = 0;
    }

    // 购买
    void applyPurchase() {
        // Each case adds the second column of Game.itemCosts for the chosen index. Indexes 0 to 5
        // add to itemCounts slots 0, 1, 2, 4, 6 and 7, and index 6 adds to extraGold. Slots 3 and
        // 5 never change here, and an index above 6 adds nothing.
        if (0 == Game.score) {
            switch (Game.lives) {
            case 0:
                itemCounts[0] += Game.itemCosts[Game.lives][1];
                break;
            case 1:
                itemCounts[1] += Game.itemCosts[Game.lives][1];
                break;
            case 2:
                itemCounts[2] += Game.itemCosts[Game.lives][1];
                break;
            case 3:
                // Index 3 adds to slot 4, so from here on the slot number no longer matches the
                // list index.
                itemCounts[4] += Game.itemCosts[Game.lives][1];
                break;
            case 4:
                itemCounts[6] += Game.itemCosts[Game.lives][1];
                break;
            case 5:
                itemCounts[7] += Game.itemCosts[Game.lives][1];
                break;
            case 6:
                extraGold += Game.itemCosts[Game.lives][1];
                break;
            }
        } else if (1 == Game.score) {
            // In revive mode extraGold is set to 1 rather than increased, so any earlier total is
            // replaced.
            extraGold = 1;
        }
    }
}
