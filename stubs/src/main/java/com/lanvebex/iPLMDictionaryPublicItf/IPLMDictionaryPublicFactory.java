// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryPublicItf;

public class IPLMDictionaryPublicFactory {
    public IPLMDictionaryPublicFactory() {}
    public com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf getDictionary() { throw new UnsupportedOperationException("stand-in: IPLMDictionaryPublicFactory.getDictionary"); }
}
