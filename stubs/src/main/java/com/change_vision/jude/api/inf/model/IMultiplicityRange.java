// Stand-in for the host's API: the host is a whole program and is not rebuilt.
package com.change_vision.jude.api.inf.model;

/** A bound of -1 is "*", and -100 is unset. */
public interface IMultiplicityRange {
    int getLower();

    int getUpper();
}
