// Stand-in for the host's API: the host is a whole program and is not rebuilt.
package com.change_vision.jude.api.inf.ui;

import java.awt.Component;

/** The host's main window, handed to a plug-in's action. */
public interface IWindow {
    Component getParent();
}
