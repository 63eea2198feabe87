/*
 * Turns the roster's sections into one flat list of rows and draws, scrolls and selects them on a
 * small touch and key screen. rebuild (or setItems for a list given from outside) fills items with
 * mixed objects: a marker string for the user's own card, group and chatroom section headers,
 * contacts, open chats, chatrooms and a pending-requests action row. getItemType and getItemHeight
 * map each object to a row kind and height, and paintItems draws every visible row and rebuilds
 * rowLayouts, the row bounds that the key and pointer handlers use for hit-testing and visibility
 * checks. The selection lives in selectedIndex and selectedItem, is parked in pendingIndex while
 * the list is dragged, and the selected contact's status text scrolls under two static timers. A
 * set of static string, date, hex and image helpers sits alongside and works on its own.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and manages interaction state for the roster view.
 */
public class RosterList extends ScrollView implements TouchTarget {
    /**
     * Taken from AppController when the list is built; only its loaded flag is read, in reload and
     * setItems, to decide whether AppController.ensureLoaded must run.
     */
    private ScreenManager controller;
    /**
     * The object at selectedIndex in items, kept in step by setSelectedIndex, selectItem,
     * scrollToStart, scrollToEnd, selectAt and the key handler. rebuild saves it before clearing
     * the rows and looks it up again afterwards, so the same contact stays selected when the list
     * is refilled.
     */
    private Object        selectedItem;

    /**
     * Flat row list mixing String, GroupItem, ChatroomSection, Chatroom, RosterItem, ActionItem
     * and SelectableEntry objects. paintItems, rebuild, handleKey and scrollToSelection lock on
     * this Vector, so reload and setItems replace it with a new object rather than only clearing
     * it.
     */
    private Vector        items;
    /**
     * Chooses how FIRE opens a contact in handleKey: false shows the chat screen directly, true
     * goes through the form's openChat. pointerPressed clears it on every press; onDeselect, the
     * pending-selection path of FIRE and the chat-screen path set it again. It starts true.
     */
    private boolean       ignoreRelease;
    /** Height of contact rows; section header rows are 25px. */
    private int           rowHeight;

    // Visible part of the list, between the top and bottom bars
    private int           vpTop;
    /**
     * Screen height minus the bottom bar. Together with vpTop it bounds the area in which pointer
     * events are handled and in which isRowVisible counts a row as shown.
     */
    private int           vpBottom;
    /** Largest scroll offset of the list. */
    protected int         maxScrollY;

    /**
     * Left indent of section header text, fixed at 10 px by the constructor; updateItemLabel
     * subtracts it from the width available for labels.
     */
    private int           textInset;
    /**
     * Left edge of the text in chat, group chat and chatroom rows: the width of a logo image plus
     * 20 px plus iconGap, worked out in the constructor.
     */
    private int           textX;

    /**
     * Read only through getMaxItems.
     */
    private static int    MAX_ITEMS  = 100;
    /**
     * Number of sections seen by the last rebuild; it serves as the loop bound while the sections
     * are walked.
     */
    private int           itemCount;

    /**
     * Repeating timer that runs MarqueeScrollTask for the selected contact, started by
     * startMarquee with a 1000 ms delay and a 25 ms period. It is static, so all RosterList
     * objects share it, and cancelMarquee stops it.
     */
    private static Timer    scrollTimer;
    /**
     * Static scroll driver created anew by each constructor; the list feeds it pointer positions
     * (pressAt, dragTo, fling) and paintItems takes its accumulated delta each frame. isMoving,
     * getVelocity and getDistance decide whether a gesture counts as a scroll.
     */
    private static RowCache scroller;
    /**
     * One-shot timer that restarts the status scrolling 1500 ms after the text has reached its
     * end; paintItems cancels any earlier one before scheduling, and cancelMarqueeTimer clears it.
     */
    private static Timer    marqueeTimer;

    /**
     * Presence and room icons are static and loaded only when still null, so the first constructed
     * list loads them and later lists reuse the same images.
     */
    private static Image          awayIcon;
    private static Image          dndIcon;
    private static Image          onlineIcon;
    private static Image          offlineIcon;
    private static Image          invisibleIcon;
    private static Image          unknownIcon;
    private static Image          chatroomIcon;
    private static Image          chatroomJoinedIcon;
    private static Image          chatroomUnreadIcon;
    private static Image          lockIcon;

    /**
     * Assigned from AppController.avatarPlaceholder by every constructor. Its height sets
     * avatarHeight each frame and its width places the service badge, whatever the size of the
     * contact's real avatar.
     */
    private static Image          defaultAvatar;
    /**
     * Icon for the user's own presence, chosen by updateStatusIcon and drawn across the right edge
     * of the own avatar in the top card.
     */
    private Image                 statusIcon;
    /**
     * Copied from defaultAvatar at the start of every paint. Contact rows centre the avatar with
     * it and put their text at avatarHeight + 20, so changing the placeholder image moves all
     * contact text.
     */
    private int                   avatarHeight;

    private static Image          chatIcon;
    private static Image          chatUnreadIcon;

    private static Image          groupChatIcon;
    private static Image          groupChatUnreadIcon;

    /**
     * A quarter of the width of the desaturated logo image; chat, group chat and chatroom icons
     * start this far right of the row's left edge plus 2 px.
     */
    private static int            iconGap;

    private static Image          notifiableIcon;
    /**
     * Index into both items and rowLayouts, so it is only meaningful for the frame whose bounds
     * are stored. It is -1 while a drag is in progress, with the earlier value kept in
     * pendingIndex, and handleKey resets any value outside the list to 0 before acting.
     */
    public int                    selectedIndex = 0;

    // Horizontal offset of the scrolling status text of the selected row
    private static int            marqueeOffset;

    /**
     * Font for row text; the constructor falls back to UiUtil.defaultFont when given null.
     */
    private Font                  font;

    /**
     * When set, the next paint scrolls the selection into view, requests its avatar and restarts
     * the status scrolling, then clears the flag, so a caller can defer that work until row bounds
     * exist.
     */
    public boolean                needsRefresh;

