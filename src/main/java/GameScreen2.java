/*
 * Drives the menu and in-game pages as one node that holds a single child page at a time.
 * showScreen looks up the page node for a mode number, lays it out, binds its widgets and can
 * record the mode on a small history stack, which popScreen walks back. Key presses are routed by
 * screenMode to one handler per page, while handleKeyRepeat runs each tick to animate the shop
 * carousel, expire timed pages and set the next pending message bits. Game progress lives in the
 * GameData object shared with the host. Confirmations go through popups pushed on the host; their
 * answers come back through handleEvent and are applied according to the current mode and the
 * flags set before the popup was pushed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Menu and in-game pages: main menu, options, high scores, name entry,
 * the shop, the map and the timed message pages.
 *
 * <p>Use {@link #showScreen(int, boolean)} to navigate; it keeps a
 * {@link #history} stack so Back returns to the previous page.
 */
public final class GameScreen2 extends GroupNode {

    /**
     * Reads the GameData shared with the host and asks the host to check its save file before any
     * page exists. screenMode and currentLayout start at -1, meaning no page is shown and no
     * layout is applied, so the first showScreen always runs setLayout and paint skips the
     * background fill until then. screenId 1001 is this node's id, the same number several tick
     * handlers pass to host.awardBit.
     */
    public GameScreen2(GameScreen host) {
        super(host, 0);
        this.host = host;
        this.gameState = this.host.gameData;
        host.checkSaveFile();
        this.currentScreen = null;
        this.screenMode = -1;
        this.scoreLabels = null;
        this.valueLabels = null;
        this.hintLabel = null;
        this.historyDepth = 0;
        this.bottomBar = null;
        this.currentLayout = -1;
        this.pendingSave = false;
        this.screenId = 1001;
        for (int i = 0; i < 9; i++) {
            this.digitImages[i] = null;
        }

        this.confirmingQuit = false;
        this.confirmingReset = false;
        for (int i = 0; i < 5; i++) {
            this.savedSettings[i] = 0;
        }
    }

    /**
     * Fills the constant tables, then prepares the child nodes through super.prepare before the
     * font is fetched from the host. Unless ClipCanvas.soundState is already 1, sound resource 168
     * is loaded into slot 0 and, while host.soundOn is false, started with playSound(0, -1).
     * pendingScreen is cleared so no page waits to be resumed after name entry.
     */
    public final void prepare() throws IOException {
        // prices of the next map locations
        this.scoreThresholds[0] = 150;
        this.scoreThresholds[1] = 300;
        this.scoreThresholds[2] = 500;
        this.scoreThresholds[3] = 750;
        this.scoreThresholds[4] = 1000;
        this.pointPositions[0][0] = 84;
        this.pointPositions[0][1] = 57;
        this.pointPositions[1][0] = 58;
        this.pointPositions[1][1] = 78;
        this.pointPositions[2][0] = 23;
        this.pointPositions[2][1] = 83;
        this.pointPositions[3][0] = 21;
        this.pointPositions[3][1] = 39;
        this.pointPositions[4][0] = 46;
        this.pointPositions[4][1] = 12;
        this.pointPositions[5][0] = 99;
        this.pointPositions[5][1] = 25;
        this.pointPositions[6][0] = 108;
        this.pointPositions[6][1] = 80;
        // string ids of the sound mode labels
        this.iconIds[0] = 124;
        this.iconIds[1] = 125;
        this.iconIds[2] = 126;
        super.prepare();
        this.font = this.host.getFont(0);
        if (ClipCanvas.soundState != 1) {
            ClipCanvas.loadSound(168, 0, 0, false);
            if (!this.host.soundOn) {
                ClipCanvas.playSound(0, -1);
            }
        }

        this.pendingScreen = -1;
    }

    /**
     * Runs once per tick with the current time, which drives the timed pages, the blink and the
     * shop slide. A set host.vibrateOn flag comes first: it is cleared and the main menu (mode 1)
     * opens with a fresh history. Otherwise soft keys are restored when this node becomes active
     * again, timed pages are advanced, and then per-mode work is done for modes 11, 21, 13, 14, 12
     * and 15.
     */
    public final void handleKeyRepeat(int time) throws IOException {
        if (this.host.vibrateOn) {
            this.host.vibrateOn = false;
            this.clearHistory();
            this.showScreen(1, true);
            return;
        }

        // wasActive holds whether this node was the active screen on the previous tick, so the
        // soft keys are set again only on the tick where it returns to the top, for example after
        // a popup that set its own keys has closed.
        if (!this.wasActive && ((BaseCanvas) this.host).activeScreen == this) {
            this.updateSoftKeys(this.screenMode);
        }

        this.wasActive = ((BaseCanvas) this.host).activeScreen == this;
        // timed message pages close themselves and scroll their title
        if (this.screenMode >= 18 && this.textDuration != -1) {
            int elapsed;
            // Pages of mode 18 and above close through goBack once the time since setLayout
            // exceeds textDuration; a duration of -1, as layout 3 has, keeps them open.
            if ((elapsed = time - this.textStartTime) > this.textDuration) {
                this.goBack();
                return;
            }

            if (this.titleText != null) {
                // The title starts 64 pixels past the right edge and moves one pixel left every 32
                // time units. With a width of 176 and a 100-pixel title, setLayout gives a
                // duration of (176 + 100 + 128) << 5 = 12928, and at that time textX is 240 - 404
                // = -164, so the title has fully left the screen when the page closes.
                this.textX = this.getWidth() + 64 - (elapsed >> 5);
                this.resetClip();
            }
        }

        // The name entry dialog gets ticks only while this node is ClipCanvas.activeScreen;
        // otherwise it is marked inactive so it does not react while another screen is above it.
        if (this.screenMode == 11) {
            if (ClipCanvas.activeScreen == this) {
                this.dialog.active = true;
                this.dialog.handleKeyRepeat(time);
                return;
            }

            this.dialog.active = false;
            return;
        }

        if (this.screenMode == 21) {
            // Bit 10 of the time flips every 1024 units, so detailPanel blinks with a period of
            // 2048; it is forced hidden while another screen is active, and the clip is reset only
            // when the visibility actually changes.
            boolean blink = (time >> 10 & 1) != 0;
            if (ClipCanvas.activeScreen != this) {
                blink = false;
            }

            if (this.detailPanel.visible != blink) {
                this.detailPanel.visible = blink;
                this.resetClip();
                return;
            }
        } else if (this.screenMode == 13) {
            this.host.awardBit(1001);
            return;
        } else if (this.screenMode == 14) {
            // slide animation between shop items
            int elapsed = time - this.lastTick;
            // The step grows with the time since the last tick, so the slide speed does not depend
            // on how often ticks arrive. lastTick is updated at the end of every mode 14 tick,
            // even when no slide runs, so a slide that starts later does not take one huge first
            // step.
            int step = BaseCanvas.fixedMul(205887, BaseCanvas.fixedMul(BaseCanvas.toFixed(elapsed), 66));
            // slideDirection is plus or minus 1 while the current item moves out and plus or minus
            // 2 while the next one moves in; slideDelta holds the distance still to go and slideX
            // the distance moved, both fixed-point, with 51472 as the full distance of one phase.
            if (this.slideDirection != 0) {
                this.resetClip();
                if (Math.abs(this.slideDelta) > step) {
                    if (this.slideDirection > 0) {
                        this.slideDelta -= step;
                        this.slideX += step;
                    } else {
                        this.slideDelta += step;
                        this.slideX -= step;
                    }
                } else {
                    // When the remaining distance fits in one step the phase ends. After the
                    // second phase everything returns to rest; after the first, the selector moves
                    // in the slide direction past items isOptionAvailable rejects, the labels are
                    // rebuilt, and the new item starts a full distance on the opposite side so it
                    // slides into the centre.
                    boolean forward = this.slideDirection > 0;
                    if (Math.abs(this.slideDirection) == 2) {
                        this.slideDelta = 0;
                        this.slideX = 0;
                        this.slideDirection = 0;
                    } else {
                        // isOptionAvailable accepts items 1 to 4 in every state, so this loop ends
                        // as soon as the selector reaches one of them; sold-out upgrades or a full
                        // health item only add iterations.
                        do {
                            if (forward) {
                                this.optionSelector.selectNext();
                            } else {
                                this.optionSelector.selectPrevious();
                            }
                        } while (!this.isOptionAvailable(this.optionSelector.selectedIndex));

                        this.updateShopLabels();
                        if (forward) {
                            ++this.slideDirection;
                            this.slideX = -51472;
                            this.slideDelta = 51472;
                        } else {
                            --this.slideDirection;
                            this.slideX = 51472;
                            this.slideDelta = -51472;
                        }
                    }
                }
            }

            this.lastTick = time;
            return;
        } else if (this.screenMode == 12) {
            if (this.host.isTopScreen(this)) {
                this.host.awardBit(1001);
            }

            if (this.host.isTopScreen(this)) {
                // queue the next tutorial message that has not been shown yet
                int before = this.gameState.pendingMessages;
                if ((this.gameState.shownMessages & 536870912) == 0) {
                    this.gameState.pendingMessages |= 536870912;
                } else if ((this.gameState.shownMessages & 134217728) == 0) {
                    this.gameState.pendingMessages |= 134217728;
                } else if (this.gameState.careerActive && this.gameState.day > 5) {
                    if ((this.gameState.shownMessages & 1073741824) == 0) {
                        this.gameState.pendingMessages |= 1073741824;
                    } else if (this.gameState.day > 10) {
                        if ((this.gameState.shownMessages & Integer.MIN_VALUE) == 0) {
                            this.gameState.pendingMessages |= Integer.MIN_VALUE;
                        } else if (this.gameState.day > 15 && (this.gameState.shownMessages & 268435456) == 0) {
                            this.gameState.pendingMessages |= 268435456;
                        }
                    }
                }

                // The page, hidden by showScreen, becomes visible only on a tick that added no
                // bit. A requested retry then pushes popup 1006, and a career that is not active
                // or is over drops the saved game and returns to the main menu with a fresh
                // history.
                if (before == this.gameState.pendingMessages) {
                    if (!this.currentScreen.visible) {
                        this.currentScreen.visible = true;
                        this.clipTo(this.currentScreen);
                    }

                    if (this.host.isTopScreen(this)) {
                        if (this.retryRequested) {
                            this.host.pushScreen(1006, this, false);
                            return;
                        }

                        if (!this.gameState.careerActive || this.gameState.gameOver) {
                            this.gameState.hasSavedGame = false;
                            this.clearHistory();
                            this.showScreen(1, true);
                            return;
                        }
                    }
                }
            }
        } else if (this.screenMode == 15) {
            this.host.awardBit(1001);
            if (this.host.isTopScreen(this)) {
                // On page 15, applyItemUse set a message when the page opened; pressPending then
                // means a purchase popup is still to be shown.
                if (this.pressPending) {
                    this.pressPending = false;
                    this.host.pushScreen(1005, this, false);

                    // The popup is pushed and the host screens are updated in a loop until none is
                    // active, so this tick returns only after the popup has been answered and
                    // handleEvent has applied the result.
                    do {
                        this.host.updateScreens(2);
                    } while (this.host.isScreenActive());

                    return;
                }

                // Until bit 64 is in shownMessages, applyItemUse runs again on each tick; this is
                // how the first visit moves from message 2048 to message 64 and unlocks the second
                // location. Afterwards the page closes through popScreen.
                if ((this.gameState.shownMessages & 64) == 0) {
                    this.applyItemUse();
                    return;
                }

                this.popScreen();
                return;
            }
        }
    }

