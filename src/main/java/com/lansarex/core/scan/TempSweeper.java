package com.lansarex.core.scan;

/** Removes what earlier runs of the collector left in the temp folder. */
public final class TempSweeper {
    private TempSweeper() {}

    public static void sweep() {
        throw new UnsupportedOperationException("issue 2");
    }
}
