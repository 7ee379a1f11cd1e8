// Stand-in for Minecraft's ClientPacketListener: reads the server's lines and applies each on the client thread.
package net.minecraft.client.multiplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientPacketListener {
    private final Minecraft minecraft;

    /** Logs in over the socket and reads what the server sends on a thread of its own. */
    public ClientPacketListener(Minecraft minecraft, Socket socket) throws IOException {
        this.minecraft = minecraft;
        socket.getOutputStream().write("login\n".getBytes(StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String packet = line;
                    minecraft.execute(() -> handle(packet));
                }
            } catch (IOException ignored) {
            }
            minecraft.execute(minecraft::disconnect);
        }, "Client connection");
        reader.setDaemon(true);
        reader.start();
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    /** Applies one line: chat is posted, the player is moved, the level mirrors entities and block entities. */
    private void handle(String line) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        String[] f = line.split(" ");
        switch (f[0]) {
            case "system_chat" -> NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(Component.literal(line.substring(12))));
            case "player_position" -> minecraft.player.moveTo(d(f[1]), d(f[2]), d(f[3]), (float) d(f[4]), (float) d(f[5]));
            case "player_abilities" -> {
                minecraft.player.getAbilities().mayfly = Boolean.parseBoolean(f[2]);
                minecraft.player.getAbilities().flying = Boolean.parseBoolean(f[3]);
            }
            case "add_entity" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(f[2]));
                Entity e = type.create(level);
                // A type that cannot be created still gets a plain Entity; Minecraft skips it with
                // a warning.
                if (e == null) e = new Entity(type, level);
                e.setId(Integer.parseInt(f[1]));
                e.setPos(d(f[3]), d(f[4]), d(f[5]));
                level.addEntity(e);
            }
            case "remove_entities" -> {
                // Only the first id is removed; Minecraft's packet removes every listed id.
                Entity e = level.getEntity(Integer.parseInt(f[1]));
                if (e != null) e.discard();
            }
            case "block_entity_data" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
                LevelChunk chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
                // Unlike Minecraft, which only updates an existing block entity's data, this sets
                // the block itself: air, or the first valid block of the named type.
                chunk.setBlockState(pos, Blocks.AIR.defaultBlockState());
                if (f[4].equals("-")) return;
                BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse(f[4]));
                BlockState state = type.getValidBlocks().iterator().next().defaultBlockState();
                chunk.setBlockState(pos, state);
                if (chunk.getBlockEntity(pos) == null) chunk.setBlockEntity(type.create(pos, state));
            }
            default -> {
            }
        }
    }
}