    public final boolean handleKeyPress(int keyCode, int action) throws IOException {
        // Dispatches on screenMode to the page handlers; every path returns true, so the key
        // always counts as handled. Modes without a case, such as 0 and 4, reach the final return
        // without doing anything.
        switch (this.screenMode) {
            case 1:
                return this.handleMainKey(action);
            case 2:
                return this.handleNewGameKey(action);
            case 3:
                return this.handleSettingsKey(action);
            case 6:
            case 7:
                return this.handleDialogKey(action);
            case 8:
                return this.handleScoreKey(action);
            case 11:
                return this.handleNameEntry(keyCode, action);
            case 12:
                return this.handleMenuKey(action);
            case 13:
                return this.handleMapKey(action);
            case 14:
                return this.handleSpinKey(action);
            case 15:
                return this.handleBack();
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // Keys arriving before timeoutLimit, 150 time units after the layout started, are
                // dropped. Action 2097152 closes the page through goBack; action 4194304 resumes
                // the host on modes 18 to 21, opens the map with a fresh history from mode 22 and
                // does nothing on 23 to 25; any other action closes only mode 21.
                if (BaseCanvas.currentTime() > this.timeoutLimit) {
                    switch (action) {
                        case 2097152:
                            this.goBack();
                            break;
                        case 4194304:
                            if (this.screenMode <= 21) {
                                this.host.onResume();
                                break;
                            }

                            if (this.screenMode == 22) {
                                this.clearHistory();
                                this.showScreen(13, true);
                            }
                            break;
                        default:
                            if (this.screenMode == 21) {
                                this.goBack();
                            }
                            break;
                    }
                }
                break;
            case 26:
                if (action == 2097152) {
                    this.host.onResume();
                }
                return true;
            case 31:
                switch (action) {
                    case 16384:
                        this.menu.selectPrevious();
                        break;
                    case 32768:
                        this.menu.selectNext();
                        break;
                    case 65536:
                    case 2097152:
                        // The selected row n picks string 6 + n as the language, so the rows must
                        // line up with those strings; showScreen preselects a row from the device
                        // locale.
                        BaseCanvas.setLanguage(BaseCanvas.getString(6 + this.menu.selectedIndex));
                        this.popScreen();
                        break;
                    case 4194304:
                        ClipCanvas.quit();
                        break;
                    default:
                        break;
                }
                return true;
            default:
                break;
        }

        return true;
    }

    public final void paint(ClipCanvas canvas) {
        // Paints the layout background, the optional backdrop with its title, then the mode's own
        // drawing, and finally the child nodes through super.paint so page widgets sit on top. The
        // fill is skipped until the first layout has been applied.
        if (this.currentLayout != -1) {
            canvas.fillRect(null, this.savedBgColor);
        }

        if (this.backdrop != null) {
            canvas.drawImage(this.backdrop, this.backdropX, this.backdropY, 0);
            if (this.titleText != null) {
                // The scrolling title sits one font height plus 3 pixels above the bottom edge, at
                // the x that handleKeyRepeat computes from elapsed time.
                canvas.drawString(this.font, this.titleText, 2, 16777215, 0, this.textX, this.getHeight() - (this.titleHeight + 3));
            } else if (this.subtitleText != null) {
                canvas.drawString(this.font, this.subtitleText, 2, 16777215, 0, (this.getWidth() >> 1) - (this.subtitleWidth >> 1), this.getHeight() - (this.titleHeight + 3));
            }
        }

        if (this.screenMode == 14) {
            // The shop tiles the background image over the whole node, then draws a carousel of
            // item images clipped to five slots centred on screen.
            for (int x = 0; x < this.getWidth(); x += this.tileImage.getWidth()) {
                for (int y = 0; y < this.getHeight(); y += this.tileImage.getHeight()) {
                    canvas.drawImage(this.tileImage, x, y, 0);
                }
            }

            Image image = this.digitImages[this.optionSelector.selectedIndex];
            int spacing = image.getWidth() + 3;
            // Java shifts bind weaker than subtraction, so this is (width - imageWidth) >> 1,
            // which centres the selected image; the same pattern centres several other elements in
            // this file.
            int left = this.getWidth() - image.getWidth() >> 1;
            int count = 3;
            Rect clip = new Rect();
            canvas.saveClip();
            clip.y = 0;
            clip.height = this.getHeight();
            clip.width = spacing * 5;
            clip.x = this.getWidth() - clip.width >> 1;
            canvas.clipRect(clip);
            // slideX divided by the full distance 51472 gives a fraction between -1 and 1, scaled
            // by half a slot. With a 40-pixel slot, a finished first phase has moved the row 20
            // pixels left; the next item then starts 20 pixels right of centre and slides back to
            // it.
            int offset = left - BaseCanvas.fromFixed(BaseCanvas.fixedMul(BaseCanvas.fixedDiv(this.slideX, 51472), BaseCanvas.toFixed(spacing >> 1)));
            // At rest the selected image is drawn 8 pixels below its neighbours; during a slide it
            // joins their row, and one more neighbour is drawn on each side to fill the gap the
            // movement opens.
            if (this.slideDirection == 0) {
                canvas.drawImage(image, offset, 40, 0);
            } else {
                count++;
                canvas.drawImage(image, offset, 32, 0);
            }

            // neighbours to the right, wrapping around the item list
            int index = this.optionSelector.selectedIndex;
            int drawn = 1;
            while (drawn < count) {
                // Walks right past unavailable items. Index 9 fails isOptionAvailable and is
                // turned into -1, so the next increment wraps to 0; when few items remain, the
                // same images can appear on both sides.
                while (true) {
                    index++;
                    if (this.isOptionAvailable(index)) {
                        canvas.drawImage(this.digitImages[index], offset + drawn * spacing, 32, 0);
                        drawn++;
                        break;
                    }

                    if (index >= 9) {
                        index = -1;
                    }
                }
            }

            // neighbours to the left
            int leftIndex = this.optionSelector.selectedIndex;
            int leftDrawn = 1;
            while (leftDrawn < count) {
                // Walks left the same way: -1 fails isOptionAvailable and becomes 9, so the next
                // decrement lands on 8.
                while (true) {
                    leftIndex--;
                    if (this.isOptionAvailable(leftIndex)) {
                        canvas.drawImage(this.digitImages[leftIndex], offset - leftDrawn * spacing, 32, 0);
                        leftDrawn++;
                        break;
                    }

                    if (leftIndex < 0) {
                        leftIndex = 9;
                    }
                }
            }

            canvas.restoreClip();
            // The expression is (height - dividerHeight) >> 2, putting both arrows a quarter of
            // the free height down; the right one sits 1 pixel in from the right edge.
            int arrowY = this.getHeight() - this.divider.getHeight() >> 2;
            if (this.slideDirection != 0) {
                BaseCanvas.currentTime();
            }

            canvas.drawImage(this.divider, 1, arrowY, 0);
            canvas.drawImage(this.divider, this.getWidth() - (this.divider.getWidth() + 1), arrowY, Integer.MIN_VALUE);
        } else {
            int textColor = 16777215;
            int outlineColor = 1074122;
            if (this.screenMode == 13) {
                // The map is drawn in a 155 by 117 frame inside a viewport of at most 155 by 151
                // pixels that starts 34 pixels down and is shrunk to fit the page.
                Rect area;
                (area = new Rect()).width = 155;
                area.height = 151;
                area.x = this.currentScreen.getWidth() - area.width >> 1;
                area.y = 34;
                // On a narrow page the viewport is trimmed equally on both sides. With a width of
                // 128, x is (128 - 155) >> 1 = -14, so the width becomes 155 - 28 = 127 and x
                // becomes 0.
                if (area.x < 0) {
                    area.width += area.x << 1;
                    area.x = 0;
                }

                int maxHeight = this.currentScreen.getHeight() - 34;
                if (area.height > maxHeight) {
                    area.height = maxHeight;
                }

                canvas.saveClip();
                canvas.fillRect(null, 7642061);
                if (canvas.clipRect(area)) {
                    // Top-left corners of the map spots in frame coordinates, indexed by location;
                    // entries 6 to 8 are the possible bonusLocation values.
                    int[][] spots = new int[][]{{89, 63}, {17, 83}, {18, 26}, {78, 0}, {124, 25}, {126, 87}, {100, 80},
                            {21, 62}, {100, 15}};
                    int spotX = spots[this.gameState.location][0];
                    int spotY = spots[this.gameState.location][1];
                    // The frame is first centred in the viewport, then shifted so the 24-pixel
                    // square of the current location lies inside it. With viewport x 0 and width
                    // 127, the origin is -14; location 4 at x 124 lands at 110, whose right side
                    // 134 passes 127, so the origin moves 7 more pixels left.
                    int originX = area.x + (area.width - 155 >> 1);
                    int originY = area.y + (area.height - 117 >> 1);
                    int screenX = originX + spotX;
                    int screenY = originY + spotY;
                    // keep the current location inside the visible area
                    if (screenX < area.x) {
                        originX -= screenX - area.x;
                    } else if (screenX + 24 > area.x + area.width) {
                        originX -= screenX + 24 - (area.x + area.width);
                    }

                    if (screenY < area.y) {
                        originY -= screenY - area.y;
                    } else if (screenY + 24 > area.y + area.height) {
                        originY -= screenY + 24 - (area.y + area.height);
                    }

                    canvas.translate(originX, originY);
                    int mapX = 155 - this.mapImage.getWidth() >> 1;
                    int mapY = 117 - this.mapImage.getHeight() >> 1;
                    canvas.drawImage(this.mapImage, mapX, mapY, 0);
                    // Spot 0 gets no marker of its own. Spot 6 stands for the bonus location and
                    // is drawn at the bonusLocation coordinates only when one exists; spots 1 to 5
                    // show the visited marker once unlocked. The current location's marker follows
                    // its spot's marker, with a different image during a career.
                    for (int spot = 0; spot < 7; spot++) {
                        int x = spots[spot][0];
                        int y = spots[spot][1];
                        if (spot != 0) {
                            Image marker = null;
                            if (spot == 6) {
                                if (this.gameState.bonusLocation != -1) {
                                    x = spots[this.gameState.bonusLocation][0];
                                    y = spots[this.gameState.bonusLocation][1];
                                    marker = this.markerSpecial;
                                }
                            } else if (spot < this.gameState.unlockedLocations) {
                                marker = this.markerVisited;
                            }

                            if (marker != null) {
                                canvas.drawImage(marker, x, y, 0);
                            }
                        }

                        if (spot == this.gameState.location) {
                            if (this.gameState.careerActive) {
                                canvas.drawImage(this.markerActive, x, y, 0);
                            } else {
                                canvas.drawImage(this.markerPlain, x, y, 0);
                            }
                        }
                    }

                    // Undoes the translate so the location name and the date line are drawn in
                    // screen coordinates.
                    canvas.translate(-originX, -originY);
                }

                canvas.restoreClip();
                // Location names are strings 43 onward, indexed by location, centred one font
                // height plus 1 down.
                String name = BaseCanvas.getString(43 + this.gameState.location);
                int height = this.font.getHeight();
                int stringWidth = this.font.stringWidth(name);
                int nameX = this.getWidth() - stringWidth >> 1;
                canvas.drawString(this.font, name, 2, textColor, outlineColor, nameX, height + 1);
            }

            // The date and credit line appears on the map, on page 15, and on the in-game menu
            // only while its menu is visible.
            if ((this.screenMode == 13 || this.screenMode == 15 || this.screenMode == 12) && (this.screenMode != 12 || this.menu.visible)) {
                String date;
                // day is zero-based and split into two 30-day spans shown with strings 20 and 21;
                // day 45, for example, shows string 21 followed by 16. From day 61 on, string 22
                // is shown alone.
                if (this.gameState.day < 30) {
                    date = BaseCanvas.getString(20) + " " + (this.gameState.day + 1) + ", 1974";
                } else if (this.gameState.day < 61) {
                    date = BaseCanvas.getString(21) + " " + (this.gameState.day + 1 - 30) + ", 1974";
                } else {
                    date = BaseCanvas.getString(22);
                }

                canvas.drawString(this.font, date, 2, textColor, outlineColor, 1, 1);
                String credits = "" + this.gameState.credits + " Cr";
                int stringWidth = this.font.stringWidth(credits);
                // Credits are right-aligned: x is width - (5 + textWidth) plus 3, leaving 2 pixels
                // to the right edge.
                int creditsX = this.getWidth() - (5 + stringWidth);
                canvas.drawString(this.font, credits, 2, textColor, outlineColor, creditsX + 3, 1);
            }
        }

        super.paint(canvas);
    }

