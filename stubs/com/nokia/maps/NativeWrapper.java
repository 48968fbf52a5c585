// Stand-in for the HERE SDK's internal NativeWrapper: wraps a native-backed impl in its public class. No engine.
package com.nokia.maps;

public interface NativeWrapper<P, I> {
    P create(I impl);
}
