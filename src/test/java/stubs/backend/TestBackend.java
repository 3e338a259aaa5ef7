package stubs.backend;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** The backend stand-in on a loopback port for a test, over a copy of the shipped data. */
public class TestBackend {
    public final File data;
    public final File store;
    public final String url;

    public TestBackend() throws IOException {
        Path from = Paths.get("stubs/data/backend");
        Path to = Files.createTempDirectory("backend-data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (!Files.isDirectory(p)) {
                    Files.createDirectories(to.resolve(from.relativize(p)).getParent());
                    Files.copy(p, to.resolve(from.relativize(p)));
                }
            }
        }
        data = to.toFile();
        store = Files.createTempDirectory("backend-store").toFile();
        url = "http://127.0.0.1:" + new BackendServer(0, data, store).start();
    }

    /** Replaces text in a data file; the next answer reads it. */
    public void edit(String name, String from, String to) throws IOException {
        Path p = new File(data, name).toPath();
        String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        assertTrue(name + " holds " + from, text.contains(from));
        Files.write(p, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** The stored reports of one kind (use, upgrade, same_screen, access), oldest first. */
    public List<JsonObject> reports(String kind) {
        List<JsonObject> out = new ArrayList<>();
        File[] files = new File(store, "reports").listFiles((d, n) -> n.endsWith("-" + kind + ".json"));
        Arrays.sort(files == null ? new File[0] : files);
        for (File f : files == null ? new File[0] : files) {
            try {
                out.add(new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }
}
