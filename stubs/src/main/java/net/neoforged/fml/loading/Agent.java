// Stand-in for NeoForge's FML loader: a Java agent that applies the mods' mixins as classes load.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/** Start with {@code -javaagent:<the stand-in jar>=server} or {@code =client}. */
public final class Agent {
    /**
     * A Java agent applies mixins here, whereas NeoForge runs them inside its own launcher.
     * premain takes the side, adds each config that mixinConfigs finds and enters the default
     * phase. It then hands each class that a non-boot loader defines, outside the skipped
     * prefixes, to the Mixin transformer.
     */
    static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    /** Classes that are never mixin targets: the JDK and the libraries that apply mixins. */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/",
        "org/spongepowered/", "org/objectweb/asm/", "com/llamalad7/mixinextras/",
    };

    private Agent() {
    }

    public static void premain(String arg, Instrumentation inst) throws Exception {
        if (!"client".equals(arg) && !"server".equals(arg)) {
            throw new IllegalArgumentException("agent argument must be client or server, not " + arg);
        }
        // Mixin takes this service directly instead of trying the jar's LaunchWrapper/ModLauncher ones.
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide("client".equals(arg) ? Side.CLIENT : Side.SERVER);
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, Phase.DEFAULT);
        IMixinTransformer transformer = ((HostMixinService) MixinService.getService()).createTransformer();
        MixinExtrasBootstrap.init();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || redefined != null || skipped(name)) {
                    return null;
                }
                String dotted = name.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM would ignore this and load the class unpatched: stop instead.
                    System.err.println("Mixin failed on " + dotted + "; stopping.");
                    t.printStackTrace();
                    System.out.flush();
                    System.err.flush();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The {@code config} of each {@code [[mixins]]} table in every mods.toml on the class path. */
    static List<String> mixinConfigs() throws IOException {
        // Lines are scanned, not parsed as TOML as NeoForge does: only a config line under a
        // [[mixins]] header counts, and its value is cut after '=' up to its last quote.
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                boolean inMixins = false;
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("[")) {
                        inMixins = line.equals("[[mixins]]");
                    } else if (inMixins && line.startsWith("config")) {
                        String value = line.substring(line.indexOf('=') + 1).trim();
                        configs.add(value.substring(1, value.lastIndexOf('"')));
                    }
                }
            }
        }
        return configs;
    }
}
