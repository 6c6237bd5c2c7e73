// Stand-in for the map renderer's tiled layer: it keeps its status only; the tile settings are taken
// and dropped, and it draws no tiles and fetches nothing.
package com.esri.android.map;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class TiledServiceLayer {
    private static final ExecutorService SERVICE_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "layer-service");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile OnStatusChangedListener.STATUS mStatus;

    public TiledServiceLayer(boolean initLayer) {
    }

    protected void initLayer() {
        changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    }

    protected abstract byte[] getTile(int level, int x, int y) throws Exception;

    protected void setDefaultSpatialReference(SpatialReference spatialReference) {
    }

    protected void setFullExtent(Envelope fullExtent) {
    }

    protected void setTileInfo(TileInfo tileInfo) {
    }

    protected ExecutorService getServiceExecutor() {
        return SERVICE_EXECUTOR;
    }

    /**
     * Only stores the status in this stub, where no listener can be set or told; the library's
     * layer also passes each change to its OnStatusChangedListener.
     */
    protected void changeStatus(OnStatusChangedListener.STATUS status) {
        mStatus = status;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public void setBufferEnabled(boolean bufferEnabled) {
    }

    public static class TileInfo {

        public TileInfo(Point origin, double[] scales, double[] resolutions, int levels, int dpi, int width, int height) {
        }
    }
}
