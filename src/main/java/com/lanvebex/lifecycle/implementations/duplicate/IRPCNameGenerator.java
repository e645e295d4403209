/*
 * Generates num names as random UUID strings. A num of 0 gives an empty array, and a negative num
 * throws NegativeArraySizeException.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IAutonameGenerator;

import java.util.UUID;

public class IRPCNameGenerator implements IAutonameGenerator {

    @Override
    public String[] Generate(int num) throws Exception {
        String[] names = new String[num];
        for (int i = 0; i < num; i++) {
            names[i] = UUID.randomUUID().toString();
        }

        return names;
    }

}
