/*
 * Lists other players within a horizontal radius, nearest first, with the name (in the accent
 * colour for friends), the rounded distance and an optional arrow relative to where the viewer
 * faces. collectRows rebuilds the filtered, sorted and capped list every frame, and onRender2D
 * sizes the card from the row count. With chat open and nobody nearby, one sample row is shown so
 * the card can be positioned. An empty list otherwise only sets 118×22 bounds and calls the base
 * render.
 */
package dev.calmera.client.ui.hud.impl;

import dev.calmera.client.events.impl.EventRender2D;
import dev.calmera.client.managers.FriendsManager;
import dev.calmera.client.managers.ThemeManager;
import dev.calmera.client.ui.hud.HudElement;
import dev.calmera.client.util.ModLanguage;
import dev.calmera.client.util.renderer.Render2D;
import dev.calmera.client.util.renderer.fonts.Fonts;
import dev.calmera.modules.settings.api.Position;
import dev.calmera.modules.settings.impl.BooleanSetting;
import dev.calmera.modules.settings.impl.NumberSetting;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_408;

public final class NearbyPlayersHUD extends HudElement {
    public final NumberSetting maxDistance = new NumberSetting("Максимальная дистанция", 128f, 16f, 512f, 8f);
    public final NumberSetting maxPlayers = new NumberSetting("Максимум игроков", 10f, 3f, 20f, 1f);
    public final BooleanSetting showFriendsOnly = new BooleanSetting("Только друзья", false);
    public final BooleanSetting showDirection = new BooleanSetting("Показывать направление", true);

    public NearbyPlayersHUD() {
        super("NearbyPlayers");
        getSettings().add(maxDistance);
        getSettings().add(maxPlayers);
        getSettings().add(showFriendsOnly);
        getSettings().add(showDirection);
        // A stored position of exactly (0, 0) is treated as unset and replaced with 0.79, 0.18.
        Position position = getPosition().getValue();
        if (position.getX() == 0f && position.getY() == 0f) {
            position.setX(0.79f);
            position.setY(0.18f);
        }
    }

    @Override
    public void onRender2D(EventRender2D event) {
        if (fullNullCheck() || closed()) return;
        List<Row> rows = collectRows();
        boolean preview = mc.field_1755 instanceof class_408 && rows.isEmpty();
        if (preview) rows = List.of(new Row(ModLanguage.translate("Игрок рядом"), 18, 35, false));
        if (rows.isEmpty()) {
            setWidth(118f);
            setHeight(22f);
            super.onRender2D(event);
            return;
        }
        float x = getX();
        float y = getY();
        float width = 128f;
        float headerHeight = 22f;
        float rowHeight = 16f;
        // A header of 22, 16 per row and a 5 bottom margin: three rows give 22 + 48 + 5 = 75.
        float height = headerHeight + rows.size() * rowHeight + 5f;
        setWidth(width);
        setHeight(height);
        Color accent = ThemeManager.getInstance().getCurrentTheme().getAccentColor();
        pushHudScale(event);
        Render2D.drawRoundedRect(event.getContext().method_51448(), x, y, width, height, 6f,
                new Color(8, 8, 14, 224));
        Render2D.drawRoundedRect(event.getContext().method_51448(), x, y, width, headerHeight, 6f,
                new Color(20, 14, 31, 242));
        String title = ModLanguage.translate("Игроки рядом");
        Render2D.drawFont(event.getContext().method_51448(), Fonts.BOLD.getFont(8.5f), title,
                x + 8f, y + 7f, new Color(245, 245, 250));
        Render2D.drawFont(event.getContext().method_51448(), Fonts.MEDIUM.getFont(7f),
                Integer.toString(rows.size()), x + width - 14f, y + 7.5f, accent);
        float rowY = y + headerHeight + 2f;
        for (Row row : rows) {
            Color nameColor = row.friend ? accent : new Color(238, 238, 244);
            String name = fit(row.name, 72f);
            Render2D.drawFont(event.getContext().method_51448(), Fonts.MEDIUM.getFont(7.6f), name,
                    x + 8f, rowY + 3.2f, nameColor);
            // The distance is right-aligned 21 from the edge, leaving room for the arrow drawn at
            // width − 14.
            String distance = Math.round(row.distance) + "m";
            float distanceWidth = Fonts.MEDIUM.getWidth(distance, 7.1f);
            Render2D.drawFont(event.getContext().method_51448(), Fonts.MEDIUM.getFont(7.1f), distance,
                    x + width - distanceWidth - 21f, rowY + 3.4f, new Color(170, 170, 180));
            if (showDirection.getValue()) {
                String direction = directionArrow(row.relativeAngle);
                event.getContext().method_51433(mc.field_1772, direction,
                        Math.round(x + width - 14f), Math.round(rowY + 2f), accent.getRGB(), true);
            }
            rowY += rowHeight;
        }
        popHudScale(event);
        super.onRender2D(event);
    }

