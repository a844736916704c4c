/*
 * Draws a full-screen game menu and turns key presses into selection, scrolling and item
 * activation. Each paint fills the background and draws a fixed title bar. Then, shifted by
 * scrollOffset, it draws an optional greeting, a logo and a cached image holding every row in
 * normal colours. Finally it draws the selected row again in highlight colours over its cached
 * copy. The title and menu images are cached and rebuilt only when the canvas width changes.
 * Colours and two layout flags come from application properties with built-in fallbacks.
 * Activating a row passes its MenuItem to the owner's handleItem.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuCanvas
extends Canvas {
    private final MenuItem[] items;
    private final Image logo;
    private final Font titleFont;
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int titleFontHeight;
    private final int menuBackgroundColor;
    private final int menuFontColor;
    private final int menuSelectFontColor;
    private final int menuSelectBackgroundColor;
    private final int menuSelectBorderColor;
    private final int menuTitleBorderColor;
    private final int menuTitleBackgroundColor;
    private final int menuTitleFontColor;
    private final boolean showUser;
    private final boolean centerLogo;
    private int selectedIndex;
    private int scrollOffset;
    /**
     * Icon strip of square frames laid side by side, each iconSize pixels wide; frame 0 is used in
     * the title bar and frames 1 to 6 for menu actions.
     */
    private Image icon;
    /**
     * Stays 0 when the icon cannot be loaded, so icon space drops out of every layout sum.
     */
    private int iconSize;
    private Image titleImage;
    private Image menuImage;
    /**
     * The taller of the title font and the icon, plus 2 pixels of padding above and below.
     */
    private final int rowHeight;
    private final AppLauncher owner;

    /**
     * Returns null on any failure, so a missing resource leaves that picture out instead of
     * stopping construction.
     */
    private static Image loadImage(String location) {
        try {
            return Image.createImage(location);
        }
        catch (Exception e) {
            return null;
        }
    }

    public MenuCanvas(AppLauncher owner, MenuItem[] items) {
        this.setTitle(TextResources.gameMenuTitle);
        this.setFullScreenMode(true);
        MIDlet midlet = owner.getMidlet();
        this.owner = owner;
        this.items = items;
        this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.titleFontHeight = this.titleFont.getHeight();
        this.menuTitleBackgroundColor = AppLauncher.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 2631720);
        this.menuTitleBorderColor = AppLauncher.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 3881787);
        this.menuTitleFontColor = AppLauncher.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 16750853);
        this.menuBackgroundColor = AppLauncher.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0);
        this.menuFontColor = AppLauncher.parseInt(midlet.getAppProperty("MenuFontColor"), 4824021);
        this.menuSelectFontColor = AppLauncher.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 4824021);
        this.menuSelectBackgroundColor = AppLauncher.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 927802);
        this.menuSelectBorderColor = AppLauncher.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 3289650);
        this.showUser = AppLauncher.parseBool(midlet.getAppProperty("MenuShowUser"), true);
        this.centerLogo = AppLauncher.parseBool(midlet.getAppProperty("MenuCenterLogo"), true);
        this.logo = MenuCanvas.loadImage("/hovr/hovr.png");
        this.icon = MenuCanvas.loadImage("/hovr/icon.png");
        if (this.icon != null) {
            this.iconSize = this.icon.getHeight();
        }
        // Example: a 20-pixel font and a 16-pixel icon give 20 + 4 = 24 pixels per row.
        this.rowHeight = (this.titleFontHeight > this.iconSize ? this.titleFontHeight : this.iconSize) + 2 + 2;
    }

    /**
     * Clips to one iconSize square at (x, y) and draws the strip shifted left by i frames, so only
     * frame i shows; with iconSize 16, frame 2 is drawn from x - 32. The previous clip is restored
     * afterwards because paint relies on its own clip below the title.
     */
    private void drawIcon(Graphics g, int i, int x, int y) {
        if (this.icon != null) {
            int px = g.getClipX();
            int py = g.getClipY();
            int ph = g.getClipHeight();
            int pw = g.getClipWidth();
            g.setClip(x, y, this.iconSize, this.iconSize);
            g.drawImage(this.icon, x - i * this.iconSize, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(px, py, pw, ph);
        }
    }

    private Image buildMenuImage() {
        int w = this.getWidth();
        // Rebuilding on a width change keeps the cached rows matching the canvas after a resize.
        if (this.menuImage == null || this.menuImage.getWidth() != w) {
            this.menuImage = Image.createImage(w, this.items.length * this.rowHeight);
            Graphics g = this.menuImage.getGraphics();
            g.setFont(this.titleFont);
            for (int i = 0; i < this.items.length; ++i) {
                // Fill and border both use the background colour, so unselected rows show no
                // frame.
                this.drawMenuItem(this.items[i], g, w, i, 0, this.menuBackgroundColor, this.menuBackgroundColor, this.menuFontColor);
            }
        }
        return this.menuImage;
    }

    private void drawMenuItem(MenuItem item, Graphics g, int w, int i, int top, int bgc, int bc, int fc) {
        // top is 0 inside the cached image and the content offset in paint, so the highlighted
        // redraw lands exactly on its cached row.
        int y = top + this.rowHeight * i;
        g.setColor(bgc);
        g.fillRect(0, y, w, this.rowHeight);
        g.setColor(bc);
        g.drawRect(0, y, w, this.rowHeight);
        String action = item.getAction();
        // The action string picks the icon frame: start 1, login 2, help 4, community 5, exit 6,
        // anything else 3.
        int iconPos = "cmd:start".equals(action) ? 1 : "cmd:login".equals(action) ? 2 : "cmd:exit".equals(action) ? 6 : ("cmd:help".equals(action) ? 4 : ("cmd:community".equals(action) ? 5 : 3));
        this.drawIcon(g, iconPos, 5, y + (this.rowHeight - this.iconSize) / 2);
        g.setColor(fc);
        g.drawString(item.getLabel(), 10 + this.iconSize, y + (this.rowHeight - this.titleFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    private Image buildTitleImage() {
        // With no title there is no bar, and paint then leaves the whole height to the content.
        if (this.getTitle() == null) {
            return null;
        }
        int w = this.getWidth();
        if (this.titleImage == null || this.titleImage.getWidth() != w) {
            // Bar height is the taller of icon and title font plus 3 pixels above and below; the
            // bottom pixel row gets the border line.
            int h = 3 + 3 + (this.iconSize > this.titleFont.getHeight() ? this.iconSize : this.titleFont.getHeight());
            this.titleImage = Image.createImage(w, h);
            Graphics g = this.titleImage.getGraphics();
            g.setColor(this.menuTitleBackgroundColor);
            g.fillRect(0, 0, w, h);
            g.setColor(this.menuTitleBorderColor);
            g.drawLine(0, h - 1, w, h - 1);
            this.drawIcon(g, 0, 4, 3);
            g.setFont(this.titleFont);
            g.setColor(this.menuTitleFontColor);
            g.drawString(this.getTitle(), 8 + this.iconSize, (h - this.titleFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        return this.titleImage;
    }

    protected final void paint(Graphics g) {
        int width = this.getWidth();
        // Running y position of the next content block in translated coordinates; it starts below
        // the title and grows by each block's height.
        int clipTop = 0;
        g.setColor(this.menuBackgroundColor);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        Image titleImage = this.buildTitleImage();
        if (titleImage != null) {
            // The bar is drawn before translate, so it stays fixed while the content scrolls, and
            // the clip keeps scrolled content from painting over it.
            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            clipTop += titleImage.getHeight();
            g.setClip(0, titleImage.getHeight(), width, this.getHeight() - titleImage.getHeight());
        }
        // scrollOffset is 0 or negative, which moves the content up.
        g.translate(0, this.scrollOffset);
        if (this.showUser) {
            String name = null;
            String[] fields = UserInfo.getFields();
            // The name is used only when exactly three fields come back; otherwise the text stays
            // Unregistered.
            if (fields != null && fields.length == 3) {
                name = fields[0];
            }
            g.setColor(this.menuFontColor);
            g.setFont(this.smallFont);
            String text = "Unregistered";
            if (name != null) {
                text = "Welcome " + name;
            }
            // Right-aligned with a 5-pixel margin.
            g.drawString(text, width - this.smallFont.stringWidth(text) - 5, clipTop, Graphics.TOP | Graphics.LEFT);
            clipTop += this.smallFont.getHeight();
        }
        if (this.logo != null) {
            g.drawImage(this.logo, this.centerLogo ? (width - this.logo.getWidth()) / 2 : 5, clipTop, Graphics.TOP | Graphics.LEFT);
            clipTop += this.logo.getHeight();
        }
        Image menuImage = this.buildMenuImage();
        if (menuImage != null) {
            g.drawImage(menuImage, 0, clipTop, Graphics.TOP | Graphics.LEFT);
            g.setFont(this.titleFont);
            // Redrawing only the selected row means the cached image never has to be rebuilt when
            // the selection moves.
            this.drawMenuItem(this.items[this.selectedIndex], g, width, this.selectedIndex, clipTop, this.menuSelectBackgroundColor, this.menuSelectBorderColor, this.menuSelectFontColor);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Game actions are checked first; keys 5, 2, 8 are fallbacks for devices that do not map
        // them.
        switch (this.getGameAction(keyCode)) {
            case FIRE: {
                this.selectItem();
                return;
            }
            case RIGHT: 
            case DOWN: {
                this.moveDown();
                return;
            }
            case UP: 
            case LEFT: {
                this.moveUp();
                return;
            }
        }
        switch (keyCode) {
            case KEY_NUM5: {
                this.selectItem();
                return;
            }
            case KEY_NUM2: {
                this.moveUp();
                return;
            }
            case KEY_NUM8: {
                this.moveDown();
                return;
            }
        }
    }

    private final void selectItem() {
        MenuItem item = this.items[this.selectedIndex];
        if (items != null) {
            this.owner.handleItem(item);
        }
    }

    private final void moveDown() {
        // At the last item further presses do nothing.
        if (this.selectedIndex + 1 < this.items.length) {
            // If the next row would not fit, the content scrolls up one row instead and the
            // selection stays put, so a following press can select it.
            if (this.fitsOnScreen(this.selectedIndex + 1)) {
                ++this.selectedIndex;
            } else {
                this.scrollOffset -= this.rowHeight;
            }
            this.repaint();
        }
    }

    private final void moveUp() {
        // At the first item, or when the previous row does not fit, the content scrolls back down
        // one row, clamped at 0 so it never moves below its resting position.
        if (this.selectedIndex - 1 >= 0) {
            if (this.fitsOnScreen(this.selectedIndex - 1)) {
                --this.selectedIndex;
            } else {
                this.scrollOffset += this.rowHeight;
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }
            }
        } else {
            this.scrollOffset += this.rowHeight;
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }
        }
        this.repaint();
    }

    /**
     * Computes the row's top on screen as scrollOffset plus the greeting, title and logo heights
     * plus index rows. It accepts the row only when that top is at least one row down and the row
     * plus one more below fits the canvas. Example with height 208, rowHeight 24, title 30,
     * greeting 14, logo 60 and offset 0: index 3 starts at 176, and 176 + 48 = 224 exceeds 208, so
     * it fails. After one scroll to -24 the row starts at 152, and 200 fits.
     */
    private boolean fitsOnScreen(int index) {
        int clearance = this.scrollOffset;
        clearance += this.smallFont.getHeight();
        Image titleImage = this.buildTitleImage();
        if (titleImage != null) {
            clearance += titleImage.getHeight();
        }
        if (this.logo != null) {
            clearance += this.logo.getHeight();
        }
        if ((clearance += index * this.rowHeight) < this.rowHeight) {
            return false;
        }
        if (clearance + (this.rowHeight << 1) > this.getHeight()) {
            return false;
        }
        return true;
    }

    protected final void showNotify() {
        // Re-applies full-screen mode each time the canvas is shown again.
        this.setFullScreenMode(true);
    }
}
