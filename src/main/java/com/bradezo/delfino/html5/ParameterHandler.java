/*
 * Declares a single-method callback that turns a parameter name into a string.
 */
package com.bradezo.delfino.html5;

public interface ParameterHandler {
    public String handleParameter (String name);
}
