/*
 * One validation failure: a message plus the objects it concerns.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.ArrayList;
import java.util.List;

public class ValidationFailure {
    public String errorMessage;
    public List<IObject> objects = new ArrayList<IObject>(); 
    
    public ValidationFailure(){}
    
    /**
     * Stores the given list reference in place of the default empty list; a null argument leaves
     * objects null.
     */
    public ValidationFailure(String errorMessage, List<IObject> objects) {
    	this.errorMessage = errorMessage;
    	this.objects = objects;
    }
    
    /**
     * Appends to the fresh ArrayList that the field initialiser builds before this body runs.
     */
    public ValidationFailure(String errorMessage, IObject object) {
    	this.errorMessage = errorMessage;
    	objects.add(object);
    }
}
