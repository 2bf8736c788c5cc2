// Stand-in Minecraft server: loads a plug-in, ticks a main thread at 20 ticks a second and plays the players typed at the console.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Use from Java: {@code new StandInServer(runDir)}, {@code loadPlugin(jarOrClassesDir)}, {@code start()},
 * {@code console(line)} (runs a console line on the main thread and returns what it printed), {@code stop()}.
 * {@link #output} holds every printed line; {@code getPlayerExact(name).received} what a player was sent. From a shell: {@code main(runDir, pluginJarOrDir)} reads console lines from stdin.
 */
public final class StandInServer implements Server {
    private static final Set<String> ACTIONS = Set.of("cmd", "chat", "click", "drag", "close", "sign", "give", "look");
    /** Every line the server printed, in order, without colour codes. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    final Logger logger = Logger.getAnonymousLogger();
    final Scheduler scheduler = new Scheduler(this);
    final Events events = new Events(this);
    final StandInWorld world = new StandInWorld(this);
    private final Path runDir;
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInPlayer> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }
        @Override
        public void sendMessage(String message) { for (String line : message.split("\n")) print("[CONSOLE] chat: " + line); }
        @Override
        public boolean hasPermission(String permission) { return true; }
    };
    private volatile boolean running;
    private Thread mainThread;

    public StandInServer(Path runDir) throws IOException {
        this.runDir = Files.createDirectories(runDir);
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel().getName() + "] " + formatter.formatMessage(record));
                if (record.getThrown() == null) return;
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) print(line);
            }
            @Override
            public void flush() {}
            @Override
            public void close() {}
        });
        Bukkit.setServer(this);
    }

    static String plain(String text) { return text.replaceAll("\u00a7[0-9a-fk-orxA-FK-ORX]", ""); }

    synchronized void print(String line) {
        line = plain(line);
        System.out.println(line);
        output.add(line);
    }

    boolean isRunning() { return running; }

    /** Loads a plug-in jar or classes folder (one holding plugin.yml), or every jar in a folder without plugin.yml. */
    public void loadPlugin(Path path) throws Exception {
        if (Files.isDirectory(path) && !Files.exists(path.resolve("plugin.yml"))) {
            try (Stream<Path> jars = Files.list(path)) {
                // Plug-ins are loaded, and later enabled in start, in file-name order; depend,
                // softdepend and loadbefore are not read and a repeated plug-in name is not
                // refused, while Bukkit orders plug-ins by those entries and rejects duplicate
                // names.
                for (Path jar : jars.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) loadPlugin(jar);
            }
            return;
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + path);
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) { description = new PluginDescriptionFile(in); }
        logger.info("Loading " + description.getName() + " v" + description.getVersion());
        JavaPlugin plugin = loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, description, runDir.resolve("plugins").resolve(description.getName()).toFile());
        description.getCommands().forEach((name, command) -> {
            Map<String, Object> about = command == null ? Map.of() : command;
            Object aliases = about.getOrDefault("aliases", List.of());
            commandMap.register(description.getName(), new PluginCommand(name, String.valueOf(about.getOrDefault("description", "")),
                String.valueOf(about.getOrDefault("usage", "")),
                aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(String.valueOf(aliases)),
                (String) about.get("permission"), plugin));
        });
        plugins.add(plugin);
    }

    /** Starts the main thread and enables the loaded plug-ins on it. */
    public void start() {
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        runOnMain(() -> {
            for (JavaPlugin plugin : plugins) {
                logger.info("Enabling " + Events.id(plugin));
                try {
                    plugin.setEnabled(true);
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Error occurred while enabling " + Events.id(plugin) + " (Is it up to date?)", e);
                    events.disablePlugin(plugin);
                }
            }
            logger.info("Done! For help, type \"help\"");
        });
    }

    /** Disables the plug-ins on the main thread and ends it. */
    public void stop() throws InterruptedException {
        if (!running) return;
        runOnMain(() -> {
            logger.info("Stopping server");
            for (int i = plugins.size() - 1; i >= 0; i--) events.disablePlugin(plugins.get(i));
        });
        running = false;
        mainThread.join();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            scheduler.heartbeat();
            next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
            try {
                for (Runnable job; (job = jobs.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) job.run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs a job on the main thread and waits for it. */
    public void runOnMain(Runnable job) {
        if (Thread.currentThread() == mainThread) {
            job.run();
            return;
        }
        if (!running) throw new IllegalStateException("The server is not running");
        FutureTask<Void> task = new FutureTask<>(job, null);
        jobs.add(task);
        try {
            task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs one console line and returns the lines it printed. Lines: {@code stop}, {@code wait TICKS},
     * {@code join NAME [op]}, {@code quit NAME}, {@code NAME cmd /LINE}, {@code NAME chat TEXT},
     * {@code NAME click RAWSLOT [left|right|shift-left|shift-right]}, {@code NAME drag RAWSLOT...}, {@code NAME close},
     * {@code NAME sign LINE1|LINE2|LINE3|LINE4}, {@code NAME give MATERIAL [AMOUNT]}, {@code NAME look};
     * anything else is a server command run by the console.
     */
    public List<String> console(String line) throws InterruptedException {
        int start = output.size();
        String[] words = line.trim().split("\\s+", 3);
        print("> " + line.trim());
        if (words[0].equals("stop")) stop();
        else if (words[0].equals("wait") && words.length == 2) scheduler.awaitTicks(Long.parseLong(words[1]));
        else if (!words[0].isEmpty()) runOnMain(() -> execute(line.trim(), words));
        synchronized (output) { return List.copyOf(output.subList(start, output.size())); }
    }

    private void execute(String line, String[] words) {
        try {
            if (words[0].equals("join")) join(words[1], words.length > 2 && words[2].equals("op"));
            else if (words[0].equals("quit")) quit(player(words[1]));
            else if (words.length > 1 && ACTIONS.contains(words[1]) && commandMap.getCommand(words[0]) == null)
                player(words[0]).act(words[1], words.length > 2 ? words[2] : "");
            else dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line);
        } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException e) {
            print("Error: " + e.getMessage());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Console line failed: " + line, e);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " is online");
        return player;
    }

    // A player joins; names are kept with their inventory and op state, as for offline players.
    private void join(String name, boolean op) {
        if (!name.matches("\\w{1,16}")) throw new IllegalArgumentException("Bad player name " + name);
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer before = known.get(id);
        StandInPlayer player = new StandInPlayer(this, name, id, op || before != null && before.op);
        if (before != null) {
            player.getInventory().setStorageContents(before.getInventory().getStorageContents());
            player.permissions.addAll(before.permissions);
        }
        known.put(id, player);
        online.put(name.toLowerCase(Locale.ROOT), player);
        // The join line is logged before the event and sent to no player, and no login event is
        // called, so listeners cannot refuse the join; Bukkit calls login events first and
        // afterwards broadcasts the join event's message, which listeners may change or clear.
        logger.info(name + " joined the game");
        events.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        events.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        // The quit event's message is not read; this fixed line is only logged, while Bukkit
        // broadcasts the event's quit message to the players still online.
        logger.info(player.getName() + " left the game");
    }

    // A node a plug-in declares gets its default from plugin.yml; any other node belongs to ops.
    boolean permissionDefault(String node, boolean op) {
        for (JavaPlugin plugin : plugins) {
            Map<String, Object> permission = plugin.getDescription().getPermissions().get(node);
            if (permission == null) continue;
            // Only true, false, "not op", "!op" and "notop" are told apart and any other value
            // counts as op, so "!admin" or "notoperator" mean op here though Bukkit reads them as
            // not op, and an unknown value, which Bukkit refuses, also falls to op.
            return switch (String.valueOf(permission.getOrDefault("default", "op")).toLowerCase(Locale.ROOT)) {
                case "true" -> true;
                case "false" -> false;
                case "not op", "!op", "notop" -> !op;
                default -> op;
            };
        }
        return op;
    }

    public SimpleCommandMap getCommandMap() { return commandMap; }

    // A real server rebuilds the command tree it sends to clients here; the console has no client.
    public void syncCommands() {}

    /** Completions for a command line typed without its slash, as a client would be offered. */
    public List<String> tabComplete(CommandSender sender, String line) { return commandMap.tabComplete(sender, line); }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Every dispatch is logged, from the console or a plug-in alike, whereas Bukkit writes
        // this line only when a player types a command.
        print(sender.getName() + " issued server command: /" + commandLine);
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public PluginCommand getPluginCommand(String label) { return commandMap.getCommand(label) instanceof PluginCommand command ? command : null; }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(size, holder, title);
    }

    @Override
    public Logger getLogger() { return logger; }
    @Override
    public Scheduler getScheduler() { return scheduler; }
    @Override
    public Events getPluginManager() { return events; }
    @Override
    public CommandSender getConsoleSender() { return console; }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        synchronized (online) { return List.copyOf(online.values()); }
    }

    @Override
    public StandInPlayer getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null && getPlayerExact(player.getName()) == player ? player : null;
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (known) { return known.values().toArray(OfflinePlayer[]::new); }
    }

    /** Arguments: the run folder and the plug-in (jar, classes folder, or a folder of jars). Reads console lines from stdin. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: StandInServer RUN_FOLDER PLUGIN_JAR_OR_FOLDER");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Path.of(args[0]));
        server.loadPlugin(Path.of(args[1]));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null; ) server.console(line);
        server.stop();
    }
}
