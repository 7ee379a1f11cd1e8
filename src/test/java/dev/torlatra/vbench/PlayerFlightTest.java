/*
 * Drives a flight with a player logged in over loopback and checks the run's summary, the packets
 * the player received and the packets_sent table. A truncated autorun.json present at that login
 * is left in place, and autorun stays inactive. A second test counts custom payloads sent through
 * Connection by channel and direction, with the probes switched on only around those sends.
 */
package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.torlatra.vbench.probe.Probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Flight with a player logged in over loopback, its packets_sent table, and a malformed autorun.json at that login. */
class PlayerFlightTest {
    @Test
    void flightMovesTheLoggedInPlayer() throws Exception {
        TestServer host = TestServer.start("PlayerFlightTest", false);
        // With no player online the flight is refused.
        assertTrue(host.command("vbench flight 1").get(0).endsWith("flight needs a player online"));
        Path autorun = Files.createDirectories(host.vbench()).resolve("autorun.json");
        // Truncated JSON, so the queue cannot be parsed.
        Files.writeString(autorun, "{\"commands\": [");
        try (LoopbackPlayer player = new LoopbackPlayer(host)) {
            // The malformed file is not consumed or renamed.
            assertTrue(Files.exists(autorun));
            assertEquals(List.of("[vbench] idle | autorun inactive"), host.command("vbench status"));

            host.command("vbench flight 2 20 100 0");
            host.ticksUntilIdle(300);
            String label = "flight_overworld_20bps_2s";
            JsonObject flight = host.summary(label).getAsJsonObject("flight");
            assertEquals("8,8", flight.get("start").getAsString());
            String[] end = flight.get("end").getAsString().split(",");
            int dx = Integer.parseInt(end[0]) - 8;
            // 2 s at 20 blocks/s is 40 blocks along +x, with one more block allowed, and z stays
            // at 8.
            assertTrue(dx >= 40 && dx <= 41 && end[1].equals("8"), flight.toString());
            player.await("player_abilities creative true true");
            // The player's x is the block centre 8.5 plus the distance flown, at height 100.0.
            player.await("player_position " + (8.5 + dx) + " 100.0 8.5 -90.0 10.0");
            assertEquals(List.of("[vbench:begin] " + label, "[vbench:end] " + label), player.chat());

            // The flight's packets land in packets_sent.csv, keyed by direction and packet type.
            List<String> packets = Files.readAllLines(host.runDir(label).resolve("packets_sent.csv"));
            for (String type : List.of("player_position", "system_chat")) {
                assertTrue(packets.stream().anyMatch(l -> l.startsWith("clientbound minecraft:" + type + ",")), packets.toString());
            }
        }
    }

    @Test
    void customPayloadsAreCountedByChannelAndDirection() {
        CustomPacketPayload.Type<CustomPacketPayload> ping = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("test", "ping"));
        // A payload whose type() returns the "test:ping" type.
        CustomPacketPayload payload = () -> ping;
        Connection connection = new Connection(p -> { });
        // Clears every table so the counts start at zero. Probes record only while ON is true.
        Probe.resetAll();
        Probe.ON = true;
        connection.send(new ClientboundCustomPayloadPacket(payload));
        // The three-argument send overload is counted as well, which makes 2 clientbound pings.
        connection.send(new ClientboundCustomPayloadPacket(payload), null, false);
        connection.send(new ServerboundCustomPayloadPacket(payload));
        Probe.ON = false;
        // Maps each table key to the call count of its Stat.
        Map<Object, Long> counts = Probe.PACKETS.snapshot().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().calls.sum()));
        assertEquals(Map.of("clientbound test:ping", 2L, "serverbound test:ping", 1L), counts);
    }
}