    public final boolean handleEvent(int event, int arg, Object data) throws IOException {
        // Handles popup traffic: event 4098 asks which message a popup should show, and events
        // 4101, 4102 and 4103 carry the answer. Each answer first restores this page's soft keys,
        // then acts according to screenMode and the flags set before the popup was pushed.
        switch (event) {
            case 4098: {
                // a confirmation popup asks for its message and soft key
                GroupNode popup;
                // Only popups with id 1005 or 1006 are answered; any other sender is ignored.
                if ((popup = (GroupNode) data).screenId != 1005 && popup.screenId != 1006) {
                    break;
                }

                // Modes that set nothing leave -1 in both values; the chosen message and soft key
                // label go back to the popup as event 4100.
                int messageId = -1;
                int cancelLabel = -1;
                switch (this.screenMode) {
                    case 0:
                    case 3:
                        messageId = 123;
                        break;
                    case 1:
                        // On the main menu one popup serves three cases, told apart by
                        // confirmingQuit, confirmingReset or neither, each with its own message.
                        if (this.confirmingQuit) {
                            messageId = 139;
                            cancelLabel = 150;
                            break;
                        }

                        if (this.confirmingReset) {
                            messageId = 138;
                            cancelLabel = 150;
                            break;
                        }

                        messageId = 107;
                        cancelLabel = 150;
                        break;
                    case 11:
                        messageId = 42;
                        break;
                    case 12:
                        if (this.retryRequested) {
                            messageId = 132;
                            break;
                        }

                        messageId = 135;
                        cancelLabel = 150;
                        break;
                    case 14:
                        messageId = 25;
                        cancelLabel = 150;
                        break;
                    case 15:
                        messageId = 26;
                        cancelLabel = 150;
                        break;
                    default:
                        break;
                }

                popup.handleEvent(4100, messageId, new Integer(cancelLabel));
                break;
            }
            case 4101:
                this.updateSoftKeys(this.screenMode);
                // Modes 0 and 3 skip this block and reach the code after it, which turns sound on
                // and closes the page.
                if (this.screenMode != 3 && this.screenMode != 0) {
                    if (this.screenMode == 1) {
                        if (this.confirmingQuit) {
                            this.confirmingQuit = false;
                            // Continuing a saved game opens the in-game menu when tripResult is
                            // -1, 1 or 2; any other value hands control to host screen 1002.
                            switch (this.gameState.tripResult) {
                                case -1:
                                case 1:
                                case 2:
                                    this.showScreen(12, true);
                                    break;
                                default:
                                    this.host.pushScreen(1002, null, true);
                                    break;
                            }
                            break;
                        }

                        // Confirming the reset drops the saved game and opens the new-game page
                        // (mode 2), where a difficulty is chosen.
                        if (this.confirmingReset) {
                            this.confirmingReset = false;
                            this.gameState.hasSavedGame = false;
                            this.showScreen(2, true);
                            break;
                        }

                        // With neither flag set, the popup came from the main menu's extra rows or
                        // its 4194304 action, and confirming opens page 26.
                        this.showScreen(26, true);
                        break;
                    }

                    if (this.screenMode == 12) {
                        // Confirming a retry restarts at location 0 with no credits, full health
                        // and no bonus location, and clears scoreEligible so applyMultiplier and
                        // handleOutcome no longer offer a high score entry for this run.
                        if (this.retryRequested) {
                            this.retryRequested = false;
                            this.gameState.scoreEligible = false;
                            this.gameState.credits = 0;
                            this.gameState.health = this.gameState.maxHealth;
                            this.gameState.location = 0;
                            this.gameState.bonusLocation = -1;
                            break;
                        }

                        // Otherwise leaving the in-game menu first asks for a name when
                        // applyMultiplier found a new high score; pendingScreen 17 makes
                        // handleNameEntry record it and resumePending show the table. Name entry
                        // is opened without a history entry.
                        if (this.pendingSave) {
                            this.pendingScreen = 17;
                            this.showScreen(11, false);
                            break;
                        }

                        this.clearHistory();
                        this.showScreen(1, true);
                        break;
                    }

                    if (this.screenMode == 15) {
                        // pay for the next location
                        switch (this.gameState.unlockedLocations - 1) {
                            case 1:
                                if (this.gameState.credits >= this.scoreThresholds[0]) {
                                    this.gameState.credits -= this.scoreThresholds[0];
                                    this.gameState.unlockedLocations++;
                                    this.gameState.pendingMessages |= 1048576;
                                    break;
                                }

                                this.gameState.pendingMessages |= 128;
                                break;
                            case 2:
                                if (this.gameState.credits >= this.scoreThresholds[1]) {
                                    this.gameState.credits -= this.scoreThresholds[1];
                                    this.gameState.unlockedLocations++;
                                    this.gameState.pendingMessages |= 2097152;
                                    break;
                                }

                                this.gameState.pendingMessages |= 128;
                                break;
                            case 3:
                                if (this.gameState.credits >= this.scoreThresholds[2]) {
                                    this.gameState.credits -= this.scoreThresholds[2];
                                    this.gameState.unlockedLocations++;
                                    this.gameState.pendingMessages |= 4194304;
                                    break;
                                }

                                this.gameState.pendingMessages |= 128;
                                break;
                            case 4:
                                if (this.gameState.credits >= this.scoreThresholds[3]) {
                                    this.gameState.credits -= this.scoreThresholds[3];
                                    this.gameState.unlockedLocations++;
                                    this.gameState.pendingMessages |= 8388608;
                                    break;
                                }

                                this.gameState.pendingMessages |= 128;
                                break;
                            case 5:
                                if (this.gameState.credits >= this.scoreThresholds[4]) {
                                    this.gameState.credits -= this.scoreThresholds[4];
                                    this.gameState.bonusLocation = 6 + ClipCanvas.random(3);
                                    this.gameState.pendingMessages |= 16777216;
                                    break;
                                }

                                this.gameState.pendingMessages |= 128;
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    if (this.screenMode == 14) {
                        // buy the selected shop item
                        this.buyPending = false;
                        this.gameState.credits -= this.cost;
                        switch (this.optionSelector.selectedIndex) {
                            case 0:
                                this.gameState.health += 25;
                                this.gameState.health = Math.min(this.gameState.health, this.gameState.maxHealth);
                                break;
                            case 1:
                                this.gameState.supplies[3] += this.stepSize;
                                break;
                            case 2:
                                this.gameState.supplies[4] += this.stepSize;
                                break;
                            case 3:
                                this.gameState.supplies[5] += this.stepSize;
                                break;
                            case 4:
                                this.gameState.supplies[2] += this.stepSize;
                                break;
                            case 5:
                                // Hull levels 1 and 2 raise maxHealth to 400 and 600 and refill
                                // health, which leaves the health item unavailable.
                                this.gameState.hullLevel++;
                                switch (this.gameState.hullLevel) {
                                    case 1:
                                        this.gameState.maxHealth = 400;
                                        break;
                                    case 2:
                                        this.gameState.maxHealth = 600;
                                        break;
                                    default:
                                        break;
                                }

                                this.gameState.health = this.gameState.maxHealth;
                                break;
                            case 6:
                                this.gameState.engineLevel++;
                                break;
                            case 7:
                                this.gameState.cargoLevel++;
                                break;
                            case 8:
                                this.gameState.shieldLevel++;
                                break;
                            default:
                                break;
                        }

                        // A purchase can make the selected item unavailable, such as a full repair
                        // or an upgrade reaching level 2, so the selector moves forward to an item
                        // the shop still offers before the labels are rebuilt.
                        while (!this.isOptionAvailable(this.optionSelector.selectedIndex)) {
                            this.optionSelector.selectNext();
                        }

                        this.updateShopLabels();
                        break;
                    }
                    break;
                }

                // Reached only in modes 0 and 3: turns sound on in GameData and on the host,
                // starts sound 0 while host.soundOn is false, and closes the page.
                this.gameState.soundEnabled = true;
                this.host.setSoundEnabled(true);
                if (!this.host.soundOn) {
                    this.host.playSound(0, -1);
                }

                this.popScreen();
                break;
            case 4102:
                this.updateSoftKeys(this.screenMode);
                if (this.screenMode != 3 && this.screenMode != 0) {
                    if (this.screenMode == 1) {
                        if (this.confirmingQuit) {
                            this.confirmingQuit = false;
                            // Declining the continue prompt on the main menu leads straight into a
                            // second popup about resetting the saved game.
                            this.confirmingReset = true;
                            this.host.pushScreen(1005, this, false);
                            break;
                        }

                        if (this.confirmingReset) {
                            this.confirmingReset = false;
                        }
                        break;
                    }

                    if (this.screenMode == 12) {
                        if (this.retryRequested) {
                            // Declining a retry ends the career, sets bit 512 and applies the
                            // difficulty multiplier. With a new high score, it is recorded under
                            // lastPlayerName when playerName is non-empty and the table opens;
                            // otherwise name entry opens first.
                            this.retryRequested = false;
                            this.gameState.careerActive = false;
                            this.gameState.pendingMessages |= 512;
                            this.applyMultiplier();
                            if (this.pendingSave) {
                                if (this.gameState.playerName != null && this.gameState.playerName.length() > 0) {
                                    this.recordScore(this.gameState.lastPlayerName);
                                    this.showScreen(8, true);
                                    break;
                                }

                                this.pendingScreen = 17;
                                this.showScreen(11, false);
                            }
                        }
                        break;
                    }

                    if (this.screenMode == 15) {
                        // Declining to buy a location on page 15 only sets bit 33554432.
                        this.gameState.pendingMessages |= 33554432;
                        break;
                    }

                    if (this.screenMode == 14) {
                        this.buyPending = false;
                        break;
                    }

                    // In name entry this answer closes the page, records the score under
                    // lastPlayerName and clears pendingSave.
                    if (this.screenMode == 11) {
                        this.popScreen();
                        this.recordScore(this.gameState.lastPlayerName);
                        this.pendingSave = false;
                    }
                    break;
                }

                // In modes 0 and 3 this answer turns sound off and closes the page.
                this.gameState.soundEnabled = false;
                this.host.setSoundEnabled(false);
                this.popScreen();
                break;
            case 4103:
                this.updateSoftKeys(this.screenMode);
                // Event 4103 resumes the host in mode 0 and closes the settings page without
                // changing sound in mode 3. On the main menu it clears both flags without the
                // reset prompt, and on page 15 and in the shop it acts like 4102.
                if (this.screenMode == 0) {
                    this.host.onResume();
                    break;
                }

                if (this.screenMode == 3) {
                    this.popScreen();
                    break;
                }

                if (this.screenMode == 1) {
                    if (this.confirmingQuit) {
                        this.confirmingQuit = false;
                        break;
                    }

                    if (this.confirmingReset) {
                        this.confirmingReset = false;
                    }
                    break;
                }

                if (this.screenMode == 15) {
                    this.gameState.pendingMessages |= 33554432;
                    break;
                }

                if (this.screenMode == 14) {
                    this.buyPending = false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    public final void pushHistory(int screen) {
        // The top entry is the page being shown, so popScreen returns to the entry below it; the
        // stack holds 16 entries.
        this.history[this.historyDepth++] = screen;
    }

    private void clearHistory() {
        // Only the depth is reset; old entries stay in the array until later pushes overwrite
        // them.
        this.historyDepth = 0;
    }

    private void popScreen() throws IOException {
        // Drops the current page from the history and shows the one below without pushing it
        // again, so history[depth - 1] remains the shown page. With history 1, 3, leaving settings
        // shows mode 1 at depth 1; when nothing remains, control passes to host screen 1002.
        if (--this.historyDepth > 0) {
            this.showScreen(this.history[this.historyDepth - 1], false);
        } else {
            this.host.pushScreen(1002, null, true);
        }

    }

    /**
     * Replaces the shown page with the page for mode. The old page stores its menu row (modes 1 to
     * 4) or releases its images (13, 14) and is released before the new one is looked up. The new
     * page is sized below the bottom bar for layout 8 or full screen otherwise, its widgets are
     * bound, and remember decides whether mode is pushed on the history.
     */
    public final void showScreen(int mode, boolean remember) throws IOException {
        // close the current page
        if (this.currentScreen != null) {
            switch (this.screenMode) {
                case 1:
                case 2:
                case 3:
                case 4:
                    this.savedSettings[this.screenMode - 1] = this.menu.selectedIndex;
                    break;
                case 13:
                    this.releaseIcons();
                    break;
                case 14:
                    this.releaseDigits();
                    break;
                default:
                    break;
            }

            // The old page's area is marked for repaint before release, and garbage is collected
            // so its images are freed before the next page loads its own.
            this.clipTo(this.currentScreen);
            this.currentScreen.release();
            this.currentScreen = null;
            this.screenMode = -1;
            BaseCanvas.collectGarbage();
        }

        // Layout 8 is the default boxed page under the bottom bar; every other layout is a
        // full-screen page whose background, backdrop and timer come from setLayout. Modes 22 to
        // 25 map to layouts 4 to 7, the pages with a scrolling title.
        int layout = 8;
        switch (mode) {
            case 0:
                this.currentScreen = (GroupNode) this.findById(-1819942039);
                break;
            case 1:
                this.currentScreen = (GroupNode) this.findById(651195677);
                break;
            case 2:
                this.currentScreen = (GroupNode) this.findById(-715292085);
                break;
            case 3:
                this.currentScreen = (GroupNode) this.findById(1288535858);
                break;
            case 6:
            case 7:
                this.currentScreen = (GroupNode) this.findById(1546217358);
                break;
            case 8:
                this.currentScreen = (GroupNode) this.findById(-436021340);
                break;
            case 11:
                this.currentScreen = (GroupNode) this.findById(1264980559);
                break;
            case 12:
                this.currentScreen = (GroupNode) this.findById(892854773);
                layout = 11;
                break;
            case 13:
                this.currentScreen = (GroupNode) this.findById(-1819942039);
                layout = 10;
                break;
            case 14:
                this.currentScreen = (GroupNode) this.findById(68519642);
                layout = 9;
                // Shop images are loaded on entry and dropped by releaseDigits when the page
                // closes; the slide state is reset and lastTick set to now so the first tick's
                // step is small.
                this.divider = BaseCanvas.loadImage(164, 8);
                this.tileImage = BaseCanvas.loadImage(164, 9);
                this.digitImages[0] = BaseCanvas.loadImage(164, 16);
                this.digitImages[4] = BaseCanvas.loadImage(164, 13);
                this.digitImages[1] = BaseCanvas.loadImage(164, 12);
                this.digitImages[2] = BaseCanvas.loadImage(164, 14);
                this.digitImages[3] = BaseCanvas.loadImage(164, 15);
                this.digitImages[5] = BaseCanvas.loadImage(164, 17);
                this.digitImages[6] = BaseCanvas.loadImage(164, 18);
                this.digitImages[7] = BaseCanvas.loadImage(164, 19);
                this.digitImages[8] = BaseCanvas.loadImage(164, 11);
                this.slideX = 0;
                this.slideDelta = 0;
                this.slideDirection = 0;
                this.lastTick = BaseCanvas.currentTime();
                this.buyPending = false;
                break;
            case 15:
                this.currentScreen = (GroupNode) this.findById(-1819942039);
                layout = 11;
                break;
            case 18:
                this.currentScreen = (GroupNode) this.findById(-751480856);
                layout = 0;
                break;
            case 19:
                this.currentScreen = (GroupNode) this.findById(-295604831);
                layout = 1;
                break;
            case 20:
                this.currentScreen = (GroupNode) this.findById(-2055556201);
                layout = 2;
                break;
            case 21:
                layout = 3;
                this.currentScreen = (GroupNode) this.findById(631925328);
                this.detailPanel = this.currentScreen.findById(-73663098);
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                this.currentScreen = (GroupNode) this.findById(-1819942039);
                layout = 0 + (mode - 18);
                break;
            case 26:
                this.currentScreen = (GroupNode) this.findById(-1783758825);
                layout = 12;
                break;
            case 31:
                this.currentScreen = (GroupNode) this.findById(-1645326376);
                break;
            default:
                break;
        }

        // The bottom bar's visibility follows the layout, and its area is repainted only when that
        // visibility changes.
        this.bottomBar = (SpriteNode) this.findById(1048566514);
        boolean barVisible;
        if (layout == 8) {
            this.currentScreen.resizeAndLayout(this.getWidth(), this.getHeight() - this.bottomBar.getHeight());
            this.currentScreen.setPosition(0, this.bottomBar.getHeight());
            barVisible = true;
        } else {
            this.currentScreen.resizeAndLayout(this.getWidth(), this.getHeight());
            this.currentScreen.setPosition(0, 0);
            barVisible = false;
        }

        if (barVisible != this.bottomBar.visible) {
            this.bottomBar.visible = barVisible;
            this.clipTo(this.bottomBar);
        }

        // menu is cleared so only pages that bind a MenuController below get the menu box
        // centring.
        this.menu = null;
        // setLayout runs only on a layout change, so the page timer and timeoutLimit restart only
        // then; two pages in a row with the same layout share one timer start.
        if (layout != this.currentLayout) {
            this.setLayout(layout);
        }

        if (remember) {
            this.pushHistory(mode);
        }

        // Soft keys follow the new mode although screenMode still holds -1 at this point.
        this.updateSoftKeys(mode);
        ClipCanvas.resetKeys();
        switch (mode) {
            case 1:
                // The main menu restarts sound 0 and clears host.soundOn when that flag is set,
                // then falls through to the shared menu lookup.
                if (this.host.soundOn) {
                    this.host.soundOn = false;
                    ClipCanvas.playSound(0, -1);
                }
            case 2:
            case 3:
            case 4:
            case 31:
                this.menu = (MenuController) this.currentScreen.findById(948629543);
                break;
            case 6:
            case 7: {
                this.messageLabel = (MenuItem) this.currentScreen.findById(351066823);
                this.hintLabel = (PauseScreen) this.currentScreen.findById(1112585163);
                // Modes 6 and 7 share one page and differ only in their strings; the text area
                // gets three quarters of the width and of the height left below the bar, less 6
                // pixels.
                this.messageLabel.setText(BaseCanvas.getString(mode == 6 ? 102 : 103), true);
                this.hintLabel.setText(BaseCanvas.getString(mode == 6 ? 143 : 142));
                int width = this.getWidth();
                int height = this.getHeight() - this.bottomBar.getHeight() - 6;
                this.hintLabel.resizeAndLayout(width * 3 >> 2, height * 3 >> 2);
                break;
            }
            case 8:
                this.scoreLabels = (PauseScreen) this.currentScreen.findById(-1539426565);
                this.valueLabels = (PauseScreen) this.currentScreen.findById(-1887763468);
                this.refreshScoreLists();
                break;
            case 12: {
                ((SpriteNode) this.currentScreen.findById(1048566514)).setInsets(0, 4 + this.font.getHeight());
                // The in-game menu's inner bar gets an inset of 4 plus one font height, the height
                // of the date line that paint draws for this mode.
                this.menu = (MenuController) this.currentScreen.findById(948629543);
                break;
            }
            case 14:
                this.optionSelector = (MapLoader) this.currentScreen.findById(-464452330);
                // The shop opens on the health item when health is below maximum and on item 1
                // otherwise, so it never opens on an unavailable entry.
                if (this.gameState.health < this.gameState.maxHealth) {
                    this.optionSelector.selectIndex(0);
                } else {
                    this.optionSelector.selectIndex(1);
                }

                this.updateShopLabels();
                break;
            default:
                break;
        }

        this.currentScreen.validate();
        // screenMode changes only after the page is bound and validated; until here handlers would
        // see -1.
        this.screenMode = mode;
        if (layout == 8) {
            // Centres the page between the bar and the bottom. With a height of 208, a bar of 20
            // and a page of 150, y is (20 + 208 - 150) >> 1 = 39, the same as 20 + (188 - 150) /
            // 2.
            this.currentScreen.setPosition(this.getWidth() - this.currentScreen.getWidth() >> 1, this.bottomBar.getHeight() + this.getHeight() - this.currentScreen.getHeight() >> 1);
        }

        if (this.menu != null) {
            // center the menu box in the free space
            GroupNode box = (GroupNode) this.currentScreen.findById(-1822582024);
            // Menu pages get their box enlarged by 20 pixels in each direction and centred in the
            // height left by a visible bar.
            int freeHeight = this.getHeight();
            if (this.bottomBar.visible) {
                freeHeight -= this.bottomBar.getHeight();
            }

            box.resizeAndLayout(box.getWidth() + 20, box.getHeight() + 20);
            int boxY = freeHeight - box.getHeight() >> 1;
            box.setPosition(this.getWidth() - box.getWidth() >> 1, boxY);
        }

        switch (mode) {
            case 0:
                this.host.pushScreen(1005, this, false);
                break;
            case 3:
                // Settings labels are refreshed from GameData, and lastBuildSetting keeps the
                // sound mode on entry so leaving can tell whether mode 2 was newly chosen.
                this.menu.setItemText(BaseCanvas.getString(this.gameState.vibrationEnabled ? 127 : 128), 0);
                this.menu.setItemText(BaseCanvas.getString(this.iconIds[this.gameState.soundMode]), 1);
                this.lastBuildSetting = this.gameState.soundMode;
                break;
            case 8: {
                GroupNode listBox = (GroupNode) this.currentScreen.findById(-584040351);
                this.messageLabel = (MenuItem) this.currentScreen.findById(351066823);
                // The list area shrinks by the message label when the page has one, and both lists
                // take the list height so their rows stay aligned.
                if (this.messageLabel != null) {
                    listBox.resizeAndLayout(listBox.getWidth(), this.currentScreen.getHeight() - this.messageLabel.getHeight());
                } else {
                    listBox.resizeAndLayout(listBox.getWidth(), this.currentScreen.getHeight());
                }

                this.scoreLabels.resizeAndLayout(this.scoreLabels.getWidth(), listBox.getHeight());
                this.valueLabels.resizeAndLayout(this.valueLabels.getWidth(), listBox.getHeight());
                break;
            }
            case 11:
                // The name dialog is looked up on this node rather than on the page and is
                // prefilled with the stored playerName.
                this.dialog = (DialogScreen) this.findById(-2146921549);
                this.dialog.setText(this.gameState.playerName);
                this.currentScreen.visible = true;
                this.currentScreen.resetClip();
                this.dialog.resetClip();
                break;
            case 12:
                // The in-game menu stays hidden until handleKeyRepeat finds no new message to set.
                // handleOutcome runs here and may call showScreen itself, replacing this page with
                // name entry while mode 12 stays on the history.
                this.currentScreen.visible = false;
                if ((this.gameState.shownMessages & 64) == 0) {
                    // grey out the map entry until it has been introduced
                    MenuItem mapItem;
                    (mapItem = this.menu.getItem(2)).textColor = 4144959;
                    mapItem.outlineColor = 2039583;
                }

                this.handleOutcome();
                break;
            case 13:
                this.loadIcons();
                break;
            case 14:
                this.updateShopLabels();
                break;
            case 15:
                this.applyItemUse();
                break;
            case 31: {
                // preselect the language of the device
                int language = 0;

                // A missing locale property makes startsWith throw, which the catch absorbs,
                // leaving row 0; otherwise the locale prefix picks rows 1 to 4.
                try {
                    String locale;
                    if ((locale = System.getProperty("microedition.locale")).startsWith("fr")) {
                        language = 1;
                    } else if (locale.startsWith("es")) {
                        language = 2;
                    } else if (locale.startsWith("it")) {
                        language = 3;
                    } else if (locale.startsWith("de")) {
                        language = 4;
                    }
                } catch (Exception ignored) {
                }

                this.menu.select(language);
                break;
            }
            default:
                break;
        }

        switch (mode) {
            // Modes 1, 3 and 4 reopen on the row stored when they were left, read through
            // screenMode, which equals mode by now; the new-game menu always starts on row 1.
            case 1:
            case 2:
            case 3:
            case 4:
                if (mode != 2) {
                    this.menu.select(this.savedSettings[this.screenMode - 1]);
                    break;
                }

                this.menu.select(1);
                break;
            default:
                break;
        }

        // Marks the whole new page for repaint.
        this.clipTo(this.currentScreen);
    }

    /**
     * Actions 16384 and 32768 move the selection, 65536 and 2097152 activate the row, and 4194304
     * pushes popup 1005 with no flag set.
     */
    private boolean handleMainKey(int action) throws IOException {
        switch (action) {
            case 16384:
                this.menu.selectPrevious();
                return true;
            case 32768:
                this.menu.selectNext();
                return true;
            case 65536:
            case 2097152:
                switch (this.menu.selectedIndex) {
                    case 0:
                        // Row 0 asks for confirmation only when an unfinished saved game with
                        // health left exists; otherwise the save is dropped and the new-game page
                        // opens.
                        if (this.gameState.hasSavedGame && !this.gameState.gameOver && this.gameState.health > 0) {
                            this.confirmingQuit = true;
                            this.host.pushScreen(1005, this, false);
                        } else {
                            this.gameState.hasSavedGame = false;
                            this.showScreen(2, true);
                        }

                        return true;
                    case 1:
                        this.showScreen(3, true);
                        return true;
                    case 2:
                        this.showScreen(8, true);
                        return true;
                    case 3:
                        this.showScreen(6, true);
                        return true;
                    case 4:
                        this.showScreen(7, true);
                        return true;
                    default:
                        // Rows past 4 push popup 1005 with neither confirm flag set, which
                        // handleEvent answers with message 107 and, on confirm, page 26.
                        this.host.pushScreen(1005, this, false);
                        return true;
                }
            case 4194304:
                this.host.pushScreen(1005, this, false);
                return true;
            default:
                return true;
        }
    }

    /**
     * Rows 0 and 1 change a setting and record which label to redraw; row 2 opens name entry with
     * pendingScreen 3, so a confirmed name pops back to this page.
     */
    private boolean handleSettingsKey(int action) throws IOException {
        int row = -1;
        int labelId = -1;
        switch (action) {
            case 16384:
                this.menu.selectPrevious();
                break;
            case 32768:
                this.menu.selectNext();
                break;
            case 65536:
            case 2097152:
                switch (this.menu.selectedIndex) {
                    case 0:
                        this.gameState.vibrationEnabled = !this.gameState.vibrationEnabled;
                        row = 0;
                        labelId = this.gameState.vibrationEnabled ? 127 : 128;
                        break;
                    case 1: {
                        boolean wasEnabled = this.gameState.soundEnabled;
                        // soundMode cycles 0, 1, 2, 0. Mode 0 forces sound on, mode 1 off, and
                        // mode 2 keeps the current state; sound 0 starts only when sound goes from
                        // off to on.
                        this.gameState.soundMode = (this.gameState.soundMode + 1) % 3;
                        switch (this.gameState.soundMode) {
                            case 0:
                                this.gameState.soundEnabled = true;
                                break;
                            case 1:
                                this.gameState.soundEnabled = false;
                                break;
                            default:
                                break;
                        }

                        this.host.setSoundEnabled(this.gameState.soundEnabled);
                        if (this.gameState.soundEnabled && !wasEnabled) {
                            this.host.playSound(0, -1);
                        }

                        row = 1;
                        labelId = this.iconIds[this.gameState.soundMode];
                        break;
                    }
                    case 2:
                        this.pendingScreen = 3;
                        this.showScreen(11, true);
                        return true;
                    default:
                        break;
                }
                break;
            case 4194304:
                // Leaving with sound mode 2 newly chosen pushes popup 1005 (message 123);
                // handleEvent then sets sound and closes the page, so this path does not pop.
                if (this.gameState.soundMode == 2 && this.lastBuildSetting != 2) {
                    this.host.pushScreen(1005, this, false);
                    break;
                }

                this.popScreen();
                return true;
            default:
                break;
        }

        if (row != -1) {
            // repaint only the area covered by the old and new label
            Dialog item = this.menu.getItem(this.menu.selectedIndex);
            Rect before = new Rect();
            Rect after = new Rect();
            before.set(item.bounds);
            this.menu.setItemText(BaseCanvas.getString(labelId), row);
            after.set(item.bounds);
            after.union(before);
            this.menu.repaintArea(after);
        }

        return true;
    }

    private boolean handleDialogKey(int action) throws IOException {
        // The help pages only scroll their text and close.
        switch (action) {
            case 16384:
                this.hintLabel.scrollUp();
                break;
            case 32768:
                this.hintLabel.scrollDown();
                break;
            case 4194304:
                this.popScreen();
                break;
            default:
                break;
        }

        return true;
    }

    private boolean handleNewGameKey(int action) throws IOException {
        switch (action) {
            case 16384:
                this.menu.selectPrevious();
                break;
            case 32768:
                this.menu.selectNext();
                break;
            case 65536:
            case 2097152:
                // The chosen row becomes the difficulty read by applyMultiplier; the career is
                // reset and the in-game menu opens as the only history entry.
                this.gameState.difficulty = this.menu.selectedIndex;
                this.resetGameState();
                this.clearHistory();
                this.showScreen(12, true);
                break;
            case 4194304:
                this.popScreen();
                break;
            default:
                break;
        }

        return true;
    }

    private boolean handleScoreKey(int action) throws IOException {
        switch (action) {
            case 16384:
                // Names and values are separate labels, so both scroll together to keep each name
                // beside its value.
                this.scoreLabels.scrollUp();
                this.valueLabels.scrollUp();
                break;
            case 32768:
                this.scoreLabels.scrollDown();
                this.valueLabels.scrollDown();
                break;
            case 4194304:
                this.pendingScreen = this.screenMode;
                this.popScreen();
                return true;
            default:
                break;
        }

        return true;
    }

    private void recordScore(String name) {
        int rank;
        // Inserts the credits into the ten-entry table, kept highest first. If the top entry is at
        // least the credits, the search from entry 8 upward stops at the lowest entry still at
        // least as high and inserts just below it, so the rank is at most 9; otherwise the credits
        // take the top. With 500, 400, 300 at the top and 350 credits, entry 1 holds 400 and the
        // rank is 2.
        if (this.gameState.highScores[0] >= this.gameState.credits) {
            for (rank = 8; rank >= 0; rank--) {
                if (this.gameState.highScores[rank] >= this.gameState.credits) {
                    rank++;
                    break;
                }
            }
        } else {
            rank = 0;
        }

        // Entries below the rank move down one and the last one drops off.
        for (int i = 9; i > rank; i--) {
            this.gameState.highScores[i] = this.gameState.highScores[i - 1];
            this.gameState.highScoreNames[i] = this.gameState.highScoreNames[i - 1];
        }

        this.gameState.highScores[rank] = this.gameState.credits;
        this.gameState.highScoreNames[rank] = name;
    }

    private boolean handleNameEntry(int keyCode, int action) throws IOException {
        // Action 2097152 accepts only a non-empty name, stores it as lastPlayerName, records the
        // score when pendingScreen is 17 and continues through resumePending. A name that differs
        // from playerName also replaces playerName and gets a new playerCode with its use count
        // reset.
        switch (action) {
            case 2097152: {
                String name;
                if ((name = this.dialog.text) != null && name.length() > 0) {
                    this.gameState.lastPlayerName = name;
                    if (this.pendingScreen == 17) {
                        this.recordScore(name);
                    }

                    if (!this.gameState.playerName.equals(name)) {
                        this.gameState.playerName = this.dialog.text;
                        this.gameState.playerCode = "" + ClipCanvas.random(99999);
                        this.gameState.playerCodeUses = 0;
                        this.resumePending();
                        break;
                    }

                    this.resumePending();
                }
                break;
            }
            case 4194304:
                // With no characters entered, 4194304 cancels the pending step and closes the
                // page; the case then falls through, so the dialog receives the key as well, as it
                // does whenever text is present.
                if (this.dialog.charCount == 0) {
                    this.pendingScreen = -1;
                    this.popScreen();
                }
            default:
                this.dialog.processKey(keyCode, action);
                break;
        }

        return true;
    }

    private boolean handleMenuKey(int action) throws IOException {
        switch (action) {
            case 16384:
                // Until bit 64 is in shownMessages, the selection cycles between rows 0 and 1 only
                // and activating row 2 does nothing, keeping the map out of reach. Row 0 opens the
                // shop, row 1 page 15 and row 2 the map.
                if ((this.gameState.shownMessages & 64) == 0) {
                    if (this.menu.selectedIndex > 0) {
                        this.menu.selectPrevious();
                    } else {
                        this.menu.select(1);
                    }
                } else {
                    this.menu.selectPrevious();
                }
                break;
            case 32768:
                if ((this.gameState.shownMessages & 64) == 0) {
                    if (this.menu.selectedIndex < 1) {
                        this.menu.selectNext();
                    } else {
                        this.menu.select(0);
                    }
                } else {
                    this.menu.selectNext();
                }
                break;
            case 65536:
            case 2097152:
                if (this.menu.selectedIndex == 0) {
                    this.showScreen(14, true);
                } else if (this.menu.selectedIndex == 1) {
                    this.showScreen(15, true);
                } else if ((this.gameState.shownMessages & 64) == 0) {
                    return true;
                } else {
                    this.showScreen(13, true);
                }
                break;
            case 4194304:
                // Pushes popup 1006, which handleEvent answers with message 135, or 132 when a
                // retry is pending.
                this.host.pushScreen(1006, this, false);
                break;
            default:
                break;
        }

        return true;
    }

    private boolean handleMapKey(int action) throws IOException {
        // Action 4194304 leaves the map at location 0; moves apply only during an active,
        // unfinished career.
        if (action == 4194304) {
            this.gameState.location = 0;
            this.gameState.destination = this.gameState.location;
            // The history is cleared first, so going back and forth does not fill it.
            this.clearHistory();
            this.showScreen(12, true);
            return true;
        }

        if (this.gameState.careerActive && !this.gameState.gameOver) {
            int previous = this.gameState.location;
            switch (action) {
                // Locations form a ring 0-1-2-3-4-5-0 walked with actions 4096, 8192, 16384 and
                // 32768, and steps toward higher locations need unlockedLocations to allow them.
                // Spot 6 is spliced into one link by bonusLocation: value 6 between 0 and 5, 7
                // between 1 and 2, 8 between 3 and 4.
                case 4096:
                    switch (this.gameState.location) {
                        case 0:
                            if (this.gameState.unlockedLocations > 1) {
                                this.gameState.location = 1;
                            }
                            break;
                        case 3:
                            this.gameState.location = 2;
                            break;
                        case 4:
                            if (this.gameState.bonusLocation == 8) {
                                this.gameState.location = 6;
                            } else {
                                this.gameState.location = 3;
                            }
                            break;
                        case 5:
                            if (this.gameState.bonusLocation == 6) {
                                this.gameState.location = 6;
                            } else {
                                this.gameState.location = 0;
                            }
                            break;
                        case 6:
                            switch (this.gameState.bonusLocation) {
                                case 6:
                                    this.gameState.location = 0;
                                    break;
                                case 8:
                                    this.gameState.location = 3;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 8192:
                    switch (this.gameState.location) {
                        case 0:
                            if (this.gameState.bonusLocation == 6) {
                                this.gameState.location = 6;
                            } else if (this.gameState.unlockedLocations > 5) {
                                this.gameState.location = 5;
                            }
                            break;
                        case 1:
                            this.gameState.location = 0;
                            break;
                        case 2:
                            if (this.gameState.unlockedLocations > 3) {
                                this.gameState.location = 3;
                            }
                            break;
                        case 3:
                            if (this.gameState.bonusLocation == 8) {
                                this.gameState.location = 6;
                            } else if (this.gameState.unlockedLocations > 4) {
                                this.gameState.location = 4;
                            }
                            break;
                        case 6:
                            switch (this.gameState.bonusLocation) {
                                case 6:
                                    this.gameState.location = 5;
                                    break;
                                case 7:
                                    this.gameState.location = 1;
                                    break;
                                case 8:
                                    this.gameState.location = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 16384:
                    switch (this.gameState.location) {
                        case 1:
                            if (this.gameState.bonusLocation == 7) {
                                this.gameState.location = 6;
                            } else if (this.gameState.unlockedLocations > 2) {
                                this.gameState.location = 2;
                            }
                            break;
                        case 5:
                            this.gameState.location = 4;
                            break;
                        case 6:
                            switch (this.gameState.bonusLocation) {
                                case 7:
                                    this.gameState.location = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 32768:
                    switch (this.gameState.location) {
                        case 2:
                            if (this.gameState.bonusLocation == 7) {
                                this.gameState.location = 6;
                            } else {
                                this.gameState.location = 1;
                            }
                            break;
                        case 4:
                            if (this.gameState.unlockedLocations > 5) {
                                this.gameState.location = 5;
                            }
                            break;
                        case 6:
                            switch (this.gameState.bonusLocation) {
                                case 7:
                                    this.gameState.location = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 65536:
                case 2097152:
                    switch (this.gameState.location) {
                        // Choosing location 0 returns to the in-game menu and any other location
                        // starts travel on page 22, each with an empty history.
                        case 0:
                            this.gameState.destination = this.gameState.location;
                            this.clearHistory();
                            this.showScreen(12, true);
                            break;
                        default:
                            this.gameState.destination = this.gameState.location;
                            this.clearHistory();
                            this.showScreen(22, true);
                            break;
                    }
                    break;
                default:
                    break;
            }

            // The map is repainted only when the cursor actually moved.
            if (previous != this.gameState.location) {
                this.requestRepaint();
            }

            return true;
        }

        return true;
    }

    private boolean handleSpinKey(int action) throws IOException {
        // Actions 4096 and 8192 start a slide to the previous or next item, only from rest and
        // with no purchase waiting; 16384 and 32768 scroll the item description.
        switch (action) {
            case 4096:
                if (this.buyPending || this.slideDirection != 0) {
                    break;
                }

                this.slideDelta = -51472;
                this.moveStart = BaseCanvas.currentTime();
                this.slideDirection = -1;
                break;
            case 8192:
                if (this.buyPending || this.slideDirection != 0) {
                    break;
                }

                this.slideDelta = 51472;
                this.moveStart = BaseCanvas.currentTime();
                this.slideDirection = 1;
                break;
            case 16384:
            case 32768: {
                PauseScreen description = (PauseScreen) this.currentScreen.findById(700822230);
                if (action == 16384) {
                    description.scrollUp();
                    break;
                }

                description.scrollDown();
                break;
            }
            case 65536:
            case 2097152:
                // A purchase starts only at rest: an affordable item opens popup 1005, answered in
                // handleEvent with message 25, and otherwise bit 128 is set. awardBit(1001) runs
                // in every case.
                if (this.slideDirection == 0) {
                    if (this.cost <= this.gameState.credits) {
                        this.buyPending = true;
                        this.host.pushScreen(1005, this, false);
                    } else {
                        this.gameState.pendingMessages |= 128;
                    }
                }

                this.host.awardBit(1001);
                break;
            case 4194304:
                this.popScreen();
                break;
            default:
                break;
        }

        return true;
    }

    private boolean handleBack() throws IOException {
        this.popScreen();
        return true;
    }

    private void refreshScoreLists() throws IOException {
        // Builds both column texts in one pass over the ten entries, each row ending in "$", so
        // row i of the names matches row i of the values; both labels are then laid out to the
        // page size.
        String names = "";
        String values = "";
        String[] scoreNames = this.gameState.highScoreNames;
        int[] scores = this.gameState.highScores;
        for (int i = 0; i < 10; i++) {
            if (scores[i] == 0) {
                values = values + "0 $";
            } else {
                values = values + scores[i] + " $";
            }

            names = names + (i + 1) + ".  " + scoreNames[i] + "$";
        }

        this.scoreLabels.setText(names);
        this.scoreLabels.resizeAndLayout(this.currentScreen.getWidth(), this.currentScreen.getHeight());
        this.scoreLabels.validate();
        this.valueLabels.setText(values);
        this.valueLabels.resizeAndLayout(this.currentScreen.getWidth(), this.currentScreen.getHeight());
        this.valueLabels.validate();
        this.resetClip();
    }

    private void resumePending() throws IOException {
        // pendingScreen is cleared before acting so a nested showScreen sees -1. Value 17 shows
        // the high score table, 3 returns to settings through popScreen, and any other value is
        // shown as a mode and pushed on the history.
        int pending = this.pendingScreen;
        this.pendingScreen = -1;
        if (pending == 17) {
            this.showScreen(8, true);
        } else if (pending == 3) {
            this.popScreen();
        } else {
            this.showScreen(pending, true);
        }

    }

    private void loadIcons() throws IOException {
        // Map images are loaded when mode 13 opens and dropped by releaseIcons when it closes, so
        // they are held only while the map is shown.
        this.mapImage = BaseCanvas.loadImage(164, 3);
        this.markerPlain = BaseCanvas.loadImage(164, 5);
        this.markerActive = BaseCanvas.loadImage(164, 4);
        this.markerSpecial = BaseCanvas.loadImage(164, 6);
        this.markerVisited = BaseCanvas.loadImage(164, 7);
        this.requestRepaint();
    }

    private void releaseIcons() {
        this.mapImage = null;
        this.markerPlain = null;
        this.markerActive = null;
        this.markerSpecial = null;
        this.markerVisited = null;
    }

    private void requestRepaint() {
        this.resetClip();
    }

    private void resetGameState() {
        // Starts a new career: 50 credits, 200 of 200 health, one location unlocked, no bonus, all
        // upgrades at level 0, 3 lives and all message bits cleared. difficulty is set by the
        // caller beforehand and kept.
        this.gameState.hasSavedGame = true;
        this.gameState.careerActive = true;
        this.gameState.gameOver = false;
        this.gameState.pendingMessages = 0;
        this.gameState.shownMessages = 0;
        this.gameState.day = 0;
        this.gameState.credits = 50;
        this.gameState.scoreEligible = true;
        this.gameState.unlockedLocations = 1;
        this.gameState.bonusLocation = -1;
        this.gameState.location = 0;
        this.gameState.destination = 0;
        this.gameState.hullLevel = 0;
        this.gameState.engineLevel = 0;
        this.gameState.cargoLevel = 0;
        this.gameState.shieldLevel = 0;
        this.gameState.supplies[0] = -1;
        this.gameState.supplies[2] = 0;
        this.gameState.supplies[3] = 0;
        this.gameState.supplies[4] = 0;
        this.gameState.supplies[5] = 0;
        this.gameState.supplies[1] = 0;
        this.gameState.tripResult = -1;
        this.gameState.totalSpent = 0;
        this.gameState.tripsMade = 0;
        this.gameState.totalEarned = 0;
        this.gameState.debt = 0;
        this.gameState.bankBalance = 0;
        this.gameState.eventActive = false;
        this.gameState.health = 200;
        this.gameState.maxHealth = 200;
        this.gameState.currentEvent = -1;
        this.gameState.lives = 3;
        this.gameState.cargo = 0;
    }

    private void handleOutcome() {
        // Applies the last trip result once when the in-game menu opens, then resets tripResult to
        // -1. Result 1 with gameOver sets bit 256, applies the multiplier and opens name entry for
        // a scoring run. Result 1 otherwise clears a finished bonus trip and ends the career from
        // day 60 with bit 1024. Result 2 asks about a retry through popup 1006.
        this.pendingSave = false;
        this.retryRequested = false;
        if (this.gameState.tripResult == 1) {
            if (this.gameState.gameOver) {
                this.gameState.pendingMessages |= 256;
                this.applyMultiplier();
                if (this.gameState.scoreEligible) {
                    this.pendingScreen = 17;

                    try {
                        // Runs inside showScreen(12); an exception from this nested call is
                        // discarded, and the outer call then finishes normally.
                        this.showScreen(11, false);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                if (this.gameState.bonusLocation != -1) {
                    this.gameState.location = 0;
                    this.gameState.bonusLocation = -1;
                }

                if (this.gameState.day >= 60) {
                    this.gameState.careerActive = false;
                    this.gameState.pendingMessages |= 1024;
                    this.applyMultiplier();
                }
            }
        } else if (this.gameState.tripResult == 2) {
            this.retryRequested = true;
            this.host.pushScreen(1006, this, false);
        }

        this.gameState.tripResult = -1;
    }

    private void applyItemUse() {
        // Picks the page 15 message from how many locations are unlocked. pressPending stays true
        // for the cases that offer a purchase, so the next tick pushes the buy popup. On the first
        // step, message 2048 comes first; once it is in shownMessages, bit 64 is set and
        // unlockedLocations rises to 2 at no cost. Case 5 offers a bonus location only after day
        // 15 and while none exists.
        this.pressPending = true;
        switch (this.gameState.unlockedLocations - 1) {
            case 0:
                if ((this.gameState.shownMessages & 2048) != 0) {
                    this.gameState.pendingMessages |= 64;
                    ++this.gameState.unlockedLocations;
                } else {
                    this.gameState.pendingMessages |= 2048;
                }
                this.pressPending = false;
                return;
            case 1:
                this.gameState.pendingMessages |= 4096;
                return;
            case 2:
                this.gameState.pendingMessages |= 8192;
                return;
            case 3:
                this.gameState.pendingMessages |= 16384;
                return;
            case 4:
                this.gameState.pendingMessages |= 32768;
                return;
            case 5:
                if (this.gameState.day > 15) {
                    if (this.gameState.bonusLocation == -1) {
                        this.gameState.pendingMessages |= 65536;
                        return;
                    }

                    this.gameState.pendingMessages |= 131072;
                    this.pressPending = false;
                    return;
                }

                this.gameState.pendingMessages |= 262144;
                this.pressPending = false;
                break;
            default:
                break;
        }

    }

    private boolean isOptionAvailable(int option) {
        // Item 0 is offered only below maxHealth, items 1 to 4 always, and upgrades 5 to 8 until
        // they reach level 2; any other index is rejected, which the carousel relies on to wrap.
        switch (option) {
            case 0:
                return this.gameState.health < this.gameState.maxHealth;
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
            case 5:
                return this.gameState.hullLevel < 2;
            case 6:
                return this.gameState.engineLevel < 2;
            case 7:
                return this.gameState.cargoLevel < 2;
            case 8:
                return this.gameState.shieldLevel < 2;
            default:
                return false;
        }
    }

    private void updateShopLabels() throws IOException {
        // Sets cost and stepSize for the selected item and rebuilds the price, credits, stock and
        // description labels. Items 1 to 3 come 6 units per purchase. Upgrades keep stock at -1,
        // so their stock and caption are blank; hull costs 300 then 600, cargo 250 then 500,
        // engine 250 then 500 and shield 300 then 500.
        int stock = -1;
        this.stepSize = 1;
        switch (this.optionSelector.selectedIndex) {
            case 0:
                this.cost = 50;
                stock = this.gameState.health;
                break;
            case 1:
                this.cost = 25;
                this.stepSize = 6;
                stock = this.gameState.supplies[3];
                break;
            case 2:
                this.cost = 25;
                this.stepSize = 6;
                stock = this.gameState.supplies[4];
                break;
            case 3:
                this.cost = 50;
                this.stepSize = 6;
                stock = this.gameState.supplies[5];
                break;
            case 4:
                this.cost = 100;
                stock = this.gameState.supplies[2];
                break;
            case 5:
                this.cost = 300 * (this.gameState.hullLevel + 1);
                break;
            case 6:
                if (this.gameState.engineLevel == 0) {
                    this.cost = 250;
                } else {
                    this.cost = 500;
                }
                break;
            case 7:
                this.cost = 250 * (this.gameState.cargoLevel + 1);
                break;
            case 8:
                if (this.gameState.shieldLevel == 0) {
                    this.cost = 300;
                } else {
                    this.cost = 500;
                }
                break;
            default:
                break;
        }

        GroupNode priceGroup = (GroupNode) this.currentScreen.findById(-792534132);
        GroupNode creditsGroup = (GroupNode) this.currentScreen.findById(431527316);
        GroupNode stockGroup = (GroupNode) this.currentScreen.findById(1971762663);
        GroupNode captionGroup = (GroupNode) this.currentScreen.findById(-2011266176);
        GroupNode descriptionGroup = (GroupNode) this.currentScreen.findById(2068556512);
        MenuItem priceLabel = (MenuItem) this.currentScreen.findById(1537391167);
        MenuItem creditsLabel = (MenuItem) this.currentScreen.findById(2088155934);
        MenuItem stockLabel = (MenuItem) this.currentScreen.findById(-2136998246);
        MenuItem captionLabel = (MenuItem) this.currentScreen.findById(288691268);
        PauseScreen description = (PauseScreen) this.currentScreen.findById(700822230);
        // The label groups are resized to the page before their text changes and refreshed in the
        // last steps, after the description is validated.
        priceGroup.resizeAndLayout(this.currentScreen.getWidth(), this.currentScreen.getHeight());
        creditsGroup.resizeAndLayout(this.currentScreen.getWidth(), this.currentScreen.getHeight());
        stockGroup.resizeAndLayout(this.currentScreen.getWidth(), this.currentScreen.getHeight());
        captionGroup.resizeAndLayout(this.currentScreen.getWidth(), this.currentScreen.getHeight());
        descriptionGroup.resizeAndLayout(this.currentScreen.getWidth(), descriptionGroup.getHeight());
        priceLabel.setText("" + this.cost + BaseCanvas.getString(12), true);
        creditsLabel.setText("" + this.gameState.credits + BaseCanvas.getString(11), true);
        if (this.optionSelector.selectedIndex == 0) {
            stockLabel.setText("" + stock + "/" + this.gameState.maxHealth, true);
            captionLabel.setText(BaseCanvas.getString(19), true);
        } else if (stock != -1) {
            stockLabel.setText("" + stock, true);
            captionLabel.setText(BaseCanvas.getString(18), true);
        } else {
            stockLabel.setText("", true);
            captionLabel.setText("", true);
        }

        description.reset();
        description.resizeAndLayout(this.currentScreen.getWidth(), 67);
        int textId;
        // Upgrades use one text per level, so hull level 1 gives 87; items 1 to 4 use texts 82 to
        // 85.
        switch (this.optionSelector.selectedIndex) {
            case 0:
                textId = 94;
                break;
            case 5:
                textId = 86 + this.gameState.hullLevel;
                break;
            case 6:
                textId = 88 + this.gameState.engineLevel;
                break;
            case 7:
                textId = 90 + this.gameState.cargoLevel;
                break;
            case 8:
                textId = 92 + this.gameState.shieldLevel;
                break;
            default:
                textId = 82 + this.optionSelector.selectedIndex - 1;
                break;
        }

        description.setTextId(textId);
        description.validate();
        captionGroup.refresh();
        stockGroup.refresh();
        creditsGroup.refresh();
        priceGroup.refresh();
    }

    private void releaseDigits() {
        this.divider = null;
        this.tileImage = null;
        for (int i = 0; i < 9; i++) {
            this.digitImages[i] = null;
        }

    }

    private void setLayout(int layout) throws IOException {
        // Sets the per-layout background, backdrop, title and timer. Layouts 0 to 2 close after
        // 4001 time units and 12 after 4000; 4 to 7 scroll a title and last until it has crossed;
        // the rest keep -1 and stay open. Backdrop, title and timer change only when the layout
        // differs from currentLayout, while savedBgColor, which paint fills with, always takes the
        // new color.
        int backdropId = -1;
        int titleId = -1;
        int duration = -1;
        this.resetClip();
        this.bgColor = 0;
        switch (layout) {
            case 0:
                this.bgColor = 16777215;
                duration = 4001;
                break;
            case 1:
            case 2:
                duration = 4001;
                break;
            case 4:
                backdropId = 20;
                titleId = 145;
                duration = Integer.MAX_VALUE;
                break;
            case 5:
                backdropId = 21;
                titleId = 15;
                duration = Integer.MAX_VALUE;
                break;
            case 6:
                backdropId = 22;
                titleId = 14;
                duration = Integer.MAX_VALUE;
                break;
            case 7:
                backdropId = 23;
                titleId = 146;
                duration = Integer.MAX_VALUE;
                break;
            case 8:
                this.bgColor = 4579271;
                break;
            case 11:
                backdropId = 23;
                break;
            case 12:
                duration = 4000;
                break;
            default:
                break;
        }

        this.savedBgColor = this.bgColor;
        if (layout != this.currentLayout) {
            this.currentLayout = layout;
            if (backdropId != -1) {
                this.backdrop = BaseCanvas.loadImage(164, backdropId);
                this.backdropX = this.getWidth() - this.backdrop.getWidth() >> 1;
                this.backdropY = this.getHeight() - this.backdrop.getHeight() >> 1;
            } else {
                this.backdrop = null;
            }

            if (titleId != -1) {
                this.subtitleText = null;
                this.titleText = BaseCanvas.getString(titleId);
                this.titleHeight = this.font.getHeight();
                this.titleWidth = this.font.stringWidth(this.titleText);
                // scrolling titles stay until they have crossed the screen
                if (duration == Integer.MAX_VALUE) {
                    duration = this.getWidth() + this.titleWidth + 128 << 5;
                }

                this.textX = this.getWidth() + 64;
            } else {
                this.titleText = null;
                this.subtitleText = null;
            }

            int now = BaseCanvas.currentTime();
            this.textStartTime = now;
            this.textDuration = duration;
            // The key guard for timed pages runs from the same start time as the page timer.
            this.timeoutLimit = now + 150;
        }

    }

    private void goBack() throws IOException {
        // Page 25 returns to the in-game menu with a fresh history and page 26 resumes the host.
        // Pages 23 and 24 rebuild the history as 12, 12, current, so popScreen shows page 12 and
        // leaves one 12 below it; other pages simply pop.
        if (this.screenMode == 25) {
            this.clearHistory();
            this.showScreen(12, true);
            return;
        }

        if (this.screenMode != 24 && this.screenMode != 23) {
            if (this.screenMode == 26) {
                this.host.onResume();
                return;
            }
        } else {
            this.clearHistory();
            ClipCanvas.resetKeys();
            this.pushHistory(12);
            this.pushHistory(12);
            this.pushHistory(this.screenMode);
        }

        this.popScreen();
    }

    private void applyMultiplier() {
        // Difficulty 1 adds half the credits (300 becomes 450), 2 doubles them (300 becomes 600),
        // and 0 leaves them. pendingSave is set when the run may score and beats the tenth table
        // entry.
        switch (this.gameState.difficulty) {
            case 1:
                this.gameState.credits += this.gameState.credits >> 1;
                break;
            case 2:
                this.gameState.credits += this.gameState.credits;
                break;
            default:
                break;
        }

        if (this.gameState.scoreEligible && this.gameState.credits > this.gameState.highScores[9]) {
            this.pendingSave = true;
        }
    }

    private void updateSoftKeys(int mode) {
        // Maps each mode to the string ids of its two soft keys; modes not listed get 148 and 150.
        switch (mode) {
            case 0:
            case 18:
            case 19:
            case 20:
                ClipCanvas.setSoftKeys(152, 151);
                return;
            case 1:
            case 31:
                ClipCanvas.setSoftKeys(148, 151);
                return;
            case 6:
            case 7:
            case 8:
                ClipCanvas.setSoftKeys(-1, 150);
                return;
            case 14:
                ClipCanvas.setSoftKeys(155, 150);
                return;
            case 21:
                ClipCanvas.setSoftKeys(149, 151);
                return;
            case 22:
                ClipCanvas.setSoftKeys(149, 150);
                return;
            case 23:
            case 24:
            case 25:
            case 26:
                ClipCanvas.setSoftKeys(149, -1);
                return;
            default:
                ClipCanvas.setSoftKeys(148, 150);
                return;
        }
    }

    /**
     * Time a timed page stays open after textStartTime; -1 keeps it open.
     */
    private int textDuration;
    private int textStartTime;
    /**
     * Current x of the scrolling title, recomputed from elapsed time each tick.
     */
    private int textX;

    /**
     * Time before which keys on timed pages are dropped.
     */
    private int timeoutLimit;

    /**
     * Step taken after name entry: 17 for the high score table, 3 to return to settings, -1 for
     * none.
     */
    private int pendingScreen;
    private GameScreen host;
    private GameData gameState;
    private GroupNode currentScreen;
    /**
     * Mode of the shown page; -1 while one page is closed and the next is not yet bound.
     */
    private int screenMode;
    private SpriteNode bottomBar;
    private MenuController menu;
    private MapLoader optionSelector;
    private PauseScreen hintLabel;
    private PauseScreen scoreLabels;
    private PauseScreen valueLabels;
    private DialogScreen dialog;
    private MenuItem messageLabel;

    private Image mapImage;
    private Image markerPlain;
    private Image markerActive;
    private Image markerSpecial;
    private Image markerVisited;

    /**
     * Location prices, indexed by unlockedLocations - 2 when page 15 sells the next location.
     */
    private int[] scoreThresholds = new int[5];

    private int[][] pointPositions = new int[7][2];

    /**
     * Indexed by soundMode.
     */
    private int[] iconIds = new int[3];
    private Font font;
    /**
     * Price and units per purchase of the selected shop item, set by updateShopLabels and read
     * when the purchase is confirmed.
     */
    private int cost;
    private int stepSize;
    /**
     * Fixed-point slide state of the shop carousel, read by handleKeyRepeat and paint.
     */
    private int slideX;
    private int slideDelta;
    private int slideDirection;
    private int lastTick;
    private int moveStart;
    private Image tileImage;
    private Image divider;
    private Image[] digitImages = new Image[9];
    /**
     * Page modes for Back; the top entry is the shown page.
     */
    private int[] history = new int[16];
    private int historyDepth;
    /**
     * Menu row of modes 1 to 4, stored at index mode - 1 when the page closes.
     */
    private int[] savedSettings = new int[5];
    /**
     * Sound mode at the time the settings page opened.
     */
    private int lastBuildSetting;
    /**
     * Layout last applied by setLayout; -1 before the first page.
     */
    private int currentLayout;
    private Dialog detailPanel;
    private Image backdrop;
    private int backdropX;
    private int backdropY;
    /**
     * Background color that paint fills once a layout is applied.
     */
    private int savedBgColor;
    private String subtitleText;
    private int bgColor;
    private String titleText;
    private int titleHeight;
    private int titleWidth;
    private int subtitleWidth;
    private boolean wasActive = false;
    /**
     * Which main menu prompt a popup belongs to; handleEvent clears each after use.
     */
    private boolean confirmingQuit;
    private boolean confirmingReset;
    /**
     * Set when a finished run has a score worth entering in the table.
     */
    private boolean pendingSave;
    /**
     * Set by applyItemUse when page 15 should push its purchase popup on the next tick.
     */
    private boolean pressPending;
    private boolean retryRequested;
    /**
     * Set while the shop's purchase popup is open, blocking slides.
     */
    private boolean buyPending;
}
