package dev.calmera.modules.impl.render;

import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.modules.api.Category;
import dev.calmera.modules.api.Module;

// SKELETON: replaced by the real module (issue 7).
public class NexoraHalo extends Module {
    public NexoraHalo() {
        super("NexoraHalo", Category.Render, "");
    }

    public void renderSyncedPlayers(EventRender3D.Game e) {
    }
}
