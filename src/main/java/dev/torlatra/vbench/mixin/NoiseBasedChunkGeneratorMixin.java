/*
 * Times noise filling and biome creation inside NoiseBasedChunkGenerator while Probe.ON is set.
 * Both are recorded under Probe.NOISE with keys "noise_fill|" or "biomes|" followed by the
 * generator's settings id. The id is looked up once per generator instance and then reused.
 */
package dev.torlatra.vbench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.probe.Probe;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Noise fill and biome creation timing in NoiseBasedChunkGenerator's
 * doFill / doCreateBiomes, keyed by the generator settings id.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorMixin {

    /**
     * Null until vbench$id first runs; after that it holds the string, so the registry lookup is
     * not repeated for each chunk.
     */
    @Unique private String vbench$id;

    /** Settings registry id, or "inline" when the settings have no key; cached. */
    @Unique
    private String vbench$id() {
        String id = vbench$id;
        if (id == null) {
            // A settings holder without a registry key yields "inline", so all such generators
            // share one entry; with the key minecraft:overworld the fill entry would be
            // "noise_fill|minecraft:overworld".
            id = ((NoiseBasedChunkGenerator) (Object) this).generatorSettings().unwrapKey()
                    .map(k -> k.location().toString()).orElse("inline");
            vbench$id = id;
        }
        return id;
    }

    @WrapMethod(method = "doFill")
    private ChunkAccess vbench$doFill(Blender blender, StructureManager sm, RandomState rand,
                                      ChunkAccess chunk, int minCellX, int minCellZ,
                                      Operation<ChunkAccess> original) {
        if (!Probe.ON) return original.call(blender, sm, rand, chunk, minCellX, minCellZ);
        long t0 = Probe.enter();
        // The chunk returned by the original is passed back unchanged, and exit runs even if
        // filling throws.
        try { return original.call(blender, sm, rand, chunk, minCellX, minCellZ); }
        finally { Probe.exit(Probe.NOISE, "noise_fill|" + vbench$id(), t0); }
    }

    @WrapMethod(method = "doCreateBiomes")
    private void vbench$doCreateBiomes(Blender blender, RandomState rand, StructureManager sm,
                                       ChunkAccess chunk, Operation<Void> original) {
        if (!Probe.ON) { original.call(blender, rand, sm, chunk); return; }
        long t0 = Probe.enter();
        try { original.call(blender, rand, sm, chunk); }
        finally { Probe.exit(Probe.NOISE, "biomes|" + vbench$id(), t0); }
    }
}
