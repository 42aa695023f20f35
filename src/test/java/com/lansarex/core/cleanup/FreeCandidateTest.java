/*
 * Checks that FreeCandidate.dedupe keeps one candidate per path, comparing paths after
 * normalising, and prefers a reason that keeps the file over a partial one.
 */
package com.lansarex.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lansarex.core.i18n.Messages;

class FreeCandidateTest {
    @Test
    void dedupeKeepsOneAPathAndOneThatStaysWinsOverAPartialOne() {
        Path a = Path.of("a.zip");
        Path b = Path.of("b.zip");
        // x/../a.zip normalises to a.zip, so a's stay.failed beats its partial entry and b's
        // stay.capped beats its own; a comes first as it appears first.
        List<FreeCandidate> kept = FreeCandidate.dedupe(List.of(new FreeCandidate(a, "free.partial.other"),
                new FreeCandidate(b, "free.stay.capped"), new FreeCandidate(Path.of("x/../a.zip"), "free.stay.failed"),
                new FreeCandidate(b, "free.partial.other")));
        assertEquals(List.of(Messages.text("free.stay.failed"), Messages.text("free.stay.capped")),
                kept.stream().map(FreeCandidate::reason).toList());
    }
}
