package dev.calmera.modules.impl.render;

import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.modules.api.Category;
import dev.calmera.modules.api.Module;

// SKELETON: replaced by the real module (issue 7).
public class Trails extends Module {
    public Trails() {
        super("Trails", Category.Render, "");
    }

    public void renderSyncedPlayers(EventRender3D.Game e) {
    }
}
