/*
 * Base for activities that hand their work to a presenter of type P. onCreate builds and injects a
 * Dagger object graph. After the framework's own handling, each lifecycle callback is passed on to
 * the presenter. The activity also acts as the presenter's view: it shows snackbars, titles and a
 * progress bar. It sends user actions, including the back key, into a relay that is exposed
 * through getUIEvents().
 */
package nl.miribex.mpos.ui.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.jakewharton.rxrelay2.PublishRelay;

import dagger.ObjectGraph;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import nl.miribex.mpos.Config;
import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.utils.UiUtils;

@SuppressLint("Registered")
public abstract class BaseActivity<P extends BaseActivityPresenter>
        extends AppCompatActivity
        implements HasObjectGraph,HasPresenter<P>,BaseActivityView {

    private ObjectGraph activityGraph;
    /**
     * Delivers events only to current subscribers; an event posted while nobody is subscribed is
     * dropped, not buffered.
     */
    private final PublishRelay<Event> uiEventsRelay = PublishRelay.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The graph must be built and injected into this activity before getPresenter() is first
        // called on the next line.
        activityGraph = buildObjectGraph();
        activityGraph.inject(this);
        getPresenter().onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPresenter().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPresenter().onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getPresenter().onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After destroy, getObjectGraph() returns null.
        activityGraph = null;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does not finish the activity by itself; it becomes
        // an action_system_back event, and the activity closes only when something calls goBack().
        postUIEvent(new Event(R.id.action_system_back));
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return activityGraph;
    }

    // Protected

    protected abstract ObjectGraph buildObjectGraph();

    // Optionally pass UI events here
    protected void postUIEvent(Event event) {
        uiEventsRelay.accept(event);
    }

    // Our public Views interface

    @Override
    public View getContentView() {
        return findViewById(android.R.id.content);
    }

    @Override
    public Observable<Event> getUIEvents() {
        // skip(time, unit) drops events posted during the first RAPID_CLICK_CANCELER milliseconds
        // after each subscription; later events pass through unchanged.
        return uiEventsRelay.skip(Config.RAPID_CLICK_CANCELER, TimeUnit.MILLISECONDS);
    }

    @Override
    public void goBack() {
        // Returns RESULT_OK with the launching intent as result data before closing.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void setScreenTitle(CharSequence title) {
        setTitle(title);
    }

    @Override
    public void showMessage(String msg) {
        showSnackbar(msg,null,null,null,Snackbar.LENGTH_LONG);
    }

    @Override
    public void showSnackbar(String msg, Snackbar.Callback callback, String action, View.OnClickListener listener, int duration) {
        Snackbar snackBar = Snackbar.make(getContentView(),msg,duration);
        snackBar.addCallback(callback);
        snackBar.setAction(action,listener);
        View view = snackBar.getView();
        // Lift the Snackbar 24dp above the bottom of the screen
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The margin is applied only when the Snackbar's layout params support margins; otherwise
        // it keeps its default position.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).bottomMargin = UiUtils.convertDip2Pixels(this,24);
            view.setLayoutParams(lp);
        }
        // Show the Snackbar
        snackBar.show();
    }

    @Override
    public void showProgressBar(boolean enabled) {
        View bar = findViewById(R.id.fragment_progress_bar);
        // The lookup by id keeps repeated calls harmless: a bar is created only when enabling with
        // none attached, and removed only when disabling with one found.
        if (enabled && bar==null) {
            bar = new ProgressBar(this,null,android.R.attr.progressBarStyleLarge);
            ((ProgressBar)bar).setIndeterminate(true);
            bar.setId(R.id.fragment_progress_bar);
            // Bar layout should be a FrameLayout here. Not sure if this is guaranteed.
            View parent = getContentView();
            // If the content view is not a FrameLayout, the new bar is never attached, so a later
            // call will not find it and builds another.
            if (parent instanceof FrameLayout) {
                ((FrameLayout)parent).addView(bar,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }
        else if (!enabled && bar!=null) {
            View parent = getContentView();
            if (parent instanceof FrameLayout) {
                ((FrameLayout)parent).removeView(bar);
            }
        }
    }
}
