/*
 * Copies the class files out of Android library archives so they can sit on a plain classpath. For
 * each .aar in the first argument's directory, it reads the classes.jar entry and every jar under
 * libs/. It streams each inner jar's entries straight into the output directory, so the jar itself
 * is never written to disk. Manifests and directory entries are skipped, and a later file with the
 * same path overwrites an earlier one.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Run with the JDK's source launcher: java build/UnpackAars.java AAR_DIR OUT_DIR
 * Explodes classes.jar (and libs/*.jar) of every *.aar in AAR_DIR into OUT_DIR.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        // The absolute, normalised form lets the startsWith check below compare paths of the same
        // shape.
        Path out = Paths.get(args[1]).toAbsolutePath().normalize();
        Files.createDirectories(out);
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        // listFiles returns null when the first argument is not a readable directory. In that case
        // nothing is unpacked, but the output directory already exists.
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
                    // The nested zip stream reads the inner jar directly from the outer archive.
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
                            Path p = out.resolve(c.getName()).normalize();
                            // Rejects an entry whose name, for example one with ../ parts, would
                            // resolve outside the output directory. The exception ends the whole
                            // run.
                            if (!p.startsWith(out)) throw new IOException("bad entry " + c.getName());
                            Files.createDirectories(p.getParent());
                            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
