// Stand-in for the host's API: the host is a whole program and is not rebuilt.
package com.change_vision.jude.api.inf.model;

/** Writes the diagram as an image of the format into the folder, and gives its file name. */
public interface IDiagram extends INamedElement {
    String exportImage(String folder, String format, double dpi);
}
