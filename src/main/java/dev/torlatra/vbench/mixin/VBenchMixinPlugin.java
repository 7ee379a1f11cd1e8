/*
 * Before mixins apply, looks for a flag file in the working directory and, if found, deletes it
 * and starts a JFR recording with the JDK's profile configuration, written to vbench_startup.jfr
 * when the JVM exits. The other plugin callbacks either do nothing or return defaults.
 */
package dev.torlatra.vbench.mixin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin for vbench. Applies every mixin; on load, starts a startup JFR recording if the
 * {@code vbench/startup_jfr.flag} file exists (the flag is consumed).
 */
public class VBenchMixinPlugin implements IMixinConfigPlugin {

  @Override
  public void onLoad(String mixinPackage) {
    try {
      // Resolved against user.dir, the JVM's working directory at launch.
      final Path trigger = Path.of( System.getProperty( "user.dir" ), "vbench", "startup_jfr.flag" );

      if (!Files.exists( trigger )) {
        return;
      }

      // Deleting the flag before recording means one flag gives one recorded startup; a failed
      // delete throws, so no recording starts.
      Files.delete( trigger );

      final Recording rec = new Recording( Configuration.getConfiguration( "profile" ) );
      rec.setName( "vbench-startup" );
      rec.setToDisk( true );
      rec.setDestination( Path.of( System.getProperty( "user.dir" ), "vbench_startup.jfr" ) );
      // The recording is written to the destination when the JVM exits.
      rec.setDumpOnExit( true );
      rec.start();

      System.out.println( "[vbench] startup JFR recording started" );
    } catch (Throwable t) {
      // Any failure is only printed, so startup and mixin loading carry on.
      System.out.println( "[vbench] could not start startup JFR: " + t );
    }
  }

  @Override
  public String getRefMapperConfig() {
    return null;
  }

  @Override
  public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
    // Returning true for every pair applies each mixin in the config.
    return true;
  }

  @Override
  public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
  }

  @Override
  public List<String> getMixins() {
    // Null adds no mixins beyond those the config lists.
    return null;
  }

  @Override
  public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
  }

  @Override
  public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
  }
}
