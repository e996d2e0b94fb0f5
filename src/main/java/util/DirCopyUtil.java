/*
 * Copies a file tree recursively, creating folders and copying each file inside.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies a file, or a folder with all it holds. */
public class DirCopyUtil {
    public static void copy(File from, File to, boolean overwrite) throws IOException {
        if (from.isDirectory()) {
            // Folders are always created; overwrite decides only whether existing files get
            // replaced.
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()), overwrite);
            }
        } else if (overwrite || !to.exists()) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
