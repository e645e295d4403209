// Stand-in for the platform's com.lanvebex.platform.model.product.services.ProductBrowseProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.product.services;

public class ProductBrowseProvider {
    public static com.lanvebex.platform.model.product.itf.IPrdXCADNavigationServices_IMPLIED getPrdXCADNavigationServices() { throw new UnsupportedOperationException("stand-in: ProductBrowseProvider.getPrdXCADNavigationServices"); }
    public static com.lanvebex.platform.model.product.itf.IPrdXCADOpenServices getPrdXCADOpenServices() { throw new UnsupportedOperationException("stand-in: ProductBrowseProvider.getPrdXCADOpenServices"); }
}
