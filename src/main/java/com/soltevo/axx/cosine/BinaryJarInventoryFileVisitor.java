/*
 * Collects every binary jar under a build tree, grouped by content. As Files.walkFileTree drives
 * the visitor, each file ending in .jar but not -sources.jar is MD5-hashed, and its path relative
 * to the build root is added under that hash, so identical copies share one key. Source, resource,
 * report and tool-config directories are pruned, and files that fail to open are passed over.
 * setBuildRoot must be called before the walk, since directory and file visits both relativize
 * against it.
 */
package com.soltevo.axx.cosine;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.SKIP_SUBTREE;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import lombok.Getter;

class BinaryJarInventoryFileVisitor<T extends Path> implements FileVisitor<T> {
  @Getter
  Multimap<HashCode, Path> md5ToFilePathsMap = ArrayListMultimap.create();
  Path buildRoot;

  public void setBuildRoot(T buildRoot) {
    this.buildRoot = buildRoot;
  }

  @Override
  public FileVisitResult preVisitDirectory(T path, BasicFileAttributes basicFileAttributes)
      throws IOException {
    // endsWith compares whole name elements, so modules/a/src/main/java matches, but a directory
    // named xsrc/main/java does not.
    Path relativePath = buildRoot.relativize(path);
    if (relativePath.endsWith("src/main/java") || relativePath.endsWith("src/test/java") ||
        relativePath.endsWith("src/main/resources")) {
      return SKIP_SUBTREE;
    } else if (relativePath.endsWith("target/reports")) {
      return SKIP_SUBTREE;
    } else if (relativePath.endsWith("tools/config")) {
      return SKIP_SUBTREE;
    } else {
      return CONTINUE;
    }
  }

  @Override
  public FileVisitResult postVisitDirectory(T path, IOException e) throws IOException {
    return CONTINUE;
  }

  @Override
  public FileVisitResult visitFile(T path, BasicFileAttributes basicFileAttributes)
      throws IOException {
    // Only the file name suffix is tested, so a jar's own sources jar is never hashed or recorded.
    if (path.toString().endsWith(".jar") && !path.toString().endsWith("-sources.jar")) {
      Path relativePath = buildRoot.relativize(path);
      md5ToFilePathsMap.put(Files.hash(path.toFile(), Hashing.md5()), relativePath);
    }
    return CONTINUE;
  }

  @Override
  public FileVisitResult visitFileFailed(T path, IOException e) throws IOException {
    return CONTINUE;
  }
}
