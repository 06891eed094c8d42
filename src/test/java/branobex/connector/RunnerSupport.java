package branobex.connector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import branobex.launch.Runner;

/** Runs one command from the start, as the README's run command does, and returns what it printed. */
public class RunnerSupport {

    public static String run(String app, String... command) throws Exception {
        return run(Paths.get(app), command);
    }

    public static String run(Path app, String... command) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String[] args = new String[command.length - 1];
        System.arraycopy(command, 1, args, 0, args.length);
        new Runner(app, new PrintStream(bytes, true, "UTF-8")).run(command[0], args);
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    /** A temporary copy of the application file with one text replaced. */
    public static Path copy(String app, String from, String to) throws Exception {
        Path copy = Files.createTempFile("app", ".json");
        Files.write(copy, new String(Files.readAllBytes(Paths.get(app)), StandardCharsets.UTF_8).replace(from, to)
                    .getBytes(StandardCharsets.UTF_8));
        return copy;
    }
}
