// Stand-in for the host's API: the host is a whole program and is not rebuilt.
package com.change_vision.jude.api.inf.model;

public interface IHyperlink {
    String getName();

    String getPath();

    String getComment();

    boolean isFile();

    boolean isModel();

    boolean isURL();
}
