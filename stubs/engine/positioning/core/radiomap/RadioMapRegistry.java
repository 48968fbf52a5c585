// Stand-in for the map SDK's positioning internals: where the radio-map service is found. No native engine.
package engine.positioning.core.radiomap;

import engine.positioning.core.radiomap.service.RadioMapService;
import engine.positioning.core.radiomap.service.RadioMapServiceImpl;

public class RadioMapRegistry {

    public static volatile RadioMapService service = new RadioMapServiceImpl();
}
