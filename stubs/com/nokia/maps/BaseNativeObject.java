// Stand-in for the HERE SDK's internal BaseNativeObject: holds the pointer of a native peer. No engine: no native library is loaded.
package com.nokia.maps;

public class BaseNativeObject {
    public long nativeptr;

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
