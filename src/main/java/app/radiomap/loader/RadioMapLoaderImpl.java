/*
 * Starts radio map download and delete jobs on a positioning service and tracks a single current
 * job. Each public entry point builds a BaseJob subclass and calls start, which runs execute. When
 * the service call is issued, the job becomes PENDING and replaceJob cancels the job that was
 * current. Calling cancel on a pending job asks the service to stop, marks the job CANCELLED,
 * clears it through releaseJob and reports it to its listener. A load request lacking the required
 * license feature returns a NotLicensedJob instead of throwing.
 */
package app.radiomap.loader;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.venues3d.Venue;
import com.here.android.positioning.radiomap.RadioMapLoader;

import indoor.positioning.IndoorPositionManager;
import indoor.positioning.ManagerHolder;
import app.radiomap.api.RadioMapApi;
import engine.common.base.shared.internal.util.NumericUtil;
import engine.positioning.core.PositioningClient;
import engine.positioning.core.radiomap.RadioMapRegistry;
import engine.positioning.core.radiomap.geo.DegreeScale;
import engine.positioning.core.radiomap.model.GeoBounds;
import engine.positioning.core.radiomap.service.RadioMapCallback;
import engine.positioning.core.radiomap.service.RadioMapService;
import engine.positioning.core.radiomap.service.RadioMapServiceImpl;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;

public class RadioMapLoaderImpl implements RadioMapLoader {
    /**
     * Only the synchronized replaceJob and releaseJob write this; it holds the last job whose
     * request was accepted, or null once that job is cancelled.
     */
    public Job currentJob;

    // <editor-fold desc="Job templates">
    public abstract class BaseJob implements Job, RadioMapCallback {
        public final Listener listener;
        /**
         * This is null until start runs, except in NotLicensedJob, which sets it in its
         * constructor.
         */
        public Status status;
        public int progress;

        public BaseJob(Listener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener is null");
            }
            this.listener = listener;
        }

        public void onProgress(RadioMapCallback.State state, long progress) {
        }

        @Override
        public void cancel() {
            // Only a pending job can be cancelled, so a second cancel, or a cancel on a job that
            // failed or never started, returns without notifying the listener.
            if (status != Status.PENDING) {
                return;
            }

            RadioMapApi api = RadioMapLoaderImpl.this.api;
            // The service cancel is skipped when the manager is not ready, but the job is still
            // marked CANCELLED and reported.
            if (IndoorPositionManager.isReady(((ManagerHolder) api).manager)) {
                ManagerHolder holder = (ManagerHolder) api;
                RadioMapService radioMap = RadioMapRegistry.service;
                PositioningClient client = holder.manager.serviceClient;
                ((RadioMapServiceImpl) radioMap).cancel(client, this);
            }

            status = Status.CANCELLED;

            // releaseJob clears currentJob only when it is this job, so cancelling a job that was
            // already replaced leaves the newer one in place.
            releaseJob(this);

            listener.onCompleted(this);
        }

        @Override
        public int getProgress() {
            return progress;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /**
         * Returns this for both PENDING and ERROR, and returns null with status unset if execute
         * throws. A license failure comes from the LoadJob constructor instead, before start is
         * ever reached.
         */
        public Job start() {
            try {
                if (execute()) {
                    status = Status.PENDING;

                    // The previous job is cancelled only after the new request is accepted, so a
                    // failed execute leaves the earlier job running.
                    replaceJob(this);
                } else {
                    status = Status.ERROR;
                }

                return this;
            } catch (Exception ex) {
                return null;
            }
        }

        public abstract boolean execute();
    }
    // </editor-fold>

    // <editor-fold desc="Constructor">
    public final RadioMapApi api;

    /**
     * Every execute and cancel casts api to ManagerHolder, so the instance passed here must also
     * be one.
     */
    public RadioMapLoaderImpl(RadioMapApi api) {
        if (api == null) {
            throw new IllegalArgumentException("api is null");
        }

        this.api = api;
    }
    // </editor-fold>

