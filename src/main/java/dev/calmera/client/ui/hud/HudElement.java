/*
 * Base for draggable HUD panels, built on Module so that position and scale are ordinary settings
 * stored by the autosave manager. Subclasses report their size with setBounds, setWidth or
 * setHeight, and wrap their drawing in pushHudScale and popHudScale. This class handles mouse
 * events to start and stop a drag. On each 2D render during a drag it moves the panel under the
 * cursor and clamps it to the window.
 */
package dev.calmera.client.ui.hud;

import dev.calmera.client.events.impl.EventMouse;
import dev.calmera.client.events.impl.EventRender2D;
import dev.calmera.modules.api.Category;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.settings.Setting;
import dev.calmera.modules.settings.api.Position;
import dev.calmera.modules.settings.impl.NumberSetting;
import dev.calmera.calmera;

import meteordevelopment.orbit.EventHandler;

import net.minecraft.class_408;
import net.minecraft.class_4587;

/**
 * A panel on the HUD. Its position is kept as fractions of the scaled window, so it stays in place
 * when the window is resized. The size set by setBounds is the unscaled size; getWidth and
 * getHeight give the on-screen size, times the HUD scale. In the chat screen a left press inside
 * the panel drags it, and the release saves.
 */
public class HudElement extends Module {
    private final Setting<Position> position = new Setting<>("Позиция", new Position(0f, 0f));
    /**
     * Ranges from 0.5 to 2 in steps of 0.05; the loader clamps any stored value into this range.
     */
    private final NumberSetting hudScale = new NumberSetting("Масштаб", 1f, 0.5f, 2f, 0.05f);
    /**
     * Unscaled size as last reported by the subclass; it is zero until set, which shrinks the hit
     * box to a single point.
     */
    private float width;
    private float height;
    private boolean dragging;
    /**
     * The cursor's offset from the panel's corner at the press, so the panel keeps that offset
     * while it moves and its corner does not jump to the cursor.
     */
    private float dragX;
    private float dragY;

    public HudElement(String name) {
        super(name, Category.Render, name);
        addSettings(position, hudScale);
    }

    public Setting<Position> getPosition() {
        return position;
    }

    public float getX() {
        // Converts the stored fraction to scaled pixels: 0.25 on a window 480 wide gives 120.
        return position.getValue().getX() * mc.method_22683().method_4486();
    }

    public float getY() {
        return position.getValue().getY() * mc.method_22683().method_4502();
    }

    public float getWidth() {
        return width * getHudScale();
    }

    public float getHeight() {
        return height * getHudScale();
    }

    public void setBounds(float x, float y, float width, float height) {
        // Inverse of getX and getY: x = 120 on a window 480 wide stores 0.25. Width and height are
        // kept unscaled.
        position.getValue().setX(x / mc.method_22683().method_4486());
        position.getValue().setY(y / mc.method_22683().method_4502());
        this.width = width;
        this.height = height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getHudScale() {
        return hudScale.getValue();
    }

    /**
     * Scales what follows about the panel's top-left corner. Pair with popHudScale.
     */
    public void pushHudScale(EventRender2D event) {
        // Translate, scale, then translate back, so the corner stays fixed; at scale 1.5 a point
        // 10 px right of the corner is drawn 15 px right of it.
        class_4587 matrix = event.getContext().method_51448();
        matrix.method_22903();
        matrix.method_46416(getX(), getY(), 0f);
        matrix.method_22905(getHudScale(), getHudScale(), 1f);
        matrix.method_46416(-getX(), -getY(), 0f);
    }

    public void popHudScale(EventRender2D event) {
        event.getContext().method_51448().method_22909();
    }

    public float mouseX() {
        // The cursor position divided by the window's scale factor, which puts it in the same
        // units as getX.
        return (float) (mc.field_1729.method_1603() / mc.method_22683().method_4495());
    }

    public float mouseY() {
        return (float) (mc.field_1729.method_1604() / mc.method_22683().method_4495());
    }

    /**
     * True while the game's HUD is hidden with F1.
     */
    public boolean closed() {
        return mc.field_1690.field_1842;
    }

    @EventHandler
    public void onRender2D(EventRender2D event) {
        // Does nothing unless a drag is active; drawing the panel is left to subclasses.
        if (!dragging) return;
        // Leaving chat without releasing the button still ends the drag and saves the panel where
        // it stopped.
        if (!(mc.field_1755 instanceof class_408)) {
            dragging = false;
            save();
            return;
        }
        // Clamped so the whole scaled panel stays on screen: on a window 480 wide, a panel 100
        // wide at scale 1.5 can move from x = 0 to x = 330.
        float x = Math.max(0, Math.min(mc.method_22683().method_4486() - getWidth(), mouseX() - dragX));
        float y = Math.max(0, Math.min(mc.method_22683().method_4502() - getHeight(), mouseY() - dragY));
        setBounds(x, y, width, height);
    }

    @EventHandler
    public void onMouse(EventMouse event) {
        // Other buttons, and any press or release while chat is closed, are ignored entirely.
        if (event.getButton() != 0 || !(mc.field_1755 instanceof class_408)) return;
        // The bounds include every edge and use the scaled size.
        if (event.getAction() == 1 && mouseX() >= getX() && mouseX() <= getX() + getWidth()
                && mouseY() >= getY() && mouseY() <= getY() + getHeight()) {
            dragging = true;
            dragX = mouseX() - getX();
            dragY = mouseY() - getY();
        } else if (event.getAction() == 0 && dragging) {
            dragging = false;
            save();
        }
    }

    /**
     * Static, because the save covers every module rather than only this panel.
     */
    private static void save() {
        calmera.getInstance().getAutoSaveManager().scheduleAutoSave();
    }
}
