// Stand-in for NeoForge's FML loader: finds the @Mod classes, sets the environment and constructs the mods.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SPARK_CLASS = "spark.SparkMod";

    private ModLoader() {
    }

    /**
     * Sets the dist and paths, then constructs each {@code @Mod} class found in the class-path roots
     * that hold a mods.toml (and the spark stand-in when asked and present), each with its own mod bus.
     */
    public static void loadMods(Dist dist, Path gameDir, boolean spark) throws Exception {
        FMLEnvironment.dist = dist;
        FMLPaths.setup(gameDir);

        Map<String, String> mods = new LinkedHashMap<>(); // mod id -> class name
        for (URL url : Collections.list(ClassLoader.getSystemResources(Agent.MODS_TOML))) {
            findMods(url, mods);
        }
        List<String> classes = new ArrayList<>(mods.values());
        List<String> ids = new ArrayList<>(mods.keySet());
        if (spark && ClassLoader.getSystemResource(SPARK_CLASS.replace('.', '/') + ".class") != null) {
            classes.add(SPARK_CLASS);
            ids.add("spark");
        }
        ids.add("minecraft");
        ids.add("neoforge");
        ModList.setLoaded(ids);

        for (String name : classes) {
            construct(Class.forName(name), BusBuilder.builder().build());
        }
    }

    private static void construct(Class<?> modClass, IEventBus modBus) throws Exception {
        Constructor<?> ctor;
        try {
            ctor = modClass.getConstructor(IEventBus.class);
        } catch (NoSuchMethodException e) {
            modClass.getConstructor().newInstance();
            return;
        }
        ctor.newInstance(modBus);
    }

    /** Adds the @Mod classes of the root (a dir or a jar) that holds this mods.toml. */
    private static void findMods(URL modsToml, Map<String, String> mods) throws Exception {
        if (modsToml.getProtocol().equals("jar")) {
            Path jar = Path.of(((JarURLConnection) modsToml.openConnection()).getJarFileURL().toURI());
            try (JarFile file = new JarFile(jar.toFile())) {
                for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
                    JarEntry entry = e.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = file.getInputStream(entry)) {
                            readMod(in.readAllBytes(), mods);
                        }
                    }
                }
            }
        } else {
            Path root = Path.of(modsToml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    readMod(Files.readAllBytes(p), mods);
                }
            }
        }
    }

    /** Reads the class file's annotations only: a mixin class must never be loaded. */
    private static void readMod(byte[] bytes, Map<String, String> mods) {
        ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (!desc.equals(MOD_DESC)) {
                    return null;
                }
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if (name.equals("value")) {
                            mods.put((String) value, reader.getClassName().replace('/', '.'));
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** The path after {@code --gameDir}, else the working directory. */
    public static Path gameDir(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                return Path.of(args[i + 1]);
            }
        }
        return Path.of("").toAbsolutePath();
    }

    /** Whether a flag such as {@code --spark} is among the arguments. */
    public static boolean flag(String[] args, String name) {
        return Arrays.asList(args).contains(name);
    }
}
