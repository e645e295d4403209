// Stand-in for the platform's com.lanvebex.enovia.versioning.interfaces.IRequestReplaceObject: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.interfaces;

public interface IRequestReplaceObject {
}
