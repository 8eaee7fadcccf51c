/*
 * Lets the player move and resize three HUD regions, keyed "scoreboard", "bossbar" and "chat", by
 * dragging and scrolling with Ctrl held. Each region's x/y offset and scale are kept in a
 * properties file in the loader's config directory. The transform methods shift and scale the
 * drawing matrices about each region's fixed base corner. The input methods mouseClicked,
 * updateDrag, mouseReleased and mouseScrolled share the static dragging key and grab offsets.
 * Values load lazily on first use and are written back when a drag ends, a scroll changes scale,
 * or a line is imported.
 */
package dev.calmera.client.util;

import dev.calmera.modules.impl.render.ScoreboardStyle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;

import org.lwjgl.glfw.GLFW;

public final class VanillaHudDrag {
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("calmera-vanilla-hud.properties");
    /**
     * Holds entries such as "chat.x", "chat.y" and "chat.scale" as strings; absent or unparsable
     * entries fall back to offset 0 and scale 1 in number().
     */
    private static final Properties VALUES = new Properties();
    /**
     * Guards ensureLoaded so the file is read at most once per run.
     */
    private static boolean loaded;
    /**
     * Key of the region being dragged, or empty when no drag is active; the drag methods test
     * isEmpty, not null.
     */
    private static String dragging = "";
    /**
     * Region under the cursor as last computed by renderHandles; cleared whenever the handles are
     * hidden.
     */
    private static String hovered = "";
    /**
     * Distance from the region's drawn top-left to the grab point, fixed in start so the same
     * point stays under the cursor while the region moves.
     */
    private static double dragOffsetX;
    private static double dragOffsetY;

    private VanillaHudDrag() {
    }

    /**
     * When the style's background color is nonzero, fills a panel padded 6 pixels on each side of
     * the scaled scoreboard box, so width and height grow by 12. It also fills a 2-pixel strip on
     * the panel's left edge with extra high bits OR'd into the color. The panel is drawn before
     * the transform, in unmoved screen coordinates.
     */
    public static void transformScoreboard(class_332 context) {
        ensureLoaded();
        int bg = ScoreboardStyle.backgroundColor();
        if (bg != 0) {
            int x = (int)(scoreboardBaseX() + x("scoreboard") - 6);
            int y = (int)(scoreboardBaseY() + y("scoreboard") - 6);
            int w = (int)(scoreboardWidth() + 12);
            int h = (int)(scoreboardHeight() + 12);
            context.method_25294(x, y, x + w, y + h, bg);
            context.method_25294(x, y, x + 2, y + h, bg | 0x25000000);
        }
        applyTransform(context, "scoreboard", scoreboardBaseX(), scoreboardBaseY());
    }

    public static void applyScoreboardTransform(class_332 context) {
        ensureLoaded();
        applyTransform(context, "scoreboard", scoreboardBaseX(), scoreboardBaseY());
    }

    public static void transformBossbar(class_332 context) {
        ensureLoaded();
        applyTransform(context, "bossbar", bossbarBaseX(), bossbarBaseY());
    }

    public static void transformChat(class_332 context) {
        ensureLoaded();
        applyTransform(context, "chat", chatBaseX(), chatBaseY());
    }

    /**
     * Inverse of the chat transform, mapping a screen mouse position back to unmoved, unscaled
     * chat coordinates. Example: base 2, stored x 10, scale 2 and mouseX 50 give 2 + (50 - 2 - 10)
     * / 2 = 21.
     */
    public static double untransformChatX(double mouseX) {
        ensureLoaded();
        double baseX = chatBaseX();
        return baseX + (mouseX - baseX - x("chat")) / scale("chat");
    }

    /**
     * Same inverse on the vertical axis, using the base derived from the window height.
     */
    public static double untransformChatY(double mouseY) {
        ensureLoaded();
        double baseY = chatBaseY();
        return baseY + (mouseY - baseY - y("chat")) / scale("chat");
    }

    /**
     * Translates to base plus offset, scales, then translates back by the base. A point at the
     * base corner therefore lands at base + offset, and every other point is scaled about that
     * corner. Reordering the three calls would scale the base position itself.
     */
    private static void applyTransform(class_332 context, String key, double baseX, double baseY) {
        float s = scale(key);
        context.method_51448().method_22904(baseX + x(key), baseY + y(key), 0.0);
        context.method_51448().method_22905(s, s, 1.0f);
        context.method_51448().method_22904(-baseX, -baseY, 0.0);
    }