    private List<Row> collectRows() {
        List<Row> rows = new ArrayList<>();
        // Builds the rows in world order, then sorts them by distance and caps the count.
        double maxRange = maxDistance.getValue().doubleValue();
        for (class_1657 player : mc.field_1687.method_18456()) {
            if (player == null || player == mc.field_1724) continue;
            // Players missing from the tab list are skipped, and everyone is skipped while there
            // is no network handler.
            if (mc.method_1562() == null
                    || mc.method_1562().method_2871(player.method_5667()) == null) continue;
            double dx = player.method_23317() - mc.field_1724.method_23317();
            double dz = player.method_23321() - mc.field_1724.method_23321();
            // Horizontal distance only, since height is ignored: dx 3 and dz 4 give 5.
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance > maxRange) continue;
            String rawName = player.method_5477() == null ? "Player" : player.method_5477().getString();
            // The friend check and the shown name use the cleaned name, falling back to the raw
            // one if cleaning leaves it blank.
            String name = FriendsManager.cleanName(rawName);
            if (name.isBlank()) name = rawName;
            boolean friend = FriendsManager.checkFriend(name);
            if (showFriendsOnly.getValue() && !friend) continue;
            // atan2(-dx, dz) gives 0° for a player along +z and 90° along -x. The viewer's yaw is
            // then subtracted and the result wrapped.
            double absoluteAngle = Math.toDegrees(Math.atan2(-dx, dz));
            double relativeAngle = wrapDegrees(absoluteAngle - mc.field_1724.method_36454());
            rows.add(new Row(name, distance, relativeAngle, friend));
        }
        rows.sort(Comparator.comparingDouble(Row::distance));
        // The cap is rounded and never below 1. The sublist is copied, so the returned list does
        // not depend on the larger one.
        int limit = Math.max(1, Math.round(maxPlayers.getValue().floatValue()));
        if (rows.size() <= limit) return rows;
        return new ArrayList<>(rows.subList(0, limit));
    }

    /**
     * Wraps into (-180, 180]: 270 becomes -90 and -180 becomes 180.
     */
    private static double wrapDegrees(double degrees) {
        while (degrees > 180d) degrees -= 360d;
        while (degrees <= -180d) degrees += 360d;
        return degrees;
    }

    private static String directionArrow(double degrees) {
        // Rounds to the nearest 45°. Yaw grows turning right, so positive angles point right: the
        // angle is negated first, and floorMod sends 90° (-2) to 6, shown as →, and -90° to 2, ←.
        int octant = Math.floorMod((int) Math.round(-degrees / 45d), 8);
        return switch (octant) {
            case 0 -> "↑";
            case 1 -> "↖";
            case 2 -> "←";
            case 3 -> "↙";
            case 4 -> "↓";
            case 5 -> "↘";
            case 6 -> "→";
            default -> "↗";
        };
    }

    /**
     * Null becomes empty. The name is trimmed to 72 wide at the 7.6 medium size, keeping at least
     * one character before "...".
     */
    private static String fit(String value, float width) {
        String result = value == null ? "" : value;
        if (Fonts.MEDIUM.getWidth(result, 7.6f) <= width) return result;
        while (result.length() > 1
                && Fonts.MEDIUM.getWidth(result + "...", 7.6f) > width)
            result = result.substring(0, result.length() - 1);
        return result + "...";
    }

    /**
     * relativeAngle is in degrees, already wrapped to (-180, 180].
     */
    private record Row(String name, double distance, double relativeAngle, boolean friend) {
    }
}
