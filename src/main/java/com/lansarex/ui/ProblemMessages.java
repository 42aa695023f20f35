package com.lansarex.ui;

import com.lansarex.core.cleanup.FolderCheck;
import com.lansarex.core.i18n.Messages;

/**
 * Plainspoken, translated problem messages for the UI (ui.folder.* / ui.blocked.*).
 */
final class ProblemMessages {
    private ProblemMessages() {}

    /** Plain message for a short problem (ui.folder.*). */
    static String folderMessage(FolderCheck.FolderIssue issue) {
        // For a path that is not a folder only its last segment is shown, otherwise the whole path.
        String shown = issue.path() == null ? ""
                : issue.kind() == FolderCheck.IssueKind.NOT_FOLDER && issue.path().getFileName() != null
                ? issue.path().getFileName().toString() : issue.path().toString();
        // The switch lists every IssueKind with no default, so a new kind fails compilation until
        // it gets a message here and in blockedMessage.
        return switch (issue.kind()) {
            case NOT_FOLDER -> Messages.text("ui.folder.notFolder", shown);
            case READ_ONLY -> Messages.text("ui.folder.readOnly");
            case NO_DRIVE -> Messages.text("ui.folder.noDrive", shown);
            case NO_PERMISSION -> Messages.text("ui.folder.noPermission");
            case FULL -> Messages.text("ui.folder.full");
            case TOO_LONG -> Messages.text("ui.folder.tooLong");
            case BLOCKED -> Messages.text("ui.folder.blocked");
            case OTHER_PROBLEM -> Messages.text("ui.folder.otherProblem");
        };
    }

    /** Plain explanation for the blocking dialog (ui.blocked.*), including the log location. */
    static String blockedMessage(FolderCheck.FolderIssue issue) {
        // Same path rule as folderMessage: a non-folder shows only its file name, a root (no file
        // name) shows the whole path, and a null path shows an empty string.
        String shown = issue.path() == null ? ""
                : issue.kind() == FolderCheck.IssueKind.NOT_FOLDER && issue.path().getFileName() != null
                ? issue.path().getFileName().toString() : issue.path().toString();
        return switch (issue.kind()) {
            case NOT_FOLDER -> Messages.text("ui.blocked.notFolder", shown);
            case READ_ONLY -> Messages.text("ui.blocked.readOnly");
            case NO_DRIVE -> Messages.text("ui.blocked.noDrive", shown);
            case NO_PERMISSION -> Messages.text("ui.blocked.noPermission");
            case FULL -> Messages.text("ui.blocked.full");
            case TOO_LONG -> Messages.text("ui.blocked.tooLong");
            case BLOCKED -> Messages.text("ui.blocked.body");
            // Only this case points the user at the log directory, resolved at call time so a
            // -Dattic.logDir override is shown.
            case OTHER_PROBLEM -> Messages.text("ui.blocked.otherProblem", Log.logDir().toString());
        };
    }

    /** Middle-shorten very long paths so the alerts keep their layout. */
    static String shorten(String value) {
        // Null and strings of up to 160 chars come back unchanged.
        if (value == null || value.length() <= 160) {
            return value;
        }
        // Keeps the first and last 70 chars: a 200-char path becomes 70 + " … " + 70 = 143 chars.
        return value.substring(0, 70) + " … " + value.substring(value.length() - 70);
    }
}
