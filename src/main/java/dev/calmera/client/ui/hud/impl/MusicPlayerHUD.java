/*
 * Draws a HUD card for the media track reported by MusicTracker, showing album art or a
 * placeholder icon, the title and artist trimmed to fit, an animated level meter, an optional
 * progress bar and previous, play/pause and next buttons. A static instance takes raw left clicks
 * and scrolls through handleMouse and handleScroll. Each frame, onRender2D records in
 * visibleLastFrame whether the card was drawn, so those handlers ignore input while it is hidden.
 * Ctrl+drag moves the card, Ctrl+scroll changes the "Масштаб" number setting, and a press on the
 * bar starts a seek that is sent to MusicTracker on release. Album art is cached as a texture
 * until the title, path or file time changes.
 */
package dev.calmera.client.ui.hud.impl;

import dev.calmera.client.events.impl.EventMouse;
import dev.calmera.client.events.impl.EventRender2D;
import dev.calmera.client.managers.AutoSaveManager;
import dev.calmera.client.managers.ThemeManager;
import dev.calmera.client.music.MusicTracker;
import dev.calmera.client.ui.hud.HudElement;
import dev.calmera.client.util.ModLanguage;
import dev.calmera.client.util.renderer.Render2D;
import dev.calmera.client.util.renderer.fonts.Fonts;
import dev.calmera.client.util.renderer.fonts.Instance;
import dev.calmera.modules.impl.utility.HideMusicFromFriends;
import dev.calmera.modules.settings.Setting;
import dev.calmera.modules.settings.impl.BooleanSetting;
import dev.calmera.modules.settings.impl.NumberSetting;
import dev.calmera.calmera;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.class_1044;
import net.minecraft.class_408;
import net.minecraft.class_4587;

import org.lwjgl.glfw.GLFW;

public final class MusicPlayerHUD extends HudElement {
    /**
     * Set by the constructor, so the most recently built HUD is the one the static handlers act
     * on. It stays null until one is built, and every handler then returns false.
     */
    private static MusicPlayerHUD instance;

    private boolean gameDragging;
    /**
     * Offset from the card's top-left corner to the mouse at the moment of the press, so the card
     * does not jump to the cursor while it is dragged.
     */
    private float gameDragX;
    private float gameDragY;
    /**
     * Lets the static input handlers ignore clicks and scrolls on a card that was not drawn on the
     * last frame.
     */
    private boolean visibleLastFrame;
    private boolean seeking;
    /**
     * Target position in the same units as track.duration(), recomputed from the mouse while
     * seeking.
     */
    private double seekPreview;

    private class_1044 albumTexture;
    private String albumKey = "";
    /**
     * Modification time of the cached art file, compared with the key to decide whether to reload.
     */
    private long albumModified;

    public final BooleanSetting onlyWhenPlaying = new BooleanSetting("Только когда играет", true);

    public final BooleanSetting showProgress = new BooleanSetting("Показывать прогресс", true);

    public MusicPlayerHUD() {
        super("MusicPlayer");
        instance = this;
        getSettings().add(onlyWhenPlaying);
        getSettings().add(showProgress);
        setToggled(true);
        MusicTracker.start();
    }

    public static boolean shouldShareTrack() {
        // True only once a HUD has been constructed and HideMusicFromFriends.isHidden() is false.
        return instance != null && !HideMusicFromFriends.isHidden();
    }

