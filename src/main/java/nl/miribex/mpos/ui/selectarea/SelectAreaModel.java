package nl.miribex.mpos.ui.selectarea;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.data.AreaData;

import java.util.UUID;

import javax.inject.Inject;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.AreaAction;
import nl.miribex.mpos.utils.AbstractDataLoader;

/**
 * Loads the children of a facility through one LoaderManager loader and passes non-null results to
 * the callback.
 */
public class SelectAreaModel implements LoaderManager.LoaderCallbacks<AreaData> {

    /**
     * Interface model -> presenter on the returned results of asynchronous methods.
     */
    interface ModelCallback {
        void onLoadFacilityData(AreaData data);
    }

    private static final String TAG_PARENT_ID = "ParentFacilityId";
    /**
     * A single fixed ID: every load reuses or replaces the same loader, so only one facility's
     * data is loaded at a time.
     */
    private static final int LOADER_ID = 0;

    private final Context mContext;
    private final ActionFactory mActionFactory;
    private final LoaderManager mLoaderManager;

    private ModelCallback mModelCallback;

    @Inject
    public SelectAreaModel(Context context, ActionFactory actionFactory, LoaderManager loaderManager) {
        mContext = context;
        mActionFactory = actionFactory;
        mLoaderManager = loaderManager;
    }

    /**
     * Request that a list of facilities be loaded for the parentFacilityId.
     *
     * @param parentFacilityId facility to retrieve children of.
     * @param reload restart the loader instead of reusing an existing one.
     */
    public void loadFacilityData(UUID parentFacilityId, boolean reload) {
        Bundle args = new Bundle();
        args.putSerializable(TAG_PARENT_ID, parentFacilityId);
        if (reload) {
            // restartLoader replaces the loader for the new parent. initLoader reuses an existing
            // loader with this ID, and then its earlier parent and result stay in effect.
            mLoaderManager.restartLoader(LOADER_ID, args, this);
        } else {
            mLoaderManager.initLoader(LOADER_ID, args, this);
        }
    }

    public void setCallback(ModelCallback callback) {
        mModelCallback = callback;
    }

    /*
     * FacilityDataLoader
     */
    private static class FacilityDataLoader extends AbstractDataLoader<AreaData> {

        private final UUID mRootFacilityId;
        private final ActionFactory mActionFactory;

        public FacilityDataLoader(Context context, ActionFactory actionFactory, UUID rootFacilityId) {
            super(context);
            this.mActionFactory = actionFactory;
            this.mRootFacilityId = rootFacilityId;
        }

        @Override
        public AreaData loadInBackground() {
            // Runs on the loader's background thread.
            return mActionFactory.get(AreaAction.class).getArea(mRootFacilityId, AreaService.AREA_MODE_NORMAL).exec();
        }
    }

    /*
     * LoaderManager.LoaderCallbacks<AreaData>
     */
    @Override
    public Loader<AreaData> onCreateLoader(int loaderId, Bundle argsBundle) {
        // There should only be a single loader active at any given time; the Loader ID is ignored.
        // Parse the argsBundle to retrieve the parentFacilityId to restore state. Not all Loader
        // implementations will actually need to restore state, but this one in particular does.
        UUID parentFacilityId = (UUID) argsBundle.getSerializable(TAG_PARENT_ID);
        return new FacilityDataLoader(mContext, mActionFactory, parentFacilityId);
    }

    @Override
    public void onLoadFinished(Loader<AreaData> loader, AreaData data) {
        // Null results are dropped. setCallback must have been called before any load finishes.
        if (data != null) {
            mModelCallback.onLoadFacilityData(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<AreaData> loader) {
    }
}
