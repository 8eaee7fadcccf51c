package dev.calmera.client.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calmera.TestGame;
import dev.calmera.calmera;
import dev.calmera.client.ui.hud.impl.NearbyPlayersHUD;
import dev.calmera.modules.impl.render.LowFire;
import dev.calmera.modules.impl.render.ScoreboardStyle;
import dev.calmera.modules.impl.utility.ModLanguageSettings;
import dev.calmera.modules.settings.api.Position;
import dev.calmera.modules.settings.impl.ModeSetting;
import dev.calmera.modules.settings.impl.NumberSetting;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The config written by an auto-save and read back by load, and the friends file.
 */
class ConfigTest {
    private static Path file;
    private static AutoSaveManager saves;
    private static LowFire lowFire;
    private static NumberSetting offset;

    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
        file = AutoSaveManager.configFile();
        saves = calmera.getInstance().getAutoSaveManager();
        lowFire = module(LowFire.class);
        offset = (NumberSetting) lowFire.getSettings().get(0);
    }

    private static <T> T module(Class<T> type) {
        return calmera.getInstance().getModuleManager().getModule(type);
    }

    @Test
    void autoSaveWritesWhatALaterLoadBringsBack() throws Exception {
        Position position = module(NearbyPlayersHUD.class).getPosition().getValue();
        ModeSetting language = module(ModLanguageSettings.class).getLanguage();
        float x = position.getX();
        float y = position.getY();
        try {
            lowFire.setToggled(true);
            offset.setValue(0.8f);
            position.setX(0.25f);
            position.setY(0.4f);
            language.setValue("EN");
            Files.deleteIfExists(file);
            saves.scheduleAutoSave();
            assertFalse(Files.exists(file), "written before the debounce");
            Thread.sleep(1200L);
            lowFire.setToggled(false);
            offset.setValue(0.3f);
            position.setX(0.5f);
            position.setY(0.5f);
            language.setValue("RU");
            saves.load();
            assertTrue(lowFire.isToggled());
            assertEquals(0.8f, offset.getValue());
            assertEquals(0.25f, position.getX());
            assertEquals(0.4f, position.getY());
            assertEquals("EN", language.getSelected());
        } finally {
            lowFire.setToggled(false);
            offset.setValue(0.45f);
            position.setX(x);
            position.setY(y);
            language.setValue("AUTO");
            Files.deleteIfExists(file);
        }
    }

    @Test
    void loadKeepsModulesAndSettingsTheFileDoesNotName() throws Exception {
        ScoreboardStyle style = module(ScoreboardStyle.class);
        NumberSetting red = (NumberSetting) style.getSettings().get(0);
        try {
            style.setToggled(true);
            red.setValue(200f);
            offset.setValue(0.9f);
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{\"" + lowFire.getName() + "\":{\"toggled\":true}}");
            saves.load();
            assertTrue(lowFire.isToggled());
            assertEquals(0.9f, offset.getValue());
            assertTrue(style.isToggled());
            assertEquals(200f, red.getValue());
        } finally {
            style.setToggled(false);
            red.setValue(13f);
            lowFire.setToggled(false);
            offset.setValue(0.45f);
            Files.deleteIfExists(file);
        }
    }

    @Test
    void loadSkipsAModuleEntryThatIsNotAnObject() throws Exception {
        ScoreboardStyle style = module(ScoreboardStyle.class);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{\"" + lowFire.getName() + "\":true,\"" + style.getName() + "\":{\"toggled\":true}}");
            saves.load();
            assertFalse(lowFire.isToggled());
            assertTrue(style.isToggled());
        } finally {
            style.setToggled(false);
            Files.deleteIfExists(file);
        }
    }

    @Test
    void friendsMatchWithoutFormattingCodesOrCase() throws Exception {
        Path friends = file.resolveSibling("friends.txt");
        Files.createDirectories(friends.getParent());
        Files.writeString(friends, "  alex\n§6Notch\n\n");
        try {
            assertEquals("Alex", FriendsManager.cleanName(" §a§lAlex§r "));
            assertTrue(FriendsManager.checkFriend("§aALEX"));
            assertTrue(FriendsManager.checkFriend("notch"));
            assertFalse(FriendsManager.checkFriend("Alexa"));
            assertFalse(FriendsManager.checkFriend("Steve"));
        } finally {
            Files.delete(friends);
        }
    }
}
