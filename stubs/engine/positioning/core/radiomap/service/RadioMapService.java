// Stand-in for the map SDK's positioning internals: loads and deletes radio maps; Options selects the data sets. No native engine.
package engine.positioning.core.radiomap.service;

public interface RadioMapService {

    class Options {
        public boolean firstDataSet;
        public boolean secondDataSet;
        public boolean thirdDataSet;
        public boolean fourthDataSet;
        public boolean fifthDataSet;
        public boolean sixthDataSet;

        public Options setFourthDataSet(boolean set) {
            fourthDataSet = set;
            return this;
        }

        public Options setFifthDataSet(boolean set) {
            fifthDataSet = set;
            return this;
        }
    }
}
