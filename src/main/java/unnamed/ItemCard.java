/*
 * A status panel for one card that slides open from its vertical middle, then draws the card's
 * portrait, name, values[0], three item slots, hp and mp bars, stat rows and the game's gold.
 * setCard must run before paint. It turns the card's stats, plus a weapon attackBonus and an armor
 * defenseBonus, into the display strings in values. It also collects images and texts for the
 * three item slots of memberIndex. handleKey moves the highlight over those slots, and
 * getSelectedSlot turns it into a global item index. While the attached ListMenu is visible, paint
 * draws it on top, and when its value is 46 a TextPager shows the highlighted slot's text.
 */
package unnamed;

import app.ui.GameCanvas;
import app.ui.ResourceLoader;
import app.ui.widget.BasePanel;
import app.ui.widget.ListMenu;
import app.ui.widget.TextPager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemCard extends BasePanel {
    private unnamed.GameCanvas game;
    /**
     * slideY is the inset that paint applies at both top and bottom: 0 means fully open, targetY
     * (half the height) means collapsed. slideSpeed is the step for each animate call.
     */
    private int slideY, targetY;
    private int slideSpeed = 24;
    GameCanvas canvas;
    /**
     * The 13 icons label the values entries with the same index, except that the gold row uses
     * coinIcon.
     */
    private Image[] icons;
    private Image coinIcon;
    private String[] values;
    private Image portrait;
    RoleTemplate card;
    Image[] slotImages;
    /**
     * selectedSlot stays in 0..2, and memberIndex picks which group of three items the slots show.
     */
    int selectedSlot;
    int memberIndex;
    ListMenu subMenu;
    private TextPager descriptionPager;
    private boolean descriptionShown;
    private String[] slotTexts;

    public ItemCard(unnamed.GameCanvas game, GameCanvas canvas, int width, int height, ListMenu subMenu) {
        this.canvas = canvas;
        this.game = game;
        this.resize(width, height);
        this.subMenu = subMenu;
        // The panel starts collapsed: with height 200, slideY is 100 and paint fills a band of
        // height 200 - 2*100 = 0 until animate opens it.
        this.targetY = height >> 1;
        this.slideY = this.targetY;
        this.setSoftKeys((byte) 0, (byte) 1);
        this.icons = new Image[13];
        ResourceLoader.open("st");

        // Loads 0.png through 12.png, one per icons entry, all between ResourceLoader.open("st")
        // and close().
        for(int i = 0; i < this.icons.length; ++i) {
            this.icons[i] = ResourceLoader.loadImage(i + ".png");
        }

        this.coinIcon = ResourceLoader.loadImage("15.png");
        ResourceLoader.close();
        this.descriptionPager = new TextPager(canvas, false);
    }

    public final void setCard(Monster card, int memberIndex) {
        this.card = card;
        this.memberIndex = memberIndex;
        this.values = null;
        this.values = new String[13];
        int partyIndex = 0;

        int i;
        // The card is matched by reference. If it is not in the party, partyIndex stays 0, so
        // member 0's weapon and armor supply the bonuses.
        for(i = 0; i < game.partySize; ++i) {
            if (game.party[i] == card) {
                partyIndex = i;
                break;
            }
        }

        byte weaponBonus = 0;
        byte armorBonus = 0;
        // Items are stored three per party member, weapon at partyIndex*3 and armor at
        // partyIndex*3+1. An empty slot gives null and a bonus of 0.
        Item weapon = game.getItem(partyIndex * 3);
        Item armor = game.getItem(partyIndex * 3 + 1);
        if (weapon != null) {
            weaponBonus = weapon.attackBonus;
        }

        if (armor != null) {
            armorBonus = armor.defenseBonus;
        }

        // Each values index matches the icons index that labels it in paint.
        this.values[0] = card.stats[0] + "";
        this.values[1] = card.hp + "";
        this.values[2] = card.mp + "";
        // stats[0] must be at least 1 and within expTable: a stats[0] of 3 reads expTable[2].
        this.values[3] = card.exp + "/" + unnamed.GameCanvas.expTable[card.stats[0] - 1];
        // The sum is taken before the string append because the expression runs left to right:
        // stats[1] of 12 and a bonus of 5 give "17", not "125".
        this.values[4] = card.stats[1] + weaponBonus + "";
        this.values[5] = card.stats[2] + armorBonus + "";
        this.values[6] = card.stats[3] + "";
        this.values[7] = card.stats[8] + "";
        this.values[8] = card.stats[9] + "";
        this.values[9] = card.stats[4] + "";
        this.values[10] = card.stats[5] + "";
        this.values[11] = card.stats[6] + "";
        this.values[12] = card.stats[7] + "";
        if (this.portrait == null) {
            this.portrait = card.getPortrait();
        }

        this.slotImages = new Image[3];
        this.slotTexts = new String[3];
        ResourceLoader.open("i");

        // The displayed slots come from the panel's memberIndex, not from the card's party index. An
        // empty slot leaves both entries null.
        for(i = 0; i < 3; ++i) {
            Item item = game.getItem(memberIndex * 3 + i);
            if (item != null) {
                this.slotImages[i] = item.getImage();
                String desc = item.name;
                // Only kinds 0 and 2 get their category name appended after a space.
                if (item.kind == 0 || item.kind == 2) {
                    desc = desc + " " + Item.categoryNames[item.type];
                }

                // The name line and then the description, which the pager later shows as one text.
                String text = desc + "\n" + item.description + "";
                this.slotTexts[i] = text;
            }
        }

        ResourceLoader.close();
    }

    /**
     * Direction 4 moves the highlight back and 8 moves it forward, wrapping within 0..2: from slot
     * 0, a 4 gives slot 2. Any other value is ignored.
     */
    public final void handleKey(int direction) {
        if (direction == 4) {
            --this.selectedSlot;
            if (this.selectedSlot < 0) {
                this.selectedSlot = 2;
            }
        } else if (direction == 8) {
            ++this.selectedSlot;
            if (this.selectedSlot > 2) {
                this.selectedSlot = 0;
            }
        }

    }

    /**
     * Hides the sub-menu, then invalidates and refreshes so the panel is drawn again without it.
     */
    public final void closeOverlay() {
        this.subMenu.visible = false;
        this.invalidate(true, this.canvas);
        this.canvas.refresh();
    }

    /**
     * Clearing descriptionShown makes the next time the menu reaches 46 reload the text and reset
     * the pager to its first page.
     */
    private void hideDescription() {
        if (this.descriptionShown) {
            this.descriptionShown = false;
            this.descriptionPager.visible = false;
        }

    }

    /**
     * Global item index of the highlighted slot: memberIndex 2, slot 1 gives 7.
     */
    public final int getSelectedSlot() {
        return this.memberIndex * 3 + this.selectedSlot;
    }

    /**
     * With height 200, targetY is 100. While visible, slideY runs 100, 76, 52, 28, 4, 0 and
     * returns true only on the call that reaches 0. While hidden it climbs back to 100 the same
     * way. Otherwise it returns false.
     */
    public final boolean animate() {
        if (this.visible) {
            if (this.slideY != 0) {
                this.slideY -= this.slideSpeed;
                if (this.slideY <= 0) {
                    this.slideY = 0;
                    return true;
                }
            }
        } else if (this.slideY != this.targetY) {
            this.slideY += this.slideSpeed;
            if (this.slideY >= this.targetY) {
                this.slideY = this.targetY;
                return true;
            }
        }

        return false;
    }

    /**
     * drawRect spans width+2 pixels, so the border has a 100-pixel interior for width 100 and a
     * 9-pixel interior for height 10. The fill covers innerWidth of those pixels: an hp of 40
     * fills 40 of 100.
     */
    static void drawFramedBox(int x, int y, int width, int height, int innerWidth, int borderColor, int fillColor, Graphics g) {
        g.setColor(borderColor);
        g.drawRect(x, y, width + 1, height);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, innerWidth, height - 1);
    }

    public final void paint(Graphics g) {
        // The background is a band centred vertically, inset by slideY at top and bottom. The
        // contents below are drawn only once the panel is fully open.
        BasePanel.fillBackground(this.x, this.y + this.slideY, this.width, this.height - (this.slideY << 1), g);
        if (this.slideY == 0) {
            g.setClip(this.x, this.y, this.canvas.screenWidth, this.canvas.screenHeight);
            g.setColor(13311);
            int startX = this.x + padX + 2;
            int rowY = this.y + padY;
            int portraitX = startX;
            // Half the icon height serves as the vertical offset for drawNumber, so numbers line
            // up with icons drawn with anchor 6, which is LEFT|VCENTER.
            int iconOffsetY = this.icons[0].getHeight() >> 1;
            int spareX = 0;
            int spareY = 0;
            int portraitWidth = this.portrait.getWidth();
            int portraitHeight = this.portrait.getHeight();
            // The clip limits drawing to the portrait's rectangle, and it is widened again before
            // the text is drawn.
            g.setClip(startX, rowY, portraitWidth, portraitHeight);
            g.drawImage(this.portrait, startX, rowY, 20);
            int columnX = portraitX + portraitWidth;
            columnX += 2;
            g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            g.drawString(this.card.name, columnX, rowY, 20);
            // drawNumber's return value moves columnX on, so icons[0] lands right after the
            // number.
            columnX += GameCanvas.font.stringWidth(this.card.name) + 4;
            columnX += this.game.drawNumber(this.values[0], columnX, rowY + iconOffsetY, 1);
            g.drawImage(this.icons[0], columnX, rowY + GameCanvas.halfLineHeight, 6);
            rowY += portraitHeight + 2;

            // Three 16x16 slot boxes sit 18 px apart. The selected box is filled with 13311 and
            // the others with 11184810, and an item image, if any, is drawn over its box.
            for(int i = 0; i < 3; ++i) {
                if (this.selectedSlot == i) {
                    g.setColor(13311);
                } else {
                    g.setColor(11184810);
                }

                g.fillRect(startX + i * 18, rowY, 16, 16);
                if (this.slotImages[i] != null) {
                    g.drawImage(this.slotImages[i], startX + i * 18, rowY, 20);
                }
            }

            g.setColor(13311);
            rowY += 16;
            rowY += 2;
            columnX = startX;
            g.drawImage(this.icons[1], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[1].getWidth() + 2;
            // This is the hp bar, whose fill length in pixels equals card.hp. The number is placed
            // 104 px from the bar's left edge, just past its border.
            drawFramedBox(columnX, rowY + 4, 100, 10, this.card.hp, 39219, 16711680, g);
            columnX += 104;
            this.game.drawNumber(this.values[1], columnX, rowY + iconOffsetY, 1);
            // Each stat row advances rowY by 14 px.
            rowY += 13;
            ++rowY;
            columnX = startX;
            g.drawImage(this.icons[2], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[2].getWidth() + 2;
            drawFramedBox(columnX, rowY + 4, 100, 10, this.card.mp, 39219, 13311, g);
            columnX += 104;
            this.game.drawNumber(this.values[2], columnX, rowY + iconOffsetY, 1);
            rowY += 13;
            ++rowY;
            columnX = startX;
            g.drawImage(this.icons[3], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[3].getWidth() + 2;
            this.game.drawNumber(this.values[3], columnX, rowY + iconOffsetY, 1);
            rowY += 13;
            ++rowY;
            columnX = startX;
            g.drawImage(this.icons[4], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[4].getWidth() + 2;
            this.game.drawNumber(this.values[4], columnX, rowY + iconOffsetY, 1);
            // The right column starts at startX plus half the screen width, minus 8.
            columnX = startX + (this.canvas.screenWidth >> 1) - 8;
            g.drawImage(this.icons[5], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[5].getWidth() + 2;
            this.game.drawNumber(this.values[5], columnX, rowY + iconOffsetY, 1);
            rowY += 13;
            ++rowY;
            columnX = startX;
            // The lower rows pair values 7 with 8, 9 with 10 and 11 with 12, then 6 with gold, so
            // values[6] comes last even though its index is lower.
            g.drawImage(this.icons[7], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[7].getWidth() + 2;
            this.game.drawNumber(this.values[7], columnX, rowY + iconOffsetY, 1);
            columnX = startX + (this.canvas.screenWidth >> 1) - 8;
            g.drawImage(this.icons[8], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[8].getWidth() + 2;
            this.game.drawNumber(this.values[8], columnX, rowY + iconOffsetY, 1);
            rowY += 13;
            ++rowY;
            columnX = startX;
            g.drawImage(this.icons[9], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[9].getWidth() + 2;
            this.game.drawNumber(this.values[9], columnX, rowY + iconOffsetY, 1);
            columnX = startX + (this.canvas.screenWidth >> 1) - 8;
            g.drawImage(this.icons[10], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[10].getWidth() + 2;
            this.game.drawNumber(this.values[10], columnX, rowY + iconOffsetY, 1);
            rowY += 13;
            ++rowY;
            columnX = startX;
            g.drawImage(this.icons[11], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[11].getWidth() + 2;
            this.game.drawNumber(this.values[11], columnX, rowY + iconOffsetY, 1);
            columnX = startX + (this.canvas.screenWidth >> 1) - 8;
            g.drawImage(this.icons[12], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[12].getWidth() + 2;
            this.game.drawNumber(this.values[12], columnX, rowY + iconOffsetY, 1);
            rowY += 13;
            ++rowY;
            columnX = startX;
            g.drawImage(this.icons[6], columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.icons[6].getWidth() + 2;
            this.game.drawNumber(this.values[6], columnX, rowY + iconOffsetY, 1);
            columnX = startX + (this.canvas.screenWidth >> 1) - 8;
            // Gold is read from game on every frame rather than from values, so it follows changes
            // made after setCard.
            g.drawImage(this.coinIcon, columnX, rowY + GameCanvas.halfLineHeight, 6);
            columnX += this.coinIcon.getWidth() + 2;
            this.game.drawNumber(this.game.gold + "", columnX, rowY + iconOffsetY, 1);
            // The menu and pager are painted after the stats so they sit on top, with the clip
            // reset to the full screen first.
            if (this.subMenu != null && this.subMenu.visible) {
                g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                this.subMenu.animate();
                this.subMenu.paint(g);
                // Any value other than 46, or a hidden menu, hides the pager.
                if (this.subMenu.getValue() == 46) {
                    // descriptionShown keeps the text from being reset to its first page on every
                    // frame while the menu stays at 46.
                    if (!this.descriptionShown) {
                        this.descriptionShown = true;
                        this.descriptionPager.resetSlide();
                        this.descriptionPager.setText(this.slotTexts[this.selectedSlot], 3, true);
                        this.descriptionPager.visible = true;
                    }

                    g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                    // keys 3 and 9 page through the slot description, one page a press
                    int key = this.canvas.pollKey();
                    if (key == 51) {
                        this.descriptionPager.prevPage();
                        this.canvas.resetKeys();
                    } else if (key == 57) {
                        this.descriptionPager.nextPage();
                        this.canvas.resetKeys();
                    }

                    this.descriptionPager.animate();
                    this.descriptionPager.paint(g);
                } else {
                    this.hideDescription();
                }
            } else {
                this.hideDescription();
            }
        }

    }
}