    // <editor-fold desc="Interface implementation">
    @Override
    public Job deleteAll(Listener listener) {
        // Delete has no license check, so unlike load it catches no AccessControlException.
        return new DeleteAllJob(listener).start();
    }

    @Override
    public Job load(Listener listener, GeoCoordinate center, Type type) {
        Job job;

        try {
            // The LoadJob constructor throws AccessControlException when the type's feature is
            // missing, which turns the request into a NotLicensedJob.
            job = new LoadJob(listener, center, type).start();
        } catch (AccessControlException ex) {
            job = new NotLicensedJob();
        }

        return job;
    }

    @Override
    public Job load(Listener listener, Venue venue) {
        if (venue == null) {
            throw new IllegalArgumentException("venue is null");
        }

        Job job;

        try {
            // A venue is always loaded as INDOOR around the centre of its bounding box.
            GeoCoordinate center = venue.getBoundingBox().getCenter();

            job = new LoadJob(listener, center, Type.INDOOR).start();
        } catch (AccessControlException ex) {
            job = new NotLicensedJob();
        }

        return job;
    }
    // </editor-fold>

    // <editor-fold desc="Implementation">
    public final synchronized void replaceJob(Job job) {
        // Cancelling the old job calls releaseJob, which sets currentJob to null; the synchronized
        // lock is reentrant, so this does not deadlock. Then the finally block installs the new
        // job even if cancel throws.
        try {
            if (currentJob != null) {
                currentJob.cancel();
            }
        } finally {
            currentJob = job;
        }
    }

    public final synchronized void releaseJob(Job job) {
        // Comparing with equals lets a stale job release itself without clearing a newer current
        // job.
        if ((job != null) && job.equals(currentJob)) {
            currentJob = null;
        }
    }
    // </editor-fold>

    // <editor-fold desc="Job implementations">
    public class DeleteAllJob extends BaseJob {
        public final RadioMapService.Options options;

        public DeleteAllJob(Listener listener) {
            super(listener);

            // All six data sets are selected, so the delete covers every kind of data the service
            // stores.
            options = new RadioMapService.Options();

            options.firstDataSet = true;
            options.secondDataSet = true;
            options.thirdDataSet = true;

            options.setFourthDataSet(true);
            options.setFifthDataSet(true);

            options.sixthDataSet = true;
        }

        @Override
        public boolean execute() {
            RadioMapApi api = RadioMapLoaderImpl.this.api;
            RadioMapService.Options options = this.options;
            if (IndoorPositionManager.isReady(((ManagerHolder) api).manager)) {
                ManagerHolder holder = (ManagerHolder) api;
                RadioMapService radioMap = RadioMapRegistry.service;
                PositioningClient client = holder.manager.serviceClient;
                ((RadioMapServiceImpl) radioMap).delete(client, options, this);
                return true;
            }
            return false;
        }
    }

    public class LoadJob extends BaseJob {
        public final List<GeoBounds> boundingBoxes;
        public final RadioMapService.Options options;

