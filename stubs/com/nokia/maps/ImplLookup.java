// Stand-in for the HERE SDK's internal ImplLookup: finds the native-backed impl behind a public object. No engine.
package com.nokia.maps;

public interface ImplLookup<P, I> {
    I get(P object);
}
