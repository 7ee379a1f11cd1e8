/*
 * Wraps StructureStart.placeInChunk so that, while the probe is on, each chunk's placement is
 * timed as a STRUCTURE_PLACE span. The span is keyed by the owning Structure, read through the
 * shadowed getter, not by the start object.
 */
package dev.torlatra.vbench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.probe.Probe;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Per-chunk placement of a structure, during world-gen. */
@Mixin(StructureStart.class)
public abstract class StructureStartMixin {
  /**
   * Shadow binds this to StructureStart's own getStructure, letting the wrapper name the structure
   * being placed.
   */
  @Shadow
  public abstract Structure getStructure();

  @WrapMethod( method = "placeInChunk" )
  private void vbench$place(
      WorldGenLevel level,
      StructureManager structureManager,
      ChunkGenerator generator,
      RandomSource random,
      BoundingBox chunkBox,
      ChunkPos chunkPos,
      Operation<Void> op
  ) {
    // With the probe off, the original placement runs untimed.
    if (!Probe.ON) {
      op.call( level, structureManager, generator, random, chunkBox, chunkPos );
      return;
    }

    final long start = Probe.enter();
    try {
      op.call( level, structureManager, generator, random, chunkBox, chunkPos );
    } finally {
      // The finally block closes the span even if placement throws, so entries and exits stay
      // paired.
      Probe.exit( Probe.STRUCTURE_PLACE, this.getStructure(), start );
    }
  }
}