        public LoadJob(Listener listener, GeoCoordinate center, Type type) {
            super(listener);
            if (center == null) {
                throw new IllegalArgumentException("center is null");
            } else if (type == null) {
                throw new IllegalArgumentException("type is null");
            }

            boolean licensed;
            // COARSE, DETAILED and SPARSE need the radio map API feature, and INDOOR needs the
            // radio map feature. Any other type is treated as unlicensed.
            switch (type) {
                case COARSE:
                case DETAILED:
                case SPARSE:
                    licensed = IndoorPositionManager.hasRadioMapApiFeature();
                    break;
                case INDOOR:
                    licensed = IndoorPositionManager.hasRadioMapFeature();
                    break;
                default:
                    licensed = false;
                    break;
            }

            if (!licensed) {
                throw new AccessControlException("no license");
            }

            double lat = center.getLatitude();
            double lon = center.getLongitude();
            // km is the box width, twice the radius; for example, a radius of 500 m gives 1.0 km.
            double km = 2.0 * type.radiusInMeters / 1000.0;

            // Degrees per meter at this latitude on the ellipsoid; not defined at the poles.
            double latRadians = 3.141592653589793 * lat / 180.0;
            DegreeScale scale;
            // At ±90° (as judged by NumericUtil.areEqual) no scale exists, so the box and the list
            // stay null.
            if (!NumericUtil.areEqual(latRadians, 1.5707963267948966)
                    && !NumericUtil.areEqual(latRadians, -1.5707963267948966)) {
                double eccentricSin = Math.sin(latRadians) * 0.006694380004260814;
                double root = Math.sqrt(1.0 - Math.sin(latRadians) * eccentricSin);
                scale = new DegreeScale();
                double degreesRoot = 57.29577951308232 * root;
                // At latitude 0, sin is 0 and root is 1, so this gives about 9.04e-6 degrees per
                // meter, and the next line gives about 8.98e-6.
                scale.latitudePerMeter = degreesRoot * root * root * 1.578422502929283e-07;
                scale.longitudePerMeter = 1.0 / (Math.cos(latRadians) * 6.378137E06) * degreesRoot;
            } else {
                scale = null;
            }

            GeoBounds boundingBox;
            if (scale == null) {
                boundingBox = null;
            } else {
                // 500 × km equals the radius in meters, so with a 500 m radius at the equator the
                // offsets are about 0.00452° of latitude and 0.00449° of longitude.
                double latOffset = (500.0 * km * scale.latitudePerMeter);
                double lonOffset = (500.0 * km * scale.longitudePerMeter);
                boundingBox = new GeoBounds();
                // Latitude is clamped to [-90, 90], but longitude is not wrapped, so a box near
                // ±180° can extend past that range.
                boundingBox.minLatitude = Math.max(lat - latOffset, -90.0);
                boundingBox.maxLatitude = Math.min(lat + latOffset, 90.0);
                boundingBox.minLongitude = lon - lonOffset;
                boundingBox.maxLongitude = lon + lonOffset;
            }

            if (boundingBox == null) {
                // A null list is passed to the service's load unchanged.
                boundingBoxes = null;
            } else {
                boundingBoxes = new ArrayList<>();
                boundingBoxes.add(boundingBox);
            }

            // The options object returned by type.setOptions is what gets stored, so the type
            // decides which data sets are loaded.
            options = type.setOptions(new RadioMapService.Options());
        }

        @Override
        public boolean execute() {
            RadioMapApi api = RadioMapLoaderImpl.this.api;
            List<GeoBounds> boundingBoxes = this.boundingBoxes;
            RadioMapService.Options options = this.options;
            if (IndoorPositionManager.isReady(((ManagerHolder) api).manager)) {
                ManagerHolder holder = (ManagerHolder) api;
                RadioMapService radioMap = RadioMapRegistry.service;
                PositioningClient client = holder.manager.serviceClient;
                ((RadioMapServiceImpl) radioMap).load(client, boundingBoxes, options, this);
                return true;
            }
            return false;
        }
    }

    public class NotLicensedJob extends BaseJob {
        public NotLicensedJob() {
            // This listener does nothing, because this job is never started and never reports
            // progress or completion.
            super(new Listener() {
                @Override
                public void onCompleted(Job job) {
                }

                @Override
                public void onProgressUpdated(Job job) {
                }
            });

            // The status is set directly because start is not called, so this job never becomes
            // currentJob.
            status = Status.ERROR_NOT_LICENSED;
        }

        @Override
        public boolean execute() {
            // If start were called, returning false would overwrite the status with ERROR.
            return false;
        }
    }
    // </editor-fold>
}
