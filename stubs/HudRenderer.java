/*
 * A stand-in for the publisher's promotional overlay, not the real service. It only lets the
 * game's code run: it reports itself available (so the main menu keeps items 67 to 70), shows
 * the text it is given on a plain panel, and reports the item finished on select or back, which
 * returns screen 13 to the main menu.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class HudRenderer {
    private static int width = 320;
    private static int height = 240;
    private static String text = "";
    private static Image panel;

    static void init(Object midlet, Game canvas, int w, int h) {
        width = w;
        height = h;
    }

    static void showText(String s, int style) {
        text = s;
    }

    // 25 = select, 26 = back.
    static boolean isItemReady(int action) {
        return action == 25 || action == 26;
    }

    /**
     * Paints the logical width x height picture into an image and puts it on the portrait screen
     * turned a quarter clockwise: logical (x, y) lands on device (height - 1 - y, x).
     */
    static void draw(Graphics g) {
        if (panel == null) {
            panel = Image.createImage(width, height);
        }
        Graphics p = panel.getGraphics();
        p.setColor(0);
        p.fillRect(0, 0, width, height);
        p.setColor(0x203050);
        p.fillRect(20, 20, width - 40, height - 40);
        p.setColor(0xFFFFFF);
        p.drawRect(20, 20, width - 41, height - 41);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        p.setFont(font);
        int y = 32;
        int from = 0;
        int space = -1;
        // Word wrap to the panel's inner width; a line also ends at '\n' and at the end of the text.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c != ' ' && c != '\n') {
                continue;
            }
            if (space > from && font.substringWidth(text, from, i - from) > width - 60) {
                p.drawSubstring(text, from, space - from, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight();
                from = space + 1;
            }
            if (c == '\n') {
                p.drawSubstring(text, from, i - from, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight();
                from = i + 1;
            } else {
                space = i;
            }
        }
        g.drawRegion(panel, 0, 0, width, height, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // The real overlay pauses its own work here; the stand-in has none.
    static void setVisible(boolean visible) {
    }

    // Item 70: the stand-in's menu is its panel screen.
    static void openMenu() {
        Game.setMode(13);
    }

    static boolean isAvailable() {
        return true;
    }

    static boolean hasMenu() {
        return true;
    }
}
