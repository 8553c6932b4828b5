// Stand-in for the host's API: the host is a whole program and is not rebuilt.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.presentation.IPresentation;

public interface INamedElement extends IElement {
    String getName();

    String getFullNamespace(String separator);

    String getDefinition();

    IPresentation[] getPresentations();

    IHyperlink[] getHyperlinks();

    IDiagram[] getDiagrams();
}
