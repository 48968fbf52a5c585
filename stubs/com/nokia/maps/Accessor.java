// Stand-in for the HERE SDK's internal Accessor: finds the impl behind a public SDK object. No engine.
package com.nokia.maps;

public interface Accessor<P, I> {
    I get(P object);
}
