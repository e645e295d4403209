// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweDynamicAttributes: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweDynamicAttributes {
    void addAttribute(java.lang.String name, com.lanvebex.knowledge_itfs.IKweType type);
}
