package de.ixraren.generic.metaSearch.common.views.loadingIndicator;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cdflynn.android.library.checkview.CheckView;

import com.dinuscxj.progressbar.CircleProgressBar;

import de.ixraren.rohling.R;

/*
 * This class is like a view but is not directly meant to be used in a layout like: <loadingIndicatorViewName></loadingIndicatorViewName>
 * Instead use the LoadingIndicatorBuilder to give it the root/wrapper view,
 * set the max progress count, and pass in a Context to use for startHideAnimation() while building the instance.
 */
public class MetaSearchLoadingIndicator
{
    /**
     * The wrapper has to be set because this view is using the wrappers
     * findViewById() function to find its inner views!
     */
    private View wrapper;
    private TextView loadingIndicatorProgress;
    private TextView loadingIndicatorLabelSearchRunning;
    private TextView loadingIndicatorLabelSearchFinished;
    private CircleProgressBar loadingIndicatorProgressBar;
    private CheckView loadingIndicatorCheckMark;
    private int max;
    private int progress;
    private Context context;
    private LoadingIndicatorFinalMessage finalMessage;

    /**
     * Builds the views and shows the loading state at once, so the wrapper must already hold the
     * inner views and max must be set before construction.
     */
    public MetaSearchLoadingIndicator(View wrapper, int max, Context context, LoadingIndicatorFinalMessage finalMessage)
    {
        this.max = max;
        this.context = context;
        this.finalMessage = finalMessage;

        // Must run before setProgress(0), which writes to the views that initialize() looks up.
        initialize(wrapper);

        setProgress(0);
    }

    /**
     * Initialize using the methods only existing on the wrapper view, because this loading indicator is not meant to be used
     * in a layout like: <loadingIndicatorViewName></loadingIndicatorViewName>
     */
    private void initialize(View wrapper)
    {
        this.wrapper = wrapper;

        loadingIndicatorProgress = wrapper.findViewById(R.id.loadingIndicatorProgress);
        loadingIndicatorLabelSearchRunning = wrapper.findViewById(R.id.loadingIndicatorLabelSearchRunning);
        loadingIndicatorLabelSearchFinished = wrapper.findViewById(R.id.loadingIndicatorLabelSearchFinished);
        loadingIndicatorProgressBar = wrapper.findViewById(R.id.loadingIndicatorProgressBar);
        loadingIndicatorCheckMark = wrapper.findViewById(R.id.loadingIndicatorCheckMark);

        // The bar's range is fixed here to max; later setProgress values are read against it, e.g.
        // 3 of max 12 fills a quarter.
        loadingIndicatorProgressBar.setMax(max);

        setLoadingIndicatorState(LoadingState.LOADING);
    }

    /**
     * LOADING shows the wrapper and its running label; FINISHED swaps in the finished label and
     * check mark, then hides the whole wrapper after the slide animation.
     */
    private void setLoadingIndicatorState(LoadingState state)
    {
        if(state == LoadingState.LOADING)
        {
            wrapper.setVisibility(View.VISIBLE);

            // The running label shows max as the library count, so max must be set before
            // initialize() runs.
            loadingIndicatorLabelSearchRunning.setText(context.getString(R.string.search_list_searching_n_libraries, max));

            toggleVisibility(true);

            showSearchProgress();
        }
        else if(state == LoadingState.FINISHED)
        {
            loadingIndicatorLabelSearchRunning.setVisibility(View.GONE);
            loadingIndicatorLabelSearchFinished.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the space of the counter and bar, so the check mark
            // and label do not shift while the check animates.
            loadingIndicatorProgress.setVisibility(View.INVISIBLE);
            loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);

            // The check mark is never hidden here; it stays visible until the wrapper itself goes
            // GONE.
            loadingIndicatorCheckMark.check();

            setSearchFinishedText();

            startHideAnimation();
        }
    }

    private void showSearchProgress()
    {
        loadingIndicatorProgress.setText(Integer.toString(progress));

        loadingIndicatorProgressBar.setProgress(progress);
    }

    private void startHideAnimation()
    {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        // Holds the finished message and check mark on screen for 4000 ms (4 seconds) before
        // sliding down.
        animation.setStartOffset(4000);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Removing the wrapper only after the slide ends; hiding it earlier would cut the
                // animation off.
                wrapper.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        wrapper.startAnimation(animation);
    }

    /**
     * Set the search progress state and show it.
     */
    public void setProgress(int progress)
    {
        // No clamping: values above max or below zero go to the text and bar unchanged.
        this.progress = progress;

        showSearchProgress();
    }

    private void setSearchFinishedText()
    {
        // finalMessage must be set on the builder; it is only read here, when the search finishes.
        loadingIndicatorLabelSearchFinished.setText(finalMessage.getFinalMessage());
    }

    private void toggleVisibility(boolean makeVisible)
    {
        wrapper.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Set the search as finished, show the final message and hide the indicator.
     */
    public void setSearchFinished()
    {
        setLoadingIndicatorState(LoadingState.FINISHED);
    }

    /**
     * Every setter is optional to the compiler, but build() passes all fields straight to the
     * constructor, which needs a wrapper and a final message.
     */
    public static class LoadingIndicatorBuilder
    {
        private Context context;
        private int max;
        private View wrapper;
        private LoadingIndicatorFinalMessage finalMessage;

        public LoadingIndicatorBuilder(Context context)
        {
            this.context = context;
        }

        public MetaSearchLoadingIndicator build()
        {
            return new MetaSearchLoadingIndicator(wrapper, max, context, finalMessage);
        }

        public LoadingIndicatorBuilder setFinalMessage(LoadingIndicatorFinalMessage finalMessage)
        {
            this.finalMessage = finalMessage;
            return this;
        }

        public LoadingIndicatorBuilder setMax(int max)
        {
            this.max = max;
            return this;
        }

        public LoadingIndicatorBuilder setWrapper(View wrapper)
        {
            this.wrapper = wrapper;
            return this;
        }
    }
}
