/*
 * Wraps Structure.generate so that, while the probe is on, the time taken to produce a structure
 * start is recorded as a STRUCTURE_START span attributed to the structure itself. With the probe
 * off, the call passes straight through with no timing.
 */
package dev.torlatra.vbench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.probe.Probe;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;

/** Times the generation of a structure start during world-gen, attributed to the structure. */
@Mixin(Structure.class)
public abstract class StructureMixin {

  /**
   * Receives every original argument and forwards them unchanged, so the generated StructureStart
   * is exactly what the wrapped call returns.
   */
  @WrapMethod( method = "generate" )
  private StructureStart vbench$generate(
      RegistryAccess registryAccess,
      ChunkGenerator generator,
      BiomeSource biomeSource,
      RandomState randomState,
      StructureTemplateManager manager,
      long seed,
      ChunkPos chunkPos,
      int references,
      LevelHeightAccessor heightAccessor,
      Predicate<Holder<Biome>> spawnOverrideBiomePredicate,
      Operation<StructureStart> op
  ) {
    // Checking the flag first keeps the disabled path free of any Probe.enter or Probe.exit work.
    if (!Probe.ON) {
      return op.call( registryAccess, generator, biomeSource, randomState, manager, seed, chunkPos,
          references, heightAccessor, spawnOverrideBiomePredicate );
    }

    final long start = Probe.enter();
    // Returning from inside try still runs the finally block, so the span closes after the result
    // is produced.
    try {
      return op.call( registryAccess, generator, biomeSource, randomState, manager, seed, chunkPos,
          references, heightAccessor, spawnOverrideBiomePredicate );
    } finally {
      // Runs even when generate throws, so no span is left open; this is the Structure instance
      // whose generate ran.
      Probe.exit( Probe.STRUCTURE_START, this, start );
    }
  }
}
