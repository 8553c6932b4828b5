// Stand-in for the host: its side that a plug-in reaches, the open project, edition and version.
package com.change_vision.jude.api.inf.project;

public final class Host {
    private static String edition = "sysML";
    private static Project project;

    private Host() {
    }

    /** Opens the project, or none when it is null, in the edition. */
    public static void open(String edition, Project project) {
        Host.edition = edition;
        Host.project = project;
    }

    /** The open project, or null. */
    public static Project getProject() {
        return project;
    }

    public static String getEdition() {
        return edition;
    }

    public static String getVersion() {
        return "1.0";
    }
}
