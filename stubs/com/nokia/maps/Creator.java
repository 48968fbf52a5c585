// Stand-in for the HERE SDK's internal Creator: builds a public SDK object around its impl. No engine.
package com.nokia.maps;

public interface Creator<P, I> {
    P create(I impl);
}
