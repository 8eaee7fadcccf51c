/*
 * Carries one mouse button change from the input hook to handlers such as HudElement.onMouse,
 * which reacts only to button 0.
 */
package dev.calmera.client.events.impl;

/**
 * Posted for each mouse button change. Action 1 is a press and 0 a release, as GLFW reports them.
 */
public class EventMouse {
    private final int button;
    private final int action;

    public EventMouse(int button, int action) {
        this.button = button;
        this.action = action;
    }

    public int getButton() {
        return button;
    }

    public int getAction() {
        return action;
    }
}
