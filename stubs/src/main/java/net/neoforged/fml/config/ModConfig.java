// Stand-in for FML's ModConfig and its config tracker: the registered configs, each loaded from its
// own file when the host asks for its type (SERVER configs at server start).
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private static final List<ModConfig> CONFIGS = new CopyOnWriteArrayList<>();

    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public static void register(ModConfig config) {
        CONFIGS.add(config);
    }

    public static void loadConfigs(Type type, Path folder) {
        for (ModConfig config : CONFIGS) {
            if (config.type == type) config.spec.load(folder.resolve(config.fileName));
        }
    }
}
