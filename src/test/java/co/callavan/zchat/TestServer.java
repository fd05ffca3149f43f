package co.callavan.zchat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** zChat loaded by the stand-in server in a temp folder, as a server owner starts it, with what it prints. */
public final class TestServer implements AutoCloseable {

    private final List<String> out = new CopyOnWriteArrayList<>();
    private final Path folder;
    private final StandInServer server;

    /** Starts the server; a non-null {@code config} is written to config.yml first. */
    public TestServer(Path folder, String config) {
        this.folder = folder;
        // The update check reads this file, so no test reaches the maker's site.
        System.setProperty("xena.update-url", folder.resolve("version.txt").toUri().toString());
        if (config != null) {
            config(config);
        }
        server = new StandInServer(folder.toFile(), out::add);
        server.load(ZChat.class.getClassLoader());
        server.start();
    }

    /** Runs console lines and returns what they printed. */
    public List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) {
            server.line(line);
        }
        return List.copyOf(out.subList(from, out.size()));
    }

    /** Everything printed since the start. */
    public List<String> output() {
        return List.copyOf(out);
    }

    public Path configFile() {
        return folder.resolve("plugins/zChat/config.yml");
    }

    public String config() {
        try {
            return Files.readString(configFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void config(String yaml) {
        try {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), yaml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
