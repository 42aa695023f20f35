package com.lansarex.core.cleanup;

import java.nio.file.Path;

/** A source file whose content is in the library, with its size in bytes. */
public record LibraryItem(Path path, long size) {}
