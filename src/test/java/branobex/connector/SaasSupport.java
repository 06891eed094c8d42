package branobex.connector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.SaasServer;

/** Starts the SaaS stand-in on a free loopback port and writes app files pointing at it. */
class SaasSupport {

    static SaasServer start() throws Exception {
        return SaasServer.start(0, "examples/saas/seed.json");
    }

    /** A temporary copy of an example file with the stand-in's port in place of 8790. */
    static Path copy(SaasServer server, String file) throws Exception {
        Path p = Files.createTempFile("app", ".json");
        Files.write(p, new String(Files.readAllBytes(Paths.get(file)), "UTF-8")
            .replace("127.0.0.1:8790", "127.0.0.1:" + server.getPort()).getBytes("UTF-8"));
        return p;
    }

    static Path app(SaasServer server, String file, String from, String to) throws Exception {
        Path p = copy(server, file);
        Files.write(p, new String(Files.readAllBytes(p), "UTF-8").replace(from, to).getBytes("UTF-8"));
        return p;
    }
}
