// Stand-in for the host's API: the host is a whole program and is not rebuilt.
package com.change_vision.jude.api.inf.presentation;

import com.change_vision.jude.api.inf.model.IElement;
import com.change_vision.jude.api.inf.model.IHyperlink;

/** A view of a model in a diagram; a mind map topic has no model. */
public interface IPresentation {
    String getID();

    String getLabel();

    IHyperlink[] getHyperlinks();

    IElement getModel();
}
