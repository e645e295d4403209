// Stand-in for the platform's com.lanvebex.attributesmngt.JsonObjectMaker: a small working replacement, not the platform's code.
package com.lanvebex.attributesmngt;

public class JsonObjectMaker {
}
