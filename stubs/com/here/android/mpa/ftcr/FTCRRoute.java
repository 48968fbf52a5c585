// Stand-in for the HERE SDK's FTCRRoute: the public face of a native FTCR route (FTCRRouteImpl) and its maneuvers and links. No engine: the native side is absent.
package com.here.android.mpa.ftcr;

import com.nokia.maps.FTCRManeuverImpl;
import com.nokia.maps.FTCRRouteImpl;
import com.nokia.maps.FTCRRouteLinkImpl;
import com.nokia.maps.ImplLookup;
import com.nokia.maps.NativeWrapper;

public class FTCRRoute {
    static {
        FTCRRouteImpl.setRouteMappers(new NativeWrapper<FTCRRoute, FTCRRouteImpl>() {
            @Override
            public FTCRRoute create(FTCRRouteImpl impl) {
                return new FTCRRoute(impl);
            }
        }, new ImplLookup<FTCRRoute, FTCRRouteImpl>() {
            @Override
            public FTCRRouteImpl get(FTCRRoute route) {
                return route.impl;
            }
        });
    }

    public static class FTCRManeuver {
        static {
            FTCRManeuverImpl.setManeuverWrapper(new NativeWrapper<FTCRManeuver, FTCRManeuverImpl>() {
                @Override
                public FTCRManeuver create(FTCRManeuverImpl impl) {
                    return new FTCRManeuver(impl);
                }
            });
        }

        private final FTCRManeuverImpl impl;

        FTCRManeuver(FTCRManeuverImpl impl) {
            this.impl = impl;
        }
    }

    public static class FTCRRouteLink {
        static {
            FTCRRouteLinkImpl.setLinkWrapper(new NativeWrapper<FTCRRouteLink, FTCRRouteLinkImpl>() {
                @Override
                public FTCRRouteLink create(FTCRRouteLinkImpl impl) {
                    return new FTCRRouteLink(impl);
                }
            });
        }

        private final FTCRRouteLinkImpl impl;

        FTCRRouteLink(FTCRRouteLinkImpl impl) {
            this.impl = impl;
        }
    }

    private final FTCRRouteImpl impl;

    FTCRRoute(FTCRRouteImpl impl) {
        this.impl = impl;
    }
}
