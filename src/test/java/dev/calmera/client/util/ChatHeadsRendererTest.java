package dev.calmera.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calmera.TestGame;
import dev.calmera.calmera;
import dev.calmera.modules.impl.utility.AutoSwap;
import dev.calmera.modules.settings.impl.BooleanSetting;

import java.util.List;

import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Recorder;

/**
 * The sender's face before a chat line, as ChatHudMixin asks for it.
 */
class ChatHeadsRendererTest {
    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
    }

    @Test
    void drawsTheSendersFaceAndHatFromTheTabList() {
        assertEquals(face("alex"), heads("<Alex> hi", 0xFFFFFFFF));
        assertEquals(face("builder_42"), heads("Builder_42: hi", 0xFFFFFFFF));
        assertEquals(face("notch"), heads("[Notch] hi", 0x0DFFFFFF));
    }

    @Test
    void drawsNothingForAFadedLineAnUnknownSenderOrWithHeadsOff() {
        assertEquals(List.of(), heads("<Alex> hi", 0x0CFFFFFF));
        assertEquals(List.of(), heads("<Herobrine> hi", 0xFFFFFFFF));
        BooleanSetting setting = (BooleanSetting) calmera.getInstance().getModuleManager().getModule(AutoSwap.class).getSettings().get(0);
        boolean before = setting.getValue();
        setting.setValue(false);
        try {
            assertEquals(List.of(), heads("<Alex> hi", 0xFFFFFFFF));
        } finally {
            setting.setValue(before);
        }
    }

    private static List<Recorder.Texture> heads(String line, int color) {
        class_5481 text = visitor -> {
            int index = 0;
            for (int codePoint : line.codePoints().toArray()) {
                if (!visitor.accept(index++, class_2583.field_24360, codePoint)) return false;
            }
            return true;
        };
        Recorder.clear();
        boolean drawn = ChatHeadsRenderer.render(new class_332(class_310.method_1551()), text, 10, 20, color);
        assertEquals(drawn, !Recorder.TEXTURES.isEmpty());
        return List.copyOf(Recorder.TEXTURES);
    }

    private static List<Recorder.Texture> face(String skin) {
        class_2960 id = class_2960.method_60655("minecraft", "skins/" + skin);
        return List.of(new Recorder.Texture(id, 10f, 20f, 8f, 8f, 8f, 8f), new Recorder.Texture(id, 10f, 20f, 8f, 8f, 40f, 8f));
    }
}
