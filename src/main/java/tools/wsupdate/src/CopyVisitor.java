/*
 * Recreates a directory tree under a second root when handed to a file-tree walk. Each directory
 * is created before its entries are visited, and each file is copied over any file already at its
 * target. Target paths come from relativizing the visited path against the source root and
 * resolving the result against the target root.
 */
package tools.wsupdate.src;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

public  class CopyVisitor extends SimpleFileVisitor<Path> {

        private StandardCopyOption copyOption = StandardCopyOption.REPLACE_EXISTING;

        private Path sourceRoot;

        private Path targetRoot;

        public CopyVisitor(final Path source, final Path target) {
            sourceRoot = source;
            targetRoot = target;
        }

        @Override
        public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
                throws IOException {

            // before visiting entries in a directory we copy the directory
            // (okay if directory already exists).

            Path newDir = targetRoot.resolve(sourceRoot.relativize(dir));

            // An existing directory is kept rather than failing; createDirectory is not recursive,
            // so the parent must already exist.
            if(!Files.exists(newDir)) {
                Files.createDirectory(newDir);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
                throws IOException {

            // copy the file into the target tree, replacing any existing one

                Files.copy(file, targetRoot.resolve(sourceRoot.relativize(file)), copyOption);

            return FileVisitResult.CONTINUE;
        }
    }
