// Stand-in for the host's API: the host is a whole program and is not rebuilt.
package com.change_vision.jude.api.inf.presentation;

import java.awt.geom.Point2D;

public interface INodePresentation extends IPresentation {
    Point2D getLocation();

    double getWidth();

    double getHeight();
}
