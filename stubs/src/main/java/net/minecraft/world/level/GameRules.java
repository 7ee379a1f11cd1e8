// Stand-in for Minecraft's GameRules: the boolean rules the mod sets.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key RULE_MOBGRIEFING = new Key("mobGriefing");
    public static final Key RULE_DOMOBSPAWNING = new Key("doMobSpawning");
    public static final Key RULE_DAYLIGHT = new Key("doDaylightCycle");
    public static final Key RULE_WEATHER_CYCLE = new Key("doWeatherCycle");
    public static final Key RULE_DOFIRETICK = new Key("doFireTick");

    public record Key(String id) {
    }

    public static final class BooleanValue {
        private boolean value = true;

        public boolean get() {
            return value;
        }

        /**
         * The server is ignored here, while Minecraft passes it to the rule's change callback.
         */
        public void set(boolean value, MinecraftServer server) {
            this.value = value;
        }
    }

    private final Map<Key, BooleanValue> rules = new HashMap<>();

    public BooleanValue getRule(Key key) {
        return rules.computeIfAbsent(key, k -> new BooleanValue());
    }

    public boolean getBoolean(Key key) {
        return getRule(key).get();
    }
}
