// Stand-in for the HERE SDK's @Internal marker annotation (SDK-internal bookkeeping; no effect).
package com.nokia.maps.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Internal {
}
