package com.lansarex.core.scan;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drives offered by Add drive: the file system roots, then the mounted volumes that exist. */
public final class DriveList {
    /** Folders whose sub-folders are mounted volumes on Linux and macOS. */
    private static final String[] MOUNT_PARENTS = {"/media", "/run/media", "/mnt", "/Volumes"};

    private DriveList() {}

    public static List<File> roots() {
        List<File> drives = new ArrayList<>(Arrays.asList(File.listRoots()));
        String user = System.getProperty("user.name");
        for (String parent : MOUNT_PARENTS) {
            for (Path volume : folders(Path.of(parent))) {
                // Desktops mount removable drives under /media/<user>/ and /run/media/<user>/.
                if (volume.getFileName().toString().equals(user)) {
                    folders(volume).forEach(inner -> drives.add(inner.toFile()));
                } else {
                    drives.add(volume.toFile());
                }
            }
        }
        return drives;
    }

    private static List<Path> folders(Path parent) {
        List<Path> found = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(parent, Files::isDirectory)) {
            entries.forEach(found::add);
        } catch (IOException | SecurityException e) {
            // No such folder, or not readable: nothing mounted there.
        }
        found.sort(null);
        return found;
    }
}
