package standin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Shared by the plug-ins' tests: the plug-in runs in a stand-in server in a temporary folder, with its
 * shipped config.yml (automatic challenges off) as changed by the test before enable() or apply().
 */
public abstract class PluginHarness {
    @TempDir
    protected File folder;
    protected Server server;
    protected YamlConfiguration config;
    private final Map<String, Integer> seen = new HashMap<>();

    @BeforeEach
    protected void shippedConfig() throws Exception {
        config = new YamlConfiguration();
        config.load(new File(getClass().getResource("/config.yml").toURI()));
        config.set("auto-challenges.enabled", false);
    }

    protected File dataFile(String name) {
        return new File(folder, "plugins/RalroZo/" + name);
    }

    /** Writes the config into the data folder, then loads and enables the plug-in. */
    protected void enable() throws Exception {
        config.save(dataFile("config.yml"));
        seen.clear();
        server = new Server(folder, null);
        server.load(getClass().getClassLoader());
    }

    /** Writes the config and reloads it with /triviaadmin reload. */
    protected void apply() throws IOException {
        config.save(dataFile("config.yml"));
        console("triviaadmin reload");
    }

    protected void join(String... names) {
        for (String name : names) {
            server.player(name);
        }
    }

    protected void console(String line) {
        server.dispatchCommand(server.getConsoleSender(), line);
    }

    protected void chat(String name, String text) {
        server.chat(server.player(name), text);
    }

    /** The messages the player got since the last call. */
    protected List<String> take(String name) {
        return since(name, server.player(name).getMessages());
    }

    /** The lines the server showed since the last call. */
    protected List<String> output() {
        return since("", server.getOutput());
    }

    private List<String> since(String key, List<String> lines) {
        int from = Math.min(seen.getOrDefault(key, 0), lines.size());
        seen.put(key, lines.size());
        return lines.subList(from, lines.size());
    }

    /** Enables that challenge type alone. */
    protected void only(String type) {
        for (String name : config.getConfigurationSection("challenges").getKeys(false)) {
            config.set("challenges." + name + ".enabled", name.equals(type));
        }
    }

    protected static Map<String, Object> question(String question, Object answer, Object... settings) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("question", question);
        map.put("answer", answer);
        for (int i = 0; i < settings.length; i += 2) {
            map.put((String) settings[i], settings[i + 1]);
        }
        return map;
    }
}