    /**
     * Starts a drag only on a left click with Ctrl held; true means the click was used. Regions
     * are tested chat, then bossbar, then scoreboard, so where boxes overlap the earlier one wins,
     * as in hoveredKey.
     */
    public static boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        if (!isControlDown()) {
            return false;
        }
        ensureLoaded();
        if (insideChat(mouseX, mouseY)) {
            start("chat", mouseX, mouseY, chatBaseX(), chatBaseY());
            return true;
        }
        if (insideBossbar(mouseX, mouseY)) {
            start("bossbar", mouseX, mouseY, bossbarBaseX(), bossbarBaseY());
            return true;
        }
        if (insideScoreboard(mouseX, mouseY)) {
            start("scoreboard", mouseX, mouseY, scoreboardBaseX(), scoreboardBaseY());
            return true;
        }
        return false;
    }

    /**
     * Places the region's top-left at the cursor minus the grab offset, snaps that point, then
     * stores it as an offset from the base. Letting go of Ctrl ends the drag and saves, just as a
     * button release does.
     */
    public static boolean updateDrag(double mouseX, double mouseY) {
        if (dragging.isEmpty()) {
            return false;
        }
        if (!isControlDown()) {
            dragging = "";
            save();
            return false;
        }
        class_310 client = class_310.method_1551();
        double sw = client.method_22683().method_4486();
        double sh = client.method_22683().method_4502();
        double baseX = baseX(dragging);
        double baseY = baseY(dragging);
        double width = width(dragging);
        double height = height(dragging);
        double targetX = snap(mouseX - dragOffsetX, width, sw);
        double targetY = snap(mouseY - dragOffsetY, height, sh);
        set(dragging, clamp(targetX - baseX, -sw + 20.0, sw - 20.0), clamp(targetY - baseY, -sh + 20.0, sh - 20.0));
        return true;
    }

    /**
     * Ends any drag on a left release and saves; other buttons, or no active drag, leave state
     * alone and return false.
     */
    public static boolean mouseReleased(int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && !dragging.isEmpty()) {
            dragging = "";
            save();
            return true;
        }
        return false;
    }

    public static boolean mouseScrolled(double amount) {
        ensureLoaded();
        class_310 client = class_310.method_1551();
        // Scaling needs the chat screen open and Ctrl held.
        if (!(client.field_1755 instanceof class_408)) {
            return false;
        }
        if (!isControlDown()) {
            return false;
        }
        // The raw cursor position is divided by the window's scale factor to match the scaled
        // coordinates the boxes use.
        double mx = client.field_1729.method_1603() / client.method_22683().method_4495();
        double my = client.field_1729.method_1604() / client.method_22683().method_4495();
        // An active drag takes precedence over whatever region is under the cursor.
        String target = dragging.isEmpty() ? hoveredKey(mx, my) : dragging;
        if (target.isEmpty()) {
            return false;
        }
        // Each scroll step changes scale by 0.05 in the scroll's direction, kept between 0.5 and
        // 2.0; an amount of exactly zero shrinks.
        float value = scale(target) + (amount > 0.0 ? 0.05f : -0.05f);
        VALUES.setProperty(target + ".scale", String.valueOf(clampScale(value)));
        save();
        return true;
    }

    /**
     * Records the grab offset against the region's current drawn top-left, which is its base plus
     * the stored offset.
     */
    private static void start(String key, double mouseX, double mouseY, double baseX, double baseY) {
        dragging = key;
        dragOffsetX = mouseX - (baseX + x(key));
        dragOffsetY = mouseY - (baseY + y(key));
    }

    /**
     * Draws outline boxes for all three regions, brighter for the hovered or dragged one, and
     * refreshes hovered on every call that gets past the check.
     */
    public static void renderHandles(class_332 context) {
        ensureLoaded();
        class_310 client = class_310.method_1551();
        // This check reads as: not the chat screen, or (Ctrl up and no drag). In either case
        // hovered is cleared and nothing is drawn.
        if (!(client.field_1755 instanceof class_408) || !isControlDown() && dragging.isEmpty()) {
            hovered = "";
            return;
        }
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        double mx = client.field_1729.method_1603() / client.method_22683().method_4495();
        double my = client.field_1729.method_1604() / client.method_22683().method_4495();
        hovered = hoveredKey(mx, my);
        if (!dragging.isEmpty()) {
            // center guides and edge guides while dragging
            context.method_25294(sw / 2, 0, sw / 2 + 1, sh, 0x70FFFFFF);
            context.method_25294(0, sh / 2, sw, sh / 2 + 1, 0x70FFFFFF);
            // Edge guides sit 4 pixels in from each side, the same margin that snap pulls toward.
            context.method_25294(4, 0, 5, sh, 0x55FFFFFF);
            context.method_25294(sw - 5, 0, sw - 4, sh, 0x55FFFFFF);
            context.method_25294(0, 4, sw, 5, 0x55FFFFFF);
            context.method_25294(0, sh - 5, sw, sh - 4, 0x55FFFFFF);
        }
        drawBox(context, (int)(scoreboardBaseX() + x("scoreboard")), (int)(scoreboardBaseY() + y("scoreboard")), (int)scoreboardWidth(), (int)scoreboardHeight(), "scoreboard".equals(hovered) || "scoreboard".equals(dragging) ? 0x66A05CFF : 0x33A05CFF);
        drawBox(context, (int)(bossbarBaseX() + x("bossbar")), (int)(bossbarBaseY() + y("bossbar")), (int)bossbarWidth(), (int)bossbarHeight(), "bossbar".equals(hovered) || "bossbar".equals(dragging) ? 0x66FFB347 : 0x33FFB347);
        drawBox(context, (int)(chatBaseX() + x("chat")), (int)(chatBaseY() + y("chat")), (int)chatWidth(), (int)chatHeight(), "chat".equals(hovered) || "chat".equals(dragging) ? 0x6659D3FF : 0x3359D3FF);
    }

    /**
     * Draws a 1-pixel outline inside the w by h rectangle and leaves the interior untouched.
     */
    private static void drawBox(class_332 context, int x, int y, int w, int h, int color) {
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Hit tests include the right and bottom edges and use the scaled size, so a box grows from
     * its top-left as its scale rises.
     */
    private static boolean insideScoreboard(double x, double y) {
        double bx = scoreboardBaseX() + x("scoreboard");
        double by = scoreboardBaseY() + y("scoreboard");
        return x >= bx && x <= bx + scoreboardWidth() && y >= by && y <= by + scoreboardHeight();
    }

    private static boolean insideBossbar(double x, double y) {
        double bx = bossbarBaseX() + x("bossbar");
        double by = bossbarBaseY() + y("bossbar");
        return x >= bx && x <= bx + bossbarWidth() && y >= by && y <= by + bossbarHeight();
    }

    private static boolean insideChat(double x, double y) {
        double bx = chatBaseX() + x("chat");
        double by = chatBaseY() + y("chat");
        return x >= bx && x <= bx + chatWidth() && y >= by && y <= by + chatHeight();
    }

    /**
     * Uses the same priority order as mouseClicked and returns an empty string when the point is
     * in no region.
     */
    private static String hoveredKey(double x, double y) {
        if (insideChat(x, y)) return "chat";
        if (insideBossbar(x, y)) return "bossbar";
        if (insideScoreboard(x, y)) return "scoreboard";
        return "";
    }

    private static double x(String key) {
        return number(key + ".x", 0.0);
    }

    private static double y(String key) {
        return number(key + ".y", 0.0);
    }

    /**
     * Stored scales outside 0.5 to 2.0, such as a hand-edited 5, read back as 2.0.
     */
    private static float scale(String key) {
        return clampScale((float)number(key + ".scale", 1.0));
    }

    /**
     * Math.round yields a long, so saved offsets are always whole numbers.
     */
    private static void set(String key, double x, double y) {
        VALUES.setProperty(key + ".x", String.valueOf(Math.round(x)));
        VALUES.setProperty(key + ".y", String.valueOf(Math.round(y)));
    }

    /**
     * A missing key yields the fallback through getProperty, and text that fails to parse also
     * yields the fallback.
     */
    private static double number(String key, double fallback) {
        ensureLoaded();
        try {
            return Double.parseDouble(VALUES.getProperty(key, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Pulls a position to the centered spot, the left 4-pixel margin or the right margin when
     * within 6 pixels, checked in that order. Example: for screen 400 and width 200, centered is
     * 100 and right is 196, so 104 becomes 100 and 190 becomes 196.
     */
    private static double snap(double x, double width, double screenWidth) {
        double threshold = 6.0;
        double centered = screenWidth / 2.0 - width / 2.0;
        if (Math.abs(x - centered) <= threshold) {
            return centered;
        }
        if (Math.abs(x - 4.0) <= threshold) {
            return 4.0;
        }
        double right = screenWidth - 4.0 - width;
        if (Math.abs(x - right) <= threshold) {
            return right;
        }
        return x;
    }

    /**
     * Base corners are where each region sits at zero offset. The scoreboard is 170 in from the
     * right and 120 above mid-height, the boss bar's 200-wide box is centered at y 8, and chat is
     * at x 2, 190 above the bottom.
     */
    private static double scoreboardBaseX() {
        return class_310.method_1551().method_22683().method_4486() - 170.0;
    }

    private static double scoreboardBaseY() {
        return class_310.method_1551().method_22683().method_4502() / 2.0 - 120.0;
    }

    private static double bossbarBaseX() {
        return class_310.method_1551().method_22683().method_4486() / 2.0 - 100.0;
    }

    private static double bossbarBaseY() {
        return 8.0;
    }

    private static double chatBaseX() {
        return 2.0;
    }

    private static double chatBaseY() {
        return class_310.method_1551().method_22683().method_4502() - 190.0;
    }

    /**
     * Sizes are fixed boxes multiplied by the region's scale; at scale 1.5 the scoreboard box is
     * 255 by 360.
     */
    private static double scoreboardWidth() {
        return 170.0 * scale("scoreboard");
    }

    private static double scoreboardHeight() {
        return 240.0 * scale("scoreboard");
    }

    private static double bossbarWidth() {
        return 200.0 * scale("bossbar");
    }

    private static double bossbarHeight() {
        return 60.0 * scale("bossbar");
    }

    private static double chatWidth() {
        return 340.0 * scale("chat");
    }

    private static double chatHeight() {
        return 170.0 * scale("chat");
    }

    /**
     * Any key other than bossbar or chat resolves to the scoreboard, here and in the three helpers
     * below.
     */
    private static double baseX(String key) {
        return "bossbar".equals(key) ? bossbarBaseX() : ("chat".equals(key) ? chatBaseX() : scoreboardBaseX());
    }

    private static double baseY(String key) {
        return "bossbar".equals(key) ? bossbarBaseY() : ("chat".equals(key) ? chatBaseY() : scoreboardBaseY());
    }

    private static double width(String key) {
        return "bossbar".equals(key) ? bossbarWidth() : ("chat".equals(key) ? chatWidth() : scoreboardWidth());
    }

    private static double height(String key) {
        return "bossbar".equals(key) ? bossbarHeight() : ("chat".equals(key) ? chatHeight() : scoreboardHeight());
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampScale(float value) {
        return Math.max(0.5f, Math.min(2.0f, value));
    }

    /**
     * Reports whether either Ctrl key is pressed; any Throwable from the window lookup or GLFW
     * counts as not pressed.
     */
    private static boolean isControlDown() {
        try {
            long handle = class_310.method_1551().method_22683().method_4490();
            return GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Produces one pipe-separated line such as chat|12|-30|1.25, with offsets rounded and the
     * scale already clamped.
     */
    public static String exportKeyLine(String key) {
        ensureLoaded();
        return key + "|" + Math.round(x(key)) + "|" + Math.round(y(key)) + "|" + scale(key);
    }

    /**
     * x and y are stored as given and are only read as numbers later, falling back to 0 if they
     * don't parse; the scale is clamped before storing. A scale that Float.parseFloat rejects
     * throws before save, after x and y are already set in memory.
     */
    public static void importKeyLine(String key, String x, String y, String scale) {
        ensureLoaded();
        VALUES.setProperty(key + ".x", x);
        VALUES.setProperty(key + ".y", y);
        VALUES.setProperty(key + ".scale", String.valueOf(clampScale(Float.parseFloat(scale))));
        save();
    }

    /**
     * Marks loaded before reading, so the file is tried only once; a missing file or an
     * IOException leaves the defaults in effect. number() calls this too, so every read path loads
     * first.
     */
    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (!Files.exists(CONFIG)) {
            return;
        }
        try (InputStream inputStream = Files.newInputStream(CONFIG)) {
            VALUES.load(inputStream);
        } catch (IOException ignored) {
        }
    }

    /**
     * Rewrites the whole file, creating the config directory if needed; an IOException is dropped
     * and the in-memory values are kept.
     */
    private static void save() {
        try {
            Files.createDirectories(CONFIG.getParent());
            try (OutputStream outputStream = Files.newOutputStream(CONFIG)) {
                VALUES.store(outputStream, "CalmeRa vanilla HUD positions");
            }
        } catch (IOException ignored) {
        }
    }
}
