/*
 * Builds a private H2 database and a matching app file on each call. It swaps the "./target/" part
 * of the example JDBC URL for a new temp directory, runs the SQL scripts against that URL in the
 * order given, and writes a copy of the app JSON with the original URL text replaced by the new
 * one.
 */
package branobex.connector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.h2.tools.RunScript;

/** Creates an example's H2 database afresh in a temp directory and a copy of its app file pointing at it. */
class H2Example {

    static Path create(String app, String url, String... scripts) throws Exception {
        // Uses the sa user with an empty password.
        return createAs(app, url, "sa", "", scripts);
    }

    static Path createAs(String app, String url, String user, String password, String... scripts) throws Exception {
        Path dir = Files.createTempDirectory("h2");
        // Backslashes become forward slashes so Windows paths still form a usable URL, e.g.
        // "jdbc:h2:./target/db" becomes "jdbc:h2:C:/Temp/h2123/db". A URL without "./target/" is
        // used unchanged.
        String own = url.replace("./target/", dir.toString().replace('\\', '/') + "/");
        for (String script : scripts) {
            // The final false means the first failing statement throws instead of being skipped.
            // Later scripts may rely on tables made by earlier ones.
            RunScript.execute(own, user, password, Paths.get(script).toString(), StandardCharsets.UTF_8, false);
        }
        Path copy = dir.resolve("app.json");
        String text = new String(Files.readAllBytes(Paths.get(app)), StandardCharsets.UTF_8);
        // Every occurrence of the exact URL text in the app file is replaced, so the URL passed in
        // must match the file character for character.
        Files.write(copy, text.replace(url, own).getBytes(StandardCharsets.UTF_8));
        return copy;
    }
}
