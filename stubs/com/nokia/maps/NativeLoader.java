// Stand-in for the HERE SDK's internal NativeLoader: there is no native map library, so no library is loaded and native methods stay unbound; the public class is initialised so it registers its wrappers. No engine.
package com.nokia.maps;

public class NativeLoader {
    public static void load(Class<?> c) {
        ClassInitializer.initialize(c);
    }
}