    /**
     * Left button only. Returns true when the click is consumed. A release first ends a drag,
     * otherwise it commits a seek. A press checks Ctrl-drag, then the progress bar, then the
     * buttons, so Ctrl always wins over seeking or controls.
     */
    public static boolean handleMouse(int button, int action) {
        MusicPlayerHUD h = instance;
        if (h == null || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        if (action == GLFW.GLFW_RELEASE) {
            if (h.gameDragging) {
                h.gameDragging = false;
                h.savePosition();
                return true;
            }
            if (h.seeking) {
                // The preview is recomputed at the release point, so the committed position is
                // where the button was let go.
                h.updateSeekPreview();
                h.seeking = false;
                MusicTracker.seek(h.seekPreview);
                return true;
            }
            return false;
        }
        // A press on a card that was hidden on the last frame, for example by onlyWhenPlaying, is
        // not consumed.
        if (action != GLFW.GLFW_PRESS || !h.visibleLastFrame) return false;
        float mx = h.mouseX();
        float my = h.mouseY();
        if (!h.inside(mx, my)) return false;
        if (isControlDown()) {
            h.gameDragging = true;
            h.gameDragX = mx - h.getX();
            h.gameDragY = my - h.getY();
            return true;
        }
        if (h.progressAt(mx, my)) {
            h.seeking = true;
            h.updateSeekPreview();
            return true;
        }
        int control = h.controlAt(mx, my);
        // A miss returns false so the click passes on to other handlers. controlAt encodes -1 as
        // prev, 1 as next and 2 as play/pause.
        if (control == 0) return false;
        MusicTracker.command(control < 0 ? "prev" : control == 1 ? "next" : "playpause");
        return true;
    }

    /**
     * Needs Ctrl held, a card drawn on the last frame and the cursor over it. Each event steps the
     * scale by 0.05 whatever its magnitude, clamped to the setting's range, so 1.00 becomes 1.05
     * on scroll up. A non-numeric value counts as 1. Returns false if no setting named "Масштаб"
     * exists.
     */
    public static boolean handleScroll(double amount) {
        MusicPlayerHUD h = instance;
        if (h == null || !h.visibleLastFrame || !isControlDown()
                || !h.inside(h.mouseX(), h.mouseY())) return false;
        for (Setting setting : h.getSettings())
            if (setting instanceof NumberSetting number && "Масштаб".equals(number.getName())) {
                Object value = number.getValue();
                float scale = value instanceof Number n ? n.floatValue() : 1f;
                number.setValue(Math.max(number.getMin(), Math.min(number.getMax(),
                        scale + (amount > 0 ? 0.05f : -0.05f))));
                h.savePosition();
                return true;
            }
        return false;
    }

    @Override
    public void onMouse(EventMouse event) {
        // Left clicks are left to handleMouse. Other buttons go to the base handler.
        if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
        super.onMouse(event);
    }

    @Override
    public void onRender2D(EventRender2D event) {
        // Hidden with F1 or without a world: drag and seek are reset and clicks pass through.
        if (fullNullCheck() || closed()) {
            visibleLastFrame = false;
            gameDragging = false;
            seeking = false;
            return;
        }
        MusicTracker.Snapshot track = MusicTracker.snapshot();
        boolean chatOpen = mc.field_1755 instanceof class_408;
        // While nothing plays and onlyWhenPlaying is on, the card is hidden, but an open chat
        // still shows it so it can be placed. The bounds are still set and the base render still
        // runs.
        if (!track.active() && Boolean.TRUE.equals(onlyWhenPlaying.getValue()) && !chatOpen) {
            visibleLastFrame = false;
            gameDragging = false;
            seeking = false;
            setBounds(getX(), getY(), 154f, 61f);
            super.onRender2D(event);
            return;
        }
        visibleLastFrame = true;

        // With no active track, placeholder text fills both lines. A blank artist is replaced
        // after this in both cases.
        String title = track.active() ? track.title() : ModLanguage.translate("Музыка не играет");
        String artist = track.active() ? track.artist() : "Windows Media Session";
        if (artist.isBlank()) artist = ModLanguage.translate("Неизвестный исполнитель");
        String shownTitle = fit(title, 94f, 9f);
        String shownArtist = fit(artist, 100f, 7f);

        float x = getX();
        float y = getY();
        float width = 154f;
        // 68 with the progress bar and 61 without. controlAt uses the same two heights, and the
        // buttons sit 19 above the bottom.
        float height = Boolean.TRUE.equals(showProgress.getValue()) ? 68f : 61f;

        // A drag lasts only while Ctrl stays held, and letting go of Ctrl ends it and saves. The
        // position is clamped to the screen using the previous frame's size, so with a screen
        // width of 480 and a card width of 154, a mouse at 400 with an offset of 20 gives 380,
        // which is clamped to 326.
        if (gameDragging) {
            if (!isControlDown()) {
                gameDragging = false;
                savePosition();
            } else {
                float screenWidth = mc.method_22683().method_4486();
                float screenHeight = mc.method_22683().method_4502();
                x = Math.max(0, Math.min(screenWidth - getWidth(), mouseX() - gameDragX));
                y = Math.max(0, Math.min(screenHeight - getHeight(), mouseY() - gameDragY));
            }
        }
        setBounds(x, y, width, height);

        Color accent = ThemeManager.getInstance().getCurrentTheme().getAccentColor();
        class_4587 matrix = event.getContext().method_51448();
        // Everything after this is drawn in unscaled layout coordinates from x and y, and the HUD
        // scale is applied around it.
        pushHudScale(event);
        matrix.method_22903();

        // One solid HUD background with an accent outline.
        Render2D.drawRoundedRect(matrix, x, y, width, height, 7f, new Color(13, 13, 18, 226));
        Render2D.drawRoundedRectOutline(matrix, x, y, width, height, 7f, 0.7f,
                new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 100));

        updateAlbumTexture(track);
        if (albumTexture != null)
            Render2D.drawTexture(matrix, x + 7f, y + 8f, 25f, 25f, 6f, albumTexture, Color.WHITE);
        else {
            Render2D.drawRoundedRect(matrix, x + 7f, y + 8f, 25f, 25f, 6f,
                    new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 175));
            drawMusicIcon(matrix, x + 12f, y + 13f);
        }

