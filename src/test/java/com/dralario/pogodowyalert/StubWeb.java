package com.dralario.pogodowyalert;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import stubs.WebServer;

/** Test data for stubs.WebServer: one server and folder per JVM, shared by every Robolectric sandbox. */
public final class StubWeb {

    /** Serves body at this absolute http(s) URL, query included; replaces an earlier file. */
    public static void put(String url, String body) {
        put(url, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void put(String url, byte[] body) {
        String s = url.replaceFirst("^[a-z]+://", "").replaceFirst("#.*", "");
        int slash = s.indexOf('/');
        String host = (slash < 0 ? s : s.substring(0, slash)).replaceFirst(":\\d+$", "");
        String target = slash < 0 ? "/" : s.substring(slash);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        if (path.endsWith("/")) path += "index.html";
        File f = new File(new File(root(), host), path + (q < 0 ? "" : target.substring(q)));
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Removes every served file; starts the server on first use. */
    public static void reset() {
        try (Stream<java.nio.file.Path> all = Files.walk(root().toPath())) {
            all.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                    .filter(f -> !f.equals(root())).forEach(File::delete);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The System property outlives this class: a second sandbox's copy of it reuses the running server.
    private static synchronized File root() {
        String r = System.getProperty("stubweb.root");
        if (r == null) {
            try {
                File dir = Files.createTempDirectory("stubweb").toFile();
                WebServer.start(dir);
                System.setProperty("stubweb.root", r = dir.getPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new File(r);
    }
}
