// Stand-in for the HERE SDK's internal ClassInitializer: runs a public class's static initializer so it registers its Creator. No engine.
package com.nokia.maps;

public class ClassInitializer {
    public static void initialize(Class<?> c) {
        try {
            Class.forName(c.getName(), true, c.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
