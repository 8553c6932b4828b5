// Stand-in for the host's API: the host is a whole program and is not rebuilt.
package com.change_vision.jude.api.inf.ui;

/** A plug-in's menu action, named in its plugin.xml. */
public interface IPluginActionDelegate {
    void run(IWindow window);
}
