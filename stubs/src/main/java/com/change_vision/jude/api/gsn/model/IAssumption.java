// Stand-in for the host's API: the host is a whole program and is not rebuilt.
package com.change_vision.jude.api.gsn.model;

public interface IAssumption extends IArgumentationElement {
}
