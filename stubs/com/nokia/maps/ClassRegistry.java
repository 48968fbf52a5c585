// Stand-in for the HERE SDK's internal ClassRegistry: makes sure a public class is initialised (and so registered). No engine.
package com.nokia.maps;

public class ClassRegistry {
    public static void register(Class<?> c) {
        ClassInitializer.initialize(c);
    }
}
