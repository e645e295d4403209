/*
 * Contract for producing a batch of generated names, sized by count.
 */
package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

public interface IAutonameGenerator 
{
    String[] Generate(int count) throws Exception;
}
