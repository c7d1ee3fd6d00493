/*
 * An empty class whose only member is a public no-argument constructor.
 */
package com.selbemex.findmytrack;

public class JSONArrayParser {

    public JSONArrayParser() {
    }
}