    /**
     * Lowercase digits indexed by a 4-bit value in bytesToHex, so its output is always lowercase.
     */
    private static final char[]   HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
                                                     'e', 'f'           };

    // Row bounds of the last paint, used for hit-testing
    private Vector                rowLayouts;
    /**
     * Starts at -1 and is set while painting. Contact rows after this index count as buddy rows:
     * announceSelection and startMarquee only act on them, and FIRE opens them through the form
     * rather than as an existing conversation.
     */
    private int                   separatorIndex; // index of the buddies group header
    /**
     * Row under the last press, as an index into rowLayouts; -1 when no press is active. setItems
     * resets it to 0, and onDeselect sets it back to -1 after handling a long press.
     */
    private short                 pressedIndex;
    /**
     * Created by each constructor with this list as its target; pointerPressed starts it, and
     * dragging off the pressed row or releasing cancels it.
     */
    private TapDetector           tapDetector;

    /**
     * Only written and read through the static accessors setLastUpdateTime and getLastUpdateTime.
     */
    private long                  lastUpdateTime;
    /**
     * Value -1 means nothing is parked; FIRE restores a parked index before acting on the row.
     */
    private short                 pendingIndex; // selection kept while the list is dragged

    /**
     * Both static helpers only call repaint, letting other classes in the package ask this list to
     * redraw.
     */
    static void requestRepaint(RosterList list) {
        list.repaint();
    }

    static void forceRepaint(RosterList list) {
        list.repaint();
    }

    /**
     * Returns the height given to the constructor, which is stored in the superclass field.
     */
    public int getViewHeight() {
        return super.height;
    }

    public static int getFontSize(Font font) {
        return font.getSize();
    }

    static long getLastUpdateTime(RosterList list) {
        return list.lastUpdateTime;
    }

    /**
     * Allocates a fresh Vector before rebuild because rebuild locks items and clears it. Since
     * rebuild always adds the own-card marker, the list is never empty afterwards, so the
     * selection always ends on row 0 with the scroll offset at the top, overriding the selection
     * rebuild restored.
     */
    public void reload() {
        items = new Vector();
        rebuild(false);

        // Loading is requested only while the screen manager reports that it is not yet loaded.
        if (!controller.loaded) {
            AppController.ensureLoaded();
        }

        // default to first entry
        if (items.size() > 0) {
            this.scrollOffset = 0;
            selectedIndex = 0;
            selectedItem = items.elementAt(0);
        }
    }

    /**
     * Installs a row list built elsewhere, such as selectable entries, in place of the roster
     * built by rebuild. No lock is taken here, and the press state is reset to row 0.
     */
    public void setItems(Vector items) {
        this.items = items;
        pressedIndex = 0;

        if (!controller.loaded) {
            AppController.ensureLoaded();
        }

        // default to first entry
        if (this.items.size() > 0) {
            this.scrollOffset = 0;
            selectedIndex = 0;
            selectedItem = this.items.elementAt(0);
        }

        // computeContentHeight sets maxScrollY without the slack; it is recomputed below after
        // contentHeight grows by one rowHeight. With ten 58 px rows the content is 580 + 58 = 638,
        // and on a 320 px screen with a 40 px bottom bar and no padding maxScrollY becomes 638 -
        // 320 + 40 = 358.
        computeContentHeight();
        this.contentHeight += rowHeight;
        this.maxScrollY = this.contentHeight - manager.getHeight() + this.form.getBottomBarHeight() + this.paddingBottom
                + this.paddingTop;
    }

    /**
     * Calculate the total height of the contents.
     */
    private void computeContentHeight() {
        // Walks the rows with the same type rules paintItems uses. firstHeader starts true, so
        // contacts met before the buddies group count as chat rows and later ones as contact rows;
        // both have rowHeight, so the total is the same either way.
        boolean firstHeader = true;
        this.contentHeight = 0;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            int itemType = getItemType(item, firstHeader);
            int itemHeight = getItemHeight(itemType);
            switch (itemType) {
            case 0:
                // The own-card row gets one extra pixel, matching the currentY++ after that card
                // is drawn in paintItems.
                this.contentHeight++;
                break;
            case 5:
                if (item instanceof GroupItem) {
                    firstHeader = false;
                }
                break;
            default:
                break;
            }

            // Hidden rows add nothing because getItemHeight returns 0 for type -1. Own card, one
            // header and three contacts give 59 + 25 + 3 * 58 = 258 with the default rowHeight.
            this.contentHeight += itemHeight;
            if (itemType == 5) {
                firstHeader = false;
            }
        }

        // The result can be negative when the content is shorter than the screen; paintItems only
        // uses it after checking that the content is taller than the viewport.
        this.maxScrollY = this.contentHeight - manager.getHeight() + this.form.getBottomBarHeight() + this.paddingBottom
                + this.paddingTop;
    }

    /**
     * Draw the roster into the given {@link GraphicsContext}.
     * @param g the graphics of the full screen
     * @param hidden not used
     */
    public void paintItems(GraphicsContext g, Vector hidden) {
        // Holds the row lock for the whole frame, so rebuild cannot clear or refill the rows while
        // they are being drawn.
        synchronized (items) {
            // The width is forced to the screen width every frame, so row widths follow the screen
            // rather than the constructor argument.
            this.width = screenWidth;

            if (items != null && items.size() > 0) {
                // A scroll reset requested by the form stops any glide before this frame's offset
                // is computed.
                if (this.form.isScrollResetPending()) {
                    scroller.stop();
                    this.form.clearScrollReset();
                }

                int scrollY;
                if (this.contentHeight > this.form.getViewportHeight()) {
                    // The offset drops by the scroller's pending delta and is clamped to
                    // 0..maxScrollY; scrollY is the screen y of the first row. With offset 100,
                    // delta 30 and no top padding the offset becomes 70 and the first row sits at
                    // y = -70, before vpTop is added.
                    this.scrollOffset = clamp(this.scrollOffset - scroller.takeDelta(), 0, this.maxScrollY);
                    scrollY = this.scrollOffset * -1 + this.paddingTop;
                    if ((this.scrollOffset == 0 || this.scrollOffset == this.maxScrollY) && scroller.isMoving()) {
                        // Stop gliding once the list edge is reached
                        scroller.stop();
                    }

                    // At the bottom end vpTop is added to the offset rather than to scrollY. The
                    // pointer handlers therefore treat maxScrollY + vpTop as the bottom edge, and
                    // the next frame's clamp brings the offset back to maxScrollY.
                    if (this.scrollOffset == this.maxScrollY) {
                        this.scrollOffset += this.vpTop;
                    } else {
                        scrollY += this.vpTop;
                    }
                } else {
                    // Content that fits needs no scrolling: the offset is pinned to 0 and the
                    // first row starts at the top plus padding.
                    this.scrollOffset = 0;
                    scrollY = this.top + this.scrollOffset + this.paddingTop;
                }

                // itemInset is the gap above the first and below the second text line of two-line
                // rows. It stays 4 unless two lines plus 8 px exceed the row: with rowHeight 58
                // and a 26 px font, 50 < 52, so it becomes (58 - 52) / 2 = 3.
                int lineHeight = font.getHeight();
                int itemInset = 4; // top margin inside row for text

                if (rowHeight - 4 * 2 < lineHeight * 2) {
                    itemInset = (rowHeight - lineHeight * 2) / 2;
                }

                // Same role as in computeContentHeight: true until the buddies group header has
                // been passed, which makes earlier contacts chat rows.
                boolean firstHeader = true;
                avatarHeight = defaultAvatar.getHeight();
                // The previous frame's bounds objects are handed out again in order, reset,
                // instead of allocating one per row each frame.
                Vector recycleNodes = rowLayouts;
                // scrollY advances only by row heights and is what rowLayouts records, while
                // currentY is where drawing actually happens; currentY also moves past the header
                // text block and the own card's extra pixel.
                int currentY = scrollY;
                // Ensures the header text block is drawn once per frame, above the first row of
                // type 9 or 10.
                boolean headerDrawn = false;
                // Cache for click hit-testing, rebuilt each frame
                rowLayouts = new Vector(items.size());

                for (int i = 0; i < items.size(); i++) {
                    Object item = items.elementAt(i);
                    int itemType = getItemType(item, firstHeader);
                    int itemHeight = getItemHeight(itemType);
                    switch (itemType) {
                    case 5:
                        if (item instanceof GroupItem) {
                            firstHeader = false;
                        }
                        break;
                    default:
                        break;
                    }

                    RowCache cachedState;
                    // instead of allocating a new one, try to recycle old
                    // states that are no longer in use
                    if (recycleNodes != null && recycleNodes.size() > 0) {
                        cachedState = (RowCache) recycleNodes.elementAt(0);
                        // A null slot ends recycling for the rest of this frame; every later row
                        // gets a new object.
                        if (cachedState != null) {
                            recycleNodes.removeElementAt(0);
                            cachedState.reset();
                        } else {
                            // Don't try to reuse after this point
                            recycleNodes = null;
                            cachedState = new RowCache();
                        }
                    } else {
                        cachedState = new RowCache();
                    }

                    // Bounds span the full row width at the recorded y and the row's height;
                    // pointer hit-tests and isRowVisible read exactly these values.
                    cachedState.setX(this.left);
                    cachedState.setWidth(this.width);
                    cachedState.setY(scrollY);
                    cachedState.setHeight(itemHeight);
                    // Hidden rows and chatroom section headers are marked as not selectable in
                    // their bounds.
                    if (itemType == -1 || itemType == 1) {
                        cachedState.setSelectable(false);
                    }
                    rowLayouts.addElement(cachedState);
                    // Hidden rows do not advance scrollY, so the following row is recorded at the
                    // same y.
                    if (itemType != -1) {
                        scrollY += itemHeight;
                    }
                    if (itemType == 5) {
                        firstHeader = false;
                    }
                    switch (itemType) {
                    case 9:
                    case 10:
                        // Header lines drawn once above the first selectable entry
                        if (SelectionList.headerLines != null && !headerDrawn) {
                            UiUtil.drawGradient(g, this.left + 1, currentY, this.width - 2, SelectionList.headerHeight,
                                    0x00ffffff, 0x00cecece, false);

                            g.setColor(0);
                            g.setFont(SelectionList.headerFont);
                            for (int line = 0; line < SelectionList.headerLines.length; line++) {
                                if (currentY + SelectionList.headerFont.getHeight() > this.top
                                        && currentY < this.top + this.height) {
                                    g.drawString(SelectionList.headerLines[line], screenWidth / 2,
                                            currentY + UiUtil.getTextOffset(SelectionList.headerFont),
                                            Graphics.BASELINE | Graphics.HCENTER);
                                }
                                currentY += SelectionList.headerFont.getHeight();
                            }

                            // The divider sits headerSpacing below the last header line and is one
                            // pixel high, so currentY moves just under it and the first entry
                            // starts beneath the header.
                            int dividerY = currentY + SelectionList.headerSpacing;
                            headerDrawn = true;
                            g.setColor(0x00999999);
                            g.drawLine(this.left + 1, dividerY, this.width - 2, dividerY);
                            currentY = dividerY + 1;
                        }
                        break;
                    default:
                        break;
                    }

                    boolean drawn = true;
                    // nextY is the row's bottom edge: dividers are drawn on it and second text
                    // lines are anchored a little above it.
                    int nextY = currentY + itemHeight;
                    // Skip drawing when out of bounds
                    if (nextY > 0 && nextY > this.top && currentY < this.top + this.height) {
                        // The flat highlight is painted for every selected row except the
                        // pending-requests row, which draws its own selected background.
                        if (i == selectedIndex && itemHeight > 0) {
                            switch (itemType) {
                            case 7:
                                break;
                            default:
                                g.setColor(0x00b5ceeb);
                                g.fillRect(this.left + 1, currentY, this.width - 2, itemHeight - 1);
                                break;
                            }
                        }

                        g.setColor(0); // reset color

                        // textTop centres one line in the row and lifts it one pixel: a 25 px
                        // header with a 16 px font gives currentY + 4 - 1 = currentY + 3.
                        int textLeft = this.left + textInset;
                        int textTop = currentY + (itemHeight - lineHeight) / 2 - 1;
                        // The selection is pushed one row further down during painting;
                        // setSelectedIndex only refreshes selectedItem when the new index is
                        // inside the list.
                        if (i == selectedIndex && itemType == -1) {
                            // Hidden rows cannot be selected
                            selectedIndex++;
                            setSelectedIndex(selectedIndex);
                        }

                        switch (itemType) {
                        case 0: {
                            // The user's own card: avatar, name and status
                            int meY = this.scrollOffset * -1 + this.paddingTop;
                            if (this.scrollOffset != this.maxScrollY) {
                                meY += this.vpTop;
                            }
                            TaskContact localEntry = AppController.getLocalContact();
                            Image localIcon = localEntry.getAvatar();
                            // When the user has an avatar and the selected contact still has none
                            // cached, announceSelection re-requests it while the card is on
                            // screen.
                            if (localIcon != null) {
                                if (selectedItem != null && selectedItem instanceof RosterItem
                                        && ScreenManager.getAvatarManager() != null
                                        && ScreenManager.getAvatarManager()
                                                .getAvatar(((RosterItem) selectedItem).getJid()) == null) {
                                    announceSelection();
                                }
                            } else {
                                localIcon = defaultAvatar;
                            }
                            // The avatar sits 4 px below the card top and 10 px from the left.
                            // With a 48 px avatar, quarter is 12, so the name is centred at iconY
                            // + 12 and the status line at iconY + 36.
                            int iconY = meY + 4;
                            drawIcon(g, localIcon, 10, iconY);
                            int lx = 10 + localIcon.getWidth();
                            int quarter = localIcon.getHeight() / 4;
                            int localTextY = iconY + quarter;
                            int localStatusY = iconY + 3 * quarter;
                            Font titleFont = UiUtil.getFont(UiUtil.getTitleFontId());
                            int h = titleFont.getHeight();
                            g.setFont(titleFont);
                            // Text may use the form width minus the avatar and a 10 px right
                            // margin, and 4 px less when the form reports a scrollbar state above
                            // 0.
                            int availWidth = this.form.getContentWidth() - lx - 10;
                            if (this.form.getScrollbarState() > 0) {
                                availWidth -= 4;
                            }
                            g.drawString(truncateText(titleFont, availWidth, localEntry.getDisplayName()), lx + 4,
                                    localTextY - h / 2, Graphics.TOP | Graphics.LEFT);
                            // Status icon overlaps the avatar
                            updateStatusIcon();
                            if (statusIcon != null) {
                                int statusX = lx - statusIcon.getWidth() / 2;
                                int statusH = statusIcon.getHeight();
                                g.drawImage(statusIcon, statusX, iconY + (localIcon.getHeight() - statusH) / 2,
                                        Graphics.TOP | Graphics.LEFT);
                            }

                            g.setFont(font);
                            int lh = font.getHeight();

                            String txt = "";
                            // If user has a status message, show that instead of availability
                            if (localEntry.getStatusMessage().compareTo("") != 0 && localEntry.presence != 5) {
                                txt = truncateText(font, availWidth, localEntry.getStatusMessage());
                            } else {
                                // Presence values other than 0, 2, 4 and 5 with no status message
                                // leave the line empty.
                                switch (localEntry.presence) {
                                case 0:
                                    txt = AppController.getText((short) 349);
                                    break;
                                case 2:
                                    txt = AppController.getText((short) 313);
                                    break;
                                case 4:
                                    txt = AppController.getText((short) 329);
                                    break;
                                case 5:
                                    txt = AppController.getText((short) 213);
                                    break;
                                default:
                                    break;
                                }
                            }

                            g.drawString(txt, lx + 4, localStatusY - lh / 2, Graphics.TOP | Graphics.LEFT);
                            // One extra pixel after the card, the same pixel computeContentHeight
                            // counts for row type 0.
                            currentY++;
                            break;
                        }
                        // Chatroom sections and the buddies group share this drawing. The group
                        // records its row as separatorIndex, which later decides how contacts
                        // below it behave.
                        case 1:
                        case 5: {
                            // Section header
                            NamedItem groupItem = (NamedItem) item;
                            if (groupItem instanceof GroupItem) {
                                separatorIndex = i;
                                firstHeader = false;
                            }
                            // Unselected headers use the normal item background and the selected
                            // one the selected background; the label is white in both cases, using
                            // the text prepared by updateItemLabel.
                            if (i != selectedIndex) {
                                UiUtil.drawItemBackground(g, this.left + 1, currentY, this.width - 2, itemHeight - 1);
                            } else {
                                UiUtil.drawSelectedBackground(g, this.left + 1, currentY, this.width - 2,
                                        itemHeight - 1);
                            }
                            g.setColor(0x00ffffff);
                            g.setFont(font);
                            g.drawString(groupItem.getLabel().text, textLeft, textTop, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        // Contact with an open chat, shown before the buddies header. A non-empty
                        // lastMessage, filled by layoutItem only for unread messages, picks the
                        // unread chat icon and adds a second line.
                        case 2: {
                            // Contact with an open chat
                            RosterItem buddy = (RosterItem) item;
                            RowCache chatCache = buddy.getCache();
                            boolean hasLastMessage = chatCache.lastMessage.compareTo("") != 0;

                            int chatIconX = this.left + 2 + iconGap;
                            Image chatIconToDraw = hasLastMessage ? chatUnreadIcon : chatIcon;
                            g.drawImage(chatIconToDraw, chatIconX, currentY + itemHeight / 2 - 1,
                                    Graphics.VCENTER | Graphics.LEFT);

                            g.setFont(font);
                            if (i == selectedIndex) {
                                g.setColor(0x00ffffff);
                            } else {
                                g.setColor(0);
                            }
                            lineHeight = font.getHeight();
                            // Both values are reassigned here and stay in effect for later rows of
                            // the same frame, such as the chatroom rows, which also use itemInset.
                            itemInset = (itemHeight - lineHeight * 2) / 2;
                            g.drawString(chatCache.nameText, textX, currentY + itemInset,
                                    Graphics.TOP | Graphics.LEFT);
                            if (hasLastMessage) {
                                // The message may use the row width minus the end of the chat icon
                                // and the scrollbar width before truncateText adds the ellipsis.
                                int remainingWidth = this.width - (chatIconX + chatIcon.getWidth())
                                        - BaseForm.getScrollbarWidth();
                                String chatStateText = truncateText(font, remainingWidth,
                                        chatCache.lastMessage);

                                if (i != selectedIndex) {
                                    g.setColor(0x00cecece);
                                } else {
                                    g.setColor(0x00ffffff);
                                }
                                // The second line hangs from its bottom edge itemInset above the
                                // row bottom, mirroring the name placed itemInset below the top.
                                g.drawString(chatStateText, textX, nextY - itemInset,
                                        Graphics.BOTTOM | Graphics.LEFT);
                            }
                            g.setColor(0x00cecece);
                            g.drawLine(this.left + 1, nextY, this.width - 2, nextY);
                            break;
                        }
                        case 3: {
                            // Group chat
                            GroupItem group = (GroupItem) item;
                            int groupChatIconX = this.left + 2 + iconGap;
                            // The plain icon is drawn when the group has no unread messages,
                            // otherwise the unread one; both are centred 6 px above the row
                            // middle.
                            Image groupChatIconToDraw = !group.hasUnread() ? groupChatIcon : groupChatUnreadIcon;
                            g.drawImage(groupChatIconToDraw, groupChatIconX, currentY + rowHeight / 2 - 6,
                                    Graphics.VCENTER | Graphics.LEFT);

                            g.setFont(font);

                            // The name is a localized prefix, ": " and the group name; 100 is only
                            // the initial buffer capacity, not a length limit, and the text is not
                            // truncated.
                            StringBuffer groupRenderedName = new StringBuffer(100);
                            groupRenderedName.append(AppController.getText((short) 260));
                            groupRenderedName.append(": ");
                            groupRenderedName.append(group.name);
                            g.drawString(groupRenderedName.toString(), textX, textTop, Graphics.TOP | Graphics.LEFT);

                            g.setColor(0x00cecece);
                            g.drawLine(this.left + 1, nextY, this.width - 2, nextY);
                            break;
                        }
                        case 4: {
                            // Chatroom
                            Chatroom chatroom = (Chatroom) item;
                            AppController roomLabel = chatroom.getLabel();
                            // A non-empty subtitle means unread messages (see layoutChatroom). The
                            // unread icon then wins over the joined state.
                            boolean hasLastMessage = roomLabel.subtitle.compareTo("") != 0;

                            int chatroomIconX = this.left + 2 + iconGap;
                            Image iconForChatroom;
                            if (!hasLastMessage) {
                                // Without unread messages, joined rooms get the joined icon and
                                // others the desaturated copy made in the constructor.
                                iconForChatroom = !chatroom.joined ? chatroomIcon : chatroomJoinedIcon;
                            } else {
                                iconForChatroom = chatroomUnreadIcon;
                            }

                            // The lock image is loaded on the first locked room drawn and then
                            // kept; it is drawn at the room icon's x, 5 px lower than the room
                            // icon.
                            if (iconForChatroom != null) {
                                g.drawImage(iconForChatroom, chatroomIconX, currentY + rowHeight / 2 - 6,
                                        Graphics.VCENTER | Graphics.LEFT);
                                if (chatroom.locked) {
                                    if (lockIcon == null) {
                                        lockIcon = UiUtil.loadImage("lock");
                                    }
                                    g.drawImage(lockIcon, chatroomIconX, currentY + rowHeight / 2 - 1,
                                            Graphics.VCENTER | Graphics.LEFT);
                                }
                            }

                            g.setFont(font);
                            if (i == selectedIndex) {
                                g.setColor(0x00ffffff);
                            } else {
                                g.setColor(0);
                            }
                            // Text width is measured with the chat icon's width, the same as in
                            // chat rows, so both row kinds truncate at the same place when their
                            // icons match in size.
                            int remainingWidth = this.width - (chatroomIconX + chatIcon.getWidth())
                                    - BaseForm.getScrollbarWidth();

                            // The first line is the room address already truncated by
                            // layoutChatroom, truncated again here against the width left after
                            // the icon.
                            g.drawString(truncateText(font, remainingWidth, roomLabel.title), textX,
                                    currentY + itemInset, Graphics.TOP | Graphics.LEFT);
                            if (hasLastMessage) {
                                String lastMessage = truncateText(font, remainingWidth, roomLabel.subtitle);

                                if (i != selectedIndex) {
                                    g.setColor(0x00cecece);
                                } else {
                                    g.setColor(0x00ffffff);
                                }
                                g.drawString(lastMessage, textX, nextY - itemInset,
                                        Graphics.BOTTOM | Graphics.LEFT);
                            }
                            // Divider
                            g.setColor(0x00cecece);
                            g.drawLine(this.left + 1, nextY, this.width - 2, nextY);
                            break;
                        }
                        case 6: {
                            // Contact: avatar, name, presence icon and status message
                            RosterItem contact = (RosterItem) item;
                            RowCache contactState = contact.getCache();
                            boolean noStatus = "".equals(contactState.statusText);

                            Image serviceIcon;
                            // Presences 1 to 4 get the normal service badge; any other presence
                            // gets the offline badge unless the contact is notifiable, in which
                            // case the normal badge is kept.
                            switch (contact.getPresence()) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                serviceIcon = UiUtil.getServiceIcon(contact.service);
                                break;
                            default:
                                if (!isNotifiable(contact)) {
                                    serviceIcon = UiUtil.getOfflineServiceIcon(contact.service);
                                    break;
                                }
                                serviceIcon = UiUtil.getServiceIcon(contact.service);
                                break;
                            }

                            Image avatarOverlay = null;
                            // The right-edge presence icon: 1 online, 2 and 3 away, 4 busy, 5
                            // offline; any other value draws none here.
                            switch (contact.getPresence()) {
                            case 1:
                                avatarOverlay = onlineIcon;
                                break;
                            case 2:
                            case 3:
                                avatarOverlay = awayIcon;
                                break;
                            case 4:
                                avatarOverlay = dndIcon;
                                break;
                            case 5:
                                avatarOverlay = offlineIcon;
                                break;
                            default:
                                break;
                            }

                            Image avatarUnknownPresenceOverlay = null;
                            // Presence 0 gets the unknown-presence icon instead, except for
                            // contacts whose service equals that one literal.
                            if (contact.getPresence() == 0 && !"gtalk".equals(contact.service)) {
                                avatarUnknownPresenceOverlay = unknownIcon;
                            }

                            // Avatars are centred vertically using avatarHeight, which is the
                            // placeholder's height, not the loaded image's.
                            int avatarY = currentY + (itemHeight - avatarHeight) / 2;
                            // The avatar manager is asked for the contact's picture only when
                            // avatars are enabled; a missing picture falls back to the
                            // placeholder. The badge is anchored bottom-right to the placeholder's
                            // box in both branches, so it lands in the same spot whatever picture
                            // is shown.
                            if (AppController.isAvatarsEnabled()) {
                                Image avatar = ScreenManager.getAvatarManager().getAvatar(contact.getJid());
                                if (avatar == null) {
                                    avatar = defaultAvatar;
                                }
                                drawIcon(g, avatar, 10, avatarY);
                                if (serviceIcon != null) {
                                    g.drawImage(serviceIcon, 10 + defaultAvatar.getWidth(),
                                            avatarY + defaultAvatar.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                                }
                            } else {
                                if (defaultAvatar != null) {
                                    drawIcon(g, defaultAvatar, 10, avatarY);
                                }
                                if (serviceIcon != null) {
                                    g.drawImage(serviceIcon, 10 + defaultAvatar.getWidth(),
                                            avatarY + defaultAvatar.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                                }
                            }
                            int contactTextY;
                            // With a status line the name is centred at a quarter of the row
                            // height; without one it is centred at half, filling the row alone.
                            if (!noStatus) {
                                contactTextY = currentY + rowHeight / 4;
                            } else {
                                contactTextY = currentY + rowHeight / 2;
                            }

                            // The text column starts 20 px right of the avatar and ends 10 px from
                            // the right edge, short of the presence icon. With width 240, avatar
                            // 48 and a 16 px icon, contactTextX is 68 and columnWidth is 240 - 10
                            // + 1 - 16 - 68 = 147.
                            int contactTextX = avatarHeight + 20;
                            int columnWidth = this.width - 10 + 1 - onlineIcon.getWidth() - contactTextX;

                            g.setFont(font);

                            // Bit 8 is set by layoutItem when the contact is notifiable; here it
                            // swaps the offline icon and reserves room beside the name.
                            boolean hasNotifiable = (contactState.flags & 8) == 8;
                            if (avatarOverlay != null) {
                                // An offline notifiable contact shows the notifiable icon in place
                                // of the offline one.
                                if (contact.getPresence() == 5 && hasNotifiable && notifiableIcon != null) {
                                    avatarOverlay = notifiableIcon;
                                }
                                g.drawImage(avatarOverlay, this.width - 10, currentY + itemHeight / 2,
                                        Graphics.VCENTER | Graphics.RIGHT);
                            } else if (avatarUnknownPresenceOverlay != null) {
                                g.drawImage(avatarUnknownPresenceOverlay, this.width - 10, currentY + itemHeight / 2,
                                        Graphics.VCENTER | Graphics.RIGHT);
                            }

                            // Offline contacts that are not notifiable get gray text; the colour
                            // stays set for the name drawn below.
                            if (contact.getPresence() == 5 && !isNotifiable(contact)) {
                                g.setColor(0x00a8a8a8);
                            }

                            int notifiableWidth = 0;
                            if (hasNotifiable && notifiableIcon != null) {
                                notifiableWidth = notifiableIcon.getWidth();
                            }

                            String name = truncateText(font, columnWidth - notifiableWidth, contact.getDisplayName());
                            // For those gray rows the name is truncated again against the width
                            // cached by layoutItem instead of the column width.
                            if (contact.getPresence() == 5 && !isNotifiable(contact)) {
                                name = truncateText(font,
                                        contactState.textWidth - avatarHeight - 10 + 1 - onlineIcon.getWidth(),
                                        contact.getDisplayName());
                            }

                            g.drawString(name, contactTextX, contactTextY - lineHeight / 2, Graphics.TOP | Graphics.LEFT);

                            // The status line is centred at three quarters of the row height,
                            // below the name placed at one quarter.
                            int statusY = currentY + rowHeight * 3 / 4;
                            // Scrolling status text on the selected row
                            if (i == selectedIndex && !noStatus) {
                                String textToRender = replaceAll(contactState.statusText, "\n", " ");
                                int stripWidth = g.getFont().stringWidth(textToRender);
                                // MarqueeScrollTask advances marqueeOffset. Once the unseen rest
                                // of the text fits the column, the repeating scroll stops and, if
                                // the text is wider than the column, a restart is scheduled after
                                // 1500 ms. For a 300 px text in a 147 px column, offset 160 leaves
                                // 140 < 147, which triggers the stop and the restart.
                                if (stripWidth != 0) {
                                    if (marqueeOffset >= 0 && marqueeOffset < stripWidth) {
                                        if (stripWidth - marqueeOffset < columnWidth) {
                                            cancelMarquee();

                                            if (stripWidth > columnWidth) {
                                                // Restart the scrolling after a delay
                                                if (marqueeTimer != null) {
                                                    marqueeTimer.cancel();
                                                    marqueeTimer = null;
                                                }
                                                marqueeTimer = new Timer();
                                                MarqueeDelayTask scrollTask = new MarqueeDelayTask(this, null);
                                                marqueeTimer.schedule(scrollTask, 1500);
                                            }
                                        }
                                    } else {
                                        // An offset outside 0..text width also stops the repeating
                                        // scroll.
                                        cancelMarquee();
                                    }
                                }

                                g.setColor(0x00ffffff);
                                // The clip confines the status to the text column, so drawing it
                                // marqueeOffset pixels to the left scrolls it through that window.
                                g.setClip(contactTextX, currentY - lineHeight / 2, columnWidth, currentY + rowHeight);
                                g.drawString(textToRender, contactTextX - marqueeOffset, statusY - lineHeight / 2,
                                        Graphics.TOP | Graphics.LEFT);

                                // Restore clip
                                g.setClip(0, 0, manager.getWidth(), manager.getHeight());
                            } else {
                                // Rows that are not selected, or have no status, draw the
                                // truncated status in blue; an empty status draws nothing visible.
                                g.setColor(0x00255b90);
                                g.drawString(truncateText(font, columnWidth, contactState.statusText), contactTextX,
                                        statusY - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                            }

                            g.setColor(0x00cecece);
                            g.drawLine(this.left + 1, nextY, this.width - 2, nextY);
                            break;
                        }
                        case 7: {
                            // Pending requests
                            Font moreFont = UiUtil.boldFont;
                            // The request text is wrapped to the screen width, and a bold second
                            // line is added below it.
                            String[] requestLines = wrapLines(
                                    AppController.getText((short) 666,
                                            String.valueOf(AppController.getPendingRequests().size())),
                                    font, screenWidth, screenWidth, true);
                            String moreText = truncateText(moreFont, screenWidth, AppController.getText((short) 638));

                            // The row grows to fit: two wrapped lines, a 20 px line height and a
                            // 15 px text offset give 3 * 20 + 15 = 75, above the 58 px default.
                            // getItemHeight repeats this sum so the bounds and the painted row
                            // agree.
                            int moreHeight = (requestLines.length + 1) * lineHeight + UiUtil.getTextOffset(font);
                            if (moreHeight > itemHeight) {
                                itemHeight = moreHeight;
                            }

                            // Unselected, the row is filled in green with a darker line just above
                            // it; selected, it gets the shared selected background.
                            if (i != selectedIndex) {
                                g.setColor(0x00009900);
                                g.drawLine(this.left + 1, currentY - 1, this.width - 2, currentY - 1);
                                g.setColor(0x0000c700);
                                g.fillRect(this.left + 1, currentY, this.width - 2, itemHeight - 1);
                            } else {
                                UiUtil.drawSelectedBackground(g, this.left + 1, currentY, this.width - 2, itemHeight);
                            }

                            int sy = currentY;
                            g.setColor(0x00ffffff);
                            for (int line = 0; line < requestLines.length; line++) {
                                // Lines are centred on the screen and placed by baseline, one line
                                // height apart, with the bold line following the last wrapped
                                // line.
                                g.drawString(requestLines[line], screenWidth / 2, sy + UiUtil.getTextOffset(font),
                                        Graphics.BASELINE | Graphics.HCENTER);
                                sy += lineHeight;
                            }

                            g.setFont(moreFont);
                            g.drawString(moreText, screenWidth / 2, sy + UiUtil.getTextOffset(font),
                                    Graphics.BASELINE | Graphics.HCENTER);
                            g.setFont(font);
                            break;
                        }
                        case 9: {
                            // Entry with a check mark
                            SelectableEntry card = (SelectableEntry) item;
                            // Only bit 2 is tested, which comes from SelectionList.checked, so
                            // being selected never makes an entry look checked.
                            int selectedFlag = selectedIndex == i ? 1 : 0;
                            int checkedFlag = SelectionList.checked[i] ? 2 : 0;
                            boolean checked = ((selectedFlag | checkedFlag) & 2) == 2;
                            boolean isSelected = i == selectedIndex;

                            int markWidth = 0;
                            switch (SelectionList.markStyle) {
                            case 0: {
                                // Check box
                                int boxSize = lineHeight * 3 / 4;
                                if (boxSize % 2 != 0) {
                                    boxSize--;
                                }
                                int boxX = this.left + 4;
                                g.setColor(0);
                                int boxY = currentY + (itemHeight - boxSize) / 2;
                                g.drawRect(boxX, boxY, boxSize, boxSize);
                                g.setColor(0x00ffffff);
                                g.fillRect(boxX + 1, boxY + 1, boxSize - 1, boxSize - 1);
                                if (checked) {
                                    int right = boxX + boxSize;
                                    int bottom = boxY + boxSize;
                                    int x1 = boxX + 3;
                                    int x2 = right - 3;
                                    int x3 = right - 4;
                                    int y1 = boxY + 3;
                                    int y2 = bottom - 3;
                                    int y3 = bottom - 4;
                                    g.setColor(0x00ff6600);
                                    g.drawLine(x1, y1, x2, y2);
                                    g.drawLine(boxX + 4, y1, x2, y3);
                                    g.drawLine(x1, boxY + 4, x3, y2);
                                    g.drawLine(x1, y2, x2, y1);
                                    g.drawLine(x1, y3, x3, y1);
                                    g.drawLine(boxX + 4, y2, x2, boxY + 4);
                                }
                                // Text starts after the mark plus 8 px; with no known mark style
                                // markWidth stays 0 and the text starts at the row's left edge.
                                markWidth = boxSize + 8;
                                break;
                            }
                            case 1: {
                                // Radio button
                                int circleSize = lineHeight * 3 / 4;
                                if (circleSize % 2 != 0) {
                                    circleSize--;
                                }
                                int circleX = this.left + 4;
                                int circleY = currentY + (itemHeight - circleSize) / 2;
                                g.setColor(0x00ffffff);
                                g.fillRoundRect(circleX, circleY, circleSize, circleSize, circleSize, circleSize);
                                g.setColor(0);
                                g.drawRoundRect(circleX, circleY, circleSize, circleSize, circleSize, circleSize);
                                if (checked) {
                                    // The dot is inset by a quarter of the circle: a 14 px circle
                                    // gives inset 3 and shrink 5, so a 9 px dot at +3.
                                    int dotInset = circleSize / 4;
                                    int shrink = dotInset * 2 - 1;
                                    g.setColor(0x00ff6600);
                                    g.fillRoundRect(circleX + dotInset, circleY + dotInset, circleSize - shrink,
                                            circleSize - shrink, circleSize - shrink, circleSize - shrink);
                                }
                                markWidth = circleSize + 8;
                                break;
                            }
                            default:
                                break;
                            }

                            g.setColor(isSelected ? 0x00ffffff : 0);
                            g.setFont(font);
                            g.drawString(truncateText(font, this.width - markWidth, card.getTitle()),
                                    this.left + markWidth, currentY + 4, Graphics.TOP | Graphics.LEFT);

                            // Only the first extra line is drawn, truncated to the row width and
                            // anchored 4 px above the row bottom.
                            String[] lines = card.getLines();
                            if (lines != null && lines.length > 0) {
                                g.setFont(font);
                                g.setColor(!isSelected ? 0x00666666 : 0x00ffffff);
                                g.drawString(truncateText(font, this.width, lines[0]), this.left + markWidth,
                                        nextY - 4, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            g.setColor(0x00cecece);
                            g.drawLine(this.left + 1, nextY, this.left + this.width - 2, nextY);
                            break;
                        }
                        case 10: {
                            String text = (String) item;
                            boolean highlighted = i == selectedIndex;
                            g.setColor(highlighted ? 0x00ffffff : 0);
                            g.setFont(font);
                            g.drawString(truncateText(font, this.width - 2, text), 2, 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        // Rows not drawn here, such as hidden ones, leave currentY where it is;
                        // rows skipped by the bounds test still count as drawn and advance it.
                        default:
                            drawn = false;
                            break;
                        }
                    }

                    // Records the buddies header position even when its row is off screen, so
                    // separatorIndex is current after every frame.
                    if (itemType == 5) {
                        separatorIndex = i;
                        firstHeader = false;
                    }

                    if (drawn) {
                        currentY += itemHeight;
                    }
                }
            }

            return;
        }
    }

    /**
     * Breaks a line that is too wide into several lines.
     */
    public static void wrapText(String entry,
                                Font font,
                                int textWidth,
                                int width,
                                int maxWidth,
                                StringList out,
                                boolean cut) {
        // Greedy wrapper: width limits the first line and maxWidth every later one. When cut is
        // true the last space or tab seen is a break point; otherwise lines split mid-word. With
        // 10 px characters, width 45 and cut true, "ab cd ef" gives "ab", "cd", "ef": the space
        // after each pair is remembered, and reaching 50 px emits the text up to it.
        int lastLineBreak = -1;
        int widthAtBreak = 0;
        char[] st = entry.toCharArray();
        int currentWidth = 0;
        int prevCutLeft = 0;
        for (int i = 0; i < st.length; i++) {
            char ch = st[i];
            currentWidth += font.charWidth(ch);
            if (ch != '\n') {
                if (currentWidth >= width) {
                    if (lastLineBreak == -1) {
                        // No space to break at, cut in the middle of the word
                        String line;
                        // Without a break point, a character that overshoots starts the next line;
                        // one that lands exactly on the limit stays on this line, and the line
                        // then includes it.
                        if (currentWidth > width) {
                            line = new String(st, prevCutLeft, i - prevCutLeft);
                            prevCutLeft = i;
                            currentWidth = font.charWidth(ch);
                        } else {
                            currentWidth = 0;
                            line = new String(st, prevCutLeft, i - (prevCutLeft - 1));
                            prevCutLeft = i + 1;
                        }
                        out.add(line);
                        width = maxWidth;
                    } else {
                        out.add(new String(st, prevCutLeft, lastLineBreak - prevCutLeft));
                        prevCutLeft = lastLineBreak + 1;
                        lastLineBreak = -1;
                        // The width measured up to the break is dropped, so the characters already
                        // read past the break carry into the new line.
                        currentWidth -= widthAtBreak;
                        width = maxWidth;
                    }
                } else if (cut && (ch == ' ' || ch == '\t')) {
                    lastLineBreak = i;
                    widthAtBreak = currentWidth;
                }
            } else {
                currentWidth = 0;
                lastLineBreak = -1;
                out.add(new String(st, prevCutLeft, i - prevCutLeft));
                i++;
                width = maxWidth;
                prevCutLeft = i;
            }
        }
        // The remainder is always appended, so at least one line is produced; it is an empty
        // string when the text ended exactly at a cut.
        out.add(new String(st, prevCutLeft, st.length - prevCutLeft));
    }

    /**
     * maxWidth limits the first line and maxWrappedWidth all later ones. Text that fits without
     * newlines, or of one character or less, comes back as a single-element array, and a width of
     * 0 or less returns the text unchanged.
     */
    public static String[] wrapLines(String text,
                                     Font font,
                                     int maxWidth,
                                     int maxWrappedWidth,
                                     boolean wrapText) {
        if (maxWidth > 0 && maxWrappedWidth > 0) {
            // see if we have hard linebreaks
            boolean hasLineBreaks = text.indexOf('\n') != -1;
            int textWidth = font.stringWidth(text);
            if (textWidth <= maxWidth && !hasLineBreaks || text.length() <= 1) {
                return new String[] { text };
            }

            StringList buf = new StringList();
            if (hasLineBreaks) {
                int prev = 0;
                char[] chars = text.toCharArray();
                // Splits at each newline, taking the final character into the last segment; a
                // segment wider than the current limit is passed to wrapText, and narrower ones
                // are kept whole.
                for (int iChar = 0; iChar < chars.length; iChar++) {
                    if (chars[iChar] == '\n' || iChar == chars.length - 1) {
                        String subString;
                        if (iChar != chars.length - 1) {
                            subString = new String(chars, prev, iChar - prev);
                        } else {
                            // Cover last character
                            subString = new String(chars, prev, iChar + 1 - prev);
                        }
                        int lineWidth = font.stringWidth(subString);
                        if (lineWidth > maxWidth) {
                            wrapText(subString, font, lineWidth, maxWidth, maxWrappedWidth, buf, wrapText);
                        } else {
                            buf.add(subString);
                        }
                        // After the first segment every later one is measured against the wrapped
                        // width.
                        maxWidth = maxWrappedWidth;
                        prev = iChar + 1;
                    }
                }
            } else {
                wrapText(text, font, textWidth, maxWidth, maxWrappedWidth, buf, wrapText);
            }
            return (String[]) buf.toArray(new String[buf.size()]);
        }
        return new String[] { text };
    }

    /**
     * Splits at every separator, keeping empty parts: "a,,b" on ',' gives "a", "", "b". Without a
     * separator the original string comes back as the only element.
     */
    public static String[] splitString(String str, char sep) {
        int pos = 0;
        StringList entries = null;
        char[] buffer = str.toCharArray();
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == sep) {
                if (entries == null) {
                    entries = new StringList();
                }
                entries.add(new String(buffer, pos, i - pos));
                pos = i + 1;
            }
        }
        // Add final entry
        if (entries != null) {
            entries.add(new String(buffer, pos, buffer.length - pos));
            return (String[]) entries.toArray(new String[entries.size()]);
        }
        return new String[] { str };
    }

    /**
     * Keeps contacts whose subscription state is 2 when pending ones are asked for, and the others
     * otherwise. The user's own login, compared ignoring case, is dropped when avoidLogin is true.
     * With a service filter a contact is kept when it has any listed service.
     */
    public static Vector filterRoster(Vector source,
                                      boolean getPendingContacts,
                                      String[] serviceFilter,
                                      boolean avoidLogin) {
        Vector refined = new Vector();
        String login = AppController.getUsername();
        int size = source.size();
        for (int i = 0; i < size; i++) {
            RosterItem contact = (RosterItem) source.elementAt(i);
            // Optionally leave out yourself, keep only pending or non-pending contacts
            if ((!avoidLogin || !contact.userName.toLowerCase().equals(login.toLowerCase()))
                    && (getPendingContacts && contact.subscriptionState == 2
                            || !getPendingContacts && contact.subscriptionState != 2)) {
                if (serviceFilter != null) {
                    for (int j = 0; j < serviceFilter.length; j++) {
                        if (contact.hasService(serviceFilter[j])) {
                            // The break stops at the first matching service, so a contact is added
                            // once even if it has several listed services.
                            refined.addElement(contact);
                            break;
                        }
                    }
                    // Filtered contacts were handled in the loop above; continue skips the
                    // unconditional add below.
                    continue;
                }
                refined.addElement(contact);
            }
        }

        return refined;
    }

    /**
     * Flatten the roster tree into the list.
     * @param updatesOnly if the labels of all items should be laid out again
     */
    public void rebuild(boolean updatesOnly) {
        // The selection is captured before the rows are cleared and restored afterwards through
        // selectItem, which finds it by equality.
        Object selectedFocus = this.selectedItem;
        Vector sections = AppController.getSections();
        // Rows are locked before sections; updateItem locks only the sections.
        synchronized (items) {
            synchronized (sections) {
                items.removeAllElements();
                // Placeholder row for the user's own card
                items.addElement("Me Area");

                if (sections.size() > 0) {
                    itemCount = sections.size();
                    for (int i = 0; i < itemCount; i++) {
                        NamedItem rosterEntry = (NamedItem) sections.elementAt(i);
                        if (rosterEntry instanceof GroupItem) {
                            GroupItem group = (GroupItem) rosterEntry;
                            if (group.equals(AppController.getBuddiesGroup())) {
                                if (group.isAlwaysShown() || group.getTotalCount() > 0) {
                                    items.addElement(group);
                                    boolean refreshLabel = group.getLabel() == null;
                                    if (refreshLabel) {
                                        group.createLabel();
                                    }
                                    if (refreshLabel || updatesOnly) {
                                        updateItemLabel(group);
                                    }
                                    Vector requests = AppController.getPendingRequests();
                                    if (requests != null && requests.size() > 0) {
                                        items.addElement(new ActionItem((short) 1));
                                    }
                                }

                                // Members are listed even when the buddies header itself is left
                                // out because the group is empty and not always shown.
                                Vector entities = group.getMembers();
                                if (entities != null) {
                                    for (int j = 0; j < entities.size(); j++) {
                                        RosterItem buddy = (RosterItem) entities.elementAt(j);
                                        items.addElement(buddy);
                                        boolean rebuildBuddyLabel = buddy.getCache() == null;
                                        if (rebuildBuddyLabel) {
                                            buddy.createCache();
                                        }
                                        if (rebuildBuddyLabel || updatesOnly) {
                                            layoutItem(buddy);
                                        }
                                    }
                                }
                            }
                        } else if (rosterEntry instanceof ChatroomSection) {
                            ChatroomSection chatroomSection = (ChatroomSection) rosterEntry;
                            items.addElement(chatroomSection);
                            boolean refreshLabel = chatroomSection.getLabel() == null;
                            if (refreshLabel) {
                                chatroomSection.createLabel();
                            }
                            if (refreshLabel || updatesOnly) {
                                updateItemLabel(chatroomSection);
                            }

                            // Open chats come before the chatrooms
                            if (ScreenManager.getInstance().getConversations() != null) {
                                Vector openChats = ScreenManager.getInstance().getConversations().getOpenChats();
                                if (openChats != null && openChats.size() > 0) {
                                    for (int chatIndex = 0; chatIndex < openChats.size(); chatIndex++) {
                                        Object openChat = openChats.elementAt(chatIndex);
                                        // Open chats may be group chats or single contacts; group
                                        // chats get their label prepared here, and anything else
                                        // is skipped.
                                        if (!(openChat instanceof RosterItem)) {
                                            if (openChat instanceof GroupItem) {
                                                NamedItem group = (GroupItem) openChat;
                                                boolean needsLabel = group.getLabel() == null;
                                                if (needsLabel) {
                                                    group.createLabel();
                                                }
                                                if (needsLabel || updatesOnly) {
                                                    updateItemLabel(group);
                                                }
                                                items.addElement(group);
                                            }
                                        } else {
                                            RosterItem buddy = (RosterItem) openChat;
                                            boolean needRefresh = buddy.getCache() == null;
                                            if (needRefresh) {
                                                buddy.createCache();
                                            }
                                            if (needRefresh || updatesOnly) {
                                                layoutItem(buddy);
                                            }
                                            items.addElement(buddy);
                                        }
                                    }
                                }
                            }

                            Vector rooms = chatroomSection.getChatrooms();
                            for (int roomIndex = 0; roomIndex < rooms.size(); roomIndex++) {
                                Chatroom room = (Chatroom) rooms.elementAt(roomIndex);
                                items.addElement(room);
                                boolean refreshRoomLabel = room.getLabel() == null;
                                if (refreshRoomLabel) {
                                    room.createLabel();
                                }
                                if (refreshRoomLabel || updatesOnly) {
                                    layoutChatroom(room, null, null);
                                }
                            }
                        }
                    }

                    // The content height is recomputed only when sections exist, while the repaint
                    // is requested in every case.
                    computeContentHeight();
                }
                repaint();
            }
        }

        // When the saved item is no longer in the list, selectItem leaves the selection as it is.
        if (selectedFocus != null) {
            selectItem(selectedFocus);
        }
    }

    /**
     * Handle keyboard navigation across the list.
     * @param keyCode the key code
     * @param action the game action of the key
     * @return true if event consumed
     */
    public boolean handleKey(int keyCode, int action) {
        if (items != null && items.size() > 0) {
            // An index left at -1 by a drag, or past the end after the list shrank, restarts from
            // the first row.
            if (selectedIndex == -1 || selectedIndex >= items.size()) {
                selectedIndex = 0;
            }
            synchronized (items) {
                // A number key that maps to the game action (KEY_NUM8 to DOWN) is ignored here. The
                // other branches follow the same pattern.
                if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                    // Down
                    manager.resetIdleTimer();
                    // DOWN steps only while the next row comes before the last one; landing on the
                    // last row scrolls to the end and selects it, and going past it wraps to the
                    // top. With ten rows, from 7 the selection moves to 8, from 8 to 9 via
                    // scrollToEnd, and from 9 back to 0.
                    int itemIndex = selectedIndex + 1;
                    if (itemIndex < items.size() - 1) {
                        selectedIndex++;
                        selectedItem = items.elementAt(selectedIndex);
                        // Unjoined chatrooms and chatroom section headers are skipped by calling
                        // this handler again with the same key until another row is reached.
                        if (selectedItem instanceof Chatroom && !((Chatroom) selectedItem).joined
                                || selectedItem instanceof ChatroomSection) {
                            // Move past rows that cannot be selected
                            handleKey(keyCode, action);
                        }
                        // A row not fully on screen gets its bottom aligned with the viewport
                        // bottom. With offset 100, a row bottom at y 500, no padding, vpTop 40 and
                        // a 400 px viewport, the new offset is 500 - 40 - 400 + 100 = 160.
                        if (!isRowVisible(itemIndex)) {
                            this.scrollOffset = ((RowCache) rowLayouts.elementAt(itemIndex)).getBottom()
                                    + this.paddingTop - this.vpTop - this.form.getViewportHeight() + this.scrollOffset;
                        }
                    } else if (itemIndex == items.size() - 1) {
                        scrollToEnd(true);
                    } else {
                        scrollToStart(true);
                    }
                    refreshSelection();
                    return true;
                }
                if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
                    // Up
                    manager.resetIdleTimer();
                    int itemIndex = selectedIndex - 1;
                    // UP stops at row 1; moving onto row 0 goes through scrollToStart, and
                    // pressing UP on row 0 wraps to the last row.
                    if (itemIndex > 0) {
                        selectedIndex--;
                        selectedItem = items.elementAt(selectedIndex);
                        if (selectedItem instanceof Chatroom && !((Chatroom) selectedItem).joined
                                || selectedItem instanceof ChatroomSection) {
                            // Move past rows that cannot be selected
                            handleKey(keyCode, action);
                        }
                        if (!isRowVisible(itemIndex)) {
                            this.scrollOffset = ((RowCache) rowLayouts.elementAt(itemIndex)).getBottom()
                                    + this.paddingTop - this.vpTop - this.form.getViewportHeight() + this.scrollOffset;
                        }
                    } else if (itemIndex == 0) {
                        scrollToStart(true);
                    } else {
                        scrollToEnd(true);
                    }
                    refreshSelection();
                    return true;
                }
                // LEFT jumps to the top and selects the own card.
                if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
                    scrollToStart(true);
                    refreshSelection();
                    return true;
                }
                // RIGHT jumps to the end and selects the last row.
                if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                    scrollToEnd(true);
                    refreshSelection();
                    return true;
                }
                if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                    // Fire
                    if (pendingIndex != -1) {
                        selectedIndex = pendingIndex;
                        pendingIndex = -1;
                        ignoreRelease = true;
                    }
                    if (!isRowVisible(selectedIndex)) {
                        scrollToSelection();
                    }

                    // Row 0 is the own-card marker string, which matches none of the type checks
                    // below, so only the profile is shown.
                    if (selectedIndex == 0) {
                        ((RosterForm) this.form).showProfile();
                    }

                    // Actions by row kind: a chatroom section toggles expansion, a chatroom joins
                    // or opens, the buddies header opens menu 2, another group opens the chat
                    // screen, a pending-requests row opens screen 20 with the requests, and a
                    // contact opens a chat.
                    Object activeItem = items.elementAt(selectedIndex);
                    if (!(activeItem instanceof ChatroomSection)) {
                        if (!(activeItem instanceof Chatroom)) {
                            if (!(activeItem instanceof GroupItem)) {
                                if (!(activeItem instanceof ActionItem)) {
                                    if (activeItem instanceof RosterItem) {
                                        // Contacts at or after the buddies header are made the
                                        // form's selection and opened. Those above it, listed as
                                        // open chats, are reopened only while they are still among
                                        // the open chats.
                                        if (selectedIndex >= separatorIndex) {
                                            RosterItem selectedContact = (RosterItem) activeItem;
                                            ((RosterForm) this.form).setSelection(selectedContact);
                                            ((RosterForm) this.form).updateCommands();
                                            cancelMarquee();
                                            // The chat screen is shown directly the first time
                                            // with transition 1, after which ignoreRelease is set;
                                            // otherwise the form opens the chat for this contact.
                                            if (!ignoreRelease) {
                                                RowCache.setTransition(1);
                                                manager.getChatScreen().show();
                                                ignoreRelease = true;
                                            } else {
                                                ((RosterForm) this.form).openChat(selectedContact);
                                            }
                                        } else {
                                            int openIndex = -1;
                                            if (manager.getConversations() != null) {
                                                openIndex = manager.getConversations().getOpenChats()
                                                        .indexOf(activeItem);
                                            }
                                            if (openIndex != -1) {
                                                manager.openConversation(activeItem);
                                            }
                                        }
                                    }
                                } else {
                                    switch (((ActionItem) activeItem).getType()) {
                                    case 1:
                                        manager.showScreen(20, AppController.getPendingRequests());
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            } else if (activeItem != AppController.getBuddiesGroup()) {
                                RowCache.setTransition(1);
                                manager.getChatScreen().setTarget(activeItem);
                                manager.getChatScreen().show();
                            } else {
                                manager.showMenu(2);
                            }
                        } else {
                            Chatroom chatroomContact = (Chatroom) activeItem;
                            // An unjoined room shows a dialog with its address, is marked as the
                            // room being joined, and only then is the join request sent for its
                            // address.
                            if (!chatroomContact.joined) {
                                manager.showDialog(1, null, null,
                                        AppController.getText((short) 127, chatroomContact.address),
                                        (RosterForm) this.form);
                                AppController.selectChatroom(chatroomContact);
                                AppController.startJoin();
                                AppController.getChatroomManager().join(chatroomContact.address);
                            } else {
                                manager.openConversation(chatroomContact);
                            }
                        }
                    } else {
                        // Expand or collapse the section
                        ChatroomSection section = (ChatroomSection) activeItem;
                        section.expanded = !section.expanded;
                    }
                }
                // Once the list has rows, every key is reported as consumed, including those no
                // branch handled.
                return true;
            }
        }
        // Only an empty or missing row list lets the key pass on.
        return false;
    }

    /**
     * Does nothing while the scroller is gliding. Index 0 or below scrolls to the top and selects
     * row 0; an index past the end scrolls to the end.
     */
    public void scrollToSelection() {
        synchronized (items) {
            // Don't interrupt a gliding motion
            if (!scroller.isMoving()) {
                if (selectedIndex > 0) {
                    if (selectedIndex > 0 && selectedIndex > items.size() - 1) {
                        scrollToEnd(true);
                    } else {
                        if (!isRowVisible(selectedIndex)
                                && (selectedItem instanceof GroupItem
                                    || selectedItem instanceof RosterItem
                                    || selectedItem instanceof SelectableEntry)) {
                            // Places the selected row's bottom 2 px above the viewport bottom,
                            // measured from the first row's recorded y. With the first row at
                            // -120, the row bottom at 450 and a 400 px viewport, the offset
                            // becomes 120 + 50 + 2 = 172.
                            RowCache selectedRow = (RowCache) rowLayouts.elementAt(selectedIndex);
                            this.scrollOffset = -((RowCache) rowLayouts.elementAt(0)).getY()
                                    + (selectedRow.getBottom() - this.form.getViewportHeight()) + 2;
                        }

                        // Visibility is judged from the last painted bounds: if the last row was
                        // visible but not the first the list snaps to the end, and if the first
                        // was visible it snaps to the top.
                        if (!isRowVisible(0) && isRowVisible(items.size() - 1)) {
                            scrollToEnd(true);
                        } else if (isRowVisible(0)) {
                            this.scrollOffset = 0;
                        }
                    }
                } else {
                    scrollToStart(true);
                }
            }
            return;
        }
    }

    public boolean pointerDragged(int x, int y) {
        // Requires painted bounds and a press that started on a row still inside them.
        if (rowLayouts != null
                && rowLayouts.size() > 0
                && pressedIndex != -1
                && pressedIndex < rowLayouts.size()) {
            RowCache pressedRow = (RowCache) rowLayouts.elementAt(pressedIndex);
            // Leaving the pressed row cancels the tap
            if (y < pressedRow.getTop() || y > pressedRow.getBottom() && tapDetector.isPending()) {
                tapDetector.cancel();
            }

            // Only lists taller than the viewport feed the scroller.
            if (this.contentHeight > this.form.getViewportHeight()) {
                scroller.dragTo(y);
                // Scrolling starts once the finger leaves the pressed row, while the offset is
                // between the edges, at the top moving with negative velocity, or at the bottom
                // end (maxScrollY + vpTop, the value paint leaves there) moving with positive
                // velocity. The selection is then parked in pendingIndex and cleared, so no row
                // stays highlighted during the drag.
                if ((y < pressedRow.getTop() || y > pressedRow.getBottom())
                        && (this.scrollOffset > 0 && this.scrollOffset < this.maxScrollY + this.vpTop
                            || this.scrollOffset == 0 && scroller.getVelocity() < 0.0F
                            || this.scrollOffset == this.maxScrollY + this.vpTop && scroller.getVelocity() > 0.0F)) {
                    this.scrollOffset = clamp(this.scrollOffset - (int) scroller.getVelocity(), 0, this.maxScrollY);
                    manager.cancelPendingAction();
                    if (this.selectedIndex != -1) {
                        pendingIndex = (short) this.selectedIndex;
                    }
                    this.selectedIndex = -1;
                }
            }
            this.lastPointerY = y;
        }
        // Always returns false, so the event is passed on.
        return false;
    }

    /**
     * Handles pointer releases inside the roster. Releasing on the selected
     * row activates it.
     *
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @return true if this event was consumed
     */
    public boolean pointerReleased(int x, int y) {
        this.lastPointerY = y;
        if (tapDetector.isPending()) {
            tapDetector.cancel();
        }

        // Releases count only between the bars, after the first paint, and while the form shows no
        // popup.
        if (y > this.vpTop && y < this.vpBottom && rowLayouts != null && this.form.getPopup() == null) {
            // A release after moving at least 10 px within the same edge rules as a drag starts a
            // fling.
            if (this.contentHeight > this.form.getViewportHeight()
                    && (this.scrollOffset > 0 && this.scrollOffset < this.maxScrollY + this.vpTop
                        || this.scrollOffset == 0 && scroller.getVelocity() < 0.0F
                        || this.scrollOffset == this.maxScrollY + this.vpTop && scroller.getVelocity() > 0.0F)
                    && scroller.getDistance() >= 10) {
                scroller.fling();
            }

            for (int i = 0; i < rowLayouts.size(); i++) {
                // Releasing on the row that is already selected activates it by sending Fire. The
                // first tap only selects, in selectAt.
                if (((RowCache) rowLayouts.elementAt(i)).contains(x, y) && i == this.selectedIndex) {
                    // Non-contact rows always activate; contacts only when canOpen(false) allows.
                    // The release is consumed either way.
                    if (!(items.elementAt(i) instanceof RosterItem)
                            || items.elementAt(i) instanceof RosterItem
                               && ((RosterItem) items.elementAt(i)).canOpen(false)) {
                        announceSelection();
                        ScreenManager.getCanvas().dispatchKey(0, Canvas.FIRE);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Handles pointer presses inside the roster: grabs the list for
     * scrolling and remembers the pressed row.
     * @param x        the x-coordinate of the touch event
     * @param y        the y-coordinate of the touch event
     * @return true if this event was consumed
     */
    public boolean pointerPressed(int x, int y) {
        // A press inside the viewport grabs the scroller for scrollable lists, clears any parked
        // selection and records the row under the finger. A press between rows returns false even
        // though the scroller has already been grabbed.
        this.lastPointerY = y;

        if (y > this.vpTop && y < this.vpBottom && rowLayouts != null) {
            if (this.contentHeight > this.form.getViewportHeight()) {
                scroller.pressAt(y);
            }

            this.pendingIndex = -1;
            for (int i = 0; i < rowLayouts.size(); i++) {
                if (((RowCache) rowLayouts.elementAt(i)).contains(x, y)) {
                    pressedIndex = (short) i;
                    ignoreRelease = false;
                    tapDetector.start(x, y);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Selects the row at the given point.
     *
     * @param x        the x-coordinate of the touch event
     * @param y        the y-coordinate of the touch event
     * @return true if this event was consumed
     */
    public boolean selectAt(int x, int y) {
        // Takes the first recorded row containing the point, without regard to its selectable
        // flag. A new row becomes the selection, restarts the status scrolling, requests the
        // avatar and repaints; tapping the selected row again changes nothing and still returns
        // true.
        if (y > this.vpTop && y < this.vpBottom && rowLayouts != null) {
            int i = 0;
            while (i < rowLayouts.size()) {
                if (!((RowCache) rowLayouts.elementAt(i)).contains(x, y)) {
                    i++;
                    continue;
                }
                if (i != selectedIndex) {
                    selectedIndex = i;
                    selectedItem = items.elementAt(i);
                    startMarquee();
                    announceSelection();
                    repaint();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Looks the entity up by equality; when it is found it becomes the selection, and when it is
     * absent the selection is left unchanged.
     */
    public void selectItem(Object entity) {
        if (this.items != null) {
            int index = this.items.indexOf(entity);
            int size = this.items.size();
            if (index >= 0 && index <= size - 1) {
                this.selectedItem = entity;
                this.selectedIndex = index;
                return;
            }
            if (index >= 0) {
                selectedIndex = size - 1;
                selectedItem = this.items.elementAt(selectedIndex);
            }
        }
    }

    /**
     * Updates the selected item with the selected index.
     * @param index the selected index
     */
    public synchronized void setSelectedIndex(int index) {
        if (this.items != null && index >= 0 && index < this.items.size()) {
            this.selectedIndex = index;
            this.selectedItem = this.items.elementAt(this.selectedIndex);
        }
    }

    /**
     * Jumps to the bottom end and, when asked, selects the last row; the rows must not be empty in
     * that case.
     */
    private void scrollToEnd(boolean updateIndex) {
        this.scrollOffset = this.maxScrollY;
        if (updateIndex) {
            this.selectedIndex = items.size() - 1;
            this.selectedItem = items.elementAt(this.selectedIndex);
        }
    }

    /**
     * Jumps to the top and, when asked, selects row 0, which after rebuild is the own card.
     */
    private void scrollToStart(boolean updateIndex) {
        this.scrollOffset = 0;
        if (updateIndex) {
            this.selectedIndex = 0;
            this.selectedItem = items.elementAt(this.selectedIndex);
        }
    }

    /**
     * Updates the texts of a contact row.
     * @param r the contact
     */
    public void layoutItem(RosterItem r) {
        if (r.getCache() == null) {
            r.createCache();
        }

        RowCache drawCache = r.getCache();
        drawCache.flags = 0;

        boolean hasNotifiable = isNotifiable(r);

        int titleWidth = this.width - 4 - onlineIcon.getWidth();
        if (hasNotifiable) {
            drawCache.flags |= 8;
            drawCache.notifyX = this.width - 4 - notifiableIcon.getWidth();
            titleWidth = drawCache.notifyX;
        }
        drawCache.textWidth = titleWidth;

        // The name leaves room for the text inset and 5 px more; a status of spaces only counts as
        // empty, while a real status is stored untrimmed.
        drawCache.nameText = truncateText(font, titleWidth - this.textX - 5, r.getDisplayName());
        drawCache.statusText = "";

        String status = r.getStatusMessage();
        if (!"".equals(status.trim())) {
            drawCache.statusText = status;
        }

        // lastMessage is filled only for contacts with unread messages and emptied otherwise;
        // paintItems tests that emptiness to pick the unread icon and the second line.
        if (r.hasUnreadMessages()) {
            drawCache.lastMessage = ScreenManager.getInstance().getConversations().getLastMessage(r);
            return;
        }
        drawCache.lastMessage = "";
    }

    /**
     * Updates the label of a section header or group.
     *
     * @param namedItem the item whose label is updated
     */
    private void updateItemLabel(NamedItem namedItem) {
        if (!(namedItem instanceof GroupItem)) {
            if (namedItem instanceof ChatroomSection) {
                ChatroomSection section = (ChatroomSection) namedItem;
                Vector pendingChats = null;
                // The count adds pending chats to the section's own count: two rooms and one
                // pending chat give "name (3)". The count is also stored on the label, and
                // getItemType hides a section whose count is 0.
                String name = truncateText(font, this.width - this.left - this.textInset, section.name);
                int count = section.getCount();
                if (ScreenManager.getInstance().getConversations() != null) {
                    pendingChats = ScreenManager.getInstance().getConversations().getPendingChats();
                }
                if (pendingChats != null) {
                    count += pendingChats.size();
                }

                section.getLabel().count = count;

                StringBuffer buffer = new StringBuffer();
                buffer.append(name);
                buffer.append(" (");
                buffer.append(count);
                buffer.append(")");
                section.getLabel().text = buffer.toString();
            } else if (namedItem instanceof LabeledItem) {
                String name = truncateText(font, this.width - this.left - this.textInset, namedItem.name);
                namedItem.getLabel().text = name;
                return;
            }

            return;
        }

        // The count suffix is measured first so the name is truncated to leave room for it, for
        // example " (3/10)" for three of ten contacts online.
        GroupItem group = (GroupItem) namedItem;
        StringBuffer amount = new StringBuffer();
        amount.append(" (");
        amount.append(group.getOnlineCount());
        amount.append("/");
        amount.append(group.getTotalCount());
        amount.append(")");

        String amountString = amount.toString();
        int offset = font.stringWidth(amountString);

        String label;
        // Groups with a default name show a localized form of it; other names are shown as
        // entered.
        if (group.hasDefaultName()) {
            label = UiUtil.localizeName(group.name);
        } else {
            label = group.name;
        }

        String text = new StringBuffer()
                .append(truncateText(font, this.width - this.left - this.textInset - offset, label))
                .append(amountString).toString();
        group.getLabel().text = text;
    }

    /**
     * Determines the row type of a list item.
     * @param item the item
     * @param chats true while no group header has been passed yet
     * @return the row type, -1 for rows that are not shown
     */
    private int getItemType(Object item, boolean chats) {
        if (item instanceof SelectableEntry) {
            return 9;
        }

        if (item instanceof String) {
            // The user's own card
            return 0;
        } else if (item instanceof ChatroomSection && ((ChatroomSection) item).getLabel().count != 0) {
            return 1;
        } else if (item instanceof RosterItem) {
            if (!chats) {
                return 6;
            }
            return 2;
        } else if (item instanceof GroupItem) {
            if (item == AppController.getBuddiesGroup()) {
                return 5;
            }
            return 3;
        } else if (item instanceof Chatroom && ((Chatroom) item).joined) {
            return 4;
        } else if (item instanceof ActionItem) {
            return 7;
        }

        return -1;
    }

    /**
     * True when every character is a letter, digit or one of - _ . ! ~ * ( ) = + $ ,; an empty
     * string is true.
     */
    public static boolean isUnreservedString(String content) {
        char c = '\0';
        final int CONTENT_SIZE = content.length();
        for (int idx = 0; idx < CONTENT_SIZE; idx++) {
            c = content.charAt(idx);
            if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) ||
                ((c >= 'a') && (c <= 'z')) || (c == '-') ||
                (c == '_') || (c == '.') ||
                (c == '!') || (c == '~') || (c == '*') || (c == '(') ||
                (c == ')') || (c == '=') || (c == '+') || (c == '$') || (c == ',')) {}
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * False when any character is a space, < & " ' > / @ or :; an empty name is true.
     */
    public static boolean isValidUsername(String name) {
        char c = '\0';
        final int LOGIN_SIZE = name.length();
        for (int idx = 0; idx < LOGIN_SIZE; idx++) {
            c = name.charAt(idx);
            if ((c == ' ') || (c == '<') || (c == '&') || (c == '"') || (c == '\'') || (c == '>') || (c == '/')
                || (c == '@') || (c == ':')) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param email
     * @return true if the email has a correct format
     */
    public static boolean isValidEmail(String email) {
        boolean isValid = false;
        if (email != null && !email.trim().equals("")
            && email.trim().indexOf(" ") == -1) {

            int pos = email.indexOf("@");
            if (pos != -1) {
                String domain = email.substring(pos + 1).trim();
                String prefix = email.substring(0, pos).trim();

                if (domain != null
                    && prefix != null
                    && domain.length() != 0
                    && prefix.length() != 0
                    && domain.indexOf("@") == -1
                    && domain.indexOf(".") != -1 // must have a dot
                    && domain.charAt(0) != '.'
                    && !domain.endsWith(".")) {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    /**
     * Identifies whether a string is empty or blank after trimming spaces.
     *
     * @param str
     *             The string to be checked
     * @return true if the input string is null or contains only spaces, otherwise false
     */
    public static boolean isBlank(String str) {
        return (str == null) || str.trim().equals("");
    }

    /**
     * @param str
     * @return true if the string is longer than 8 chars
     */
    public static boolean isLongString(String str) {
        return str != null && str.length() > 8;
    }

    /**
     * Extracts the time from a value like "yyyyMMddThh:mm".
     *
     * @return the time String in the format hh:mm
     */
    public static String extractTime(String rssTime) {
        // Reads fixed positions: hours from characters 9 and 10 and minutes from 12 and 13, so a
        // value ending in T13:37 gives "13:37". Shorter input throws
        // StringIndexOutOfBoundsException.
        String hours = rssTime.substring(9, 11);
        String minutes = rssTime.substring(12, 14);
        return new StringBuffer().append(hours).append(":").append(minutes).toString();
    }

    /**
     * Converts a date starting with "yyyyMMdd" to the format dd-MM-yyyy.
     *
     * @return the date String in the format dd-MM-yyyy
     */
    public static String formatDateTime(String rssTime) {
        // Only the first eight characters are read; anything after them, such as the time part, is
        // ignored.
        String year = rssTime.substring(0, 4);
        String month = rssTime.substring(4, 6);
        String day = rssTime.substring(6, 8);
        return new StringBuffer().append(day).append("-").append(month).append("-").append(year).toString();
    }

    /**
     * @param millis
     * @return the whole seconds as a string
     */
    public static String toSeconds(long millis) {
        // Integer division truncates toward zero: 2999 ms gives "2" and -1500 ms gives "-1".
        int seconds = (int) (millis / 1000);
        return new StringBuffer().append("").append(seconds).toString();
    }

    /**
     * Converts a timestamp into a string in the format "dd-MM-yyyy".
     * @param time The timestamp in milliseconds.
     * @return The formatted date string.
     */
    public static String formatDate(final long time) {
        // Calendar.getInstance uses the default time zone, so the same timestamp can give
        // different days on devices in different zones.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        String day = String.valueOf(c.get(Calendar.DATE));
        if (day.length() == 1) {
            day = "0".concat(day);
        }
        String month = String.valueOf(c.get(Calendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0".concat(month);
        }
        String year = String.valueOf(c.get(Calendar.YEAR));
        return new StringBuffer()
                .append(day).append("-")
                .append(month).append("-")
                .append(year).toString();
    }

    /**
     * Converts a timestamp into a string in the format "yyyyMMddThh:mm".
     * @param time
     *             The timestamp in milliseconds.
     * @return The formatted time string.
     */
    public static String toIsoDateTime(final long time) {
        // The result has the layout that extractTime and formatDateTime read: date digits at 0 to
        // 7, T at 8, hours at 9 and 10, a colon at 11 and minutes at 12 and 13.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        String day = String.valueOf(c.get(Calendar.DATE));
        if (day.length() == 1) {
            day = "0".concat(day);
        }
        String month = String.valueOf(c.get(Calendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0".concat(month);
        }
        String year = String.valueOf(c.get(Calendar.YEAR));
        String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) {
            hour = "0".concat(hour);
        }
        String minutes = String.valueOf(c.get(Calendar.MINUTE));
        if (minutes.length() == 1) {
            minutes = "0".concat(minutes);
        }
        return new StringBuffer()
                .append(year).append(month)
                .append(day).append("T")
                .append(hour).append(":")
                .append(minutes).toString();
    }

    /**
     * Converts a timestamp into a string in the format "hh:mm".
     * @param time
     *             The timestamp in milliseconds.
     * @return The formatted time string.
     */
    public static String formatTime(final long time) {
        // Hours use the 24-hour field and both parts are padded to two digits.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) {
            hour = "0".concat(hour);
        }
        String minutes = String.valueOf(c.get(Calendar.MINUTE));
        if (minutes.length() == 1) {
            minutes = "0".concat(minutes);
        }
        return new StringBuffer()
                .append(hour).append(":")
                .append(minutes).toString();
    }

    /**
     * @param price the price in hundredths
     * @return the price with one decimal, e.g. 1110 becomes "11.1";
     * values with fewer than two digits give "0.0"
     */
    public static String formatDecimal(int price) {
        // The hundredths digit is dropped, not rounded: 1119 gives "11.1" just as 1110 does.
        // Values with one character, 0 to 9, give "0.0".
        String result = String.valueOf(price);
        final int LEN = result.length();
        // The integer part is every digit but the last two, and the first of those two is the
        // decimal. 1110 gives "11.1" and 50 (padded to "050") gives "0.5".
        if (LEN >= 2) {
            if (LEN < 3) {
                for (int i = 0; i < (3 - LEN); i++) {
                    result = new StringBuffer().append("0").append(result).toString();
                }
            }
            int dot = result.length() - 2;
            return new StringBuffer()
                    .append(result.substring(0, dot))
                    .append(".")
                    .append(result.substring(dot, dot + 1)).toString();
        }
        return "0.0";
    }

    /**
     * Truncates a given string so it fits in the available width, appending
     * "..." if it was truncated.
     */
    public static String truncateText(Font font,
                                      int width,
                                      String str) {
        // The text is wrapped without word breaks to the width minus the ellipsis, and only the
        // first line is kept. With width 100 and a 12 px "...", the kept part fits in 88 px.
        if (font.stringWidth(str) > width) {
            final int DOT_DIM = font.stringWidth("...");
            String[] linesNeeded = wrapLines(str, font, width - DOT_DIM, width - DOT_DIM, false);
            return new StringBuffer().append(linesNeeded[0]).append("...").toString();
        }

        return str;
    }

    /**
     * Formats a form's title: the text cut to the screen's width, or the current title when no
     * text is given.
     */
    public static String formatTitle(String title, Font font, String text) {
        if (text == null) {
            return title;
        }
        // The text may use the screen width minus 8 px.
        return truncateText(font, ScreenManager.getInstance().getWidth() - 8, text);
    }

    /**
     * Encodes a leading plus of a phone number.
     *
     * @param phoneNumber
     *             The phone number
     * @return the encoded version of the given phoneNumber
     */
    public static String encodePlus(String phoneNumber) {
        // Only a plus at the very start is encoded; pluses elsewhere stay as they are.
        if (phoneNumber.startsWith("+")) {
            return new StringBuffer().append("%2B").append(phoneNumber.substring(1)).toString();
        }

        return phoneNumber;
    }

    /**
     * Converts a date of the form "yyyy-MM-dd?hh:mm" to local time.
     * If it cannot be converted, its parts are only rearranged.
     *
     * @param date the date
     * @return An array of length 2, containing the date as dd-MM-yyyy and the time as hh:mm.
     */
    public static String[] reformatDate(final String date) {
        // Fields are read at fixed positions (year 0 to 3, month 5 and 6, day 8 and 9, hour 11 and
        // 12, minute 14 and 15), so the separators are never checked. The fallback only rearranges
        // the same substrings, so input too short for them throws from the catch block as well.
        String[] reformattedDate = new String[2];

        try {
            String strYear = date.substring(0, 4);
            String strMon = date.substring(5, 7);
            String strDay = date.substring(8, 10);
            String strTime = date.substring(11, 13);
            String strMin = date.substring(14, 16);
            String[] parts = {strDay, strMon, strYear, strTime, strMin};

            int daytimeDay = Integer.parseInt(parts[0]);
            int daytimeMonth = Integer.parseInt(parts[1]) - 1;
            int daytimeYear = Integer.parseInt(parts[2]);
            int daytimeHour = Integer.parseInt(parts[3]);
            int daytimeMinute = Integer.parseInt(parts[4]);

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, daytimeDay);
            cal.set(Calendar.MONTH, daytimeMonth);
            cal.set(Calendar.YEAR, daytimeYear);
            cal.set(Calendar.HOUR_OF_DAY, daytimeHour);
            cal.set(Calendar.MINUTE, daytimeMinute);

            // shift by the local time zone offset, and an hour more where daylight saving is in
            // effect on that date
            long localTime = cal.getTime().getTime() + TimeZone.getDefault().getRawOffset();
            // Era 1 with the day's minutes in milliseconds asks the zone for the total offset on
            // that date; any difference from the raw offset adds one hour.
            if (TimeZone.getDefault().getOffset(1, daytimeYear, daytimeMonth, daytimeDay, cal.get(Calendar.DAY_OF_WEEK),
                    (daytimeHour * 60 + daytimeMinute) * 60000) != TimeZone.getDefault().getRawOffset()) {
                localTime += 3600000L;
            }

            cal.setTime(new Date(localTime));

            int dayValue = cal.get(Calendar.DAY_OF_MONTH);
            int monthValue = cal.get(Calendar.MONTH) + 1;
            int hourValue = cal.get(Calendar.HOUR_OF_DAY);
            int minuteValue = cal.get(Calendar.MINUTE);
            String day = "" + dayValue;
            if (dayValue < 10) {
                day = "0" + day;
            }
            String month = "" + monthValue;
            if (monthValue < 10) {
                month = "0" + month;
            }
            String hour = "" + hourValue;
            if (hourValue < 10) {
                hour = "0" + hour;
            }
            String minute = "" + minuteValue;
            if (minuteValue < 10) {
                minute = "0" + minute;
            }
            // Day and month are padded to two digits while the year is taken as the calendar
            // prints it.
            reformattedDate[0] = day + "-" + month + "-" + cal.get(Calendar.YEAR);
            reformattedDate[1] = hour + ":" + minute;

            return reformattedDate;
        } catch (Exception e) {
            String year = date.substring(0, 4);
            String month = date.substring(5, 7);
            String day = date.substring(8, 10);
            reformattedDate[0] = day + "-" + month + "-" + year;
            String hour = date.substring(11, 13);
            String minute = date.substring(14, 16);
            reformattedDate[1] = hour + ":" + minute;

            return reformattedDate;
        }
    }

    /**
     * Strips any characters from the first dot on.
     *
     * @param str
     * @return the given string until the first dot is encountered.
     */
    public static String stripAfterDot(String str) {
        // Null is returned unchanged, and text after the first dot is cut: "a.b.c" gives "a".
        if (str != null) {
            int indexOfdot = str.indexOf(".");

            if (indexOfdot != -1) {
                return str.substring(0, indexOfdot);
            }
        }

        return str;
    }

    public static String toLower(String str) {
        if (str != null) {
            return str.toLowerCase();
        }
        return str;
    }

    /**
     * Scales an image to the given width, keeping its aspect ratio.
     * @param img the image to scale
     * @param nw the new width
     * @param nh not used
     * @param isNew not used
     * @return the scaled image
     */
    public static Image scaleImage(Image img,
                                    int nw, int nh,
                                    boolean isNew) {
        // The new height keeps the aspect ratio: a 100 x 50 image scaled to 40 wide becomes 40 x
        // 20.
        int ow = img.getWidth();
        int oh = img.getHeight();
        int scaledHeight = nw * oh / ow;

        Image scaled = Image.createImage(nw, scaledHeight);
        Graphics g = scaled.getGraphics();
        for (int y = 0; y < scaledHeight; y++) {
            for (int x = 0; x < nw; x++) {
                // Copy one source pixel through a single pixel clip
                g.setClip(x, y, 1, 1);
                // For each target pixel the source image is drawn shifted so that source pixel
                // x*ow/nw lands on it under a 1 x 1 clip. With 100 to 40 pixels wide, target x 10
                // takes source x 25, so the image is drawn at 10 - 25 = -15.
                g.drawImage(img, x - x * ow / nw, y - y * oh / scaledHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Returns an immutable copy of the mutable drawing buffer.
        return Image.createImage(scaled);
    }

    /**
     * Lays out a contact again and updates the group labels.
     *
     * @param rosterItem the contact that has been updated
     */
    public void updateItem(RosterItem rosterItem) {
        // Lays the contact out again, then refreshes every group header label because online and
        // total counts may have changed; chatroom sections only get a label created when missing.
        if (rosterItem.getCache() == null) {
            rosterItem.createCache();
        }
        layoutItem(rosterItem);

        Vector sections = AppController.getSections();
        synchronized (sections) {
            for (int index = 0; index < sections.size(); index++) {
                NamedItem section = (NamedItem) sections.elementAt(index);
                if (section.getLabel() == null) {
                    section.createLabel();
                }

                if (section instanceof GroupItem) {
                    updateItemLabel(section);
                }
            }
            return;
        }
    }

    /**
     * Paints a header bar with a centered title and, if enabled, an icon.
     */
    public static void paintHeader(GraphicsContext g,
                                   int width,
                                   int height,
                                   int headerHeight,
                                   int titleY,
                                   String title,
                                   Font activeFont,
                                   Image image,
                                   Image icon,
                                   Image fallbackIcon) {
        // The title defaults to text 0 and is drawn by baseline one pixel below titleY; the icon,
        // or the fallback when it is null, is drawn at the header's centre only when icons are
        // both enabled and visible.
        UiUtil.drawHeaderBackground(g, 0, 0, width, headerHeight);
        g.setColor(0x00ffffff);
        g.setFont(activeFont);
        if (title == null) {
            title = AppController.getText((short) 0);
        }
        g.drawString(title, width / 2, titleY + 1, Graphics.BASELINE | Graphics.HCENTER);

        if (ScreenManager.iconsEnabled) {
            Image toDraw;
            if (icon == null) {
                toDraw = fallbackIcon;
            } else {
                toDraw = icon;
            }
            int cy = headerHeight / 2;
            int cx = width / 2;
            if (ScreenManager.iconsVisible && toDraw != null) {
                g.drawImage(toDraw, cx, cy, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Updates the texts of a chatroom row.
     */
    public void layoutChatroom(Chatroom chatroom, String first, String second) {
        // The title is the room address fitted between textX and a 4 px right margin. The subtitle
        // holds the last message only for rooms with unread messages; paintItems treats a
        // non-empty subtitle as unread.
        AppController roomLabel = chatroom.getLabel();
        roomLabel.title = truncateText(font, this.width - 4 - textX, chatroom.address);

        if (chatroom.hasUnread()) {
            roomLabel.subtitle = ScreenManager.getInstance().getConversations().getLastMessage(chatroom);
            return;
        }
        roomLabel.subtitle = "";
    }

    /**
     * Rows are rowHeight high; section headers are 25 and hidden rows 0. The
     * pending-requests row grows to fit its wrapped text and link line, as paintItems draws it.
     */
    private int getItemHeight(int itemType) {
        switch (itemType) {
        case 7:
            // Repeats the sum paintItems uses for this row so that bounds, content height and
            // drawing agree.
            return Math.max(rowHeight, (wrapLines(AppController.getText((short) 666,
                    String.valueOf(AppController.getPendingRequests().size())), font, screenWidth, screenWidth,
                    true).length + 1) * font.getHeight() + UiUtil.getTextOffset(font));
        case 0:
        case 2:
        case 3:
        case 4:
        case 6:
        case 9:
            return rowHeight;
        case 1:
        case 5:
            return 25;
        default:
            return 0;
        }
    }

    private boolean isNotifiable(RosterItem entity) {
        // Notifiable means having the notifiable service without the silent one.
        if (entity.hasService(ServiceTypes.NOTIFIABLE_SERVICE) && !entity.hasService(ServiceTypes.SILENT_SERVICE)) {
            return true;
        }
        return false;
    }

    /**
     * A row counts as visible only when its recorded bounds lie wholly between vpTop and vpBottom.
     * Before the first paint, or for an index past the recorded rows, the answer is false.
     */
    private boolean isRowVisible(int index) {
        if (rowLayouts != null && index < rowLayouts.size()) {
            RowCache row = (RowCache) rowLayouts.elementAt(index);
            if (row.getTop() >= this.vpTop && row.getBottom() <= this.vpBottom) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks that day, month and year form a valid date that is not in the future.
     */
    public static boolean isValidDate(String day, String month, String year) {
        // Day and month must be at least 1 and the year at least 1900. February gets 29 days in
        // leap years, where 1900 is not a leap year and 2000 is. A month above 12 indexes past the
        // table and the exception gives false. The calendar keeps the current time of day, so
        // today itself is not counted as future.
        boolean valid = true;
        Calendar calendar = Calendar.getInstance();
        try {
            int dayValue = Integer.parseInt(day);
            int monthValue = Integer.parseInt(month);
            int yearValue = Integer.parseInt(year);
            if (dayValue < 1 || monthValue < 1 || yearValue < 1900) {
                valid = false;
            }
            calendar.set(Calendar.YEAR, yearValue);
            calendar.set(Calendar.DAY_OF_MONTH, dayValue);
            calendar.set(Calendar.MONTH, monthValue - 1);
            if (valid) {
                int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
                boolean leapYear = yearValue % 4 == 0 && (yearValue % 100 != 0 || yearValue % 400 == 0);
                daysInMonth[1] = daysInMonth[1] + (leapYear ? 1 : 0);
                if (dayValue > daysInMonth[monthValue - 1]) {
                    valid = false;
                }
            }
            if (valid && calendar.getTime().getTime() > new Date().getTime()) {
                return false;
            }
            return valid;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns a gray scale copy of the image.
     */
    public static Image desaturate(Image image) {
        // Each pixel's red, green and blue are replaced by their average while alpha is kept:
        // 0xFF306090 gives (48 + 96 + 144) / 3 = 96, so 0xFF606060.
        int width = image.getWidth();
        int height = image.getHeight();
        int count = width * height;
        int[] pixels = new int[count];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < count; i++) {
            int pixel = pixels[i];
            int gray = (((pixel & 0xff0000) >> 16) + ((pixel & 0xff00) >> 8) + (pixel & 0xff)) / 3;
            pixels[i] = (pixel & ~0xffffff) + (gray << 16) + (gray << 8) + gray;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Two characters make one byte, high nibble first: "0aff" gives 10 and -1. An odd length reads
     * past the last character and throws.
     */
    public static final byte[] hexToBytes(String hex) {
        int pos = 0;
        byte[] bytes = new byte[hex.length() / 2];
        char[] chars = hex.toCharArray();
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[pos] = (byte) (hexValue(chars[i]) << 4 & 0xf0 | hexValue(chars[i + 1]) & 0xf);
            pos++;
        }
        return bytes;
    }

    public static final String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        int pos = 0;
        for (int i = 0; i < bytes.length; i++) {
            // >>> acts on the byte widened to int with its sign, and masking with 0xf keeps just
            // the high nibble, so -1 becomes "ff".
            chars[pos++] = HEX_DIGITS[bytes[i] >>> 4 & 0xf];
            chars[pos++] = HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /**
     * Accepts either letter case and gives -1 for any other character.
     */
    private static byte hexValue(char c) {
        if ('0' <= c && c <= '9') {
            return (byte) (c - '0');
        }
        if ('a' <= c && c <= 'f') {
            return (byte) (c - 'a' + 10);
        }
        if ('A' <= c && c <= 'F') {
            return (byte) (c - 'A' + 10);
        }
        return -1;
    }

    /**
     * Tests the lower bound first: a value below min gives min, and when max is below min any
     * value at or above min gives max.
     */
    public static int clamp(int value, int min, int max) {
        if (value >= min) {
            if (value <= max) {
                return value;
            }
            return max;
        }
        return min;
    }

    /**
     * Ends a press: a pressed contact row opens its menu.
     */
    public void onDeselect(int x, int y) {
        // Handles a long press on a contact row: ignoreRelease is set before FIRE is sent, so
        // handleKey opens the contact through the form's openChat. The press is then cleared
        // either way.
        if (this.items != null && pressedIndex >= 0 && pressedIndex < this.items.size()
                && this.items.elementAt(pressedIndex) instanceof RosterItem) {
            ignoreRelease = true;
            ScreenManager.getCanvas().dispatchKey(0, Canvas.FIRE);
        }

        pressedIndex = -1;
    }

    /**
     * Rows are painted first so that rowLayouts holds fresh bounds before scrollToSelection reads
     * them.
     */
    public void paint(GraphicsContext g) {
        paintItems(g, null);
        if (needsRefresh) {
            scrollToSelection();
            announceSelection();
            startMarquee();
            needsRefresh = false;
        }
    }

    /**
     * While the list is gliding the avatar request and the status scrolling wait; they run again
     * once a later call finds the scroller at rest.
     */
    private void refreshSelection() {
        if (!scroller.isMoving()) {
            announceSelection();
            startMarquee();
        }
    }

    /**
     * Stops only the repeating scroll; the delayed restart timer is stopped separately by
     * cancelMarqueeTimer.
     */
    public void cancelMarquee() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    /**
     * Stops a pending delayed restart of the status scrolling, if one is scheduled.
     */
    static void cancelMarqueeTimer(RosterList list) {
        if (marqueeTimer != null) {
            marqueeTimer.cancel();
            marqueeTimer = null;
        }
    }

    /**
     * Starts scrolling the status text of the selected contact.
     */
    private void startMarquee() {
        // The offset resets for every new selection; the repeating timer starts only for contact
        // rows below the buddies header, first after 1000 ms and then every 25 ms.
        marqueeOffset = 0;
        cancelMarquee();

        if (selectedIndex != -1 && items.elementAt(selectedIndex) instanceof RosterItem
                && selectedIndex > separatorIndex) {
            scrollTimer = new Timer();
            MarqueeScrollTask marqueeRoutine = new MarqueeScrollTask(this, null);
            scrollTimer.schedule(marqueeRoutine, 1000, 25);
        }
    }

    /**
     * Requests the avatar of the selected item.
     */
    private void announceSelection() {
        // Earlier avatar requests are cancelled first. The own card asks for the logged-in user's
        // avatar; contacts below the buddies header ask for their address without the resource
        // part, and only when avatars are enabled. Nothing is requested when downloads are off.
        ScreenManager.getAvatarManager().cancelRequests();
        if (selectedItem != null) {
            String displayed = null;
            boolean request = true;
            if (!(selectedItem instanceof String)) {
                if (AppController.isAvatarsEnabled() && selectedItem instanceof RosterItem
                        && selectedIndex > separatorIndex) {
                    displayed = RosterItem.stripResource(((RosterItem) selectedItem).getJid());
                } else {
                    request = false;
                }
            } else {
                // The user's own card
                displayed = AppController.getUsername();
            }

            if (manager.isAvatarDownloadEnabled() && request && displayed != null) {
                ScreenManager.getAvatarManager().requestAvatar(displayed);
            }
        }
    }

    /**
     * Escapes the XML special characters.
     *
     * @param message
     *             The message that may contain special characters
     * @return The escaped message
     */
    public static String escapeXml(String message) {
        // Each escape rebuilds the whole string: the text before the character, the entity, and
        // the rest when the character was not the last one.
        if (message != null && message.length() > 0) {
            for (int i = 0; i < message.length(); i++) {
                char curChar = message.charAt(i);
                boolean toReplace = false;
                switch (curChar) {
                case '"':
                case '&':
                case '\'':
                case '<':
                case '>':
                    toReplace = true;
                    break;
                default:
                    break;
                }
                if (toReplace) {
                    String replacement = null;
                    switch (curChar) {
                    case '"':
                        replacement = "&quot;";
                        break;
                    case '&':
                        replacement = "&amp;";
                        break;
                    case '\'':
                        replacement = "&apos;";
                        break;
                    case '<':
                        replacement = "&lt;";
                        break;
                    case '>':
                        replacement = "&gt;";
                        break;
                    default:
                        break;
                    }
                    String prefix = new StringBuffer().append(message.substring(0, i)).append(replacement)
                            .toString();
                    if (i < message.length() - 1) {
                        prefix = new StringBuffer().append(prefix).append(message.substring(i + 1)).toString();
                    }
                    message = prefix;
                    // Jumps past the inserted entity so its '&' is not escaped again. "a<b" gives
                    // "a&lt;b".
                    i = (i + replacement.length()) - 1;
                }
            }
        }

        return message;
    }

    /**
     * Unescapes xml entities
     *
     * @param message
     *             The message that has xml entities
     * @return message without xml entities
     */
    public static String unescapeXml(String message) {
        // Null and empty strings are returned as given.
        if (message == null) {
            return message;
        } else if (message.length() > 0) {
            int foundIndex = 0;
            // Each pass searches from the start again, except the last: &amp; is decoded after the
            // other entities and past each "&" it gives, so "&amp;lt;" becomes "&lt;" and
            // "&amp;amp;" becomes "&amp;".
            while ((foundIndex = message.indexOf("&lt;")) != -1) {
                message = new StringBuffer().append(message.substring(0, foundIndex)).append("<")
                        .append(message.substring(foundIndex + 4)).toString();
            }
            while ((foundIndex = message.indexOf("&gt;")) != -1) {
                message = new StringBuffer().append(message.substring(0, foundIndex)).append(">")
                        .append(message.substring(foundIndex + 4)).toString();
            }
            while ((foundIndex = message.indexOf("&apos;")) != -1) {
                message = new StringBuffer().append(message.substring(0, foundIndex)).append("'")
                        .append(message.substring(foundIndex + 6)).toString();
            }
            while ((foundIndex = message.indexOf("&quot;")) != -1) {
                message = new StringBuffer().append(message.substring(0, foundIndex)).append("\"")
                        .append(message.substring(foundIndex + 6)).toString();
            }
            while ((foundIndex = message.indexOf("&amp;", foundIndex + 1)) != -1) {
                message = new StringBuffer().append(message.substring(0, foundIndex)).append("&")
                        .append(message.substring(foundIndex + 5)).toString();
            }
        }

        return message;
    }

    /**
     * Replaces every occurrence of the first word with the second word.
     *
     * @param message
     *             The message to be parsed
     * @param firstWord
     *             Word to be replaced
     * @param secondWord
     *             Word to be replacing
     * @return The string with first word replaced by second word
     */
    public static String replaceAll(String message,
                                    String firstWord,
                                    String secondWord) {
        // Appends each piece before a match plus the replacement, then the tail: "a\nb\nc" with
        // "\n" replaced by " " gives "a b c", as paintItems uses for status text. Text without a
        // match is returned as the same object.
        int index;
        int start = 0;
        if ((index = message.indexOf(firstWord)) == -1) {
            return message;
        }
        StringBuffer result = new StringBuffer();

        do {
            result.append(message.substring(start, index)).append(secondWord);
            start = index + firstWord.length();
        } while ((index = message.indexOf(firstWord, start)) != -1);
        result.append(message.substring(start));

        return result.toString();
    }

    /**
     * Returns an array of year, month, day, hour and minute.
     *
     * @param date the date, e.g. 2007-11-02
     * @param time the time, e.g. 13:37
     * @return the parsed values, or null if they cannot be parsed
     */
    public static int[] parseDateAndTime(String date, String time) {
        // Returns year, month, day, hour and minute in that order. Blank input, a missing dash or
        // colon, or any part that is not a number gives null.
        try {
            if (!isBlank(date) && !isBlank(time)) {
                int[] target = new int[5];
                int firstDash = date.indexOf("-");
                if (firstDash != -1) {
                    int secondDash = date.indexOf("-", firstDash + 1);
                    if (secondDash != -1) {
                        int colon = time.indexOf(":");
                        if (colon != -1) {
                            target[0] = Integer.parseInt(date.substring(0, firstDash));
                            target[1] = Integer.parseInt(date.substring(firstDash + 1, secondDash));
                            target[2] = Integer.parseInt(date.substring(secondDash + 1));
                            target[3] = Integer.parseInt(time.substring(0, colon));
                            target[4] = Integer.parseInt(time.substring(colon + 1));
                            return target;
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a random number between 0 and max; a seed of -1 uses an unseeded generator.
     */
    public static int randomInt(int max, long seed) {
        // The result runs from 0 to max inclusive; Integer.MAX_VALUE is lowered by one so max + 1
        // cannot overflow. A new generator is made per call, so the same seed always gives the
        // same number. A max of 0 or less returns 0.
        if (max > 0) {
            if (max == Integer.MAX_VALUE) {
                max--;
            }
            Random random;
            if (seed == -1) {
                random = new Random();
            } else {
                random = new Random(seed);
            }
            return random.nextInt(max + 1);
        }
        return 0;
    }

    public static int parseInt(String value, int defaultValue) {
        if (value != null) {
            try {
                // Null or text that is not a number gives the default.
                return Integer.parseInt(value);
            } catch (Exception e) {}
        }
        return defaultValue;
    }

    public void updateStatusIcon() {
        // Maps the user's presence to an icon: 0 online, 2 away, 4 busy, 5 invisible. Any other
        // value keeps the previous icon.
        switch (AppController.getLocalContact().presence) {
        case 0:
            statusIcon = onlineIcon;
            return;
        case 2:
            statusIcon = awayIcon;
            return;
        case 4:
            statusIcon = dndIcon;
            return;
        case 5:
            statusIcon = invisibleIcon;
            break;
        default:
            break;
        }
    }

    /**
     * Rebuilds without relaying out existing labels; new items still get theirs.
     */
    public void refreshContent() {
        rebuild(false);
    }

    /**
     * The offset is static and shared by all lists; paintItems reads it to shift the selected
     * status text.
     */
    static int setMarqueeOffset(int offset) {
        marqueeOffset = offset;
        return offset;
    }

    static int advanceMarqueeOffset(int delta) {
        return marqueeOffset += delta;
    }

    public static int getDefaultSpacing() {
        return 3;
    }

    public boolean isScrollable() {
        return false;
    }

    static int getMaxItems() {
        return MAX_ITEMS;
    }

    public static void fillArc(GraphicsContext g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Draws anchored at the top-left corner.
     */
    private void drawIcon(GraphicsContext g, Image i, int x, int y) {
        g.drawImage(i, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static long setLastUpdateTime(RosterList list, long time) {
        list.lastUpdateTime = time;
        return time;
    }

    /**
     * Sets up the superclass, then overrides its width, height and padding with the arguments.
     * Icons load only when still null, so they are shared across lists, while the scroller and tap
     * detector are replaced on every construction. The viewport bounds come from the form's bars,
     * so the form must be ready when this runs.
     */
    public RosterList(int width, int height, int paddingTop, int paddingBottom, Font font, BaseForm form) {
        super(0, 20, 0, 0, 0, 0, form);
        separatorIndex = -1;
        statusIcon = null;
        avatarHeight = 0;
        needsRefresh = false;
        rowLayouts = null;
        pressedIndex = -1;
        pendingIndex = -1;
        maxScrollY = -1;
        tapDetector = null;
        ignoreRelease = true;
        controller = AppController.getScreenManager();
        super.width = width;
        super.fullWidth = super.width;
        updateLayout();
        super.height = height;
        super.paddingTop = paddingTop;
        super.paddingBottom = paddingBottom;
        if (font == null) {
            this.font = UiUtil.defaultFont;
        } else {
            this.font = font;
        }
        if (awayIcon == null) {
            awayIcon = UiUtil.loadImage("away");
        }
        if (dndIcon == null) {
            dndIcon = UiUtil.loadImage("dnd");
        }
        if (onlineIcon == null) {
            onlineIcon = UiUtil.loadImage("on");
        }
        if (unknownIcon == null) {
            unknownIcon = UiUtil.loadImage("unknown");
        }
        if (chatroomJoinedIcon == null) {
            chatroomJoinedIcon = UiUtil.loadImage("chatroomjoined");
        }
        if (chatroomIcon == null) {
            // The joined-room icon has to be loaded first, because the plain room icon is its
            // grayscale copy.
            chatroomIcon = desaturate(chatroomJoinedIcon);
        }
        if (chatroomUnreadIcon == null) {
            chatroomUnreadIcon = UiUtil.loadImage("chatroomunread");
        }
        if (offlineIcon == null) {
            offlineIcon = UiUtil.loadImage("off");
        }
        if (invisibleIcon == null) {
            invisibleIcon = UiUtil.loadImage("invisible");
        }
        if (notifiableIcon == null) {
            notifiableIcon = UiUtil.loadImage("notifiable");
        }
        // The logo is only measured: its width sets iconGap and textX.
        Image logo = desaturate(UiUtil.loadImageResource("nimbuzz"));
        iconGap = logo.getWidth() / 4;
        textInset = 10;
        textX = logo.getWidth() + 20 + iconGap;
        defaultAvatar = AppController.avatarPlaceholder;
        // Rows default to 58 px, the height used by every two-line row type.
        rowHeight = 58;
        scroller = new RowCache(manager);
        tapDetector = new TapDetector(this);
        if (chatIcon == null) {
            chatIcon = UiUtil.loadImage("chat");
        }
        if (chatUnreadIcon == null) {
            chatUnreadIcon = UiUtil.loadImage("chatunread");
        }
        if (groupChatIcon == null) {
            groupChatIcon = UiUtil.loadImage("groupchat");
        }
        if (groupChatUnreadIcon == null) {
            groupChatUnreadIcon = UiUtil.loadImage("groupchatunread");
        }
        updateStatusIcon();
        // vpTop and vpBottom are taken once here; a later change in bar heights is not picked up.
        vpTop = this.form.getTopBarHeight();
        vpBottom = this.form.getScreenHeight() - this.form.getBottomBarHeight();
    }
}
