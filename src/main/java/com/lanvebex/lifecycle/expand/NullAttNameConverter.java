/*
 * Identity name converter: returns the name unchanged and ignores scope.
 */
package com.lanvebex.lifecycle.expand;

class NullAttNameConverter implements IAttNameConverter
{
    @Override
    public String convert(String originalName, String scope)
    {
        return originalName;
    }
}
