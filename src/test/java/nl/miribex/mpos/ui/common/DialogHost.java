package nl.miribex.mpos.ui.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import dagger.ObjectGraph;
import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.Injector;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;

/**
 * Test host for the dialogs: its graph is the application's graph plus a DialogResult that records
 * what the dialogs hand back.
 */
public class DialogHost extends AppCompatActivity implements HasObjectGraph, DialogResult<Bundle> {

    /** One result a dialog handed back. */
    public static class Result {
        public final String tag;
        public final int which;
        public final Bundle data;

        Result(String tag, int which, Bundle data) {
            this.tag = tag;
            this.which = which;
            this.data = data;
        }
    }

    public final List<Result> results = new ArrayList<>();
    private ObjectGraph graph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.FuturePos_Light);
        super.onCreate(savedInstanceState);
        graph = Injector.mGraph.plus(new HostModule(this));
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return graph;
    }

    @Override
    public void onDialogResult(String tag, int which, Bundle data) {
        results.add(new Result(tag, which, new Bundle(data)));
    }

    /** Hands the host to the dialogs as their DialogResult. */
    public static class HostModule {
        final DialogHost host;

        HostModule(DialogHost host) {
            this.host = host;
        }
    }
}