        float uiScale = getHudScale();
        // The clip box offsets and size are multiplied by the HUD scale, unlike the draw calls,
        // and the box limits title and artist to 103 by 29.
        Render2D.startScissor(event.getContext(), x + 37f * uiScale, y + 5f * uiScale,
                103f * uiScale, 29f * uiScale);
        safeFont(event, Fonts.BOLD.getFont(9f), shownTitle, x + 39f, y + 7f, new Color(248, 248, 252));
        safeFont(event, Fonts.REGULAR.getFont(7f), shownArtist, x + 39f, y + 21f, new Color(174, 171, 188));
        Render2D.stopScissor(event.getContext());

        // Three meter bars. While playing, sin+1 lies in 0..2, so the height swings between 4 and
        // 9 with a phase offset per bar. When paused, every bar is 3.
        for (int i = 0; i < 3; i++) {
            float barHeight = track.playing()
                    ? 4f + (float) (Math.sin(System.currentTimeMillis() / 150d + i) + 1d) * 2.5f
                    : 3f;
            Render2D.drawRoundedRect(matrix, x + width - 15f + i * 3f, y + 27f - barHeight,
                    1.5f, barHeight, 0.8f,
                    new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 230));
        }

        if (Boolean.TRUE.equals(showProgress.getValue())) {
            float barX = x + 7f;
            float barY = y + 41f;
            float barWidth = width - 14f;
            if (seeking) updateSeekPreview();
            // During a seek the bar follows the preview instead of the track. With a position of
            // 30 and a duration of 120, progress is 0.25 and the fill is 140 × 0.25 = 35 wide. An
            // unknown duration of 0 or less leaves the bar empty.
            double shownPosition = seeking ? seekPreview : track.position();
            float progress = track.duration() > 0
                    ? (float) Math.max(0, Math.min(1, shownPosition / track.duration())) : 0f;
            Render2D.drawRoundedRect(matrix, barX, barY, barWidth, 2f, 1f, new Color(65, 63, 74, 210));
            if (progress > 0)
                Render2D.drawRoundedRect(matrix, barX, barY, barWidth * progress, 2f, 1f, accent);
        }

        // The button row sits 19 above the bottom, which matches the buttonsY that controlAt
        // computes.
        drawControls(event, track, x, y + height - 19f, accent);
        matrix.method_22909();
        popHudScale(event);
        super.onRender2D(event);
    }

    /**
     * The offsets 42, 67 and 96 with widths 20, 24 and 20 mirror controlAt. The hover test uses
     * localMouseX and localMouseY, so it agrees with the click test under any scale. Each icon is
     * centred by its bold width.
     */
    private void drawControls(EventRender2D event, MusicTracker.Snapshot track,
                              float x, float y, Color accent) {
        class_4587 matrix = event.getContext().method_51448();
        String[] icons = {"<<", track.playing() ? "||" : ">", ">>"};
        float[] xs = {x + 42f, x + 67f, x + 96f};
        float[] widths = {20f, 24f, 20f};
        float mx = localMouseX();
        float my = localMouseY();
        for (int i = 0; i < 3; i++) {
            boolean hovered = mx >= xs[i] && mx <= xs[i] + widths[i] && my >= y && my <= y + 14f;
            Color color = hovered ? new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 195)
                    : new Color(47, 45, 56, 220);
            Render2D.drawRoundedRect(matrix, xs[i], y, widths[i], 14f, 4f, color);
            float iconWidth = Fonts.BOLD.getWidth(icons[i], 7f);
            safeFont(event, Fonts.BOLD.getFont(7f), icons[i],
                    xs[i] + (widths[i] - iconWidth) / 2f, y + 1.5f, Color.WHITE);
        }
    }

    /**
     * Undoes the HUD scale around the card's top-left corner before testing. With getX at 100, a
     * scale of 2 and the mouse at 184, localX is 100 + 84/2 = 142, offset 42, which hits the prev
     * button (-1).
     */
    private int controlAt(float mouseX, float mouseY) {
        float localX = getX() + (mouseX - getX()) / getHudScale();
        float localY = getY() + (mouseY - getY()) / getHudScale();
        float buttonsY = getY() + (Boolean.TRUE.equals(showProgress.getValue()) ? 68f : 61f) - 19f;
        if (localY < buttonsY || localY > buttonsY + 14f) return 0;
        if (localX >= getX() + 42f && localX <= getX() + 62f) return -1;
        if (localX >= getX() + 67f && localX <= getX() + 91f) return 2;
        if (localX >= getX() + 96f && localX <= getX() + 116f) return 1;
        return 0;
    }

    /**
     * The hit area is wider and taller than the drawn bar: x 5..149 and y 36..48, against a bar at
     * 7..147 and 41..43. It is inactive when the bar is hidden or the duration is not positive.
     */
    private boolean progressAt(float mouseX, float mouseY) {
        if (!Boolean.TRUE.equals(showProgress.getValue())) return false;
        MusicTracker.Snapshot track = MusicTracker.snapshot();
        if (track.duration() <= 0) return false;
        float localX = getX() + (mouseX - getX()) / getHudScale();
        float localY = getY() + (mouseY - getY()) / getHudScale();
        return localX >= getX() + 5f && localX <= getX() + 149f
                && localY >= getY() + 36f && localY <= getY() + 48f;
    }

    /**
     * 140 is the drawn bar width (154 − 14). A localX 77 past the card's left edge gives (77 −
     * 7)/140 = 0.5, so the preview is half the duration. Clamping makes drags past either end give
     * 0 or the full duration.
     */
    private void updateSeekPreview() {
        MusicTracker.Snapshot track = MusicTracker.snapshot();
        if (track.duration() <= 0) {
            seekPreview = 0;
            return;
        }
        float localX = localMouseX();
        float progressWidth = 140f;
        float progress = Math.max(0, Math.min(1, (localX - getX() - 7f) / progressWidth));
        seekPreview = progress * track.duration();
    }

    /**
     * Reloads only when the title|path key or the file's modification time changes. A blank path
     * or a missing file clears the cache. If ImageIO returns null the old texture stays, and any
     * exception is swallowed and leaves the cache as it was.
     */
    private void updateAlbumTexture(MusicTracker.Snapshot track) {
        String path = track.albumArtPath();
        if (path == null || path.isBlank()) {
            clearAlbumTexture();
            return;
        }

        try {
            File file = new File(path);
            if (!file.isFile()) {
                clearAlbumTexture();
                return;
            }

            String key = track.title() + "|" + path;
            long modified = file.lastModified();
            if (albumTexture != null && key.equals(albumKey) && modified == albumModified) return;

            BufferedImage image = ImageIO.read(file);
            if (image == null) return;

            // The new texture is built before the old one is cleared, so a failing conversion
            // keeps the old art. The key and time are assigned after the clear, because clearing
            // resets them.
            class_1044 texture = Render2D.convert(image);
            clearAlbumTexture();
            albumTexture = texture;
            albumKey = key;
            albumModified = modified;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Close errors are ignored. Resetting the key and time makes the next update load again.
     */
    private void clearAlbumTexture() {
        if (albumTexture != null) {
            try { albumTexture.close(); } catch (Throwable ignored) { }
        }
        albumTexture = null;
        albumKey = "";
        albumModified = 0L;
    }

    /**
     * Compares raw mouse coordinates with the stored bounds without undoing the HUD scale, unlike
     * controlAt and progressAt.
     */
    private boolean inside(float mouseX, float mouseY) {
        return mouseX >= getX() && mouseX <= getX() + getWidth()
                && mouseY >= getY() && mouseY <= getY() + getHeight();
    }

    /**
     * Inverse of scaling about the card's top-left corner. It matches the conversion in controlAt
     * and progressAt.
     */
    private float localMouseX() {
        return getX() + (mouseX() - getX()) / getHudScale();
    }

    private float localMouseY() {
        return getY() + (mouseY() - getY()) / getHudScale();
    }

    /**
     * Either Control key counts. Any failure counts as not held.
     */
    private static boolean isControlDown() {
        try {
            // GLFW window handle, needed to poll the keys directly.
            long handle = mc.method_22683().method_4490();
            return GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Called when a drag ends and after a scale change. A missing manager or any failure is
     * ignored.
     */
    private void savePosition() {
        try {
            AutoSaveManager saveManager = calmera.getInstance().getAutoSaveManager();
            if (saveManager != null) saveManager.scheduleAutoSave();
        } catch (Throwable ignored) { }
    }

    /**
     * Four white bars of fixed heights, each centred on y + 8 and spaced 3.4 apart.
     */
    private static void drawMusicIcon(class_4587 matrix, float x, float y) {
        float[] heights = {7f, 13f, 10f, 16f};
        for (int i = 0; i < heights.length; i++) {
            float barHeight = heights[i];
            Render2D.drawRoundedRect(matrix, x + i * 3.4f, y + 8f - barHeight / 2f, 2f, barHeight, 1f,
                    new Color(255, 255, 255, 235));
        }
    }

    /**
     * Blank or null text draws nothing. If the custom font throws, the vanilla text renderer draws
     * the text instead, at rounded coordinates with a shadow.
     */
    private static void safeFont(EventRender2D event, Instance font,
                                 String text, float x, float y, Color color) {
        if (text == null || text.isBlank()) return;
        try {
            Render2D.drawFont(event.getContext().method_51448(), font, text, x, y, color);
        } catch (Throwable ex) {
            event.getContext().method_51433(mc.field_1772, text,
                    Math.round(x), Math.round(y), color.getRGB(), true);
        }
    }

    /**
     * Always measures with the bold font at the given size. Null or blank input becomes the
     * translated unknown-track label. One character is dropped at a time until text plus "..."
     * fits, and at least one character is kept even if it is still too wide.
     */
    private static String fit(String value, float maxWidth, float size) {
        String text = value == null || value.isBlank() ? ModLanguage.translate("Неизвестный трек") : value;
        if (Fonts.BOLD.getWidth(text, size) <= maxWidth) return text;
        String suffix = "...";
        while (text.length() > 1 && Fonts.BOLD.getWidth(text + suffix, size) > maxWidth)
            text = text.substring(0, text.length() - 1);
        return text + suffix;
    }
}
