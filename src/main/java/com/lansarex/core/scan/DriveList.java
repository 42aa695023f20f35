package com.lansarex.core.scan;

import java.io.File;
import java.util.List;

/** The drives offered by Add drive. */
public final class DriveList {
    private DriveList() {}

    public static List<File> roots() {
        throw new UnsupportedOperationException("issue 2");
    }
}
